package com.dormelio.net.nio;

import com.dormelio.util.PooledObject;

import java.nio.channels.Selector;

/**
 * The base of the actions queued to the dispatcher thread of the AsyncIOManager. Actions wait in a
 * lock-free chain until the dispatcher runs them between select calls; a caller either waits for
 * its action to run (suspend) or only wakes the dispatcher (start).
 */

public abstract class IOStateAction extends PooledObject
{
    /** The next action in the manager's pending chain. */
    
    private volatile IOStateAction next = null;
    
    /** True once the action has run; set by resume(). */
    
    private boolean done = false;
    
    /**
     * Perform the action on the dispatcher thread.
     */
    
    public abstract void execute();
    
    /**
     * Return the next action in the pending chain.
     * 
     * @return the next action, or null
     */
    
    IOStateAction getNext()
    {
        return next;
    }
    
    /**
     * Link the next action in the pending chain.
     * 
     * @param action the next action, or null
     */
    
    void setNext(IOStateAction action)
    {
        next = action;
    }
    
    /**
     * Wake the selector and wait until the action has run. This must not be called on the
     * dispatcher thread.
     * 
     * @param sel the selector of the dispatcher that runs the action
     */
    
    protected void suspend(Selector sel)
    {
        sel.wakeup();
        
        synchronized (this)
        {
            while (!done)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException ix)
                {
                    // The action is bound to run; keep waiting for it.
                }
            }
        }
    }
    
    /**
     * Mark the action as run and release the thread waiting in suspend().
     */
    
    protected void resume()
    {
        synchronized (this)
        {
            done = true;
            notifyAll();
        }
    }
    
    /**
     * Wake the selector so that the dispatcher runs the action soon, without waiting for it.
     * 
     * @param sel the selector of the dispatcher that runs the action
     */
    
    protected void start(Selector sel)
    {
        sel.wakeup();
    }
    
    /**
     * Reset the action for reuse.
     * 
     * @see com.dormelio.util.PooledObject#poCleanup()
     */
    
    @Override
    public void poCleanup()
    {
        synchronized (this)
        {
            done = false;
        }
    }
}
