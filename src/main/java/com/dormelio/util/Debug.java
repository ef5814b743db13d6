package com.dormelio.util;

import java.util.HashMap;

/**
 * Debug output and the registry of debug flags. Messages go to
 * <code>System.err</code>; callers test a flag before building them.
 */
public final class Debug
{
    private static final HashMap flags = new HashMap();

    private Debug()
    {
    }

    /**
     * Get the flag registered under a name, creating it on first use.
     *
     * @param       name    The exact name of the flag.
     * @return      The flag; the same object for the same name.
     */
    public static DebugFlag getDebugFlag(String name)
    {
        synchronized (flags)
        {
            DebugFlag flag = (DebugFlag)flags.get(name);
            if (flag == null)
            {
                flag = new DebugFlag(name);
                flags.put(name, flag);
            }
            return flag;
        }
    }

    /**
     * Print a message.
     *
     * @param       text    The message.
     */
    public static void message(String text)
    {
        System.err.println("[" + Thread.currentThread().getName() + "] " + text);
    }

    /**
     * Print a message from an object or class.
     *
     * @param       source  The object or class the message comes from.
     * @param       method  The method or context the message comes from.
     * @param       text    The message.
     */
    public static void message(Object source, String method, String text)
    {
        message(name(source) + "." + method + ": " + text);
    }

    /**
     * Print an error message.
     *
     * @param       source  The object or class the message comes from.
     * @param       method  The method or context the message comes from.
     * @param       text    The message.
     */
    public static void error(Object source, String method, String text)
    {
        message(source, method, "ERROR: " + text);
    }

    /**
     * Report an exception that the caller has caught.
     *
     * @param       source  The object or class the exception was caught in.
     * @param       method  The method or context the exception was caught in.
     * @param       t       The exception.
     * @param       trace   True to print the stack trace too.
     */
    public static void exception(Object source, String method, Throwable t, boolean trace)
    {
        message(source, method, "EXCEPTION: " + t);
        if (trace)
        {
            synchronized (System.err)
            {
                t.printStackTrace();
            }
        }
    }

    /*
     * The class name, and the identity hash of an instance; never toString(), which some
     * sources override to return their whole HTTP header.
     */
    private static String name(Object source)
    {
        if (source instanceof Class)
            return ((Class)source).getName();
        return source.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(source));
    }
}
