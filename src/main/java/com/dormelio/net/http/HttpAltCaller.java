/*
 * Opens one extra connection for an existing HttpEndpoint session on its own thread. It connects,
 * possibly through a proxy, sends a REQ_JOIN request with the primary's session ID and next
 * sequence number, and writes JOIN_PREFIX. It then waits until another thread calls authenticate,
 * which supplies the key, or abort. Once the key is written it reads the HTTP response and an int
 * session ID. On success it hands the endpoint and streams to primary.altConnected; any failure
 * calls altFailed and force-closes the endpoint.
 */
package com.dormelio.net.http;

import com.dormelio.compatibility.CThread;
import com.dormelio.net.Endpoint;
import com.dormelio.net.httpCommon.NetHttpRequest;
import com.dormelio.net.httpCommon.NetHttpResponse;
import com.dormelio.net.httpCommon.ProxyAuthenticator;
import com.dormelio.util.crypto.DiffieHellman;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

public class HttpAltCaller extends CThread {
  /**
   * Socket timeout in milliseconds, used only during the join handshake; it is set to 0 once the
   * join succeeds.
   */
  private static final int SETUP_TIMEOUT = 15000;
  private static final byte[] JOIN_PREFIX = {106, 111, 105, 110};

  private InetAddress proxyAddr;
  private int proxyPort;
  private String target;
  private int port;
  private HttpEndpoint primary;
  private Endpoint ep = null;
  private DataInputStream istr = null;
  private DataOutputStream ostr = null;
  private NetHttpRequest req = null;
  private byte[] key = null;
  private boolean aborted = false;
  private ProxyAuthenticator proxy = new ProxyAuthenticator();

  public HttpAltCaller(
      String target, 
      int port, 
      InetAddress proxyAddr, 
      int proxyPort, 
      DiffieHellman auth,
      HttpEndpoint primary) {
    this.target = target;
    this.port = port;
    this.proxyAddr = proxyAddr;
    this.proxyPort = proxyPort;
    this.primary = primary;

    // The length argument is the 4-byte JOIN_PREFIX plus the key, which are exactly the bytes
    // written after the request.
    req = new NetHttpRequest(
          target,
          port,
          0,
          NetHttpRequest.REQ_JOIN,
          primary.getSessionID(),
          primary.nextSequenceNo(),
          DiffieHellman.getKeyLength() + 4,
          false,
          primary.getHttpVersion());
  }

  public int getPort() {
    return port;
  }

  public void authenticate(DiffieHellman auth) {
    synchronized (this) {
      // The key is derived from this request's path; notifyAll wakes run() if it is already
      // waiting.
      key = auth.getKey(req.getPath());

      notifyAll();
    }
  }

  public void abort() {
    synchronized (this) {
      aborted = true;

      notifyAll();
    }
  }

  public void run() {
    try {
      ep = primary.connect(target, port, proxyAddr, proxyPort, proxy);
      ep.setSoTimeout(SETUP_TIMEOUT);
      istr = new DataInputStream(ep.getInputStream());
      ostr = new DataOutputStream(ep.getOutputStream());

      proxy.authenticate(req);
      req.send(ostr);

      ostr.write(JOIN_PREFIX);

      synchronized (this) {
        // The loop handles authenticate or abort arriving before run() gets here. Exceptions from
        // wait are ignored, so an interrupt does not end the wait.
        while (key == null && !aborted) {
          try {
            wait();
          } catch (Exception ignored) {
          }
        }

        if (aborted) {
          primary.altFailed(this);
          close();

          return;
        }

        ostr.write(key);
      }

      NetHttpResponse resp = new NetHttpResponse(istr);
      proxy.checkResponse(resp);

      if (resp.getCode() != 200) {
        primary.altFailed(this);
        close();

        return;
      }

      int id = istr.readInt();

      // A session ID that differs from the primary's fails the join.
      if (id != primary.getSessionID()) {
        primary.altFailed(this);
        close();

        return;
      }

      // 0 removes the setup timeout for the connection's ongoing use.
      ep.setSoTimeout(0);

      primary.altConnected(this, ep, istr, ostr, proxy);
    } catch (IOException ex) {
      primary.altFailed(this);
      close();
    }
  }

  private void close() {
    // ep stays null if primary.connect threw.
    if (ep != null)
      ep.closeForce();
  }
  
}
