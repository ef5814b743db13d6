package com.dormelio.util;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * A thread-safe pool of {@link PooledObject}s of one class. Free objects are
 * linked through their <code>poNext</code> field; the pool keeps no reference
 * to the objects it has handed out, so objects never disposed are simply
 * garbage collected.
 */
public class ObjectPool
{
    /**
     * The shared pools, one per class.
     */
    private static final HashMap pools = new HashMap();

    /**
     * The class of the pooled objects; it needs a public no-argument
     * constructor.
     */
    private final Class cls;

    /**
     * The head of the free list.
     */
    private PooledObject free = null;

    /**
     * Create an empty pool.
     *
     * @param       cls     The class of the pooled objects.
     */
    ObjectPool(Class cls)
    {
        this.cls = cls;
    }

    /**
     * Get the pool shared by all users of a class.
     *
     * @param       cls     The class of the pooled objects.
     * @return      The pool; the same object for the same class.
     */
    public static ObjectPool getInstance(Class cls)
    {
        synchronized (pools)
        {
            ObjectPool pool = (ObjectPool)pools.get(cls);
            if (pool == null)
            {
                pool = new ObjectPool(cls);
                pools.put(cls, pool);
            }
            return pool;
        }
    }

    /**
     * Get a recycled object, or a new one made with the public no-argument
     * constructor. {@link PooledObject#poInit()} is called before it is
     * returned.
     *
     * @return      The object; the caller casts it and should dispose of it.
     */
    public Object alloc()
    {
        PooledObject obj;
        synchronized (this)
        {
            obj = free;
            if (obj != null)
            {
                free = obj.poNext;
                obj.poNext = null;
                obj.poFree = false;
            }
        }
        if (obj == null)
        {
            obj = create();
            obj.poPool = this;
        }
        obj.poInit();
        return obj;
    }

    /**
     * Clean up an object and put it in the free list, unless it is already
     * there.
     *
     * @param       obj     An object allocated from this pool.
     */
    void free(PooledObject obj)
    {
        synchronized (this)
        {
            if (obj.poFree)
            {
                return;
            }
            obj.poFree = true;
        }
        // Not linked yet, so no alloc() can hand it out while it is cleaned up.
        obj.poCleanup();
        synchronized (this)
        {
            obj.poNext = free;
            free = obj;
        }
    }

    /*
     * Reflection failures become unchecked exceptions; alloc() declares none.
     */
    private PooledObject create()
    {
        try
        {
            return (PooledObject)cls.getConstructor().newInstance();
        }
        catch (InvocationTargetException itx)
        {
            Throwable cause = itx.getCause();
            if (cause instanceof RuntimeException)
                throw (RuntimeException)cause;
            if (cause instanceof Error)
                throw (Error)cause;
            throw new IllegalStateException("Cannot create " + cls, cause);
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("Cannot create " + cls, ex);
        }
    }
}
