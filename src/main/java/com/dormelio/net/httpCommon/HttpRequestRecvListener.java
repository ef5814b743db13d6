package com.dormelio.net.httpCommon;

import java.io.IOException;

/**
 * This interface declares methods for receiving notice of the completion or
 * failure of asynchronous receive of an HTTP request.
 */
public interface HttpRequestRecvListener
{
  /**
   * Notifies that the specified request has been received.
   *
   * @param  req                      the request that was received
   */
  void requestReceived(AsyncHttpRequest req);


  /**
   * Notifies that receive of the specified request has failed.
   *
   * @param  req                      the request that could not be received
   * @param  e                        the exception that occurred
   */
  void requestRecvFailed(AsyncHttpRequest req, IOException e);
}
