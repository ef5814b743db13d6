/*
 * Writes bytes into whichever connection the handler currently has attached for writing. The
 * handler's write lock is held for the whole array, so arrays from different threads go out one
 * after another. Each time no connection is attached, the write waits up to MAX_ATTACH_WAIT for
 * one, and throws if the handler closes. It loops until the connection has accepted all len bytes.
 */
package com.dormelio.net.http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;

public class ConnectionOutputStream extends OutputStream {
  private byte[] buf = new byte[1];

  private HttpDataHandler handler = null;

  private static final long MAX_ATTACH_WAIT = 30000;

  public ConnectionOutputStream(HttpDataHandler handler) {
    this.handler = handler;
  }

  public void write(int b) throws IOException {
    // buf is shared, so it is filled under the write lock that the array write then holds too.
    synchronized (handler.getWriteLock()) {
      buf[0] = (byte)b;
      write(buf, 0, 1);
    }
  }

  public void write(byte[] buffer, int off, int len) throws IOException {
    int nWritten, total = len;
    HttpConnection connection;
    Object lock;
    long delay, limit;

    lock = handler.getWriteLock();

    // Checked before taking the lock, and again after every wait for a connection.
    if (handler.isClosed())
      throw new SocketException("Connection closed.");

    synchronized (lock) {
      while (len > 0) {
        // -1 means no wait has started yet, so each gap with no connection gets a fresh 30000 ms
        // window.
        limit = -1;

        while ((handler.getWriteConnection() == null)
                   && (!handler.isClosed())) {
          long now = System.currentTimeMillis();

          if (limit < 0)
            limit = now + MAX_ATTACH_WAIT;

          delay = limit - now;

          if (delay <= 0)
            throw new InterruptedIOException();

          try {
            lock.wait(delay);
          } catch (InterruptedException ex) {
            throw new InterruptedIOException();
          }
        }

        if (handler.isClosed())
          throw new SocketException("Connection closed.");

        connection = handler.getWriteConnection();

        // The connection may accept only part of the bytes; a count of 0 or less leaves off and
        // len as they were and tries again.
        nWritten = connection.write(buffer, off, len);

        if (nWritten > 0) {
          off += nWritten;
          len -= nWritten;
        }
      }
    }
  }
}
