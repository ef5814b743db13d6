/*
 * Exercises the NIO server bound with several methods on one port, reached by the synchronous
 * tunnel client and by plain sockets. tunnelEcho binds a free port, tunnels to it, takes the
 * server side of the tunnel from the Accepts queue and echoes 200 KB through it with Echo. It
 * returns that endpoint so the duplex tests can check its class. The port-sharing test sends raw
 * bytes and HTTP pings to one server. Every test calls beginClose in a finally block.
 */
package com.dormelio.net.http;

import static org.junit.jupiter.api.Assertions.*;

import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncServerEndpoint;
import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointCaller;
import com.dormelio.net.nio.SelectorAsyncEndpoint;
import com.dormelio.net.nio.SelectorAsyncServerEndpointTest;
import com.dormelio.net.nio.SelectorAsyncServerEndpointTest.Accepts;
import com.dormelio.net.nio.SelectorAsyncServerEndpointTest.Echo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The asynchronous HTTP tunnel server on NIO, with the synchronous tunnel client and plain clients.
 */
@Timeout(60)
class AsyncHttpServerTest
{
    /** Tunnel to an echo server and send 200 KB through it; returns the session endpoint. */
    private static AsyncEndpoint tunnelEcho(String options) throws Exception
    {
        AsyncServerEndpoint server = AsyncServerEndpoint.getInstance();
        Accepts acl = new Accepts();
        int port = SelectorAsyncServerEndpointTest.freePort();
        // Accepted endpoints, and any server exceptions, arrive on acl's queue in order.
        server.bind("Http,Direct", port, acl);
        try
        {
            // The target and the proxy are both the server's own port; the options given by both
            // callers include route=direct.
            Endpoint ep = EndpointCaller.tunnel("127.0.0.1", port, "127.0.0.1", port, "http", options);
            // The server side of the new tunnel is the next Accepts event; a queued exception
            // instead would make this cast fail.
            AsyncEndpoint aep = (AsyncEndpoint) acl.next();
            // Echo starts its first read in the constructor, so no further call is needed to keep
            // echoing.
            new Echo(aep);

            byte[] data = new byte[200 * 1024];
            // Seed 6 makes the 200 KB payload the same on every run.
            new Random(6).nextBytes(data);
            OutputStream out = ep.getOutputStream();
            // The write runs on its own thread so the echoed bytes are read while the rest is
            // still being sent; writing all 200 KB first could stall once the buffers in between
            // fill.
            Thread writer = new Thread(() -> {
                try
                {
                    out.write(data);
                    out.flush();
                }
                catch (Exception x)
                {
                    fail(x);
                }
            });
            writer.start();
            // readNBytes returns early only at end of stream, so a short or reordered echo fails
            // this comparison.
            assertArrayEquals(data, ep.getInputStream().readNBytes(data.length));
            writer.join();
            ep.close();
            return aep;
        }
        finally
        {
            // beginClose runs even when an assertion fails, so the port is not left bound.
            server.beginClose();
        }
    }

    @Test
    void fullDuplexTunnel() throws Exception
    {
        // With no duplex option the session endpoint is the full duplex kind.
        assertInstanceOf(AsyncHttpSession.FDSessionEndpoint.class, tunnelEcho("route=direct"));
    }

    @Test
    void halfDuplexTunnel() throws Exception
    {
        // duplex=half gives the half duplex session endpoint.
        assertInstanceOf(AsyncHttpSession.HDSessionEndpoint.class, tunnelEcho("route=direct,duplex=half"));
    }

    @Test
    void plainClientAndPingShareThePort() throws Exception
    {
        AsyncServerEndpoint server = AsyncServerEndpoint.getInstance();
        Accepts acl = new Accepts();
        int port = SelectorAsyncServerEndpointTest.freePort();
        // The universal Direct handler is put last whatever the order given.
        server.bind("Direct,Http", port, acl);
        try
        {
            try (Socket s = new Socket("127.0.0.1", port))
            {
                // The client writes first, so the server's probe sees bytes that are not HTTP and
                // hands the connection to Direct.
                s.getOutputStream().write("hello".getBytes());
                AsyncEndpoint aep = (AsyncEndpoint) acl.next();
                assertInstanceOf(SelectorAsyncEndpoint.class, aep);
                new Echo(aep);
                // "hello" comes back although the probe read it first, so the probed bytes reach
                // the accepted endpoint.
                assertEquals("hello", new String(s.getInputStream().readNBytes(5)));
            }

            // A client that waits for the server to speak first reaches Direct after the probe
            // times out.
            try (Socket s = new Socket("127.0.0.1", port))
            {
                // The endpoint is taken before the client sends anything, so the accept must come
                // from the probe's timeout alone.
                AsyncEndpoint aep = (AsyncEndpoint) acl.next();
                new Echo(aep);
                s.getOutputStream().write("quiet".getBytes());
                assertEquals("quiet", new String(s.getInputStream().readNBytes(5)));
            }

            try (Socket s = new Socket("127.0.0.1", port))
            {
                // A 10 s timeout turns a missing ping reply into a SocketTimeoutException instead
                // of a hang until the class timeout.
                s.setSoTimeout(10_000);
                // The second ping's body is longer than the buffer it is drained into.
                for (String body : new String[] {"PING\r\n", "P".repeat(1000)})
                {
                    // Pings are answered by the server itself; no accepted endpoint is taken from
                    // acl for them.
                    s.getOutputStream().write(("POST /jinx/ping HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                        + "Content-Length: " + body.length() + "\r\n\r\n" + body).getBytes());
                    InputStream in = s.getInputStream();
                    StringBuilder resp = new StringBuilder();
                    // Reads one character at a time until the headers' blank line is followed by
                    // the body "OK\r\n"; both pings share the socket, so the connection must stay
                    // open after the first reply.
                    while (!resp.toString().endsWith("\r\n\r\nOK\r\n"))
                    {
                        int c = in.read();
                        // -1 means the server closed before a full reply; the message shows what
                        // had arrived.
                        assertNotEquals(-1, c, resp.toString());
                        resp.append((char) c);
                    }
                    assertTrue(resp.toString().startsWith("HTTP/1.1 200"), resp.toString());
                }
            }
        }
        finally
        {
            server.beginClose();
        }
    }
}
