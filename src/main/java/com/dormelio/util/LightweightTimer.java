package com.dormelio.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A cheap timer for a single task. All instances share one daemon timer
 * thread, on which the tasks run.
 */
public class LightweightTimer
{
    /**
     * The timer thread shared by all instances.
     */
    private static final Timer timer = new Timer("LightweightTimer", true);

    /**
     * The task to run.
     */
    private final Runnable task;

    /**
     * The current schedule, or null if none.
     */
    private TimerTask pending = null;

    /**
     * Create an unscheduled timer.
     *
     * @param       task    The task to run when the timer fires.
     */
    public LightweightTimer(Runnable task)
    {
        this.task = task;
    }

    /**
     * Create an unscheduled timer. The kind is accepted and ignored; it does
     * not change how the timer is scheduled or cancelled.
     *
     * @param       kind    The timer kind (callers pass 1).
     * @param       task    The task to run when the timer fires.
     */
    public LightweightTimer(byte kind, Runnable task)
    {
        this(task);
    }

    /**
     * Run the task once, after a delay. Any earlier schedule is cancelled.
     *
     * @param       delay   The delay in milliseconds.
     */
    public void scheduleIn(long delay)
    {
        schedule(delay, 0);
    }

    /**
     * Run the task repeatedly, the first time one period from now. Any
     * earlier schedule is cancelled.
     *
     * @param       period  The period in milliseconds.
     */
    public void scheduleEvery(long period)
    {
        schedule(period, period);
    }

    /**
     * Stop further runs. This is safe at any time, also twice, after the
     * task has run, or while it runs (that run completes).
     */
    public synchronized void cancel()
    {
        if (pending != null)
        {
            pending.cancel();
            pending = null;
        }
    }

    /*
     * A java.util.Timer dies if a task throws, so task failures are caught.
     */
    private synchronized void schedule(long delay, long period)
    {
        cancel();
        pending = new TimerTask()
            {
                public void run()
                {
                    try
                    {
                        task.run();
                    }
                    catch (Throwable t)
                    {
                        Debug.exception(LightweightTimer.this, "run", t, true);
                    }
                }
            };
        if (period > 0)
        {
            timer.schedule(pending, delay, period);
        }
        else
        {
            timer.schedule(pending, delay);
        }
    }
}
