package com.dormelio.net;

import java.util.HashMap;

/**
 * This interface is implemented by asynchronous tunnel implementations.
 *
 */

public interface AsyncTunnelImpl
{
   /**
    * The options are specific to each implementation. The endpoint returned targets destHost at
    * destPort.
    */
   public AsyncEndpoint getEndpoint(String destHost, int destPort,
         HashMap options);
}
