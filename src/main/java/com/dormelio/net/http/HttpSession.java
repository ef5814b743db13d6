package com.dormelio.net.http;

import com.dormelio.net.AbstractEndpoint;
import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointOptions;
import com.dormelio.net.NetDebug;
import com.dormelio.net.ProxySocket;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.crypto.DiffieHellman;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.security.SecureRandom;

/**
 * Server side Endpoint for a session tunnelled over HTTP connections.
 */
public class HttpSession extends AbstractEndpoint
		implements Endpoint, HttpDataHandler
{
	/** Timeout in ms for communication with an HTTP client. */
	public static final int START_TIMEOUT = 15000;

	/** Time in ms to wait for a socket to join a new session. */
	public static final int PING_TIMEOUT = 10000;

	/** Buffer for in/out data. */
	public static final int BUFFER_SIZE = 0x10000;


	/**
	 * Session identifier.  Must be > 0, or negative values are errors.  Since
	 * all client identifiers are positive, the high bit is cleared to ensure
	 * compatibility with various limits.
	 */
	private static int nextID = -1;

	/** Random source for session identifiers. */
	private static final SecureRandom idRandom = new SecureRandom();

	/** Mapping of session ID to HttpSession instance of the session. */
	private static HashMap sessions = new HashMap();


	/** Scratchpad buffer for in/out data. */
	private byte[] hdBuf = null;

	/** The read connection, if there is one. */
	private HttpConnection cRead = null;
	/** The write connection, if there is one. */
	private HttpConnection cWrite = null;

	/**
	 * Locks the read channel to prevent more than one HttpConnection from trying
	 * to update the same client's endpoint simultaneously.
	 */
	private Object rLock = new Object();
	/**
	 * Locks the write channel to prevent more than one HttpConnection from trying
	 * to update the same client's endpoint simultaneously.
	 */
	private Object wLock = new Object();

	/** Options used by the read connection. */
	private EndpointOptions rOpts = new EndpointOptions();
	/** Options used by the write connection. */
	private EndpointOptions wOpts = new EndpointOptions();

	/** Output stream from this endpoint. */
	private OutputStream ostr = null;

	/**
	 * Input stream from this endpoint.  Needs to be stored in a member variable
	 * so multiple calls return the same object.
	 */
	private InputStream istr = null;

	/**
	 * Wrapper for the input stream to allow recovery from a protocol error
	 * caused by reading a request when the call is really supposed to do
	 * something else.
	 */
	private PushbackInputStream userIstr = null;

	/** Lock to protect mode changes from simultanious detections. */
	private Object modeLock = new Object();

	/** Connection type for the endpoint. */
	private int mode = HttpEndpointModes.NONE;

	/** Unique ID of the endpoint. */
	private int id = -1;

	/** Incoming data buffer. */
	private CircularBuffer inBuf = null;
	/** Outgoing data buffer. */
	private CircularBuffer outBuf = null;

	/** Set of sockets requesting to join the current Endpoint. */
	private HashSet pending = new HashSet();

	/** Authenticator for the session EndPoint. */
	private DiffieHellman auth = new DiffieHellman();

	/**
	 * Watchdog to ensure that endpoints do not exist indefinitely in a state of
	 * having been requested but not first accessed.
	 */
	private LightweightTimer setupWatchdog = null;


	/** Options used by the state connection. */
	private EndpointOptions opts = new EndpointOptions();

	/** IP address of the remote end of the endpoint. */
	private InetAddress remoteAddr = null;
	/** Port of the remote end of the endpoint. */
	private int remotePort = -1;
	/** IP address of the local end of the endpoint. */
	private InetAddress localAddr = null;
	/** Port of the local end of the endpoint. */
	private int localPort = -1;


	/**
	 * Create an HttpSession to handle server session queue activities.  The
	 * external HttpServer starts this operation.
	 *
	 * @param id    the unique ID of the session.
	 * @param ep    source endpoint, used all over the place.
	 * @param queue queue to place request sockets into.
	 */
	HttpSession(int id, Endpoint ep, LinkedList queue)
	{
		// Addresses and ports are copied once from the endpoint that opened the session. Data
		// sockets that join later do not change them.
		this.id = id;
		remoteAddr = ep.getInetAddress();
		remotePort = ep.getPort();
		localAddr = ep.getLocalAddress();
		localPort = ep.getLocalPort();
		// Unless a join or the PING_TIMEOUT fallback cancels it, this watchdog closes the session
		// START_TIMEOUT (15 s) after creation and removes it from the session table.
		setupWatchdog = new LightweightTimer((byte) 1,
				new Runnable() {
					public void run()
					{
						close();
					}
				});
		setupWatchdog.scheduleIn(START_TIMEOUT);
	}


	/**
	 * Return the session identifier for use in joining the session with a data
	 * socket.
	 *
	 * @return the unique session ID.
	 */
	public int getID()
	{
		return id;
	} //method: getID()


	/**
	 * Get the challenge object for this endpoint.  Waits up to PING_TIMEOUT for a
	 * socket to join the session; if none does, the session switches to read
	 * mode with buffered data transfer.
	 *
	 * @return the key challenge for the session.
	 */
	public String getChallenge()
	{
		// wait(delay) releases this monitor, so join() can add an endpoint and notify while this
		// thread waits.
		synchronized (this) {
			// The deadline is fixed once and the delay is recomputed after every wakeup, so
			// spurious or unrelated notifications do not extend the 10000 ms total.
			long timeout = System.currentTimeMillis() + PING_TIMEOUT;

			// Spin until a socket appears.
			while (pending.isEmpty()) {
				long delay = timeout - System.currentTimeMillis();

				// No socket joined in time, so the session falls back to buffered mode 1. It gets
				// a 4 KB scratch buffer and two BUFFER_SIZE circular buffers, and the watchdog is
				// cancelled, so the setup timer no longer closes it.
				if (delay <= 0) {
					setMode(HttpEndpointModes.HALF);
					setupWatchdog.cancel();
					hdBuf = new byte[4 * 1024];
					inBuf = new CircularBuffer(BUFFER_SIZE);
					inBuf.setExceptionMode(CircularBuffer.THROW_ON_READ);
					// The input buffer starts with the current SO_TIMEOUT. Because inBuf is
					// non-null from here on, later setSoTimeout() calls update it too.
					inBuf.setReadTimeout(opts.getSoTimeout());
					outBuf = new CircularBuffer(BUFFER_SIZE);
					outBuf.setExceptionMode(CircularBuffer.THROW_ON_WRITE);
					pending.clear();
					return auth.getChallenge();
				} //end if: timed out waiting for a join

				try {
					wait(delay);
				} catch (InterruptedException ie) {}
			} //loop: waiting for a connection to be established

			// A socket is pending, but the mode is still 0. It changes only when
			// authenticateJoin() succeeds for that endpoint.
			return auth.getChallenge();
		}
	} //method: getChallenge()


	/**
	 * Get the communication mode for the session.  While the mode is 0 (idle),
	 * the session is not yet ready for use.
	 *
	 * @return the current mode of the session.
	 */
	public int getMode()
	{
		return mode;
	} //method: getMode()


	/**
	 * Set the mode flag and notify all mode listeners.
	 *
	 * @param newMode the new mode flag to put into effect.
	 */
	private void setMode(int newMode)
	{
		// modeLock is separate from the session monitor. Callers inside synchronized(this) take it
		// second, and waitMode() never takes the monitor, so the lock order stays this, then
		// modeLock.
		synchronized (modeLock) {
			mode = newMode;
			modeLock.notifyAll();
		}
	} //method: setMode(int)


	/**
	 * Wait until the session leaves the idle mode.  If this method reports a
	 * positive mode, the session is now good for processing.  If not, it is a
	 * good idea to discard the session.
	 *
	 * @param timeout maximum time for each wait on the mode, in milliseconds.
	 * @return the mode once it is no longer idle, or -1 if interrupted.
	 */
	public int waitMode(long timeout)
	{
		synchronized (modeLock) {
			// The timeout bounds only each wait; the loop continues until the mode changes. It can
			// therefore return 1, 2 or the closed value -2, and returns -1 only when interrupted.
			while (mode == HttpEndpointModes.NONE) {
				try {
					modeLock.wait(timeout);
				} catch (InterruptedException ie) {
					return -1;
				}
			} //loop: waiting for a mode to be set
		}

		return mode;
	} //method: waitMode(long)


	/**
	 * Set the response from the client for a public key.
	 *
	 * @param response public key response from the client.
	 */
	public void setResponse(String response)
	{
		// Serialized on auth because setResponse() and checkKey() run on different connection
		// threads.
		synchronized (auth) {
			auth.setResponse(response);
		}
	} //method: setResponse(String)


	/**
	 * Get the length of keys that this authentication generator uses.
	 *
	 * @return the key length.
	 */
	public int getKeyLength()
	{
		return DiffieHellman.getKeyLength();
	} //method: getKeyLength()


	/**
	 * The session has received a request to join the pool.  The endpoint is
	 * added to the pending set while the session is still idle.
	 *
	 * @param ep Endpoint instance from the join request for the session.
	 * @return true if the join could be made, or false if the session is no
	 * longer idle.
	 */
	boolean join(Endpoint ep)
	{
		synchronized (this) {
			// Once the session has any mode, including closed, late joins are refused.
			if (mode != HttpEndpointModes.NONE) {
				return false;
			}
			pending.add(ep);
			// Wakes getChallenge(), which waits on this monitor for a pending socket.
			notifyAll();
			return true;
		}
	} //method: join(Endpoint)


	/**
	 * Authenticate data transmission.  The Key has already been read - all that
	 * happens here is validation.
	 *
	 * @param path  the request path as supplied by the client.
	 * @param key   key validation bytes.
	 * @return true on success, false on failure.
	 */
	boolean authenticateData(String path, byte[] key)
	{
		boolean authenticated = false;

		synchronized (auth) {
			authenticated = auth.checkKey(key, path);
		}
		return authenticated;
	} //method: authenticateData(String,byte[])


	/**
	 * Authenticate this join request to the session.  On success the session
	 * switches to full-duplex mode.
	 *
	 * @param ep    the endpoint for this request.
	 * @param path  the request path as supplied by the client.
	 * @param key   key validation bytes.
	 * @return true on success, false on failure.
	 * @throws IOException if thrown by an underlying operation.
	 */
	boolean authenticateJoin(Endpoint ep, String path, byte[] key)
			throws IOException
	{
		// The key is checked first and outside the session monitor; the mode and membership are
		// checked afterwards under the monitor.
		if (!authenticateData(path, key)) {
			Debug.error(this, "authenticateJoin",
					"Authentication failed - key mismatch.");
			return false;
		} //end if: authentication failure

		// Be ready to authenticate and join this socket to the endpoint session.
		synchronized (this) {
			if (mode != HttpEndpointModes.NONE) {
				if (NetDebug.HTTP.show()) {
					Debug.message(this, "authenticateJoin",
							"Authenticate JOIN failed on port " +
							ep.getLocalPort() + " - mode=" + mode);
				}
				return false;
			} //end if: not waiting for a session

			// Only an endpoint that called join() earlier can promote the session; a correct key
			// from an unjoined socket is refused.
			if (!pending.contains(ep)) {
				return false;
			} //end if: endpoint isn't pending on this session

			// Setting mode 2 wakes waitMode() in the thread handling the open request. Cancelling
			// the watchdog keeps the session alive after setup.
			setMode(HttpEndpointModes.FULL);
			setupWatchdog.cancel();
			notifyAll();
			if (NetDebug.HTTP.show()) {
				Debug.message(this, "authenticateJoin",
						"Authenticated JOIN on port " + ep.getLocalPort());
			}

			return true;
		}
	} //method: authenticateJoin(Endpoint,String,byte[])


	//=========================================================================
	// Endpoint interface to an opened and channeled connection to the server
	// side of an HTTP socket pair.  Operations that don't have meaning on an
	// HTTP connection do nothing or return a default value.
	//

	/**
	 * Get the remote endpoint of the socket.
	 *
	 * @return the remote endpoint of the socket.
	 */
	public InetAddress getInetAddress()
	{
		return remoteAddr;
	} //method: getInetAddress()


	/**
	 * Get the remote port of the socket.
	 *
	 * @return the remote port of the socket.
	 */
	public int getPort()
	{
		return remotePort;
	} //method: getPort()


	/**
	 * Get the remote proxy endpoint of the socket.
	 *
	 * @return the remote proxy endpoint of the socket.
	 */
	public InetAddress getProxyAddress()
	{
		return null;
	} //method: getProxyAddress()


	/**
	 * Get the remote proxy port of the socket.
	 *
	 * @return the remote proxy port of the socket.
	 */
	public int getProxyPort()
	{
		return 0;
	} //method: getProxyPort()


	/**
	 * Get the local endpoint of the socket.
	 *
	 * @return the local endpoint of the socket.
	 */
	public InetAddress getLocalAddress()
	{
		return localAddr;
	} //method: getLocalAddress()


	/**
	 * Get the local port of the socket.
	 *
	 * @return the local port of the socket.
	 */
	public int getLocalPort()
	{
		return localPort;
	} //method: getLocalPort()


	/**
	 * Retrieve setting for SO_LINGER.
	 *
	 * @return current value of the SO_LINGER option.
	 * @throws SocketException if thrown by the underlying networking system.
	 */
	public int getSoLinger() throws SocketException
	{
		return opts.getSoLinger();
	} //method: getSoLinger()


	/**
	 * Set SO_LINGER option.
	 *
	 * @param on     the flag to enable SO_LINGER.
	 * @param linger linger time in seconds.
	 * @throws SocketException if errors occurr when the underlying socket
	 *                         is closed.
	 */
	public void setSoLinger(boolean on, int linger) throws SocketException
	{
		opts.setSoLinger(on, linger);
	} //method: setSoLinger(boolean,int)

	/** Get TCP_NODELAY option.
	 *
	 * @return The flag for TCP_NODELAY.
	 */

	public boolean getTcpNoDelay()
	{
		return opts.getTcpNoDelay();
	} //method: getTcpNoDelay()


	/** Set TCP_NODELAY option.
	 *
	 * @param on The flag for TCP_NODELAY.
	 */

	public void setTcpNoDelay(boolean on)
	{
		opts.setTcpNoDelay(on);
	} //method: setTcpNoDelay(boolean)

	/**
	 * Retrieve setting for SO_TIMEOUT.
	 *
	 * @return current value of the SO_TIMEOUT option.
	 */
	public int getSoTimeout()
	{
		return opts.getSoTimeout();
	} //method: getSoTimeout()


	/**  Set SO_TIMEOUT option.
	 *
	 * @param timeout New timeout.
	 */

	public void setSoTimeout(int timeout) throws SocketException
	{
		opts.setSoTimeout(timeout);
		// inBuf exists only in buffered mode. Otherwise the timeout is kept in opts and applied to
		// each data socket when it attaches.
		if (inBuf != null) {
			inBuf.setReadTimeout(timeout);
		}
	} //method: setSoTimeout(int)

	/** Get the input stream for this Endpoint.
	 *
	 *
	 * @return The InputStream object for this Endpoint.
	 *
	 */

	public InputStream getInputStream()
	{
		synchronized (this) {
			// Streams are created once and cached, so every caller shares them. Asking while the
			// mode is 0 or negative throws IllegalStateException.
			if (istr == null) {
				switch (mode) {
					case HttpEndpointModes.HALF:
						istr = new QueuedInputStream(inBuf);
						break;

					case HttpEndpointModes.FULL:
						istr = new ConnectionInputStream(this, this);
						break;

					// Should never happen.
					default:
						throw new IllegalStateException();
				} //switch: selecting Input stream
				// For pushback functionality.
				userIstr = new PushbackInputStream(istr, 64);
			}
		}
		// Callers always receive the pushback wrapper, which can unread up to 64 bytes.
		return userIstr;
	} //method: getInputStream()

	/** Get the output stream for this Endpoint.
	 *
	 * @return The OutputStream object for this Endpoint.
	 */
	public OutputStream getOutputStream()
	{
		synchronized (this) {
			if (ostr == null) {
				switch (mode) {
					case HttpEndpointModes.HALF:
						ostr = new QueuedOutputStream(outBuf);
						break;

					case HttpEndpointModes.FULL:
						ostr = new ConnectionOutputStream(this);
						break;

					// Should never happen.
					default:
						throw new IllegalStateException();
				} //switch: selecting Output stream
			}
		}
		return ostr;
	} //method: getOutputStream()


	/** Close the session.  Detaches and closes the connections, closes the
	 * buffers and removes the session.
	 */
	public void close()
	{
		// In buffered mode, output still queued is left for the client's polls to collect, for up
		// to START_TIMEOUT, before the session goes. A connection thread closing the session (a
		// hang-up or a failure) has no poll to wait for.
		long end = System.currentTimeMillis() + START_TIMEOUT;
		while ((mode == HttpEndpointModes.HALF) && (writeAvailable() > 0) && (System.currentTimeMillis() < end)
				&& !(Thread.currentThread() instanceof HttpConnection)) {
			try {
				Thread.sleep(HttpConnection.RESPONSE_WAIT);
			} catch (InterruptedException ie) {}
		}
		// Each connection is detached before it is closed. The detach notification wakes a thread
		// blocked in readAttach() or writeAttach() on the same lock.
		synchronized (rLock) {
			if (cRead != null) {
				HttpConnection c = cRead;

				readDetach(c, "Connection closed");
				c.close();
			}
		}
		synchronized (wLock) {
			if (cWrite != null) {
				HttpConnection c = cWrite;

				writeDetach(c, "Connection closed");
				c.close();
			}
		}
		synchronized (this) {
			if (inBuf != null) {
				inBuf.close();
			}
			if (outBuf != null) {
				outBuf.close();
			}
			// The session leaves the table before the closed mode -2 is published. Once waitMode()
			// reports closed, findSession() no longer returns it.
			removeSession(id);
			setMode(HttpEndpointModes.CLOSE);
		}
	} //method: close()


	/** Forcibly close the session.  Same as close().
	 */
	public void closeForce()
	{
		close();
	} //method: closeForce()


	/** Return the closed state of this socket connection.
	 *
	 * @return The closed state of this Endpoint.
	 */
	public synchronized boolean isClosed()
	{
		return (mode == HttpEndpointModes.CLOSE);
	} //method: isClosed()


	/** Return the connected state of this socket connection.
	 *
	 * @return The connected state of this Endpoint.
	 */
	public synchronized boolean isConnected()
	{
		return (mode != HttpEndpointModes.NONE &&
				mode != HttpEndpointModes.FAIL);
	} //method: isConnected()


	/** Return whether the session is full-duplex.
	 *
	 * @return true if the session is full-duplex.
	 */
	public boolean isFullDuplex()
	{
		return (mode == HttpEndpointModes.FULL);
	} //method: isFullDuplex()


	/** Set the socket send buffer size.
	 *
	 * @param size The new send buffer size.
	 */
	public void setSendBufferSize(int size) throws SocketException
	{
	} //method: setSendBufferSize(int)


	/** Get the socket's send bufferr size.
	 *
	 * @return The buffer size.
	 */
	public int getSendBufferSize() throws SocketException
	{
		return -1;
	} //method: getSendBufferSize()


	/** Set the socket recv buffer size.
	 *
	 * @param size The new recv buffer size.
	 */
	public void setRecvBufferSize(int size) throws SocketException
	{
	} //method: setRecvBufferSize(int)

	/** Get the socket's recv bufferr size.
	 *
	 * @return The buffer size.
	 */

	public int getRecvBufferSize() throws SocketException
	{
		return -1;
	} //method: getRecvBufferSize()


	/**
	 * Return a Socket instance enclosing this endpoint.
	 *
	 * @return a ProxySocket forwarding to this instance.
	 */
	public Socket getSocket()
	{
		return ProxySocket.getInstance(this);
	} //method: getSocket()
	//
	// End of Endpoint interface implementation
	//=========================================================================



	//=========================================================================
	// Operations related to binding connection objects to the session.  The
	// handler interface exposes these methods to connection objects that are
	// providing IO support for the endpoint.
	//

	/**
	 * Get the lock that serializes access to read operations from the
	 * HttpSession.
	 *
	 * @return the lock object.
	 */
	public Object getReadLock()
	{
		return rLock;
	} //method: getReadLock()


	/**
	 * Get the lock that serializes access to write operations from the
	 * HttpSession.
	 *
	 * @return the lock object.
	 */
	public Object getWriteLock()
	{
		return wLock;
	} //method: getWriteLock()


	/**
	 * Get the read connection.
	 *
	 * @return the current read connection.
	 */
	public HttpConnection getReadConnection()
	{
		return cRead;
	} //method: getReadConnection()


	/**
	 * Get the write connection.
	 *
	 * @return the current write connection.
	 */
	public HttpConnection getWriteConnection()
	{
		return cWrite;
	} //method: getWriteConnection()


	/**
	 * Attach a connection to this endpoint, as the read connection.
	 *
	 * @param c the connection to associate with the endpoint.
	 */
	public void readAttach(HttpConnection c)
	{
		Endpoint ep = c.getEndpoint();

		synchronized (rLock) {
			// A second read connection is refused with an exception instead of waiting for the
			// first.
			if (cRead != null) {
				throw new IllegalStateException("readAttach when already attached.");
			}
			cRead = c;
			if (NetDebug.HTTP.show()) {
				Debug.message(this, "readAttach", "attaching " + c);
			}

			// In buffered mode the bytes currently available are copied into inBuf in hdBuf-sized
			// chunks, then the connection detaches at once. For example, 10000 bytes go as 4096,
			// 4096 and 1808.
			switch (mode) {
				// Begin by pushing any available data into the input buffers.
				case HttpEndpointModes.HALF:
					int nBytes, len;

					try {
						len = c.available();
					} catch (IOException iox) {
						// Posting the error to inBuf passes it to whoever reads the session input.
						inBuf.post(iox);
						readDetach(c, "Exception " + iox + " in call to available.");
						return;
					}
					while (len > 0) {
						nBytes = Math.min(len, hdBuf.length);
						int nRead;

						try {
							nRead = c.read(hdBuf, 0, nBytes, 0);
						} catch (IOException iox) {
							// Because c is still cRead, postException() puts the error in inBuf
							// and then force-closes the whole session.
							postException(c, iox);
							readDetach(c, "Exception " + iox + " in call to read.");
							return;
						}
						if (nRead < 0) {
							postException(c, new EOFException());
							readDetach(c, "EOF return from read call.");
							return;
						} //end if: EOF return

						try {
							inBuf.write(hdBuf, 0, nRead);
							len -= nRead;
						} catch (IOException iox) {
							// An I/O exception writing to the input buffer, not from
							// the HTTP source - this IS fatal.
							Debug.exception(this, "readAttach", iox, true);
							readDetach(c, "Exception " + iox + " in call to write.");
							return;
						}
					} //loop: reading all available data

					readDetach(c, "read complete.");
					break;

					// Create a full-duplex connection.  The attaching thread blocks
					// until the read connection is detached.
				case HttpEndpointModes.FULL:
					// The data socket runs with the session's options while attached; its own
					// options are saved in rOpts and put back after detach.
					if (!saveOptions(ep, rOpts, opts)) {
						readDetach(c, "Unable to save endpoint options.");
						return;
					}
					// The input stream is created before waking threads that wait on rLock.
					getInputStream();
					rLock.notifyAll();
					// wait() releases rLock so readDetach() on another thread can clear cRead. The
					// loop re-checks after interrupts and spurious wakeups.
					while (cRead != null) {
						try {
							rLock.wait();
						} catch (InterruptedException ie) {}
					} //loop: waiting for independent buffer threads to complete
					restoreOptions(ep, rOpts);
					break;

					// Should never happen.
				default:
					readDetach(c, "Invalid state for data transfer.");
					break;

			} //switch: executing mode-specific I/O
		}
	} //method: readAttach(HttpConnection)


	/**
	 * Attach a connection to this endpoint, as the write connection.  Any
	 * available data is immediately written to the endpoint output.
	 *
	 * @param c the connection to associate with the endpoint.
	 */
	public void writeAttach(HttpConnection c)
	{
		Endpoint ep = c.getEndpoint();

		synchronized (wLock) {
			if (cWrite != null) {
				throw new IllegalStateException();
			}
			cWrite = c;
			if (NetDebug.HTTP.show()) {
				Debug.message(this, "writeAttach", "attaching " + c);
			}

			// Writes follow the same rules as readAttach(): one connection at a time, drain and
			// detach in mode 1, and block until detached in mode 2.
			switch (mode) {
				case HttpEndpointModes.HALF:
					// Begin by pushing any buffered output data to the connection.
					int nBytes, len;

					try {
						len = c.available();
					} catch (IOException iox) {
						postException(c, iox);
						writeDetach(c, "Exception " + iox + " in call to available.");
						return;
					}
					while (len > 0) {
						nBytes = Math.min(len, hdBuf.length);
						int nRead;

						try {
							nRead = outBuf.read(hdBuf, 0, nBytes);
						} catch (IOException iox) {
							postException(c, iox);
							writeDetach(c, "Exception " + iox + " in call to read.");
							return;
						}
						if (nRead < 0) {
							postException(c, new EOFException());
							writeDetach(c, "EOF during read.");
							return;
						} //end if: EOF return

						try {
							c.write(hdBuf, 0, nRead);
							len -= nRead;
						} catch (IOException iox) {
							// The connection's write failure is posted to outBuf so the session's
							// writer sees it.
							outBuf.post(iox);
							writeDetach(c, "Exception " + iox + " in call to write.");
							return;
						}
					} //loop: reading all available data

					writeDetach(c, "write complete");
					break;

					// Create a full-duplex connection.  The attaching thread blocks
					// until the write connection is detached.
				case HttpEndpointModes.FULL:
					// As with reads, the session options replace the socket's own until detach,
					// and wOpts holds the originals.
					if (!saveOptions(ep, wOpts, opts)) {
						writeDetach(c, "Unable to save endpoint options.");
						return;
					}
					getOutputStream();
					wLock.notifyAll();
					// The same wait-and-recheck loop as for reads, released by writeDetach().
					while (cWrite != null) {
						try {
							wLock.wait();
						} catch (InterruptedException ie) {}
					} //loop: waiting for independent buffer threads to complete
					restoreOptions(ep, wOpts);
					break;

					// Should never happen.
				default:
					writeDetach(c, "Invalid state for data transfer.");
					break;

			} //switch: executing mode-specific I/O
		}
	} //method: writeAttach(HttpConnection)


	/**
	 * Detach the read connection.  This does nothing if the connection is not
	 * the currently attached read connection.
	 *
	 * @param c   the connection to disassociate.
	 * @param why reason for the detach, for debugging.
	 */
	public void readDetach(HttpConnection c, String why)
	{
		synchronized (rLock) {
			// The identity check makes a stale or repeated detach harmless. notifyAll wakes the
			// thread blocked in the matching attach.
			if (c == cRead) {
				if (NetDebug.HTTP.show()) {
					Debug.message(this, "detach", "Detaching read connection " +
							c + ": " + why);
				}
				cRead = null;
				rLock.notifyAll();
			} //end if: needs disassociating
		}
	} //method: readDetach(HttpConnection,String)


	/**
	 * Detach the write connection.  This does nothing if the connection is not
	 * the currently attached write connection.
	 *
	 * @param c   the connection to disassociate.
	 * @param why reason for the detach, for debugging.
	 */
	public void writeDetach(HttpConnection c, String why)
	{
		synchronized (wLock) {
			if (c == cWrite) {
				if (NetDebug.HTTP.show()) {
					Debug.message(this, "detach", "Detaching write connection " +
							c + ": " + why);
				}
				cWrite = null;
				wLock.notifyAll();
			} //end if: needs disassociating
		}
	} //method: writeDetach(HttpConnection,String)


	/** Return the number of bytes available in the writer.
	 *
	 * @return Number of bytes available in the writer.
	 */
	public synchronized int writeAvailable()
	{
		// If the output buffer hasn't been allocated yet, nothing is available.
		if (outBuf == null) {
			return 0;
		} else {
			return outBuf.nBytesReadable();
		}
	} //method: writeAvailable()


	/**
	 * Post an exception onto the appropriate data buffer.  Each HTTP request is
	 * atomic, so this closes the endpoint on general principles.
	 *
	 * @param c   the connection for which an exception has a thrown.
	 * @param iox the exception thrown by the operation.
	 */
	public void postException(HttpConnection c, IOException iox)
	{
		// Identity decides which buffer receives the exception. A connection attached to neither
		// still forces the session closed.
		if (c == cWrite) {
			if (outBuf != null) {
				outBuf.post(iox);
			}
		} else if (c == cRead) {
			if (inBuf != null) {
				inBuf.post(iox);
			}
		}
		closeForce();
	} //method: postException(HttpConnection,IOException)
	//
	// End of HttpDataHandler interface implementation
	//=========================================================================



	//=========================================================================
	// Utility operations to build and access sessions.
	//

	/**
	 * Create a new session.  Allocates the session an ID, then constructs the
	 * session object and registers it.
	 *
	 * @param ep    the supporting endpoint.
	 * @param queue queue to place request sockets into.
	 * @return the new session.
	 */
	static HttpSession newSession(Endpoint ep, LinkedList queue)
	{
		HttpSession session = null;

		// The ID is chosen and inserted under one lock, so two sessions never receive the same ID.
		synchronized (sessions) {
			int id = getNextID();

			session = new HttpSession(id, ep, queue);
			sessions.put(new Integer(id), session);
		}

		return session;
	} //method: newSession(Endpoint,LinkedList)


	/**
	 * Returns the Session with the requested identifiers, or returns null if
	 * no such Endpoint currently exists.
	 *
	 * @param id the ID number of the session.
	 * @return the corresponding session, or null if it doesn't exist.
	 */
	static HttpSession findSession(int id)
	{
		HttpSession session = null;

		synchronized (sessions) {
			// Integer keys compare by value, so a new Integer finds the stored entry.
			session = (HttpSession) sessions.get(new Integer(id));
		}

		return session;
	} //method: findSession(int)


	/**
	 * Remove the session from the tables.
	 *
	 * @param id the ID number of the session.
	 */
	static void removeSession(int id)
	{
		synchronized (sessions) {
			sessions.remove(new Integer(id));
		}
	} //method: removeSession(int)


	/**
	 * Save the options of an endpoint, then apply another set of options to it.
	 *
	 * @param ep   the Endpoint instance with options to read.
	 * @param from options object that receives the endpoint's current options.
	 * @param to   options to apply to the endpoint.
	 * @return true on success, false if unable to retrieve or apply options
	 * successfully.
	 */
	private boolean saveOptions(Endpoint ep, EndpointOptions from,
			EndpointOptions to)
	{
		try {
			// The endpoint's current options are captured before the others overwrite them. If
			// reading fails, nothing is applied.
			from.get(ep);

			// Apply the session's own options to the endpoint.
			to.set(ep);

			return true;
		} //try: getting/saving/brute forcing options
		catch (IOException iox) {
			return false;
		}
	} //method: saveOptions


	/**
	 * Restore all dynamic options to an endpoint.
	 *
	 * @param ep    the Endpoint instance with options to write.
	 * @param saved saved options accumulator.
	 * @return true on success, false if unable to restore options successfully.
	 */
	private boolean restoreOptions(Endpoint ep, EndpointOptions saved)
	{
		try {
			saved.set(ep);
			return true;
		} catch (IOException iox) {
			return false;
		}
	} //method: restoreOptions


	/**
	 * Get the next available ID for a session.
	 *
	 * @return the next valid session ID.
	 */
	private static int getNextID()
	{
		int id;

		// Callers must hold the sessions lock, because the containsKey check and the following
		// insert must not interleave.
		do {
			// The mask keeps the low 29 bits, so IDs run from 1 to 0x1FFFFFFF (536870911). Zero
			// and IDs already in use are drawn again.
			id = idRandom.nextInt() & 0x1fffffff;
		} while (id <= 0 || sessions.containsKey(new Integer(id)));

		nextID = id;
		return id;
	} //method: getNextID()
}
