package com.dormelio.net.http;

import com.dormelio.net.AsyncEndpoint;

/**
 * Common superclass for asynchronous HTTP client and server connections.
 */
public abstract class AsyncHttpConnection
{
    /**
     * Block size for tunnel writes.
     */
    public static final int         WRITE_BLOCK_SIZE =
	64 * 1024;

    /**
     * Set by the constructor. AsyncHttpServerConnection.close clears it, so after close it may be
     * null.
     */
    protected AsyncEndpoint	    endpoint = null;

    /**
     * Construct an asynchronous HTTP connection.
     *
     * @param   ep	    connection endpoint.
     * @see com.dormelio.net.AsyncEndpoint
     */
    public AsyncHttpConnection (AsyncEndpoint ep) { endpoint = ep; }

    /**
     * Initialize connection.
     */
    protected abstract void init ();

    /**
     * Close connection.
     */
    public abstract void close ();
}
