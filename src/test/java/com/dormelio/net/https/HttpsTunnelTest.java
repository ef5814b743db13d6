/*
 * Tests HTTPS tunnels through a local squid proxy to an EndpointListener with the Direct method.
 * Each successful test starts an echo peer on the listener, echoes data through the tunnel, closes
 * it and expects the peer's byte count. assertTargetAndProxy checks that the endpoint and its
 * socket view report the target, while the proxy accessors report the proxy. The basic-auth test
 * supplies credentials through Creds, and the last test checks the message of a refused connect.
 */
package com.dormelio.net.https;

import static com.dormelio.net.ProxyTesting.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointCaller;
import com.dormelio.net.EndpointListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class HttpsTunnelTest {
    /** The endpoint and its socket view name the target, apart from the proxy it passes through. */
    private static void assertTargetAndProxy(Endpoint ep, int port, int proxy) {
        InetAddress local = InetAddress.getLoopbackAddress();
        Socket view = ep.getSocket();
        assertEquals(local, ep.getInetAddress());
        assertEquals(port, ep.getPort());
        assertEquals(local, view.getInetAddress());
        assertEquals(port, view.getPort());
        assertEquals(local, ep.getProxyAddress());
        assertEquals(proxy, ep.getProxyPort());
    }

    @Test
    void connectThroughBasicProxyEchoesAndCloses() throws Exception {
        int proxy = squidPort("basic");
        forget(BASIC_REALM, BASIC_USER, BASIC_PASS);
        // The proxy's credentials come from this data source when the proxy asks for them.
        EndpointCaller.setProxyAuthDataSource(new Creds(BASIC_USER, BASIC_PASS));
        int port = freePort();
        EndpointListener listener = new EndpointListener("Direct", port);
        try {
            FutureTask<Integer> peer = echoPeer(listener);
            Endpoint ep = EndpointCaller.tunnel("127.0.0.1", port, "127.0.0.1", proxy, "https");
            // The 407 made the endpoint reconnect to the proxy; the new socket is its own.
            assertFalse(ep.isClosed());
            assertTargetAndProxy(ep, port, proxy);
            echo(ep, 200_000);
            ep.close();
            assertTrue(ep.isClosed());
            // The peer's count is 200,000 only if every byte arrived and the close reached the far
            // side as end of stream.
            assertEquals(200_000, peer.get(20, TimeUnit.SECONDS), "the far side reads end of stream");
        } finally {
            listener.close();
        }
    }

    @Test
    void addressConstructorReportsTargetAndProxy() throws Exception {
        int proxy = squidPort("open");
        int port = freePort();
        EndpointListener listener = new EndpointListener("Direct", port);
        try {
            FutureTask<Integer> peer = echoPeer(listener);
            InetAddress local = InetAddress.getLoopbackAddress();
            // The constructor takes target and proxy as InetAddress and port rather than host
            // names.
            Endpoint ep = new HttpsEndpoint(local, port, local, proxy, null);
            assertTargetAndProxy(ep, port, proxy);
            echo(ep, 1000);
            ep.close();
            assertEquals(1000, peer.get(20, TimeUnit.SECONDS));
        } finally {
            listener.close();
        }
    }

    @Test
    void connectToAClosedPortIsRefused() throws Exception {
        int proxy = squidPort("open");
        // Nothing listens on the fresh port, so the proxy reports the connect as refused and the
        // message carries that prefix.
        IOException ex = assertThrows(IOException.class, () -> EndpointCaller.tunnel(
                "127.0.0.1", freePort(), "127.0.0.1", proxy, "https"));
        assertTrue(ex.getMessage().startsWith("Connection refused by proxy: "), ex.getMessage());
    }
}
