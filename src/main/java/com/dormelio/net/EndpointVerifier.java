package com.dormelio.net;

/**
 * Provides functionality for confirming the intent to use a communications
 * endpoint.
 */
public interface EndpointVerifier {
    /**
     * Verify that a connection is allowed.
     * @param    handle         the handle to the original window,
     *                          <code>null</code> if no parent is defined
     * @param    appLabel       information tracing the cause for the prompt
     * @param    mode           verification mode
     * @return   <code>true</code> if the connection is allowed,
     *           <code>false</code> otherwise.
     */
    public boolean verify(Object handle, String appLabel,
                          int mode);
}
