package com.dormelio.compatibility;

/**
 * The thread class the library's threads are made from.
 */
public class CThread extends Thread
{
    public CThread()
    {
    }

    public CThread(String name)
    {
        super(name);
    }

    public CThread(Runnable target)
    {
        super(target);
    }
}
