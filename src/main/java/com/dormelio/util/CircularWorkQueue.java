package com.dormelio.util;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * A bounded FIFO of <code>Runnable</code>s, held in a circular buffer and
 * run by the threads of a {@link WorkerPool}.
 */
public class CircularWorkQueue
{
    /**
     * The queued work.
     */
    private final ArrayBlockingQueue queue;

    /**
     * Create an empty queue.
     *
     * @param       capacity    The maximum number of queued items (at least 1).
     */
    public CircularWorkQueue(int capacity)
    {
        queue = new ArrayBlockingQueue(capacity);
    }

    /**
     * Queue work for the pool threads. It is never run on the caller's
     * thread. When the queue is full this waits for room; an interrupt does
     * not end the wait but is kept for the caller.
     *
     * @param       r       The work.
     */
    public void execute(Runnable r)
    {
        boolean interrupted = false;
        while (true)
        {
            try
            {
                queue.put(r);
                break;
            }
            catch (InterruptedException ix)
            {
                interrupted = true;
            }
        }
        if (interrupted)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Remove the oldest item, waiting for one if the queue is empty.
     *
     * @return      The work.
     *
     * @exception   InterruptedException Thrown if the wait is interrupted.
     */
    Runnable take() throws InterruptedException
    {
        return (Runnable)queue.take();
    }
}
