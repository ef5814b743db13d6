package com.dormelio.net;

import java.util.HashMap;

/**
 * This interface is implemented by asynchronous tunnel implementations.
 *
 */

public interface AsyncTunnelImpl
{
   /**
    * The options are specific to each implementation. The endpoint returned tunnels through the
    * proxy at proxyHost and proxyPort to the target given to its beginConnect.
    */
   public AsyncEndpoint getEndpoint(String proxyHost, int proxyPort,
         HashMap options);
}
