package com.dormelio.net.nio.ssl;

import com.dormelio.net.AbstractAsyncEndpoint;
import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncIOAdapter;
import com.dormelio.net.AsyncIOListener;
import com.dormelio.net.AsyncIORequest;
import com.dormelio.net.AsyncIORequestImpl;
import com.dormelio.net.AsyncSecureRequest;
import com.dormelio.net.AsyncSecurityListener;
import com.dormelio.net.EndpointSecurityException;
import com.dormelio.net.NetDebug;
import com.dormelio.net.RequestQueue;
import com.dormelio.net.nio.SelectorAsyncEndpoint;
import com.dormelio.util.AtomicRef;
import com.dormelio.util.Debug;
import com.dormelio.util.PooledObject;
import com.dormelio.util.SimpleObjectPool;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * An asynchronous endpoint that implements SSL on top of another (connected) asynchronous endpoint.
 */
public class AsyncSSLEndpoint extends AbstractAsyncEndpoint
  {

    /**Reading state, not reading, means the buffer is empty, so there is no read going on*/
    private static final byte RST_IDLE = 0;
    /**Reading state; the buffer holds data the SSL engine could not yet use (underflow), so more must be read*/
    private static final byte RST_BUFFERED = 1;
    /**Reading state; the buffer holds received data that has not been processed yet*/
    private static final byte RST_PENDING = 2;
    /**Reading state; a read or the processing of received data is in progress*/
    private static final byte RST_READING = 3;

    /** Actions returned by getReadBuffer() */
    private static final byte R_ACT_NONE = 0;
    /**
     * getReadBuffer() returns this when buffered data should be unwrapped without reading more.
     */
    private static final byte R_ACT_PROCESS = 1;
    /**
     * getReadBuffer() returns this when more bytes must be read into the read buffer.
     */
    private static final byte R_ACT_READ = 2;

    /**
     * This is a placeholder source for handshake wraps, which carry no application data. It is
     * shared by all instances.
     */
    private static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);

    /**
     * This is set once in init() before the buffer pool exists, and every Buf allocates this many
     * bytes.
     */
    private static int bufferSize = 0;

    /**
     * A pooled buffer that serves both as an SSL record buffer and as the listener for its own
     * real-endpoint I/O. The draining flag records whether the ByteBuffer is flipped for reading.
     */
    public static class Buf extends PooledObject implements AsyncIOListener, RequestQueue.Queueable
      {
        AsyncSSLEndpoint owner = null;
        ByteBuffer buffer = null;
        AsyncIORequestImpl request = null;
        int nBytes = 0;
        boolean draining = false;
        boolean debug = false;

        /** Zero-arg constructor used by the buffer pool */
        public Buf()
          {
            buffer = ByteBuffer.allocate(bufferSize);
          }

        /**
         * The pool's poNext link doubles as the queue link, so a Buf must not be pooled and queued
         * at the same time.
         */
        public RequestQueue.Queueable getNext()
          {
            return (Buf)poNext;
          }

        public void setNext(RequestQueue.Queueable next)
          {
            poNext = (Buf)next;
          }

        /**
         * Called before the object is allocated again.
         */
        public void poInit()
          {
            // poCleanup() clears the buffer into fill mode, so the flag is reset to match.
            draining = false;
          }

        /**
         * Called before the object is returned to the pool. Make sure we release back-references to
         * the pool!
         */
        public void poCleanup()
          {
            owner = null;
            request = null;
            nBytes = 0;
            buffer.clear();
          }

        public void setRequest(AsyncIORequestImpl req)
          {
            request = req;
          }

        public AsyncIORequestImpl getRequest()
          {
            return request;
          }

        public void setNBytes(int n)
          {
            nBytes = n;
          }

        public int getNBytes()
          {
            return nBytes;
          }

        public int remaining()
          {
            return buffer.remaining();
          }

        public int position()
          {
            return buffer.position();
          }

        /**
         * Switches to 'read' mode (by flipping the buffer) and returns the number of available
         * bytes.
         */
        public int size()
          {
            // The flip happens only on the first switch to drain mode. Flipping twice would set
            // the limit to the current read position and hide unread bytes.
            if (!draining)
              {
                buffer.flip();
                draining = true;
              }
            return buffer.remaining();
          }

        public boolean isEmpty()
          {
            return !buffer.hasRemaining();
          }

        public ByteBuffer getReadBuffer()
          {
            if (!draining)
              {
                buffer.flip();
                draining = true;
              }
            return buffer;
          }

        public ByteBuffer getWriteBuffer()
          {
            // The compact() call moves any bytes not yet drained to the front and returns the
            // buffer to fill mode. A partial record kept for the next unwrap is preserved this
            // way.
            if (draining)
              {
                buffer.compact();
                draining = false;
              }
            return buffer;
          }

        public int getBytes(byte[] buf, int off, int len)
          {
            if (!draining)
              {
                buffer.flip();
                draining = true;
              }
            int n = Math.min(len, buffer.remaining());
            buffer.get(buf, off, n);
            return n;
          }

        public int putBytes(byte[] buf, int off, int len)
          {
            if (draining)
              {
                buffer.compact();
                draining = false;
              }
            int n = Math.min(len, buffer.remaining());
            buffer.put(buf, off, n);
            return n;
          }

        /**
         * @return true if data was read synchronously, false if an asynchronous read was started.
         */
        public boolean read(AsyncSSLEndpoint owner) throws IOException
          {
            // Compact before reading so a partial record left over from an underflow stays in
            // front of the new bytes. The read then appends after it.
            if (draining)
              {
                buffer.compact();
                draining = false;
              }
            byte[] array = buffer.array();
            int off = buffer.position();
            int len = buffer.remaining();
            this.owner = owner;
            int n = owner.real.beginRead(array, off, len, this);
            // A positive count means the real endpoint completed synchronously. Zero means this
            // Buf was registered as the listener and readComplete() will follow.
            if (n > 0)
              {
                if (debug) Debug.message(this, "read", owner + ": Read " + n + " bytes");
                off += n;
                len -= n;
                buffer.position(off);
                return true;
              }
            if (debug) Debug.message(this, "read", owner + ": Read started...");
            return false;
          }

        /**
         * @return true if all data was written synchronously, false if an asynchronous write was started.
         */
        public boolean write(AsyncSSLEndpoint owner) throws IOException
          {
            // The owner is kept so an asynchronous completion can report back to this endpoint.
            this.owner = owner;
            if (!draining)
              {
                buffer.flip();
                draining = true;
              }
            byte[] array = buffer.array();
            int off = 0; // Since we flipped the buffer, data starts at zero...
            int len = buffer.limit();
            int nWritten;
            // Writes are repeated while the real endpoint accepts bytes synchronously. A zero
            // count means writeComplete() will finish the rest.
            while ((nWritten = owner.real.beginWrite(array, off, len, this)) > 0)
              {
                if (debug) Debug.message(this, "write", owner + ": Wrote " + nWritten + " bytes");
                off += nWritten;
                len -= nWritten;
                buffer.position(off);
                if (len == 0)
                  {
                    return true;
                  }
              }
            if (debug) Debug.message(this, "write", owner + ": Write started...");
            return false;
          }

        /**
         * called when data has been written.
         */
        public void writeComplete(AsyncIORequest req)
          {
            int nWritten = 0;
            int off = buffer.position();
            int len = buffer.remaining();
            byte[] array = buffer.array();
            boolean first = true;

            try
              {
                // if this write request completed with an exception, this will tell the caller
                // about it.
                nWritten = req.finishRequest();
                // After an asynchronous completion the rest of the buffer is written in a loop.
                // The owner is told only when len reaches zero, so onWriteComplete() runs once per
                // buffer.
                do
                  {
                    if (debug)
                      {
                        if (first)
                          Debug.message(this, "writeComplete", owner + ": ... write of " + nWritten + " bytes completed.");
                        else
                          Debug.message(this, "writeComplete", owner + ": Wrote " + nWritten + " bytes");
                        first = false;
                      }
                    off += nWritten;
                    len -= nWritten;
                    buffer.position(off);
                    if (len == 0)
                      {
                        owner.onWriteComplete(this);
                        return;
                      }
                  }
                while ((nWritten = owner.real.beginWrite(array, off, len, this)) > 0);
                if (debug) Debug.message(this, "writeComplete", owner + ": Write started...");
              }
            catch (IOException iox)
              {
                owner.writeException(iox);
              }

          }

        /**
         * called when a read has completed.
         */
        public void readComplete(AsyncIORequest req)
          {
            int nRead = 0;
            try
              {
                nRead = req.finishRequest();
                if (debug) Debug.message(this, "readComplete", owner + ": ... read of " + nRead + " bytes completed.");
                // The buffer is in fill mode here because read() compacted it, so advancing the
                // position appends the received bytes.
                buffer.position(buffer.position() + nRead);
                owner.onReadComplete(this);
              }
            catch (IOException iox)
              {
                owner.readException(iox);
              }
          }

        /**
         * Never expected for a buffer, so this is always an error.
         */
        public void connectComplete(AsyncIORequest req)
          {
            throw new RuntimeException("connectComplete called for AsyncSSLEndpoint!");
          }

        /**
         * Never expected for a buffer, so this is always an error.
         */
        public void closeComplete(AsyncIORequest req)
          {
            throw new RuntimeException("connectComplete called for AsyncSSLEndpoint!");
          }

      } // end of Buf

    /**
     * Completes the caller's close request once the real endpoint has closed. handshakeDone()
     * starts that close after the SSL shutdown exchange or an error.
     */
    class Closer extends AsyncIOAdapter
      {
        AsyncIORequestImpl req = null;

        public Closer(AsyncIORequestImpl request)
          {
            req = request;
          }

        @Override
        public void closeComplete(AsyncIORequest request)
          {
            try
              {
                request.finishRequest();
                // The caller's request is dispatched only after the real endpoint confirms the
                // close.
                req.dispatch();
              }
            catch (IOException iox)
              {
                req.fail(iox);
              }
          }

        public void handshakeDone()
          {
            if (AsyncSSLEndpoint.this.debug) Debug.message(this, "handshakeDone", AsyncSSLEndpoint.this + ": Closing real endpoint");
            AsyncSSLEndpoint.this.real.beginClose(this);
          }

      } // end of Closer

    /**
     * A task for the job queue which runs a delegated task as an SSL task.
     */
    private class SSLTask implements Runnable
      {
        private AsyncEndpoint aep;
        private Runnable sub;

        public SSLTask(AsyncEndpoint endpoint, Runnable task)
          {
            aep = endpoint;
            sub = task;
          }

        public void run()
          {
            try
              {
                sub.run();
              }
            finally
              {
                // This runs in finally so a task that throws still re-checks the handshake status
                // rather than leaving the handshake stalled.
                if (debug) Debug.message(this, "run", aep + ": SSL Task complete.");
                processStatus(engine.getHandshakeStatus());
              }
          }

      } // end of SSLTask

    private static SimpleObjectPool bufferPool = null;
    private static Object poolLock = new Object();

    private AsyncEndpoint real;
    private SSLEngine engine;
    private AsyncSecurityListener listener;

    private RequestQueue xmitQueue = new RequestQueue();
    private RequestQueue recvQueue = new RequestQueue();
    /**
     * Each of these holds at most one pending request. Whichever thread completes or fails it
     * clears it by compare-and-set.
     */
    private AtomicRef readReq = AtomicRef.getInstance(null);
    private AtomicRef writeReq = AtomicRef.getInstance(null);
    private AtomicRef secureReq = AtomicRef.getInstance(null);
    /**
     * Once set, these errors persist, and later reads or writes rethrow them.
     */
    private IOException writeX = null;
    private IOException readX = null;
    private Closer closer = null;
    
    /**
     * The endpoint itself, which processStatus() also holds, so records are wrapped and queued for
     * transmission in the same order.
     */
    private Object writeLock = this;
    private Object readLock = new Object();

    /**
     * readBuffer and readState are only changed while readLock is held.
     */
    private Buf readBuffer = null;
    private byte readState = RST_IDLE;

    private boolean debug = false;
    private boolean debug_hs = false;

    /**
     * Creates a new AsyncSSLEndpoint in client mode.
     * 
     * @exception EndpointSecurityException if the endpoint is not connected or the SSL handshake
     *              cannot be started.
     */
    public AsyncSSLEndpoint(AsyncEndpoint real, SSLEngine engine, AsyncSecurityListener asl) throws EndpointSecurityException
      {
        this.real = real;
        this.engine = engine;
        listener = asl;
        // The mode must be set before init() begins the handshake, because SSLEngine rejects a
        // mode change once handshaking has started.
        engine.setUseClientMode(true);
        init();
      }

    /**
     * Creates a new AsyncSSLEndpoint in server mode.
     */
    public AsyncSSLEndpoint(AsyncEndpoint real, SSLEngine engine, boolean authClient, AsyncSecurityListener asl) throws EndpointSecurityException
      {
        this.real = real;
        this.engine = engine;
        listener = asl;
        // The mode and client-auth settings must be applied before init() begins the handshake.
        engine.setUseClientMode(false);
        engine.setNeedClientAuth(authClient);
        init();
      }

    private void init() throws EndpointSecurityException
      {
        debug = NetDebug.SSL.isEnabled();
        debug_hs = NetDebug.SSL_HANDSHAKE.isEnabled();

        // The pool and bufferSize are process-wide and set once, by the first endpoint. Buf's
        // constructor reads bufferSize, so it must be set before the pool can create buffers.
        synchronized (poolLock)
          {
            if (bufferPool == null)
              {
                SSLSession session = engine.getSession();
                int appSz = session.getApplicationBufferSize();
                int sslSz = session.getPacketBufferSize();
                // The larger of the two sizes lets one Buf type serve as both the input and the
                // output of wrap and unwrap.
                bufferSize = Math.max(appSz, sslSz);
                if (debug) Debug.message(this + ": Using " + bufferSize + " byte buffers.");
                bufferPool = new SimpleObjectPool(Buf.class);
              }
          }
        // The start-secure request is stored before the handshake begins so that processFinished()
        // or a failure can dispatch it.
        secureReq.set(new AsyncSecureRequest(this, listener));
        if (!real.isConnected()) throw new EndpointSecurityException("Cannot secure an endpoint that is not connected.");
        try
          {
            engine.beginHandshake();
            processStatus(engine.getHandshakeStatus());
          }
        catch (SSLException sslx)
          {
            throw new EndpointSecurityException("Unable to begin SSL handshake: " + sslx);
          }
      }

    @Override
    public boolean isConnected()
      {
        return real.isConnected();
      }

    @Override
    public boolean isSecure()
      {
        return true;
      }

    @Override
    public void setLinger(int secs) throws SocketException
      {
        real.setLinger(secs);
      }

    @Override
    public int getLinger() throws SocketException
      {
        return real.getLinger();
      }

    public void setTcpNoDelay(boolean on) throws SocketException
      {
        real.setTcpNoDelay(on);
      }

    public boolean getTcpNoDelay() throws SocketException
      {
        return real.getTcpNoDelay();
      }

    @Override
    public InetAddress getInetAddress()
      {
        return real.getInetAddress();
      }

    @Override
    public int getPort()
      {
        return real.getPort();
      }

    @Override
    public InetAddress getLocalAddress()
      {
        return real.getLocalAddress();
      }

    @Override
    public int getLocalPort()
      {
        return real.getLocalPort();
      }

    @Override
    public void beginConnect(InetAddress addr, int port, AsyncIOListener lst)
      {
        throw new UnsupportedOperationException();
      }

    @Override
    protected boolean actualConnect(AsyncIORequestImpl req, InetAddress addr, int port)
      {
        throw new RuntimeException("Connect operation not supported by AsyncSSLEndpoint");
      }

    @Override
    protected int beginReadImpl(byte[] buf, int off, int len, AsyncIOListener lst) throws IOException
      {
        int nRead = 0;
        AsyncIORequestImpl req = AsyncIORequestImpl.getReadReq(this, buf, off, len, handler, lst);
        if (debug) Debug.message(this, "beginReadImpl", this + ": Starting beginRead...");
        nRead = actualRead(req, buf, off, len);
        // A zero count means nothing was available. The request is recorded as the single pending
        // read, and a second concurrent read throws.
        if (nRead == 0)
          {
            if (debug) Debug.message(this, "beginReadImpl", this + ": Queueing read...");
            if (!readReq.compareAndSet(null, req))
              throw new IllegalStateException("Multiple concurrent asynchronous reads.");
            receive(req);
          }
        else
          {
            if (debug) Debug.message(this, "beginReadImpl", this + ": Completed read - " + nRead + " bytes");
          }

        return nRead;
      }

    @Override
    protected int actualRead(AsyncIORequestImpl req, byte[] buf, int off, int len) throws IOException
      {
        int nRead = 0;

        // On an empty queue a receive is tried first, and it may fill recvQueue synchronously. A
        // stored read failure is rethrown before that.
        if (recvQueue.isEmpty())
          {
            if (engine.isOutboundDone())
              throw new IOException("Async endpoint closed.");
            if (debug) Debug.message(this, "actualRead", this + ": Queue empty - reading");
            if (readX != null)
              throw readX;
            receive(req);
          }

        // only one thread can handle buffers, so synch during the copy.
        synchronized (readLock)
          {
            // A Buf leaves the queue only when fully drained, so a short caller buffer leaves the
            // rest for the next read.
            while (len > 0 && !recvQueue.isEmpty())
              {
                Buf b = (Buf)recvQueue.getHead();
                int n = b.getBytes(buf, off, len);
                nRead += n;
                off += n;
                len -= n;
                if (b.isEmpty())
                  {
                    recvQueue.remove();
                  }
              }
          }

        return nRead;
      }

    @Override
    public int beginWrite(byte[] buf, int off, int len, AsyncIOListener lst) throws IOException
      {
        int n = 0;
        if (engine.isOutboundDone())
          throw new IOException("Async endpoint closed.");

        AsyncIORequestImpl req = AsyncIORequestImpl.getWriteReq(this, buf, off, len, handler, lst);

        synchronized (writeLock)
          {
            // writeLock keeps the wrap and the registration of writeReq together, so
            // onWriteComplete() cannot run between them for the same request.
            n = actualWrite(req, buf, off, len);
            if (n == 0)
              {
                if (!writeReq.compareAndSet(null, req))
                  throw new IllegalStateException("Multiple simultaneous async writes.");
              }
            else
              req.dispose();
          }

        return n;
      }

    @Override
    protected int actualWrite(AsyncIORequestImpl req, byte[] buf, int off, int len) throws IOException
      {
        if (writeX != null)
          throw writeX;

        // One plaintext and one ciphertext buffer are taken from the pool. putBytes copies at most
        // bufferSize bytes, so large writes are only partly accepted per call.
        Buf plain = (Buf)bufferPool.alloc();
        Buf cipher = (Buf)bufferPool.alloc();
        int ret = 0;

        plain.putBytes(buf, off, len);

        SSLEngineResult result = engine.wrap(plain.getReadBuffer(), cipher.getWriteBuffer());
        int nC = result.bytesConsumed();
        int nP = result.bytesProduced();

        plain.dispose();
        if (nC > 0)
          {
            // The request travels with the cipher buffer so the write completion can find and
            // dispatch it.
            cipher.setRequest(req);
            req.setBytesTransferred(nC);
          }

        // The consumed count is returned only if the ciphertext went out synchronously. Otherwise
        // 0 is returned, and beginWrite() records the request for onWriteComplete() to finish.
        if (nP > 0 && transmit(cipher))
          {
            // the data was transmitted synchronously...
            cipher.debug = debug;
            ret = nC;
          }
        processStatus(result.getHandshakeStatus());

        return ret;
      }

    @Override
    public void beginClose(AsyncIOListener lst)
      {
        AsyncIORequestImpl closeReq = AsyncIORequestImpl.getCloseReq(this, handler, lst);
        if (debug) Debug.message(this, "beginClose", this + ": starting close.");
        closer = new Closer(closeReq);
        // After an I/O failure no SSL close exchange is tried, and the real endpoint is closed at
        // once.
        if (readX != null || writeX != null)
          {
            if (debug_hs) Debug.message(this, "beginClose", this + ": closing connection after error");
            closer.handshakeDone();
          }
        else
          {
            // The close_notify is only started when nothing is queued, so encrypted data already
            // queued reaches the peer first.
            if (xmitQueue.isEmpty())
              {
                // first begin a 'close' to the other side. this should
                // cause a new round of handshaking.
                if (debug_hs) Debug.message(this, "beginClose", this + ": shutting down SSL engine");
                // closeOutbound() makes the engine report NEED_WRAP, and processStatus() then
                // wraps and sends the close_notify.
                engine.closeOutbound();
                processStatus(engine.getHandshakeStatus());
              }
            // otherwise - the write queue will take care of the shutdown...
            // we want the encrypted data FIRST...
          }
      }

    /**
     * Cleanup after closing a connection.
     */
    @Override
    protected boolean actualClose(AsyncIORequestImpl req)
      {
        return true;
      }

    public X509Certificate[] getPeerCertificateChain()
      {
        try
          {
            // Any failure, including a peer that is not yet verified, yields null rather than an
            // exception.
            return (X509Certificate[])engine.getSession().getPeerCertificates();
          }
        catch (Throwable t)
          {
            return null;
          }
      }

    private void doHandshake()
      {
        try
          {
            // A handshake failure is reported through the read path, which also fails any
            // start-secure request.
            engine.beginHandshake();
            processStatus(engine.getHandshakeStatus());
          }
        catch (SSLException sslx)
          {
            readException(new EndpointSecurityException(sslx.getMessage()));
          }
      }

    /**
     * Reads more data on underflow, otherwise continues with the handshake status.
     * 
     * @param result the previous result of a {@link SSLEngine} operation.
     * @return true if there is data in the receive queue.
     */
    private boolean processResult(AsyncIORequestImpl req, SSLEngineResult result) throws IOException
      {
        if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW)
          {
            if (debug) Debug.message(this, "processResult", this + ": Reading on underflow...");
            return receive(req);
          }
        else
          {
            // Without underflow the handshake status is followed, and the result reports whether
            // plaintext is queued.
            processStatus(result.getHandshakeStatus());
            // return true if there is something to be read - this will
            // indicate that the recvQueue is NOT empty (or not yet)...
            return !recvQueue.isEmpty();
          }
      }

    private synchronized void processStatus(SSLEngineResult.HandshakeStatus hs)
      {
        SSLEngineResult result = null;
        // Each pass clears hs, and the loop only continues when a step produces a fresh status.
        // NEED_UNWRAP continues only if receive() queued data. Otherwise the asynchronous read
        // completion resumes the handshake.
        while (hs != null)
          {
            SSLEngineResult.HandshakeStatus status = hs;
            hs = null;
            switch (status)
              {
                case FINISHED:
                  processFinished();
                  break;
                case NOT_HANDSHAKING:
                  break;
                case NEED_UNWRAP:
                  if (debug) Debug.message(this, "processStatus", this + ": handshake status = NEED_UNWRAP");
                  // perform a synchronous unwrap of any received data...
                  try
                    {
                      // There is no caller request to attach here, so null is passed.
                      if (receive(null))
                        hs = engine.getHandshakeStatus();
                    }
                  catch (IOException iox)
                    {
                      readException(iox);
                    }
                  break;

                case NEED_WRAP:
                  if (debug) Debug.message(this, "processStatus", this + ": handshake status = NEED_WRAP");
                  Buf buf = (Buf)bufferPool.alloc();
                  buf.setRequest(null);
                  buf.debug = debug;

                  try
                    {
                      // EMPTY_BUFFER is a single static buffer shared by all endpoints. clear()
                      // resets its position before each use as the wrap source.
                      EMPTY_BUFFER.clear(); // just in case...
                      result = engine.wrap(EMPTY_BUFFER, buf.getWriteBuffer());
                      if (debug)
                        Debug.message(this, "processStatus", this + ": Wrap - " + result.bytesConsumed() + " bytes -> " + result.bytesProduced() + " bytes");
                      hs = result.getHandshakeStatus();
                    }
                  catch (SSLException sslx)
                    {
                      writeException(sslx);
                      // This leaves the loop because the engine state is unknown after a wrap
                      // failure. writeException() has already failed the pending requests.
                      return;
                    }
                  try
                    {
                      // A wrap that produced nothing is not queued, as it would hold up the
                      // records behind it. After closeOutbound the engine reports CLOSED, never
                      // FINISHED, so the real endpoint is closed once the close_notify is out.
                      if (result.bytesProduced() > 0 && transmit(buf) && closer != null
                          && engine.isOutboundDone())
                        closer.handshakeDone();
                    }
                  catch (IOException iox)
                    {
                      writeException(iox);
                    }
                  break;

                // This returns without looping because the handshake can only go on after the
                // delegated tasks run. Each SSLTask calls processStatus() again when its task
                // ends.
                case NEED_TASK:
                  if (debug) Debug.message(this, "processStatus", this + ": handshake status = NEED_TASK");
                  // Delegated tasks are run by the worker threads of the selector,
                  // which ties this class to the selector endpoint.
                  SelectorAsyncEndpoint sae = (SelectorAsyncEndpoint)real;
                  Runnable r;
                  while ((r = engine.getDelegatedTask()) != null)
                    sae.run(new SSLTask(this, r));
                  return;

              }
          }

      }

    private void processFinished()
      {
        if (debug) Debug.message(this, "processFinished", this + ": handshake status = FINISHED");

        if (closer != null)
          {
            // done with the handshake - but the closer is not, so let it know...
            closer.handshakeDone();
          }

        // now - if we were doing start-secure, the request can be dispatched...
        AsyncSecureRequest sReq = (AsyncSecureRequest)secureReq.get();
        // The compare-and-set lets only one caller dispatch the start-secure request. FINISHED can
        // be seen both here from processStatus() and from processReceived().
        if (secureReq.compareAndSet(sReq, null) && sReq != null)
          {
            // yes - we have a start-secure pending...
            String cipher = engine.getSession().getCipherSuite();
            sReq.dispatch(cipher);
          }
      }

    /**
     * Called when an asynchronous read has completed; processes the received data and completes the
     * pending read request if data is available.
     */
    private void onReadComplete(Buf buf)
      {
        if (debug) Debug.message(this, "onReadComplete", this + ": Read complete...");
        try
          {
            // False means no plaintext was produced, for example while the handshake is still
            // going. The pending read is restarted so it is not left waiting.
            if (!processReceived(buf))
              {
                // didn't get enough data - can be many reasons for this, but in
                // particular the way handshaking works with our delegated task model...
                AsyncIORequestImpl r = (AsyncIORequestImpl)readReq.get();
                if (r != null)
                  {
                    if (debug) Debug.message(this, "onReadComplete", this + ": Restarting recieve because request not satisfied...");
                    receive(r);
                  }
              }
          }
        catch (IOException iox)
          {
            readException(iox);
            return;
          }
        if (!recvQueue.isEmpty())
          {
            AsyncIORequestImpl req = (AsyncIORequestImpl)readReq.get();
            // The read request is claimed before it is executed, so a concurrent readException()
            // or another completion cannot complete it a second time.
            while (req != null && !readReq.compareAndSet(req, null))
              req = (AsyncIORequestImpl)readReq.get();
            if (req != null)
              req.execute();
          }
      }

    /**
     * Receives data according to the current read state: processes buffered data, or reads more.
     * 
     * If no data is available, it will start an asynchronous read, which will 'call back' to the
     * onReadComplete() code above. Data that is read synchronously is processed right away.
     * 
     * @return true there is readable data in the recvQueue and we should flush it...
     */
    private boolean receive(AsyncIORequestImpl req) throws IOException
      {
        boolean more = true;
        while (more)
          {
            // This is a small state machine. R_ACT_NONE means another thread already owns the read
            // buffer (RST_READING), so this call only reports whether decrypted data is waiting.
            switch (getReadBuffer(req))
              {
                case R_ACT_NONE:
                  return !recvQueue.isEmpty();
                case R_ACT_PROCESS:
                  // processReceived() returns true once decrypted data is queued, and that stops
                  // the loop.
                  more = !processReceived(readBuffer); // this will iterate over
                                                       // any data we have
                                                       // received that hasn't
                                                       // been processed
                  break;
                case R_ACT_READ:
                  // A false result means an asynchronous read was started, and onReadComplete()
                  // will carry on, so the loop ends here.
                  more = readBuffer.read(this); // this might complete synchronously
                  if (more)
                    more = !processReceived(readBuffer);
                  if (!more)
                    return !recvQueue.isEmpty();
                  break;
              }
          }
        return !recvQueue.isEmpty();
      }

    /**
     * Prepares for a read, holding the read lock.
     * 
     * @return one of R_ACT_NONE, R_ACT_PROCESS or R_ACT_READ.
     */
    private byte getReadBuffer(AsyncIORequestImpl req)
      {
        synchronized (readLock)
          {
            byte act = R_ACT_NONE;
            // Moving to RST_READING claims the shared readBuffer for this caller. Only the next
            // updateReceiveState() releases it.
            switch (readState)
              {
                case RST_IDLE:
                  if (debug) Debug.message(this, "receive", this + ": Start receive (was IDLE)");
                  readBuffer = (Buf)bufferPool.alloc();
                  readBuffer.debug = debug;
                  if (req != null)
                    readBuffer.setRequest(req);
                  readState = RST_READING;
                  act = R_ACT_READ;
                  break;
                case RST_BUFFERED:
                  if (debug) Debug.message(this, "receive", this + ": Start receive (was BUFFERED)");
                  if (req != null)
                    readBuffer.setRequest(req);
                  readState = RST_READING;
                  act = R_ACT_READ;
                  break;
                case RST_PENDING:
                  if (debug) Debug.message(this, "receive", this + ": Start receive (was BUFFERED)");
                  if (req != null)
                    readBuffer.setRequest(req);
                  readState = RST_READING;
                  act = R_ACT_PROCESS;
                  break;
                case RST_READING:
                  if (debug) Debug.message(this, "receive", this + ": Ignored receive (was READING)");
                  break;
              }
            return act;
          }
      }

    /**
     * Updates the read state from the last unwrap result, holding the read lock.
     */
    private void updateReceiveState(SSLEngineResult result)
      {
        synchronized (readLock)
          {
            // An empty buffer goes back to the pool. With data left over, an underflow means more
            // bytes must be read first (BUFFERED). Any other status means complete records are
            // still waiting to be unwrapped (PENDING).
            if (readBuffer.isEmpty())
              {
                if (debug) Debug.message(this, "updateReceiveState", this + ": Receive state changed to IDLE");
                readBuffer.dispose();
                readBuffer = null;
                readState = RST_IDLE;
              }
            else
              {
                if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW)
                  {
                    if (debug) Debug.message(this, "updateReceiveState", this + ": Receive state changed to BUFFERED");
                    readState = RST_BUFFERED;
                  }
                else
                  {
                    if (debug) Debug.message(this, "updateReceiveState", this + ": Receive state changed to PENDING");
                    readState = RST_PENDING;
                  }
              }
          }
      }

    /**
     * A read has completed - or we are flushing any left-over buffered data. Unwrap it into the
     * recvQueue, and find the pending request.
     * 
     * @param buffer the buffer that has the received data, in getWriteBuffer()-state.
     */
    private boolean processReceived(Buf buffer) throws IOException
      {
        // size() flips the buffer into drain mode before unwrap reads it.
        if (debug) Debug.message(this, "processReceived", this + ": Read " + buffer.size() + " bytes");
        boolean more = true;
        SSLEngineResult result = null;
        while (more)
          {
            // Each unwrap writes into a fresh pooled buffer. Buffers that received plaintext join
            // recvQueue, and the rest are returned to the pool at once.
            Buf out = (Buf)bufferPool.alloc();
            result = engine.unwrap(buffer.getReadBuffer(), out.getWriteBuffer());
            if (debug) Debug.message(this, "processReceived", this + ": SSL Engine: " + result.bytesConsumed() + " in -> " + result.bytesProduced() + " out");

            if (result.bytesProduced() > 0)
              {
                recvQueue.add(out);
              }
            else
              {
                out.dispose();
              }
            // Unwrapping stops once the input is used up or a pass consumes nothing, such as on
            // underflow or when the handshake needs a wrap first. Looping on zero consumption
            // would never end.
            more = !buffer.isEmpty() && result.bytesConsumed() > 0;
            if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED)
              {
                processFinished();
              }
          }

        updateReceiveState(result);
        // The return value is not needed here. The call matters because on underflow it starts
        // another receive to append more bytes to the same buffer, and otherwise it advances the
        // handshake.
        processResult(buffer.getRequest(), result);
        return !recvQueue.isEmpty();
      }


    /**
     * Called when a buffer has been written, and is being returned to the caller. Make sure we determine
     * the proper request to complete, and write the next thing on the queue.
     */
    private void onWriteComplete(Buf buf)
      {
        if (debug) Debug.message(this, "onWriteComplete", this + ": Wrote " + buf.position() + " bytes");
        AsyncIORequestImpl req;

        // This removes the buffer that has just finished writing. The loop then keeps writing
        // queued buffers while remove() reports another one at the head.
        boolean more = xmitQueue.remove();

        while (more)
          {
            Buf next = (Buf)xmitQueue.getHead();
            try
              {
                if (debug) Debug.message(this, "onWriteComplete", this + ": Writing " + next.size() + " bytes");
                if (next.write(this))
                  {
                    if (debug) Debug.message(this, "onWriteComplete", this + ": Wrote " + next.position() + " bytes");
                    more = xmitQueue.remove();
                    // A caller's write in this buffer is complete too.
                    AsyncIORequestImpl r = next.getRequest();
                    synchronized (writeLock)
                      {
                        if (r != null && !writeReq.compareAndSet(r, null))
                          r = null;
                      }
                    if (r != null)
                      r.dispatch();
                    next.dispose();
                  }
                else
                  more = false; // completion continues asynchronously
              }
            catch (IOException iox)
              {
                writeException(iox);
                more = false;
              }
          }
        boolean dispatch = false;
        req = buf.getRequest();
        // The completed buffer's request must be the one recorded in writeReq. A mismatch means
        // two writes overlapped, which is treated as fatal.
        synchronized (writeLock)
          {
            if (req != null)
              {
                if (writeReq.compareAndSet(req, null))
                  dispatch = true;
                else
                  {
                    Debug.error(this, "onWriteComplete", "Write request conflict - head=" + writeReq.get() + ", completed=" + req);
                    throw new IllegalStateException("Write request conflict!");
                  }
              }
          }
        if (dispatch)
          req.dispatch();
        // A close requested while writes were still queued is finished here. Once the queue has
        // drained, the outbound side is closed and the close_notify handshake begins; once a
        // close_notify written asynchronously has gone out, the real endpoint is closed.
        if (closer != null && !engine.isOutboundDone())
          {
            engine.closeOutbound();
            processStatus(engine.getHandshakeStatus());
          }
        else if (closer != null && xmitQueue.isEmpty())
          closer.handshakeDone();
      }

    /**
     * Queues an encrypted buffer and transmits it to the real endpoint.
     */
    private boolean transmit(Buf buf) throws IOException
      {
        IOException x = writeX;
        if (x != null)
          throw x;
        if (debug) Debug.message(this, "transmit", this + ": Transmitting " + buf.size() + " bytes");
        // Only a buffer that becomes the queue head is written now. One queued behind others is
        // sent later from onWriteComplete(), and false is returned.
        if (xmitQueue.add(buf))
          {
            // if we could write synchronously first time around (because we were at the head
            // of the queue), then let's just write...
            if (buf.write(this)) // transmit
              {
                if (debug) Debug.message(this, "transmit", this + ": Transmit complete.");
                // this loop traverses the queue...
                while (xmitQueue.remove())
                  {
                    buf.dispose();
                    buf = (Buf)xmitQueue.getHead();
                    try
                      {
                        if (buf.write(this))
                          {
                            AsyncIORequestImpl req = buf.getRequest();
                            if (req != null)
                              req.dispatch();
                          }
                        else
                          return true; // this is common exit.
                      }
                    catch (IOException iox)
                      {
                        writeException(iox);
                      }
                  }
                return true;
              }
          }
        return false;
      }

    private void readException(IOException iox)
      {
        AsyncSecureRequest sreq;
        readX = iox;
        sreq = (AsyncSecureRequest)secureReq.get();
        // The pending request is claimed with a compare-and-set loop so it is failed exactly once
        // even when another thread clears it at the same time.
        while (sreq != null && !secureReq.compareAndSet(sreq, null))
          sreq = (AsyncSecureRequest)secureReq.get();
        if (sreq != null)
          sreq.dispatch(iox);

        AsyncIORequestImpl req = (AsyncIORequestImpl)readReq.get();
        while (req != null && !readReq.compareAndSet(req, null))
          req = (AsyncIORequestImpl)readReq.get();
        if (req != null)
          {
            req.fail(iox);
            req.dispose();
          }
      }

    private void writeException(IOException iox)
      {
        AsyncSecureRequest sreq;
        writeX = iox;
        sreq = (AsyncSecureRequest)secureReq.get();
        // This uses the same claiming pattern as readException(). writeX stays set, so every later
        // transmit() and actualWrite() rethrows it.
        while (sreq != null && !secureReq.compareAndSet(sreq, null))
          sreq = (AsyncSecureRequest)secureReq.get();
        if (sreq != null)
          sreq.dispatch(iox);

        AsyncIORequestImpl req = (AsyncIORequestImpl)writeReq.get();
        while (req != null && !writeReq.compareAndSet(req, null))
          req = (AsyncIORequestImpl)writeReq.get();
        if (req != null)
          {
            req.fail(iox);
            req.dispose();
          }
      }

  } // end of AsyncSSLEndpoint
