/*
 * Tests the synchronous HTTP tunnel from EndpointCaller.tunnel to an EndpointListener on an
 * ephemeral port, in full and half duplex. It checks echo and close in both directions,
 * single-byte writes from two threads, a close racing a held read lock, default-option parsing,
 * and the read timeout of ConnectionInputStream with a stub connection and data handler. Tunnels
 * pass route=direct, so the proxy address given as port 1 is not contacted. The last three tests
 * drive CircularBuffer alone: waking across a write larger than its capacity, waking a blocked
 * reader, and dropping unread bytes on close.
 */
package com.dormelio.net.http;

import static org.junit.jupiter.api.Assertions.*;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointCaller;
import com.dormelio.net.EndpointListener;
import com.dormelio.net.ProxyEndpoint;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class HttpTunnelTest
{
    /**
     * Bytes echoed through the first tunnel, and the size of the client's payload.
     */
    private static final int N = 200_000;

    @Test
    @Timeout(60)
    void fullDuplexTunnelEchoesAndCloses() throws Exception
    {
        echoAndClose("route=direct", true);
    }

    @Test
    @Timeout(90)
    void halfDuplexTunnelEchoesAndCloses() throws Exception
    {
        echoAndClose("route=direct,duplex=half", false);
    }

    /**
     * Opens two tunnels at once. On the first the server echoes N bytes and closes at once; on the
     * second the client closes while the server reads.
     */
    private static void echoAndClose(String options, boolean full) throws Exception
    {
        // Port 0 lets the listener pick a free port, read back with getLocalPort.
        EndpointListener listener = new EndpointListener("Http,Direct", 0);
        ExecutorService pool = Executors.newCachedThreadPool();
        try {
            // Both tunnels open on pool threads so this thread can accept them both.
            Callable<Endpoint> open = () -> EndpointCaller.tunnel("127.0.0.1",
                listener.getLocalPort(), "127.0.0.1", 1, "http", options);
            Future<Endpoint> c1 = pool.submit(open), c2 = pool.submit(open);
            // Which client pairs with which accepted endpoint is not known, so the clients learn
            // their role from the first byte, 'E' or 'C', sent at the next lines.
            Endpoint echo = listener.accept(), closing = listener.accept();
            for (Endpoint s : new Endpoint[] {echo, closing}) {
                // The server side of each tunnel is an HttpSession whose duplex mode matches the
                // options.
                assertInstanceOf(HttpSession.class, s);
                assertEquals(full, s.isFullDuplex());
            }
            echo.getOutputStream().write('E');
            closing.getOutputStream().write('C');
            InputStream closingIn = closing.getInputStream();
            // This read should block until the 'C' client closes its end, then report the end of
            // the stream.
            Future<Boolean> closedRead = pool.submit(() -> ended(closingIn));
            Future<?> server = pool.submit(() -> {
                InputStream in = echo.getInputStream();
                OutputStream out = echo.getOutputStream();
                byte[] b = new byte[7000];
                // Each pass reads at most min(7000, left) bytes and writes back the same count, so
                // exactly N bytes are echoed; for N = 200,000 that is 28 full passes and a last
                // read of at most 4000.
                for (int n, left = N; left > 0; left -= n) {
                    n = in.read(b, 0, Math.min(b.length, left));
                    out.write(b, 0, n);
                }
                // Closing after the last byte is the server close the client must see at the next
                // ended call.
                echo.close();
                return null;
            });

            byte[] data = new byte[N];
            new Random(3).nextBytes(data);
            // The futures are in submit order, not accept order, hence the role check on the first
            // byte.
            for (Future<Endpoint> f : List.of(c1, c2)) {
                Endpoint c = f.get();
                assertEquals(full, c.isFullDuplex());
                InputStream in = c.getInputStream();
                // The 'C' client closes at once, which should end the pending read in closedRead.
                if (in.read() == 'C') {
                    c.close();
                    continue;
                }
                // Sends the payload from a pool thread so this thread reads the echo concurrently;
                // writing all N bytes before reading could stall on full buffers.
                pool.submit(() -> {
                    c.getOutputStream().write(data);
                    return null;
                });
                assertArrayEquals(data, in.readNBytes(N));
                // After exactly N echoed bytes the next read must end, since the server closed.
                assertTrue(ended(in), "the server's close ends the client's reads");
                c.close();
            }
            // get rethrows any failure from the echo loop.
            server.get();
            assertTrue(closedRead.get(), "the client's close ends the server's reads");
        } finally {
            listener.close();
            // shutdownNow interrupts pool threads still blocked in reads or writes.
            pool.shutdownNow();
        }
    }

    @Test
    @Timeout(60)
    void singleByteWritesFromTwoThreadsAllArrive() throws Exception
    {
        EndpointListener listener = new EndpointListener("Http", 0);
        ExecutorService pool = Executors.newCachedThreadPool();
        try {
            Endpoint c = EndpointCaller.tunnel("127.0.0.1", listener.getLocalPort(), "127.0.0.1",
                1, "http", "route=direct");
            Endpoint s = listener.accept();
            OutputStream out = c.getOutputStream();
            // Both threads write to the same output stream, so their single bytes interleave.
            Future<?> a = pool.submit(() -> writeEach(out, 'a'));
            Future<?> b = pool.submit(() -> writeEach(out, 'b'));
            // 40,000 is both threads' 20,000 bytes; a lost byte would block this read until the
            // timeout.
            byte[] got = s.getInputStream().readNBytes(40_000);
            a.get();
            b.get();
            // Removing every 'b' leaves the count of 'a' bytes, which must be 20,000; with 40,000
            // in total the 'b' count is right too.
            assertEquals(20_000, new String(got).replace("b", "").length());
            c.close();
        } finally {
            listener.close();
            pool.shutdownNow();
        }
    }

    /**
     * Returning Void makes the lambdas that call this Callables, which may throw IOException.
     */
    private static Void writeEach(OutputStream out, int b) throws IOException
    {
        for (int i = 0; i < 20_000; i++)
            out.write(b);
        return null;
    }

    /**
     * A reader holds the read lock while it asks whether the endpoint is closed, as an attaching
     * connection holds it while it asks for the input stream. A close meanwhile must not deadlock.
     */
    @Test
    @Timeout(60)
    void closeWhileTheReadLockIsHeld() throws Exception
    {
        EndpointListener listener = new EndpointListener("Http", 0);
        try {
            HttpEndpoint c = (HttpEndpoint)EndpointCaller.tunnel("127.0.0.1",
                listener.getLocalPort(), "127.0.0.1", 1, "http", "route=direct");
            assertTrue(c.isFullDuplex());
            // closeForce runs on another thread so it can meet the lock this thread holds.
            Thread closer = new Thread(c::closeForce);
            // A daemon closer cannot keep the JVM alive if it deadlocks.
            closer.setDaemon(true);
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
                // While holding the read lock, waits until the closer is BLOCKED entering a
                // monitor, then calls isClosed; if isClosed needed a lock the closer holds, the
                // two would deadlock and the 20 s preemptive timeout would fail the test.
                synchronized (c.getReadLock()) {
                    closer.start();
                    while (closer.getState() != Thread.State.BLOCKED)
                        Thread.sleep(10);
                    c.isClosed();
                }
                // Joined after leaving the lock, so the closer can finish.
                closer.join();
            });
            assertTrue(c.isClosed());
        } finally {
            listener.close();
        }
    }

    /**
     * With no read connection, or one that gives no data, a read ends at the socket timeout. The
     * stub connection sleeps, so that without a deadline the test's timeout can stop it.
     */
    @Test
    void connectionStreamReadsEndAtTheSocketTimeout() throws Exception
    {
        // The unconnected socket only supplies the 300 ms timeout the streams read from the
        // endpoint.
        Endpoint ep = new ProxyEndpoint(new Socket());
        ep.setSoTimeout(300);
        // The stub does nothing in its lifecycle methods, and its read waits 20 ms and returns 0
        // bytes, so it never gives data.
        HttpConnection empty = new HttpConnection("empty", ep, null, null) {
            protected void init(Endpoint e, DataInputStream in, DataOutputStream out) {}
            protected int idle(Endpoint e, DataInputStream in, DataOutputStream out) { return 0; }
            protected boolean intermission(DataOutputStream out, int length) { return false; }
            protected void epilogue(DataInputStream in, DataOutputStream out) {}
            protected void shutdown(DataInputStream in, DataOutputStream out) {}

            public int read(byte[] buffer, int off, int len, int timeout) throws IOException
            {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ex) {
                    // The interrupt from the preemptive timeout becomes an InterruptedIOException,
                    // ending the read.
                    throw new InterruptedIOException();
                }
                return 0;
            }
        };
        // With no read connection the read must fail; SocketTimeoutException is a subclass of
        // InterruptedIOException, so a timeout satisfies assertThrows.
        InputStream none = new ConnectionInputStream(ep, handler(null));
        assertTimeoutPreemptively(Duration.ofSeconds(10),
            () -> assertThrows(InterruptedIOException.class, () -> none.read()));
        InputStream silent = new ConnectionInputStream(ep, handler(empty));
        // The silent connection keeps returning 0; the read must return, not throw, within 10 s
        // rather than loop forever.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> silent.read(new byte[1], 0, 1));
    }

    /** A data handler whose read connection is always c. */
    private static HttpDataHandler handler(HttpConnection c)
    {
        // One lock object serves as both the read and the write lock.
        Object lock = new Object();
        return new HttpDataHandler() {
            public void readAttach(HttpConnection x) {}
            public void readDetach(HttpConnection x, String msg) {}
            public void writeAttach(HttpConnection x) {}
            public void writeDetach(HttpConnection x, String msg) {}
            public int writeAvailable() { return 0; }
            public Object getReadLock() { return lock; }
            public Object getWriteLock() { return lock; }
            public HttpConnection getReadConnection() { return c; }
            public HttpConnection getWriteConnection() { return null; }
            public void postException(HttpConnection x, IOException ex) {}
            public boolean isClosed() { return false; }
        };
    }

    /** A read ended by the other side's close gives -1 or a SocketException. */
    private static boolean ended(InputStream in) throws IOException
    {
        try {
            // Both -1 and a SocketException count as ended; any other IOException propagates to
            // the caller.
            return in.read() == -1;
        } catch (SocketException ex) {
            return true;
        }
    }

    @Test
    @Timeout(30)
    void defaultOptionsApplyOnlyWhenNoneAreGiven() throws Exception
    {
        EndpointListener listener = new EndpointListener("Http", 0);
        // noProxy comes from a socket bound and closed at once, so connecting to it is expected to
        // be refused.
        int target = listener.getLocalPort(), noProxy;
        try (ServerSocket s = new ServerSocket(0)) {
            noProxy = s.getLocalPort();
        }
        try {
            // The defaults are set under "HTTP" and used by "http" calls, so the method name is
            // matched without case.
            EndpointCaller.setDefaultOptions("HTTP", "route=direct");
            // Empty, a key with no value, an empty key, a trailing or doubled comma, and two '='
            // in one pair must each be rejected; the defaults set above stay in force afterwards.
            for (String bad : new String[] {"", "route", "route=", "=direct", "route=direct,",
                    "route=direct=proxy", "route=direct,,duplex=half"}) {
                assertThrows(IllegalArgumentException.class,
                    () -> EndpointCaller.setDefaultOptions("http", bad), bad);
            }
            // Options given to tunnel are parsed by the same rules, so a pair without '=' is
            // rejected there too.
            assertThrows(IllegalArgumentException.class, () -> EndpointCaller.tunnel("127.0.0.1",
                target, "127.0.0.1", noProxy, "http", "route direct"));

            // The defaults (route=direct) skip the proxy, which nothing serves.
            Endpoint c = EndpointCaller.tunnel("127.0.0.1", target, "127.0.0.1", noProxy, "http");
            Endpoint s = listener.accept();
            c.getOutputStream().write('k');
            assertEquals('k', s.getInputStream().read());
            c.close();

            // Given options replace the defaults, so this call goes to the proxy.
            assertThrows(ConnectException.class, () -> EndpointCaller.tunnel("127.0.0.1", target,
                "127.0.0.1", noProxy, "http", "duplex=auto"));
        } finally {
            // Sets the http defaults to route=proxy so later tests do not run with route=direct.
            EndpointCaller.setDefaultOptions("http", "route=proxy");
            listener.close();
        }
    }

    @Test
    @Timeout(10)
    void bufferWakesTheOtherSideWhenAWriteOutgrowsIt() throws Exception
    {
        // Capacity 1024 while each write is 5000 bytes, 20 of them for 100,000 in all, so a writer
        // must wake the reader before its write fits.
        CircularBuffer buf = new CircularBuffer(1024);
        Thread writer = new Thread(() -> {
            try {
                for (int i = 0; i < 20; i++)
                    buf.write(new byte[5000], 0, 5000);
            } catch (IOException ex) {
            }
        });
        // A daemon writer cannot keep the JVM alive if it stays blocked.
        writer.setDaemon(true);
        writer.start();
        byte[] b = new byte[700];
        int total = 0;
        // Each read gives at most 700 bytes, so the loop adds counts until all 100,000 arrive.
        while (total < 100_000)
            total += buf.read(b, 0, b.length);
        assertEquals(100_000, total);
    }

    @Test
    @Timeout(10)
    void bufferWakesABlockedReaderOnANonBlockingWrite() throws Exception
    {
        CircularBuffer buf = new CircularBuffer(16);
        // The no-argument read returns a single byte as an int, which the FutureTask yields.
        FutureTask<Integer> read = new FutureTask<>(buf::read);
        Thread reader = new Thread(read);
        reader.setDaemon(true);
        reader.start();
        // WAITING means the reader is parked in read on the empty buffer before the write happens.
        while (reader.getState() != Thread.State.WAITING)
            Thread.sleep(10);
        // The write with a null last argument returns the count written, here 1, and must wake the
        // waiting reader, which then yields 7.
        assertEquals(1, buf.write(new byte[] {7}, 0, 1, null));
        assertEquals(7, read.get(5, TimeUnit.SECONDS));
    }

    @Test
    void closedBufferDropsUnreadBytes() throws Exception
    {
        CircularBuffer buf = new CircularBuffer(16);
        // Three bytes stay unread when the buffer closes.
        buf.write(new byte[3], 0, 3);
        buf.close();
        // After close the three bytes are gone: the read with a null last argument gives 0, and
        // the single-byte read gives -1.
        assertEquals(0, buf.read(new byte[3], 0, 3, null));
        assertEquals(-1, buf.read());
    }
}
