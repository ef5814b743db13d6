package com.dormelio.net.httpCommon;

import java.io.IOException;

/**
 * This interface is used to handle receiving notification of request send
 * events.
 */
public interface HttpRequestSendListener
{
  /**
   * Notifies that req was sent; requestSendFailed reports failure with cause.
   */
  public void requestSent(AsyncHttpRequest req);

  public void requestSendFailed(AsyncHttpRequest req, IOException e);
}
