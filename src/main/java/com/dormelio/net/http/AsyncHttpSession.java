package com.dormelio.net.http;

import com.dormelio.net.AbstractAsyncEndpoint;
import com.dormelio.net.AsyncConnectionListener;
import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncIOAdapter;
import com.dormelio.net.AsyncIOHandler;
import com.dormelio.net.AsyncIOListener;
import com.dormelio.net.AsyncIORequest;
import com.dormelio.net.AsyncIORequestImpl;
import com.dormelio.net.EndpointOptions;
import com.dormelio.net.NetDebug;
import com.dormelio.net.httpCommon.NetHttpRequest;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.crypto.DiffieHellman;
import com.dormelio.util.crypto.Hex;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

/**
 * An HTTP-tunneling session.
 */
public class AsyncHttpSession
{
    /** Buffer length used by half-duplex mode */
    public static final int HD_BUF_LEN = 65536;

    /**
     * Delay after which a session that has not been joined and authenticated falls back to
     * half-duplex mode.
     */
    public static final int START_TIMEOUT = 5000;

    /**
     * Interval without activity on a half-duplex connection after which an idle timeout is
     * reported to the reader.
     */
    public static final int IDLE_TIMEOUT = 5000;

    // Session setup states

    /** Initial setup state */
    private static final byte SS_WAIT_INIT = 0;

    /** Session listener has been set; waiting for the join */
    private static final byte SS_WAIT_JOIN = 1;

    /** In the process of authenticating the session */
    private static final byte SS_JOIN_AUTH = 2;

    /** Setup is complete; session is open */
    private static final byte SS_DONE = 3;

    /** Used by findInstance */
    private static HashMap sessionMap = new HashMap();

    /** Used when generating random session IDs */
    private static Random rnd = new SecureRandom();

    /** Lock object used for all synchronization */
    private Object lock = new Object();

    /** State of the session setup process */
    private volatile byte setupState = SS_WAIT_INIT;

    /** The session ID */
    private int sessionID;

    /** Used to inform the owner of the session when it is opened */
    private AsyncConnectionListener listener;

    /** Connection information for attaching endpoints. */
    private ConnectionInfo info;

    /** Mode of the tunnel - set after authentication or when the join times out */
    private int mode = HttpEndpointModes.NONE;

    /** Listener informed about the session setup */
    private AsyncHttpSessionListener initListener = null;

    /** This timer monitors the delay in session start. */
    private LightweightTimer joinTimeout;

    /** Performs authentication using DH key exchange */
    private DiffieHellman auth = null;

    /** Set to true when endpoint is closed. */
    private boolean closed = false;

    /** this is set if session fails before endpoint is available */
    private IOException pendingException = null;

    /** Virtual endpoint used by extension */
    private SessionEndpoint endpoint = null;


    /**
     * A server connection attached to the session for a limited number of bytes. Applies the
     * session options while attached and restores the connection's own options on detach.
     */
    class Attachment
    {
        private AsyncHttpServerConnection connection;
        private int len;
        private EndpointOptions attachedOpts = null;
        private EndpointOptions detachedOpts = new EndpointOptions();


        public Attachment(EndpointOptions opts)
        {
            attachedOpts = opts;
        }


        public void attach(AsyncHttpServerConnection c, int n)
            throws IOException
        {
            // This is the session-wide lock shared with the endpoints. It guards connection and
            // len but not the option calls below.
            synchronized (lock) {
                // Only one connection at a time. A second attach before detach or close throws
                // IllegalStateException.
                if (connection != null)
                    throw new IllegalStateException();

                connection = c;
                len = n;
            }

            AsyncEndpoint ep = c.getEndpoint();

            // The connection's own options must be captured before the session options overwrite
            // them. Otherwise detach would restore the session values.
            detachedOpts.get(ep);
            attachedOpts.set(ep);
        }


        public AsyncEndpoint getEndpoint()
        {
            // Returns null while nothing is attached.
            AsyncEndpoint ep = null;

            synchronized (lock) {
                if (connection != null)
                    ep = connection.getEndpoint();
            }

            return ep;
        }


        public int getLength()
        {
            return len;
        }


        public boolean transfer(int n)
        {
            boolean detach = false;

            synchronized (lock) {
                // The attachment is released only when the count reaches exactly zero. For
                // example, attach(c, 1000), then transfer(600) leaves 400, and transfer(400)
                // detaches and returns true.
                len -= n;
                detach = (len == 0);
            }

            if (detach)
                detach();

            return detach;
        }


        public void detach()
        {
            AsyncHttpServerConnection c;

            synchronized (lock) {
                // Taking and clearing the connection under the lock means that, of concurrent
                // detach and close calls, only one acts on it.
                c = connection;
                connection = null;
                len = 0;
            }

            if (c == null)
                return;

            // A failure to restore the options is ignored, so the connection is detached anyway.
            try { detachedOpts.set(c.getEndpoint()); }

            catch (IOException iox) { /* forge ahead */ }

            c.detach();
        }


        public void close()
        {
            AsyncHttpServerConnection c;

            synchronized (lock) {
                // Unlike detach, this closes the connection without restoring its options.
                c = connection;
                connection = null;
                len = 0;
            }

            if (c != null)
                c.close();
        }
    }


    /** All of the connection information related to the local and remote hosts of the channel. */
    class ConnectionInfo
    {
        InetAddress remoteAddr;
        int remotePort;
        InetAddress localAddr;
        int localPort;


        /** Create the connection info. */
        public ConnectionInfo(InetAddress ra, int rp, InetAddress la, int lp)
        {
            remoteAddr = ra;
            remotePort = rp;
            localAddr = la;
            localPort = lp;
        }
    }


    /**
     * Session endpoint base class. This is the base class for all session endpoint types added to
     * handle details of data xfer for different modes of operation.
     */
    abstract class SessionEndpoint
        extends AbstractAsyncEndpoint
        implements AsyncIOHandler
    {
        /** The options being managed for this pseudo endpoint. */
        protected EndpointOptions options = new EndpointOptions();
        /** Tracks the state of the currently active read operation. */
        protected AsyncIORequestImpl activeRead = null;
        /** Tracks the state of the currently active write operation. */
        protected AsyncIORequestImpl activeWrite = null;
        /** the preconfigured in- send-box */
        protected Attachment in;
        /** the preconfigured out-box */
        protected Attachment out;
        /** All relevant information from the underlying channel information. */
        protected ConnectionInfo connectionInfo;
        /** Used to forward asynchronous completion messages to the extension. */
        protected AsyncIOListener listener;


        /**
         * Fully initialise the session with connection info and options for maintaining the 'latent'
         * state of the preferences.
         */
        public SessionEndpoint(ConnectionInfo inf)
        {
            in = new Attachment(options);
            // Both attachments share this one options object, so a setter's value also reaches the
            // other side's next attachment. setLinger and setTcpNoDelay update the current out
            // connection, while setTimeout updates the current in connection.
            out = new Attachment(options);
            connectionInfo = inf;
            // This listener is passed to every beginRead or beginWrite on an attached connection.
            // Asynchronous completions therefore come back through readDone and writeDone.
            listener = new AsyncIOAdapter()
                {
                    public void readComplete(AsyncIORequest req)
                    {
                        SessionEndpoint.this.readDone(req);
                    }


                    public void writeComplete(AsyncIORequest req)
                    {
                        SessionEndpoint.this.writeDone(req);
                    }
                };
        }


        /**
         * Marks the session closed and shuts it down.
         */
        public boolean actualClose(AsyncIORequestImpl req)
            throws IOException
        {
            // shutdown(null) leaves pendingException null. Later begin calls fail through the
            // closed flag instead.
            closed = true;
            shutdown(null);

            return true;
        }


        /** Cannot connect. */
        public boolean actualConnect(AsyncIORequestImpl req,
                                     InetAddress addr,
                                     int port)
            throws IOException
        {
            return false;
        }


        /** Cannot connect. */
        public void beginConnect(InetAddress addr,
                                 int port,
                                 AsyncIOListener lst)
        {
            throw new UnsupportedOperationException();
        }


        public InetAddress getInetAddress()
        {
            return connectionInfo.remoteAddr;
        }


        public InetAddress getLocalAddress()
        {
            return connectionInfo.localAddr;
        }


        public int getLocalPort()
        {
            return connectionInfo.localPort;
        }


        public int getPort()
        {
            return connectionInfo.remotePort;
        }


        public int getLinger()
            throws SocketException
        {
            return options.getSoLinger();
        }


        public void setLinger(int linger)
            throws SocketException
        {
            synchronized (lock) {
                options.setSoLinger(linger > 0, linger);
                AsyncEndpoint aep = out.getEndpoint();

                if (aep != null)
                    aep.setLinger(linger);
            }
        }


        public boolean getTcpNoDelay()
            throws SocketException
        {
            return options.getTcpNoDelay();
        }


        public void setTcpNoDelay(boolean on)
            throws SocketException
        {
            synchronized (lock) {
                options.setTcpNoDelay(on);
                AsyncEndpoint aep = out.getEndpoint();

                if (aep != null)
                    aep.setTcpNoDelay(on);
            }
        }


        public int getTimeout()
        {
            return options.getSoTimeout();
        }


        public void setTimeout(int timeout)
        {
            synchronized (lock) {
                options.setSoTimeout(timeout);
                AsyncEndpoint aep = in.getEndpoint();

                if (aep != null)
                    aep.setTimeout(timeout);
            }
        }


        /** Called to let the endpoint obtain the receiving connection. */
        private void readAttach(AsyncHttpServerConnection c,
                                int len)
            throws IOException
        {
            try {
                // A connection given for reading by the client is the one this endpoint writes to,
                // so it fills out. writeAttach likewise fills in.
                out.attach(c, len);
                processReadAttach(c, len);
            } catch (IOException iox) {
                // On failure the whole session endpoint is shut down before the exception is
                // passed to the caller.
                if (endpoint != null)
                    endpoint.shutdown(iox);
                throw (iox);
            }
        }


        /**
         * This is intended to allow for extensions.
         */
        protected abstract void processReadAttach(AsyncHttpServerConnection c,
                                                  int len)
            throws IOException;


        /** Called to let the endpoint obtain the sending connection. */
        private void writeAttach(AsyncHttpServerConnection c,
                                 int len)
            throws IOException
        {
            try {
                in.attach(c, len);
                processWriteAttach(c, len);
            } catch (IOException iox) {
                if (endpoint != null)
                    endpoint.shutdown(iox);
                throw (iox);
            }
        }


        /**
         * This is intended to allow for extensions.
         */
        protected abstract void processWriteAttach(AsyncHttpServerConnection c,
                                                   int len)
            throws IOException;


        /** Shut down the session and remember the failure for later operations. */
        private void shutdown(IOException iox)
        {
            synchronized (sessionMap) {
                // Once removed, findInstance no longer returns this session. The sessionMap lock
                // is released before the attachments take the session lock.
                sessionMap.remove(new Integer(getID()));
            }
            in.close();
            out.close();
            // A non-null value is thrown by every later beginRead or beginWrite.
            pendingException = iox;
        }


        protected int bytesAvailable()
        {
            // Full-duplex mode reports nothing pending. Half-duplex overrides this.
            return 0;
        }


        /** Intended to allow for extensions. */
        protected abstract void readDone(AsyncIORequest req);


        /** Intended to allow for extensions. */
        protected abstract void writeDone(AsyncIORequest req);
    }


    /**
     * Full-duplex session endpoint subclass.
     */
    class FDSessionEndpoint
        extends SessionEndpoint
    {
        private AsyncIORequestImpl pendingRead = null;
        private AsyncIORequestImpl pendingWrite = null;


        public FDSessionEndpoint(ConnectionInfo inf)
        {
            super(inf);
        }


        /**
         * Begin an asynchronous read operation.
         */
        protected int beginReadImpl(byte[] buffer,
                                    int off,
                                    int len,
                                    AsyncIOListener lst)
            throws IOException
        {
            IOException iox = null;
            int n = 0;

            synchronized (lock) {
                if (activeRead != null)
                    throw new IllegalStateException("multiple simultaneous async read operations");

                if (closed)
                    throw new IOException("Endpoint is closed");

                if (pendingException != null)
                    throw pendingException;

                // The request stays active while actualRead returns 0. It is then finished later
                // by readDone or processWriteAttach through its listener.
                activeRead = AsyncIORequestImpl.getReadReq(this, buffer, off, len, this, lst);
            }

            try { n = actualRead(activeRead, buffer, off, len); }

            catch (IOException x) { iox = x; }

            // A result available at once (data or failure) is returned directly to the caller, so
            // the request is disposed here without notifying the listener.
            if ((n > 0) || (iox != null)) {
                AsyncIORequestImpl req;

                synchronized (lock) {
                    req = activeRead;
                    activeRead = null;
                }
                req.dispose();
            }

            if (iox != null)
                throw iox;

            return n;
        }


        /**
         * Begin an asynchronous write operation.
         */
        public int beginWrite(byte[] buffer,
                              int off,
                              int len,
                              AsyncIOListener lst)
            throws IOException
        {
            IOException iox = null;
            int n = 0;

            synchronized (lock) {
                if (activeWrite != null)
                    throw new IllegalStateException("multiple simultaneous async write operations");

                if (closed)
                    throw new IOException("Endpoint is closed");

                if (pendingException != null)
                    throw pendingException;

                activeWrite = AsyncIORequestImpl.getWriteReq(this, buffer, off, len, this, lst);
            }

            try { n = actualWrite(activeWrite, buffer, off, len); }

            catch (IOException x) { iox = x; }

            if ((n > 0) || (iox != null)) {
                AsyncIORequestImpl req;

                synchronized (lock) {
                    req = activeWrite;
                    activeWrite = null;
                }
                req.dispose();
            }

            if (iox != null)
                throw iox;

            return n;
        }


        /** Perform an actual read operation. */
        public int actualRead(AsyncIORequestImpl req,
                              byte[] buf,
                              int off,
                              int len)
            throws IOException
        {
            AsyncEndpoint ep = null;
            IOException iox = null;
            int nRead = 0;

            synchronized (lock) {
                ep = in.getEndpoint();

                // With no in connection yet, the request is parked. processWriteAttach retries it
                // when the connection arrives.
                if (ep == null)
                    pendingRead = req;
            }

            if (ep == null)
                return 0;

            // Caps the read at the attachment's remaining count so it never runs past this
            // connection's share. For example, len 4096 with 1000 remaining reads at most 1000.
            int n = Math.min(len, in.getLength());

            try {
                nRead = ep.beginRead(buf, off, n, listener);

                if (nRead > 0) {
                    if (NetDebug.HTTP_DATA.show())
                        Debug.message(this, "actualRead(" + ep + ")", Hex.toString(buf, off, nRead));

                    in.transfer(nRead);
                }
            } catch (IOException x) {
                iox = x;
                // A failed connection is released. A later attach can supply a new one.
                in.detach();
            }

            if (iox != null)
                throw iox;

            return nRead;
        }


        /** Perform an actual write operation. */
        public int actualWrite(AsyncIORequestImpl req,
                               byte[] buf,
                               int off,
                               int len)
            throws IOException
        {
            IOException iox = null;
            int nWritten = 0;
            AsyncEndpoint ep;

            synchronized (lock) {
                ep = out.getEndpoint();

                // With no out connection yet, the request is parked. processReadAttach retries it
                // when the connection arrives.
                if (ep == null)
                    pendingWrite = req;
            }

            if (ep == null)
                return 0;

            // Caps the write the same way as actualRead, against the out attachment.
            int n = Math.min(len, out.getLength());

            try {
                nWritten = ep.beginWrite(buf, off, n, listener);

                if (nWritten > 0) {
                    if (NetDebug.HTTP_DATA.show())
                        Debug.message(this,
                                      "actualWrite(" + ep + ")",
                                      Hex.toString(buf, off, nWritten));

                    out.transfer(nWritten);
                }
            } catch (IOException x) {
                iox = x;
                out.detach();
            }

            if (iox != null)
                throw iox;

            return nWritten;
        }


        /**
         * This is intended to allow for extensions.
         */
        protected void processReadAttach(AsyncHttpServerConnection c,
                                         int len)
            throws IOException
        {
            int n = 0;
            IOException iox = null;

            // If a write operation was deferred because of
            // unavailable reciever, attempt to kick it off now
            // that receiver is available.
            //
            AsyncIORequestImpl req;

            synchronized (lock) {
                req = pendingWrite;
                pendingWrite = null;
            }

            if (req != null) {
                // The caller of beginWrite already got 0, so a result now must go through
                // req.complete or req.fail. If the result is still 0, writeDone finishes it.
                try { n = actualWrite(req, req.getBuffer(), req.getOffset(), req.getLength()); }

                catch (IOException x) { iox = x; }

                if ((n > 0) || (iox != null)) {
                    synchronized (lock) {
                        req = activeWrite;
                        activeWrite = null;
                    }

                    if (iox != null)
                        req.fail(iox);
                    else
                        req.complete(n);
                    req.dispose();
                }
            }
        }


        /**
         * This is intended to allow for extensions.
         */
        protected void processWriteAttach(AsyncHttpServerConnection c,
                                          int len)
            throws IOException
        {
            // If a read operation was deferred because of
            // unavailable sender, attempt to kick it off now
            // that sender is available.
            //
            int n = 0;
            IOException iox = null;
            AsyncIORequestImpl req;

            synchronized (lock) {
                req = pendingRead;
                pendingRead = null;
            }

            if (req != null) {
                // The caller of beginRead already got 0, so a result now must go through
                // req.complete or req.fail. If the result is still 0, readDone finishes it.
                try { n = actualRead(req, req.getBuffer(), req.getOffset(), req.getLength()); }

                catch (IOException x) { iox = x; }

                if ((n > 0) || (iox != null)) {
                    synchronized (lock) {
                        req = activeRead;
                        activeRead = null;
                    }

                    if (iox != null)
                        req.fail(iox);
                    else
                        req.complete(n);
                    req.dispose();
                }
            }
        }


        /**
         * Forwarding hook. This is invoked when a read completes. It prepares the results for
         * return to the upper layers.
         */
        protected void readDone(AsyncIORequest req)
        {
            int n = 0;
            IOException iox = null;
            AsyncIORequestImpl r = null;

            try {
                n = req.finishRequest();
                // The bytes are counted against the attachment before the request is completed.
                // This can detach the connection.
                in.transfer(n);
            } catch (IOException x) {
                iox = x;
                in.detach();
            }

            synchronized (lock) {
                r = activeRead;
                activeRead = null;
            }

            if (iox != null)
                r.fail(iox);
            else if (n > 0)
                r.complete(n);
            else
                Debug.error(this, "readDone", "0 byte read completion.");
            r.dispose();
        }


        /**
         * Forwarding hook. This is invoked when a write completes. It prepares the results for
         * return to the upper layers.
         */
        protected void writeDone(AsyncIORequest req)
        {
            int n = 0;
            IOException iox = null;
            AsyncIORequestImpl r = null;

            try {
                n = req.finishRequest();
                // The bytes are counted against the out attachment before completing. This can
                // detach the connection.
                out.transfer(n);
            } catch (IOException x) {
                iox = x;
                out.detach();
            }

            synchronized (lock) {
                r = activeWrite;
                activeWrite = null;
            }

            if (iox != null)
                r.fail(iox);
            else
                r.complete(n);
            r.dispose();
        }
    }


    /**
     * Half-duplex session endpoint subclass.
     */
    class HDSessionEndpoint
        extends SessionEndpoint
    {
        // receive data buffer
        private CircularBuffer inBuffer = new CircularBuffer(HD_BUF_LEN);
        // transmit data buffer
        private CircularBuffer outBuffer = new CircularBuffer(HD_BUF_LEN);

        // xfer-in buffer
        private byte[] inXfer = new byte[1024];
        // xfer-out buffer
        private byte[] outXfer = new byte[1024];

        // xfer-in blocking behaviour
        private CircularBuffer.BlockedReadHook readHook;
        private CircularBuffer.BlockedWriteHook writeHook;

        // xfer-out blocking behaviour
        private CircularBuffer.BlockedReadHook copyOutHook;
        // pending copyIn
        private CircularBuffer.BlockedWriteHook copyInHook;

        // segment of pending/active transfer
        private int copyInOff = 0;
        private int copyInLen = 0;
        // time stamp of last activity
        private long lastTransaction;
        // point in time, latest read might timeout
        private long readTimeout = 0;
        // timer that triggers timeout check approx. every 10 seconds
        private LightweightTimer readWatchdog;


        /**
         * Fully initialise a half-duplex session for handling data transmission.
         */
        public HDSessionEndpoint(ConnectionInfo inf)
        {
            super(inf);

            inBuffer.setExceptionMode(CircularBuffer.THROW_ON_READ);
            inBuffer.setDiagnosticName("recv");
            outBuffer.setExceptionMode(CircularBuffer.THROW_ON_WRITE);
            outBuffer.setDiagnosticName("xmit");

            readHook = new CircularBuffer.BlockedReadHook()
                {
                    public void readAvailable()
                    {
                        resumeRead();
                    }
                };

            writeHook = new CircularBuffer.BlockedWriteHook()
                {
                    public void writeAvailable()
                    {
                        resumeWrite();
                    }
                };

            copyOutHook = new CircularBuffer.BlockedReadHook()
                {
                    public void readAvailable()
                    {
                        copyOut();
                    }
                };

            copyInHook = new CircularBuffer.BlockedWriteHook()
                {
                    public void writeAvailable()
                    {
                        resumeCopyIn();
                    }
                };

            readWatchdog =
                new LightweightTimer(new Runnable()
                    {
                        public void run()
                        {
                            // Once the session is closed or shut down, the watchdog stops.
                            if (closed || (pendingException != null))
                                readWatchdog.cancel();
                            else
                                checkTimeout();
                        }
                    });

            readWatchdog.scheduleEvery(IDLE_TIMEOUT * 2);
        }


        /** Begin an asynchronous read operation. */
        protected int beginReadImpl(byte[] buffer,
                                    int off,
                                    int len,
                                    AsyncIOListener lst)
            throws IOException
        {
            IOException iox = null;
            int n = 0;

            synchronized (lock) {
                if (activeRead != null)
                    throw new IllegalStateException("multiple simultaneous async read operations");

                if (closed)
                    throw new IOException("Endpoint is closed");

                if (pendingException != null)
                    throw pendingException;

                activeRead = AsyncIORequestImpl.getReadReq(this, buffer, off, len, this, lst);
            }

            try { n = actualRead(activeRead, buffer, off, len); }

            catch (IOException x) { iox = x; }

            if ((n > 0) || (iox != null)) {
                AsyncIORequestImpl req;

                synchronized (lock) {
                    req = activeRead;
                    activeRead = null;
                }
                req.dispose();
            } else if (options.getSoTimeout() > 0) {
                synchronized (lock) {
                    // Sets a deadline only for a read that is left pending. For example, SO
                    // timeout 3000 gives now + 3000. The watchdog checks every 10000 ms, so expiry
                    // can be reported up to about 10 s late.
                    readTimeout = System.currentTimeMillis() + options.getSoTimeout();
                }
            }

            if (iox != null)
                throw iox;

            return n;
        }


        /** Begin an asynchronous write operation. */
        public int beginWrite(byte[] buffer,
                              int off,
                              int len,
                              AsyncIOListener lst)
            throws IOException
        {
            IOException iox = null;
            int n = 0;

            synchronized (lock) {
                if (activeWrite != null)
                    throw new IllegalStateException("multiple simultaneous async write operations");

                if (closed)
                    throw new IOException("Endpoint is closed");

                if (pendingException != null)
                    throw pendingException;

                activeWrite = AsyncIORequestImpl.getWriteReq(this, buffer, off, len, this, lst);
            }

            try { n = actualWrite(activeWrite, buffer, off, len); }

            catch (IOException x) { iox = x; }

            if ((n > 0) || (iox != null)) {
                AsyncIORequestImpl req;

                synchronized (lock) {
                    req = activeWrite;
                    activeWrite = null;
                }
                req.dispose();
            }

            if (iox != null)
                throw iox;

            return n;
        }


        /** Perform an actual read operation. */
        public int actualRead(AsyncIORequestImpl req,
                              byte[] buf,
                              int off,
                              int len)
            throws IOException
        {
            // This only drains the receive buffer; copyIn fills it from the connection. readHook's
            // readAvailable resumes the pending read.
            return inBuffer.read(buf, off, len, readHook);
        }


        /** Perform an actual write operation. */
        public int actualWrite(AsyncIORequestImpl req,
                               byte[] buf,
                               int off,
                               int len)
            throws IOException
        {
            // This only fills the transmit buffer; copyOut drains it to the connection.
            // writeHook's writeAvailable resumes the pending write.
            return outBuffer.write(buf, off, len, writeHook);
        }


        protected int bytesAvailable()
        {
            // Each call marks activity for the idle timeout. lastTransaction starts at 0, so until
            // this runs once, any check reports an idle timeout.
            lastTransaction = System.currentTimeMillis();
            checkTimeout();

            // Reports the bytes queued for transmission, not received data.
            return outBuffer.nBytesReadable();
        }


        /**
         * This is intended to allow for extensions.
         */
        protected void processReadAttach(AsyncHttpServerConnection c, int len)
            throws IOException
        {
            // A new out connection starts draining the transmit buffer at once.
            copyOut();
        }


        /**
         * This is intended to allow for extensions.
         */
        protected void processWriteAttach(AsyncHttpServerConnection c, int len)
            throws IOException
        {
            // A new in connection starts filling the receive buffer at once.
            copyIn();
        }


        /** Copy queued receive data from connection to inBuffer */
        private void copyIn()
        {
            // The endpoint is read once. The loop ends when the attachment is used up and
            // detached.
            AsyncEndpoint ep = in.getEndpoint();
            boolean done = false;

            while (!done && (in.getLength() > 0)) {
                int nBytes = Math.min(in.getLength(), inXfer.length);

                try {
                    // true means the chunk arrived synchronously. Otherwise readDone handles it
                    // when the read completes.
                    if (ep.beginReadFully(inXfer, 0, nBytes, listener)) {
                        synchronized (lock) {
                            copyInOff = 0;
                            copyInLen = nBytes;
                        }
                        done = doCopyIn();

                        // Bytes left in the segment mean the receive buffer is full. copyInHook
                        // resumes the copy once space is free.
                        if (copyInLen > 0)
                            break;
                    } else {
                        // read continues asynchronously in readDone
                        break;
                    }
                } catch (IOException iox) {
                    // Posting the failure to the receive buffer lets it reach the reader.
                    inBuffer.post(iox);
                    in.detach();
                    break;
                }
            }
        }


        /**
         * Forwarding hook. This is invoked when a read completes. It prepares the results for
         * return to the upper layers.
         */
        protected void readDone(AsyncIORequest req)
        {
            try {
                boolean done = false;

                // Data arriving from the connection clears any read deadline.
                readTimeout = 0;
                req.finishRequest();

                synchronized (lock) {
                    copyInOff = 0;
                    copyInLen = req.getLength();
                }
                done = doCopyIn();

                // Fetches the next chunk only when this one was fully buffered and the attachment
                // is not yet exhausted.
                if ((copyInLen == 0) && !done)
                    copyIn();
            } catch (IOException iox) {
                inBuffer.post(iox);
                in.detach();
            }
        }


        /** Resume copying after notification of written data */
        private void resumeCopyIn()
        {
            boolean done = doCopyIn();

            if ((copyInLen == 0) && !done)
                copyIn();
        }


        /** Perform copyIn at current segment (if possible) */
        private boolean doCopyIn()
        {
            boolean done = false;

            try {
                int n;

                // The loop stops when the segment is drained, the attachment is exhausted, or
                // write returns 0 (buffer full, with copyInHook left to resume).
                while ((copyInLen > 0)
                       && !done
                       && ((n = inBuffer.write(inXfer, copyInOff, copyInLen, copyInHook)) > 0)) {
                    synchronized (lock) {
                        copyInOff += n;
                        copyInLen -= n;
                    }
                    // true means the attachment's count reached 0 and the connection was detached.
                    done = in.transfer(n);
                }
            } catch (IOException iox) {
                // Failures here are only logged. The segment stays as it was.
                Debug.exception(this, "resumeCopyIn", iox, true);
            }

            return done;
        }


        /**
         * Copy queued transmit data from outBuffer to connection
         */
        private void copyOut()
        {
            AsyncEndpoint ep = out.getEndpoint();

            while (out.getLength() > 0) {
                int nBytes = Math.min(out.getLength(), outXfer.length);

                try {
                    // An empty transmit buffer returns 0. copyOutHook later restarts copyOut.
                    int n = outBuffer.read(outXfer, 0, nBytes, copyOutHook);

                    // keep copying only while data was written synchronously and
                    // the connection stays attached
                    if ((n > 0) && (ep.beginWriteFully(outXfer, 0, n, listener)) && !out.transfer(n))
                        continue;
                } catch (IOException iox) {
                    // Posting the failure to the transmit buffer lets it reach the writer.
                    outBuffer.post(iox);
                    out.detach();
                }
                break;
            }
        }


        /**
         * Receiver listener callback, invoked after writing data to connection is completed
         */
        protected void writeDone(AsyncIORequest req)
        {
            try {
                req.finishRequest();

                // true means the attachment is exhausted and detached, so nothing more goes to
                // this connection.
                if (out.transfer(req.getLength()))
                    return;
            } catch (IOException iox) {
                outBuffer.post(iox);
                out.detach();

                return;
            }
            copyOut();
        }


        /**
         * Resume pending read operation.
         */
        private void resumeRead()
        {
            int nRead = 0;
            IOException iox = null;
            // activeRead is read without the lock only to skip when idle. It is read again under
            // the lock before completion.
            AsyncIORequestImpl req = activeRead;

            if (req == null)
                return;

            try { nRead = actualRead(req, req.getBuffer(), req.getOffset(), req.getLength()); }

            catch (IOException x) { iox = x; }

            // The caller of beginRead already got 0, so the result goes through the request's
            // listener.
            if ((iox != null) || (nRead > 0)) {
                synchronized (lock) {
                    readTimeout = 0;
                    req = activeRead;
                    activeRead = null;
                }

                if (iox != null)
                    req.fail(iox);
                else
                    req.complete(nRead);
                req.dispose();
            }
        }


        /**
         * Resume pending write operation.
         */
        private void resumeWrite()
        {
            int nWritten = 0;
            IOException iox = null;
            AsyncIORequestImpl req = activeWrite;

            if (req == null)
                return;

            try { nWritten = actualWrite(req, req.getBuffer(), req.getOffset(), req.getLength()); }

            catch (IOException x) { iox = x; }

            // The caller of beginWrite already got 0, so the result goes through the request's
            // listener.
            if ((iox != null) || (nWritten > 0)) {
                synchronized (lock) {
                    req = activeWrite;
                    activeWrite = null;
                }

                if (iox != null)
                    req.fail(iox);
                else
                    req.complete(nWritten);
                req.dispose();
            }
        }


        /**
         * Check if idle or read timeout has expired. On idle timeout, an IOException is triggered;
         * on read timeout, an InterruptedIOException.
         */
        private void checkTimeout()
        {
            long now = System.currentTimeMillis();

            synchronized (lock) {
                // An expired read deadline takes precedence over the idle check. Either exception
                // is posted to the receive buffer.
                if ((readTimeout > 0) && (readTimeout < now))
                    inBuffer.post(new InterruptedIOException());
                else if ((lastTransaction + IDLE_TIMEOUT) < now)
                    inBuffer.post(new IOException("HTTP Request idle timeout."));
            }
        }
    }


    /**
     * This constructor creates a new instance with the given session ID and schedules the join
     * timeout, after which the session falls back to half-duplex mode.
     */
    protected AsyncHttpSession(int id,
                               AsyncEndpoint initial,
                               AsyncConnectionListener lst)
    {
        // Setup runs as follows. getInstance registers the session. setSessionListener waits for
        // the join, receivedJoin sends the DH challenge, and authenticate creates the full-duplex
        // endpoint (mode 2). If that has not happened within START_TIMEOUT, the half-duplex
        // endpoint (mode 1) is created instead.
        sessionID = id;
        listener = lst;
        info = new ConnectionInfo(initial.getInetAddress(),
                                  initial.getPort(),
                                  initial.getLocalAddress(),
                                  initial.getLocalPort());
        auth = new DiffieHellman();

        // The join timer runs once, START_TIMEOUT (5000 ms) after construction. It is cancelled
        // only by a successful full-duplex authenticate.
        joinTimeout = new LightweightTimer((new Runnable()
                    {
                        public void run()
                        {
                            AsyncHttpSessionListener lst = null;

                            synchronized (lock) {
                                // A mode still at 0 means authenticate has not completed a
                                // full-duplex setup. The shared lock makes the timeout and
                                // authenticate mutually exclusive, so exactly one of them creates
                                // the endpoint. If this timer fires after authenticate, it does
                                // nothing.
                                if (mode == HttpEndpointModes.NONE) {
                                    setupState = SS_DONE;
                                    mode = HttpEndpointModes.HALF;
                                    endpoint = new HDSessionEndpoint(info);
                                    lst = initListener;
                                }
                            }

                            // If no session listener was ever set, the session still switches to
                            // half-duplex (mode 1), but no one is told and the endpoint is never
                            // passed to asyncAccept. The callbacks run outside the lock.
                            if (lst != null) {
                                lst.setMode(mode);
                                lst.setDHResponse(auth.getChallenge());
                                listener.asyncAccept(endpoint);
                            }
                        }
                    }));
        joinTimeout.scheduleIn(START_TIMEOUT);
    }


    /** Get the session ID. */
    public int getID()
    {
        return sessionID;
    }


    /** Set the session listener. */
    public void setSessionListener(AsyncHttpSessionListener lst)
    {
        synchronized (lock) {
            initListener = lst;
            // The state moves to SS_WAIT_JOIN whatever the current state is.
            setupState = SS_WAIT_JOIN;
        }
    }


    /** Set the response received to our challenge. */
    public void setResponse(String dhResponse)
    {
        auth.setResponse(dhResponse);
    }


    /**
     * Called when a second HTTP connection has arrived with a join request with our session ID.
     */
    public void receivedJoin()
    {
        AsyncHttpSessionListener lst = null;

        // The state is tested and set under the lock, which the join timeout also holds, so a
        // timeout that has already switched to half-duplex is not overwritten. Only the first join
        // after setSessionListener sends the challenge; later joins do nothing.
        synchronized (lock) {
            lst = initListener;
            if ((lst != null) && (setupState == SS_WAIT_JOIN))
                setupState = SS_JOIN_AUTH;
            else
                lst = null;
        }

        if (lst != null)
            lst.setDHResponse(auth.getChallenge());
    }


    /** Join failures are ignored. */
    public void joinFailed(IOException iox)
    {
    }


    public boolean authenticate(NetHttpRequest req,
                                byte[] key)
    {
        boolean authenticated = auth.checkKey(key, req.getPath());
        AsyncHttpSessionListener lst = null;

        if (!authenticated)
            return false;

        // Only a REQ_JOIN request advances setup. Any other request whose key
        // checks out returns true and leaves setupState, mode and endpoint unchanged.
        if (req.getRequest() == NetHttpRequest.REQ_JOIN)
            synchronized (lock) {
            // A valid key is refused unless receivedJoin has already moved setup to SS_JOIN_AUTH.
            // A key arriving before the join, or after setup finished (including after the
            // half-duplex fallback), gives false.
            if (setupState != SS_JOIN_AUTH)
                authenticated = false;
            else {
                setupState = SS_DONE;
                mode = HttpEndpointModes.FULL;
                endpoint = new FDSessionEndpoint(info);
                lst = initListener;
                // Cancelling the timer is not what keeps the fallback away. The mode != 0 check
                // inside the timer does that even if the timer has already fired.
                joinTimeout.cancel();
            }
        }

        if (lst != null) {
            lst.setMode(mode);
            listener.asyncAccept(endpoint);
        }

        return authenticated;
    }


    /** Called to let the endpoint obtain the receiving connection. */
    void readAttach(AsyncHttpServerConnection connection,
                    int len)
    {
        // Before setup completes there is no endpoint. The connection is then only logged; it is
        // neither attached nor closed here.
        if (endpoint == null) {
            Debug.error(this, "readAttach", "readAttach without endpoint");

            return;
        }

        try { endpoint.readAttach(connection, len); }

        catch (IOException iox) {
            // The endpoint has already shut itself down. Removing the map entry again is harmless,
            // because HashMap.remove ignores absent keys.
            synchronized (sessionMap) {
                sessionMap.remove(new Integer(sessionID));
            }
        }
    }


    /** Called to let the endpoint obtain the sending connection. */
    void writeAttach(AsyncHttpServerConnection connection,
                     int len)
    {
        if (endpoint == null) {
            Debug.error(this, "writedAttach", "writeAttach without endpoint");

            return;
        }

        try { endpoint.writeAttach(connection, len); }

        catch (IOException iox) {
            synchronized (sessionMap) {
                sessionMap.remove(new Integer(sessionID));
            }
        }
    }


    int bytesAvailable()
    {
        // Returns 0 until setup has created an endpoint.
        if (endpoint == null)
            return 0;

        return endpoint.bytesAvailable();
    }


    void close()
    {
        // Does nothing before an endpoint exists.
        if (endpoint != null)
            endpoint.beginClose(null);
    }


    /** Get a new session instance for the request. */
    public static AsyncHttpSession getInstance(AsyncEndpoint ep,
                                               AsyncConnectionListener lst)
    {
        AsyncHttpSession session;

        synchronized (sessionMap) {
            // Generating the ID and inserting it under the same sessionMap lock keeps two
            // concurrent sessions from getting the same ID.
            int id = getNextID();

            session = new AsyncHttpSession(id, ep, lst);
            sessionMap.put(new Integer(id), session);
        }

        return session;
    }


    /** Find an instance of a session given the tunnel ID. */
    public static AsyncHttpSession findInstance(int id)
    {
        AsyncHttpSession session = null;

        synchronized (sessionMap) {
            // Returns null for an unknown ID and for a session that shutdown or a failed attach
            // has removed.
            session = (AsyncHttpSession)sessionMap.get(new Integer(id));
        }

        return session;
    }


    /** Generate a new session ID. */
    private static int getNextID()
    {
        int id;

        do {
            // Masking off the sign bit keeps IDs in 0..2147483647. For example, nextInt() = -5
            // (0xFFFFFFFB) becomes 2147483643. The loop draws again on a collision. Callers must
            // hold the sessionMap lock so that this check and the following put cannot interleave
            // with another getInstance.
            id = rnd.nextInt() & 0x7FFFFFFF;

            // Make sure the next ID doesn't already exist.
            //
        } while (sessionMap.containsKey(new Integer(id)));

        return id;
    }
}
