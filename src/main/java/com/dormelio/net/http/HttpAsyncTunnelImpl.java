package com.dormelio.net.http;

import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncIOListener;
import com.dormelio.net.AsyncTunnelImpl;
import com.dormelio.net.ThreadedAsyncEndpoint;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Asynchronous tunnel implementation that wraps connections inside HTTP
 * streams and command sequences. The tunnel is the synchronous HTTP tunnel,
 * driven by the threaded asynchronous endpoint.
 */
public class HttpAsyncTunnelImpl implements AsyncTunnelImpl
{
	/**
	 * Return an unconnected AsyncEndpoint whose beginConnect opens an HTTP
	 * tunnel to the host and port it is given, through the proxy given here.
	 *
	 * @param proxyHost  name or address of the proxy to tunnel through.
	 * @param proxyPort  port number of the proxy.
	 * @param options    tunnel options, or null for the defaults.
	 * @return an AsyncEndpoint that tunnels through the proxy.
	 */
	public AsyncEndpoint getEndpoint(String proxyHost, int proxyPort, HashMap options)
	{
		return new TunnelEndpoint(proxyHost, proxyPort, options);
	}

	/**
	 * A threaded asynchronous endpoint whose connect opens the tunnel.
	 */
	static class TunnelEndpoint extends ThreadedAsyncEndpoint
	{
		private String proxyHost;
		private int proxyPort;
		private String options;

		TunnelEndpoint(String proxyHost, int proxyPort, HashMap options)
		{
			this.proxyHost = proxyHost;
			this.proxyPort = proxyPort;
			// The tunnel takes its options as the "name=value,..." string they were parsed from.
			if (options != null)
			{
				StringBuffer buf = new StringBuffer();
				for (Iterator i = options.entrySet().iterator(); i.hasNext(); )
				{
					Map.Entry e = (Map.Entry) i.next();
					buf.append(buf.length() > 0 ? "," : "").append(e.getKey()).append('=')
						.append(e.getValue());
				}
				this.options = buf.toString();
			}
		}

		public void beginConnect(String host, int port, AsyncIOListener lst)
		{
			beginTunnel(host, port, proxyHost, proxyPort, "http", options, lst);
		}

		public void beginConnect(InetAddress addr, int port, AsyncIOListener lst)
		{
			beginConnect(addr.getHostAddress(), port, lst);
		}
	}
}
