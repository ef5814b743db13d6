package com.dormelio.util;

/**
 * A fixed set of daemon threads, started by the constructor, that run the
 * work of a {@link CircularWorkQueue} for the life of the program.
 */
public class WorkerPool
{
    /**
     * The queue the workers serve.
     */
    private final CircularWorkQueue queue;

    /**
     * Create the pool and start its threads.
     *
     * @param       name        The base of the thread names.
     * @param       queue       The queue to serve.
     * @param       nThreads    The number of threads.
     */
    public WorkerPool(String name, CircularWorkQueue queue, int nThreads)
    {
        this.queue = queue;
        for (int i = 0; i < nThreads; i++)
        {
            Thread t = new Thread(new Runnable()
                {
                    public void run()
                    {
                        work();
                    }
                }, name + "-" + i);
            t.setDaemon(true);
            t.start();
        }
    }

    /*
     * A failing task is logged and does not end the worker.
     */
    private void work()
    {
        while (true)
        {
            try
            {
                queue.take().run();
            }
            catch (InterruptedException ix)
            {
                // Nothing stops a worker; keep serving.
            }
            catch (Throwable t)
            {
                Debug.exception(this, "work", t, true);
            }
        }
    }
}
