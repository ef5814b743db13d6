/*
 * Runs the TLS flow on the threaded implementation, with the client connected through
 * helper.relay, which copies the bytes on the wire into a buffer so the test can check the message
 * never crosses in plain text. secureClient runs on EndpointSecurityTest.pool while the test
 * thread probes and secures the server side, and its future is read only after secureServer
 * returns. On this implementation both secure calls return the very endpoint they were given. The
 * second test shows the probe answers false for a plain caller and leaves its bytes to be read.
 */
package com.dormelio.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Asynchronous SSL/TLS on the threaded implementation, with the key stores and relay of
 * {@link EndpointSecurityTest}. The client trusts the server through javax.net.ssl.trustStore.
 */
@Timeout(60)
class AsyncEndpointSecurityThreadedTest
{
    /** Holds the relay and what to close after each test. */
    final EndpointSecurityTest helper = new EndpointSecurityTest();

    /** Queues each probe result (Boolean), and each secured suite or its failure. */
    static class Heard implements AsyncSecurityListener
    {
        /**
         * Both callbacks feed one queue, so next returns outcomes in arrival order: a Boolean from
         * the probe, then a suite String or an exception.
         */
        final BlockingQueue<Object> q = new LinkedBlockingQueue<>();

        public void isSecureCallerComplete(AsyncEndpoint ep, boolean proposed) { q.add(proposed); }

        public void secureComplete(AsyncSecureRequest req)
        {
            try
            {
                // finishRequest throws if the handshake failed; the exception is queued in place
                // of the suite, so a test's assertInstanceOf on String fails with it in view.
                req.finishRequest();
                q.add(req.getAlgorithm());
            }
            catch (Exception ex)
            {
                q.add(ex);
            }
        }

        Object next() throws InterruptedException
        {
            // poll gives null after 30 seconds, which assertNotNull turns into a failure.
            Object o = q.poll(30, TimeUnit.SECONDS);
            assertNotNull(o, "no security completion");
            return o;
        }
    }

    @BeforeAll
    static void stores(@TempDir Path dir) throws Exception
    {
        // makeStores writes the stores into the class's temporary directory.
        EndpointSecurityTest.dir = dir;
        EndpointSecurityTest.makeStores();
        System.setProperty("javax.net.ssl.trustStore", EndpointSecurityTest.trust.getPath());
        // This must match the password the trust store was written with.
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /** The stores go with the class's temporary directory. */
    @AfterAll
    static void dropTrust()
    {
        // Clearing these keeps later classes from using a trust store whose directory is gone.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    @AfterEach
    void closeAll() throws Exception
    {
        helper.closeAll();
    }

    /** Binds a threaded server that accepts one connection per call of accepted(). */
    AsyncServerThreadedTest.Server server(int port) throws Exception
    {
        AsyncServerThreadedTest.Server server = new AsyncServerThreadedTest.Server();
        // bind asserts the threaded server type and that it is open.
        AsyncServerEndpoint asep = AsyncServerThreadedTest.bind("Direct", port, server);
        helper.open.add(asep::beginClose);
        return server;
    }

    @Test
    void probeSecureBothSidesEchoEncryptedAndClose() throws Exception
    {
        int port = AsyncServerThreadedTest.freePort();
        AsyncServerThreadedTest.Server server = server(port);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        AsyncEvents ev = new AsyncEvents();
        AsyncEndpoint client = AsyncEndpointCaller.getDirect();
        // The client dials the relay's port, not the server's; the relay forwards to port and
        // copies every byte into wire.
        client.beginConnect("localhost", helper.relay(port, wire), ev);
        assertEquals(0, ev.next("connect"));
        AsyncEndpoint accepted = server.accepted();

        Heard ch = new Heard();
        // Run on the pool so the test thread can secure the server side at the same time.
        Future<AsyncEndpoint> secured = EndpointSecurityTest.pool.submit(
            () -> AsyncEndpointSecurity.secureClient(client, ch));
        Heard sh = new Heard();
        AsyncEndpointSecurity.isSecureCaller(accepted, sh);
        assertEquals(true, sh.next());
        assertSame(accepted, AsyncEndpointSecurity.secureServer(accepted, EndpointSecurityTest.keys,
            EndpointSecurityTest.PASS, null, null, false, sh));
        // The future is bounded to 30 seconds.
        assertSame(client, secured.get(30, TimeUnit.SECONDS));
        String suite = assertInstanceOf(String.class, sh.next());
        assertEquals(suite, ch.next());
        assertTrue(client.isSecure() && accepted.isSecure());
        // Securing an already secure endpoint throws.
        assertThrows(EndpointSecurityException.class,
            () -> AsyncEndpointSecurity.secureClient(client, ch));

        // the host check of the blocking path
        AsyncEndpointSecurity.verifyDestination(client, "localhost", null);
        assertThrows(EndpointSecurityException.class,
            () -> AsyncEndpointSecurity.verifyDestination(client, "127.0.0.2", null));

        byte[] msg = "secret-hello-over-tls".getBytes(StandardCharsets.US_ASCII);
        ev.echo(client, accepted, msg);
        byte[] got = new byte[msg.length];
        // Locked because the relay writes wire from its own thread; ISO_8859_1 maps each byte to
        // one char, so the raw bytes can be searched as text.
        synchronized (wire)
        {
            String sent = wire.toString(StandardCharsets.ISO_8859_1);
            // More bytes than the message crossed the wire, yet never the message itself.
            assertTrue(sent.length() > msg.length);
            assertFalse(sent.contains("secret-hello"));
        }

        client.beginClose(ev);
        assertEquals(0, ev.next("close"));
        // After the client's close, a read on the accepted side returns 0 and then ends by
        // callback with EOFException.
        assertEquals(0, accepted.beginRead(got, 0, got.length, ev));
        assertInstanceOf(EOFException.class, ev.next("read"));
    }

    @Test
    void probeTellsPlainCallerAndKeepsItsBytes() throws Exception
    {
        int port = AsyncServerThreadedTest.freePort();
        AsyncServerThreadedTest.Server server = server(port);
        Socket plain = new Socket("localhost", port);
        helper.open.add(plain);
        // The bytes are sent before the probe, so it has data to look at.
        plain.getOutputStream().write("plain\n".getBytes(StandardCharsets.US_ASCII));
        AsyncEndpoint accepted = server.accepted();
        Heard sh = new Heard();
        AsyncEndpointSecurity.isSecureCaller(accepted, sh);
        assertEquals(false, sh.next());
        AsyncEvents ev = new AsyncEvents();
        byte[] got = new byte[6];
        // All six bytes are still readable, so the probe gave back what it inspected.
        if (!accepted.beginReadFully(got, ev))
            assertEquals(6, ev.next("read"));
        assertEquals("plain\n", new String(got, StandardCharsets.US_ASCII));
    }
}
