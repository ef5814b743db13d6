package com.dormelio.net.httpCommon;

import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.NetDebug;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * NetHttpResponse objects represent HTTP responses.
 */
public class NetHttpResponse extends AsyncHttpResponse
{
  // public constructors ******************************************************

  /**
   * Creates a new, empty NetHttpResponse. Use init() to initialize.
   */
  public NetHttpResponse()
  {
    super();
  }

  /**
   * Create a response using the specified parameters
   *
   * @param code the code for this response
   * @param msg the message for this response
   * @param close true if this is the final response from the host, as
   * is the case with server errors
   * @param length the number of bytes in the payload (0 for a
   * headers-only response)
   * @param httpVer the AsyncHttpResponse VER_* supported version number
   */
  public NetHttpResponse(int code, String msg, int length, boolean close,
                         int httpVer)
  {
    super();
    // Header debug output follows the NetDebug.HTTP_HDR setting at construction time.
    init(code, msg, length, close, httpVer, NetDebug.HTTP_HDR.show());
  }

  /**
   * Creates a response from an HTTP header.
   *
   * @param istr an input stream positioned at the beginning of an HTTP
   * header
   * @throws IOException for invalid headers
   */
  public NetHttpResponse(DataInputStream istr)
         throws IOException
  {
    super();
    // The header is read and parsed now, so an invalid header makes this constructor throw
    // IOException.
    init(istr, NetDebug.HTTP_HDR.show());
  }

  /**
   * Creates an un-initialized response awaiting asynchronous receive.
   *
   * @param ep the endpoint to receive the response from
   * @param lst the listener to receive notices
   */
  public NetHttpResponse(AsyncEndpoint ep, HttpResponseRecvListener lst)
  {
    super();
    // Nothing is read yet. The listener is told whether the asynchronous receive completed or
    // failed.
    init(ep, lst);
  }

  // public methods ***********************************************************

  /**
   * Initialize the fields of this response.
   *
   * @param code the code for this response
   * @param msg the message for this response
   * @param length the length of the payload (0 for headers-only)
   * @param close true if this is the last response from the host, as
   * is the case with server errors
   * @param httpVer the AsyncHttpResponse VER_* supported version numbers
   */
  public void init(int code, String msg, int length, boolean close,
                      int httpVer)
  {
    // Same as the six-argument init, with debug output taken from NetDebug.HTTP_HDR on each call.
    init(code, msg, length, close, httpVer, NetDebug.HTTP_HDR.show());
  }

  /**
   * Initialize this response from an HTTP header.
   *
   * @param istr an input stream positioned at the beginning of an HTTP header
   * @throws IOException for invalid headers
   */
  public void init(DataInputStream istr)
         throws IOException
  {
    init(istr, NetDebug.HTTP_HDR.show());
  }

  /**
   * Initialize this response for asynchronous receive.
   *
   * @param ep the endpoint to receive the response from
   * @param lst the listener to receive notices
   */
  public void init(AsyncEndpoint ep, HttpResponseRecvListener lst)
  {
    init(ep, NetDebug.HTTP_HDR.show(), lst);
  }
}
