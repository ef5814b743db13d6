package com.dormelio.net.http;

/**
 * AsyncHttpSession-related callback.
 */
public interface AsyncHttpSessionListener
{
    /**
     * Listener setDHResponse callback. Called when server response is
     * available. May be called at any time after setResponse.
     *
     * @see AsyncHttpSession#setResponse
     * @see AsyncHttpSession#setSessionListener
     */
    public void setDHResponse (String response);


    /**
     * Listener setMode callback.  Called by AsyncHttpSession.setMode.
     *
     * @see AsyncHttpSession#setMode
     * @see AsyncHttpSession#setSessionListener
     */
    public void setMode (int mode);
}
