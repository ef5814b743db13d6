package com.dormelio.net;

import java.util.LinkedList;

/**
 * This interface represents a connection handler. Implementations of this
 * interface are loaded by name, using the same conventions as the
 * EndpointTunnelImpl classes.
 * <p>
 * Classes implementing this interface must have a zero-argument constructor,
 * as they are instantiated by reflection.
 *
 */

public interface ConnectionHandler {
    /**
     * Flags this handler as being willing and able to accept ANY connection
     * thrown at it. This generally locks out all other handlers.
     *
     */
    boolean isUniversal();

    /**
     * Queries a connection handler and determines whether or not it would
     * be willing to process the given socket.
     *
     * @param ep the endpoint to check against the handler.
     *
     * @return true if the handler wishes to accept the endpoint.
     */
    boolean check(Endpoint ep);

    /**
     * Hands an endpoint to the handler for processing.
     *
     * @param ep the endpoint which has been accepted by the handler.
     * @param queue to queue the connection status on once accepted.
     */
    void accept(Endpoint ep, LinkedList queue);
}
