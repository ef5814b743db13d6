package com.dormelio.net.httpCommon;

import java.io.IOException;

/**
 * This interface declares methods for receiving notice of the completion or
 * failure of asynchronous receives of HTTP responses.
 */
public interface HttpResponseRecvListener
{
  /**
   * Notifies that the specified response has been received.
   *
   * @param  res                      the response that was received
   */
  void responseReceived(AsyncHttpResponse res);


  /**
   * Notifies that receive of the specified response has failed.
   *
   * @param  res                      the response that could not be received
   * @param  e                        the exception that occurred
   */
  void responseRecvFailed(AsyncHttpResponse res, IOException e);
}
