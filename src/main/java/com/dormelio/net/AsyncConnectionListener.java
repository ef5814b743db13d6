package com.dormelio.net;

import java.io.IOException;

/**
 * AsyncConnectionListener provides a callback interface for clients to be
 * notified about events on an asynchronous server.
 */
public interface AsyncConnectionListener
{
    /**
     * Called when a client connection is received on a server.
     *
     * @param endpoint the endpoint associated with the client.
     */
    void asyncAccept(AsyncEndpoint endpoint);

    /**
     * Called when the server has successfully closed.
     *
     * @param endpoint the endpoint which closed
     */
    void asyncClose(AsyncServerEndpoint endpoint);

    /**
     * Called if an exception occurs on the server endpoint.
     *
     * @param endpoint the endpoint which had an exception
     * @param ex       the causing exception
     */
    void asyncException(AsyncServerEndpoint endpoint, IOException ex);

    /**
     * Called if an exception occurs on the endpoint.
     *
     * @param endpoint the endpoint which had an exception
     * @param ex       the causing exception
     */
    void asyncException(AsyncEndpoint endpoint, IOException ex);
}
