package com.dormelio.net;

/**
 * Receives completion notifications for asynchronous I/O requests.
 */
public interface AsyncIOListener
{
    // =========== Sockets ===========

    /**
     * Report completion of a connect request.
     */
    public void connectComplete(AsyncIORequest req);

    /**
     * Report completion of a close request.
     */
    public void closeComplete(AsyncIORequest req);

    // ========== Data Transfer ==========

    /**
     * Report completion of a read request.
     */
    public void readComplete(AsyncIORequest req);

    /**
     * Report completion of a write request.
     */
    public void writeComplete(AsyncIORequest req);
}
