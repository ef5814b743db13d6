/*
 * Serves the server side of an HTTP tunnel over one asynchronous endpoint. A single reused
 * NetHttpRequest reads each request, and requestReceived dispatches it by request code to a
 * Processor subclass, which answers through the one Responder. Read, write and data processors
 * hand the connection to a session and attach themselves; the session later calls detach, and the
 * processor then finishes the response. When a response completes, the request is re-armed on the
 * same endpoint unless the response asked to close, so requests are handled one after another.
 * Errors go through abort, which closes both the connection and any current session.
 */
package com.dormelio.net.http;

import com.dormelio.net.AsyncConnectionListener;
import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncIOAdapter;
import com.dormelio.net.AsyncIORequest;
import com.dormelio.net.NetDebug;
import com.dormelio.net.httpCommon.AsyncHttpRequest;
import com.dormelio.net.httpCommon.AsyncHttpResponse;
import com.dormelio.net.httpCommon.HttpRequestRecvListener;
import com.dormelio.net.httpCommon.HttpResponseSendListener;
import com.dormelio.net.httpCommon.NetHttpRequest;
import com.dormelio.net.httpCommon.NetHttpResponse;
import com.dormelio.util.Debug;
import com.dormelio.util.crypto.DiffieHellman;

import java.io.IOException;
import java.util.Arrays;

/**
 * An HTTP tunnel server connection.
 */
public class AsyncHttpServerConnection
    extends AsyncHttpConnection
    implements HttpRequestRecvListener
{
    /**
     * Idle connection timeout in milliseconds (5 seconds).
     */
    public static final int         IDLE_TIMEOUT =
	5000;

    /**
     * Empty body for replies with no content; its zero length makes responseSent call
     * responseComplete right after the header.
     */
    private static final byte[]     EMPTY_BUFFER =
	new byte[0];

    private static final String     ERROR_HDR=
	"<html>\n" +
	"  <head>\n" +
	"  </head>\n" +
	"  <body>\n";

    private static final String     ERROR_TRL=
	"\n" +
	"  </body>\n" +
	"</html>\n";

    /**
     * Monitor for session, attached and endpoint swaps and for InitProcessor's handshake fields,
     * since setDHResponse and setMode may arrive at any time after setResponse.
     */
    private Object		    lock = new Object();
    private AsyncConnectionListener listener;
    private NetHttpRequest          req = new NetHttpRequest();
    /**
     * Scratch buffer shared by all processors; drain reads discarded request content into it from
     * offset 4.
     */
    private byte[]		    buffer = new byte[256];
    /**
     * Current session, set by the INIT, JOIN and authenticated processors and cleared on response
     * completion, close and abort.
     */
    private AsyncHttpSession	    session = null;
    /**
     * At most one Detachable at a time: attach throws if one is already set, and detach throws if
     * none is.
     */
    private Detachable		    attached = null;
    private String		    context = null;

    private Responder		    responder;
    private Processor[]		    processors;

    /**
     * Sends a response header and then, depending on bufLen, an in-memory body: above 0 writes the
     * body after the header, 0 completes at once, and -1 leaves the body to another listener.
     */
    class Responder
	extends AsyncIOAdapter
	implements HttpResponseSendListener
    {
	private AsyncEndpoint	    endpoint;
	private boolean		    doClose = false;
	private NetHttpRequest	    request;
	private NetHttpResponse	    response = new NetHttpResponse();
	private byte[]		    buffer = null;
	private int		    bufLen = 0;

	public Responder (AsyncEndpoint ep, NetHttpRequest req)
	{
	    endpoint = ep;
	    request = req;
	    // The outer context is assigned in the constructor before this Responder is built, so it
	    // is already set here.
	    response.setContext( context );
	}


	public void sendError (int code, String msg, String content)
	{
	    byte[] body = (ERROR_HDR + content + ERROR_TRL).getBytes();
	    sendResponse( code, msg, body, true );
	}


	public void sendResponse (int code, String msg, byte[] body,
				  boolean close)
	{
	    buffer = body;
	    bufLen = (body == null) ? 0 : body.length;
	    response.init( code, msg, bufLen, close,
                           req.getHttpVersion() );
	    doClose = close;

	    // Passing this routes the header's completion to responseSent below, which writes buffer.
	    response.send( endpoint, this );
	}


	public void sendResponse (int code, String msg, int len, boolean close,
				  HttpResponseSendListener lst)
	{
	    buffer = null;
	    // bufLen -1 matches neither branch of responseSent; the header goes to lst, which must
	    // itself call responseComplete when its body is done.
	    bufLen = -1;
	    response.init( code, msg, len, close,
                           req.getHttpVersion() );
	    doClose = close;

	    response.send( endpoint, lst );
	}


	/**
	 * Ends a request/response exchange: either closes the whole connection or drops the session
	 * and re-arms request reading on the same endpoint for the next request.
	 */
	public void responseComplete ()
	{
	    if (doClose) {
		AsyncHttpServerConnection.this.close();
	    } else {
		session = null;
		request.init( endpoint, AsyncHttpServerConnection.this );
	    }
	}


	public void responseSendFailed (AsyncHttpResponse resp, IOException iox)
	{
	    abort( "responseSendFailed",
		   "Error sending HTTP response " + resp, iox );
	}


	public void responseSent (AsyncHttpResponse resp)
	{
	    if (bufLen > 0) {
		try {
		    // A true return means the write finished inline; otherwise writeComplete runs when it
		    // finishes.
		    if (endpoint.beginWriteFully( buffer, 0, bufLen, this )) {
			responseComplete();
		    }
		} catch (IOException iox) {
		    abort( "responseSent", "Error writing HTTP response body",
			   iox );
		}
	    } else if (bufLen == 0) {
		responseComplete();
	    }
	}


	public void writeComplete (AsyncIORequest req)
	{
	    try {
		req.finishRequest();
		responseComplete();
	    } catch (IOException iox) {
		abort( "writeComplete", "Error writing HTTP response bode",
		       iox );
	    }
	}


	/**
	 * Big-endian four-byte encoding; for example 258 gives {0, 0, 1, 2}.
	 */
	public byte[] encodeInt (int n)
	{
	    byte[] encoded = new byte[4];
	    encoded[0] = (byte)((n >> 24) & 0xff);
	    encoded[1] = (byte)((n >> 16) & 0xff);
	    encoded[2] = (byte)((n >>  8) & 0xff);
	    encoded[3] = (byte)((n >>  0) & 0xff);
	    return( encoded );
	}
    }


    /**
     * Base for the per-request-code handlers; drain discards request content, and readComplete
     * routes finished reads either back into drain or into readDone.
     */
    abstract class Processor
	extends AsyncIOAdapter
    {
	protected int	           skip = 0;
	protected NetHttpRequest   request = null;

	public abstract void process (NetHttpRequest req);


	/**
	 * Reads and discards nBytes, returning true only if all were consumed inline. For example, 600
	 * bytes with the 256-byte buffer are read in chunks of at most 252; if a read goes pending, it
	 * returns false and readComplete resumes with the remainder.
	 */
	protected boolean drain (int nBytes)
	{
	    boolean wouldBlock = false;

	    skip = nBytes;

	    try {
		while ((skip > 0) && !wouldBlock) {
		    // The read goes to offset 4, so it takes at most the rest of the buffer.
		    int n = Math.min( buffer.length - 4, skip );
		    int nRead = endpoint.beginRead( buffer, 4, n, this );
		    if (nRead > 0) {
			skip -= nRead;
		    } else {
			wouldBlock = true;
		    }
		}
	    } catch (IOException iox) {
		abort( "drain", "http request content read failed", iox );
	    }

	    // Also false after abort, because skip is still positive then.
	    return( skip == 0 );
	}


	public void readComplete (AsyncIORequest ioReq)
	{
	    try {
		int n = ioReq.finishRequest();
		// A positive skip marks this completion as part of a drain; otherwise it belongs to a
		// subclass read.
		if (skip > 0) {
		    if (drain( skip - n )) {
			drainDone();
		    }
		} else {
		    readDone( ioReq.getBuffer(), ioReq.getOffset(), n );
		}
	    } catch (IOException iox) {
		abort( "readComplete", "error reading requet body", iox );
	    }
	}


	/**
	 * Only subclasses that issue their own reads through readComplete reach this.
	 */
	public void readDone (byte[] buf, int off, int len)
	{
	    throw new UnsupportedOperationException( "readDone not overridden" );
	}


	public void drainDone ()
	{
	    throw new UnsupportedOperationException( "drainDone not overridden" );
	}
    }


    /**
     * Discards any request body and replies "OK" without closing, either at once or when the drain
     * finishes asynchronously.
     */
    class PingProcessor
	extends Processor
    {
	private byte[] OK = "OK\r\n".getBytes();

	PingProcessor () { }


	public void process (NetHttpRequest req)
	{
	    if (drain( req.getLength() )) {
		responder.sendResponse( 200, "OK", OK, false );
	    }
	}


	public void drainDone ()
	{
	    responder.sendResponse( 200, "OK", OK, false );
	}
    }


    /**
     * Runs the INIT handshake. After the header it writes the session ID, the DH response and the
     * mode, in that order. The DH response and the mode come from session callbacks, so each send
     * step checks that its data is present and that the previous write is done; whichever of the
     * two happens last starts the write.
     */
    class InitProcessor
	extends Processor
	implements AsyncHttpSessionListener, HttpResponseSendListener
    {
	private static final byte P_SENT_NONE		    = 0;
	private static final byte P_SENDING_SESSION_ID	    = 1;
	private static final byte P_SENT_SESSION_ID	    = 2;
	private static final byte P_SENDING_DH_RESPONSE	    = 3;
	private static final byte P_SENT_DH_RESPONSE	    = 4;
	private static final byte P_SENDING_MODE	    = 5;
	private static final byte P_SENT_MODE		    = 6;

	/**
	 * Volatile because writeComplete reads it outside the lock.
	 */
	private volatile byte progress = P_SENT_NONE;
	private byte[]	      dhRaw = new byte[DiffieHellman.getChallengeLength()];
	private byte[]	      dhResp = null;
	private int	      mode;

	InitProcessor () { }

	public void process (NetHttpRequest req)
	{
	    synchronized (AsyncHttpServerConnection.this.lock) {
		request = req;
		session = null;
		dhResp = null;
		mode = 0;
		progress = P_SENT_NONE;
	    }

	    // Only a body of exactly the challenge length is accepted; any other length gets a 400.
	    if (req.getLength() == DiffieHellman.getChallengeLength()) {
		try {
		    if (endpoint.beginReadFully( dhRaw, this )) {
			processDH();
		    }
		} catch (IOException iox) {
		    abort( "process", "error reading validation token", iox );
		}
	    } else {
		responder.sendError( 400, "Invalid validation token", null );
	    }
	}


	/**
	 * Called once the header is out; the session ID is always the first body item.
	 */
	public void responseSent (AsyncHttpResponse r)
	{
	    // send the SID back, send the DH response back, send the mode
	    // back

	    byte[] sidRaw = responder.encodeInt( session.getID() );
	    try {
		progress = P_SENDING_SESSION_ID;
		if (endpoint.beginWriteFully( sidRaw, this )) {
		    synchronized (InitProcessor.this) {
			progress = P_SENT_SESSION_ID;
			sendDHResponse();
		    }
		}
	    } catch (IOException iox) {
		abort( "responseSent",
		       "error writing HTTP protocol negotiation parameters",
		       iox );
	    }
	}


	public void responseSendFailed (AsyncHttpResponse resp, IOException iox)
	{
	    abort( "responseSendFailed", "Error sending INIT response", iox );
	}


	public void readComplete (AsyncIORequest ioReq)
	{
	    try {
		ioReq.finishRequest();
		processDH();
	    } catch (IOException iox) {
		abort( "readComplete", "error reading INIT validation token",
		       iox );
	    }
	}


	public void writeComplete (AsyncIORequest ioReq)
	{
	    try {
		ioReq.finishRequest();
	    } catch (IOException iox) {
		abort( "writeComplete",
		       "error writing HTTP protocol negotiation parameters",
		       iox );
		return;
	    }

	    // Each pending write state moves to its sent state and starts the next item; other states
	    // need nothing here.
	    switch (progress) {
		case P_SENDING_SESSION_ID:
		    progress = P_SENT_SESSION_ID;
		    sendDHResponse();
		    break;

		case P_SENDING_DH_RESPONSE:
		    progress = P_SENT_DH_RESPONSE;
		    sendMode();
		    break;

		case P_SENDING_MODE:
		    progress = P_SENT_MODE;
		    // Unregisters from the session so no later callbacks reach this processor.
		    session.setSessionListener( null );
		    session = null;
		    responder.responseComplete();
		    break;
	    }
	}


	/**
	 * The listener is registered before setResponse so the setDHResponse callback cannot be
	 * missed. With challenge length L, the header announces 8 + L bytes.
	 */
	private void processDH ()
	{
	    String dhStr = new String( dhRaw );
	    session =
		AsyncHttpSession.getInstance( endpoint, listener );

	    session.setSessionListener( this );
	    session.setResponse( dhStr );

	    // body: session id, mode and the DH response
	    responder.sendResponse( 200, "OK", 4 + 4 + DiffieHellman.getChallengeLength(), false, this );
	}


	/**
	 * If the session ID has not been written yet, sendDHResponse does nothing here, and the ID's
	 * completion path sends the response later.
	 */
	public void setDHResponse (String response)
	{
	    synchronized (AsyncHttpServerConnection.this.lock) {
		dhResp = response.getBytes();
	    }
	    sendDHResponse();
	}


	private void sendDHResponse ()
	{
	    synchronized (AsyncHttpServerConnection.this.lock) {
		if ((dhResp != null) && (progress == P_SENT_SESSION_ID)) {
		    try {
			progress = P_SENDING_DH_RESPONSE;
			if (endpoint.beginWriteFully( dhResp, this )) {
			    progress = P_SENT_DH_RESPONSE;
			    sendMode();
			}
		    } catch (IOException iox) {
			abort( "writeComplete",
			       "error writing HTTP protocol negotiation parameters",
			       iox );
		    }
		}
	    }
	}


	/**
	 * sendMode treats 0 as "mode not yet known", so a mode of 0 is never sent.
	 */
	public void setMode (int mode)
	{
	    synchronized (AsyncHttpServerConnection.this.lock) {
		this.mode = mode;
	    }
	    sendMode();
	}


	private void sendMode ()
	{
	    synchronized (AsyncHttpServerConnection.this.lock) {
		if ((mode != 0) && (progress == P_SENT_DH_RESPONSE)) {
		    try {
			progress = P_SENDING_MODE;

			byte[] modeBuf = responder.encodeInt( mode );
			if (endpoint.beginWriteFully( modeBuf, this )) {
			    progress = P_SENT_MODE;
                            responder.responseComplete();
			}
		    } catch (IOException iox) {
			abort( "sendMode",
			       "error writing HTTP protocol negotiation parameters",
			       iox );
		    }
		}
	    }
	}
    }


    /**
     * Attaches to an existing session by the ID in the request. It reads a 4-byte prefix plus a
     * key of getKeyLength bytes, then authenticates with the key alone.
     */
    class JoinProcessor
	extends Processor
    {
	JoinProcessor () { }


	public void process (NetHttpRequest req)
	{
	    // The body is the 4-byte "join" prefix followed by the key.
	    byte[] key = new byte[4 + DiffieHellman.getKeyLength()];
	    request = req;
	    session = AsyncHttpSession.findInstance( req.getSession() );
	    if (session == null) {
		responder.sendError( 404, "Unknown session", "Unknown session" );
		return;
	    }

	    // The session learns of the join before the key is read, and hears joinFailed if that read
	    // fails.
	    session.receivedJoin();

	    try {
		if (endpoint.beginReadFully( key, this )) {
		    processKey( key );
		}
	    } catch (IOException iox) {
		session.joinFailed( iox );
		AsyncHttpServerConnection.this.close();
	    }
	}

	private void processKey (byte[] key)
	{
	    // The prefix is skipped. On success the body is the 4-byte big-endian session id.
	    if (session.authenticate( request, Arrays.copyOfRange( key, 4, key.length ) )) {
		responder.sendResponse( 200, "OK",
					responder.encodeInt( session.getID() ),
					false );
	    } else {
		responder.sendError( 401,
				     "Authentication failed.",
				     "Authentication failed." );
	    }
	}


	public void readComplete (AsyncIORequest rq)
	{
	    try {
		rq.finishRequest();
		processKey( rq.getBuffer() );
	    } catch (IOException iox) {
		session.joinFailed( iox );
		AsyncHttpServerConnection.this.close();
	    }
	}
    }


    /**
     * For requests on an established session: the body begins with a key of getKeyLength bytes.
     * execute runs only after session.authenticate accepts it, with session set.
     */
    abstract class AuthProcessor
	extends Processor
    {
	AuthProcessor () { }


	public void process (NetHttpRequest req)
	{
	    byte[] key = new byte[DiffieHellman.getKeyLength()];
	    request = req;
	    session = AsyncHttpSession.findInstance( req.getSession() );
	    if (session == null) {
		responder.sendError( 404, "Unknown session", "Unknown session" );
		return;
	    }

	    try {
		if (endpoint.beginReadFully( key, this )) {
		    processKey( key );
		}
	    } catch (IOException iox) {
		// The session is dropped without closing it, unlike abort.
		session = null;
		AsyncHttpServerConnection.this.close();
	    }
	}

	private void processKey (byte[] key)
	{
	    if (session.authenticate( request, key )) {
		execute();
	    } else {
		responder.sendError( 401,
				     "Authentication failed.",
				     "Authentication failed." );
	    }
	}


	protected abstract void execute ();


	public void readComplete (AsyncIORequest req)
	{
	    try {
		req.finishRequest();
		processKey( req.getBuffer() );
	    } catch (IOException iox) {
		session = null;
		AsyncHttpServerConnection.this.close();
	    }
	}
    }


    /**
     * Closes the authenticated session and replies with an empty 200, keeping the connection for
     * further requests.
     */
    class CloseProcessor
	extends AuthProcessor
    {
	CloseProcessor () { }


	protected void execute ()
	{
	    session.close();
	    session = null;
	    responder.sendResponse( 200, "OK", EMPTY_BUFFER, false );
	}
    }


    /**
     * Announces a body of WRITE_BLOCK_SIZE bytes, then after the header attaches and lets the
     * session write that body through readAttach. The session's detach completes the response.
     */
    class ReadProcessor
	extends AuthProcessor
	implements Detachable, HttpResponseSendListener
    {
	ReadProcessor () { }


	protected void execute ()
	{
	    responder.sendResponse( 200, "OK", WRITE_BLOCK_SIZE, false, this );
	}


	public void responseSent (AsyncHttpResponse resp)
	{
	    attach( this );
	    session.readAttach( AsyncHttpServerConnection.this,
	                        WRITE_BLOCK_SIZE );
	}


	public void responseSendFailed (AsyncHttpResponse resp, IOException iox)
	{
	    abort( "responseSendFailed", "Error sending READ response", iox );
	}


	public void detach ()
	{
	    responder.responseComplete();
	}
    }


    /**
     * Hands the content after the key to the session. For example, a length of 1000 with key
     * length K gives 1000 - K bytes; detach then answers 204.
     */
    class WriteProcessor
	extends AuthProcessor
	implements Detachable
    {
	WriteProcessor () { }


	protected void execute ()
	{
	    attach( this );
	    session.writeAttach( AsyncHttpServerConnection.this,
				 request.getLength() - DiffieHellman.getKeyLength() );
	}


	public void detach ()
	{
	    responder.sendResponse( 204, "OK", EMPTY_BUFFER, false );
	}
    }


    /**
     * With a payload, the session first consumes it; on detach a response sized by bytesAvailable
     * is sent. Without a payload it responds at once. The responseSent flag tells detach which
     * phase ended.
     */
    class DataProcessor
	extends AuthProcessor
	implements Detachable, HttpResponseSendListener
    {
        boolean responseSent = false;

	DataProcessor () { }


	protected void execute ()
	{
	    int n = request.getLength() - DiffieHellman.getKeyLength();
	    if (n > 0) {
                responseSent = false;
		attach( this );
		session.writeAttach( AsyncHttpServerConnection.this,
				     request.getLength() - DiffieHellman.getKeyLength() );
	    } else {
		n = session.bytesAvailable();
                responseSent = true;
		responder.sendResponse( 200, "OK",
					session.bytesAvailable(),
					false,
                                        this );
	    }
	}


        public void responseSent (AsyncHttpResponse resp)
        {
            // A zero-length response has no body to stream, so the exchange ends right away.
            if (resp.getLength() > 0) {
                attach( this );
                session.readAttach( AsyncHttpServerConnection.this,
                                    resp.getLength() );
            } else {
                responder.responseComplete();
            }
        }


	public void responseSendFailed (AsyncHttpResponse resp, IOException iox)
	{
	    abort( "responseSendFailed", "Error sending READ response", iox );
	}


	public void detach ()
	{
            if (responseSent) {
                responder.responseComplete();
            } else {
                responseSent = true;
                responder.sendResponse( 200, "OK", session.bytesAvailable(),
                                        false, this );
            }
	}
    }


    /**
     * Construct an asynchronous HTTP server connection.
     *
     * @param	ep	connection endpoint.
     * @param	lst	handler for sessions initiated by this connection.
     * @see com.dormelio.net.AsyncEndpoint
     * @see AsyncHttpSession
     * @see AsyncConnectionListener
     */
    public AsyncHttpServerConnection (AsyncEndpoint ep,
				      AsyncConnectionListener lst)
    {
	super( ep );

	listener = lst;
	context = ep.getInetAddress().getHostAddress() + ":" + ep.getPort();
	responder = new Responder( endpoint, req );
	req.setContext( context );

	// Indexed by request code; codes without a processor stay null.
	processors = new Processor[NetHttpRequest.REQUESTS.length];

	// indexed by request code
	processors[NetHttpRequest.REQ_PING] = new PingProcessor();
	processors[NetHttpRequest.REQ_INIT] = new InitProcessor();
	processors[NetHttpRequest.REQ_JOIN] = new JoinProcessor();
	processors[NetHttpRequest.REQ_READ] = new ReadProcessor();
	processors[NetHttpRequest.REQ_WRITE] = new WriteProcessor();
	processors[NetHttpRequest.REQ_DATA] = new DataProcessor();
	processors[NetHttpRequest.REQ_CLOSE] = new CloseProcessor();

	// Arms the first request read; later reads are re-armed by Responder.responseComplete.
	init();
    }

    /**
     * Initialize connection.
     */
    protected void init ()
    {
	try {
	    endpoint.setTimeout( IDLE_TIMEOUT );
	    endpoint.setLinger( 5 );
	    req.init( endpoint, this );
	} catch (IOException iox) {
	    // On setup failure the endpoint is closed, and no request is ever read.
	    endpoint.beginClose( null );
	}
    }


    public void requestReceived (AsyncHttpRequest rq)
    {
	Processor proc = null;

	// Tunnel requests must use method code 0; anything else gets a 400.
	if (req.getMethod() != 0) {
	    responder.sendError( 400,
				 "Invalid method for HTTP tunnel request.",
				 "Invalid method for HTTP tunnel request." );
	    return;
	}

	try {
	    // An out-of-range code throws here and is answered with 404.
	    proc = processors[req.getRequest()];
	} catch (ArrayIndexOutOfBoundsException oobx) {
	    Debug.error( this, "requestReceived",
			 "Unknown HTTP request " + req.toString() );
	    responder.sendError( 404, "Not found", "Not found" );
	    return;
	}

	if (proc != null) {
	    proc.process( req );
	}
    }


    public void requestRecvFailed (AsyncHttpRequest rq, IOException iox)
    {
	abort( "requestRecvFailed", "http request read failed", iox );
    }


    /**
     * Detach the attached processor from this connection. Detach is called
     * when the transaction waiting on this connection completes successfully.
     */
    public void detach ()
    {
	// The attached processor is swapped out under the lock but called outside it, so its detach,
	// which may start a new response, does not run while holding lock.
	Detachable d = null;

	synchronized (lock) {
	    d = attached;
	    attached = null;
	}

	if (d == null) {
	    throw new IllegalStateException( "detach when not attached" );
	}

	d.detach();
    }


    private void attach (Detachable d)
    {
	synchronized (lock) {
	    if (attached != null) {
		throw new IllegalStateException( "attach when already attached" );
	    }
	    attached = d;
	}
    }


    public AsyncEndpoint getEndpoint () { return( endpoint ); }


    /**
     * Close the connection.
     */
    public void close ()
    {
	// Nulling endpoint under the lock means repeated close calls issue beginClose only once.
	synchronized (lock) {
	    AsyncEndpoint ep = endpoint;
	    endpoint = null;
	    if (ep != null) {
		ep.beginClose( null );
	    }
	    session = null;
	}
    }


    /**
     * Takes the session under the lock and closes it only after the connection itself is closed.
     */
    private void abort (String method, String msg, IOException iox)
    {
	AsyncHttpSession s;

	if (NetDebug.HTTP.show()) {
	    Debug.error( this, method, endpoint.getInetAddress() +
			"/" + endpoint.getPort() + ": " + msg + " - " + iox );
	}

	synchronized (lock) {
	    s = session;
	    session = null;
	}

	close();

	if (s != null) {
	    s.close();
	}
    }


    /**
     * Implemented by processors that lend the connection to a session and must finish the HTTP
     * response when the session releases it.
     */
    interface Detachable
    {
	public void detach ();
    }
}
