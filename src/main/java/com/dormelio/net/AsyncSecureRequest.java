package com.dormelio.net;

import com.dormelio.util.Debug;

import java.io.IOException;

/**
 * This class represents a request to secure an asynchronous endpoint. It is
 * passed as a parameter to the secureComplete() method of listeners.
 *
 */

public class AsyncSecureRequest
{
   /**
    * The outcome fields start null. Each public dispatch() overload sets one of them before the
    * listener is notified, and finishRequest() and getAlgorithm() read them back.
    */
   private AsyncEndpoint owner;
   private AsyncSecurityListener listener;
   private IOException iox = null;
   private EndpointSecurityException esx = null;
   private String alg = null;




   // Method implementations ///////////////////////////////////////////////////////

   /**
    * Creates an AsyncSecureRequest object for the given endpoint.
    *
    * @param ep The endpoint to secure.
    * @param lst The listener to notify when the request completes.
    */

   public AsyncSecureRequest(AsyncEndpoint ep, AsyncSecurityListener lst)
   {
      owner = ep;
      listener = lst;
   }


   /**
    * Causes completion of the secure request with an IOException.
    *
    * @param iox the exception.
    */

   public void dispatch(IOException iox)
   {
      this.iox = iox;
      dispatch();
   }


   /**
    * Causes completion of the secure request with an EndpointSecurityException.
    *
    * @param esx the exception.
    */

   public void dispatch(EndpointSecurityException esx)
   {
      this.esx = esx;
      dispatch();
   }


   /**
    * Causes successful completion of the secure request.
    *
    * @param algorithm the cipher algorithm used for the secure connection.
    */

   public void dispatch(String algorithm)
   {
      alg = algorithm;
      dispatch();
   }


   /**
    * Completes an asynchronous secure request.
    */

   void dispatch()
   {
      // Any Throwable from the listener is logged and swallowed, so whoever completes the request
      // never sees a listener failure.
      try {
         listener.secureComplete(this);
      } catch (Throwable t) {
         Debug.exception(this, "dispatch", t, true);
      }
   }


   /**
    * Determines secure connection request success, and throws an
    * exception if the secure connection failed.
    *
    */

   public void finishRequest() throws IOException, EndpointSecurityException
   {
      // The security exception is checked first and wins if both are set. With neither set the
      // method returns normally, which means success.
      if (esx != null) {
         throw esx;
      } else if (iox != null) {
         throw iox;
      }
   }


   /**
    * Retrieves the similarly named property.
    *
    * @return The endpoint which was the target of this asynchronous secure
    *         request.
    */

   public AsyncEndpoint getOwner()
   {
      return (owner);
   }


   /**
    * Retrieves the similarly named property.
    *
    * @return The cipher algorithm being used for the secure connection. If null,
    *         an error exists (retrieve the actual error using finishRequest()).
    */

   public String getAlgorithm()
   {
      return (alg);
   }
}
