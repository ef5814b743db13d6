package com.dormelio.net;

import java.io.IOException;

/**
 * This is a generic I/O exception that is thrown whenever there is an
 * unrecoverable problem with an Endpoint.
 *
 */


public class EndpointException
        extends IOException {
    /**
     * This extends IOException, so code catching IOException also catches it.
     */
    public EndpointException() {
        super();
    }


    public EndpointException(String message) {
        super(message);
    }
}
