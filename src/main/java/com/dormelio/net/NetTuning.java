package com.dormelio.net;

import com.dormelio.util.TuningParam;

/**
 * Tuning parameters available in the networking code.
 */
public class NetTuning {
    /**
     * This class only holds static parameters and is never instantiated. IntTuningParam takes the
     * name, default, minimum and maximum in that order. For example, the dispatch pool defaults to
     * 32 threads within 1 to 512. The fields are public and not final.
     */
    private NetTuning() {
    }

    /**
     * <code>net.AsyncIODispatchPoolSize</code>
     * <br>Sets the size of the thread pool for asynchronous dispatch.
     * <br>Property name:  <b>net.AsyncIODispatchPoolSize</b>
     * <br>Default:        <b>32</b>
     * <br>Minimum:        <b>1</b>
     * <br>Maximum:        <b>512</b>
     */
    public static TuningParam AsyncIODispatchPoolSize =
            new TuningParam.IntTuningParam("net.AsyncIODispatchPoolSize", 32,
                    1, 512);

    /**
     * <code>net.AsyncIODispatchQueueSize</code>
     * <br>Determines the number of objects in the dispatch queue for the
     * asynchronous dispatch thread pool.
     * <br>Property name:  <b>net.AsyncIODispatchQueueSize</b>
     * <br>Default:        <b>512</b>
     * <br>Minimum:        <b>1</b>
     * <br>Maximum:        <b>1048576</b>
     */
    public static TuningParam AsyncIODispatchQueueSize =
            new TuningParam.IntTuningParam("net.AsyncIODispatchQueueSize", 512,
                    1, 1048576);

    /**
     * <code>net.AsyncIOTimeoutCheckInterval</code>
     * <br>Interval for checking asynchronous I/O timeouts.
     * <br>Property name:  <b>net.AsyncIOTimeoutCheckInterval</b>
     * <br>Default:        <b>4000</b>
     * <br>Minimum:        <b>1</b>
     * <br>Maximum:        <b>Integer.MAX_VALUE</b>
     */
    public static TuningParam AsyncIOTimeoutCheckInterval =
            new TuningParam.IntTuningParam("net.AsyncIOTimeoutCheckInterval",
                    4000, 1, Integer.MAX_VALUE);
}
