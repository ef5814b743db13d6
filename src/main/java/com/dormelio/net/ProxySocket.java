/*
 * Presents an Endpoint as a java.net.Socket so code that needs a Socket can use it. Instances come
 * only from getInstance, because the constructor is private and passes a null SocketImpl to the
 * Socket base. Each overridden method forwards to the wrapped Endpoint, so closing, addresses,
 * streams and socket options act on that Endpoint. For a ProxyEndpoint, getInputStream returns its
 * cached PushbackInputStream, so bytes pushed back there are also read through this socket.
 */
package com.dormelio.net;

import com.dormelio.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;

/**
 * Wraps an {@link Endpoint Endpoint} as a Socket.  This class allows use of
 * the {@link Endpoint Endpoint} where a Socket is required.
 */
public class ProxySocket extends Socket {
    private Endpoint actual = null;

    private ProxySocket(Endpoint ep)
            throws SocketException {
        super((SocketImpl) null);
        actual = ep;
    }

    /**
     * If the constructor throws, the exception is logged and null is returned, so callers such as
     * ProxyEndpoint.getSocket can receive null.
     */
    public static Socket getInstance(Endpoint ep) {
        try {
            return new ProxySocket(ep);
        } catch (IOException ex) {
            Debug.exception(ProxySocket.class, "getInstance", ex, true);

            return null;
        }
    }

    /**
     * Closing this socket closes the wrapped Endpoint itself, not just this wrapper.
     */
    public void close()
            throws IOException {
        actual.close();
    }

    public boolean isClosed() {
        return actual.isClosed();
    }

    public boolean isConnected() {
        return actual.isConnected();
    }

    public InetAddress getInetAddress() {
        return actual.getInetAddress();
    }

    public int getPort() {
        return actual.getPort();
    }

    public InetAddress getLocalAddress() {
        return actual.getLocalAddress();
    }

    public int getLocalPort() {
        return actual.getLocalPort();
    }

    public InputStream getInputStream()
            throws IOException {
        return actual.getInputStream();
    }

    public OutputStream getOutputStream()
            throws IOException {
        return actual.getOutputStream();
    }

    public void setTcpNoDelay(boolean on)
            throws SocketException {
        actual.setTcpNoDelay(on);
    }

    public boolean getTcpNoDelay()
            throws SocketException {
        return actual.getTcpNoDelay();
    }

    public void setSoLinger(boolean on, int tm)
            throws SocketException {
        actual.setSoLinger(on, tm);
    }

    public int getSoLinger()
            throws SocketException {
        return actual.getSoLinger();
    }

    public void setSoTimeout(int tm)
            throws SocketException {
        actual.setSoTimeout(tm);
    }

    public int getSoTimeout()
            throws SocketException {
        return actual.getSoTimeout();
    }
}
