package com.dormelio.net.httpCommon;

import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncIOListener;
import com.dormelio.net.AsyncIORequest;
import com.dormelio.util.Debug;
import com.dormelio.util.HttpRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * <code>AsyncHttpRequest</code> extends {@link HttpRequest} to provide
 * asynchronous support for sending and receiving HTTP requests.
 *
 * @see         HttpRequest
 * @see         NetHttpRequest
 */
public class AsyncHttpRequest extends HttpRequest implements AsyncIOListener
{
    /**
     * The size of the I/O buffer to use for accumulating the request sent.
     */
    private static final int    BUFFER_SIZE = 256;

    /**
     * The end point I/O object used.
     */
    protected AsyncEndpoint endpoint;

    /****************************************************************************
     * The object to send asynchronous event notifications to once a send has
     * completed.
     */
    protected HttpRequestSendListener sendListener;

    /****************************************************************************
     * The object to send asynchronous event notifications to once a receive
     * has completed.
     */
    protected HttpRequestRecvListener recvListener;

    /****************************************************************************
     * The current I/O buffer used for reading text from the socket.
     */
    private byte[] buffer = null;

    /****************************************************************************
     * The current line buffer used for accumulating a line of text.
     */
    private StringBuffer lineBuf = null;

    /****************************************************************************
     * A flag set when a carriage return is seen.  We need to hang onto it in
     * case the character immediately following is a line feed.
     */
    private boolean crSeen = false;

    /****************************************************************************
     * The name of the last header encountered.
     */
    private String lastHeader = null;

    /****************************************************************************
     * Initialize this request object for reading an incoming request.
     *
     * @param       ep          The socket end point to receive the request
     *                          header from.
     * @param       debug       <code>true</code> if transaction is to be
     *                          logged for debugging.
     * @param       lst         The listener object to receive notification of
     *                          completion of the read of a request.
     */
    public void init(AsyncEndpoint ep, boolean debug,
            HttpRequestRecvListener lst)
    {
        // The inherited state is reset first so one object can be reused for successive incoming
        // requests.
        clear();
        this.debug = debug;
        recvListener = lst;
        // A null uri makes processLine hand the next line to parseHttpLine. Every line goes there
        // until uri becomes non-null.
        uri = null;
        endpoint = ep;
        lastHeader = null;
        // Reading starts at once, so the listener can be notified before init returns if the whole
        // header is already available.
        getLine();
    }

    /****************************************************************************
     * Posts a request to a provided socket asynchronously.  This may complete
     * immediately if the data can immediately be placed in the socket send
     * queue.  Otherwise, the supplied {@link HttpRequestSendListener} object's
     * <code>requestSent</code> method is eventually called once the value has
     * been written to the socket.  This method (or its equivalent) <b>must</b>
     * be invoked in order to unlock this request object for further
     * modification.  In addition, the calling thread is responsible for
     * lowering the inactivity timeout prior to calling this operation.
     *
     * @param       ep      The end point to write the request to.
     * @param       lst     The listener object to receive notification of
     *                      successful send or failure.
     */
    public void send(AsyncEndpoint ep, HttpRequestSendListener lst)
    {
        // Clearing writable before the write locks the object. A second send throws until writable
        // is set again.
        if (!writable)
        {
            throw new IllegalStateException(
                    "Attempt to send a write-protected request.");
        }
        writable = false;
        sendListener = lst;
        endpoint = ep;
        String reqStr = toString();
        if (debug)
        {
            // StringTokenizer skips empty tokens, so the blank line ending the header is not
            // logged.
            StringTokenizer lines = new StringTokenizer(reqStr, "\n");
            while (lines.hasMoreTokens())
            {
                String token = lines.nextToken();
                Debug.message(this, "send", token);
            }
        }
        byte[] buf;
        try
        {
            // If the named charset is unsupported, this falls back to the platform default
            // encoding.
            buf = reqStr.getBytes("ASCII7");
        }
        catch (UnsupportedEncodingException uex)
        {
            buf = reqStr.getBytes();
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

    /****************************************************************************
     * Initiate a read of the next line of the request to be processed.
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
                // seen. The partial line stays in lineBuf between reads.
                nRead = endpoint.beginRead(buffer, 0, buffer.length, this);
            } while (processBytes(nRead));
        }
        catch (IOException iox)
        {
            recvFail(iox);
        }
    }

    /****************************************************************************
     * Accumulate characters into the line buffer.  If a <tt>\n</tt> character
     * is encountered, the line is processed.  If an entire line was
     * not read this method returns <tt>true</tt>, requesting that the
     * I/O buffer be read again.
     *
     * @param       len     The number of bytes to process from the I/O buffer.
     *
     * @return      <tt>true</tt> if an entire line of the request was not read
     *              and the caller should initiate another read operation on
     *              the socket to further reduce any partial line stored in the
     *              line buffer.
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
                // read starts with them instead of dropping them.
                if (len > 0)
                {
                    endpoint.unread(buffer, off, len);
                }
                // processLine normally calls getLine again, so lines that can be read without
                // waiting each nest one call deeper.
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

    /****************************************************************************
     * Process the current line of the request.  The first line of a request
     * contains the HTTP command line.  Subsequent lines contain header
     * fields.  A zero-length line indicates the end of the request header.
     *
     * @param       line        The current line of the request.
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
            else if (uri == null)
            {
                parseHttpLine(line);
                getLine();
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

    /****************************************************************************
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

    /****************************************************************************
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

    /****************************************************************************
     * Process notification that the socket has been closed.
     *
     * @param       req     The socket I/O request object.
     */
    public void closeComplete(AsyncIORequest req)
    {
        // This listener handles only read and write completions; a close notification throws.
        throw new UnsupportedOperationException();
    }

    /****************************************************************************
     * Process notification that the socket has been connected.
     *
     * @param       req     The socket I/O request object.
     */
    public void connectComplete(AsyncIORequest req)
    {
        // A connect notification also throws.
        throw new UnsupportedOperationException();
    }

    /****************************************************************************
     * Notify the request receive listener that the request could not be
     * received on account of an I/O exception.
     *
     * @param       iox     The exception.
     */
    protected void recvFail(IOException iox)
    {
        // Listener and endpoint are cleared before the callback for two reasons. Each receive is
        // reported at most once, and the listener may call init again inside the callback without
        // its new settings being wiped.
        HttpRequestRecvListener l = recvListener;
        recvListener = null;
        endpoint = null;
        if (l != null)
        {
            l.requestRecvFailed(this, iox);
        }
    }

    /****************************************************************************
     * Notify the request receive listener that the request has been received.
     */
    protected void recvDone()
    {
        HttpRequestRecvListener l = recvListener;
        recvListener = null;
        endpoint = null;
        if (l != null)
        {
            l.requestReceived(this);
        }
    }

    /****************************************************************************
     * Notify the request send listener that the request could not be sent
     * on account of an I/O exception.
     *
     * @param       iox     The exception.
     */
    protected void sendFail(IOException iox)
    {
        // Cleared before the callback so a send is reported once and the listener may reuse this
        // object at once.
        HttpRequestSendListener l = sendListener;
        sendListener = null;
        endpoint = null;
        if (l != null)
        {
            l.requestSendFailed(this, iox);
        }
    }

    /****************************************************************************
     * Notify the request send listener that the request has been sent.
     */
    protected void sendDone()
    {
        HttpRequestSendListener l = sendListener;
        sendListener = null;
        endpoint = null;
        if (l != null)
        {
            l.requestSent(this);
        }
    }
}
