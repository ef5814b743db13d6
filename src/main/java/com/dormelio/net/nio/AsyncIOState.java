package com.dormelio.net.nio;

import java.nio.channels.SelectionKey;

/**
 * The I/O state of one registered channel, attached to its selection key. It holds the key, the
 * deadline of the pending read and the procedures the AsyncIOManager queues to its worker pool
 * when the channel is ready or its read times out.
 */

class AsyncIOState
{
    /** The selection key; null until the channel is registered. */
    
    private volatile SelectionKey key = null;
    
    /** Absolute deadline in milliseconds of the pending read; 0 for none. */
    
    private volatile long timeout = 0;
    
    /** The procedures run when the channel is ready for each operation. */
    
    private Runnable acceptProc;
    private Runnable connectProc;
    private Runnable readProc;
    private Runnable writeProc;
    
    /** The procedure run when the pending read has timed out. */
    
    private Runnable timeoutProc;
    
    /**
     * Create an I/O state. A procedure may be null only if its operation is never enabled.
     * 
     * @param accept run when a connection can be accepted
     * @param connect run when a connect can be finished
     * @param read run when data can be read
     * @param write run when data can be written
     * @param timeout run when the pending read has timed out
     */
    
    AsyncIOState(Runnable accept, Runnable connect, Runnable read, Runnable write, Runnable timeout)
    {
        acceptProc = accept;
        connectProc = connect;
        readProc = read;
        writeProc = write;
        timeoutProc = timeout;
    }
    
    SelectionKey getKey()
    {
        return key;
    }
    
    void setKey(SelectionKey key)
    {
        this.key = key;
    }
    
    long getTimeout()
    {
        return timeout;
    }
    
    /**
     * Set the deadline of the pending read.
     * 
     * @param deadline absolute time in milliseconds, or 0 for none
     */
    
    void setTimeout(long deadline)
    {
        timeout = deadline;
    }
    
    Runnable getAcceptProc()
    {
        return acceptProc;
    }
    
    Runnable getConnectProc()
    {
        return connectProc;
    }
    
    Runnable getReadProc()
    {
        return readProc;
    }
    
    Runnable getWriteProc()
    {
        return writeProc;
    }
    
    Runnable getTimeoutProc()
    {
        return timeoutProc;
    }
}
