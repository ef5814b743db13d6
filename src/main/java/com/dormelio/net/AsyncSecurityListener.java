package com.dormelio.net;

/**
 * This interface represents an "event listener" type interface for classes
 * wishing to receive secure connection event notifications.
 *
 */

public interface AsyncSecurityListener
{
   /**
    * This callback reports the decision as to whether or not a given
    * asynchronous endpoint should be secured.
    *
    * @param ep the endpoint being queried.
    * @param proposed the proposed decision as to whether or not the endpoint
    *                 should be secured.
    */

   public abstract void isSecureCallerComplete(AsyncEndpoint ep,
                                               boolean proposed);


   /**
    * This callback notifies the listener that an asynchronous request to secure
    * a connection has completed.
    *
    * @param req the request object.
    */

   public abstract void secureComplete(AsyncSecureRequest req);
}
