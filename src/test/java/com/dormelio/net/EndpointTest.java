/*
 * Checks plain endpoints over loopback, with no TLS or proxy. The tests cover the four
 * direct-connect overloads and the Socket view each endpoint offers, the copying of socket options
 * through EndpointOptions, and listener accept for the "Direct" and "Http,Direct" method lists.
 * They also check that closing a listener ends an accept in progress and that unknown method names
 * are refused.
 */
package com.dormelio.net;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class EndpointTest
{
    private static final InetAddress LO = InetAddress.getLoopbackAddress();

    @Test
    @Timeout(20)
    void directConnectionsCarryDataThroughStreamsAndSocketView() throws Exception
    {
        // Backlog 5 on loopback lets all four connects complete before any accept.
        try (ServerSocket server = new ServerSocket(0, 5, LO)) {
            int port = server.getLocalPort();
            Endpoint[] eps = {
                EndpointCaller.direct("127.0.0.1", port),
                EndpointCaller.direct(LO, port),
                EndpointCaller.direct("127.0.0.1", port, LO, 0),
                EndpointCaller.direct(LO, port, LO, 0)};
            // Connections queue in the order made, so each accept returns the peer of ep, as the
            // port check confirms.
            for (Endpoint ep : eps) {
                try (Socket peer = server.accept()) {
                    assertEquals(peer.getPort(), ep.getLocalPort());
                    assertEquals(LO, ep.getLocalAddress());
                    ep.getOutputStream().write('x');
                    assertEquals('x', peer.getInputStream().read());
                    // Two bytes are sent: the endpoint's stream reads one and the Socket view
                    // reads the other, which shows both read the same stream without buffering
                    // ahead.
                    peer.getOutputStream().write("yz".getBytes());
                    assertEquals('y', ep.getInputStream().read());

                    Socket view = ep.getSocket();
                    assertEquals(port, view.getPort());
                    assertEquals(LO, view.getInetAddress());
                    assertTrue(view.isConnected());
                    assertEquals('z', view.getInputStream().read());
                    view.getOutputStream().write('w');
                    assertEquals('w', peer.getInputStream().read());
                    // Closing the view closes the endpoint itself, and the peer sees end of
                    // stream.
                    view.close();
                    assertTrue(ep.isClosed());
                    assertEquals(-1, peer.getInputStream().read());
                }
            }
        }
    }

    @Test
    @Timeout(20)
    void optionsAreCopiedFromOneEndpointToAnother() throws Exception
    {
        try (ServerSocket server = new ServerSocket(0, 5, LO)) {
            Endpoint a = EndpointCaller.direct(LO, server.getLocalPort());
            Endpoint b = EndpointCaller.direct(LO, server.getLocalPort());
            a.setTcpNoDelay(true);
            a.setSoLinger(true, 7);
            a.setSoTimeout(4321);
            EndpointOptions opts = new EndpointOptions();
            // get reads a's options, and set applies them to b.
            opts.get(a);
            opts.set(b);
            assertTrue(b.getTcpNoDelay());
            assertEquals(7, b.getSoLinger());
            assertEquals(4321, b.getSoTimeout());

            // Lingering off on the source turns it off on the target.
            a.setSoLinger(false, 0);
            opts.get(a);
            opts.set(b);
            // getSoLinger gives -1 when lingering is off.
            assertEquals(-1, b.getSoLinger());
            a.close();
            b.close();
        }
    }

    @Test
    @Timeout(30)
    void listenerAcceptsPlainClientsAndCloseEndsAWaitingAccept() throws Exception
    {
        for (String methods : new String[] {"Direct", "Http,Direct"}) {
            EndpointListener listener = new EndpointListener(methods, 0, 5, LO);
            try (Socket client = new Socket(LO, listener.getLocalPort())) {
                // Sent before accept, so with "Http,Direct" the HTTP handler sees these bytes
                // first.
                client.getOutputStream().write("hello".getBytes());
                Endpoint ep = listener.accept();
                // The endpoint's remote port is the client's local port, which pairs them.
                assertEquals(client.getLocalPort(), ep.getPort());
                // The bytes the HTTP handler looked at are still there for the reader.
                assertArrayEquals("hello".getBytes(), ep.getInputStream().readNBytes(5));
                ep.close();
            }

            FutureTask<Endpoint> waiting = new FutureTask<>(listener::accept);
            Thread t = new Thread(waiting);
            t.start();
            // Blocked in a native call: waiting on the listener's queue, or in the socket's accept.
            for (StackTraceElement[] st = t.getStackTrace(); st.length == 0 || !st[0].isNativeMethod();
                    st = t.getStackTrace()) {
                Thread.sleep(5);
            }
            listener.close();
            // Closing the listener makes the waiting accept fail with a SocketException in both
            // configurations.
            ExecutionException ex = assertThrows(ExecutionException.class, waiting::get, methods);
            assertInstanceOf(SocketException.class, ex.getCause(), methods);
            assertTrue(listener.isClosed());
        }
    }

    @Test
    void unknownMethodsAreRefused()
    {
        // An unknown name in a list, or a name repeated in another case, makes the constructor
        // throw.
        assertThrows(EndpointException.class, () -> new EndpointListener("Http,Bogus", 0));
        assertThrows(EndpointException.class, () -> new EndpointListener("Direct,direct", 0));
        assertThrows(EndpointException.class,
            () -> EndpointCaller.tunnel("127.0.0.1", 1, "127.0.0.1", 1, "bogus"));
        // The availability checks ignore case, as "HTTP", "direct" and "Http" show.
        assertTrue(EndpointListener.isTunnelMethodAvailable("HTTP"));
        assertTrue(EndpointListener.isTunnelMethodAvailable("direct"));
        assertFalse(EndpointListener.isTunnelMethodAvailable("bogus"));
        assertTrue(EndpointCaller.isTunnelMethodAvailable("Http"));
        assertFalse(EndpointCaller.isTunnelMethodAvailable("bogus"));
    }
}
