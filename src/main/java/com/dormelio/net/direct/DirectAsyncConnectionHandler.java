package com.dormelio.net.direct;

import com.dormelio.net.AsyncConnectionHandler;
import com.dormelio.net.AsyncConnectionListener;
import com.dormelio.net.AsyncEndpoint;
import com.dormelio.util.Debug;

/**
 * Implementation of <code>AsyncConnectionHandler</code> that handles direct
 * connections. This handler is the end of the handler chain for <code>
 * AsyncDirectAcceptor</code>s; it forwards the connection to its
 * <code>AsyncConnectionListener</code>.
 *
 * @see    AsyncConnectionHandler
 */
public class DirectAsyncConnectionHandler implements AsyncConnectionHandler
{
    /**
     * Construct a <code>DirectAsyncConnectionHandler</code>.
     */
    public DirectAsyncConnectionHandler () { }


    /**
     * Not implemented, this connection handler is universal.
     *
     * @throws IllegalStateException always.
     * @see    AsyncConnectionHandler#setNext
     */
    public void setNext (AsyncConnectionHandler next)
    {
        // A universal handler always ends the chain, so there is no next handler to link and any
        // call here fails.
        throw new IllegalStateException ("setNext on a universal " +
                                         "AsyncConnectionHandler");
    }


    /** Always returns true. @see AsyncConnectionHandler#isUniversal */
    public boolean isUniversal () { return( true ); }


    /**
     * Pass this accepted connection to the specified
     * <code>AsyncConnectionListener</code>.
     *
     * @see    AsyncConnectionHandler#process
     */
    public void process (AsyncEndpoint aep, AsyncConnectionListener lst)
    {
        // Any Throwable from the listener is logged and kept here, so it never reaches the
        // acceptor that called process.
        try {
            lst.asyncAccept( aep );
        } catch (Throwable t) {
            Debug.exception( this, "accept", t, true );
        }
    }
}
