/*
 * Inspects the first bytes of a newly accepted async connection to decide whether to serve it as
 * HTTP. Tester reads up to LTAG.length bytes under REQ_TIMEOUT, and each byte must equal the LTAG
 * or UTAG byte at the same position. If all of them match, the bytes are pushed back with unread,
 * the saved timeout is restored, and an AsyncHttpServerConnection takes the endpoint. If a byte
 * does not match or the read times out, the endpoint passes to nextHandler. With no next handler,
 * a mismatch closes the endpoint and a timeout is reported to the listener.
 */
package com.dormelio.net.http;

import com.dormelio.net.AsyncConnectionHandler;
import com.dormelio.net.AsyncConnectionListener;
import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncIOAdapter;
import com.dormelio.net.AsyncIORequest;

import java.io.IOException;
import java.io.InterruptedIOException;

public class HttpAsyncConnectionHandler implements AsyncConnectionHandler {
  private static final byte[] LTAG = {112, 111, 115, 116, 32};
  private static final byte[] UTAG = {80, 79, 83, 84, 32};
  private static final int REQ_TIMEOUT = 5000;

  /**
   * Next handler in the chain, set through setNext.
   */
  AsyncConnectionHandler nextHandler = null;

  class Tester extends AsyncIOAdapter {
    AsyncEndpoint endpoint;
    AsyncConnectionListener listener;
    /**
     * off counts bytes matched so far and len the bytes still needed, so off plus len stays
     * LTAG.length while matching.
     */
    int off = 0;
    int len = LTAG.length;
    int savedTimeout;
    byte[] buffer = new byte[len];

    public Tester(AsyncEndpoint ep, AsyncConnectionListener lst) {
      endpoint = ep;
      listener = lst;

      try {
        savedTimeout = endpoint.getTimeout();
        endpoint.setTimeout(REQ_TIMEOUT);

        // A positive count is handled here at once; otherwise matching continues only when a
        // completion reaches readComplete.
        int n = endpoint.beginRead(buffer, off, len, this);

        while ((n > 0) && check(n)) {
          if (len == 0) {
              ep.unread(buffer, 0, off);
              endpoint.setTimeout(savedTimeout);

              new AsyncHttpServerConnection(endpoint, listener);
              break;
          } else
            n = endpoint.beginRead(buffer, off, len, this);
        }
      } catch (IOException iox) {
        listener.asyncException(endpoint, iox);
      }
    }

    public void readComplete(AsyncIORequest req) {
      int n;

      try {
        n = req.finishRequest();

        while ((n > 0) && check(n)) {
          if (len == 0) {
            endpoint.unread(buffer, 0, off);
            endpoint.setTimeout(savedTimeout);
            new AsyncHttpServerConnection(endpoint, listener);
            break;
          } else
            n = endpoint.beginRead(buffer, off, len, this);
        }
      } catch (InterruptedIOException iiox) {
        // A client that sends too little before REQ_TIMEOUT is handed on with whatever bytes
        // arrived pushed back.
        endpoint.unread(buffer, 0, off);
        endpoint.setTimeout(savedTimeout);

        if (nextHandler != null)
          nextHandler.process(endpoint, listener);
        else
          listener.asyncException(endpoint, iiox);
      } catch (IOException iox) {
        listener.asyncException(endpoint, iox);
      }
    }

    // Matches the newly read bytes against the "post " / "POST " prefix;
    // on a mismatch the bytes are pushed back and the next handler takes over.
    public boolean check(int n) {
      for (int i = 0; i < n; i++) {
        // New bytes were read into position off, and off advances on each match, so buffer[off] is
        // the next unchecked byte.
        char c = (char)buffer[off];

        if (c != LTAG[off] && c != UTAG[off]) {
          // Widens off so unread returns every byte read, not just the matched ones; with off 0
          // and n 5, a mismatch at i 2 gives off 2 plus 3, which is 5.
          off += (n - i);
          endpoint.setTimeout(savedTimeout);
          endpoint.unread(buffer, 0, off);

          if (nextHandler != null)
            nextHandler.process(endpoint, listener);
          else
            endpoint.beginClose(null);

          return false;
        }

        off++;
        len--;
      }

      return true;
    }
  }

  public boolean isUniversal() {
    return false;
  }

  public void process(AsyncEndpoint aep, AsyncConnectionListener lst) {
    // Tester does all its work in its constructor and callbacks, so the instance is not stored.
    new Tester(aep, lst);
  }

  public void setNext(AsyncConnectionHandler next) {
    nextHandler = next;
  }
  
}
