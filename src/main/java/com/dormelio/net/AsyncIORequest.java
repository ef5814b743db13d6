package com.dormelio.net;

import java.io.IOException;

/**
 * A view of a request handed to AsyncIOListener callbacks. finishRequest returns the byte count,
 * or throws the IOException that ended the request, so a listener calls it before using the data,
 * as SSLCheck.readComplete does. getTimeout is an absolute time in milliseconds, or 0 when there
 * is none.
 */
public interface AsyncIORequest
{
    // ----------------------------------------------------------------------
    //  Request inspection methods
    // ----------------------------------------------------------------------

    /**
     * The endpoint that created this request.
     */
    public AsyncEndpoint getOwner();

    /**
     * The buffer being operated on.
     */
    public byte[] getBuffer();

    /**
     * The offset into the buffer at which the request starts.
     */
    public int getOffset();

    /**
     * The length of this requests IO buffer
     */
    public int getLength();

    /**
     * The requests timeout.  This will be equal to {@link
     * java.lang.System#currentTimeMillis} plus the timeout.
     * Returns 0 if no timeout has been set.
     */
    public long getTimeout();

    /**
     * The remaining number of bytes that need to be transfered.
     */
    public int getRemaining();

    /**
     * The cursor index into the buffer.  This is updated as bytes are
     * transfered.
     */
    public int getCursor();

    /**
     * Returns true iff this request is a read or write request.
     */
    public boolean isIORequest();

    /**
     * Returns true iff this request is a connect or close request.
     */
    public boolean isConnectionRequest();

    /**
     * Returns true iff this request is a connect request.
     */
    public boolean isConnectRequest();

    /**
     * Returns true iff this request is a close request.
     */
    public boolean isCloseRequest();

    /**
     * Returns true iff this request is a read request.
     */
    public boolean isReadRequest();

    /**
     * Returns true iff this request is a write request.
     */
    public boolean isWriteRequest();

    /**
     * Returns true iff the request will always transfer the entire buffer
     * before returning.
     */
    public boolean getTransferEntireBuffer();

    // ----------------------------------------------------------------------
    //  Request completion
    // ----------------------------------------------------------------------

    public int finishRequest() throws IOException;
}
