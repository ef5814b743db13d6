package com.dormelio.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Wraps an existing {@link AsyncEndpoint AsyncEndpoint}. All functionality
 * is passed directly to the wrapped endpoint; subclasses can override
 * individual operations.
 */
public class FilterAsyncEndpoint implements AsyncEndpoint {

    /**
     * Every method forwards unchanged to this endpoint, including return values and exceptions.
     */
    protected AsyncEndpoint real;

    /**
     * Creates a FilterAsyncEndpoint instance. This can be used as-is or
     * sub-classed for transparent behavior on certain operations.
     *
     * @param    target    the endpoint to wrap
     */
    public FilterAsyncEndpoint(AsyncEndpoint target) {
        // The target is not checked here. A null target fails with NullPointerException at the
        // first forwarded call.
        this.real = target;
    }

    /**
     * Asynchronously place an outbound call to the server.
     *
     * @param    host        the host to connect to
     * @param    port        the port to connect to
     * @param    l           an AsyncIOListener to inform on completion
     */
    public void beginConnect(InetAddress host, int port, AsyncIOListener l) {
        // The two connect overloads forward separately. A subclass that intercepts connects must
        // override both.
        real.beginConnect(host, port, l);
    }

    /**
     * Asynchronously place an outbound call to the server.
     *
     * @param    host        the host to connect to
     * @param    port        the port to connect to
     * @param    l           an AsyncIOListener to inform on completion
     * @throws UnknownHostException if the host name cannot be resolved
     */
    public void beginConnect(String host, int port, AsyncIOListener l)
        throws UnknownHostException {        
        real.beginConnect(host, port, l);
    }

    /**
     * Shuts down the endpoint asynchronously.
     */
    public void beginClose(AsyncIOListener comp) {
        real.beginClose(comp);
    }

    /**
     * Asynchronously reads bytes into the buffer.
     */
    public int beginRead(byte[] buf, int off, int len, AsyncIOListener l)
        throws IOException {
        // The returned count and any exception come straight from the wrapped endpoint.
        return real.beginRead(buf, off, len, l);
    }

    /**
     * Asynchronously reads exactly <code>len</code> bytes into the buffer.
     */
    public boolean beginReadFully(byte[] buf, int off, int len,
                                  AsyncIOListener l)
        throws IOException {
        return real.beginReadFully(buf, off, len, l);
    }

    /**
     * Asynchronously fills the whole buffer.
     */
    public boolean beginReadFully(byte[] buf, AsyncIOListener l)
        throws IOException {
        // This forwards directly rather than through the offset form, so overriding only
        // beginReadFully(buf, off, len, l) does not intercept this call.
        return real.beginReadFully(buf, l);
    }

    /**
     * Pushes bytes back on to the stream.
     */
    public void unread(byte[] buf, int off, int len) {
        // Bytes pushed back here go into the wrapped endpoint, so the next read through either
        // object returns them.
        real.unread(buf, off, len);
    }

    /**
     * Asynchronously writes bytes from the buffer.
     */
    public int beginWrite(byte[] buf, int off, int len, AsyncIOListener l)
        throws IOException {
        return real.beginWrite(buf, off, len, l);
    }

    /**
     * Asynchronously writes exactly <code>len</code> bytes from the buffer.
     */
    public boolean beginWriteFully(byte[] buf, int off, int len,
                                   AsyncIOListener l)
        throws IOException {
        return real.beginWriteFully(buf, off, len, l);
    }

    /**
     * Asynchronously writes the whole buffer.
     */
    public boolean beginWriteFully(byte[] buf, AsyncIOListener l)
        throws IOException {
        // As with reads, this bypasses the offset form. Override both forms to intercept all full
        // writes.
        return real.beginWriteFully(buf, l);
    }

    /**
     * Gets information about the security in place for this endpoint.
     *
     * @return  <code>null</code> if communications are not encrypted,
     *          otherwise a string that documents the encryption used
     */
    public String getCipher() {
        // Security state reflects the wrapped endpoint only. A subclass that adds its own
        // encryption must override this and isSecure().
        return real.getCipher();
    }

    /**
     * Fetches the peer {@link java.net.InetAddress InetAddress} for the
     * {@link Endpoint Endpoint}.
     *
     * @return peer IP address
     */
    public java.net.InetAddress getInetAddress() {
        return real.getInetAddress();
    }

    /**
     * Fetches the current linger for the {@link Endpoint Endpoint}.
     *
     * @return linger setting
     * @throws	SocketException	identifies illegal socket states
     */
    public int getLinger() throws SocketException {
        return real.getLinger();
    }

    /**
     * Gets the current no-delay setting for transmissions.
     *
     * @return the current no-delay setting
     * @throws	SocketException identifies illegal socket states
     */
    public boolean getTcpNoDelay() throws SocketException {
        return real.getTcpNoDelay();
    }

    /**
     * Gets the local {@link java.net.InetAddress InetAddress} for the
     * {@link Endpoint Endpoint}.
     *
     * @return the local address of the Endpoint
     */
    public java.net.InetAddress getLocalAddress() {
        return real.getLocalAddress();
    }

    /**
     * Gets the local IP port number for the {@link Endpoint Endpoint}.
     *
     * @return the local port number
     */
    public int getLocalPort() {
        return real.getLocalPort();
    }

    /**
     * Fetches the peer port number for the {@link Endpoint Endpoint}.
     *
     * @return peer port number
     */
    public int getPort() {
        return real.getPort();
    }

    /**
     * Determines whether the {@link Endpoint Endpoint} is connected.
     *
     * @return true if the device is connected to the peer, false if not
     */
    public boolean isConnected() {
        return real.isConnected();
    }

    /**
     * Checks a connection for SSL-added security.
     */
    public boolean isSecure() {
        return real.isSecure();
    }

    /**
     * Indicates whether data can flow in both directions at once.
     *
     * @return <code>true</code> if one partner can send without the other being
     * in a receiving mode, <code>false</code> otherwise.
     */
    public boolean isFullDuplex() {
        return real.isFullDuplex();
    }

    /**
     * Determines how the Endpoint was created.
     *
     * @return the label assigned to the tunneling method
     */
    public String getTunnelingMethod() {
        return real.getTunnelingMethod();
    }

    /**
     * Accesses the timeout set for the {@link Endpoint Endpoint} by
     * {@link #setTimeout(int) setTimeout()}.
     *
     * @return the current timeout value in milliseconds
     */
    public int getTimeout() {
        return real.getTimeout();
    }

    /**
     * Sets the timeout for the {@link Endpoint Endpoint} in milliseconds.
     *
     * @param tmout timeout value
     */
    public void setTimeout(int tmout) {
        real.setTimeout(tmout);
    }

    /**
     * Sets the linger setting of the {@link Endpoint Endpoint}.
     *
     * @param secs linger time
     * @throws	SocketException identifies illegal socket states
     */
    public void setLinger(int secs) throws SocketException {
        real.setLinger(secs);
    }

    /**
     * Toggles the no-delay setting for transmissions.
     *
     * @param on true for no delay on transmit, false to batch bytes
     * @throws	SocketException identifies illegal socket states
     */
    public void setTcpNoDelay(boolean on) throws SocketException {
        real.setTcpNoDelay(on);
    }

    /**
     * Provides a way to identify the host you are trying to access for use in
     * filtering events.
     */
    public String getCalledName() {
        return real.getCalledName();
    }

    /**
     * Provides a way to identify the port you are trying to access for use in
     * filtering events.
     */
    public int getCalledPort() {
        return real.getCalledPort();
    }
}
