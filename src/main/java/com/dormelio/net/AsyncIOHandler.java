package com.dormelio.net;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Does the blocking half of a request on the dispatching thread. Read and write return the byte
 * count, and AsyncIORequestImpl.execute treats only a positive count as done. Connect and close
 * return whether they finished.
 */
public interface AsyncIOHandler
{
    /**
     * Perform the actual connect request synchronously; this once we have been
     * selected and should attempt the connect request from our dispatching
     * thread.
     */
    public boolean actualConnect(AsyncIORequestImpl req, InetAddress addr, int port) throws IOException;

    /**
     * Perform the actual close request synchronously; this once we have been
     * selected and should attempt the disconnect request from our dispatching
     * thread.
     */
    public boolean actualClose(AsyncIORequestImpl req) throws IOException;

    /**
     * Perform the actual read request synchronously; this once we have been
     * selected and should attempt the read from our dispatching thread.
     */
    public int actualRead(AsyncIORequestImpl req, byte[] buf, int off, int len) throws IOException;

    /**
     * Perform the actual write request synchronously; this once we have been
     * selected and should attempt the write from our dispatching thread.
     */
    public int actualWrite(AsyncIORequestImpl req, byte[] buf, int off, int len) throws IOException;
}
