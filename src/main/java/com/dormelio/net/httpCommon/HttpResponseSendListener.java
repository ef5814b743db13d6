package com.dormelio.net.httpCommon;

import java.io.IOException;

/**
 * This interface is used to handle receiving notification of response send
 * events.
 */
public interface HttpResponseSendListener
{
  /**
   * Notifies that res was sent; responseSendFailed reports failure with cause.
   */
  public void responseSent(AsyncHttpResponse res);

  public void responseSendFailed(AsyncHttpResponse res, IOException e);
}
