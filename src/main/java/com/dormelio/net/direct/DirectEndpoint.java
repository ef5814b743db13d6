package com.dormelio.net.direct;

import com.dormelio.net.ProxyEndpoint;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Direct socket connection. This Endpoint connects directly to the requested
 * host.
 *
 * @see ProxyEndpoint
 * @see DirectAcceptor
 */
public class DirectEndpoint extends ProxyEndpoint
{
    /**
     * Construct an Endpoint connecting directly to the specified host:port
     * pair.
     *
     * @param	host	server host name.
     * @param	port	server port.
     * @exception UnknownHostException
     *			server host name is not known.
     * @exception IOException
     *			network I/O error.
     */
    public DirectEndpoint (String host, int port)
	throws UnknownHostException, IOException
    {
	// The Socket constructor resolves the name and blocks until connected. If lookup or connect
	// fails it throws, and no endpoint is built.
	super( new Socket( host, port ) );
    }


    /**
     * Construct an Endpoint connecting directly to the specified host:port
     * pair.
     *
     * @param	address	server internet host address.
     * @param	port	server port.
     * @exception IOException
     *			network I/O error.
     */
    public DirectEndpoint (InetAddress address, int port)
	throws IOException
    {
	// No name lookup is done here; connect failures throw before the superclass sees a socket.
	super( new Socket( address, port ) );
    }


    /**
     * Construct an Endpoint connecting directly to the specified host:port
     * pair using the specified local address.  This method is useful where
     * multiple interfaces are present and the socket must be bound to a
     * specific interface (particularly IPv6).
     *
     * @param	host	server host name.
     * @param	port	server port.
     * @param	localAddr	local host address.
     * @param	localPort	local port.
     * @exception IOException
     *			network I/O error.
     */
    public DirectEndpoint (String host, int port,
			   InetAddress localAddr, int localPort)
	throws IOException
    {
	// The socket is bound to localAddr:localPort before connecting. A localPort of 0 takes any
	// free port, and a null localAddr means any local address.
	super( new Socket( host, port, localAddr, localPort ) );
    }


    /**
     * Construct an Endpoint connecting directly to the specified host:port
     * pair using the specified local address.  This method is useful where
     * multiple interfaces are present and the socket must be bound to a
     * specific interface (particularly IPv6).
     *
     * @param	address	server internet host address.
     * @param	port	server port.
     * @param	localAddr	local host address.
     * @param	localPort	local port.
     * @exception IOException
     *			network I/O error.
     */
    public DirectEndpoint (InetAddress address, int port,
			   InetAddress localAddr, int localPort)
	throws IOException
    {
	// Same binding rules as the host-name form, with no name lookup.
	super( new Socket( address, port, localAddr, localPort ) );
    }
}
