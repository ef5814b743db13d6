package com.dormelio.net.http;

import com.dormelio.net.AbstractEndpoint;
import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointCaller;
import com.dormelio.net.EndpointOptions;
import com.dormelio.net.NetDebug;
import com.dormelio.net.ProxySocket;
import com.dormelio.net.httpCommon.HttpSequenceProvider;
import com.dormelio.net.httpCommon.NetHttpRequest;
import com.dormelio.net.httpCommon.NetHttpResponse;
import com.dormelio.net.httpCommon.ProxyAuthenticator;
import com.dormelio.util.Debug;
import com.dormelio.util.crypto.DiffieHellman;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Endpoint subclass which tunnels network I/O over HTTP connections through a
 * proxy. This provides programs which use Endpoints a way to pass through
 * firewalls with no modification other than to substitute a different
 * Endpoint class.
 */
public class HttpEndpoint
   extends AbstractEndpoint
   implements Endpoint, HttpDataHandler, HttpSequenceProvider
{
   /* Miscellaneous constants */

   /**
    * Size of data buffers.
    */
   private static final int BUFFER_SIZE = 65536;

   /* User-configurable options */

   /**
    * Option value <code>auto</code> - automatically determine whether
    * full-duplex communication is possible.
    */
   private static final byte OPT_AUTO_DUPLEX = 0;

   /**
    * Option value <code>half</code> - request only half-mode duplex mode.
    */
   private static final byte OPT_HALF_DUPLEX = 1;

   /**
    * Option value <code>full</code> - request full-duplex communication.
    */
   private static final byte OPT_FULL_DUPLEX = 2;

   /**
    * Endpoint option key which sets full-duplex mode preferences.  This
    * configures the endpoint to enable or disable full-duplex communication
    * if available.
    */
   public static final String OPT_DUPLEX = "duplex";

   /**
    * Values for the endpoint option key {@link #OPT_DUPLEX}: <ul>
    * <li><code>auto</code> - allow full-duplex communication if available.
    * <li><code>half</code> - disable full-duplex communication.
    * <li><code>full</code> - allow full-duplex communication. Throw an
    * IOException if full-duplex connection cannot be established.
    * </ul>
    */
   public static final String[] OPT_DUPLEX_VALUES = new String[]
   {
      "auto",
      "half",
      "full"
   };

   /**
    * Option value <code>proxy</code> - route calls through the proxy server.
    */
   private static final byte OPT_ROUTE_PROXY = 0;

   /**
    * Option value <code>direct</code> - route calls directly to the server,
    * disregarding the proxy address.
    */
   private static final byte OPT_ROUTE_DIRECT = 1;

   /**
    * Endpoint option key for how calls should be routed. This configures the
    * endpoint to route HttpEndpoints directly to the server rather than through
    * the proxy.
    */
   public static final String OPT_ROUTE = "route";

   /**
    * Values for the endpoint option key {@link #OPT_ROUTE}: <ul>
    * <li><code>proxy</code> - Route calls through the proxy server.
    * <li><code>direct</code> - Route calls directly to the server.
    * </ul>
    */
   public static final String[] OPT_ROUTE_VALUES = new String[]
   {
      "proxy",
      "direct"
   };

   /* Instance variables */

   /**
    * Array of alternate ports to try in parallel with the default data
    * channel.
    */
   private static final int[] ALT_PORTS = new int[] {80, 443, 8080};

   /**
    * Time to wait for the second HTTP connection before timing out.
    */
   private static final long CONNECT_TIMEOUT = 20000L;

   /**
    * Object for locking sequence counter {@link #connectSeq}.
    */
   private static Object seqLock = new Object();

   /**
    * Sequence counter for debugging purposes.
    */
   private static int connectSeq = 1;

   /**
    * Combined read and write data channel - only used in half-duplex mode.
    */
   private HttpConnection bothConn = null;

   /** Incoming data channel - only used in full-duplex mode. */
   private HttpConnection readConn = null;

   /** Outgoing data channel - only used in full-duplex mode. */
   private HttpConnection writeConn = null;

   /**
    * Incoming data circular buffer - non-null if this endpoint is operating in
    * half-mode duplex.
    */
   private CircularBuffer inBuf = null;

   /**
    * Outgoing data circular buffer - non-null if this endpoint is operating in
    * half-mode duplex.
    */
   private CircularBuffer outBuf = null;

   /** Buffer for internal copying between buffers and connections. */
   private byte[] copyBuf = null;

   /** Object for authenticating with the server. */
   private DiffieHellman auth = new DiffieHellman();

   /** Object for locking read operations - only used by this class. */
   private Object readLock = new Object();

   /** Object for locking write operations - only used by this class. */
   private Object writeLock = new Object();

   /** Current read connection. */
   private HttpConnection readAttached = null;

   /** Current write connection. */
   private HttpConnection writeAttached = null;

   /** Save user endpoint options from {@link #readAttach}. */
   private EndpointOptions readOpts = new EndpointOptions();

   /** Save user endpoint options from {@link #writeAttach}. */
   private EndpointOptions writeOpts = new EndpointOptions();

   /** Endpoint options used for setting HttpConnection data channels. */
   private EndpointOptions opts = new EndpointOptions();

   /** Local address for this endpoint. */
   private InetAddress localAddr = null;

   /** Local port for this endpoint. */
   private int localPort = -1;

   /** Target host. */
   private String targetHost = null;

   /** Port on {@link #targetHost} to tunnel through. */
   private int targetPort = 80;

   /** Proxy host for the current endpoint. */
   private InetAddress proxyAddr = null;

   /** Port on the proxy server to connect to. */
   private int proxyPort = 80;

   /** HTTP Session ID. */
   private int session = -1;

   /** Next available HTTP request sequence number. */
   private int sequence = 1;

   /** Set of requested HttpAltCaller objects. */
   private HashSet callers = new HashSet();

   /** Proxy information for authentication. */
   private ProxyAuthenticator proxy = new ProxyAuthenticator();

   /** Operating mode of this Endpoint. */
   private int mode = HttpEndpointModes.NONE;

   /** User-specified duplex mode. */
   private byte optDuplex = OPT_AUTO_DUPLEX;

   /** User-specified routing information for the current endpoint. */
   private byte optRoute = OPT_ROUTE_PROXY;

   /** Endpoint output stream. */
   private OutputStream ostr = null;

   /** Endpoint input stream. */
   private InputStream istr = null;

   /** Endpoint user visible input stream. */
   private PushbackInputStream userIstr = null;

   /** HTTP version for connections */
   private int httpVer = 11;

   /**
    * Create a new endpoint.
    *
    * @param targetHost the non-null host on which to connect.
    * @param targetPort the port number on the target host to connect to.
    * @param proxyHost the host name or IP address of the proxy server.
    * @param proxyPort the port on which the proxy is listening.
    * @param options the options to use in the connection.
    * @exception UnknownHostException if the target or proxy host cannot be
    * resolved.
    * @exception IOException if an error occurs while attempting to connect.
    */
   public HttpEndpoint(String targetHost, int targetPort, String proxyHost,
    int proxyPort, HashMap options)
      throws UnknownHostException, IOException
   {
      // Options are parsed first because optRoute decides below where every connection is made.
      parseOptions(options);

      this.targetHost = targetHost;
      this.targetPort = targetPort;

      if (optRoute == OPT_ROUTE_PROXY)
      {
         proxyAddr = InetAddress.getByName(proxyHost);
         this.proxyPort = proxyPort;
      }
      else
      {
         // Direct routing uses the target itself as the proxy address, so every connection, the
         // hangup included, goes straight to targetHost:targetPort.
         proxyAddr = InetAddress.getByName(targetHost);
         this.proxyPort = targetPort;
      }

      init();
   }

   /**
    * Create a new endpoint.
    *
    * @param targetAddr the non-null machine on which to connect.
    * @param targetPort the port number on the target machine to connect to.
    * @param proxyAddr the proxy server address.
    * @param proxyPort the port on which the proxy is listening.
    * @param options the options to use in the connection.
    * @exception IOException if an error occurs while attempting to connect.
    */
   public HttpEndpoint(InetAddress targetAddr, int targetPort,
    InetAddress proxyAddr, int proxyPort, HashMap options)
      throws IOException
   {
      parseOptions(options);

      this.targetHost = targetAddr.getHostAddress();
      this.targetPort = targetPort;

      if (optRoute == OPT_ROUTE_PROXY)
      {
         this.proxyAddr = proxyAddr;
         this.proxyPort = proxyPort;
      }
      else
      {
         this.proxyAddr = targetAddr;
         this.proxyPort = targetPort;
      }

      init();
   }

   /**
    * A null map or an unrecognised value leaves the defaults, auto and proxy, and matching ignores
    * case. The index of the matching string becomes the option byte, so the order of
    * OPT_DUPLEX_VALUES and OPT_ROUTE_VALUES must match the private OPT_ constants.
    */
   private void parseOptions(HashMap opts)
   {
      if (opts == null)
         return;

      if (opts.containsKey(OPT_DUPLEX))
      {
         String value = (String)opts.get(OPT_DUPLEX);
         for (byte i = 0; i < OPT_DUPLEX_VALUES.length; i++)
         {
            if (value.equalsIgnoreCase(OPT_DUPLEX_VALUES[i]))
            {
               optDuplex = i;
               break;
            }
         }
      }

      /* See if the user wants to route calls directly to the server. */
      if (opts.containsKey(OPT_ROUTE))
      {
         String value = (String)opts.get(OPT_ROUTE);
         for (byte i = 0; i < OPT_ROUTE_VALUES.length; i++)
         {
            if (value.equalsIgnoreCase(OPT_ROUTE_VALUES[i]))
            {
               optRoute = i;
               break;
            }
         }
      }
   }

   /**
    * Establish a connection with the server through the given HTTP(s) proxy.
    *
    * @exception IOException if an error occurs preventing the endpoint from
    * being created.
    */
   private void init()
      throws IOException
   {
      Endpoint ep = null;
      NetHttpRequest req = null;
      DataInputStream istr = null;
      DataOutputStream ostr = null;

      /* Check that the proxy port is in range */
      if (proxyPort < 1 || proxyPort > 65535)
         throw new IOException("Invalid proxy port - " + proxyPort);

      /*
       * Before trying any alternate connections, connect on the primary port
       * to the proxy.  This takes care of authentication details early.
       */
      ep = connect(targetHost, targetPort, proxyAddr, proxyPort, proxy);
      // The primary channel reuses the connection on which connect finished proxy authentication
      // and version negotiation, so req is built with the possibly downgraded httpVer.
      istr = new DataInputStream(ep.getInputStream());
      ostr = new DataOutputStream(ep.getOutputStream());
      req = new NetHttpRequest(targetHost, targetPort, 0,
         NetHttpRequest.REQ_INIT, 0, 0, DiffieHellman.getChallengeLength(),
         false, httpVer);

      proxy.authenticate(req);
      req.send(ostr);

      /* Write the challenge to the proxy and read the response. */
      ostr.write(auth.getChallenge().getBytes());
      NetHttpResponse resp = new NetHttpResponse(istr);
      proxy.checkResponse(resp);

      if (resp.getCode() != 200)
      {
         ep.closeForce();
         throw new IOException("Connection failed - invalid response from " +
            "server.\n" + resp.toString());
      }

      /*
       * The response holds the session ID, the server's challenge response
       * and the operating mode.
       */
      if (resp.getLength() != 8 + DiffieHellman.getChallengeLength())
      {
         ep.closeForce();
         throw new IOException("Connection failed - Invalid response from server.");
      }

      // The body is read in a fixed order: a 4-byte session ID, the challenge response of
      // getChallengeLength() bytes, then a 4-byte mode. That gives the expected length of 8 plus
      // the challenge length, e.g. 24 for a 16-byte challenge.
      session = istr.readInt();

      /* Extra connections only needed if we want full-duplex. */
      if (optDuplex != OPT_HALF_DUPLEX)
      {
         // The monitor is held while callers are created and started. altConnected and altFailed
         // lock the same object from caller threads, so they cannot run until every caller is in
         // the set and can be aborted by the winner.
         synchronized (this)
         {
            /* First try the primary port. */
            HttpAltCaller caller = new HttpAltCaller(targetHost, targetPort,
               proxyAddr, proxyPort, auth, this);
            callers.add(caller);
            caller.start();

            /* Try all the rest of the ports in parallel. */
            for (int i = 0; i < ALT_PORTS.length; i++)
            {
               // The primary port was already tried above, so it is not repeated as an alternate.
               if (ALT_PORTS[i] != targetPort)
               {
                  /*
                   * The alternate call route is determined by the user's
                   * endpoint options.  If direct is used, the secondary call
                   * goes directly to the server.  If the proxy is specified,
                   * the secondary call goes through the proxy as well.
                   */
                  if (optRoute == OPT_ROUTE_DIRECT)
                  {
                     // Under direct routing proxyAddr is the target itself, so each alternate
                     // connects straight to the alternate port. Under proxy routing every
                     // alternate goes through the same proxy port, and only the tunnelled target
                     // port changes.
                     caller = new HttpAltCaller(targetHost, ALT_PORTS[i],
                        proxyAddr, ALT_PORTS[i], auth, this);
                  }
                  else
                  {
                     caller = new HttpAltCaller(targetHost, ALT_PORTS[i],
                        proxyAddr, proxyPort, auth, this);
                  }
                  callers.add(caller);
                  caller.start();
               }
            }
         }
      }

      /*
       * Read the server's challenge response and pass it on to the
       * alternate callers.
       */
      byte[] authRaw = new byte[DiffieHellman.getChallengeLength()];
      // The alternate callers were started before this read so their connects overlap this round
      // trip. They receive the authenticator only after setResponse has completed.
      try
      {
         istr.readFully(authRaw);
      }
      catch (IOException ex)
      {
         // The callers wait for the key, which never comes.
         abortCallers();
         ep.closeForce();
         throw ex;
      }
      String authStr = new String(authRaw);

      auth.setResponse(authStr);
      synchronized (this)
      {
         Iterator i = callers.iterator();
         while (i.hasNext())
         {
            HttpAltCaller caller = (HttpAltCaller)i.next();
            caller.authenticate(auth);
         }
      }

      mode = istr.readInt();
      switch (mode)
      {
         case HttpEndpointModes.FAIL:
            abortCallers();
            ep.closeForce();
            throw new IOException("Connection failed - server error.");

         case HttpEndpointModes.CLOSE:
            abortCallers();
            ep.closeForce();
            throw new IOException("Connection refused by server.");

         case HttpEndpointModes.HALF:
            // When the user asked for full duplex, a half-duplex reply from the server is a
            // failure rather than a silent downgrade.
            if (optDuplex == OPT_FULL_DUPLEX)
            {
               abortCallers();
               ep.closeForce();
               throw new IOException("Unable to establish Full Duplex tunnel.");
            }

            // Half duplex buffers up to 65536 bytes each way between the user streams and
            // whichever connection is attached. The read timeout is the SO timeout stored so far,
            // and later setSoTimeout calls forward to inBuf.
            inBuf = new CircularBuffer(BUFFER_SIZE);
            inBuf.setExceptionMode(CircularBuffer.THROW_ON_READ);
            inBuf.setReadTimeout(opts.getSoTimeout());
            outBuf = new CircularBuffer(BUFFER_SIZE);
            outBuf.setExceptionMode(CircularBuffer.THROW_ON_WRITE);
            copyBuf = new byte[4096];

            bothConn = new HttpClientConnection(ep, istr, ostr, proxy,
               targetHost, targetPort, session, auth, this, this,
               HttpConnection.HALF_DUPLEX, httpVer);
            break;

         case HttpEndpointModes.FULL:
            // In full duplex the primary connection carries outgoing data. Incoming data arrives
            // on the first alternate connection to succeed.
            writeConn = new HttpClientConnection(ep, istr, ostr, proxy,
               targetHost, targetPort, session, auth, this, this,
               HttpConnection.FULL_DUPLEX_WRITE, httpVer);

            synchronized (this)
            {
               long timeout = System.currentTimeMillis() + CONNECT_TIMEOUT;
               // The remaining wait is recomputed from a fixed deadline, so wakeups and swallowed
               // interrupts never stretch the total past CONNECT_TIMEOUT, 20 seconds. altConnected
               // sets readConn and calls notifyAll to end the wait early.
               long delay = timeout - System.currentTimeMillis();
               while (delay > 0 && readConn == null)
               {
                  try
                  {
                     wait(delay);
                  }
                  catch (InterruptedException ex)
                  {
                  }
                  delay = timeout - System.currentTimeMillis();
               }

               // Without a read channel the endpoint is never handed out, so the callers still
               // trying and the outgoing connection go.
               if (readConn == null)
               {
                  abortCallers();
                  writeConn.close();
                  ep.closeForce();
                  throw new InterruptedIOException();
               }
            }
            break;
      }
   }

   /**
    * Abort the alternate callers still pending, once one has won or init has failed. A caller
    * that is still connecting gives up when it gets there.
    */
   private synchronized void abortCallers()
   {
      Iterator i = callers.iterator();
      while (i.hasNext())
         ((HttpAltCaller)i.next()).abort();
   }

   /**
    * Connect to the proxy server at the given address / port, and authenticate
    * with it.
    *
    * @param tHost the hostname or IP address of the target host to communicate
    * with.
    * @param tPort the port of the target host to communicate with.
    * @param pAddr the proxy host.
    * @param pPort the port on proxy at which to connect.
    * @param auth the initialized authenticator for the proxy.
    * @return the connected endpoint.
    * @exception IOException if an I/O failure occurs during connection.
    */
   Endpoint connect(String tHost, int tPort, InetAddress pAddr, int pPort,
    ProxyAuthenticator auth)
      throws IOException
   {
      Endpoint ep = null;
      DataInputStream istr = null;
      DataOutputStream ostr = null;
      boolean connect = true;
      boolean retry = true;
      NetHttpRequest req = null;
      NetHttpResponse resp = null;
      int seq = 0;

      // seq is shared by all endpoints, so debug messages from concurrent connects stay
      // distinguishable. It is used only for logging.
      synchronized (seqLock)
      {
         seq = connectSeq++;
      }

      // Each pass sends one PING request. The loop repeats while the authenticator or a version
      // downgrade asks for another round. A new connection is opened only when connect is set,
      // which it always is on the first pass.
      while (retry)
      {
         if (connect)
         {
            // A previous connection is dropped only when a new one is required, e.g. when the
            // authenticator demands a disconnect.
            if (ep != null)
            {
               if (NetDebug.HTTP_AUTH.show())
                  Debug.message(this, "connect", seq + ": disconnecting.");

               ep.closeForce();
            }

            if (NetDebug.HTTP_AUTH.show())
            {
               Debug.message(this, "connect", seq + ": connecting to " +
               pAddr + ":" + pPort);
            }

            ep = EndpointCaller.direct(pAddr, pPort);
            istr = new DataInputStream(ep.getInputStream());
            ostr = new DataOutputStream(ep.getOutputStream());
            // The local address and port follow the most recent connection this method opened.
            localAddr = ep.getLocalAddress();
            localPort = ep.getLocalPort();
            connect = false;
         }

         // The body length 6 is the length of "PING\r\n" written below.
         req = new NetHttpRequest(tHost, tPort, 0, NetHttpRequest.REQ_PING, 0,
            0, 6, false, httpVer);

         auth.authenticate(req);
         if (NetDebug.HTTP_AUTH.show())
         {
            Debug.message(this, "connect", seq + ": sending ping with auth " +
               req.getHeader("Proxy-Authorization"));
         }
         req.send(ostr);
         ostr.write("PING\r\n".getBytes());

         resp = new NetHttpResponse(istr);

         /*
          * Special logic to detect server HTTP version is required only for
          * clients running in HTTP-1.1.
          */
         if (httpVer == 11)
         {
            // A 505 while speaking HTTP/1.1 downgrades to 1.0 and retries. The check runs only
            // while httpVer is 11, so a second 505 falls through to the authenticator instead of
            // looping. resp.isDone() decides whether a new connection is opened for the retry.
            if (resp.getCode() == 505)
            {
               httpVer = 10;
               retry = true;
               connect = resp.isDone();
               continue;
            }
            else if (resp.getHTTPVersion() == 10)
            {
               // A 1.0 reply downgrades without another round. httpVer is an instance field, so
               // the downgrade carries over to init's request, the data connections and the
               // hangup.
               httpVer = 10;
            }
         }

         // Retry follows the authenticator's verdict. A final response other than 200 becomes an
         // IOException below.
         retry = auth.checkResponse(resp);
         connect = auth.disconnectRequired();

         if (NetDebug.HTTP_AUTH.show())
         {
            Debug.message(this, "connect", seq + ": received " +
               resp.getCode() + " response with auth " +
               resp.getHeader("Proxy-Authenticate"));
         }

         /*
          * If we're not retrying, but the auth failed, blow up.
          */
         if (!retry && resp.getCode() != 200)
         {
            ep.closeForce();
            throw new IOException("Connection refused - " +
               resp.getMessage());
         }

         /*
          * Read and discard any data from the server.
          */
         int len = resp.getLength();
         // The body is drained in chunks of at most 256 bytes so the stream is positioned at the
         // next response. For example, 600 bytes are consumed as 256, 256 and 88 when each read
         // fills its request. A zero length skips the loop, and EOF before the end throws
         // EOFException.
         byte[] buffer = new byte[Math.min(len, 256)];

         while (len > 0)
         {
            int nToRead = Math.min(len, buffer.length);
            int nRead = istr.read(buffer, 0, nToRead);

            if (nRead < 0)
            {
               ep.closeForce();
               throw new EOFException();
            }

            len -= nRead;
         }
      }

      return ep;
   }

   int getHttpVersion()
   {
      return httpVer;
   }

   public InetAddress getInetAddress()
   {
      if (isClosed())
         throw new IllegalStateException();

      try
      {
         // The target name is resolved on every call. If that fails, the proxy address is returned
         // instead.
         return InetAddress.getByName(targetHost);
      }
      catch (Throwable t)
      {
         return getProxyAddress();
      }
   }

   public int getPort()
   {
      if (isClosed())
         throw new IllegalStateException();

      return targetPort;
   }

   public InetAddress getProxyAddress()
   {
      if (isClosed())
         throw new IllegalStateException();

      return proxyAddr;
   }

   public int getProxyPort()
   {
      if (isClosed())
         throw new IllegalStateException();

      return proxyPort;
   }

   public InetAddress getLocalAddress()
   {
      if (isClosed())
         throw new IllegalStateException();

      return localAddr;
   }

   public int getLocalPort()
   {
      if (isClosed())
         throw new IllegalStateException();

      return localPort;
   }

   public InputStream getInputStream()
   {
      synchronized (this)
      {
         // The stream is created once, lazily, under the monitor, and every later call returns the
         // same PushbackInputStream, which allows up to 64 bytes to be pushed back. Once created
         // it is returned even after close. Before then, any mode other than HALF or FULL throws.
         if (istr == null)
         {
            switch (mode)
            {
               case HttpEndpointModes.HALF:
                  istr = new QueuedInputStream(inBuf);
                  break;

               case HttpEndpointModes.FULL:
                  istr = new ConnectionInputStream(this, this);
                  break;

               default:
                  throw new IllegalStateException("Invalid endpoint mode " +
                     mode);
            }
            userIstr = new PushbackInputStream(istr, 64);
         }
      }
      return userIstr;
   }

   public OutputStream getOutputStream()
   {
      synchronized (this)
      {
         // Created once, lazily, like the input stream, and with the same mode rule.
         if (ostr == null)
         {
            switch (mode)
            {
               case HttpEndpointModes.HALF:
                  ostr = new QueuedOutputStream(outBuf);
                  break;

               case HttpEndpointModes.FULL:
                  ostr = new ConnectionOutputStream(this);
                  break;

               default:
                  throw new IllegalStateException("Invalid endpoint mode " + mode);
            }
         }
      }
      return ostr;
   }

   /*
    * The following methods can affect the endpoint options. These require
    * special consideration.
    */
   public void setTcpNoDelay(boolean on)
   {
      // Options set here are kept in opts and applied to each data connection's endpoint while it
      // is attached in full duplex. In half duplex only the timeout takes effect, through inBuf.
      opts.setTcpNoDelay(on);
   }

   public boolean getTcpNoDelay()
   {
      return opts.getTcpNoDelay();
   }

   public void setSoLinger(boolean on, int linger)
   {
      opts.setSoLinger(on, linger);
   }

   public int getSoLinger()
      throws SocketException
   {
      return opts.getSoLinger();
   }

   public void setSoTimeout(int timeout)
      throws SocketException
   {
      opts.setSoTimeout(timeout);
      if (inBuf != null)
         inBuf.setReadTimeout(timeout);
   }

   public int getSoTimeout()
      throws SocketException
   {
      return opts.getSoTimeout();
   }

   public void close()
      throws IOException
   {
      HttpConnection rc, wc;

      synchronized (this)
      {
         if (bothConn != null)
            bothConn.close();

         rc = readConn;
         wc = writeConn;

         if (inBuf != null)
            inBuf.close();

         if (outBuf != null)
            outBuf.close();

         bothConn = null;
         readConn = null;
         writeConn = null;
         inBuf = null;
         outBuf = null;
         // From here on the getters throw IllegalStateException.
         mode = HttpEndpointModes.CLOSE;
      }

      // Each channel is closed, then detached, so a thread blocked in readAttach or writeAttach
      // wakes, restores that connection's options and ends its loop without sending another
      // request. This is done outside the monitor, which an attaching thread or a reader asks for
      // while it holds the read or write lock.
      if (rc != null)
      {
         rc.close();
         readDetach(rc, "Connection closed");
      }
      if (wc != null)
      {
         wc.close();
         writeDetach(wc, "Connection closed");
      }

      // The hangup opens a fresh connection outside the monitor and runs on every call to close,
      // not only the first. Its failure reaches the caller of close, while closeForce discards it.
      sendHangup();
   }

   public void closeForce()
   {
      try
      {
         close();
      }
      catch (IOException ex)
      {
      }
   }

   public boolean isClosed()
   {
      synchronized (this)
      {
         return mode == HttpEndpointModes.CLOSE;
      }
   }

   public boolean isConnected()
   {
      synchronized (this)
      {
         // Any mode other than NONE and FAIL counts as connected, CLOSE included.
         return mode != HttpEndpointModes.NONE &&
            mode != HttpEndpointModes.FAIL;
      }
   }

   public boolean isFullDuplex()
   {
      synchronized (this)
      {
         return mode == HttpEndpointModes.FULL;
      }
   }

   public Socket getSocket()
   {
      return ProxySocket.getInstance(this);
   }

   public void setSendBufferSize(int size)
      throws SocketException
   {
   }

   /**
    * Buffer sizes are not configurable. Sets are ignored and -1 is reported.
    */
   public int getSendBufferSize()
      throws SocketException
   {
      return -1;
   }

   public void setRecvBufferSize(int size)
      throws SocketException
   {
   }

   public int getRecvBufferSize()
      throws SocketException
   {
      return -1;
   }

   /**
    * Requests the server hang up all data connections associated with the
    * current endpoint.
    *
    * @exception IOException if an error occurs while closing the other side of
    * the Endpoint.
    */
   private void sendHangup()
      throws IOException
   {
      Endpoint ep = EndpointCaller.direct(proxyAddr, proxyPort);
      DataInputStream istr = new DataInputStream(ep.getInputStream());
      DataOutputStream ostr = new DataOutputStream(ep.getOutputStream());

      /* Send the hangup request to the server */
      NetHttpRequest req = new NetHttpRequest(targetHost, targetPort,
         0, NetHttpRequest.REQ_CLOSE, session, nextSequenceNo(),
         DiffieHellman.getKeyLength(), true, httpVer);

      // The hangup waits at most 2 seconds for the reply and lingers up to 5 seconds on close. The
      // reply is parsed only to consume it. The body is the key derived from the request path,
      // getKeyLength() bytes long, and the request takes a fresh sequence number.
      try
      {
         ep.setSoTimeout(2000);
         ep.setSoLinger(true, 5);
         proxy.authenticate(req);
         req.send(ostr);
         ostr.write(auth.getKey(req.getPath()));
         new NetHttpResponse(istr);
      }
      finally
      {
         ep.closeForce();
      }
   }

   /**
    * Get the object which should be used for locking read operations.
    *
    * @return the object used for locking all read operations on this endpoint.
    */
   public Object getReadLock()
   {
      return readLock;
   }

   /**
    * Get the object which should be used for locking write operations.
    *
    * @return the object used for locking all write operations on this endpoint.
    */
   public Object getWriteLock()
   {
      return writeLock;
   }

   /**
    * Get the currently attached read connection.
    *
    * @return the current read or both connection used for data by this
    * endpoint.
    */
   public HttpConnection getReadConnection()
   {
      return readAttached;
   }

   /**
    * Get the currently attached write connection.
    *
    * @return the write connection or both used for data by this endpoint.
    */
   public HttpConnection getWriteConnection()
   {
      return writeAttached;
   }

   /**
    * Attach an incoming data connection. This method synchronizes on the
    * object returned by {@link #getReadLock}.
    *
    * @param c the connection to attach.
    * @exception IllegalStateException if another read connection is already
    * attached.
    */
   public void readAttach(HttpConnection c)
   {
      Endpoint ep = c.getEndpoint();
      synchronized (readLock)
      {
         if (readAttached != null)
            throw new IllegalStateException();

         readAttached = c;

         switch (mode)
         {
            case HttpEndpointModes.HALF:
               try
               {
                  // In half duplex this copies what c.available() reports into inBuf, in chunks of
                  // at most 4096 bytes, on the calling thread, then detaches. Read failures and
                  // EOF are posted to inBuf so the user's reader sees them, while a failed write
                  // into inBuf is only logged.
                  for (int len = c.available(); len > 0;)
                  {
                     int n;

                     n = Math.min(len, copyBuf.length);

                     try
                     {
                        n = c.read(copyBuf, 0, n, 0);
                     }
                     catch (IOException ex)
                     {
                        inBuf.post(ex);
                        readDetach(c, "Exception " + ex + " in call to read.");
                        return;
                     }

                     if (n < 0)
                     {
                        if (inBuf != null)
                           inBuf.post(new EOFException());

                        readDetach(c, "EOF returned by call to read.");
                        return;
                     }

                     try
                     {
                        inBuf.write(copyBuf, 0, n);
                        len -= n;
                     }
                     catch (IOException ex)
                     {
                        Debug.exception(this, "readAttach", ex, true);
                        readDetach(c, "Exception " + ex + " in call to write.");
                        return;
                     }
                  }

                  /*
                   * If the connection is still attached, we must detach it.
                   */
                  if (readAttached != null)
                     readDetach(c, "read complete");
               }
               catch (IOException ex)
               {
                  inBuf.post(ex);
                  readDetach(c, "Exception " + ex + " in call to available.");
                  return;
               }
               break;

            case HttpEndpointModes.FULL:
               // In full duplex the connection's own options are saved in readOpts and the user's
               // options are applied. The saved ones are restored when the wait ends.
               if (!saveOptions(ep, readOpts, opts))
               {
                  readDetach(c, "Unable to set endpoint options.");
                  return;
               }

               // The input stream is created, if not already, before waiters on readLock are
               // woken.
               getInputStream();

               /* Attach, and wait until detached. */
               readLock.notifyAll();

               // wait releases readLock, so readers can use the connection while this thread
               // blocks until readDetach clears readAttached. An interrupt detaches the connection
               // instead of resuming the wait.
               while (readAttached != null)
               {
                  try
                  {
                     readLock.wait();
                  }
                  catch (InterruptedException ex)
                  {
                     readDetach(c, "Interrupted while waiting for " + c);
                  }
               }

               /* Detached - reset user endpoint params. */
               restoreOptions(ep, readOpts);
               break;

            default:
               // Any other mode, such as before init finishes or after close, refuses the
               // connection at once.
               readDetach(c, "Invalid state for data transfer.");
         }
      }
   }

   /**
    * Attach an outgoing data connection. This method synchronizes on the
    * object returned by {@link #getWriteLock}.
    *
    * @param c the connection to attach.
    * @exception IllegalStateException if another write connection is already
    * attached.
    */
   public void writeAttach(HttpConnection c)
   {
      Endpoint ep = c.getEndpoint();
      synchronized (writeLock)
      {
         if (writeAttached != null)
            throw new IllegalStateException();

         writeAttached = c;

         switch (mode)
         {
            case HttpEndpointModes.HALF:
               try
               {
                  // In half duplex this moves queued user output from outBuf to c, limited to what
                  // c.available() reports, in chunks of at most 4096 bytes. Failures and EOF are
                  // posted to outBuf so the user's writer sees them.
                  for (int len = c.available(); len > 0;)
                  {
                     int n;

                     n = Math.min(len, copyBuf.length);

                     try
                     {
                        n = outBuf.read(copyBuf, 0, n);
                     }
                     catch (IOException ex)
                     {
                        Debug.exception(this, "writeAttach", ex, true);
                        writeDetach(c, "Exception " + ex + " during call to read.");
                        return;
                     }

                     if (n < 0)
                     {
                        outBuf.post(new EOFException());
                        writeDetach(c, "EOF Returned by read.");
                        return;
                     }

                     try
                     {
                        c.write(copyBuf, 0, n);
                        len -= n;
                     }
                     catch (IOException ex)
                     {
                        outBuf.post(ex);
                        writeDetach(c, "Exception " + ex + " during call to write.");
                        return;
                     }
                  }

                  /*
                   * If the connection is still attached, we must detach it.
                   */
                  if (writeAttached != null)
                     writeDetach(c, "write complete");
               }
               catch (IOException ex)
               {
                  outBuf.post(ex);
                  writeDetach(c, "Exception " + ex + " during call to available.");
                  return;
               }
               break;

            case HttpEndpointModes.FULL:
               // The same option swap as on the read side, saved in writeOpts.
               if (!saveOptions(ep, writeOpts, opts))
               {
                  writeDetach(c, "Unable to set endpoint options.");
                  return;
               }

               getOutputStream();

               /* Attach, and wait until detached. */
               writeLock.notifyAll();

               while (writeAttached != null)
               {
                  try
                  {
                     writeLock.wait();
                  }
                  catch (InterruptedException ex)
                  {
                     writeDetach(c, "Interrupted while waiting for " + c);
                  }
               }

               /* Detached - reset user endpoint params. */
               restoreOptions(ep, writeOpts);
               break;

            default:
               writeDetach(c, "Invalid state for data transfer.");
         }
      }
   }

   /**
    * Detach a read connection from this Endpoint.
    *
    * @param c the connection to detach.
    * @param why the reason for detaching the connection - used for debugging.
    */
   public void readDetach(HttpConnection c, String why)
   {
      synchronized (readLock)
      {
         // A connection that is no longer current is ignored, so late or repeated detaches are
         // harmless. notifyAll wakes the attach thread and any other waiters on the lock.
         if (c == readAttached)
         {
            if (NetDebug.HTTP.show())
               Debug.message(this, "detach", "Detached read connection " + c + ": " + why);

            readAttached = null;
            readLock.notifyAll();
         }
      }
   }

   /**
    * Detach a write connection from this Endpoint.
    *
    * @param c the connection to detach.
    * @param why the reason for detaching the connection - used for debugging.
    */
   public void writeDetach(HttpConnection c, String why)
   {
      synchronized (writeLock)
      {
         if (c == writeAttached)
         {
            if (NetDebug.HTTP.show())
               Debug.message(this, "detach", "Detached write connection " + c + ": " + why);

            writeAttached = null;
            writeLock.notifyAll();
         }
      }
   }

   /**
    * Return the number of bytes waiting in the outgoing buffer.
    *
    * @return The number of waiting bytes if this is operating in half-duplex
    * mode, <code>0</code> otherwise.
    */
   public int writeAvailable()
   {
      // 0 in full duplex and after close, since outBuf is null then.
      if (outBuf == null)
         return 0;

      return outBuf.nBytesReadable();
   }

   /**
    * Post the specified exception to the buffer matching the given connection
    * and close this endpoint.
    *
    * @param c the connection on which to post the exception.
    * @param ex the exception to send to the connection.
    */
   public void postException(HttpConnection c, IOException ex)
   {
      // Any connection other than the current writer, including an unattached one, posts to the
      // input side. The exception is posted before closeForce clears the buffers.
      if (c == writeAttached)
      {
         if (outBuf != null)
            outBuf.post(ex);
      }
      else
      {
         if (inBuf != null)
            inBuf.post(ex);
      }
      closeForce();
   }

   /**
    * Save the current endpoint options in ep into from, then set ep to use
    * endpoint options as set in to.
    *
    * @param ep the endpoint containing the current user options set.
    * @param from the object to save the current options to.
    * @param to the data connection options to set on ep.
    * @return <code>true</code> if the options were successfully saved.
    */
   public boolean saveOptions(Endpoint ep, EndpointOptions from,
    EndpointOptions to)
   {
      try
      {
         // from receives ep's current options before to is applied. If applying fails, false is
         // returned with from already filled.
         from.get(ep);
         to.set(ep);
         return true;
      }
      catch (IOException ex)
      {
         return false;
      }
   }

   /**
    * Restore the endpoint ep's options from the information contained in opt.
    *
    * @param ep the endpoint to set the options on.
    * @param opt the endpoint options to set on the endpoint.
    * @return <code>true</code> if the endpoint's options were successfully set.
    */
   public boolean restoreOptions(Endpoint ep, EndpointOptions opt)
   {
      try
      {
         opt.set(ep);
         return true;
      }
      catch (IOException ex)
      {
         return false;
      }
   }

   /**
    * Get the session ID shared between the endpoint and all connections.
    *
    * @return the current session ID.
    */
   int getSessionID()
   {
      return session;
   }

   /**
    * Remove the given AltCaller instance from the callers list.
    *
    * @param alt the AltCaller instance used to establish an alternate port
    * connection.
    */
   void altFailed(HttpAltCaller alt)
   {
      synchronized (this)
      {
         // Removal keeps a failed caller out of the abort loop. A caller already removed logs
         // nothing.
         if (callers.remove(alt))
         {
            if (NetDebug.HTTP.show())
               Debug.message(this, "altFailed", "AltCaller " + alt.getPort() + " failed");
         }
      }
   }

   /**
    * Use the connection established by the given AltCaller as the read data
    * channel if none has been set yet, and abort all other pending callers.
    * Otherwise the given caller is aborted.
    *
    * @param alt the AltCaller instance used to establish an alternate port
    * connection.
    * @param ep the endpoint connected to the server.
    * @param istr the stream from the server.
    * @param ostr the stream to the server.
    * @param proxy the proxy authenticator information used in communicating with
    * the server.
    */
   void altConnected(HttpAltCaller alt, Endpoint ep, DataInputStream istr,
    DataOutputStream ostr, ProxyAuthenticator proxy)
   {
      synchronized (this)
      {
         // The first caller to connect becomes the read channel, and every caller still pending is
         // aborted. Callers arriving later are aborted themselves, and their connection closed.
         // notifyAll ends the wait in init.
         if (readConn == null)
         {
            callers.remove(alt);

            readConn = new HttpClientConnection(ep, istr, ostr, proxy,
               targetHost, alt.getPort(), session, auth, this, this,
               HttpConnection.FULL_DUPLEX_READ, httpVer);

            /* Close any pending attempts before they succeed. */
            abortCallers();
            notifyAll();
         }
         else
         {
            alt.abort();
            ep.closeForce();
         }
      }
   }

   /**
    * Get the next available HTTP request sequence number. This will increment
    * the last sequence number provided for this endpoint.
    *
    * @return the next available sequence number.
    */
   public synchronized int nextSequenceNo()
   {
      // Sequence numbers start at 1 and are shared by every request this endpoint issues, the
      // hangup included.
      return sequence++;
   }
}
