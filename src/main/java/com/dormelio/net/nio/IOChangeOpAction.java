package com.dormelio.net.nio;

import com.dormelio.util.ObjectPool;

import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;

/**
 * An action object used to change the operation set for a selection key. 
 */

public class IOChangeOpAction extends IOStateAction
{
    /** Shared pool for this object. */

    static ObjectPool pool = ObjectPool.getInstance(IOChangeOpAction.class);
    
    /** The key to the connection which the op set mods applies to. */
    
    volatile SelectionKey key = null;
    
    /** The AND mask to apply to the interest set. */
    
    int and = 0;
    
    /** The OR mask to apply to the interest set. */
    
    int or = 0;
    
    /**
     * Free any resources associated with this instance.
     * 
     * @see com.dormelio.util.PooledObject#poCleanup()
     */
    
    @Override
    public void poCleanup()
    {
        super.poCleanup();
        key = null;
    }
    
    /**
     * Initialize as a mask additive action.
     * 
     * @param k the key to the connection
     */
    
    public void initAdd(SelectionKey k, int mask)
    {
        this.key = k;
        // With and = -1 every existing bit is kept and mask is ORed in, for example ops 1 with
        // mask 4 gives 5.
        this.and = -1;
        this.or = mask;
    }
    
    /**
     * Initialize as a mask removal action.
     * 
     * @param k the key to the connection
     */
    
    public void initRemove(SelectionKey k, int mask)
    {
        this.key = k;
        // Only the mask bits are cleared, for example ops 5 with mask 4 gives (5 & ~4) | 0 = 1.
        this.and = ~mask;
        this.or = 0;
    }
    
    /**
     * Execute the op set mask manipulation. 
     */

    @Override
    public void execute()
    {
        try
        {
            int ops = key.interestOps();
            // Both masks are applied in one read-modify-write, so the same execute() serves both
            // add and remove.
            ops = (ops & and) | or;
            key.interestOps(ops);
        }
        catch (CancelledKeyException ckx)
        {
            // Key canceled before we got a crack at it; ignore the NIO operation request.
        }
        
        // The instance goes back to the pool here, so its fields cannot be relied on after
        // execute().
        dispose();
    }

    /**
     * Request the selector to change the op set for a connection.
     */
    
    public void change()
    {
        try
        {
            start(key.selector());
        }
        catch (NullPointerException npx)
        {
            // The action was already executed and recycled.
        }
    }
        
    /**
     * Return an instance, new or recycled, with the given key and mask.
     *
     *  @param key the selection key to change
     *  @param mask the operation mask for this instance.
     *  @return an instance
     */

    public static IOChangeOpAction addOpInstance(SelectionKey key, int mask)
    {
        // A key is required because both execute() and change() dereference it.
        if (key == null)
        {
            throw new IllegalArgumentException();
        }

        // Pooled instances are reused. initAdd or initRemove overwrites key and both masks, so
        // nothing carries over from an earlier use.
        IOChangeOpAction action = (IOChangeOpAction) pool.alloc();

        action.initAdd(key, mask);
        return action;
    }
    
    /**
     * Return an instance, new or recycled, with the given key and mask.
     *
     *  @param key the selection key to change
     *  @param mask the operation mask for this instance.
     *  @return an instance
     */

    public static IOChangeOpAction removeOpInstance(SelectionKey key, int mask)
    {
        if (key == null)
        {
            throw new IllegalArgumentException();
        }

        IOChangeOpAction action = (IOChangeOpAction) pool.alloc();

        action.initRemove(key, mask);
        return action;
    }
}
