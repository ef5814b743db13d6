package com.dormelio.net;

import java.io.IOException;

/**
 * Reports connection failures while attempting to set up secured streams.
 */
public class EndpointSecurityException extends IOException {
    /**
     * As an IOException, this can be thrown from methods that declare only IOException.
     */
    public EndpointSecurityException() {
        super();
    }

    /**
     * Create an exception with a relevant debugging message.
     * @param	message		the error to show
     */
    public EndpointSecurityException(String message) {
        super(message);
    }
}
