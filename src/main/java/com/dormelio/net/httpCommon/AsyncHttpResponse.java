package com.dormelio.net.httpCommon;

import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncIOListener;
import com.dormelio.net.AsyncIORequest;
import com.dormelio.util.Debug;
import com.dormelio.util.HttpResponse;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * <code>AsyncHttpResponse</code> extends {@link HttpResponse} to provide
 * asynchronous support for sending and receiving HTTP responses.
 *
 * @see         HttpResponse
 * @see         NetHttpResponse
 */
public class AsyncHttpResponse extends HttpResponse implements AsyncIOListener
{
    /**
     * The size of the I/O buffer to use for accumulating the response sent.
     */
    private static final int    BUFFER_SIZE = 256;

    /**
     * The socket I/O object used.
     */
    protected AsyncEndpoint endpoint;

    /**
     * The object to send asynchronous event notifications to once a send
     * has completed.  If <code>null</code>, no events are sent.
     */
    protected HttpResponseSendListener sendListener;

    /**
     * The object to send asynchronous event notifications to once a
     * receive has completed.  If <code>null</code>, no events are sent.
     */
    protected HttpResponseRecvListener recvListener;

    /**
     * The current I/O buffer used for reading text from the socket.
     */
    private byte[] buffer = null;

    /**
     * The current line buffer used for accumulating a line of text.
     */
    private StringBuffer lineBuf = null;

    /**
     * A flag set when a carriage return is seen.  We need to hang onto it in
     * case the character immediately following is a line feed.
     */
    private boolean crSeen = false;

    /**
     * The name of the last header encountered.
     */
    private String lastHeader = null;

    /**
     * Create an empty response object.
     */
    public AsyncHttpResponse()
    {
        // No work to do.
    }

    /**
     * Create a response object for a response header.
     *
     * @param       code    The Internet Reply Code for the response.
     * @param       msg     The text message for the response.
     * @param       length  The content length of the response.
     * @param       close   <code>true</code> if the connection is to be
     *                      closed.
     * @param       ver     The HTTP protocol version.
     * @param       debug   <code>true</code> if transaction is to be
     *                      logged for debugging.
     */
    public AsyncHttpResponse(int code, String msg, int length, boolean close,
            int ver, boolean debug)
    {
        init(code, msg, length, close, ver, debug);
    }

    /**
     * Reads a response from the supplied input stream.
     *
     * @param       istr        The input stream from which to read the
     *                          response.
     * @param       debug       <code>true</code> if transaction is to be
     *                          logged for debugging.
     *
     * @exception   IOException Thrown if the response could not be read.
     */
    public AsyncHttpResponse(DataInputStream istr, boolean debug)
        throws IOException
    {
        init(istr, debug);
    }

    /**
     * Create a response object and start reading an incoming response.
     *
     * @param       ep          The socket end point to receive the response
     *                          header from.
     * @param       debug       <code>true</code> if transaction is to be
     *                          logged for debugging.
     * @param       lst         The listener object to receive notification of
     *                          completion of the read of a response.
     */
    public AsyncHttpResponse(AsyncEndpoint ep, boolean debug,
            HttpResponseRecvListener lst)
    {
        init(ep, debug, lst);
    }

    /**
     * Initialize this response object for reading an incoming response.
     *
     * @param       ep          The socket end point to receive the response
     *                          header from.
     * @param       debug       <code>true</code> if transaction is to be
     *                          logged for debugging.
     * @param       lst         The listener object to receive notification of
     *                          completion of the read of a response.
     */
    public void init(AsyncEndpoint ep, boolean debug,
            HttpResponseRecvListener lst)
    {
        // No clear() call is made here. A code of -1 makes processLine treat the next line as the
        // status line.
        this.debug = debug;
        recvListener = lst;
        code = -1;
        endpoint = ep;
        lastHeader = null;
        // Reading starts at once, so the listener may be notified before init returns.
        getLine();
    }

    /**
     * Posts a response to a provided socket asynchronously.  This may complete
     * immediately if the data can immediately be placed in the socket send
     * queue.  Otherwise, the supplied {@link HttpResponseSendListener}
     * object's <code>responseSent</code> method is eventually called once the
     * value has been written to the socket.  This method (or its equivalent)
     * <b>must</b> be invoked in order to unlock this response object for
     * further modification.  In addition, the calling thread is responsible for
     * lowering the inactivity timeout prior to calling this operation.
     *
     * @param       ep      The end point to write the reply code to.
     * @param       lst     The listener object to receive notification of
     *                      successful send or failure.
     */
    public void send(AsyncEndpoint ep, HttpResponseSendListener lst)
    {
        // Clearing writable before the write locks the object. A second send throws until writable
        // is set again.
        if (!writable)
        {
            throw new IllegalStateException(
                    "Attempt to send a write-protected response.");
        }
        writable = false;
        sendListener = lst;
        endpoint = ep;
        String respStr = toString();
        if (debug)
        {
            // StringTokenizer skips empty tokens, so the blank line ending the header is not
            // logged.
            StringTokenizer lines = new StringTokenizer(respStr, "\n");
            while (lines.hasMoreTokens())
            {
                String token = lines.nextToken();
                // When a context is set, debug lines are tagged with it instead of "send".
                if (context != null)
                {
                    Debug.message(this, context, token);
                }
                else
                {
                    Debug.message(this, "send", token);
                }
            }
        }
        byte[] buf;
        try
        {
            // If the named charset is unsupported, this falls back to the platform default
            // encoding.
            buf = respStr.getBytes("ASCII7");
        }
        catch (UnsupportedEncodingException uex)
        {
            buf = respStr.getBytes();
        }
        try
        {
            // A true result means the write finished immediately and completion is reported here.
            // Otherwise it arrives through writeComplete.
            if (ep.beginWriteFully(buf, this))
            {
                sendDone();
            }
        }
        catch (IOException iox)
        {
            sendFail(iox);
        }
    }

    /**
     * Initiate a read of the next line of the response to be processed.
     */
    protected void getLine()
    {
        // A held carriage return never carries over from one line to the next.
        crSeen = false;
        if (buffer == null)
        {
            // The I/O buffer and line buffer are created once and reused for every later line.
            buffer = new byte[BUFFER_SIZE];
            lineBuf = new StringBuffer();
        }
        try
        {
            int nRead;
            do
            {
                // This keeps reading while data arrives immediately but no line feed has been
                // seen. The partial line stays in lineBuf.
                nRead = endpoint.beginRead(buffer, 0, buffer.length, this);
            } while (processBytes(nRead));
        }
        catch (IOException iox)
        {
            recvFail(iox);
        }
    }

    /**
     * Accumulate characters into the line buffer.  If a <tt>\n</tt>
     * character is encountered, the line is processed.  If an entire
     * line was not read this method returns <tt>true</tt>, requesting that the
     * I/O buffer be read again.
     *
     * @param       len     The number of bytes to process from the I/O buffer.
     *
     * @return      <tt>true</tt> if an entire line of the response was not
     *              read and the caller should initiate another read operation
     *              on the socket to further reduce any partial line stored in
     *              the line buffer.
     */
    private boolean processBytes(int len)
    {
        int off = 0;
        // A count of zero or less leaves any partial line untouched and ends the caller's loop.
        if (len <= 0)
        {
            return false;
        }
        while (len > 0)
        {
            // Only the low seven bits are kept. For example, byte 0xC1 becomes 'A' (0x41).
            char c = (char)(((int)buffer[off]) & 0x7F);
            off++;
            len--;
            if (c == '\n')
            {
                String line = lineBuf.toString();
                lineBuf.setLength(0);
                // Bytes after the line feed are handed back to the endpoint so the next line's
                // read starts with them.
                if (len > 0)
                {
                    endpoint.unread(buffer, off, len);
                }
                // processLine normally calls getLine again, so each line read without waiting
                // nests one call deeper.
                processLine(line);
                // This is always false because the nested call has already taken over further
                // reading.
                return false;
            }
            else if (c == '\r')
            {
                // The CR is held back. If a line feed follows, the CR is dropped; otherwise it is
                // restored before the next character. Consecutive CRs collapse into one.
                crSeen = true;
                continue;
            }
            else if (crSeen)
            {
                lineBuf.append('\r');
                crSeen = false;
            }
            lineBuf.append(c);
        }
        return true;
    }

    /**
     * Process the current line of the response.  The first line of a response
     * contains the HTTP status line.  Subsequent lines contain header
     * fields.  A zero-length line indicates the end of the response header.
     *
     * @param       line    The current line of the response.
     */
    protected void processLine(String line)
    {
        try
        {
            // An empty line, including a bare CR LF, ends the header block and completes the
            // receive.
            if (line.length() == 0)
            {
                evaluateHeaders();
                recvDone();
            }
            else if (code == -1)
            {
                // If parseResponseLine returns false, reading stops here and neither listener
                // method is called.
                if (parseResponseLine(line))
                {
                    getLine();
                }
            }
            else
            {
                // The previous header name is threaded through each call so parseHeaderLine can
                // relate a line to the one before it.
                lastHeader = parseHeaderLine(line, lastHeader, debug);
                getLine();
            }
        }
        catch (IOException iox)
        {
            recvFail(iox);
        }
    }

    /**
     * Process completion of a request to read from the socket or to transfer
     * received bytes to a local buffer.
     *
     * @param       req     The socket I/O request object.
     */
    public void readComplete(AsyncIORequest req)
    {
        try
        {
            // finishRequest gives the byte count of the completed read. The loop then reads again
            // while data keeps arriving without completing a line.
            int nRead = req.finishRequest();
            while (processBytes(nRead))
            {
                nRead = endpoint.beginRead(buffer, 0, buffer.length, this);
            }
        }
        catch (IOException iox)
        {
            recvFail(iox);
        }
    }

    /**
     * Process completion of a request to write bytes to the socket.
     *
     * @param       req     The socket I/O request object.
     */
    public void writeComplete(AsyncIORequest req)
    {
        try
        {
            req.finishRequest();
            sendDone();
        }
        catch (IOException iox)
        {
            sendFail(iox);
        }
    }

    /**
     * Process notification that the socket has been closed.
     *
     * @param       req     The socket I/O request object.
     */
    public void closeComplete(AsyncIORequest req)
    {
        // This listener handles only read and write completions; a close notification throws.
        throw new UnsupportedOperationException();
    }

    /**
     * Process notification that the socket has been connected.
     *
     * @param       req     The socket I/O request object.
     */
    public void connectComplete(AsyncIORequest req)
    {
        // A connect notification also throws.
        throw new UnsupportedOperationException();
    }

    /**
     * This notifies the response receive listener that the response could not
     * be received on account of an I/O exception.
     *
     * @param       iox     The IOX exception.
     */
    protected void recvFail(IOException iox)
    {
        // Listener and endpoint are cleared before the callback so a receive is reported at most
        // once. The listener may also call init again inside the callback without losing its new
        // settings.
        HttpResponseRecvListener l = recvListener;
        recvListener = null;
        endpoint = null;
        if (l != null)
        {
            l.responseRecvFailed(this, iox);
        }
    }

    /**
     * This notifies the response receive listener that the response has been
     * received.
     */
    protected void recvDone()
    {
        HttpResponseRecvListener l = recvListener;
        recvListener = null;
        endpoint = null;
        if (l != null)
        {
            l.responseReceived(this);
        }
    }

    /**
     * This notifies the response send listener that the response could not be
     * sent on account of an I/O exception.
     *
     * @param       iox     The IOX exception.
     */
    protected void sendFail(IOException iox)
    {
        // Cleared before the callback so a send is reported once and the listener may reuse this
        // object at once.
        HttpResponseSendListener l = sendListener;
        sendListener = null;
        endpoint = null;
        if (l != null)
        {
            l.responseSendFailed(this, iox);
        }
    }

    /**
     * This notifies the response send listener that the response has been sent.
     */
    protected void sendDone()
    {
        HttpResponseSendListener l = sendListener;
        sendListener = null;
        endpoint = null;
        if (l != null)
        {
            l.responseSent(this);
        }
    }
}
