/*
 * Contract for reporting availability and returning an endpoint that wraps a given one, optionally
 * toward a host and port.
 */
package com.dormelio.net;

public interface AsyncFilterImpl
{
    public boolean isAvailable();

    public AsyncEndpoint beginDirect(AsyncEndpoint real, String name);

    public AsyncEndpoint beginTunnel(AsyncEndpoint real, String name,
                                     String host, int port);
}
