package com.dormelio.net;

import java.io.IOException;

/**
 * This class holds the options supported by most Endpoint library objects,
 * so they can be read from one endpoint and applied to another.
 *
 */

public class EndpointOptions {
    private boolean noDelay = false;
    /**
     * -1 means lingering is off, the value that setSoLinger(false, ...) stores.
     */
    private int soLinger = -1;
    private int soTimeout = 0;

    // Endpoint Methods /////////////////////////////////////////////////////////////

    public void get(Endpoint ep)
            throws IOException {
        // If a getter throws, fields read before it keep their new values.
        noDelay = ep.getTcpNoDelay();
        soLinger = ep.getSoLinger();
        soTimeout = ep.getSoTimeout();
    }


    public void set(Endpoint ep)
            throws IOException {
        ep.setTcpNoDelay(noDelay);
        // Lingering is turned on for any time from 0 up; a stored -1 means off.
        ep.setSoLinger(soLinger >= 0, soLinger);
        ep.setSoTimeout(soTimeout);
    }


    // Asynchronous Endpoint Methods ////////////////////////////////////////////////

    public void get(AsyncEndpoint ep)
            throws IOException {
        noDelay = ep.getTcpNoDelay();
        soLinger = ep.getLinger();
        soTimeout = ep.getTimeout();
    }


    public void set(AsyncEndpoint ep)
            throws IOException {
        ep.setTcpNoDelay(noDelay);
        // The asynchronous endpoint receives the raw value, -1 included.
        ep.setLinger(soLinger);
        ep.setTimeout(soTimeout);
    }


    // Public Methods ///////////////////////////////////////////////////////////////

    public void setTcpNoDelay(boolean nDelay) {
        noDelay = nDelay;
    }


    public boolean getTcpNoDelay() {
        return (noDelay);
    }


    public void setSoLinger(boolean on, int time) {
        if (on) {
            soLinger = time;
        } else {
            soLinger = -1;
        }
    }


    public int getSoLinger() {
        return (soLinger);
    }


    public void setSoTimeout(int time) {
        soTimeout = time;
    }


    public int getSoTimeout() {
        return (soTimeout);
    }
}
