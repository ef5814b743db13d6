package com.dormelio.net;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The base class of the asynchronous endpoint implementations. Requests
 * reach a subclass through {@link #handler}, which calls its
 * <code>actual*</code> methods. This class serves bytes given back with
 * {@link #unread} ahead of new reads, and builds the
 * <code>...Fully</code> operations from single reads and writes.
 */
public abstract class AbstractAsyncEndpoint implements AsyncEndpoint
{
    /**
     * The connection state: 0 disconnected, 1 connecting, 3 connected, 4 closing.
     */
    protected AtomicInteger state = new AtomicInteger(0);

    /**
     * The handler given to every request of this endpoint. A request that has
     * already failed, as by a timeout, is not performed, and a read that meets
     * the end of the stream fails with an EOFException. A read keeps its
     * deadline while it runs, as the threaded read takes its socket timeout
     * from it.
     */
    protected AsyncIOHandler handler = new AsyncIOHandler()
    {
        public boolean actualConnect(AsyncIORequestImpl req, InetAddress addr, int port)
            throws IOException
        {
            return req.setReady() && AbstractAsyncEndpoint.this.actualConnect(req, addr, port);
        }

        public boolean actualClose(AsyncIORequestImpl req) throws IOException
        {
            return req.setReady() && AbstractAsyncEndpoint.this.actualClose(req);
        }

        public int actualRead(AsyncIORequestImpl req, byte[] buf, int off, int len)
            throws IOException
        {
            if (req.iox != null)
                return 0;
            int n = AbstractAsyncEndpoint.this.actualRead(req, buf, off, len);
            if (!req.setReady())
                return 0;
            if (n < 0)
                throw new EOFException("End of stream");
            return n;
        }

        public int actualWrite(AsyncIORequestImpl req, byte[] buf, int off, int len)
            throws IOException
        {
            return req.setReady() ? AbstractAsyncEndpoint.this.actualWrite(req, buf, off, len) : 0;
        }
    };

    private int timeout;

    private String calledName;

    private int calledPort;

    /**
     * Bytes given back by unread, served before new reads. AsyncEndpointSecurity hands them to a
     * threaded endpoint's blocking handshake.
     */
    byte[] unreadBuf;

    protected abstract boolean actualConnect(AsyncIORequestImpl req, InetAddress addr, int port)
        throws IOException;

    protected abstract boolean actualClose(AsyncIORequestImpl req) throws IOException;

    protected abstract int actualRead(AsyncIORequestImpl req, byte[] b, int off, int len)
        throws IOException;

    protected abstract int actualWrite(AsyncIORequestImpl req, byte[] b, int off, int len)
        throws IOException;

    /**
     * Start a read of new data.
     *
     * @return      The number of bytes read now, or 0 if the listener will be called.
     */
    protected abstract int beginReadImpl(byte[] b, int off, int len, AsyncIOListener lst)
        throws IOException;

    public String getCipher()
    {
        return null;
    }

    public boolean isSecure()
    {
        return false;
    }

    public boolean isConnected()
    {
        return state.get() == 3;
    }

    public boolean isFullDuplex()
    {
        return true;
    }

    public String getTunnelingMethod()
    {
        return null;
    }

    public int getTimeout()
    {
        return timeout;
    }

    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
        setTimeoutHook();
    }

    /**
     * Notification that the timeout was changed.
     */
    protected void setTimeoutHook()
    {
    }

    public String getCalledName()
    {
        return calledName;
    }

    public int getCalledPort()
    {
        return calledPort;
    }

    /**
     * Record the name and port this endpoint was asked to connect to. The
     * name is the one the address was made from; no lookup is done.
     */
    protected void setCalled(InetAddress addr, int port)
    {
        String name = addr.toString();
        name = name.substring(0, name.indexOf('/'));
        calledName = name.length() > 0 ? name : addr.getHostAddress();
        calledPort = port;
    }

    public void beginConnect(String host, int port, AsyncIOListener lst)
        throws UnknownHostException
    {
        beginConnect(InetAddress.getByName(host), port, lst);
    }

    public int beginRead(byte[] b, int off, int len, AsyncIOListener lst)
        throws IOException
    {
        synchronized (this)
        {
            if (unreadBuf != null)
            {
                int n = Math.min(len, unreadBuf.length);
                System.arraycopy(unreadBuf, 0, b, off, n);
                byte[] rest = new byte[unreadBuf.length - n];
                System.arraycopy(unreadBuf, n, rest, 0, rest.length);
                unreadBuf = rest.length > 0 ? rest : null;
                return n;
            }
        }
        return beginReadImpl(b, off, len, lst);
    }

    public void unread(byte[] b, int off, int len)
    {
        synchronized (this)
        {
            int old = unreadBuf == null ? 0 : unreadBuf.length;
            byte[] buf = new byte[len + old];
            System.arraycopy(b, off, buf, 0, len);
            if (old > 0)
                System.arraycopy(unreadBuf, 0, buf, len, old);
            unreadBuf = buf.length > 0 ? buf : null;
        }
    }

    public boolean beginReadFully(byte[] b, int off, int len, AsyncIOListener lst)
        throws IOException
    {
        return new Fully(false, b, off, len, lst).next();
    }

    public boolean beginReadFully(byte[] b, AsyncIOListener lst) throws IOException
    {
        return beginReadFully(b, 0, b.length, lst);
    }

    public boolean beginWriteFully(byte[] b, int off, int len, AsyncIOListener lst)
        throws IOException
    {
        return new Fully(true, b, off, len, lst).next();
    }

    public boolean beginWriteFully(byte[] b, AsyncIOListener lst) throws IOException
    {
        return beginWriteFully(b, 0, b.length, lst);
    }

    /**
     * Closes this endpoint: the close request runs at once, and its listener
     * is told when it completes.
     */
    public void beginClose(AsyncIOListener lst)
    {
        AsyncIORequestImpl req = AsyncIORequestImpl.getCloseReq(this, handler, lst);
        req.execute();
        req.dispose();
    }

    /**
     * A read or write of a whole buffer, made of single reads or writes. The
     * listener hears once, when all bytes are moved or one step fails, with a
     * request for the whole buffer.
     */
    private class Fully extends AsyncIOAdapter
    {
        private final boolean write;
        private final byte[] buf;
        private final int off;
        private final int len;
        private final AsyncIOListener lst;
        private int done;

        Fully(boolean write, byte[] buf, int off, int len, AsyncIOListener lst)
        {
            this.write = write;
            this.buf = buf;
            this.off = off;
            this.len = len;
            this.lst = lst;
        }

        /**
         * Move bytes until all are moved (true) or a step is pending (false).
         */
        boolean next() throws IOException
        {
            while (done < len)
            {
                int n = write ? beginWrite(buf, off + done, len - done, this)
                              : beginRead(buf, off + done, len - done, this);
                if (n <= 0)
                    return false;
                done += n;
            }
            return true;
        }

        public void readComplete(AsyncIORequest req)
        {
            stepComplete(req);
        }

        public void writeComplete(AsyncIORequest req)
        {
            stepComplete(req);
        }

        private void stepComplete(AsyncIORequest req)
        {
            IOException failure = null;
            try
            {
                done += req.finishRequest();
                if (!next())
                    return;
            }
            catch (IOException iox)
            {
                failure = iox;
            }
            AsyncIORequestImpl whole = write
                ? AsyncIORequestImpl.getWriteReq(AbstractAsyncEndpoint.this, buf, off, len, handler, lst)
                : AsyncIORequestImpl.getReadReq(AbstractAsyncEndpoint.this, buf, off, len, handler, lst);
            if (failure != null)
                whole.fail(failure);
            else
                whole.complete(len);
            whole.dispose();
        }
    }
}
