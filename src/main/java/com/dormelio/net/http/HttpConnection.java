package com.dormelio.net.http;

import com.dormelio.compatibility.CThread;
import com.dormelio.net.Endpoint;
import com.dormelio.net.NetDebug;
import com.dormelio.util.Debug;
import com.dormelio.util.crypto.Hex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class manages one end of an HTTP tunnel connection.  It functions
 * as a finite state machine with the following states:
 * <ul>
 * <li>Failed</li>
 * <li>Detached</li>
 * <li>Half Duplex</li>
 * <li>Full Duplex Read</li>
 * <li>Full Duplex Write</li>
 * </ul>
 *
 * The abstract methods init, idle, intermission, epilogue and shutdown are
 * required in order to make the underlying mechanism work.
 */
public abstract class HttpConnection extends CThread
{
   /**
    * Maximum size of data block that may be transmitted all at once without
    * chunking the data for only a portion of it at a time.
    */
    public static final int WRITE_BLOCK_SIZE = 65536;

   /**
    * Indicates that the tunnel has encountered a fatal error and cannot
    * continue.
    */
    public static final int FAILED = -1;

   /**
    * Indicates a normal reattachment of the tunnel.
    */
    public static final int DETACHED = 0;

   /**
    * Indicates a half duplex tunnel state.
    */
    public static final int HALF_DUPLEX = 1;

   /**
    * Indicates that the tunnel is full duplex with read being expedited.
    */
    public static final int FULL_DUPLEX_READ = 2;

   /**
    * Indicates that the tunnel is full duplex with write being expedited.
    */
    public static final int FULL_DUPLEX_WRITE = 3;

   /**
    * Milliseconds to pause before polling again after an empty read.
    */
    public static final long IDLE_WAIT = 100L;

   /**
    * Milliseconds to pause before polling again after a read with data.
    */
    public static final long RESPONSE_WAIT = 20L;

   /**
    * <I>Transient.</I> The "local" endpoint of this connection.
    */
    private Endpoint endpoint;

   /**
    * <I>Transient.</I> The stream from the local endpoint.
    */
    private DataInputStream istr;

   /**
    * <I>Transient.</I> The stream to the local endpoint.
    */
    private DataOutputStream ostr;

   /**
    * <I>Transient.</I> The number of bytes left to transmit in the current
    * block.
    */
    protected int nLeft = 0;

   /**
    * <I>Transient.</I> The current state of the connection.
    */
    protected int mode = DETACHED;

   /**
    * <I>Transient.</I> The parent data handler for all connections in this
    * tunnel collection.
    */
    protected HttpDataHandler handler = null;

   /**
    * <I>Transient.</I> Any exceptions that may have occurred during
    * communication with the local endpoint.
    */
    protected IOException exception = null;

   /**
    * <I>Transient.</I> Indicates whether this connection is functioning
    * normally.
    */
    protected volatile boolean running = true;

   /**
    * <I>Transient.</I> Indicates HTTP version.
    */
    protected int httpVer = 11;


   /**
    * Constructs a connection thread over the specified end point and
    * streams.
    */
    public HttpConnection(
        String nm, Endpoint ep, DataInputStream in, DataOutputStream out
    )
    {
        super(nm);
        this.endpoint = ep;
        this.istr = in;
        this.ostr = out;
    }


   /**
    * Returns the underlying end point associated with this HTTP connection.
    *
    * @return   underlying end point.
    */
    public Endpoint getEndpoint()
    {
        return endpoint;
    }


   /**
    * Returns the underlying input stream associated with this HTTP
    * connection.
    *
    * @return   underlying input stream.
    */
    public DataInputStream getInputStream()
    {
        return istr;
    }


   /**
    * Returns the underlying output stream associated with this HTTP
    * connection.
    *
    * @return   underlying output stream.
    */
    public DataOutputStream getOutputStream()
    {
        return ostr;
    }


   /**
    * Sits in a loop servicing this tunnel connection until it fails or is
    * closed, then closes the end point.
    */
    public void run()
    {
        // Local copies are used because close() may null the fields from another thread. The loop
        // keeps working, and the end point can still be force-closed at the end.
        Endpoint ep = endpoint;
        DataInputStream in = istr;
        DataOutputStream out = ostr;
        // init runs on the connection thread, once, before the first idle.
        init(ep, in, out);
        while (running)
        {
            // mode stays at the state returned by idle for the whole pass. available() switches on
            // it.
            mode = idle(ep, in, out);
            switch (mode)
            {
            case FAILED:
                running = false;
                break;
            case DETACHED:
                break;
            case HALF_DUPLEX:
                // The read side is attached before intermission sends the next request. The write
                // side is attached only if that request was actually sent.
                handler.readAttach(this);
                if (intermission(out, handler.writeAvailable()))
                    handler.writeAttach(this);
                epilogue(in, out);
                break;
            case FULL_DUPLEX_READ:
                handler.readAttach(this);
                epilogue(in, out);
                break;
            case FULL_DUPLEX_WRITE:
                handler.writeAttach(this);
                epilogue(in, out);
                break;
            default:
                Debug.error(
                    this, "run",
                    "Invalid mode returned from idle - " + mode
                );
                running = false;
                break;
            }
            // Reset after every pass, so available() returns 0 between passes and after the loop
            // ends.
            mode = DETACHED;
        }
        shutdown(in, out);
        if (NetDebug.CONNECTIONS.show())
        {
            Debug.message(
                this, "run", "Closed HTTP connection " + getName() +
                " from " + ep.getInetAddress() + ":" + ep.getPort() +
                " to port " + ep.getLocalPort()
            );
        }
        // Runs however the loop ended: failure, close(), or an invalid mode.
        ep.closeForce();
        ep = null;
        in = null;
        out = null;
    }


   /**
    * Invoked once at the start of the connection thread, before the service
    * loop.  Subclasses put their initialization behavior here so that it
    * runs on the connection thread rather than in the constructor.
    *
    * @param   ep      local end point.
    * @param   in      local input stream.
    * @param   out     local output stream.
    */
    protected abstract void init(
        Endpoint ep, DataInputStream in, DataOutputStream out
    );


   /**
    * Indicates the mode in which the connection thread will remain until
    * the next state change is required.
    *
    * @param   ep      local end point.
    * @param   in      local input stream.
    * @param   out     local output stream.
    *
    * @return   The operating mode to enter which is one of the modes defined
    *           in this class.
    */
    protected abstract int idle(
        Endpoint ep, DataInputStream in, DataOutputStream out
    );


   /**
    * Invoked in half duplex mode after the read channel has been attached
    * to move the remote side to the next mode of operation.
    * <p>
    * The length argument is provided in case this method needs to do
    * something smart like ask for a number of bytes corresponding to the
    * amount of data in the local endpoint's read buffer.
    *
    * @param out      stream to remote thread.
    * @param length   the write block size.
    *
    * @return   <code>true</code> when the write channel should be attached.
    */
    protected abstract boolean intermission(DataOutputStream out, int length);


   /**
    * Invoked after a block has been transferred in any of the attached
    * modes.  This method is useful when confirmation of some data or
    * channel state is required.
    *
    * @param in    stream coming from client.
    * @param out   stream going to client.
    */
    protected abstract void epilogue(DataInputStream in, DataOutputStream out);


   /**
    * Invoked immediately prior to shutting down a connection thread.
    * This method might be useful for tunnel servers that need to send a
    * terminating tag to the tunnel client.
    *
    * @param in    Close to local input stream or <code>null</code> .
    * @param out   Close to local output stream or <code>null</code> .
    */
    protected abstract void shutdown(DataInputStream in, DataOutputStream out);


   /**
    * Closes the underlying connection no matter what kind of operation is
    * currently in progress.  For example, if a read is blocked, this close
    * method should succeed.
    */
    public void close()
    {
        // interrupt wakes a thread paused in intermission. Nulling the fields makes every later
        // read, write or available call fail in exceptionCheck with "Endpoint is closed."
        running = false;
        interrupt();
        endpoint = null;
        istr = null;
        ostr = null;
    }


   /**
    * Returns the number of bytes which may be immediately read without
    * blocking.
    *
    * @return                The number of byte available.
    *
    * @throws   IOException  if an I/O error occurs.
    */
    public int available() throws IOException
    {
        // Taken before the check, so a close() on another thread cannot null it after the check.
        DataInputStream in = istr;
        exceptionCheck();
        switch (mode)
        {
        case HALF_DUPLEX:
            return nLeft;
        case FULL_DUPLEX_READ:
            // In full duplex read, the result is capped by what the stream holds, e.g. nLeft 500
            // with 200 buffered gives 200. The other attached modes report nLeft alone.
            return Math.min(nLeft, in.available());
        case FULL_DUPLEX_WRITE:
            return nLeft;
        default:
            return 0;
        }
    }


   /**
    * Reads some data from the input stream into the specified array starting
    * at the specified offset.  If the read takes too long, or if that client
    * is slow or not sending any data for an exceptional period of time, an
    * IOException will be thrown.
    *
    * @param buffer      Place for the data read.
    * @param off         Offset into buffer.
    * @param len         Number of bytes to read
    * @param timeout     Read timeout time in milliseconds.
    *
    * @return            Number of bytes read.
    *
    * @throws   IOException    if an I/O error occurs.
    */
    public int read(byte[] buffer, int off, int len, int timeout)
        throws IOException
    {
        int saved = 0;
        int nRead = 0;
        // Taken before the check, so a close() on another thread cannot null them after the check.
        Endpoint ep = endpoint;
        DataInputStream in = istr;
        exceptionCheck();
        try
        {
            // The timeout applies to this call only. The finally block restores the saved value.
            saved = ep.getSoTimeout();
            ep.setSoTimeout(timeout);
            // Never reads past the current block, so bytes belonging to the next response stay
            // unread.
            nRead = in.read(buffer, off, Math.min(len, nLeft));
            // At end of stream (-1), nLeft is left unchanged and -1 is returned to the caller.
            if (nRead > 0)
                nLeft -= nRead;
            // Once the block is used up, the connection is detached so the handler can move reads
            // elsewhere.
            if (nLeft == 0)
            {
                handler.readDetach(this, "Read block exhausted.");
                if (NetDebug.HTTP_DATA.show())
                {
                    Debug.message(
                        this, "read", Hex.toString(buffer, off, nRead)
                    );
                }
            }
        }
        finally
        {
            // close() may null the endpoint during a blocked read. In that case the restore is
            // skipped.
            if (endpoint != null)
                ep.setSoTimeout(saved);
        }
        return nRead;
    }


   /**
    * Writes a sequence of bytes to an underlying output stream from the
    * specified array starting at the specified offset.  No more than the
    * bytes left in the current block are written; the number of bytes
    * actually written is returned.
    *
    * @param buffer      Place for the data write.
    * @param off         Offset within buffer to start.
    * @param len         Number of bytes to write.
    *
    * @return            Number of actual bytes written.
    *
    * @exception IOException  if an I/O error occurs.
    */
    public int write(byte[] buffer, int off, int len) throws IOException
    {
        // Taken before the check, so a close() on another thread cannot null it after the check.
        DataOutputStream out = ostr;
        exceptionCheck();
        // Writes can be short. With len 1000 and nLeft 300, only 300 bytes go out, and the caller
        // must send the rest through a later write.
        int nWritten = Math.min(len, nLeft);
        out.write(buffer, off, nWritten);
        nLeft -= nWritten;
        if (NetDebug.HTTP_DATA.show())
        {
            Debug.message(
                this, "write", Hex.toString(buffer, off, nWritten)
            );
        }
        // A full block detaches the write side so that no more bytes go to this request.
        if (nLeft == 0)
            handler.writeDetach(this, "Write block complete.");
        return nWritten;
    }


   /**
    * Throws any error that caused this connection to fail.  The exception
    * is only thrown once, on the next method called by the client.  If the
    * connection has been closed, an IOException is thrown.
    */
    protected void exceptionCheck() throws IOException
    {
        // The stored error is cleared before it is thrown, so it surfaces exactly once. The closed
        // check applies from the next call on.
        if (exception != null)
        {
            IOException io = exception;
            exception = null;
            throw io;
        }
        if (endpoint == null)
            throw new IOException("Endpoint is closed.");
    }


   /**
    * Returns a human readable mode name.
    *
    * @param    mode   a mode constant.
    *
    * @return   String representation of the above.
    */
    public static String getModeName(int mode)
    {
        switch (mode)
        {
        case FAILED:
            return "FAILED";
        case DETACHED:
            return "DETACHED";
        case HALF_DUPLEX:
            return "HALF-DUPLEX";
        case FULL_DUPLEX_READ:
            return "FULL-DUPLEX-READ";
        case FULL_DUPLEX_WRITE:
            return "FULL-DUPLEX-WRITE";
        };
        // Reached for any value that is not one of the five mode constants.
        return "**INVALID**";
    }
}
