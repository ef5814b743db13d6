package com.dormelio.net.httpCommon;

import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.NetDebug;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * NetHttpRequest objects represent JINX HTTP requests.
 */
public class NetHttpRequest extends AsyncHttpRequest
{
  // public constants *********************************************************

  public static final int REQ_NONE = -1;
  /**
   * Each REQ_* value is the index of its prefix in REQUESTS, so keep the two in step. Requests
   * above REQ_INIT carry session and sequence in the path.
   */
  public static final int REQ_PING = 0;
  public static final int REQ_INIT = 1;
  public static final int REQ_JOIN = 2;
  public static final int REQ_READ = 3;
  public static final int REQ_WRITE = 4;
  public static final int REQ_DATA = 5;
  public static final int REQ_CLOSE = 6;

  /**
   * validate tries these in order with startsWith and takes the first match, so no entry may begin
   * with an earlier one. Only entries ending in '/' take arguments.
   */
  public static final String[] REQUESTS = {"/jinx/ping", // REQ_PING
                                           "/jinx/init", // REQ_INIT
                                           "/jinx/join/", // REQ_JOIN
                                           "/jinx/read/", // REQ_READ
                                           "/jinx/write/", // REQ_WRITE
                                           "/jinx/data/", // REQ_DATA
                                           "/jinx/close/"}; // REQ_CLOSE

  // private instance variables ***********************************************

  private String path = null;
  /**
   * Stays REQ_NONE until setup or validate sets it.
   */
  private int req = REQ_NONE;
  private int session = -1;
  private int sequence = 0;

  // public constructors ******************************************************

  /**
   * Creates a new, empty NetHttpRequest. Use init() to initialize.
   */
  public NetHttpRequest()
  {
    super();
  }

  /**
   * Creates a request using the specified parameters.
   *
   * @param target the target for this request
   * @param port the port on the target for this request
   * @param method one of AsyncHttpRequest's METHOD constants
   * @param request one of NetHttpRequest's REQ_type constants
   * @param session the JINX connection to {join, write, read, data, close}
   * @param seq the sequence number in the session for {write, read, data,
   * close}
   * @param len the length of the payload (0 for headers-only)
   * @param done true if this is the last request for a response,
   * false else this is the first of two requests.
   * @param httpVer the AsyncHttpRequest VER_* supported version number
   */
  public NetHttpRequest(String target, int port, int method, int request,
                        int session, int seq, int len, boolean done,
                        int httpVer)
  {
    super();
    init(target, port, method, request, session, seq, len, done, httpVer);
  }

  /**
   * Creates a request using the specified parameters. This variant is useful
   * when the path (and parameters) are available as a single string.
   *
   * @param target the target for this request
   * @param port the port on the target for this request
   * @param method one of AsyncHttpRequest's METHOD constants
   * @param path the complete path and parameter arguments to sent
   * @param len the length of the payload (0 for headers-only)
   * @param done true if this is the last request for a response,
   * false else this is the first of two requests.
   * @param httpVer the AsyncHttpRequest VER_* supported version number
   */
  public NetHttpRequest(String target, int port, int method, String path,
                        int len, boolean done, int httpVer)
  {
    super();
    init(target, port, method, path, len, done, httpVer);
  }

  /**
   * Creates a request using the specified parameters.
   *
   * @param istr an input stream positioned at the beginning of an HTTP
   * header
   * @throws IOException for invalid headers
   */
  public NetHttpRequest(DataInputStream istr)
         throws IOException
  {
    super();
    init(istr);
  }

  /**
   * Creates an un-initialized request awaiting asynchronous receive.
   *
   * @param ep the endpoint to receive the request from
   * @param lst the listener to receive notices
   */
  public NetHttpRequest(AsyncEndpoint ep, HttpRequestRecvListener lst)
  {
    super();
    init(ep, lst);
  }

  // public methods ***********************************************************

  /**
   * Initialize the fields of this request.
   *
   * @param target the target for this request
   * @param port the port on the target for this request
   * @param method one of AsyncHttpRequest's METHOD constants
   * @param request one of NetHttpRequest's REQ_* constants
   * @param session the JINX connection to {join, write, read, data,
   * close}
   * @param seq the sequence number in the session for {write, read,
   * data, close}
   * @param len the length of the payload (0 for headers-only)
   * @param done true if this is the last request for a response, false
   * else this is the first of two requests.
   * @param httpVer the AsyncHttpRequest VER_* supported version numbers
   */
  public void init(String target, int port, int method, int request,
                   int session, int seq, int len, boolean done, int httpVer)
  {
    init(method, target, port,
         makeURI(method, target, port, makePath(request, session, seq)), len,
         done, httpVer, true, NetDebug.HTTP_HDR.show());
    path = makePath(request, session, seq);

    // setup comes after the base init, which received len. It adds the fixed headers and tests
    // length.
    setup(request, session, seq);
  }

  /**
   * Initialize the fields of this request.
   *
   * @param target the target for this request
   * @param port the port on the target for this request
   * @param method one of AsyncHttpRequest's METHOD constants
   * @param path the complete path and parameter arguments to sent
   * @param len the length of the payload (0 for headers-only)
   * @param done true if this is the last request for a response, false
   * else this is the first of two requests.
   * @param httpVer the AsyncHttpRequest VER_* supported version numbers
   */
  public void init(String target, int port, int method, String path,
                   int len, boolean done, int httpVer)
  {
    init(method, target, port,
         makeURI(method, target, port, path), len,
         done, httpVer, true, NetDebug.HTTP_HDR.show());
    this.path = path;

    // A raw path is not parsed: request, session and sequence stay -1, and validate is not called.
    setup(-1, -1, -1);
  }

  /**
   * Initialize this request from an HTTP header and validate it.
   *
   * @param istr an input stream positioned at the beginning of an HTTP
   * header
   * @param debug true to show debug output for the header
   * @throws IOException for invalid headers
   */
  @Override
  public void init(DataInputStream istr, boolean debug)
         throws IOException
  {
    // validate runs once the header is read, so a URI that is not a JINX request makes init throw.
    super.init(istr, debug);
    validate();
  }

  /**
   * Initialize this request from an HTTP header.
   *
   * @param istr an input stream positioned at the beginning of an HTTP
   * header
   * @throws IOException for invalid headers
   */
  public void init(DataInputStream istr)
         throws IOException
  {
    init(istr, NetDebug.HTTP_HDR.show());
  }

  /**
   * Initialize this request for asynchronous receive.
   *
   * @param ep the endpoint to receive the request from
   * @param lst the listener to receive notices
   */
  public void init(AsyncEndpoint ep, HttpRequestRecvListener lst)
  {
    init(ep, NetDebug.HTTP_HDR.show(), lst);
  }

  // private methods **********************************************************

  /**
   * Finish initializations by adding the predicted headers and init local
   * fields.
   */
  private void setup(int request, int session, int seq)
  {
    req = request;
    this.session = session;
    sequence = seq;

    // Every request is marked no-store. Only requests with a payload get a Content-Type, always
    // image/jpeg.
    setHeader("Cache-Control", "no-store");

    if (length > 0)
    {
      setHeader("Content-Type", "image/jpeg");
    }
  }

  // package methods **********************************************************

  /**
   * Parse the headers stored in this request and set the appropriate fields in
   * this object.
   */
  @Override
  protected void evaluateHeaders()
         throws IOException
  {
    // Every header evaluation ends in validate, so a URI that is not a JINX request fails here as
    // well.
    super.evaluateHeaders();
    validate();
  }

  /**
   * Validates the request URI and extracts the request type, session and
   * sequence from it.
   *
   * @throws IOException if the URI is not a valid JINX request
   */
  public void validate()
         throws IOException
  {
    String token = super.getURI();

    if (token.startsWith("/"))
    {
      path = token;
    }
    else
    {
      try
      {
        URL url = new URL(token);
        path = url.getFile();
      }
      catch (MalformedURLException ex)
      {
        throw new IOException("Invalid URL in request: '" + token + "'");
      }
    }

    // A request object is reused, so the type of an earlier request must not stay.
    req = REQ_NONE;
    for (int i = 0; i < REQUESTS.length; i++)
    {
      if (path.startsWith(REQUESTS[i]))
      {
        req = i;

        // ping and init carry no arguments, and anything after their prefix is ignored.
        if (req > REQ_INIT)
        {
          StringTokenizer pathParser = null;
          String pathArgs = null;

          // parse out the remaining args. there must be exactly two
          // arguments.

          pathArgs = path.substring(REQUESTS[i].length());

          // Empty segments are skipped, so '/jinx/read/3//9' parses like '/jinx/read/3/9'.
          pathParser = new StringTokenizer(pathArgs, "/");
          if (!pathParser.hasMoreTokens())
          {
            throw new IOException("Unknown JINX request '" + path +
                   "'\n  Missing session.");
          }
          // grab the session number. any failure to parse it is reported as
          // an invalid session.
          try
          {
            // Any int is accepted, negatives included. A number outside int range fails as an
            // invalid session.
            session = Integer.parseInt(pathParser.nextToken());
          }
          catch (Exception ex)
          {
            throw new IOException("Unknown JINX request '" + path +
                   "'\n  Invalid session.");
          }

          if (!pathParser.hasMoreTokens())
          {
            throw new IOException("Unknown JINX request '" + path +
                   "'\n  Missing sequence.");
          }
          // grab the sequence number. any failure to parse it is reported as
          // an invalid sequence.
          try
          {
            sequence = Integer.parseInt(pathParser.nextToken());
          }
          catch (Exception ex)
          {
            throw new IOException("Unknown JINX request '" + path +
                   "'\n  Invalid sequence.");
          }

          // Exactly two arguments: '/jinx/read/3/9/x' is rejected.
          if (pathParser.hasMoreTokens())
          {
            throw new IOException("Unknown JINX request '" + path +
                   "'\n  Garbage follows sequence.");
          }
        }
        // The first matching prefix wins; later entries are not tried.
        break;
      }
    }
    // A path matching no prefix leaves req at REQ_NONE, which is reported here.
    if (req < REQ_PING)
    {
      throw new IOException("Unknown JINX request '" + path + "'");
    }
  }

  private static String makeURI(int cmd, String target, int port, String path)
  {
    StringBuffer hdr = new StringBuffer();

    // method 3 uses a bare host:port target
    if (cmd != 3)
    {
      hdr.append("http://");
    }

    if (target != null)
    {
      hdr.append(target);
      hdr.append(":");
      hdr.append(port);
    }

    if (cmd != 3)
    {
      hdr.append(path);
    }

    return hdr.toString();
  }

  /**
   * req must index REQUESTS. Prefixes above REQ_INIT already end in '/', so REQ_READ, 12, 3 gives
   * '/jinx/read/12/3'.
   */
  private static String makePath(int req, int session, int seq)
  {
    String tmpPath = REQUESTS[req];

    if (req > REQ_INIT)
    {
      tmpPath += session + "/" + seq;
    }

    return tmpPath;
  }

  // accessor methods *********************************************************

  public int getRequest()
  {
    return req;
  }

  public int getSession()
  {
    return session;
  }

  public int getSequence()
  {
    return sequence;
  }

  public String getPath()
  {
    return path;
  }
}
