package com.dormelio.net.http;

import java.io.IOException;

/**
 * Interface specification for the data handler class for HTTP tunnels.  All
 * of the buffered streams and HTTP connections will talk through an instance
 * of this class.
 */
public interface HttpDataHandler
{
   /**
    * Attaches the specified connection for read.
    *
    * @param c    HTTP connection to be used for read.
    */
    public void readAttach(HttpConnection c);


   /**
    * Detaches the specified connection for read.
    *
    * @param c      HTTP connection to be used for read.
    * @param msg    Informative reason why this state is being entered.
    */
    public void readDetach(HttpConnection c, String msg);


   /**
    * Attaches the specified connection for write.
    *
    * @param c    HTTP connection to be used for write.
    */
    public void writeAttach(HttpConnection c);


   /**
    * Detaches the specified connection for write.
    *
    * @param c      HTTP connection to be used for write.
    * @param msg    Informative reason why this state is being entered.
    */
    public void writeDetach(HttpConnection c, String msg);


   /**
    * Returns the maximum amount of data which can be written all at once.
    *
    * @return   maximum number of bytes that can be written.
    */
    public int writeAvailable();


   /**
    * Returns the object to be held when any top level read operation is
    * being performed.  Read operations for the entire tunnel are mutually
    * exclusive, and any operation requiring the global read channel must
    * wait for this lock before proceeding.
    *
    * @return <I>Transient.</I> The lock object.
    */
    public Object getReadLock();


   /**
    * Returns the object to be held when any top level write operation is
    * being performed.  Write operations for the entire tunnel are mutually
    * exclusive, and any operation requiring the global write channel must
    * wait for this lock before proceeding.
    *
    * @return <I>Transient.</I> The lock object.
    */
    public Object getWriteLock();


   /**
    * Returns the HTTP connection which is servicing the read channel.  This
    * method should be used anytime a read operation has to be performed on
    * the global read channel of the tunnel.
    *
    * @return  The HTTP connection for read.
    */
    public HttpConnection getReadConnection();


   /**
    * Returns the HTTP connection which is servicing the write channel.  This
    * method should be used anytime a write operation has to be performed on
    * the global write channel of the tunnel.
    *
    * @return  The HTTP connection for write.
    */
    public HttpConnection getWriteConnection();


   /**
    * Reposts an IOException on the stream which the data handler will be
    * able to post to both read and write.  That way, nobody can continue
    * with the tunnel.
    *
    * @param c     connection
    * @param  ex      Exception to repost.
    */
    public void postException(HttpConnection c, IOException ex);


   /**
    * Indicates whether this data handler is currently closed.
    *
    * @return <code>boolean</code> closed.
    */
    public boolean isClosed();
}
