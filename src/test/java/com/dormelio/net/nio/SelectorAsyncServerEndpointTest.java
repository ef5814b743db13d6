/*
 * Tests the NIO server endpoint with plain socket clients and holds shared helpers used by other
 * tests. Accepts records listener events on a queue that tests drain with next, and Echo copies
 * everything read on an async endpoint back to it, resuming through its read and write callbacks
 * whenever a call goes pending. freePort gives a loopback port that nothing is bound to when it
 * returns. The tests check a Direct echo, that the port is free after close, and that bad method
 * lists are refused before binding.
 */
package com.dormelio.net.nio;

import static org.junit.jupiter.api.Assertions.*;

import com.dormelio.net.AsyncConnectionListener;
import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncIOAdapter;
import com.dormelio.net.AsyncIORequest;
import com.dormelio.net.AsyncServerEndpoint;
import com.dormelio.net.EndpointException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The asynchronous server on NIO, with plain socket clients.
 */
@Timeout(30)
public class SelectorAsyncServerEndpointTest
{
    /** Records the server events: accepted endpoints, "close", or exceptions. */
    public static class Accepts implements AsyncConnectionListener
    {
        /**
         * Accepted endpoints, "close" and exceptions share one queue, in the order the server
         * reports them.
         */
        public final BlockingQueue<Object> q = new LinkedBlockingQueue<>();

        public void asyncAccept(AsyncEndpoint endpoint) { q.add(endpoint); }
        public void asyncClose(AsyncServerEndpoint endpoint) { q.add("close"); }
        public void asyncException(AsyncServerEndpoint endpoint, IOException ex) { q.add(ex); }
        public void asyncException(AsyncEndpoint endpoint, IOException ex) { q.add(ex); }

        /**
         * Waits up to 20 s and fails with "no server event" if nothing came.
         */
        public Object next() throws InterruptedException
        {
            Object o = q.poll(20, TimeUnit.SECONDS);
            assertNotNull(o, "no server event");
            return o;
        }
    }

    /** Echoes everything read on an endpoint until a read or write fails. */
    public static class Echo extends AsyncIOAdapter
    {
        private final AsyncEndpoint ep;
        private final byte[] buf = new byte[8192];

        /**
         * Reading starts in the constructor, so creating an Echo is enough to run it.
         */
        public Echo(AsyncEndpoint ep)
        {
            this.ep = ep;
            read();
        }

        /**
         * Loops while reads return bytes at once and their writes complete at once; a read
         * returning 0 waits for readComplete, and a pending write waits for writeComplete, which
         * both resume the loop.
         */
        private void read()
        {
            try
            {
                int n;
                while ((n = ep.beginRead(buf, 0, buf.length, this)) > 0)
                    if (!ep.beginWriteFully(buf, 0, n, this))
                        return;
            }
            catch (IOException iox)
            {
                // A failed read or write closes the endpoint with no listener.
                ep.beginClose(null);
            }
        }

        /**
         * finishRequest gives the byte count of the finished read, or throws its failure; the read
         * resumes here only if the write completed at once.
         */
        public void readComplete(AsyncIORequest req)
        {
            try
            {
                if (ep.beginWriteFully(buf, 0, req.finishRequest(), this))
                    read();
            }
            catch (IOException iox)
            {
                ep.beginClose(null);
            }
        }

        /**
         * finishRequest rethrows a failed write before reading resumes.
         */
        public void writeComplete(AsyncIORequest req)
        {
            try
            {
                req.finishRequest();
                read();
            }
            catch (IOException iox)
            {
                ep.beginClose(null);
            }
        }
    }

    /**
     * The port is bound and released before returning, so tests bind it again themselves.
     */
    public static int freePort() throws IOException
    {
        try (ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
        {
            return ss.getLocalPort();
        }
    }

    @Test
    void directEchoThenCloseFreesThePort() throws Exception
    {
        AsyncServerEndpoint server = AsyncServerEndpoint.getInstance();
        // getInstance gives the NIO implementation.
        assertInstanceOf(SelectorAsyncServerEndpoint.class, server);
        Accepts acl = new Accepts();
        int port = freePort();
        server.bind("Direct", port, acl);
        assertTrue(server.isOpen());

        try (Socket s = new Socket("127.0.0.1", port))
        {
            AsyncEndpoint aep = (AsyncEndpoint) acl.next();
            assertTrue(aep.isConnected());
            new Echo(aep);
            s.getOutputStream().write("hello".getBytes());
            assertEquals("hello", new String(s.getInputStream().readNBytes(5)));
        }

        server.beginClose();
        // beginClose is asynchronous; the "close" event shows it finished.
        assertEquals("close", acl.next());
        assertFalse(server.isOpen());
        // Binding the port again succeeds only if the server released it; otherwise a
        // BindException fails the test.
        new ServerSocket(port, 5, InetAddress.getLoopbackAddress()).close();
    }

    @Test
    void unknownOrSecondUniversalMethodIsRefusedBeforeBinding() throws Exception
    {
        int port = freePort();
        Accepts acl = new Accepts();
        // "Bogus" is not a known method, and "Direct,Direct" gives the universal method twice;
        // both must be rejected.
        assertThrows(EndpointException.class,
                     () -> AsyncServerEndpoint.getInstance().bind("Http,Bogus", port, acl));
        assertThrows(EndpointException.class,
                     () -> AsyncServerEndpoint.getInstance().bind("Direct,Direct", port, acl));
        // Binding succeeds, so neither refused call left the port bound.
        new ServerSocket(port, 5, InetAddress.getLoopbackAddress()).close();
    }
}
