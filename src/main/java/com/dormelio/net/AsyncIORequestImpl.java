/*
 * Describes one connect, close, read or write operation on an asynchronous endpoint, as a pooled
 * object reused between operations. A static allocator takes an instance from the pool and fills
 * it under the request's lock: setup sets owner, handler and listener, initIO sets the buffer
 * window, and kind is set last. execute runs the operation synchronously through the handler and
 * dispatches to the listener once it is done; complete and fail report a result gathered some
 * other way. In its callback the listener calls finishRequest, which rethrows a stored IOException
 * or returns the byte count. Cursor, remaining, nBytes and iox change only while the lock is held.
 */
package com.dormelio.net;

import com.dormelio.util.Debug;
import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;

import java.io.IOException;
import java.net.InetAddress;

public class AsyncIORequestImpl
    extends PooledObject
    implements RequestQueue.Queueable, AsyncIORequest
{
    // ----------------------------------------------------------------------
    //  Request history for debugging
    // ----------------------------------------------------------------------

    private static final boolean REQUEST_HISTORY = false;

    // ========== Request classes ==========

    private static final byte CLASS_MASK = 0x70;

    /**
     * The class bits lie inside CLASS_MASK (0x70) and the low bits pick the request within its
     * class, so CONNECT_REQUEST is 0x11 and READ_REQUEST is 0x21.
     */
    private static final byte CONNECTION_CLASS = 0x10;

    /**
     * isIORequest masks kind with 0x70 and compares the result with this value; for WRITE_REQUEST,
     * 0x22 & 0x70 gives 0x20, so a write counts as I/O.
     */
    private static final byte IO_CLASS = 0x20;

    // ========== Kinds of requests ==========

    public static final byte CONNECT_REQUEST = CONNECTION_CLASS | 0x01;

    public static final byte CLOSE_REQUEST = CONNECTION_CLASS | 0x02;

    public static final byte READ_REQUEST = IO_CLASS | 0x01;

    /**
     * execute, dispatch and toString compare kind against these exact values, so a kind outside
     * the four matches no case in any of them.
     */
    public static final byte WRITE_REQUEST = IO_CLASS | 0x02;

    // ========== History ops ==========

    /**
     * Set the initial request.
     */
    private static final int HIST_INIT = 0;

    /**
     * Set the new request.
     */
    private static final int HIST_SET = 1;

    /**
     * Adjust the cursors.
     */
    private static final int HIST_ADJUST = 2;

    /**
     * Read n bytes from the request
     */
    public static final int HIST_READ = 3;

    /**
     * Wrote n bytes to the request.
     */
    public static final int HIST_WRITE = 4;

    /**
     * Finish the request.
     */
    private static final int HIST_FINISH = 5;

    /**
     * Pool of requests
     */
    static ObjectPool pool = ObjectPool.getInstance(AsyncIORequestImpl.class);

    // ----------------------------------------------------------------------
    //  Instance variables
    // ----------------------------------------------------------------------

    // ========== Synchronization ==========

    /**
     * Lock for this request.
     */
    protected Object lock = new Object();

    // ========== Request info ==========

    protected AsyncEndpoint owner = null;

    /**
     * execute calls this without checking it, so it must be set before execute runs.
     */
    protected AsyncIOHandler handler = null;

    /**
     * Set only by the host-name form of getConnectReq; execute passes addr rather than this name
     * to actualConnect.
     */
    protected String host = null;

    /**
     * The connect target; the host-name allocator sets it to null.
     */
    protected InetAddress addr = null;

    protected int port = 0;

    /**
     * The caller's array, held by reference until poCleanup drops it.
     */
    protected byte[] buffer = null;

    // ========== Request/IO context ==========

    protected volatile int offset = 0;

    /**
     * After setBytesTransferred(n), cursor is offset + n and remaining is length - n; with offset
     * 4, length 10 and n 3, that gives cursor 7 and remaining 7.
     */
    protected volatile int length = 0;

    protected volatile int cursor = 0;

    protected volatile int remaining = 0;

    /**
     * When this is null, dispatch returns at once and the completion reaches no one.
     */
    protected AsyncIOListener listener = null;

    // ========== Completion info ==========

    protected byte kind = 0;

    /**
     * Once set, finishRequest throws it in place of the byte count and setReady returns false.
     */
    protected IOException iox = null;

    protected int nBytes = 0;

    /**
     * Holds an absolute time in milliseconds, not a duration; setup resets it to 0, which means no
     * timeout.
     */
    protected long deadline = -1;

    /**
     * When true, adjustBytesTransferred reports done only once remaining reaches 0; when false,
     * any adjustment ends the request.
     */
    protected boolean entireBuffer = false;

    // ========== Debuging info ==========

    protected long seq;

    /**
     * History buffer for this request.
     */
    protected HistoryEntry[] historyBuf = new HistoryEntry[16];

    /**
     * Number of valid history entries
     */
    protected int historyLen = 0;

    /**
     * Class used to store request history
     */
    private static class HistoryEntry
    {
        /**
         * One recorded step: the thread name, request id and operation, plus the cursor, remaining
         * and byte counts before and after the step.
         */
        private String thread;

        private long uid;

        private int op;

        private int delta;

        private int cursorBefore;

        private int cursorAfter;

        private int remainingBefore;

        private int remainingAfter;

        private int nBytesBefore;

        private int nBytesAfter;

        public HistoryEntry()
        {
        }

        /**
         * Initialize or reinitialize this entry
         */
        public void init(int cursor, int remaining)
        {
            // Only the before values are filled here, and toString prints only those for an init
            // entry.
            op = HIST_INIT;
            cursorBefore = cursor;
            remainingBefore = remaining;
            thread = Thread.currentThread().getName();
        }

        /**
         * Initialize the 'before' context for this entry
         */
        public void before(int op, long id, int n, int cursor, int remaining,
            int nBytes)
        {
            this.op = op;
            uid = id;
            thread = Thread.currentThread().getName();
            // toString prints delta as the step size for set, adjust and finish entries and as the
            // result for read and write entries.
            delta = n;
            cursorBefore = cursor;
            remainingBefore = remaining;
            nBytesBefore = nBytes;
        }

        /**
         * Initialize the 'after' context for this entry
         */
        public void after(int cursor, int remaining, int nBytes)
        {
            this.cursorAfter = cursor;
            this.remainingAfter = remaining;
            this.nBytesAfter = nBytes;
        }

        public void clear()
        {
            // Only the thread name is dropped; the numeric fields keep their values until the next
            // init or before call.
            thread = null;
        }

        public String toString()
        {
            // For example, an adjust entry with delta 5, cursor 0->5, remaining 10->5 and nBytes
            // 0->5 on thread main with uid 7 prints adjust<main/7:5:0->5:10->5:0->5>.
            StringBuffer buf = new StringBuffer();
            buf.append(getOp());
            buf.append("<");
            buf.append(thread);
            buf.append('/');
            buf.append(uid);
            buf.append(':');
            if (op == HIST_INIT)
            {
                buf.append(cursorBefore);
                buf.append(':');
                buf.append(remainingBefore);
            }
            else
                if (op == HIST_SET || op == HIST_ADJUST)
                {
                    buf.append(delta);
                    buf.append(':');
                    buf.append(cursorBefore);
                    buf.append("->");
                    buf.append(cursorAfter);
                    buf.append(":");
                    buf.append(remainingBefore);
                    buf.append("->");
                    buf.append(remainingAfter);
                    buf.append(":");
                    buf.append(nBytesBefore);
                    buf.append("->");
                    buf.append(nBytesAfter);
                }
                else
                    if (op == HIST_FINISH)
                    {
                        buf.append(delta);
                    }
                    else
                    {
                        // Read, write and unknown ops print cursor,remaining=delta, for example
                        // 4,6=6.
                        buf.append(cursorBefore);
                        buf.append(",");
                        buf.append(remainingBefore);
                        buf.append("=");
                        buf.append(delta);
                    }
            buf.append(">");
            return buf.toString();
        }

        /**
         * Return the name of this entry's operation
         */
        private String getOp()
        {
            switch (op)
            {
                case HIST_INIT:
                {
                    return "init";
                }

                case HIST_SET:
                {
                    return "set";
                }

                case HIST_ADJUST:
                {
                    return "adjust";
                }

                case HIST_READ:
                {
                    return "read";
                }

                case HIST_WRITE:
                {
                    return "write";
                }

                case HIST_FINISH:
                {
                    return "finish";
                }

                // An unknown op prints with its number, for example UNKNOWN=9, so a bad entry can
                // still be told apart.
                default:
                {
                    return "UNKNOWN=" + op;
                }
            }
        }
    }

    // ----------------------------------------------------------------------
    //  Initialization & Cleanup
    // ----------------------------------------------------------------------

    /**
     * Setup this request.
     */
    protected void setup(AsyncEndpoint o, AsyncIOHandler h, AsyncIOListener lst)
    {
        // Resets the completion state so a reused pooled instance carries no result, error or
        // deadline from its previous use; the buffer window is left to initIO and kind to the
        // allocator.
        owner = o;
        handler = h;
        listener = lst;
        iox = null;
        nBytes = 0;
        deadline = 0;
        entireBuffer = false;
    }

    protected void initIO(byte[] buf, int off, int len)
    {
        // The cursor starts at the offset and the whole length remains; off 8 and len 100 give
        // cursor 8 and remaining 100.
        buffer = buf;
        offset = off;
        length = len;
        cursor = offset;
        remaining = length;
    }

    // ----------------------------------------------------------------------
    //  PooledObject
    // ----------------------------------------------------------------------

    public void poCleanup()
    {
        // Drops the references to caller objects so an idle pooled request does not keep them
        // reachable; the next allocator overwrites the numeric fields and kind.
        owner = null;
        buffer = null;
        listener = null;
        iox = null;
    }

    // ----------------------------------------------------------------------
    //  AsyncIORequest Implementation
    // ----------------------------------------------------------------------

    public AsyncEndpoint getOwner()
    {
        return owner;
    }

    public byte[] getBuffer()
    {
        return buffer;
    }

    public int getOffset()
    {
        return offset;
    }

    public int getLength()
    {
        return length;
    }

    public long getTimeout()
    {
        // Returns the absolute deadline, or 0 when none was set or after setReady has cleared it.
        return deadline;
    }

    public int getRemaining()
    {
        return remaining;
    }

    public int getCursor()
    {
        return cursor;
    }

    public boolean isIORequest()
    {
        return (kind & CLASS_MASK) == IO_CLASS;
    }

    public boolean isConnectionRequest()
    {
        return (kind & CLASS_MASK) == CONNECTION_CLASS;
    }

    public boolean isConnectRequest()
    {
        return kind == CONNECT_REQUEST;
    }

    public boolean isCloseRequest()
    {
        return kind == CLOSE_REQUEST;
    }

    public boolean isReadRequest()
    {
        return kind == READ_REQUEST;
    }

    public boolean isWriteRequest()
    {
        return kind == WRITE_REQUEST;
    }

    public int finishRequest() throws IOException
    {
        return finishRequest(0L);
    }

    public int finishRequest(long uid) throws IOException
    {
        // The uid is not used, and a stored exception takes precedence, so a failed request never
        // returns a byte count.
        if (iox != null)
        {
            throw iox;
        }
        return nBytes;
    }

    public void setNext(RequestQueue.Queueable q)
    {
        // The queue link is stored in poNext, inherited from PooledObject; a Queueable of any
        // other class fails this cast with ClassCastException.
        poNext = (AsyncIORequestImpl)q;
    }

    public RequestQueue.Queueable getNext()
    {
        return (AsyncIORequestImpl)poNext;
    }

    // ----------------------------------------------------------------------
    //  Helpers
    // ----------------------------------------------------------------------

    void setTransferEntireBuffer(boolean all)
    {
        synchronized (lock)
        {
            entireBuffer = all;
        }
    }

    public boolean getTransferEntireBuffer()
    {
        return entireBuffer;
    }

    /**
     * Returns false, leaving the deadline unchanged, if a failure is already recorded; otherwise
     * it clears the deadline to 0, meaning no timeout.
     */
    boolean setReady()
    {
        boolean cont = true;
        synchronized (lock)
        {
            if (iox != null)
            {
                cont = false;
            }
            else
            {
                deadline = 0L;
            }
        }
        return cont;
    }

    /**
     * Calls the listener method that matches kind, on the calling thread; an exception thrown by
     * the listener is logged and swallowed, so the caller goes on.
     */
    public void dispatch()
    {
        if (listener == null)
        {
            return;
        }
        try
        {
            switch (kind)
            {
                case CONNECT_REQUEST:
                {
                    listener.connectComplete(this);
                    break;
                }
                case CLOSE_REQUEST:
                {
                    listener.closeComplete(this);
                    break;
                }
                case READ_REQUEST:
                {
                    listener.readComplete(this);
                    break;
                }
                case WRITE_REQUEST:
                {
                    listener.writeComplete(this);
                    break;
                }
            }
        }
        catch (Throwable t)
        {
            Debug.exception(this, "dispatch", t, true);
        }
    }

    /**
     * Perform the operation synchronously.  The handler must already be
     * setup and ready for the I/O operation.
     */
    public boolean execute()
    {
        // A connect or close is done when the handler says so; a read or write is done only when n
        // > 0, so n of 0 leaves the request undispatched.
        boolean done = false;
        int n = 0;

        //--- Execute the request if we can
        try
        {
            switch (kind)
            {
                case CONNECT_REQUEST:
                {
                    done = handler.actualConnect(this, addr, port);
                    break;
                }
                case CLOSE_REQUEST:
                {
                    done = handler.actualClose(this);
                    break;
                }
                case READ_REQUEST:
                {
                    n = handler.actualRead(this, buffer, cursor, remaining);
                    // n is taken as the total counted from offset, so cursor and remaining are
                    // recomputed from the request's start.
                    setBytesTransferred(n);
                    done = n > 0;
                    break;
                }
                case WRITE_REQUEST:
                {
                    n = handler.actualWrite(this, buffer, cursor, remaining);
                    setBytesTransferred(n);
                    done = n > 0;
                    break;
                }
            }
        }
        catch (IOException x)
        {
            // A failed operation is still done: the error is stored so that the dispatched
            // listener sees it through finishRequest.
            synchronized (lock)
            {
                iox = x;
                done = true;
            }
        }
        if (done)
        {
            dispatch();
        }
        return done;
    }

    /**
     * Note that n additional bytes of I/O have completed.
     */
    public boolean adjustBytesTransferred(int n, long uid)
    {
        // Adds n to the running totals instead of replacing them; with length 10 and entireBuffer
        // true, adjusting by 4 leaves 6 and returns false, then 6 more returns true. If n exceeds
        // remaining, it throws RuntimeException before any field changes, and uid is unused.
        boolean done;
        synchronized (lock)
        {
            if (n > remaining)
            {
                throw new RuntimeException("Transfer " + n + " bytes on a request" + " with only "
                    + remaining + " left: " + this);
            }
            nBytes += n;
            cursor += n;
            remaining -= n;
            done = remaining == 0 || !entireBuffer;
        }
        return done;
    }

    /**
     * Set the total number of bytes transferred.
     */
    public void setBytesTransferred(int n)
    {
        // Sets the totals absolutely rather than adding to them; an n larger than length throws
        // before any field changes.
        synchronized (lock)
        {
            if (n > length)
            {
                throw new RuntimeException("Transfer " + n + " bytes on a request" + " with only "
                    + length + " in all: " + this);
            }
            cursor = offset + n;
            remaining = length - n;
            nBytes = n;
        }
    }

    /**
     * Report normal completion.
     */
    public void complete(int n)
    {
        // The count is recorded before dispatch, so finishRequest in the listener returns n.
        setBytesTransferred(n);
        dispatch();
    }

    /**
     * Report abnormal completion.
     */
    public void fail(IOException iox)
    {
        // The error is stored under the lock before dispatch, so finishRequest in the listener
        // rethrows it.
        synchronized (lock)
        {
            this.iox = iox;
        }
        dispatch();
    }

    public long getRequestId()
    {
        return seq;
    }

    /**
     * Request history recording is disabled; this does nothing.
     */
    public void addHistory(int op, long uid, int off, int len, int n)
    {
    }

    /**
     * A read with seq 3 on a 64-byte buffer at offset 0, after 10 bytes, prints
     * com.dormelio.net.AsyncIORequestImpl[READ:3(byte[64],0:10,64:54) = 10.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append(getClass().getName());
        switch (kind)
        {
            case CONNECT_REQUEST:
            {
                buf.append("[CONNECT] = ");
                break;
            }
            case CLOSE_REQUEST:
            {
                buf.append("[CLOSE] = ");
                break;
            }
            case READ_REQUEST:
            case WRITE_REQUEST:
            {
                if (kind == READ_REQUEST)
                {
                    buf.append("[READ:");
                }
                else
                {
                    buf.append("[WRITE:");
                }
                buf.append(this.seq);
                buf.append("(byte[");
                buf.append(this.buffer.length);
                buf.append("],");
                buf.append(this.offset);
                buf.append(":");
                buf.append(this.cursor);
                buf.append(",");
                buf.append(this.length);
                buf.append(":");
                buf.append(this.remaining);
                buf.append(") = ");
                break;
            }
            default:
            {
                buf.append("[*UNKNOWN*]");
                break;
            }
        }
        // A stored error is printed in place of the byte count.
        if (iox != null)
        {
            buf.append(iox);
        }
        else
        {
            buf.append(nBytes);
        }
        // The history block is printed only when historyLen is above 0.
        if (historyLen > 0)
        {
            buf.append("\n  [\n");
            for (int i = 0; i < historyLen; i++)
            {
                buf.append("    ");
                buf.append(historyBuf[i]);
                buf.append("\n");
            }
            buf.append("  ]");
        }
        return buf.toString();
    }

    // ========== Request allocators ==========

    /**
     * Allocate a ready read request.
     */
    public static AsyncIORequestImpl getReadReq(AsyncEndpoint owner, byte[] buf, int off,
        int len, AsyncIOHandler handler, AsyncIOListener lst)
    {
        // A timeout of 0 leaves the deadline at 0, meaning none.
        return getReadReq(owner, buf, off, len, 0, handler, lst);
    }

    /**
     * Allocate a ready read request with associated timeout.
     */
    public static AsyncIORequestImpl getReadReq(AsyncEndpoint owner, byte[] buf, int off,
        int len, int timeout, AsyncIOHandler handler, AsyncIOListener lst)
    {
        // All fields are set under the request's lock, so a thread that later takes the same lock
        // sees them complete.
        AsyncIORequestImpl req = (AsyncIORequestImpl)pool.alloc();
        synchronized (req.lock)
        {
            req.setup(owner, handler, lst);
            req.initIO(buf, off, len);
            req.kind = READ_REQUEST;
            // Only a positive timeout sets a deadline; timeout 2000 at time T gives T + 2000, and
            // 0 or less keeps setup's 0.
            if (timeout > 0)
            {
                req.deadline = System.currentTimeMillis() + timeout;
            }
        }
        return req;
    }

    /**
     * Allocate a ready write request.
     */
    public static AsyncIORequestImpl getWriteReq(AsyncEndpoint owner, byte[] buf, int off,
        int len, AsyncIOHandler handler, AsyncIOListener lst)
    {
        // Write requests get no deadline; it stays at the 0 that setup set.
        AsyncIORequestImpl req = (AsyncIORequestImpl)pool.alloc();
        synchronized (req.lock)
        {
            req.setup(owner, handler, lst);
            req.initIO(buf, off, len);
            req.kind = WRITE_REQUEST;
        }
        return req;
    }

    /**
     * Allocate a ready connect request.
     */
    public static AsyncIORequestImpl getConnectReq(AsyncEndpoint owner, InetAddress addr,
        int port, AsyncIOHandler handler, AsyncIOListener lst)
    {
        // No buffer is attached; execute hands only addr and port to actualConnect.
        AsyncIORequestImpl req = (AsyncIORequestImpl)pool.alloc();
        synchronized (req.lock)
        {
            req.setup(owner, handler, lst);
            req.addr = addr;
            req.port = port;
            req.kind = CONNECT_REQUEST;
        }
        return req;
    }

    /**
     * Allocate a ready connect request.
     */
    public static AsyncIORequestImpl getConnectReq(AsyncEndpoint owner, String host,
        int port, AsyncIOHandler handler, AsyncIOListener lst)
    {
        // Stores the host name rather than an address; the address of an earlier use is cleared.
        AsyncIORequestImpl req = (AsyncIORequestImpl)pool.alloc();
        synchronized (req.lock)
        {
            req.setup(owner, handler, lst);
            req.host = host;
            // execute passes addr, which is null for this form, to actualConnect.
            req.addr = null;
            req.port = port;
            req.kind = CONNECT_REQUEST;
        }
        return req;
    }

    /**
     * Allocate a ready close request.
     */
    public static AsyncIORequestImpl getCloseReq(AsyncEndpoint owner, AsyncIOHandler handler,
        AsyncIOListener lst)
    {
        // Only owner, handler and listener are set; execute calls actualClose with just the
        // request.
        AsyncIORequestImpl req = (AsyncIORequestImpl)pool.alloc();
        synchronized (req.lock)
        {
            req.setup(owner, handler, lst);
            req.kind = CLOSE_REQUEST;
        }
        return req;
    }
}
