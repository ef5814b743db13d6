/*
 * Tests the asynchronous HTTP tunnel client against an EndpointListener on loopback built with
 * "Http,Direct", first directly and then through a proxy from ProxyTesting. Each test connects the
 * tunnel endpoint, and echoAndClose accepts the far end with lst.accept, sends "ping" one way and
 * "pong" the other, then closes. The listener is closed in finally so a failed assertion still
 * releases its port.
 */
package com.dormelio.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The asynchronous HTTP tunnel client against a listener for HTTP tunnels.
 */
@Timeout(90)
class AsyncTunnelTest
{
    @Test
    void httpTunnelEcho() throws Exception
    {
        // The http tunnel method must be available before anything else here can run.
        assertTrue(AsyncEndpointCaller.isTunnelMethodAvailable("http"));
        int refused;
        // A port bound and released, so a tunnel to it fails.
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            refused = gone.getLocalPort();
        }
        // Port 0 lets the listener pick a port, read back with getLocalPort.
        EndpointListener lst = new EndpointListener("Http,Direct", 0, 5,
            InetAddress.getLoopbackAddress());
        try
        {
            int port = lst.getLocalPort();
            // The listener's address is given both as the tunnel's far side here and, below, as
            // the connect target.
            AsyncEndpoint aep = AsyncEndpointCaller.getTunnel("http", "route=direct", "127.0.0.1",
                port);
            assertInstanceOf(ThreadedAsyncEndpoint.class, aep);
            AsyncEvents ev = new AsyncEvents();

            // A failed tunnel leaves the endpoint free to connect again.
            aep.beginConnect("127.0.0.1", refused, ev);
            // The failed connect reports through the callback, and the next connect on the same
            // endpoint then succeeds.
            assertInstanceOf(IOException.class, ev.next("connect"));
            aep.beginConnect("127.0.0.1", port, ev);
            assertEquals(0, ev.next("connect"));
            assertTrue(aep.isConnected());

            echoAndClose(aep, lst, ev);
        }
        finally
        {
            lst.close();
        }
    }

    /**
     * Through the open squid proxy, with the default options.
     */
    @Test
    void httpTunnelThroughProxy() throws Exception
    {
        // squidPort("open") gives the port of the proxy used for this test.
        int proxy = ProxyTesting.squidPort("open");
        EndpointListener lst = new EndpointListener("Http,Direct", 0, 5,
            InetAddress.getLoopbackAddress());
        try
        {
            // No option string is passed here, unlike the direct test.
            AsyncEndpoint aep = AsyncEndpointCaller.getTunnel("http", "127.0.0.1", proxy);
            AsyncEvents ev = new AsyncEvents();
            aep.beginConnect("127.0.0.1", lst.getLocalPort(), ev);
            assertEquals(0, ev.next("connect"));
            echoAndClose(aep, lst, ev);
        }
        finally
        {
            lst.close();
        }
    }

    private static void echoAndClose(AsyncEndpoint aep, EndpointListener lst,
        AsyncEvents ev) throws Exception
    {
        // accept blocks until the tunnel's far end reaches the listener.
        Endpoint peer = lst.accept();
        InputStream in = peer.getInputStream();
        if (!aep.beginWriteFully("ping".getBytes(), ev))
            assertEquals(4, ev.next("write"));
        assertEquals("ping", new String(in.readNBytes(4)));
        peer.getOutputStream().write("pong".getBytes());
        peer.getOutputStream().flush();
        byte[] buf = new byte[4];
        // True means all four bytes were read at once; otherwise one read callback reports 4.
        if (!aep.beginReadFully(buf, ev))
            assertEquals(4, ev.next("read"));
        assertEquals("pong", new String(buf));

        aep.beginClose(ev);
        assertEquals(0, ev.next("close"));
        // The peer's session ends; it reports the hangup as end of stream or as an error.
        try
        {
            // read returns -1 at end of stream.
            assertEquals(-1, in.read());
        }
        catch (IOException hangup)
        {
        }
    }
}
