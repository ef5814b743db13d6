package com.dormelio.net.nio;

import com.dormelio.net.AbstractAsyncEndpoint;
import com.dormelio.net.AsyncIOListener;
import com.dormelio.net.AsyncIORequestImpl;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * An asynchronous endpoint over a non-blocking <code>SocketChannel</code>. Readiness is detected
 * by the AsyncIOManager, whose worker threads finish the pending connect, read and write and call
 * the listeners.
 * <p>
 * A read or write is first tried at once; if it moves any bytes their count is returned and no
 * listener is called. Otherwise 0 is returned and the request waits for the channel, after which
 * its listener is called exactly once. One read and one write may be pending at a time.
 */

public class SelectorAsyncEndpoint extends AbstractAsyncEndpoint
{
    /** The global NIO manager. */
    
    private AsyncIOManager mgr;
    
    /** The channel; null until a connect begins. */
    
    private volatile SocketChannel chnl = null;
    
    /** Guards the pending requests. */
    
    private Object lock = new Object();
    
    /** The requests waiting for the channel, each null when none waits. */
    
    private AsyncIORequestImpl connectReq = null;
    private AsyncIORequestImpl readReq = null;
    private AsyncIORequestImpl writeReq = null;
    
    /** The selection state of the channel. */
    
    private AsyncIOState ioState = new AsyncIOState(
        null,
        new Runnable() {
            public void run() { doConnect(); }
        },
        new Runnable() {
            public void run() { doRead(); }
        },
        new Runnable() {
            public void run() { doWrite(); }
        },
        new Runnable() {
            public void run() { doTimeout(); }
        });
    
    /**
     * Create an unconnected endpoint, to be connected with beginConnect.
     * 
     * @throws IOException if non-blocking I/O cannot be used
     */
    
    public SelectorAsyncEndpoint()
        throws IOException
    {
        mgr = AsyncIOManager.getInstance();
    }
    
    /**
     * Create an endpoint for an accepted channel.
     * 
     * @param c the connected channel
     * @throws IOException if the channel cannot be registered
     */
    
    SelectorAsyncEndpoint(SocketChannel c)
        throws IOException
    {
        mgr = AsyncIOManager.getInstance();
        chnl = c;
        c.configureBlocking(false);
        mgr.register(c, ioState);
        state.set(3);
    }
    
    /**
     * Run a task on the worker threads of the NIO manager.
     * 
     * @param r the task
     */
    
    public void run(Runnable r)
    {
        mgr.run(r);
    }
    
    public InetAddress getInetAddress()
    {
        return chnl.socket().getInetAddress();
    }
    
    public int getPort()
    {
        return chnl.socket().getPort();
    }
    
    public InetAddress getLocalAddress()
    {
        return chnl.socket().getLocalAddress();
    }
    
    public int getLocalPort()
    {
        return chnl.socket().getLocalPort();
    }
    
    public int getLinger()
        throws SocketException
    {
        return chnl.socket().getSoLinger();
    }
    
    /**
     * Set the linger time used when the channel is closed. A value of zero or less disables linger.
     * 
     * @param linger the linger time in seconds
     */
    
    public void setLinger(int linger)
        throws SocketException
    {
        chnl.socket().setSoLinger(linger > 0, linger);
    }
    
    public boolean getTcpNoDelay()
        throws SocketException
    {
        return chnl.socket().getTcpNoDelay();
    }
    
    public void setTcpNoDelay(boolean on)
        throws SocketException
    {
        chnl.socket().setTcpNoDelay(on);
    }
    
    /**
     * Begin a connect. Only a disconnected endpoint may connect; otherwise the request fails.
     * 
     * @param addr the address of the peer
     * @param port the port of the peer
     * @param lst the listener told when the connect completes
     */
    
    public void beginConnect(InetAddress addr, int port, AsyncIOListener lst)
    {
        setCalled(addr, port);
        AsyncIORequestImpl req = AsyncIORequestImpl.getConnectReq(this, addr, port, handler, lst);
        
        if (!state.compareAndSet(0, 1))
        {
            req.fail(new ConnectException("AsyncEndpoint is not disconnected"));
        }
        else if (!req.execute())
        {
            // Pending: doConnect finishes and disposes of the request.
            return;
        }
        
        req.dispose();
    }
    
    /**
     * Start a write. Bytes that can be written at once are counted in the result; if there are
     * none, or no bytes were asked for, the listener is called when the write is done.
     * 
     * @return the number of bytes written now, or 0 if the listener will be called
     */
    
    public int beginWrite(byte[] b, int off, int len, AsyncIOListener lst)
        throws IOException
    {
        if (state.get() != 3)
        {
            throw new ConnectException("AsyncEndpoint is not connected");
        }
        
        synchronized (lock)
        {
            if (writeReq != null)
            {
                throw new IllegalStateException("multiple simultaneous async write operations");
            }
        }
        
        int n = actualWrite(null, b, off, len);
        
        if (n > 0)
        {
            return n;
        }
        
        AsyncIORequestImpl req = AsyncIORequestImpl.getWriteReq(this, b, off, len, handler, lst);
        
        synchronized (lock)
        {
            writeReq = req;
        }
        
        mgr.addOp(ioState, SelectionKey.OP_WRITE);
        return 0;
    }
    
    /**
     * Start a read. Bytes available at once are returned; otherwise the listener is called when
     * data arrives, at the end of the stream (an EOFException), or when the read timeout set on
     * this endpoint expires (a SocketTimeoutException).
     * 
     * @return the number of bytes read now, or 0 if the listener will be called
     */
    
    protected int beginReadImpl(byte[] b, int off, int len, AsyncIOListener lst)
        throws IOException
    {
        if (state.get() != 3)
        {
            throw new ConnectException("AsyncEndpoint is not connected");
        }
        
        synchronized (lock)
        {
            if (readReq != null)
            {
                throw new IllegalStateException("multiple simultaneous async read operations");
            }
        }
        
        int n = actualRead(null, b, off, len);
        
        if (n > 0)
        {
            return n;
        }
        
        // Nothing yet, or the end of the stream, which doRead then reports.
        AsyncIORequestImpl req =
            AsyncIORequestImpl.getReadReq(this, b, off, len, getTimeout(), handler, lst);
        
        synchronized (lock)
        {
            readReq = req;
        }
        
        ioState.setTimeout(req.getTimeout());
        mgr.addOp(ioState, SelectionKey.OP_READ);
        return 0;
    }
    
    /**
     * Open the channel and start connecting it.
     * 
     * @return true if connected at once, false if doConnect will finish the connect
     */
    
    protected boolean actualConnect(AsyncIORequestImpl req, InetAddress addr, int port)
        throws IOException
    {
        SocketChannel c = null;
        
        try
        {
            c = SocketChannel.open();
            // The channel must be non-blocking before it is registered.
            c.configureBlocking(false);
            chnl = c;
            mgr.register(c, ioState);
            
            synchronized (lock)
            {
                connectReq = req;
            }
            
            if (c.connect(new InetSocketAddress(addr, port)))
            {
                synchronized (lock)
                {
                    connectReq = null;
                }
                
                state.set(3);
                return true;
            }
            
            mgr.addOp(ioState, SelectionKey.OP_CONNECT);
            return false;
        }
        catch (IOException iox)
        {
            synchronized (lock)
            {
                connectReq = null;
            }
            
            if (c != null)
            {
                c.close();
                mgr.unregister(ioState);
            }
            
            state.set(0);
            throw iox;
        }
    }
    
    /**
     * Close the channel and fail the requests still waiting for it.
     * 
     * @return always true
     */
    
    protected boolean actualClose(AsyncIORequestImpl req)
        throws IOException
    {
        AsyncIORequestImpl c, r, w;
        
        state.set(4);
        
        synchronized (lock)
        {
            c = connectReq;
            r = readReq;
            w = writeReq;
            connectReq = null;
            readReq = null;
            writeReq = null;
        }
        
        try
        {
            if (chnl != null)
            {
                // Closed before the key is cancelled, so the socket is released once the
                // dispatcher has processed the cancel.
                chnl.close();
                mgr.unregister(ioState);
            }
        }
        finally
        {
            state.set(0);
            fail(c);
            fail(r);
            fail(w);
        }
        
        return true;
    }
    
    /**
     * Read what the channel has now.
     * 
     * @return the number of bytes read, or -1 at the end of the stream
     */
    
    protected int actualRead(AsyncIORequestImpl req, byte[] b, int off, int len)
        throws IOException
    {
        return chnl.read(ByteBuffer.wrap(b, off, len));
    }
    
    /**
     * Write what the channel takes now.
     * 
     * @return the number of bytes written
     */
    
    protected int actualWrite(AsyncIORequestImpl req, byte[] b, int off, int len)
        throws IOException
    {
        return chnl.write(ByteBuffer.wrap(b, off, len));
    }
    
    /** Finish the pending connect once the channel is connectable. */
    
    private void doConnect()
    {
        AsyncIORequestImpl req;
        
        synchronized (lock)
        {
            req = connectReq;
            connectReq = null;
        }
        
        if (req == null)
        {
            return;
        }
        
        try
        {
            if (!chnl.finishConnect())
            {
                synchronized (lock)
                {
                    connectReq = req;
                }
                
                mgr.addOp(ioState, SelectionKey.OP_CONNECT);
                return;
            }
            
            state.set(3);
            req.dispatch();
        }
        catch (IOException iox)
        {
            try
            {
                chnl.close();
            }
            catch (IOException ignored)
            {
            }
            
            mgr.unregister(ioState);
            state.set(0);
            req.fail(iox);
        }
        
        req.dispose();
    }
    
    /** Perform the pending read once the channel is readable. */
    
    private void doRead()
    {
        AsyncIORequestImpl req;
        
        synchronized (lock)
        {
            req = readReq;
            readReq = null;
        }
        
        if (req == null)
        {
            return;
        }
        
        int n = 0;
        
        try
        {
            n = handler.actualRead(req, req.getBuffer(), req.getCursor(), req.getRemaining());
        }
        catch (IOException iox)
        {
            req.fail(iox);
            req.dispose();
            return;
        }
        
        // A read of no bytes completes as soon as the channel is readable.
        if ((n == 0) && (req.getLength() > 0))
        {
            synchronized (lock)
            {
                readReq = req;
            }
            
            mgr.addOp(ioState, SelectionKey.OP_READ);
            return;
        }
        
        req.complete(n);
        req.dispose();
    }
    
    /** Perform the pending write once the channel is writable. */
    
    private void doWrite()
    {
        AsyncIORequestImpl req;
        
        synchronized (lock)
        {
            req = writeReq;
            writeReq = null;
        }
        
        if (req == null)
        {
            return;
        }
        
        int n = 0;
        
        try
        {
            n = handler.actualWrite(req, req.getBuffer(), req.getCursor(), req.getRemaining());
        }
        catch (IOException iox)
        {
            req.fail(iox);
            req.dispose();
            return;
        }
        
        // A write of no bytes completes as soon as the channel is writable.
        if ((n == 0) && (req.getLength() > 0))
        {
            synchronized (lock)
            {
                writeReq = req;
            }
            
            mgr.addOp(ioState, SelectionKey.OP_WRITE);
            return;
        }
        
        req.complete(n);
        req.dispose();
    }
    
    /** Fail the pending read whose deadline has passed. */
    
    private void doTimeout()
    {
        AsyncIORequestImpl req;
        
        synchronized (lock)
        {
            req = readReq;
            readReq = null;
        }
        
        if (req != null)
        {
            req.fail(new SocketTimeoutException("Read timed out"));
            req.dispose();
        }
    }
    
    /**
     * Fail a request left pending by a close.
     * 
     * @param req the request, or null
     */
    
    private void fail(AsyncIORequestImpl req)
    {
        if (req != null)
        {
            req.fail(new AsynchronousCloseException());
            req.dispose();
        }
    }
}
