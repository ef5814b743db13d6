package com.dormelio.net;

/**
 * AsyncConnectionHandler provides a method for examining incoming server
 * connections.  Implementors can use this interface to handle other protocols
 * which are inbound to the server, such as HTTP.  Handlers may be chained.
 */
public interface AsyncConnectionHandler
{
    /**
     * Sets the next handler in the chain, if this one can't handle the
     * connection.  Either this method, or isUniversal() should be implemented,
     * but not both.
     *
     * @param handler the next handler to use
     */
    void setNext(AsyncConnectionHandler handler);

    /**
     * If true, this handler will realize <code>handler.asyncAccept()</code>
     * and <code>handler.asyncClose()</code> calls, since the connection is
     * being handled.  False indicates unhandled traffic passed on to later
     * handlers.  Either this method, or setNext() should be implemented, but
     * not both.
     *
     * @return true if this handler will handle all connections
     */
    boolean isUniversal();

    /**
     * Sets the endpoint and listener to be handled.
     *
     * @param endpoint the endpoint being handled
     * @param listener the listener to call on events
     */
    void process(AsyncEndpoint endpoint, AsyncConnectionListener listener);
}
