/*
 * Checks that HTTP request and response headers written by send parse back into the same fields,
 * and that the body is left unread on the stream. It also checks that header lookup ignores case,
 * that repeated headers are joined, that folded headers are unfolded, and that a bad
 * Content-Length throws IOException. Every parse reads an in-memory stream, built either by wire
 * or from ASCII text. The last tests cover the tunnel request path check, the proxy auth header
 * parser and the digest scheme.
 */
package com.dormelio.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormelio.net.ProxyAuthDataProvider;
import com.dormelio.net.ProxyAuthDataStore;
import com.dormelio.net.ProxyTesting.Creds;
import com.dormelio.net.httpCommon.DigestProxyAuthScheme;
import com.dormelio.net.httpCommon.HttpHeaderParser;
import com.dormelio.net.httpCommon.NetHttpRequest;
import com.dormelio.net.httpCommon.NetHttpResponse;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Round trips and header parsing of {@link HttpRequest} and {@link HttpResponse}, and of the tunnel
 * requests and proxy challenges built on them.
 */
class HttpMessageTest
{
    /**
     * Each call gives a fresh stream at offset zero, so whatever the parser leaves can be read
     * back with readAllBytes.
     */
    private static DataInputStream stream(byte[] data)
    {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    private static DataInputStream stream(String text)
    {
        return stream(text.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Write a header with send, then the body, and return the bytes.
     */
    private static byte[] wire(HttpRequest req, HttpResponse resp, String body) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // When req is null, resp must be non-null, or send throws NullPointerException.
        if (req != null)
        {
            req.send(out);
        }
        else
        {
            resp.send(out);
        }
        // The body follows the header bytes directly, so a parser that reads past the blank line
        // eats body bytes and the readAllBytes checks fail.
        out.write(body.getBytes(StandardCharsets.US_ASCII));
        return bytes.toByteArray();
    }

    @Test
    void requestRoundTripLeavesBodyUnread() throws IOException
    {
        HttpRequest sent = new HttpRequest();
        // Read against the expected text below: method 0 is written as POST, version 10 as
        // HTTP/1.0 and length 5 as Content-Length: 5.
        sent.init(0, "srv", 8080, "http://srv:8080/jinx/read/12/3", 5, true, 10, true, false);
        sent.setHeader("Cache-Control", "no-store");
        // Lower-case host is set after Cache-Control yet comes first in toString, and the parser
        // later returns its port 8081, not the 8080 in the URI.
        sent.setHeader("host", "srv:8081");
        assertEquals("POST http://srv:8080/jinx/read/12/3 HTTP/1.0\r\nhost: srv:8081\r\n"
                + "Cache-Control: no-store\r\nContent-Length: 5\r\nConnection: close\r\n"
                + "Proxy-Connection: close\r\n\r\n", sent.toString());

        DataInputStream in = stream(wire(sent, null, "hello"));
        HttpRequest got = new HttpRequest();
        got.init(in, false);
        assertEquals(0, got.getMethod());
        assertEquals("http://srv:8080/jinx/read/12/3", got.getURI());
        assertEquals(10, got.getHttpVersion());
        assertEquals(5, got.getLength());
        // Unlike the response round trip, this request reports isDone true while its five body
        // bytes are still unread.
        assertTrue(got.isDone());
        assertEquals("srv:8081", got.getHeader("Host"));
        assertEquals("no-store", got.getHeader("CACHE-CONTROL"));
        assertArrayEquals("hello".getBytes(StandardCharsets.US_ASCII), in.readAllBytes());
    }

    @Test
    void responseRoundTripLeavesBodyUnread() throws IOException
    {
        HttpResponse sent = new HttpResponse();
        // The expected text shows that with both booleans false no Connection or Proxy-Connection
        // line is written.
        sent.init(200, "OK", 4, false, 11, false);
        assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 4\r\n\r\n", sent.toString());

        DataInputStream in = stream(wire(null, sent, "OK\r\n"));
        HttpResponse got = new HttpResponse();
        got.init(in, false);
        assertEquals(200, got.getCode());
        assertEquals("OK", got.getMessage());
        assertEquals(11, got.getHTTPVersion());
        assertEquals(4, got.getLength());
        assertEquals(false, got.isDone());
        assertEquals("4", got.getHeader("content-length"));
        assertArrayEquals("OK\r\n".getBytes(StandardCharsets.US_ASCII), in.readAllBytes());
    }

    @Test
    void headersMatchAnyCaseAndRepeatsAreJoined() throws IOException
    {
        HttpResponse resp = new HttpResponse();
        // The second Proxy-Authenticate differs only in case, and the tab-led line continues
        // X-Long.
        resp.init(stream("HTTP/1.0 407 Proxy Authentication Required\r\n"
                + "Proxy-Authenticate: Basic realm=\"x\"\r\n"
                + "proxy-authenticate: NTLM\r\n"
                + "X-Long: a\r\n\tb\r\n"
                + "Proxy-Connection: close\r\n\r\n"), false);
        assertEquals(407, resp.getCode());
        assertEquals("Proxy Authentication Required", resp.getMessage());
        assertEquals(10, resp.getHTTPVersion());
        // With no Content-Length, the length reads as 0 and isDone is true.
        assertEquals(0, resp.getLength());
        assertTrue(resp.isDone());
        // Repeats are joined in arrival order with a comma and a space, and the folded value a,
        // tab, b becomes "a b".
        assertEquals("Basic realm=\"x\", NTLM", resp.getHeader("PROXY-AUTHENTICATE"));
        assertEquals("a b", resp.getHeader("x-long"));
        assertNull(resp.getHeader("Proxy-Authentication-Info"));
    }

    @Test
    void malformedContentLengthThrows()
    {
        // A trailing non-digit and a negative value must both be rejected with IOException.
        assertThrows(IOException.class, () -> new HttpRequest().init(
                stream("POST /jinx/ping HTTP/1.1\r\nContent-Length: 12x\r\n\r\n"), false));
        assertThrows(IOException.class, () -> new HttpResponse().init(
                stream("HTTP/1.1 200 OK\r\nContent-Length: -1\r\n\r\n"), false));
    }

    @Test
    void reusedTunnelRequestRejectsAnUnknownPath() throws IOException
    {
        NetHttpRequest req = new NetHttpRequest();
        req.init(stream("POST /jinx/read/12/3 HTTP/1.1\r\n\r\n"));
        assertEquals(NetHttpRequest.REQ_READ, req.getRequest());
        // The same object is initialised again, and its earlier successful parse must not make it
        // accept a path that is not a known request.
        assertThrows(IOException.class, () -> req.init(stream("POST /x HTTP/1.1\r\n\r\n")));
    }

    @Test
    void proxyHeaderArgumentsReachTheirHandlerOnce() throws IOException
    {
        // Quotes around an argument value are removed.
        assertEquals(Map.of("nextnonce", "a"), HttpHeaderParser.parseArgList("nextnonce=\"a\""));
        List<String> seen = new ArrayList<>();
        HttpHeaderParser.parseAuth(new NetHttpResponse(stream("HTTP/1.1 407 Auth\r\n"
                + "Proxy-Authenticate: Negotiate abc==\r\n\r\n")),
                (name, args) -> seen.add(name + args));
        // The handler sees the scheme name in lower case, with the bare token abc== as the value
        // of a single unnamed argument, and it is called exactly once.
        assertEquals(List.of("negotiate{=abc==}"), seen);
    }

    @Test
    void staleDigestChallengeKeepsTheCredentials() throws IOException
    {
        // The provider is global, so the previous one is saved here and restored in finally even
        // when an assertion fails.
        ProxyAuthDataProvider before = ProxyAuthDataStore.getProvider();
        Creds creds = new Creds("user", "pass");
        ProxyAuthDataStore.setProvider(creds);
        try
        {
            DigestProxyAuthScheme digest = new DigestProxyAuthScheme();
            NetHttpRequest req =
                    new NetHttpRequest("srv", 80, 0, NetHttpRequest.REQ_PING, 0, 0, 0, true, 11);
            // The second challenge brings a new nonce marked stale=true, and checkResponse must
            // accept each challenge before authenticate runs.
            for (String nonce : new String[] {"\"a\"", "\"b\", stale=true"})
            {
                assertTrue(digest.checkResponse(new NetHttpResponse(stream("HTTP/1.1 407 Auth\r\n"
                        + "Proxy-Authenticate: Digest realm=r, nonce=" + nonce + "\r\n\r\n"))));
                digest.authenticate(req);
            }
            // A single credential request across both rounds shows that the stale challenge reused
            // the first credentials.
            assertEquals(1, creds.asked.size());
            ProxyAuthDataStore.voidAuthData(creds.asked.get(0));
        }
        finally
        {
            ProxyAuthDataStore.setProvider(before);
        }
    }
}
