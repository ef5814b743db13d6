/*
 * Reads bytes from whichever connection the handler currently has attached for reading, and
 * follows the endpoint's socket timeout. The single-byte read goes through the array read. The
 * array read takes the handler's read lock and waits until a read connection is attached or the
 * handler closes. It then reads from that connection outside the lock, passing on the time that
 * remains. It repeats until some bytes arrive or the timeout runs out.
 */
package com.dormelio.net.http;

import com.dormelio.net.Endpoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;

public class ConnectionInputStream extends InputStream {
  private Endpoint endpoint = null;
  /**
   * One-byte scratch array used by the single-byte read().
   */
  private byte[] buf = new byte[1];

  private HttpDataHandler handler = null;

  /**
   * Longest wait, in milliseconds, for a read connection to attach when the socket timeout is 0.
   */
  private static final long MAX_ATTACH_WAIT = 30000;

  public ConnectionInputStream(Endpoint ep, HttpDataHandler handler) {
    endpoint = ep;
    this.handler = handler;
  }

  public int read() throws IOException {
    int nread;

    nread = read(buf, 0, 1);

    // Zero or a negative count from the array read is reported as end of stream.
    if (nread <= 0)
      return -1;

    return buf[0] & 0xFF;
  }

  public int read(byte[] buffer, int off, int len) throws IOException {
    HttpConnection connection;
    long timeoutAt = 0, attachLimit = 0, now = 0, delay;
    Object lock;
    int timeout, nRead = 0;

    if (handler.isClosed())
      throw new SocketException("Connection closed.");

    // 0 means no socket timeout, so the outer loop runs until a read returns a non-zero count.
    timeout = endpoint.getSoTimeout();

    if (timeout > 0) {
      now = System.currentTimeMillis();
      timeoutAt = now + timeout;
    }

    while (((timeout == 0) || (now < timeoutAt)) && (nRead == 0)) {
      lock = handler.getReadLock();

      synchronized (lock) {
        while ((handler.getReadConnection() == null)
                   && (!handler.isClosed())) {
          try {
            // now is still 0 only when there is no socket timeout and nothing has been waited
            // for yet. In that case the wait for a connection is capped at MAX_ATTACH_WAIT.
            if (now == 0) {
              // With timeout 0, starting at time T gives attachLimit T+30000, so after a 10000 ms
              // wait the next delay is 20000 ms.
              now = System.currentTimeMillis();
              attachLimit = now + MAX_ATTACH_WAIT;
            }

            if (timeout == 0)
              delay = attachLimit - now;
            else
              delay = timeoutAt - now;

            if (delay <= 0)
              throw new InterruptedIOException();

            lock.wait(delay);
            now = System.currentTimeMillis();
          } catch (InterruptedException ex) {
            throw new InterruptedIOException();
          }
        }

        if (handler.isClosed())
          throw new SocketException("Connection closed.");

        // The connection is captured under the lock, but the read below runs after the lock is
        // released, so the read lock is not held while reading.
        connection = handler.getReadConnection();
      }

      if (timeout > 0) {
        // The remaining time is passed to the connection; refreshing now lets the loop condition
        // stop once timeoutAt passes.
        nRead = connection.read(buffer, off, len, (int)(timeoutAt - now));
        now = System.currentTimeMillis();
      } else
        nRead = connection.read(buffer, off, len, 0);
    }

    return nRead;
  }
}
