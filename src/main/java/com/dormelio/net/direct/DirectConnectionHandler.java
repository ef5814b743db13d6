package com.dormelio.net.direct;

import com.dormelio.net.ConnectionHandler;
import com.dormelio.net.Endpoint;

import java.util.LinkedList;

/**
 * Implementation of <code>ConnectionHandler</code> that handles direct
 * connections. This handler is the end of the handler chain for <code>
 * DirectAcceptor</code>s; it queues the connection for pickup by an
 * <code>AcceptorHandler</code> thread.
 *
 * @see    ConnectionHandler
 */
public class DirectConnectionHandler implements ConnectionHandler
{
    /**
     * Construct a <code>DirectConnectionHandler</code>.
     */
    public DirectConnectionHandler () { }


    /** Always returns true. @see ConnectionHandler#isUniversal */
    public boolean isUniversal () { return( true ); }

    /** Always returns true. @see ConnectionHandler#check */
    public boolean check (Endpoint ep) { return( true ); }


    /**
     * Queue this accepted connection for pickup by an
     * <code>AcceptorHandler</code> thread.
     *
     * @see    ConnectionHandler#accept
     */
    public void accept (Endpoint ep, LinkedList queue)
    {
        // Appending and notifyAll both hold the queue's monitor; notifyAll outside it would throw
        // IllegalMonitorStateException. Every thread waiting on the queue is woken.
        synchronized (queue) {
            queue.addLast( ep );
            queue.notifyAll();
        }
    }
}
