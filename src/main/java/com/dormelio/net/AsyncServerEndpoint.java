package com.dormelio.net;

import com.dormelio.platform.Platform;

import java.io.IOException;
import java.net.InetAddress;

/**
 * This class provides the functionality for asynchronous server endpoints.
 * Clients use the static getInstance() method in this class to obtain a
 * subclass.
 * <p>
 * The NIO based implementation is used when it is available and permitted;
 * otherwise a threaded implementation is returned.
 *
 */

public abstract class AsyncServerEndpoint
{
   /**
    * This class is loaded by name, so there is no compile-time link to the NIO implementation. If
    * it cannot be loaded or created, getInstance() falls back to the threaded one.
    */
   private static final String NIO_IMPL = "com.dormelio.net.nio.SelectorAsyncServerEndpoint";


   /**
    * port stays -1 until bind() passes its checks, and isOpen() relies on it being positive.
    * backlog is likewise -1 until bound.
    */
   protected int port = -1;
   protected InetAddress bindAddr = null;
   protected int backlog = -1;
   protected AsyncConnectionListener listener = null;




   // Method implementations ///////////////////////////////////////////////////////

   /**
    * Creates an AsyncServerEndpoint, using the "best" implementation available.
    * If the NIO implementation cannot be used and the threaded implementation
    * is disabled, a RuntimeException is thrown.
    *
    *
    * @return The instance of a subclass of AsyncServerEndpoint.
    */


   public static AsyncServerEndpoint getInstance()
   {
      AsyncServerEndpoint asep = null;

      try {
         // Throwing inside the try sends a disabled NIO path through the same fallback as a failed
         // class load.
         if (NetDebug.ASYNC_NO_NIO.isEnabled()) {
            throw (new RuntimeException("NIO Async IO disabled"));
         }

         // On a 1.4 runtime with endpoint security enabled, the NIO implementation is skipped.
         if (Platform.checkJavaVersion("1.4*") && AsyncEndpointSecurity.isEnabled()) {
            throw (new RuntimeException("NIO/SSL unavailable in 1.4"));
         }

         Class selAsep = Class.forName(NIO_IMPL);

         // This requires a public no-argument constructor. Any Throwable here, Errors included,
         // selects the fallback.
         asep = (AsyncServerEndpoint)selAsep.newInstance();
      } catch (Throwable t) {
         // NIO implementation not usable, fall back to the threaded one
         if (NetDebug.ASYNC_NO_THREAD.isEnabled()) {
            // With both implementations unavailable, this exception reaches the caller.
            // getInstance() never returns null.
            throw (new RuntimeException("Thread Async IO disabled"));
         }

         asep = new ThreadedAsyncServerEndpoint();
      }

      return (asep);
   }


   /**
    * Creates a bound and listening server endpoint for the given local port.
    * This is a convienence method and is equivalent to bind(methods, port, 50,
    * acl).
    *
    * @param methods the access methods (e.g. "Direct", "Http", etc...). Some
    *        methods allow additional options. See the subclass of this class.
    * @param port the port number to listen on. Must be between 1 and 65535.
    * @param acl the AsyncConnectionListener to handle accepted connections.
    *
    * @exception IOException throw if there is an I/O problem starting the
    *            listener.
    */

   public void bind(String methods, int port, AsyncConnectionListener acl)
             throws IOException
   {
      // This uses a backlog of 50 and a null bind address.
      bind(methods, port, 50, null, acl);
   }


   /**
    * Creates a bound and listening server endpoint for the given local port.
    * This is a convienence method and is equivalent to bind(methods, port,
    * backlog, null, acl).
    *
    * @param methods the access methods (e.g. "Direct", "Http", etc...). Some
    *        methods allow additional options. See the subclass of this class.
    * @param port the port number to listen on. Must be between 1 and 65535.
    * @param backlog the number of queued connections to allow on the bound
    *        socket. Must be positive and non-zero.
    * @param acl the AsyncConnectionListener to handle accepted connections.
    *
    * @exception IOException throw if there is an I/O problem starting the
    *            listener.
    */

   public void bind(String methods, int port, int backlog,
                               AsyncConnectionListener acl)
             throws IOException
   {
      bind(methods, port, backlog, null, acl);
   }


   /**
    * Creates a bound and listening server endpoint for the given local port.
    *
    * @param methods the access methods (e.g. "Direct", "Http", etc...). Some
    *        methods allow additional options. See the subclass of this class.
    * @param port the port number to listen on. Must be between 1 and 65535.
    * @param backlog the number of queued connections to allow on the bound
    *        socket. Must be positive and non-zero.
    * @param bindAddr the local IP address to bind to.
    * @param acl the AsyncConnectionListener to handle accepted connections.
    *
    * @exception IOException throw if there is an I/O problem starting the
    *            listener.
    */

   public void bind(String methods, int port, int backlog,
                               InetAddress bindAddr,
                               AsyncConnectionListener acl)
             throws IOException
   {
      // Zero is rejected as well as negative values. The port check comes after, so a bad backlog
      // is reported first.
      if (backlog < 1) {
         throw (new IllegalArgumentException("Negative backlog"));
      }

      if ((port < 1) || (port > 65535)) {
         throw (new IllegalArgumentException("invalid port."));
      }

      // The fields are set before parseProtocols() so the subclass can read them. If it throws,
      // they keep the new values.
      this.port = port;
      this.bindAddr = bindAddr;
      this.backlog = backlog;
      this.listener = acl;

      parseProtocols(methods);
   }


   /**
    * Determines if the endpoint is still 'open' for connections.
    *
    * @return true if the endpoint is still open.
    */

   public boolean isOpen()
   {
      return (port > 0);
   }


   /**
    * Begins closing the endpoint.
    */

   public abstract void beginClose();


   /**
    * Retrieves the similarly named property. This value is valid only if the
    * endpoint has been bound.
    *
    * @return The local port.
    */

   public int getLocalPort()
   {
      return (port);
   }


   /**
    * Retrieves the similarly named property. This value is valid only if the
    * endpoint has been bound.
    *
    * @return The local inet address.
    */

   public InetAddress getInetAddress()
   {
      return (bindAddr);
   }

   protected abstract void parseProtocols(String methods) throws IOException;
}
