package com.dormelio.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * <code>HttpResponse</code> holds an HTTP response header: the status line,
 * the header fields in arrival order, the content length and the connection
 * state.  It can be built and sent, or read from a stream.  Its
 * <code>toString()</code> is the exact header sent on the wire.
 *
 * @see         HttpRequest
 */
public class HttpResponse
{
    /**
     * True if this response is logged for debugging.
     */
    protected boolean debug;

    /**
     * The status code; -1 until a status line is known.
     */
    protected int code = -1;

    /**
     * True while this response may be sent.
     */
    protected boolean writable;

    /**
     * The label used as the method tag of debug output, or <code>null</code>.
     */
    protected String context;

    /**
     * The reason phrase.
     */
    private String message = "";

    /**
     * The content length; never negative.
     */
    private int length;

    /**
     * True if the connection closes after this response.
     */
    private boolean done;

    /**
     * The HTTP version as <code>major * 10 + minor</code>.
     */
    private int version = 11;

    /**
     * The header fields, as <code>String[] {name, value}</code> in arrival order.
     */
    private ArrayList headers = new ArrayList();

    /**
     * Set up a response to be sent.  The headers of any earlier use are
     * dropped; the debug context is kept.
     *
     * @param       code    The status code.
     * @param       msg     The reason phrase.
     * @param       length  The content length.
     * @param       close   True if the connection closes after this response.
     * @param       httpVer The HTTP version, 11 or 10.
     * @param       debug   True if the response is logged for debugging.
     */
    public void init(int code, String msg, int length, boolean close,
            int httpVer, boolean debug)
    {
        headers.clear();
        this.code = code;
        message = msg;
        this.length = length;
        done = close;
        version = httpVer;
        this.debug = debug;
        writable = true;
    }

    /**
     * Read a response header from a stream.  The stream is read byte by byte
     * and is left at the first byte after the blank line that ends the header.
     *
     * @param       istr    The stream to read.
     * @param       debug   True if the response is logged for debugging.
     *
     * @exception   IOException Thrown if the header is malformed or cannot be
     *                          read; <code>EOFException</code> if the stream
     *                          ends first.
     */
    public void init(DataInputStream istr, boolean debug) throws IOException
    {
        this.debug = debug;
        code = -1;
        String line;
        String last = null;
        while ((line = HttpRequest.readLine(istr)).length() > 0)
        {
            if (code == -1)
            {
                parseResponseLine(line);
            }
            else
            {
                last = parseHeaderLine(line, last, debug);
            }
        }
        evaluateHeaders();
    }

    /**
     * Parse a status line: <code>HTTP/x.y SP code [SP reason-phrase]</code>,
     * and drop the headers of any earlier response.
     *
     * @param       line    The status line.
     * @return      Always <code>true</code>.
     *
     * @exception   IOException Thrown if the line is malformed.
     */
    protected boolean parseResponseLine(String line) throws IOException
    {
        if (debug)
        {
            log("recv", line);
        }
        int sp = line.indexOf(' ');
        int end = (sp < 0) ? -1 : line.indexOf(' ', sp + 1);
        String num = (sp < 0) ? "" : line.substring(sp + 1, (end < 0) ? line.length() : end);
        if (num.length() != 3 || !Character.isDigit(num.charAt(0))
                || !Character.isDigit(num.charAt(1)) || !Character.isDigit(num.charAt(2)))
        {
            throw new IOException("Malformed HTTP status line '" + line + "'");
        }
        version = HttpRequest.parseVersion(line.substring(0, sp));
        headers.clear();
        length = 0;
        done = false;
        message = (end < 0) ? "" : line.substring(end + 1).trim();
        code = Integer.parseInt(num);
        return true;
    }

    /**
     * Parse and store a header line.  A line starting with a space or tab
     * continues the previous header.  A repeated header is joined to the
     * earlier value with <code>", "</code>.
     *
     * @param       line        The header line.
     * @param       lastHeader  The name returned by the previous call, or
     *                          <code>null</code>.
     * @param       debug       True if the line is logged for debugging.
     *
     * @return      The name of the header the line belongs to.
     *
     * @exception   IOException Thrown if the line is malformed.
     */
    protected String parseHeaderLine(String line, String lastHeader,
            boolean debug) throws IOException
    {
        if (debug)
        {
            log("recv", line);
        }
        return HttpRequest.addHeaderLine(headers, line, lastHeader);
    }

    /**
     * Set the content length and the connection state from the stored
     * headers.
     *
     * @exception   IOException Thrown if no status line was read or the
     *                          <code>Content-Length</code> is invalid.
     */
    protected void evaluateHeaders() throws IOException
    {
        if (code == -1)
        {
            throw new IOException("HTTP response without status line");
        }
        length = HttpRequest.contentLength(headers);
        done = HttpRequest.isClose(headers);
    }

    /**
     * Write the header to a stream in a single write.  The caller writes the
     * body after it.
     *
     * @param       out     The stream to write.
     *
     * @exception   IOException Thrown if the write fails.
     */
    public void send(DataOutputStream out) throws IOException
    {
        String hdr = toString();
        if (debug)
        {
            StringTokenizer lines = new StringTokenizer(hdr, "\r\n");
            while (lines.hasMoreTokens())
            {
                log("send", lines.nextToken());
            }
        }
        out.write(hdr.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * @return      The status code, or -1 if none is known.
     */
    public int getCode()
    {
        return code;
    }

    /**
     * @return      The reason phrase; empty if there was none.
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * @return      The content length.
     */
    public int getLength()
    {
        return length;
    }

    /**
     * @return      True if the connection closes after this response.
     */
    public boolean isDone()
    {
        return done;
    }

    /**
     * @return      The HTTP version, 11 for HTTP/1.1, 10 for HTTP/1.0.
     */
    public int getHTTPVersion()
    {
        return version;
    }

    /**
     * Get a header value.  Names match regardless of case.
     *
     * @param       name    The header name.
     * @return      The value, or <code>null</code> if absent.
     */
    public String getHeader(String name)
    {
        int i = HttpRequest.find(headers, name);
        return (i < 0) ? null : ((String[])headers.get(i))[1];
    }

    /**
     * Set the label used as the method tag of this response's debug output.
     *
     * @param       ctx     The label, for example the peer's address.
     */
    public void setContext(String ctx)
    {
        context = ctx;
    }

    /**
     * @return      The header exactly as sent: lines ending in CR LF, then a
     *              blank line.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(HttpRequest.versionText(version)).append(' ').append(code)
                .append(' ').append(message).append("\r\n");
        HttpRequest.appendHeaders(sb, headers);
        if (code != 204 || length > 0)
        {
            sb.append("Content-Length: ").append(length).append("\r\n");
        }
        if (done)
        {
            sb.append("Connection: close\r\n");
        }
        else if (version == 10)
        {
            sb.append("Connection: Keep-Alive\r\n");
        }
        return sb.append("\r\n").toString();
    }

    /*
     * Log a line, tagged with the context if one is set.
     */
    private void log(String tag, String text)
    {
        Debug.message(this, (context != null) ? context : tag, text);
    }
}
