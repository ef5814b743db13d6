package com.dormelio.net.http;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointTunnelImpl;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * Tunnel implementation that wraps server connections inside HTTP
 * streams and command sequences.
 */
public class HttpTunnelImpl implements EndpointTunnelImpl
{
	/**
	 * Return an Endpoint instance that connects to the remote host through the
	 * given carrier host using HTTP.
	 * </p><p>
	 * Endpoint options are communicated to this implementation via the options
	 * HashMap instance.
	 *
	 * @param host       name or address of the remote host to connect to.
	 * @param port       port on the remote host to connect to.
	 * @param viaHost    name or address of the carrier host to connect to.
	 * @param viaPort    port number on the carrier host to connect to.
	 * @param options    socket creation options, or null for defaults.
	 * @return an Endpoint instance that can connect to the remote host.
	 * @throws IOException          if a communication error occurrs during socket
	 *                              creation.
	 * @throws UnknownHostException if there is no known host with the given name or
	 *                              address.
	 */
	public Endpoint getInstance(String host, int port, String viaHost,
			int viaPort, HashMap options) throws IOException, UnknownHostException
	{
		// Every call creates a separate HttpEndpoint; nothing is cached or shared between calls
		// here. The options map, which may be null, is passed on as given, so defaults are left to
		// HttpEndpoint.
		return new HttpEndpoint(host, port, viaHost, viaPort, options);
	}
}
