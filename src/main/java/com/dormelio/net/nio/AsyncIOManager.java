package com.dormelio.net.nio;

import com.dormelio.net.NetTuning;
import com.dormelio.util.AtomicRef;
import com.dormelio.util.CircularWorkQueue;
import com.dormelio.util.Debug;
import com.dormelio.util.WorkerPool;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

/**
 * A singleton manager for all non-blocking I/O. This object is responsible for creating and maintaining the
 * <code>Selector</code> that detects underlying I/O readiness.
 */

public class AsyncIOManager
{
    /** Global lock to protect lazy instantiation */
    private static Object instanceLock = new Object();
    
    /** Global instance reference */
    private static AsyncIOManager instance = null;

    /** Lock-free state-change storage link */
    private AtomicRef pending = AtomicRef.getInstance(null);

    /** One selector for all async I/O */
    private Selector selector = null;

    /** The dispatching thread */
    private Thread dispatcher = null;
    
    /** An operation dispatch queue */
    private CircularWorkQueue queue;
    
    /** A thread pool to execute I/O operations. */
    private WorkerPool pool;
    
    /** Next time for timeout checks */
    private long checkTime;
    
    /** Diagnostic flag, true to dump current selection info */
    private volatile boolean dump = false;
    
    /** Diagnostic statistics */
    private long nAccept = 0;
    /**
     * These counters are only changed on the dispatcher thread, and doDump() reads them on that
     * same thread.
     */
    private long nConnect = 0;
    private long nRead = 0;
    private long nWrite = 0;
    
    /**
     * Create an I/O manager.
     * 
     * @throws IOException on I/O error
     */
    
    private AsyncIOManager()
        throws IOException
    {
        // Ready events are handed through this bounded queue to the worker pool, so the dispatch
        // thread never runs I/O handlers itself.
        queue = new CircularWorkQueue(NetTuning.AsyncIODispatchQueueSize.getIntValue());
        pool = new WorkerPool("AsyncIODispatchWorker",
                              queue, NetTuning.AsyncIODispatchPoolSize.getIntValue());
        selector = Selector.open();
        
        dispatcher = new Thread(
            new Runnable() {
                public void run() { runDispatcher(); }
            }, "AsyncIO Dispatcher");
        
        // The dispatcher loops forever, so it is made a daemon to keep it from holding the JVM
        // open.
        dispatcher.setDaemon(true);
        dispatcher.start();
    }

    /** Drop read interest and queue the timeout handler for every key whose read timeout has expired. */

    private void checkTimeouts(long clk)
    {
        // This is called only from the dispatcher thread, between select calls.
        Iterator i = selector.keys().iterator();
        
        while (i.hasNext())
        {
            SelectionKey k = (SelectionKey) i.next();
            AsyncIOState s = (AsyncIOState) k.attachment();
            long t = s.getTimeout();
            int o = 0;
            
            try
            {
                o = k.interestOps();
            }
            catch (CancelledKeyException ckx)
            {
                // A key cancelled since it was added has no interest set to inspect, so it is
                // skipped.
                continue;
            }

            // Only keys waiting to read whose deadline is positive and at or before clk time out.
            // A timeout of 0 or less means no deadline.
            if ((o & SelectionKey.OP_READ) != 0 && t > 0 && t <= clk)
            {
                // Read interest is dropped before the handler is queued, so the channel is not
                // dispatched for a read while its timeout handler runs.
                o &= ~SelectionKey.OP_READ;
                
                try
                {
                    k.interestOps(o);
                }
                catch (CancelledKeyException ckx)
                {
                }
                
                queue.execute(s.getTimeoutProc());
            }
        }
    }
    
    /**
     * Execute a readiness dispatch loop. This is the single dispatch thread for all asynchronous I/O
     * in the JVM.
     */

    void runDispatcher()
    {
        // The first timeout check comes one check interval after the dispatcher starts.
        checkTime = System.currentTimeMillis()+NetTuning.AsyncIOTimeoutCheckInterval.getIntValue();
        
        while (true)
        {
            try
            {
                for (;;)
                {
                    long now = System.currentTimeMillis();
                    // The select waits at most until the next timeout check. If that time has
                    // already passed, it waits 1000 ms instead.
                    long delay = checkTime-now;
                    
                    if (delay <= 0)
                    {
                        delay = 1000;
                    }
                    
                    selector.select(delay);

                    if (dump)
                    {
                        doDump();
                    }

                    Set selected = selector.selectedKeys();
                    Iterator i = selected.iterator();

                    while (i.hasNext())
                    {
                        SelectionKey key = (SelectionKey) i.next();
                        AsyncIOState state = (AsyncIOState) key.attachment();
                        
                        // Remove the key of interest; this insures the key gets re-added during
                        // IO op processing.
                        
                        i.remove();
                        
                        try
                        {
                            if (key.isValid())
                            {
                                /*
                                    Disable the ops just returned before processing so someone else won't get the same keys.
                                 */

                                synchronized(key) {
                                    // The ops just reported ready are removed from the interest
                                    // set before dispatch. The next select then won't report them
                                    // again while a worker handles them, and a handler must add
                                    // the op back to get further events.
                                    int ready = key.readyOps();
                                    int interest = key.interestOps();
                                    
                                    interest &= ~ready;
                                    key.interestOps(interest);
                                }
                                
                                // One key can queue several handlers in the same pass, one for
                                // each ready op.
                                if (key.isAcceptable())
                                {
                                    queue.execute(state.getAcceptProc());
                                    ++nAccept;
                                }
                                
                                if (key.isConnectable())
                                {
                                    queue.execute(state.getConnectProc());
                                    ++nConnect;                                    
                                }
                                
                                if (key.isReadable())
                                {
                                    queue.execute(state.getReadProc());
                                    ++nRead;                                    
                                }
                                
                                if (key.isWritable())
                                {
                                    queue.execute(state.getWriteProc());
                                    ++nWrite;                                    
                                }
                            }
                        }
                        catch (CancelledKeyException ccx)
                        {
                            
                            // Key became canceled since we got the selected key set. This is the
                            // situation where the close/dispose happens before getting back to the
                            // dispatcher.
                            
                        }
                    }

                    // The whole pending chain is taken at once, and actions queued after this run
                    // in the next cycle. queue() pushes onto the head, so the chain is reversed
                    // to run oldest first.
                    IOStateAction work = (IOStateAction) pending.getAndSet(null);
                    IOStateAction older = null;
                    
                    while (work != null)
                    {
                        IOStateAction action = work;
                        work = work.getNext();
                        action.setNext(older);
                        older = action;
                    }
                    work = older;
                    
                    while (work != null)
                    {
                        IOStateAction action = work;
                        work = work.getNext();
                        action.execute();
                    }

                    // now was read before the select, so the check runs in the first cycle whose
                    // pre-select time has reached checkTime.
                    if (now >= checkTime) 
                    {
                        checkTime = now+NetTuning.AsyncIOTimeoutCheckInterval.getIntValue();
                        checkTimeouts(now);
                    }
                }
            }
            catch (IOException iox)
            {
                // An IOException is logged and the outer loop starts again, so it never ends the
                // dispatcher thread.
                Debug.exception(this, "runDispatcher", iox, true);
            }
        }
    }

    /** Wake up the selector (use with great care!) */
    
    void wakeup()
    {
        selector.wakeup();
    }

    /**
     * Queue a state change action to the dispatch thread without locking.
     * 
     * @param action the action to queue
     */
    
    private void queue(IOStateAction action)
    {
        // Lock-free push: link to the current head, then swap in the new head only if the head is
        // unchanged; otherwise retry against the new head.
        do
        {
            action.setNext((IOStateAction) pending.get());
        }
        while (!pending.compareAndSet(action.getNext(), action));
    }
    
    /**
     * Register an I/O channel and state to associate with it.
     * 
     * @param chnl the I/O channel to register
     * @param state the I/O state associated with the channel
     * @throws ClosedChannelException if caller already closed the channel
     * @throws IOException on I/O error
     */
    
    void register(SelectableChannel chnl, AsyncIOState state)
        throws ClosedChannelException, IOException
    {
        // The registration runs on the dispatcher thread. register() then rethrows any IOException
        // that registration raised.
        IORegisterAction reg = new IORegisterAction(this, chnl, state);
        queue(reg);
        reg.register();
    }
    
    /**
     * Unregister an I/O state and remove it from the watch set.
     * 
     * @param state the I/O state to unregister
     */
    
    void unregister(AsyncIOState state)
    {
        SelectionKey key = state.getKey();

        // A state that has no key was never registered, so there is nothing to cancel.
        if (key != null)
        {
            IOCancelAction cancel = new IOCancelAction(key);
            queue(cancel);
            cancel.cancel();
        }
    }

    /**
     * Add to the selector operation set interest for an associated channel.
     * 
     * @param state the state for the associated channel
     * @param mask the operation set bits to add
     */
    
    void addOp(AsyncIOState state, int mask)
    {
        // addOpInstance throws IllegalArgumentException when the state has no key yet.
        SelectionKey key = state.getKey();
        IOChangeOpAction chg = IOChangeOpAction.addOpInstance(key, mask);
        queue(chg);
        chg.change();
    }
    
    /**
     * Remove from the selector operation set interest for an associated channel.
     * 
     * @param state the state for the associated channel
     * @param mask the operation set bits to remove
     */
    
    void removeOp(AsyncIOState state, int mask)
    {
        SelectionKey key = state.getKey();
        IOChangeOpAction chg = IOChangeOpAction.removeOpInstance(key, mask);
        queue(chg);
        chg.change();
    }
    
    /**
     * Return the internal selector.
     * 
     * @return the selector object
     */
    
    Selector getSelector()
    {
        return selector;
    }
    
    /**
     * Queue any runnable for execution by the worker pool.
     * 
     * @param r the new executable object.
     */
    
    void run(Runnable r)
    {
        queue.execute(r);
    }
    
    /** Schedule debug information collection and logging on the next select cycle. */
    
    public void dump()
    {
        // Only sets the flag and wakes the selector; the dump itself runs on the dispatcher thread
        // after the next select returns.
        dump = true;
        selector.wakeup();
    }
    
    /**
     * Obtain an I/O manager instance. Lazy initialization guarantees only one instance exists per JVM instance.
     * 
     * @return an I/O selector manager instance
     * @throws IOException on I/O error
     */
    
    public static AsyncIOManager getInstance() throws IOException
    {
        AsyncIOManager mgr = null;
        
        // The constructor runs at most once under instanceLock. If it throws, instance stays null
        // and the next call tries again.
        synchronized (instanceLock)
        {
            if (instance == null)
            {
                instance = new AsyncIOManager();
            }
            
            mgr = instance;
        }
        
        return mgr;
    }
    
    /**
     * Return true if I/O processing is available on the current platform.
     * 
     * @return true if NIO is available
     */
    
    public static boolean isAvailable()
    {
        try
        {
            // Building the manager, including its selector, is the availability test; any
            // IOException reports false.
            return getInstance() != null;
        }
        catch (IOException iox)
        {
            return false;
        }
    }
    
    /** Dump diagnostic information to the log. */
    
    private void doDump()
    {
        // The flag is cleared first, so a dump() request arriving during this dump triggers
        // another one.
        dump = false;
        Debug.message(this, "doDump", selector.keys().size()+" keys:");
        Iterator i = selector.keys().iterator();
        
        while (i.hasNext())
        {
            SelectionKey k = (SelectionKey) i.next();
            AsyncIOState state = (AsyncIOState) k.attachment();
            
            if (!k.isValid())
            {
                Debug.message(this, "doDump", "    "+System.identityHashCode(state)+" - "+
                    k.channel().getClass().getName()+": invalid");
            }
            else
            {
                Debug.message(this, "doDump", "    "+System.identityHashCode(state)+" - "+
                    k.channel().getClass().getName()+": interest="+k.interestOps()+
                    ", ready="+k.readyOps());
            }
        }
        
        Debug.message(this, "doDump", "Stats: a="+nAccept+",c="+nConnect+",r="+nRead+",w="+nWrite);
    }
}
