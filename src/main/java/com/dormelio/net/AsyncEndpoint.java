package com.dormelio.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * AsyncEndpoint provides methods for reading and writing data from a client or
 * server endpoint.  See AsyncServerEndpoint for information on server
 * endpoints.  In order to perform actions, create an AsyncIOListener
 * and call the appropriate method.
 */
public interface AsyncEndpoint
{
//------------------------------------------------------------------------
// Socket Access Methods
//------------------------------------------------------------------------

    /**
     * Returns the Internet address of the remote host to which this socket is
     * connected.
     */
    InetAddress getInetAddress();

    /**
     * Returns the remote port number to which this socket is connected.
     */
    int getPort();

    /**
     * Returns the local address to which the socket is bound.
     */
    InetAddress getLocalAddress();

    /**
     * Returns the local port to which this socket is bound.
     */
    int getLocalPort();

    /**
     * Returns the cipher in use by the socket, or <code>null</code> if no
     * cipher is in use.
     */
    String getCipher();

    /**
     * Returns whether SSL security is being used on this endpoint.
     */
    boolean isSecure();

    /**
     * Returns whether or not this socket is already connected.
     */
    boolean isConnected();

    /**
     * Returns whether this socket is full-duplex or half-duplex.
     */
    boolean isFullDuplex();

    /**
     * Returns the tunneling method used on this socket, or <code>null</code> if
     * there is no tunnel in use.
     */
    String getTunnelingMethod();

    /**
     * Returns the socket's Timeout.
     */
    int getTimeout();

    /**
     * Sets the current timeout for this socket.
     */
    void setTimeout(int timeout);

    /**
     * Returns the socket's LingerOption.
     */
    int getLinger()
        throws SocketException;

    /**
     * Changes the socket's LingerOption.
     */
    void setLinger(int linger)
        throws SocketException;

    /**
     * Returns the socket's TCPNoDelay setting.
     */
    boolean getTcpNoDelay()
        throws SocketException;

    /**
     * Changes the socket's TCPNoDelay setting.
     */
    void setTcpNoDelay(boolean noDelay)
        throws SocketException;

//------------------------------------------------------------------------
// Connection Establishment
//------------------------------------------------------------------------

    /**
     * Returns the host name passed to connect().
     */
    String getCalledName();

    /**
     * Returns the port number passed to connect().
     */
    int getCalledPort();

    /**
     * Begins a connection for this endpoint
     * @param hostname  host name to connect to
     * @param port      port number to connect to
     * @throws UnknownHostException if the host name can't be resolved
     */
    void beginConnect(String hostname, int port, AsyncIOListener listener)
        throws UnknownHostException;

    /**
     * Begins a connection for this endpoint
     * @param address  InetAddress to connect to
     * @param port     port number to connect to
     */
    void beginConnect(InetAddress address, int port,
        AsyncIOListener listener);

//------------------------------------------------------------------------
// Data Read/Write Methods
//------------------------------------------------------------------------

    /**
     * Begins a write for this endpoint.  beginWriteFully() is a useful
     * method for assuring all data is either written completely, or the
     * endpoint closes.
     *
     * @param  data     data array to write to this endpoint
     * @param  offset   offset within the data array from which to begin
     *                  writing
     * @param  length   maximum number of bytes to write
     * @param  listener listener to notify when the write is complete.
     * @return          amount of data written
     * @throws IOException  thrown when an error occurs
     */
    int beginWrite(byte[] data, int offset, int length,
        AsyncIOListener listener)
        throws IOException;

    /**
     * Begins a write for this endpoint.  Will either write the entire buffer
     * or close the socket.
     *
     * @param  data     data array to write to this endpoint
     * @param  offset   offset within the data array from which to begin
     *                  writing
     * @param  length   maximum number of bytes to write
     * @param  listener listener to notify when the write is complete.
     * @return          <i>true</i> if the write was fully completed, or
     *                  <i>false</i> if the connection closed
     * @throws IOException  thrown when an error occurs
     */
    boolean beginWriteFully(byte[] data, int offset, int length,
                            AsyncIOListener listener)
        throws IOException;

    /**
     * Begins a write for this endpoint.  Will either write the entire array
     * or close the socket.
     *
     * @param  data     data array to write to this endpoint
     * @param  listener listener to notify when the write is complete.
     * @return          true if the full write succeeded, or false if the
     *                  endpoint closed
     * @throws IOException  thrown when an error occurs
     */
    boolean beginWriteFully(byte[] data, AsyncIOListener listener)
        throws IOException;

    /**
     * Begins a read for this endpoint.  The read will end whenever the
     * listener is called.  This may happen even if the data array has
     * not yet been filled.
     *
     * @param data     data array to receive the data
     * @param offset   offset into the data array at which to begin storing
     *                 data
     * @param length   maximum number of bytes to read
     * @param listener event listener to be called after the read is done
     * @throws IOException if an error occurs.
     * @return         amount of data read
     */
    int beginRead(byte[] data, int offset, int length,
        AsyncIOListener listener)
        throws IOException;

    /**
     * Begins a read for this endpoint.  The read will not complete until
     * length bytes have been read.
     *
     * @param data     data array to receive the data
     * @param offset   offset into the data array at which to begin storing
     *                 data
     * @param length   maximum number of bytes to read
     * @param listener event listener to be called after the read is done
     * @return         true when all data was able to be read, or false on EOF
     * @throws IOException when an unrecoverable error occurred
     */
    boolean beginReadFully(byte[] data, int offset, int length,
                           AsyncIOListener listener)
        throws IOException;

    /**
     * Begins a read for this endpoint.  The read will not complete until
     * the entire array is filled.
     *
     * @param data     data array to receive the data
     * @param listener event listener to be called after the read is done
     * @return         true when all data was able to be read, or false on EOF
     * @throws IOException when an unrecoverable error occurred
     */
    boolean beginReadFully(byte[] data, AsyncIOListener listener)
        throws IOException;

    /**
     * Unreads a set of data.  After this call, the next read
     * operation from this endpoint will return the same data
     * from this method call.
     *
     * @param data     data to be unread
     * @param offset   offset to begin unreading
     * @param length   amount of data to unread
     */
    void unread(byte[] data, int offset, int length);

//------------------------------------------------------------------------
// Client/Server Control Methods
//------------------------------------------------------------------------

    /**
     * Begins an asynchronous close of an endpoint.
     *
     * @param listener listener to call after close
     */
    void beginClose(AsyncIOListener listener);
}
