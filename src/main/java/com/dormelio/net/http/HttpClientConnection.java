package com.dormelio.net.http;

import com.dormelio.net.Endpoint;
import com.dormelio.net.httpCommon.HttpSequenceProvider;
import com.dormelio.net.httpCommon.NetHttpRequest;
import com.dormelio.net.httpCommon.NetHttpResponse;
import com.dormelio.net.httpCommon.ProxyAuthenticator;
import com.dormelio.util.crypto.DiffieHellman;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * This class is responsible for maintaining one end of an HTTP tunnel while
 * it is serving in "client" mode.  It may be in any one of three independent
 * operating modes (although only one at a time is supported):
 * <ol>
 * <li>Half duplex.</li>
 * <li>Full duplex, read prejudiced.</li>
 * <li>Full duplex, write prejudiced.</li>
 * </ol>
 * The mode is fixed when the connection is constructed.
 */
public class HttpClientConnection extends HttpConnection
{
   /**
    * <I>Transient.</I> The server domain name.
    */
    private String target;

   /**
    * <I>Transient.</I> The server domain port.
    */
    private int port;

   /**
    * <I>Transient.</I> Client identifier.
    */
    private int id;

   /**
    * <I>Transient.</I> Client sequence number generator.
    */
    private HttpSequenceProvider seq;

   /**
    * <I>Transient.</I> Manages Client proxy authentication.
    */
    private ProxyAuthenticator proxy;

   /**
    * <I>Transient.</I> Client secret processor.
    */
    private DiffieHellman auth;

   /**
    * <I>Transient.</I> Indicates HTTP version.
    */
    private int httpVer;

   /**
    * <I>Transient.</I> Connection mode, either half duplex or full duplex.
    */
    private int cMode;

   /**
    * <I>Transient.</I> Empty read detection.
    */
    private boolean readEmpty = true;


   /**
    * Sets the socket options of the local end point and, in half duplex
    * mode, sends the initial request to the server.  Any I/O error is kept
    * and reported on the next read or write.
    *
    * @param   ep      local end point.
    * @param   in      local input stream.
    * @param   out     local output stream.
    */
    protected void init(Endpoint ep, DataInputStream in, DataOutputStream out)
    {
        try
        {
            ep.setSoLinger(true, 5);
            ep.setSoTimeout(5000);
            // Only half duplex sends its first request here, so that the first idle pass has a
            // response to read. The full duplex modes send a fresh request inside idle on every
            // pass instead.
            if (cMode == HALF_DUPLEX)
            {
                // The declared body length covers only the key written after the headers. This
                // first request carries no tunnel data.
                NetHttpRequest req = new NetHttpRequest(
                    target, port, 0, NetHttpRequest.REQ_DATA, id, seq.nextSequenceNo(),
                    DiffieHellman.getKeyLength(), false, httpVer
                );
                // Authenticate before send, so that any proxy credentials are part of the headers
                // written by send.
                proxy.authenticate(req);
                req.send(out);
                out.write(auth.getKey(req.getPath()));
            }
        }
        catch (IOException ex)
        {
            // The error is kept rather than thrown, so the caller of the next read or write
            // receives it, once, from exceptionCheck.
            exception = ex;
        }
    }


   /**
    * Indicates the mode in which the connection thread will remain until
    * the next state change is required.
    *
    * @param   ep      local end point.
    * @param   in      local input stream.
    * @param   out     local output stream.
    *
    * @return  The operating mode to enter which is one of the modes defined
    *          in this class.
    */
    protected int idle(Endpoint ep, DataInputStream in, DataOutputStream out)
    {
        NetHttpRequest req;
        NetHttpResponse resp;
        int code;
        switch (cMode)
        {
        case HALF_DUPLEX:
            try
            {
                // In half duplex this reads the response to the request sent by init or by the
                // previous intermission.
                resp = new NetHttpResponse(in);
                proxy.checkResponse(resp);
            }
            catch (IOException ex)
            {
                handler.postException(this, ex);
                return FAILED;
            }
            code = resp.getCode();
            // A 204 response has no body, so there is nothing to read. Setting readEmpty makes the
            // next intermission wait IDLE_WAIT rather than RESPONSE_WAIT. A done marker ends the
            // tunnel as EOF.
            if (code == 204)
            {
                nLeft = 0;
                readEmpty = true;
                if (resp.isDone())
                {
                    handler.postException(this, new EOFException());
                    return FAILED;
                }
                // Still returns HALF_DUPLEX with nothing to read, so run still calls intermission
                // and the next request goes out.
                return cMode;
            }
            else if (code == 200)
            {
                // The body length becomes the read budget. read() detaches this connection once
                // nLeft reaches 0.
                readEmpty = false;
                nLeft = resp.getLength();
                return cMode;
            }
            else if (code == 404)
            {
                // Only half duplex treats 404 as end of stream. In full duplex read, 404 falls
                // into the protocol error branch.
                handler.postException(this, new EOFException());
                return FAILED;
            }
            else
            {
                handler.postException(
                    this, new IOException("Protocol error - " + resp)
                );
                return FAILED;
            }
        case FULL_DUPLEX_READ:
            try
            {
                // Each pass sends a new request and reads its response at once, so the read budget
                // is known before run attaches the read side.
                req = new NetHttpRequest(
                    target, port, 0, NetHttpRequest.REQ_READ, id, seq.nextSequenceNo(),
                    DiffieHellman.getKeyLength(), false, httpVer
                );
                proxy.authenticate(req);
                req.send(out);
                out.write(auth.getKey(req.getPath()));
                resp = new NetHttpResponse(in);
                proxy.checkResponse(resp);
            }
            catch (IOException ex)
            {
                handler.postException(this, ex);
                return FAILED;
            }
            code = resp.getCode();
            if (code == 204)
            {
                nLeft = 0;
                if (resp.isDone())
                {
                    handler.postException(this, new EOFException());
                    return FAILED;
                }
                return cMode;
            }
            else if (code == 200)
            {
                nLeft = resp.getLength();
                return cMode;
            }
            else
            {
                handler.postException(
                    this, new IOException("Protocol error - " + resp)
                );
                return FAILED;
            }
        case FULL_DUPLEX_WRITE:
            try
            {
                // The declared length reserves a full block plus the key, e.g. 65536 + key length.
                // nLeft is set to WRITE_BLOCK_SIZE, so write() accepts exactly one block before
                // detaching. The response to this request is read in epilogue.
                req = new NetHttpRequest(
                    target, port, 0, NetHttpRequest.REQ_WRITE, id, seq.nextSequenceNo(),
                    WRITE_BLOCK_SIZE + DiffieHellman.getKeyLength(),
                    false, httpVer
                );
                proxy.authenticate(req);
                req.send(out);
                out.write(auth.getKey(req.getPath()));
                nLeft = WRITE_BLOCK_SIZE;
                return cMode;
            }
            catch (IOException ex)
            {
                handler.postException(this, ex);
                return FAILED;
            }
        default:
            // Reached only when the constructor was given a mode other than the three this class
            // handles.
            handler.postException(
                this, new IOException("Illegal state - " + cMode)
            );
            return FAILED;
        }
    }


   /**
    * Sends the next half duplex request to the server, announcing the
    * number of bytes that will be written.  When there is nothing to write,
    * it pauses briefly first, longer if the last read was empty.
    *
    * @param out      stream to remote thread.
    * @param length   the write block size.
    *
    * @return   <code>true</code> if the request was sent.
    */
    protected boolean intermission(DataOutputStream out, int length)
    {
        NetHttpRequest req;
        try
        {
            // A zero length means there is nothing to send, but the request still goes out so the
            // server can answer with data. The pause limits polling: 100 ms after an empty read,
            // 20 ms after one with data.
            if (length == 0)
            {
                try
                {
                    if (readEmpty)
                        sleep(IDLE_WAIT);
                    else
                        sleep(RESPONSE_WAIT);
                }
                catch (InterruptedException ie){}
            }
            // The body length is the payload plus the key, e.g. 1000 pending bytes gives 1000 +
            // key length. nLeft = length makes write() detach after exactly that many bytes.
            req = new NetHttpRequest(
                target, port, 0, NetHttpRequest.REQ_DATA, id, seq.nextSequenceNo(),
                length + DiffieHellman.getKeyLength(), false, httpVer
            );
            proxy.authenticate(req);
            req.send(out);
            out.write(auth.getKey(req.getPath()));
            nLeft = length;
            return true;
        }
        catch (IOException ex)
        {
            handler.postException(this, ex);
            return false;
        }
    }


   /**
    * Invoked after a block has been transferred.  In full duplex write mode
    * it reads and checks the server's response to the write request; in the
    * other modes it takes no action.
    *
    * @param in    stream coming from client.
    * @param out   stream going to client.
    */
    protected void epilogue(DataInputStream in, DataOutputStream out)
    {
        // Once the handler is closed, no response is read.
        if (handler.isClosed())
            return;
        NetHttpResponse resp;
        int code;
        // Only full duplex write has a response outstanding here. In half duplex the response to
        // the intermission request is read by the next idle.
        switch (cMode)
        {
        case FULL_DUPLEX_WRITE:
            try
            {
                resp = new NetHttpResponse(in);
                proxy.checkResponse(resp);
            }
            catch (IOException ex)
            {
                // A read error is kept for the next read or write rather than posted. Clearing
                // running ends the loop after this pass.
                exception = ex;
                running = false;
                return;
            }
            code = resp.getCode();
            // 204 is the only accepted answer to a write request. Even 200 is a protocol error
            // here.
            if (code == 204)
            {
                if (resp.isDone())
                {
                    handler.postException(this, new EOFException());
                    running = false;
                    return;
                }
            }
            else
            {
                handler.postException(
                    this, new IOException("Protocol error - " + resp)
                );
                running = false;
                return;
            }
        }
    }


   /**
    * Invoked immediately prior to shutting down a connection thread.
    * This implementation takes no action.
    *
    * @param in    Close to local input stream or <code>null</code> .
    * @param out   Close to local output stream or <code>null</code> .
    */
    protected void shutdown(DataInputStream in, DataOutputStream out)
    {
    }


   /**
    * Constructs an HTTP tunnel client side connection for the client end
    * of the local socket and starts its thread.
    *
    * @param   ep             the local connection.
    * @param   in             the read stream
    * @param   out            the write stream.
    * @param   proxy          Proxy authenticator.
    *
    * @param   target         the HTTP server host name.
    * @param   port           the HTTP server port.
    * @param   id             HTTP tunneling client id.
    * @param   auth           HTTP tunneling client authenticator.
    *
    * @param   handler        master handler for the HTTP tunneling mode.
    * @param   seq            the client sequence number generator.
    *
    * @param   mode           The desired tunnel mode.
    * @param   httpVer        the HTTP version to use when talking to server.
    */
    public HttpClientConnection(
        Endpoint ep, DataInputStream in, DataOutputStream out,
        ProxyAuthenticator proxy, String target, int port, int id,
        DiffieHellman auth, HttpDataHandler handler, HttpSequenceProvider seq,
        int mode, int httpVer
    )
    {
        // The mode name goes into the thread name, so each connection thread shows its mode.
        super(
            "HttpClientConnection(" + getModeName(mode) + ")",
            ep, in, out
        );
        this.target = target;
        this.port = port;
        this.id = id;
        this.auth = auth;
        this.handler = handler;
        this.seq = seq;
        this.cMode = mode;
        this.proxy = proxy;
        this.httpVer = httpVer;
        // start() is called last, so every field is assigned before the thread runs init. As a
        // daemon, the thread does not keep the JVM alive.
        setDaemon(true);
        start();
    }
}
