package com.dormelio.net.https;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointTunnelImpl;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * Tunnel implementation that reaches the remote host through an HTTP proxy
 * with the CONNECT method.
 */
public class HttpsTunnelImpl implements EndpointTunnelImpl
{
	/**
	 * Return an Endpoint instance that connects to the remote host through the
	 * given proxy using HTTP CONNECT.
	 *
	 * @param host       name or address of the remote host to connect to.
	 * @param port       port on the remote host to connect to.
	 * @param viaHost    name or address of the proxy to connect to.
	 * @param viaPort    port number on the proxy to connect to.
	 * @param options    socket creation options, or null; HttpsEndpoint does not use them.
	 * @return an Endpoint instance connected to the remote host.
	 * @throws IOException          if the proxy cannot be reached or refuses the tunnel.
	 * @throws UnknownHostException if there is no known host with the given name or
	 *                              address.
	 */
	public Endpoint getInstance(String host, int port, String viaHost,
			int viaPort, HashMap options) throws IOException, UnknownHostException
	{
		return new HttpsEndpoint(host, port, viaHost, viaPort, options);
	}
}
