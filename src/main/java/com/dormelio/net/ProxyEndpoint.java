package com.dormelio.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Implementation of an {@link Endpoint Endpoint} for exchanging data through
 * a {@link java.net.Socket Socket}.
 */
public class ProxyEndpoint extends AbstractEndpoint implements Endpoint {
    private Socket real = null;
    /**
     * This guards the closed flag.
     */
    protected Object lock = new Object();
    private boolean closed = false;
    private boolean fullDuplex = true;
    private InetAddress proxyAddr = null;
    private int proxyPort = 0;
    private InputStream istr = null;
    /**
     * This reflective lookup is cached for all instances. Once it fails, every ProxyEndpoint falls
     * back to !isClosed().
     */
    private static boolean isConnectedAvailable = true;
    private static Method isConnectedMethod = null;
    private static Class[] emptySig = new Class[0];
    private static Object[] emptyArgs = new Object[0];

    public ProxyEndpoint(Socket actual) {
        real = actual;
    }

    public InetAddress getInetAddress() {
        return real.getInetAddress();
    }

    public int getPort() {
        return real.getPort();
    }

    public InetAddress getProxyAddress() {
        return proxyAddr;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    protected void setProxy(InetAddress addr, int port) {
        proxyAddr = addr;
        proxyPort = port;
    }

    public InetAddress getLocalAddress() {
        return real.getLocalAddress();
    }

    public int getLocalPort() {
        return real.getLocalPort();
    }

    /**
     * The stream is wrapped once, with 64 bytes of pushback, so isSecureCaller() can unread what
     * it peeked. All callers share this instance so pushed-back bytes are not lost. The method is
     * synchronized so two threads cannot create separate wrappers.
     */
    public synchronized InputStream getInputStream()
            throws IOException {
        if (istr == null) {
            istr = real.getInputStream();
            istr = new PushbackInputStream(istr, 64);
        }

        return istr;
    }

    public OutputStream getOutputStream()
            throws IOException {
        return real.getOutputStream();
    }

    public void setTcpNoDelay(boolean on)
            throws SocketException {
        real.setTcpNoDelay(on);
    }

    public boolean getTcpNoDelay()
            throws SocketException {
        return real.getTcpNoDelay();
    }

    public void setSoLinger(boolean on, int linger)
            throws SocketException {
        real.setSoLinger(on, linger);
    }

    public int getSoLinger()
            throws SocketException {
        return real.getSoLinger();
    }

    public void setSoTimeout(int timeout)
            throws SocketException {
        real.setSoTimeout(timeout);
    }

    public int getSoTimeout()
            throws SocketException {
        return real.getSoTimeout();
    }

    /**
     * Repeated calls do nothing. closed is set only after the socket closes without error.
     */
    public void close()
            throws IOException {
        synchronized (lock) {
            if (isClosed()) {
                return;
            }

            real.close();
            closed = true;
        }
    }

    /**
     * Closes the Endpoint, marking it closed even if the underlying close
     * fails.
     */
    public void closeForce() {
        try {
            close();
        } catch (IOException ex) {
            // The endpoint counts as closed even when closing the socket threw.
            synchronized (lock) {
                closed = true;
            }
        }
    }

    /**
     * Determines whether the {@link Endpoint Endpoint} has been closed.
     *
     * @return   <b>true</b> if the socket has been closed
     */
    public boolean isClosed() {
        synchronized (lock) {
            return closed;
        }
    }

    /**
     * Determines whether the {@link Endpoint Endpoint} is currently connected.
     * This is tested by calling Socket.isConnected() through reflection. If
     * reflection fails, the Endpoint counts as connected while it is not
     * closed.
     *
     * @return  <b>true</b> if the Endpoint is connected
     */
    public boolean isConnected() {
        if (!isConnectedAvailable) {
            return !isClosed();
        } else if (isConnectedMethod == null) {
            try {
                // The method is looked up by reflection so this class still works where Socket has
                // no isConnected method.
                isConnectedMethod = Socket.class.getMethod("isConnected", emptySig);
            } catch (NoSuchMethodException ex) {
                isConnectedAvailable = false;

                return !isClosed();
            }
        }

        try {
            Boolean ic = (Boolean) isConnectedMethod.invoke(real, emptyArgs);

            return ic.booleanValue();
        } catch (Exception ex) {
            // Any invocation failure disables the reflective path for all endpoints from then on.
            isConnectedMethod = null;
            isConnectedAvailable = false;

            return !isClosed();
        }
    }

    public boolean isFullDuplex() {
        return fullDuplex;
    }

    public void setFullDuplex(boolean full) {
        fullDuplex = full;
    }

    public void setSendBufferSize(int size)
            throws SocketException {
        SocketUtil.setSendBufferSize(real, size);
    }

    public int getSendBufferSize()
            throws SocketException {
        return SocketUtil.getSendBufferSize(real);
    }

    public void setRecvBufferSize(int size)
            throws SocketException {
        SocketUtil.setRecvBufferSize(real, size);
    }

    public int getRecvBufferSize()
            throws SocketException {
        return SocketUtil.getRecvBufferSize(real);
    }

    /**
     * Clearing the stream makes the next getInputStream() wrap the new socket. Bytes pushed back
     * on the old stream are discarded.
     */
    protected void setSocket(Socket actual) {
        real = actual;
        istr = null;
    }

    /**
     * Gets a Socket-like object that forwards to this Endpoint, so its
     * streams and pushed-back input are shared.
     *
     * @return       a Socket with access to endpoint information and streams
     */
    public Socket getSocket() {
        // A new ProxySocket is created on each call. This returns null if creation failed.
        return ProxySocket.getInstance(this);
    }

    protected Socket getRealSocket() {
        return real;
    }

    /**
     * The format is class name, local port, "<=>", remote address, ":" and remote port.
     */
    public String toString() {
        return getClass().getName() + ":" + real.getLocalPort() + "<=>"
                + real.getInetAddress() + ":" + real.getPort();
    }
}
