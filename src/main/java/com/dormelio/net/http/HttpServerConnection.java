package com.dormelio.net.http;

import com.dormelio.net.Endpoint;
import com.dormelio.net.NetDebug;
import com.dormelio.net.httpCommon.NetHttpRequest;
import com.dormelio.net.httpCommon.NetHttpResponse;
import com.dormelio.util.Debug;
import com.dormelio.util.HttpResponse;
import com.dormelio.util.crypto.DiffieHellman;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.LinkedList;

/**
 * A SimpleConnection established by a client to a local HttpServer socket.
 */
public class HttpServerConnection extends HttpConnection
{
	/** Sequence number generator. */
	private static Object seqLock = new Object();
	/** Last used sequence number. */
	private static int seqLast = 0;


	/** Unique ID of the this object - for debugging. */
	private int id = System.identityHashCode(this);

	/** Accepted socket queue from the HttpServer. */
	private LinkedList queue = null;

	/** Encryption key buffer. */
	private byte[] key = new byte[DiffieHellman.getKeyLength()];

	/** Did last read return an empty result. */
	private boolean readEmpty = true;

	/**
	 * Create an HttpConnection to handle a server request.  The SimpleConnection
	 * object is given the active endpoint and the data streams.
	 *
	 * @param queue accepted session queue from the HttpServer.
	 * @param ep    the endpoint accepted by the server socket.
	 * @param in    endpoint input.
	 * @param out   endpoint output.
	 */
	public HttpServerConnection(LinkedList queue, Endpoint ep,
			DataInputStream in, DataOutputStream out)
	{
		// The suffix comes from nextSequence(), so every connection name in this process carries a
		// distinct number, starting at 1.
		super("HttpServerConnection-" + nextSequence(), ep, in, out);
		if (NetDebug.CONNECTIONS.show()) {
			Debug.message(this, "<init>", "Create HTTP connection " + getName() +
					" from " + ep.getInetAddress() + ":" + ep.getPort() +
					" to port " + ep.getLocalPort());
		}
		// This queue is shared with the HttpServer; idle() appends sessions that reach a positive
		// mode to it, holding the queue's monitor.
		this.queue = queue;
	}


	/**
	 * Get the next sequence number for use in thread names.
	 *
	 * @return  the next sequence number for the group.
	 */
	private static int nextSequence()
	{
		int seq;

		// The shared lock makes the increment atomic, so two connections created at once never get
		// the same number.
		synchronized (seqLock) {
			seq = ++seqLast;
		}
		return seq;
	}


	/**
	 * Perform connection initialization.  Init configures the socket for graceful
	 * shutdown in the best case.
	 *
	 * @param ep  the associated endpoint.
	 * @param in  endpoint input.
	 * @param out endpoint output.
	 */
	protected void init(Endpoint ep, DataInputStream in, DataOutputStream out)
	{
		try {
			// Linger up to 5 seconds on close so pending response bytes can still reach the
			// client, and let reads block at most 5000 ms. A failure to set either option is
			// ignored, and the endpoint keeps whatever options it already had.
			ep.setSoLinger(true, 5);
			ep.setSoTimeout(5000);
		} catch (IOException ignored) {}
	}


	/**
	 * Process incoming HTTP requests on the connection until one of them
	 * selects a data transfer mode.
	 *
	 * @param ep   the associated endpoint.
	 * @param in   endpoint input.
	 * @param out  endpoint output.
	 * @return mode for the next operation, or -1 to close the connection.
	 */
	protected int idle(Endpoint ep, DataInputStream in, DataOutputStream out)
	{
		NetHttpRequest req;
		NetHttpResponse resp;
		HttpSession session;
		byte[] dhRaw = null;

		// Each pass handles one request. Cases that break out of the switch loop back for another
		// request on the same socket; all the others return.
		while (true) {
			try {
				// A parse or read failure, including end of stream, closes the connection and
				// returns -1.
				req = new NetHttpRequest(in);
			} catch (IOException iox) {
				close();
				return FAILED;
			}
			// The version is saved for each request, so every later response, including
			// errorResponse() and intermission(), echoes the client's HTTP version.
			httpVer = req.getHttpVersion();

			// All transactions are expected to be POST operations.
			if (req.getMethod() != 0) {
				if (NetDebug.HTTP.show()) {
					Debug.error(this, "idle", "Protocol error - " + req);
				}
				errorResponse(out, 400, "Invalid method - expected POST",
						req.getSession());
				return DETACHED;
			} //end if: method not POST

			// The failure modes aren't symetrical, so just handle the cases
			// individually...
			switch (req.getRequest()) {
				// Answer a ping.
				case NetHttpRequest.REQ_PING:
					// Discard anything left in the content, then look for another
					// request (either another open request or an authentication for
					// the data channel).
					if (req.getLength() > 0) {
						// The drain buffer is capped at 0x100 bytes, so a large declared length is
						// discarded in pieces without allocating all of it. For example, a length
						// of 600 is read as 256, 256 and 88.
						byte[] buffer = new byte[Math.min(req.getLength(), 0x100)];
						int nToRead, nRead, len;

						for (len = req.getLength(); len > 0; len -= nRead) {
							nToRead = Math.min(len, buffer.length);
							nRead = 0;
							try {
								// Short reads are allowed because the loop subtracts the actual
								// count. A -1 return becomes an EOFException so it shares the
								// close path.
								if ((nRead = in.read(buffer, 0, nToRead)) < 0) {
									throw new EOFException();
								}
							} catch (IOException iox) {
								close();
								return FAILED;
							}
						} // end for: length > 0
					} //end if: content length > 0

					// Send the response to the client.  If generating any response
					// incurrs an error, just close the connection.
					try {
						// The declared length 4 matches the four bytes of "OK\r\n" written after
						// the header.
						resp = new NetHttpResponse(200, "OK", 4, false, httpVer);
						resp.send(out);
						out.write("OK\r\n".getBytes());
					} catch (IOException iox) {
						close();
						return FAILED;
					}

					break;

				// Open a new session.  If the session is completed by the client
				// open, return information about the new session.
				case NetHttpRequest.REQ_INIT:
					// The open request must be a fixed length key exchange
					// challenge.
					if (req.getLength() != DiffieHellman.getChallengeLength()) {
						if (NetDebug.HTTP.show()) {
							Debug.error(this, "run", "Invalid request lengtb " +
									req.getLength() + ", expected " +
									DiffieHellman.getChallengeLength());
						}
						errorResponse(out, 400, "Invalid validation token.",
								req.getSession());
						return DETACHED;
					} //end if: invalid challenge length

					// Start up a new key exchange session.
					try {
						// The length check above guarantees readFully consumes exactly the
						// client's challenge. A shorter stream throws EOFException and closes the
						// connection.
						dhRaw = new byte[DiffieHellman.getChallengeLength()];
						in.readFully(dhRaw);
						{
							String dhStr = new String(dhRaw);

							// The session is registered before any reply is sent, so join requests
							// on other sockets can find its ID while this thread waits below.
							session = HttpSession.newSession(ep, queue);

							// The response is the session ID, the local host's public
							// key and the session mode once it has been settled.
							resp = new NetHttpResponse(200, "OK",
									4 + 4 + DiffieHellman.getChallengeLength(), false, httpVer);
							// The declared length covers the ID int, the challenge bytes and the
							// mode int. It assumes the local challenge encodes to exactly
							// getChallengeLength() bytes, and all three parts must be written.
							resp.send(out);
							out.writeInt(session.getID());
							// getChallenge() blocks until a socket joins or PING_TIMEOUT passes.
							// On timeout the session has already switched to buffered mode 1.
							dhRaw = session.getChallenge().getBytes();
							session.setResponse(dhStr);
							out.write(dhRaw);
							{
								// waitMode() waits START_TIMEOUT at a time until the mode leaves
								// 0, so this can block longer than 15 s. It returns -1 only if
								// interrupted.
								int mode = session.waitMode(
										HttpSession.START_TIMEOUT);

								// The mode int completes the declared body. A mode of 0 or less
								// keeps the session off the server queue.
								out.writeInt(mode);

								// If the session is ready to pass through, send the Endpoint to the
								// HttpServer and let it handle the rest.
								if (mode > 0) {
									// Appending and notifying under the queue's monitor wakes any
									// thread waiting on that queue to take over the session.
									synchronized (queue) {
										queue.addLast(session);
										queue.notifyAll();
									}
								} //end if: mode > 0
							}
						}
					} catch (IOException iox) {
						close();
						return FAILED;
					}

					break;

				// Join an existing session for read or write.
				case NetHttpRequest.REQ_JOIN:
					// Find the requested session, then validate the join request
					// through encryption authentication.
					session = HttpSession.findSession(req.getSession());
					if (session == null) {
						if (NetDebug.HTTP.show()) {
							Debug.error(this, "run", "Session " + req.getSession() +
									" not found.");
						}
						errorResponse(out, 404, "No such session", req.getSession());
						return FAILED;
					} //end if: session not found
					// The handler is bound before validation, so every failure path below clears
					// it again. Only a successful join leaves this connection bound.
					handler = session;

					// The body must be a 4-byte prefix followed by exactly one key. For a key of N
					// bytes the content length is N + 4.
					if (req.getLength() != session.getKeyLength() + 4) {
						if (NetDebug.HTTP.show()) {
							Debug.error(this, "run", "Join content length " +
									req.getLength() + " invalid.");
						}
						errorResponse(out, 400, "Invalid validation token length.",
								req.getSession());
						handler = null;
						return FAILED;
					} //end if: request invalid

					// Skip the join prefix, then register this endpoint as pending
					// on the session.
					{
						byte[] prefix = new byte[4];

						try {
							// The four prefix bytes are consumed but their value is never checked.
							in.readFully(prefix);
						} catch (IOException iox) {
							errorResponse(out, 400, "Unable to read join prefix",
									req.getSession());
							handler = null;
							return FAILED;
						}
						// join() adds this endpoint to the pending set and wakes getChallenge().
						// Its false result, returned once the session is no longer idle, is not
						// checked here; authenticateJoin() rejects that case anyway.
						session.join(getEndpoint());
					}

					// Read the key as well, and authenticate the join request.  On
					// success, report success to the client.
					{
						// This local array hides the field of the same name and is sized by the
						// session rather than by DiffieHellman directly.
						byte[] key = new byte[session.getKeyLength()];

						try {
							in.readFully(key);
							// Success switches the session to full-duplex mode 2. The reply then
							// echoes the session ID as its 4-byte body.
							if (!session.authenticateJoin(getEndpoint(), req.getPath(), key)) {
								if (NetDebug.HTTP.show()) {
									Debug.error(this, "run", "Authentication failed on port " +
											getEndpoint().getPort());
								}
								errorResponse(out, 403, "Invalid validation token.",
										req.getSession());
								handler = null;
								return FAILED;
							} //end if: authentication failure

							resp =
									new NetHttpResponse(200, "OK", 4, false, httpVer);
							resp.send(out);
							out.writeInt(req.getSession());
						} catch (IOException iox) {
							return FAILED;
						}
					}

					break;

				// Start a chunked read request.
				case NetHttpRequest.REQ_READ:
					// Authenticate the request - don't care about the returned info.
					try {
						if (!authenticate(req, in, out)) {
							return FAILED;
						}
					} catch (IOException iox) {
						return FAILED;
					}

					// A chunked read always announces a full BUFFER_SIZE block (65536 bytes) up
					// front; intermission() announces later blocks.
					nLeft = HttpSession.BUFFER_SIZE;
					try {
						resp = new NetHttpResponse(200, "OK", nLeft, false, httpVer);
						resp.send(out);
					} catch (IOException iox) {
						return FAILED;
					}

					return FULL_DUPLEX_WRITE;

				// Start a chunked write request.
				case NetHttpRequest.REQ_WRITE:
					try {
						if (!authenticate(req, in, out)) {
							return FAILED;
						}
					} catch (IOException iox) {
						return FAILED;
					}

					// authenticate() has already consumed the key, so nLeft counts only the
					// payload after it.
					nLeft = req.getLength() - DiffieHellman.getKeyLength();
					return FULL_DUPLEX_READ;

				// Start a write request.
				case NetHttpRequest.REQ_DATA:
					try {
						if (!authenticate(req, in, out)) {
							return FAILED;
						}
					} catch (IOException iox) {
						return FAILED;
					}

					nLeft = req.getLength() - DiffieHellman.getKeyLength();
					// An empty write makes intermission() pause 100 ms instead of 20 ms before
					// each empty reply.
					readEmpty = (nLeft == 0);
					// A request reporting isDone() ends the connection even after successful
					// authentication.
					if (req.isDone()) {
						return FAILED;
					}
					return HALF_DUPLEX;

				// Close an existing session, but only on an authentication ticket.
				case NetHttpRequest.REQ_CLOSE:
					try {
						if (!authenticate(req, in, out)) {
							return FAILED;
						}
					} catch (IOException iox) {
						return FAILED;
					}

					resp = new NetHttpResponse(200, "Goodbye", 0,
							true, httpVer);
					try {
						// A failed goodbye is ignored so that the forced close below still
						// happens.
						resp.send(out);
					} catch (IOException iox) { }

					// Force the session closed.
					{
						// authenticate() above set the handler to this session.
						session = (HttpSession) handler;
						session.closeForce();
					}

					return FAILED;


				// Something screwy is going on here.  Dump the connection.
				default:
					// Unknown request codes are logged even when HTTP debugging is off.
					Debug.error(this, "idle", "Protocol error - " + req);
					return FAILED;
			} //end switch: request fork

			// Carry on.  Look at the next request.
		} //loop: process HTTP requests
	} //method: idle(Endpoint,DataInputStream,DataOutputStream)


	/**
	 * Sends the response header for the next block of data to the client.
	 * Empty blocks are delayed briefly and answered with a 204 response.
	 *
	 * @param out   socket output to the endpoint.
	 * @param len   the number of bytes to be sent in this response.
	 * @return true if the response was sent, false if it could not be sent.
	 */
	protected boolean intermission(DataOutputStream out, int len)
	{
		HttpResponse resp;

		// Empty but successful reads can cause tight loops, so pause briefly
		// before answering an empty block.
		if (len == 0) {
			try {
				// The pause before an empty reply is 100 ms after an empty write request and 20 ms
				// otherwise. An interrupt only shortens it.
				if (readEmpty) {
					Thread.sleep(IDLE_WAIT);
				} else {
					Thread.sleep(RESPONSE_WAIT);
				}
			} catch (InterruptedException ie) {}
		} //end if: read didn't get a full buffer - don't tight loop

		// Send a response.  If there's actually data, this is a 200 OK response
		// with the overall length field showing how many bytes should be read.
		// Empty reads take an abbreviated form - a 204 response.
		if (len > 0) {
			resp = new NetHttpResponse(200, "OK", len, false, httpVer);
		} else {
			resp = new NetHttpResponse(204, "EMPTY", 0, false, httpVer);
		}
		try {
			resp.send(out);
			// nLeft changes only after the header is sent, so a failed send leaves the previous
			// count.
			nLeft = len;
		} catch (IOException iox) {
			return false;
		}
		return true;
	} //method: intermission(DataOutputStream,int)


	/**
	 * Cleans up the connection in a controlled manner.  In write mode a final
	 * empty response is sent to the client, then the handler is released.
	 *
	 * @param in  endpoint input.
	 * @param out endpoint output.
	 */
	protected void epilogue(DataInputStream in, DataOutputStream out)
	{
		// The HTTP client handler will ignore this request, but be sure to have a
		// fully compliant HTTP state.
		if (mode == FULL_DUPLEX_READ) {
			NetHttpResponse resp = new NetHttpResponse(204, "OK", 0,
					false, httpVer);

			// A send failure is ignored because the connection is ending anyway.
			try {
				resp.send(out);
			} catch (IOException iox) {}
		} //end if: telling the client to stop

		// Releasing the handler unbinds this connection from its session.
		handler = null;
	} //method: epilogue(DataInputStream,DataOutputStream)


	/**
	 * Clean up connection objects.  Nothing needs to be done here.
	 *
	 * @param in  endpoint input.
	 * @param out endpoint output.
	 */
	protected void shutdown(DataInputStream in, DataOutputStream out)
	{
	} //method: shutdown(DataInputStream,DataOutputStream)


	/**
	 * Authenticate a general transaction request on a session.
	 *
	 * @param req  the request information object associated with the request.
	 * @param in   socket input from the client.
	 * @param out  socket output to the client (used only if an error occurrs).
	 * @return true if the request is authenticated, false if not.
	 * @throws IOException if thrown by an underlying input or output operation.
	 */
	private boolean authenticate(NetHttpRequest req, DataInputStream in,
			DataOutputStream out) throws IOException
	{
		HttpSession session;

		// Find the requested session.
		session = HttpSession.findSession(req.getSession());
		if (session == null) {
			errorResponse(out, 404, "No such session", req.getSession());
			return false;
		} //end if: session not found

		// Authenticate the request.
		in.readFully(key);
		if (!session.authenticateData(req.getPath(), key)) {
			errorResponse(out, 403, "Invalid authentication token.",
					req.getSession());
			return false;
		} //end if: authentication failure

		// The handler is bound only on success; the close request in idle() relies on it being the
		// session.
		handler = session;
		return true;
	} //method: authenticate(NetHttpRequest,DataInputStream,DataOutputStream)


	/**
	 * Send a common error response to the client.
	 *
	 * @param out     socket output stream to the client.
	 * @param code    the HTTP response code to send.
	 * @param msg     the text portion of the message.
	 * @param session the session ID for reply.
	 */
	private void errorResponse(DataOutputStream out, int code, String msg,
			int session)
	{
		try {
			// Every error response carries a 4-byte body holding the requested session ID, so the
			// client can tell which session failed.
			NetHttpResponse resp = new NetHttpResponse(code, msg, 4, true,
					httpVer);

			resp.send(out);
			out.writeInt(session);
		} catch (IOException iox) { }
	} //method: errorResponse(DataOutputStream,int,String,int)


	/**
	 * Write a text description of this connection object.
	 *
	 * @return an appropriate descriptive string.
	 */
	public String toString()
	{
		return getName() + "(" + HttpConnection.getModeName(mode) + ")";
	}
}
