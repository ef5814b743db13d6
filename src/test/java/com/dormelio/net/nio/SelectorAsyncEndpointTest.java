/*
 * Tests the NIO client endpoint from AsyncEndpointCaller.getDirect against a plain ServerSocket
 * peer. The connect helper starts a connect and waits for its event, whose value is 0 on success
 * or an exception. The tests cover synchronous and pending reads and writes, unread, a zero-length
 * write, close, a read failed by close, reconnecting one endpoint, and a refused connect. Results
 * either return from a begin call at once or arrive later as events on AsyncEvents.
 */
package com.dormelio.net.nio;

import static org.junit.jupiter.api.Assertions.*;

import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncEndpointCaller;
import com.dormelio.net.AsyncEvents;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The asynchronous client on NIO against a plain socket peer.
 */
@Timeout(30)
class SelectorAsyncEndpointTest
{
    /**
     * Package-private so other tests in this package can reuse it; it returns only once the
     * endpoint is connected.
     */
    static AsyncEndpoint connect(ServerSocket ss, AsyncEvents ev) throws Exception
    {
        AsyncEndpoint aep = AsyncEndpointCaller.getDirect();
        assertInstanceOf(SelectorAsyncEndpoint.class, aep);
        aep.beginConnect("127.0.0.1", ss.getLocalPort(), ev);
        assertEquals(0, ev.next("connect"));
        assertTrue(aep.isConnected());
        return aep;
    }

    @Test
    void echoUnreadAndClose() throws Exception
    {
        try (ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
        {
            AsyncEvents ev = new AsyncEvents();
            AsyncEndpoint aep = connect(ss, ev);
            try (Socket peer = ss.accept())
            {
                InputStream in = peer.getInputStream();
                OutputStream out = peer.getOutputStream();

                byte[] msg = "hello".getBytes();
                // Five bytes fit the socket buffer, so the write completes at once and returns its
                // count.
                assertEquals(5, aep.beginWrite(msg, 0, msg.length, ev));
                assertArrayEquals(msg, in.readNBytes(5));
                // Larger than the socket buffers, so the write goes pending and completes once.
                byte[] big = new byte[4 << 20];
                Arrays.fill(big, (byte) 7);
                Thread drain = new Thread(() -> {
                    try
                    {
                        assertArrayEquals(big, in.readNBytes(big.length));
                    }
                    catch (IOException iox)
                    {
                        fail(iox);
                    }
                });
                // false means the write went pending; its single completion later carries the full
                // length.
                assertFalse(aep.beginWriteFully(big, ev));
                // The drain starts only after the write went pending, so the send buffers are full
                // at that point.
                drain.start();
                assertEquals(big.length, ev.next("write"));
                drain.join();

                byte[] buf = new byte[10];
                // With nothing to read the call returns 0, and the 3 bytes come later through the
                // read event.
                assertEquals(0, aep.beginRead(buf, 0, buf.length, ev));
                out.write("abc".getBytes());
                assertEquals(3, ev.next("read"));
                assertEquals("abc", new String(buf, 0, 3));

                // Given-back bytes come first, synchronously, with no callback.
                aep.unread(buf, 0, 3);
                Arrays.fill(buf, (byte) 0);
                assertEquals(3, aep.beginRead(buf, 2, 8, ev));
                assertEquals("abc", new String(buf, 2, 3));

                out.write("xyzw".getBytes());
                byte[] four = new byte[4];
                // beginReadFully returns true if the four bytes had already arrived; otherwise
                // they come through one read event of 4.
                if (!aep.beginReadFully(four, ev))
                    assertEquals(4, ev.next("read"));
                assertEquals("xyzw", new String(four));

                // A write of nothing still completes, through its listener.
                assertEquals(0, aep.beginWrite(four, 0, 0, ev));
                assertEquals(0, ev.next("write"));
                // No event arrives within 200 ms, so nothing above produced a stray completion.
                assertNull(ev.q.poll(200, TimeUnit.MILLISECONDS));

                aep.beginClose(ev);
                assertEquals(0, ev.next("close"));
                assertFalse(aep.isConnected());
                // The peer sees end of stream once the endpoint has closed.
                assertEquals(-1, in.read());
            }
        }
    }

    @Test
    void timeoutEndOfStreamAndCloseFailPendingReads() throws Exception
    {
        try (ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
        {
            AsyncEvents ev = new AsyncEvents();
            AsyncEndpoint aep = connect(ss, ev);
            Socket peer = ss.accept();
            ev.timeoutThenEndOfStream(aep, peer);
            byte[] buf = new byte[10];
            aep.beginClose(ev);
            assertEquals(0, ev.next("close"));

            // A read still waiting when the endpoint closes fails; the endpoint can connect again.
            aep.beginConnect("127.0.0.1", ss.getLocalPort(), ev);
            assertEquals(0, ev.next("connect"));
            try (Socket peer2 = ss.accept())
            {
                // The read is left pending, so the close that follows fails it with an IOException
                // before the close event arrives.
                assertEquals(0, aep.beginRead(buf, 0, buf.length, ev));
                aep.beginClose(ev);
                assertInstanceOf(IOException.class, ev.next("read"));
                assertEquals(0, ev.next("close"));
                assertEquals(-1, peer2.getInputStream().read());
            }
        }
    }

    @Test
    void refusedConnectFailsAndLeavesTheEndpointDisconnected() throws Exception
    {
        // The port comes from a socket already closed, so the connect is expected to be refused.
        int port;
        try (ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
        {
            port = ss.getLocalPort();
        }
        AsyncEvents ev = new AsyncEvents();
        AsyncEndpoint aep = AsyncEndpointCaller.getDirect();
        aep.beginConnect("127.0.0.1", port, ev);
        assertInstanceOf(IOException.class, ev.next("connect"));
        assertFalse(aep.isConnected());
        // The failed connect leaves the endpoint unusable, so a read throws at once rather than
        // going pending.
        assertThrows(IOException.class, () -> aep.beginRead(new byte[1], 0, 1, ev));
    }
}
