package com.dormelio.net.http;

/**
 * Valid operating modes for an HttpEndpoint instance.
 */
public class HttpEndpointModes
{
   /** Mode for an endpoint which has been or is being closed. */
   public static final int CLOSE = -2;

   /** Mode for an endpoint which did not successfully connect to the server. */
   public static final int FAIL = -1;

   /** Initial state of an Endpoint. */
   public static final int NONE = 0;

   /** Half-duplex mode. This uses one data connection for both read and write. */
   public static final int HALF = 1;

   /** Full-duplex mode. This uses one data connection for each of read and write. */
   public static final int FULL = 2;

   /**
    * Create a new HttpEndpointModes instance - this is just a repository for
    * mode constants, and should never be instantiated.
    */
   private HttpEndpointModes()
   {
   }
}
