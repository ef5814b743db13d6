package com.dormelio.net.http;

import static com.dormelio.net.ProxyTesting.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointCaller;
import com.dormelio.net.EndpointListener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The HTTP tunnel through the open squid proxy to a listener on this machine. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class HttpProxyTunnelTest {
    /** Gives whether the tunnel was full duplex (close() ends the mode). */
    private static boolean echoThroughOpenProxy(String options) throws Exception {
        int proxy = squidPort("open");
        int port = freePort();
        EndpointListener listener = new EndpointListener("Http,Direct", port);
        try {
            echoPeer(listener);
            Endpoint ep = EndpointCaller.tunnel("127.0.0.1", port, "127.0.0.1", proxy, "http", options);
            echo(ep, 200_000);
            boolean full = ep.isFullDuplex();
            ep.close();
            return full;
        } finally {
            listener.close();
        }
    }

    @Test
    void defaultOptionsGiveFullDuplexThroughSquid() throws Exception {
        // squid passes the JOIN's partial request body on at once, so the auto mode ends in FULL.
        assertTrue(echoThroughOpenProxy(null));
    }

    @Test
    void halfDuplexPollsThroughSquid() throws Exception {
        assertFalse(echoThroughOpenProxy("duplex=half"));
    }
}
