package com.dormelio.util;

import java.util.LinkedList;

/**
 * A work queue served by its own daemon thread, which hands the items, one
 * at a time and in FIFO order, to a {@link QueuedProcessor}. All items have
 * the same priority.
 * <p>
 * The worker thread is started by the first item and runs until
 * {@link #stop(boolean)}. A stopped queue is empty and enabled again, so a
 * later item starts a new worker; that worker waits for the old one to finish
 * its last item, which keeps the items in order.
 */
public class MTPriorityQueue
{
    /**
     * The name of the worker thread.
     */
    private final String name;

    /**
     * The consumer of the items.
     */
    private final QueuedProcessor processor;

    /**
     * The pending items, oldest first.
     */
    private final LinkedList items = new LinkedList();

    /**
     * False while new items are refused.
     */
    private boolean enabled = true;

    /**
     * The current worker, or null if none is running.
     */
    private Thread worker = null;

    /**
     * The last worker that was stopped; a new worker waits for it.
     */
    private Thread previous = null;

    /**
     * Create a queue. No thread is started until the first item arrives.
     *
     * @param       name        The name of the worker thread.
     * @param       processor   The consumer of the items.
     */
    public MTPriorityQueue(String name, QueuedProcessor processor)
    {
        this.name = name;
        this.processor = processor;
    }

    /**
     * Queue an item and return at once. A null item is ignored; a disabled
     * queue hands the item to {@link QueuedProcessor#discard} instead.
     *
     * @param       item    The item.
     */
    public void process(Object item)
    {
        if (item == null)
        {
            return;
        }
        synchronized (this)
        {
            if (enabled)
            {
                items.addLast(item);
                if (worker == null)
                {
                    worker = startWorker(previous);
                    previous = null;
                }
                notifyAll();
                return;
            }
        }
        processor.discard(item);
    }

    /**
     * Accept or refuse new items. Items already queued are still processed.
     * {@link #stop(boolean)} enables the queue again.
     *
     * @param       on      False to refuse new items.
     */
    public synchronized void setEnabled(boolean on)
    {
        enabled = on;
    }

    /**
     * End the worker thread. An item being processed is completed first. The
     * pending items are discarded, or with drain processed, in order, before
     * the call returns. The queue is left empty and enabled, and a later item
     * starts a new worker.
     *
     * @param       drain   True to process the pending items, after waiting
     *                      until the worker has stopped unless called from the
     *                      worker itself.
     */
    public void stop(boolean drain)
    {
        Thread t;
        Object[] dropped;
        synchronized (this)
        {
            t = worker;
            if (t != null)
            {
                previous = t;
            }
            worker = null;
            enabled = true;
            dropped = items.toArray();
            items.clear();
            notifyAll();
        }
        if (drain && t != null && t != Thread.currentThread())
        {
            join(t);
        }
        for (int i = 0; i < dropped.length; i++)
        {
            try
            {
                if (drain)
                {
                    processor.process(dropped[i], this);
                }
                else
                {
                    processor.discard(dropped[i]);
                }
            }
            catch (Throwable th)
            {
                Debug.exception(this, "stop", th, true);
            }
        }
    }

    private Thread startWorker(final Thread before)
    {
        Thread t = new Thread(new Runnable()
            {
                public void run()
                {
                    if (before != null)
                    {
                        join(before);
                    }
                    work();
                }
            }, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /*
     * The worker loop: runs until this thread is no longer the queue's worker.
     * idle() is called once each time the queue drains.
     */
    private void work()
    {
        Thread me = Thread.currentThread();
        boolean busy = false;
        while (true)
        {
            Object item = null;
            synchronized (this)
            {
                if (worker != me)
                {
                    return;
                }
                if (!items.isEmpty())
                {
                    item = items.removeFirst();
                    busy = true;
                }
                else if (busy)
                {
                    busy = false;
                }
                else
                {
                    try
                    {
                        wait();
                    }
                    catch (InterruptedException ix)
                    {
                        // Only stop() ends the worker.
                    }
                    continue;
                }
            }
            try
            {
                if (item != null)
                {
                    processor.process(item, this);
                }
                else
                {
                    processor.idle();
                }
            }
            catch (Throwable t)
            {
                Debug.exception(this, "work", t, true);
            }
        }
    }

    /*
     * Wait for a thread to end. An interrupt ends the wait and is kept.
     */
    private static void join(Thread t)
    {
        try
        {
            t.join();
        }
        catch (InterruptedException ix)
        {
            Thread.currentThread().interrupt();
        }
    }
}
