package com.dormelio.util;

/**
 * Base class of objects recycled through an {@link ObjectPool}. An object
 * obtained from <code>alloc()</code> goes back to its pool with
 * {@link #dispose()}; an object that was created with <code>new</code> is
 * only cleaned up by it.
 */
public abstract class PooledObject
{
    /**
     * The free-list link while the object is in its pool. While the object is
     * in use, subclasses may use it as a queue link of their own.
     */
    protected PooledObject poNext = null;

    /**
     * The pool that allocated this object, or null if it was not allocated
     * from a pool.
     */
    volatile ObjectPool poPool = null;

    /**
     * True while the object is in (or going into) its pool's free list.
     * Guarded by the pool's lock.
     */
    boolean poFree = false;

    /**
     * Return this object to the pool it came from, after calling
     * {@link #poCleanup()}. A second call while the object is still in the
     * pool does nothing, so the object is never in the free list twice.
     */
    public void dispose()
    {
        ObjectPool pool = poPool;
        if (pool == null)
        {
            poCleanup();
        }
        else
        {
            pool.free(this);
        }
    }

    /**
     * Called by the pool before the object is handed out again. Does nothing
     * by default.
     */
    public void poInit()
    {
    }

    /**
     * Called before the object is returned to its pool; subclasses release
     * their references here. Does nothing by default.
     */
    public void poCleanup()
    {
    }
}
