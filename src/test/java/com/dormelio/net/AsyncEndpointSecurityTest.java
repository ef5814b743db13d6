/*
 * Runs the TLS flow on the selector implementation: a plain server and client connect, the
 * accepted side is probed for a secure caller, and both sides are then secured, with handshake
 * outcomes queued by two Heard listeners. Setup and teardown of the key stores and trust
 * properties are delegated to the threaded test class, so both classes share them. Here
 * secureServer returns a separate AsyncSSLEndpoint, and all later I/O on that side goes through it
 * rather than through the accepted plain endpoint.
 */
package com.dormelio.net;

import static org.junit.jupiter.api.Assertions.*;

import com.dormelio.net.nio.SelectorAsyncEndpoint;
import com.dormelio.net.nio.ssl.AsyncSSLEndpoint;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Asynchronous SSL/TLS on NIO: AsyncSSLEndpoints over SelectorAsyncEndpoints, with the key stores
 * of {@link EndpointSecurityTest}. The client trusts the server through javax.net.ssl.trustStore.
 */
@Timeout(60)
class AsyncEndpointSecurityTest
{
    /**
     * Holds what closeAll shuts after each test.
     */
    final EndpointSecurityTest helper = new EndpointSecurityTest();

    @BeforeAll
    static void stores(@TempDir Path dir) throws Exception
    {
        AsyncEndpointSecurityThreadedTest.stores(dir);
    }

    @AfterAll
    static void dropTrust()
    {
        AsyncEndpointSecurityThreadedTest.dropTrust();
    }

    @AfterEach
    void closeAll() throws Exception
    {
        helper.closeAll();
    }

    @Test
    void probeSecureEchoVerifyAndClose() throws Exception
    {
        int port = AsyncServerThreadedTest.freePort();
        AsyncServerThreadedTest.Server server = new AsyncServerThreadedTest.Server();
        AsyncServerEndpoint asep = AsyncServerEndpoint.getInstance();
        asep.bind("Direct", port, 5, InetAddress.getLoopbackAddress(), server);
        // Registered at once so closeAll shuts the server even when an assertion fails.
        helper.open.add(asep::beginClose);
        AsyncEvents ev = new AsyncEvents();
        AsyncEndpoint plain = AsyncEndpointCaller.getDirect();
        // This class expects getDirect to give the selector-based endpoint.
        assertInstanceOf(SelectorAsyncEndpoint.class, plain);
        plain.beginConnect("localhost", port, ev);
        assertEquals(0, ev.next("connect"));
        AsyncEndpoint accepted = server.accepted();

        AsyncEndpointSecurityThreadedTest.Heard ch = new AsyncEndpointSecurityThreadedTest.Heard();
        AsyncEndpointSecurityThreadedTest.Heard sh = new AsyncEndpointSecurityThreadedTest.Heard();
        // Called on the test thread before the server side starts its handshake, so here it
        // returns with the handshake still under way; its outcome arrives later in ch.
        AsyncEndpoint client = AsyncEndpointSecurity.secureClient(plain, ch);
        AsyncEndpointSecurity.isSecureCaller(accepted, sh);
        // The probe reports true because the client has already begun its TLS handshake.
        assertEquals(true, sh.next());
        AsyncEndpoint secured = AsyncEndpointSecurity.secureServer(accepted,
            EndpointSecurityTest.keys, EndpointSecurityTest.PASS, null, null, false, sh);
        assertInstanceOf(AsyncSSLEndpoint.class, secured);
        // The server's next event must be the negotiated suite name, and the client has to report
        // the same one.
        String suite = assertInstanceOf(String.class, sh.next());
        assertEquals(suite, ch.next());
        assertTrue(client.isSecure() && secured.isSecure());

        // Runs the shared host-name checks of EndpointSecurityTest against this client through
        // verifyDestination.
        EndpointSecurityTest.checksNameThenAsksQuery(
            (host, query) -> AsyncEndpointSecurity.verifyDestination(client, host, query));

        byte[] msg = "secret-hello-over-tls".getBytes(StandardCharsets.US_ASCII);
        ev.echo(client, secured, msg);
        byte[] got = new byte[msg.length];

        // the peer's read is pending when the close arrives
        assertEquals(0, secured.beginRead(got, 0, got.length, ev));
        client.beginClose(ev);
        Map<Object, Object> ends = new HashMap<>();
        // The close and the end of stream can arrive in either order, so both events are gathered
        // by kind before checking.
        for (int i = 0; i < 2; i++)
        {
            Object[] e = ev.q.poll(20, TimeUnit.SECONDS);
            assertNotNull(e, "close and end of stream expected, got " + ends);
            ends.put(e[0], e[1]);
        }
        assertEquals(0, ends.get("close"));
        assertInstanceOf(EOFException.class, ends.get("read"));
        // After close a write throws at once, and securing an endpoint that never connected throws
        // EndpointSecurityException.
        assertThrows(IOException.class, () -> client.beginWrite(msg, 0, 1, ev));
        assertThrows(EndpointSecurityException.class,
            () -> AsyncEndpointSecurity.secureClient(AsyncEndpointCaller.getDirect(), ch));
    }
}
