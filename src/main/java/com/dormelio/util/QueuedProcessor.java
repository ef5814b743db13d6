package com.dormelio.util;

/**
 * The consumer of the items of an {@link MTPriorityQueue}.
 */
public interface QueuedProcessor
{
    /**
     * Process one item, on the queue's worker thread.
     *
     * @param       item    The item; never null.
     * @param       context The queue the item came from.
     */
    void process(Object item, Object context);

    /**
     * Take back an item that will not be processed: refused by a disabled
     * queue, or pending when the queue was stopped.
     *
     * @param       item    The item; never null.
     */
    void discard(Object item);

    /**
     * Notification, on the worker thread, that the queue has processed all
     * its items.
     */
    void idle();
}
