package com.dormelio.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * A listening endpoint that accepts incoming connections and hands each of
 * them out as an endpoint.
 *
 */
public interface TargetEndpoint
{
	/**
	 * Gets the address associated with this listener.
	 *
	 * @return	Address of this listener
	 */
	InetAddress getInetAddress();

	/**
	 * Gets the local port being used for this socket.
	 *
	 * @return	Local port used by socket
	 */
	int getLocalPort();

	/**
	 * Accepts a connection to this listener and returns an endpoint
	 * to use for this connection.
	 *
	 * @return	Endpoint representing client connection
	 *
	 * @exception	InterruptedIOException if
	 *			the connection doesn't arrive within the timeout for
	 *			the request.
	 * @exception	IOException If the socket is closed or an error
	 *			occurs.
	 */
	Endpoint accept() throws IOException;

	/**
	 * Set the accept timeout on this listener.
	 *
	 * @param		timeout Timeout in milliseconds to wait for connections
	 *
	 * @exception	SocketException If an error occurs
	 */
	void setSoTimeout(int timeout) throws SocketException;

	/**
	 * Gets the accept timeout currently set on this listener.
	 *
	 * @return	Timeout in milliseconds to wait for connections
	 *
	 * @exception	IOException If an error occurs
	 */
	int getSoTimeout() throws IOException;

	/**
	 * Closes the listener and any resources associated with it.
	 *
	 * @exception	java.io.IOException	If an error occurs
	 */
	void close() throws IOException;

	/**
	 * Tests if the listener is closed.
	 *
	 * @return	True, the listener is closed; False, the listener is open
	 */
	boolean isClosed();
}
