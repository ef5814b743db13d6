package com.dormelio.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * <code>HttpRequest</code> holds an HTTP request header: the request line,
 * the header fields in arrival order, the content length and the connection
 * state.  It can be built and sent, or read from a stream.  Its
 * <code>toString()</code> is the exact header sent on the wire.
 *
 * @see         HttpResponse
 */
public class HttpRequest
{
    /**
     * The method names, indexed by method code.
     */
    public static final String[] COMMANDS = {"POST", "GET", "HEAD", "CONNECT"};

    /**
     * True if this request is logged for debugging.
     */
    protected boolean debug;

    /**
     * The request-URI; <code>null</code> until a request line is known.
     */
    protected String uri;

    /**
     * True while this request may be sent.
     */
    protected boolean writable;

    /**
     * The content length; never negative.
     */
    protected int length;

    /**
     * The method code (index in {@link #COMMANDS}), or -1 if unknown.
     */
    private int method = -1;

    /**
     * The method name as received or set, for the request line.
     */
    private String command;

    /**
     * The HTTP version as <code>major * 10 + minor</code>.
     */
    private int version = 11;

    /**
     * True if the connection closes after this request.
     */
    private boolean done;

    /**
     * True if the request goes through a proxy: the connection header is
     * repeated as <code>Proxy-Connection</code>.
     */
    private boolean proxy;

    /**
     * The label used as the method tag of debug output, or <code>null</code>.
     */
    private String context;

    /**
     * The header fields, as <code>String[] {name, value}</code> in arrival order.
     */
    private ArrayList headers = new ArrayList();

    /**
     * Reset this request so that it can be set up or received again.  The
     * debug context and the <code>writable</code> flag are kept.
     */
    protected void clear()
    {
        headers.clear();
        uri = null;
        command = null;
        method = -1;
        length = 0;
        done = false;
        proxy = false;
        version = 11;
    }

    /**
     * Set up a request to be sent.
     *
     * @param       method  The method code, an index in {@link #COMMANDS}.
     * @param       target  The target host for the <code>Host</code> header,
     *                      or <code>null</code> for none.
     * @param       port    The target port for the <code>Host</code> header.
     * @param       uri     The request-URI.
     * @param       len     The content length.
     * @param       done    True if the connection closes after this request.
     * @param       httpVer The HTTP version, 11 or 10.
     * @param       proxy   True if the request goes through a proxy.
     * @param       debug   True if the request is logged for debugging.
     */
    public void init(int method, String target, int port, String uri, int len,
            boolean done, int httpVer, boolean proxy, boolean debug)
    {
        clear();
        this.method = method;
        command = COMMANDS[method];
        this.uri = uri;
        length = len;
        this.done = done;
        version = httpVer;
        this.proxy = proxy;
        this.debug = debug;
        writable = true;
        if (target != null)
        {
            setHeader("Host", target + ":" + port);
        }
    }

    /**
     * Read a request header from a stream.  The stream is read byte by byte
     * and is left at the first byte after the blank line that ends the header.
     *
     * @param       istr    The stream to read.
     * @param       debug   True if the request is logged for debugging.
     *
     * @exception   IOException Thrown if the header is malformed or cannot be
     *                          read; <code>EOFException</code> if the stream
     *                          ends first.
     */
    public void init(DataInputStream istr, boolean debug) throws IOException
    {
        clear();
        this.debug = debug;
        String line;
        String last = null;
        while ((line = readLine(istr)).length() > 0)
        {
            if (uri == null)
            {
                parseHttpLine(line);
            }
            else
            {
                last = parseHeaderLine(line, last, debug);
            }
        }
        evaluateHeaders();
    }

    /**
     * Parse a request line: <code>METHOD SP request-URI SP HTTP/x.y</code>.
     * An unknown method gives method code -1.
     *
     * @param       line    The request line.
     *
     * @exception   IOException Thrown if the line is malformed.
     */
    protected void parseHttpLine(String line) throws IOException
    {
        if (debug)
        {
            log("recv", line);
        }
        StringTokenizer tok = new StringTokenizer(line, " ");
        if (tok.countTokens() != 3)
        {
            throw new IOException("Malformed HTTP request line '" + line + "'");
        }
        command = tok.nextToken();
        String target = tok.nextToken();
        version = parseVersion(tok.nextToken());
        method = -1;
        for (int i = 0; i < COMMANDS.length; i++)
        {
            if (COMMANDS[i].equalsIgnoreCase(command))
            {
                method = i;
            }
        }
        uri = target;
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
        return addHeaderLine(headers, line, lastHeader);
    }

    /**
     * Set the content length and the connection state from the stored
     * headers.
     *
     * @exception   IOException Thrown if no request line was read or the
     *                          <code>Content-Length</code> is invalid.
     */
    protected void evaluateHeaders() throws IOException
    {
        if (uri == null)
        {
            throw new IOException("HTTP request without request line");
        }
        length = contentLength(headers);
        done = isClose(headers);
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
     * Get a header value.  Names match regardless of case.
     *
     * @param       name    The header name.
     * @return      The value, or <code>null</code> if absent.
     */
    public String getHeader(String name)
    {
        int i = find(headers, name);
        return (i < 0) ? null : ((String[])headers.get(i))[1];
    }

    /**
     * Set a header, replacing any header of the same name regardless of case.
     *
     * @param       name    The header name.
     * @param       value   The value.
     */
    public void setHeader(String name, String value)
    {
        int i = find(headers, name);
        if (i < 0)
        {
            headers.add(new String[] {name, value});
        }
        else
        {
            headers.set(i, new String[] {name, value});
        }
    }

    /**
     * @return      The method code, an index in {@link #COMMANDS}, or -1.
     */
    public int getMethod()
    {
        return method;
    }

    /**
     * @return      The request-URI as on the request line.
     */
    public String getURI()
    {
        return uri;
    }

    /**
     * @return      The HTTP version, 11 for HTTP/1.1, 10 for HTTP/1.0.
     */
    public int getHttpVersion()
    {
        return version;
    }

    /**
     * @return      The content length.
     */
    public int getLength()
    {
        return length;
    }

    /**
     * @return      True if the connection closes after this request.
     */
    public boolean isDone()
    {
        return done;
    }

    /**
     * Set the label used as the method tag of this request's debug output.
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
        sb.append(command).append(' ').append(uri).append(' ')
                .append(versionText(version)).append("\r\n");
        appendHeaders(sb, headers);
        if (method != 3 || length > 0)
        {
            sb.append("Content-Length: ").append(length).append("\r\n");
        }
        String conn = done ? "close" : (version == 10) ? "Keep-Alive" : null;
        if (conn != null)
        {
            sb.append("Connection: ").append(conn).append("\r\n");
            if (proxy)
            {
                sb.append("Proxy-Connection: ").append(conn).append("\r\n");
            }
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

    // Helpers shared with HttpResponse ******************************************

    /**
     * Read one line byte by byte, as the asynchronous readers do: bytes are
     * masked to 7 bits, LF ends the line, and a CR is dropped when LF follows.
     * Nothing after the LF is read.
     */
    static String readLine(InputStream in) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        boolean crSeen = false;
        int b;
        while ((b = in.read()) >= 0)
        {
            char c = (char)(b & 0x7F);
            if (c == '\n')
            {
                return sb.toString();
            }
            if (c == '\r')
            {
                crSeen = true;
                continue;
            }
            if (crSeen)
            {
                sb.append('\r');
                crSeen = false;
            }
            sb.append(c);
        }
        throw new EOFException("End of stream in HTTP header");
    }

    /**
     * Parse <code>HTTP/x.y</code> into <code>x * 10 + y</code>.
     */
    static int parseVersion(String text) throws IOException
    {
        if (text.length() != 8 || !text.regionMatches(true, 0, "HTTP/", 0, 5)
                || text.charAt(6) != '.' || !Character.isDigit(text.charAt(5))
                || !Character.isDigit(text.charAt(7)))
        {
            throw new IOException("Malformed HTTP version '" + text + "'");
        }
        return (text.charAt(5) - '0') * 10 + (text.charAt(7) - '0');
    }

    /**
     * Format a version as <code>HTTP/x.y</code>.
     */
    static String versionText(int ver)
    {
        return "HTTP/" + (ver / 10) + "." + (ver % 10);
    }

    /**
     * The index of a header, by name regardless of case, or -1.
     */
    static int find(ArrayList headers, String name)
    {
        for (int i = 0; i < headers.size(); i++)
        {
            if (((String[])headers.get(i))[0].equalsIgnoreCase(name))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Store a header line: a continuation is appended to the last header with
     * one space, a repeated header is joined with ", ".
     */
    static String addHeaderLine(ArrayList headers, String line,
            String lastHeader) throws IOException
    {
        if (line.startsWith(" ") || line.startsWith("\t"))
        {
            int i = (lastHeader == null) ? -1 : find(headers, lastHeader);
            if (i < 0)
            {
                throw new IOException("HTTP header continuation without header");
            }
            ((String[])headers.get(i))[1] += " " + line.trim();
            return lastHeader;
        }
        int colon = line.indexOf(':');
        if (colon <= 0)
        {
            throw new IOException("Malformed HTTP header line '" + line + "'");
        }
        String name = line.substring(0, colon).trim();
        String value = line.substring(colon + 1).trim();
        int i = find(headers, name);
        if (i < 0)
        {
            headers.add(new String[] {name, value});
        }
        else
        {
            ((String[])headers.get(i))[1] += ", " + value;
        }
        return name;
    }

    /**
     * Append the stored headers, except those written from the fields.
     */
    static void appendHeaders(StringBuffer sb, ArrayList headers)
    {
        for (int i = 0; i < headers.size(); i++)
        {
            String[] hdr = (String[])headers.get(i);
            if (!hdr[0].equalsIgnoreCase("Content-Length")
                    && !hdr[0].equalsIgnoreCase("Connection")
                    && !hdr[0].equalsIgnoreCase("Proxy-Connection"))
            {
                sb.append(hdr[0]).append(": ").append(hdr[1]).append("\r\n");
            }
        }
    }

    /**
     * The <code>Content-Length</code>: 0 if absent.
     */
    static int contentLength(ArrayList headers) throws IOException
    {
        int i = find(headers, "Content-Length");
        if (i < 0)
        {
            return 0;
        }
        String value = ((String[])headers.get(i))[1];
        try
        {
            int len = Integer.parseInt(value);
            if (len >= 0 && Character.isDigit(value.charAt(0)))
            {
                return len;
            }
        }
        catch (NumberFormatException nfx)
        {
            // Reported below.
        }
        throw new IOException("Invalid Content-Length '" + value + "'");
    }

    /**
     * True if a <code>Connection</code> or <code>Proxy-Connection</code>
     * header has the token <code>close</code>.
     */
    static boolean isClose(ArrayList headers)
    {
        for (int i = 0; i < headers.size(); i++)
        {
            String[] hdr = (String[])headers.get(i);
            if (hdr[0].equalsIgnoreCase("Connection")
                    || hdr[0].equalsIgnoreCase("Proxy-Connection"))
            {
                StringTokenizer tok = new StringTokenizer(hdr[1], ", \t");
                while (tok.hasMoreTokens())
                {
                    if (tok.nextToken().equalsIgnoreCase("close"))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
