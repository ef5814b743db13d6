package com.dormelio.util;

/**
 * A private pool of {@link PooledObject}s, not shared through
 * {@link ObjectPool#getInstance}. It is thread-safe.
 */
public class SimpleObjectPool extends ObjectPool
{
    /**
     * Create an empty pool.
     *
     * @param       cls     The class of the pooled objects; it needs a public
     *                      no-argument constructor.
     */
    public SimpleObjectPool(Class cls)
    {
        super(cls);
    }
}
