package com.dormelio.net;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * Tunnels understand how to create an {@link Endpoint Endpoint} using a specific
 * method.
 */
public interface EndpointTunnelImpl {
    /**
     * Creates one instance of an {@link Endpoint Endpoint} to a host through
     * this tunnel type.
     *
     * @param    targetHost the name of the ultimate destination
     * @param    targetPort the port number of the remote host
     * @param    proxyHost the route to the host where the tunnel is found
     * @param    proxyPort the port for the tunnel
     * @param    ext information specific to this tunnel type
     * @return   a class implementing <code>Endpoint</code>
     * @throws   IOException if the tunnel cannot be created due to network failure
     * @throws   UnknownHostException if the tunnel or destination is unresolvable
     */
    public Endpoint getInstance(String targetHost, int targetPort,
                                String proxyHost, int proxyPort, HashMap ext)
            throws IOException, UnknownHostException;
}
