package com.dormelio.util;

import java.util.concurrent.atomic.AtomicReference;

/**
 * An object reference that is read and updated atomically. Comparisons are
 * by identity.
 */
public class AtomicRef
{
    /**
     * The reference.
     */
    private final AtomicReference ref;

    private AtomicRef(Object initial)
    {
        ref = new AtomicReference(initial);
    }

    /**
     * Create a new, independent reference.
     *
     * @param       initial The initial value.
     * @return      The new reference.
     */
    public static AtomicRef getInstance(Object initial)
    {
        return new AtomicRef(initial);
    }

    /**
     * @return      The current value.
     */
    public Object get()
    {
        return ref.get();
    }

    /**
     * @param       v       The new value.
     */
    public void set(Object v)
    {
        ref.set(v);
    }

    /**
     * Set a new value if the current value is <code>expect</code>.
     *
     * @param       expect  The expected current value.
     * @param       update  The new value.
     * @return      True if the value was set.
     */
    public boolean compareAndSet(Object expect, Object update)
    {
        return ref.compareAndSet(expect, update);
    }

    /**
     * Set a new value and return the old one.
     *
     * @param       v       The new value.
     * @return      The previous value.
     */
    public Object getAndSet(Object v)
    {
        return ref.getAndSet(v);
    }
}
