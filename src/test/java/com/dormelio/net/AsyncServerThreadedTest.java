/*
 * Tests the threaded AsyncServerEndpoint: bind it, connect plain sockets or an HTTP tunnel, take
 * each accepted endpoint from the Server listener's queue and exchange "ping" and "pong". close
 * then waits for the server's close callback and binds the port again to show it was released. The
 * helpers are static so the security tests reuse Server, freePort and bind.
 */
package com.dormelio.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The asynchronous server on the threaded implementation.
 */
@Timeout(60)
class AsyncServerThreadedTest
{
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /** Queues each accepted endpoint, and "close" for asyncClose; exceptions are queued too. */
    static class Server implements AsyncConnectionListener
    {
        /**
         * Accepts, closes and exceptions share one queue, so accepted() fails if anything but an
         * endpoint is at the head.
         */
        final BlockingQueue<Object> q = new LinkedBlockingQueue<>();

        public void asyncAccept(AsyncEndpoint endpoint) { q.add(endpoint); }
        public void asyncClose(AsyncServerEndpoint endpoint) { q.add("close"); }
        public void asyncException(AsyncServerEndpoint endpoint, IOException ex) { q.add(ex); }
        public void asyncException(AsyncEndpoint endpoint, IOException ex) { q.add(ex); }

        AsyncEndpoint accepted() throws InterruptedException
        {
            Object o = q.poll(20, TimeUnit.SECONDS);
            // A null after 20 seconds, an exception or "close" all fail this assertion.
            return assertInstanceOf(AsyncEndpoint.class, o);
        }
    }

    static int freePort() throws IOException
    {
        // The socket is closed at once, so the port it got is free for the caller to bind.
        try (ServerSocket ss = new ServerSocket(0, 1, LOOPBACK))
        {
            return ss.getLocalPort();
        }
    }

    static AsyncServerEndpoint bind(String methods, int port, Server server) throws IOException
    {
        AsyncServerEndpoint asep = AsyncServerEndpoint.getInstance();
        assertInstanceOf(ThreadedAsyncServerEndpoint.class, asep);
        // A backlog of 5 on loopback; the methods string is passed on as given.
        asep.bind(methods, port, 5, LOOPBACK, server);
        assertTrue(asep.isOpen());
        return asep;
    }

    /** Sends "ping" from the client, reads it on the accepted endpoint, and answers "pong". */
    static void echo(InputStream in, OutputStream out, AsyncEndpoint aep) throws Exception
    {
        assertTrue(aep.isConnected());
        AsyncEvents ev = new AsyncEvents();
        out.write("ping".getBytes());
        out.flush();
        byte[] buf = new byte[4];
        // True means all four bytes were read at once; otherwise one read callback reports 4.
        if (!aep.beginReadFully(buf, ev))
            assertEquals(4, ev.next("read"));
        assertEquals("ping", new String(buf));
        if (!aep.beginWriteFully("pong".getBytes(), ev))
            assertEquals(4, ev.next("write"));
        assertEquals("pong", new String(in.readNBytes(4)));
    }

    /** Closes the server: asyncClose arrives, it is no longer open and its port is free. */
    static void close(AsyncServerEndpoint asep, Server server, int port) throws Exception
    {
        // beginClose takes no listener; its outcome arrives as asyncClose on the server.
        asep.beginClose();
        Object o;
        do
        {
            o = server.q.poll(20, TimeUnit.SECONDS);
            assertNotNull(o, "no asyncClose");
        }
        while (o instanceof IOException);
        assertEquals("close", o);
        assertFalse(asep.isOpen());
        // Binding the port again throws if the server still holds it.
        new ServerSocket(port, 1, LOOPBACK).close();
    }

    @Test
    void directServer() throws Exception
    {
        int port = freePort();
        Server server = new Server();
        AsyncServerEndpoint asep = bind("Direct", port, server);
        try (Socket a = new Socket(LOOPBACK, port); Socket b = new Socket(LOOPBACK, port))
        {
            // The two connections can be accepted in either order; an endpoint's port equals the
            // local port of the socket it serves, which pairs them.
            AsyncEndpoint first = server.accepted();
            AsyncEndpoint second = server.accepted();
            if (first.getPort() != a.getLocalPort())
            {
                AsyncEndpoint t = first;
                first = second;
                second = t;
            }
            echo(a.getInputStream(), a.getOutputStream(), first);
            echo(b.getInputStream(), b.getOutputStream(), second);
        }
        close(asep, server, port);
    }

    @Test
    void httpAndDirectServer() throws Exception
    {
        int port = freePort();
        Server server = new Server();
        AsyncServerEndpoint asep = bind("Http,Direct", port, server);
        // The tunnel goes through this same server, which accepts its far end as an endpoint.
        Endpoint tunnel = EndpointCaller.tunnel("127.0.0.1", port, "127.0.0.1", port, "http",
            "route=direct");
        // Taken before the plain socket connects, so the first queued endpoint is the tunnel's.
        AsyncEndpoint viaTunnel = server.accepted();
        try (Socket plain = new Socket(LOOPBACK, port))
        {
            echo(tunnel.getInputStream(), tunnel.getOutputStream(), viaTunnel);
            echo(plain.getInputStream(), plain.getOutputStream(), server.accepted());
        }
        finally
        {
            // closeForce in finally closes the tunnel even when an echo fails.
            tunnel.closeForce();
        }
        close(asep, server, port);
    }
}
