/*
 * Drives a client endpoint from AsyncEndpointCaller.getDirect against a plain loopback
 * ServerSocket, reading each outcome from an AsyncEvents queue. connect() opens the endpoint and
 * checks it, and each test then accepts the peer socket itself and talks to it with blocking
 * streams. A begin call either finishes at once, returning a count or true, or returns 0 or false
 * and reports later through a callback, so the tests call ev.next only when the call did not
 * finish at once. Since next asserts the kind of the head event, callbacks must be consumed in the
 * order they arrive.
 */
package com.dormelio.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The asynchronous client on the threaded implementation against a plain socket peer.
 */
@Timeout(30)
class AsyncClientThreadedTest
{
    /**
     * The assertion ties this class to the threaded implementation that getDirect gives here; the
     * listening socket's backlog of 5 lets the connect finish before the test calls accept.
     */
    static AsyncEndpoint connect(ServerSocket ss, AsyncEvents ev) throws Exception
    {
        AsyncEndpoint aep = AsyncEndpointCaller.getDirect();
        assertInstanceOf(ThreadedAsyncEndpoint.class, aep);
        aep.beginConnect("127.0.0.1", ss.getLocalPort(), ev);
        // next waits up to 15 seconds and fails if the head event is not a connect; a successful
        // connect reports 0.
        assertEquals(0, ev.next("connect"));
        assertTrue(aep.isConnected());
        assertEquals("127.0.0.1", aep.getCalledName());
        return aep;
    }

    @Test
    void echoUnreadAndClose() throws Exception
    {
        // Port 0 lets the system pick a free port, read back later with getLocalPort.
        try (ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
        {
            AsyncEvents ev = new AsyncEvents();
            AsyncEndpoint aep = connect(ss, ev);
            try (Socket peer = ss.accept())
            {
                InputStream in = peer.getInputStream();
                OutputStream out = peer.getOutputStream();

                byte[] msg = "hello".getBytes();
                // A return of 0 means the count comes later, in the write callback, as 5.
                assertEquals(0, aep.beginWrite(msg, 0, msg.length, ev));
                assertEquals(5, ev.next("write"));
                assertArrayEquals(msg, in.readNBytes(5));
                byte[] big = new byte[100000];
                Arrays.fill(big, (byte) 7);
                // True means the whole array was written at once; otherwise a single write
                // callback reports all 100000 bytes rather than partial counts.
                if (!aep.beginWriteFully(big, ev))
                    assertEquals(big.length, ev.next("write"));
                assertArrayEquals(big, in.readNBytes(big.length));

                out.write("abc".getBytes());
                byte[] buf = new byte[10];
                // A nonzero return is the count read at once; 0 means the count arrives in the
                // read callback, stored as an Object and hence the cast.
                int n = aep.beginRead(buf, 0, buf.length, ev);
                if (n == 0)
                    n = (Integer) ev.next("read");
                assertEquals("abc", new String(buf, 0, n));

                // Given-back bytes come first, synchronously, with no callback.
                aep.unread(buf, 1, 2);
                aep.unread(buf, 0, 1);
                Arrays.fill(buf, (byte) 0);
                // Offset 2 shows given-back bytes land where asked, in buf[2] to buf[4]; the
                // return of 3, not 0, means no read callback was queued.
                assertEquals(3, aep.beginRead(buf, 2, 8, ev));
                assertEquals("abc", new String(buf, 2, 3));

                // A full read spanning the given-back bytes and new data: one callback.
                aep.unread("xy".getBytes(), 0, 2);
                out.write("zw".getBytes());
                byte[] four = new byte[4];
                // The four bytes come from two sources: "xy" given back and "zw" from the peer.
                if (!aep.beginReadFully(four, ev))
                    assertEquals(4, ev.next("read"));
                assertEquals("xyzw", new String(four));
                // An empty poll after 200 ms shows no second read callback, such as one for a
                // partial read, was queued.
                assertNull(ev.q.poll(200, TimeUnit.MILLISECONDS));

                // A close behind queued writes sends them first.
                FutureTask<byte[]> rest = ProxyTesting.start(in::readAllBytes);
                // Two writes and the close are issued without waiting; their callbacks must come
                // in that order.
                aep.beginWrite(big, 0, big.length, ev);
                aep.beginWrite(msg, 0, msg.length, ev);
                aep.beginClose(ev);
                assertEquals(big.length, ev.next("write"));
                assertEquals(5, ev.next("write"));
                assertEquals(0, ev.next("close"));
                assertFalse(aep.isConnected());
                // 100005 bytes in all shows the close cut off neither queued write.
                assertEquals(big.length + 5, rest.get().length);
            }
        }
    }

    @Test
    void timeoutThenEndOfStream() throws Exception
    {
        try (ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
        {
            AsyncEvents ev = new AsyncEvents();
            AsyncEndpoint aep = connect(ss, ev);
            // The peer is not closed by try-with-resources, because timeoutThenEndOfStream closes
            // it to cause the end of stream.
            Socket peer = ss.accept();
            ev.timeoutThenEndOfStream(aep, peer);
            // Closing after the peer has hung up still reports 0.
            aep.beginClose(ev);
            assertEquals(0, ev.next("close"));
        }
    }

    @Test
    void optionsCopied() throws Exception
    {
        try (ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
        {
            AsyncEvents ev = new AsyncEvents();
            AsyncEndpoint a = connect(ss, ev);
            // Both endpoints connect to the same listener; their peers are never accepted and wait
            // in the backlog.
            AsyncEndpoint b = connect(ss, ev);
            a.setTcpNoDelay(true);
            a.setLinger(5);
            a.setTimeout(700);
            // b's linger of 9 is set first, so seeing 5 afterwards shows set overwrote it.
            b.setLinger(9);
            EndpointOptions opts = new EndpointOptions();
            opts.get(a);
            opts.set(b);
            assertTrue(b.getTcpNoDelay());
            assertEquals(5, b.getLinger());
            assertEquals(700, b.getTimeout());

            a.setLinger(0);
            opts.get(a);
            opts.set(b);
            // A linger of 0 on a comes out as -1 on b after the copy.
            assertEquals(-1, b.getLinger());
            a.beginClose(ev);
            b.beginClose(ev);
            // The two closes share ev, so only that both report 0 is checked, not which comes
            // first.
            assertEquals(0, ev.next("close"));
            assertEquals(0, ev.next("close"));
        }
    }

    @Test
    void connectionStateRules() throws Exception
    {
        // A port bound and then released, so nothing listens on it and a connect there fails.
        int refused;
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            refused = gone.getLocalPort();
        }
        try (ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
        {
            AsyncEvents ev = new AsyncEvents();
            AsyncEndpoint aep = AsyncEndpointCaller.getDirect();
            byte[] buf = new byte[4];
            // On an unconnected endpoint read and write throw at once, while close reports its
            // IOException through the callback.
            assertThrows(IOException.class, () -> aep.beginRead(buf, 0, 4, ev));
            assertThrows(IOException.class, () -> aep.beginWrite(buf, 0, 4, ev));
            aep.beginClose(ev);
            assertInstanceOf(IOException.class, ev.next("close"));

            // A failed connect leaves the endpoint free to connect again.
            aep.beginConnect("127.0.0.1", refused, ev);
            assertInstanceOf(IOException.class, ev.next("connect"));
            aep.beginConnect("127.0.0.1", ss.getLocalPort(), ev);
            assertEquals(0, ev.next("connect"));
            // A second connect on a connected endpoint fails through the callback and leaves the
            // first connection in place.
            aep.beginConnect("127.0.0.1", ss.getLocalPort(), ev);
            assertInstanceOf(IOException.class, ev.next("connect"));
            assertTrue(aep.isConnected());

            aep.beginClose(ev);
            assertEquals(0, ev.next("close"));
        }
    }
}
