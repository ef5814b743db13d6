package com.dormelio.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * This interface represents the base properties of an endpoint (used to receive,
 * as well as originate, connections), which may be a direct TCP connection or
 * a connection made through a tunnelling method.
 * <p>
 * Endpoints to distant machines are created using the EndpointCaller class.
 * EndpointListener is used to listen for distant connections.
 *
 */


public interface Endpoint {
    // Property Accesses ////////////////////////////////////////////////////////////
    //
    // Generally implemented by using the same methods in the Socket class.
    //


    public abstract InetAddress getInetAddress();

    public abstract int getPort();

    /**
     * These report the proxy that a tunnelled connection passes through, separate from the
     * destination given by getInetAddress() and getPort().
     */
    public abstract InetAddress getProxyAddress();

    public abstract int getProxyPort();

    public abstract InetAddress getLocalAddress();

    public abstract int getLocalPort();


    // Public Methods ///////////////////////////////////////////////////////////////
    //
    // All similarly named  methods/properties are identical in functionality to
    // those in the Socket class.
    //


    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    public abstract void setTcpNoDelay(boolean nDelay) throws SocketException;

    public abstract boolean getTcpNoDelay() throws SocketException;

    /**
     * EndpointOptions passes on as time > 0, so a stored time of zero or less turns lingering off.
     */
    public abstract void setSoLinger(boolean on, int time) throws SocketException;

    public abstract int getSoLinger() throws SocketException;

    public abstract void setSoTimeout(int time) throws SocketException;

    public abstract int getSoTimeout() throws SocketException;

    public abstract void close() throws IOException;

    /**
     * This declares no IOException, for cleanup paths that cannot handle one.
     */
    public abstract void closeForce();

    public abstract boolean isClosed();

    public abstract boolean isConnected();


    // These methods are not found in the socket class...

    public abstract boolean isFullDuplex();

    /**
     * Buffer sizes are set here rather than through getSocket(). That socket may be null, or
     * through a proxy may not have the expected effect.
     */
    public abstract void setSendBufferSize(int size) throws SocketException;

    public abstract int getSendBufferSize() throws SocketException;

    public abstract void setRecvBufferSize(int size) throws SocketException;

    public abstract int getRecvBufferSize() throws SocketException;

    /**
     * This method exists only to be compatible with callers who want to use a
     * socket for a connection.
     * <p>
     * If the Endpoint is connected through a proxy, operations on this socket
     * may fail to have the expected effect. Calling close() on this socket may
     * or may not close the endpoint, thus it's generally a good idea to use
     * close() on the endpoint itself so that the underlying resources are freed.
     *
     * @return The raw socket underlying the connection, or null if this
     * endpoint does not make use of TCP sockets.
     *
     */

    public abstract Socket getSocket();
}
