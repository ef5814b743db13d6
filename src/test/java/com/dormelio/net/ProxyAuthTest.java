/*
 * Makes tunnels through the squid instances started outside the test, to an echo peer on a local
 * listener, and checks how the caller meets proxy authentication. It covers one credentials
 * request per realm across HTTP and CONNECT tunnels, a provider that throws or refuses, no
 * provider at all, and the choice of Digest over Basic. A test is skipped when its squid port is
 * not listening.
 */
package com.dormelio.net;

import static com.dormelio.net.ProxyTesting.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dormelio.util.I18n;
import java.io.IOException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Proxy authentication as a caller meets it, through HTTP and CONNECT tunnels to squid. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ProxyAuthTest {
    /**
     * Starts the echo peer before tunnelling, so the listener has an accept waiting. It then
     * round-trips size bytes and hands back the open endpoint.
     */
    private static Endpoint connect(int proxy, String method, int size) throws Exception {
        int port = freePort();
        EndpointListener listener = new EndpointListener("Http,Direct", port);
        try {
            echoPeer(listener);
            Endpoint ep = EndpointCaller.tunnel("127.0.0.1", port, "127.0.0.1", proxy, method);
            echo(ep, size);
            return ep;
        } finally {
            listener.close();
        }
    }

    @Test
    void basicCredentialsAreAskedOncePerRealm() throws Exception {
        int proxy = squidPort("basic");
        forget(BASIC_REALM, BASIC_USER, BASIC_PASS);
        Creds creds = new Creds(BASIC_USER, BASIC_PASS);
        EndpointCaller.setProxyAuthDataSource(creds);
        // Two tunnels of different methods, but the provider is asked only once, so the realm's
        // credentials are reused.
        connect(proxy, "http", 1000).close();
        connect(proxy, "https", 1000).close();
        assertEquals(1, creds.asked.size());
        assertEquals(BASIC_REALM, creds.asked.get(0).getRealm());
    }

    @Test
    void refusedOrMissingCredentialsFailTheTunnel() throws Exception {
        int proxy = squidPort("basic");
        forget(BASIC_REALM, BASIC_USER, BASIC_PASS);
        I18n i18n = new I18n(ProxyAuthDataStore.class);
        // A provider that fails leaves no request pending: the next one asks again.
        EndpointCaller.setProxyAuthDataSource(data -> { throw new IllegalStateException("failed"); });
        // The provider's exception reaches the caller unchanged.
        assertThrows(IllegalStateException.class, () -> connect(proxy, "https", 0));
        EndpointCaller.setProxyAuthDataSource(new Creds(null, null));
        // A provider that refuses gives an IOException with the localized cancelled message.
        IOException ex = assertThrows(IOException.class, () -> connect(proxy, "https", 0));
        assertEquals(i18n.getString(StringsProperties.PROXYAUTHDATASTORE_CANCELLED), ex.getMessage());
        // With no provider set, the message is the no-provider one.
        EndpointCaller.setProxyAuthDataSource(null);
        ex = assertThrows(IOException.class, () -> connect(proxy, "https", 0));
        assertEquals(i18n.getString(StringsProperties.PROXYAUTHDATASTORE_NOPROVIDER), ex.getMessage());
    }

    @Test
    void digestIsChosenOverTheBasicOfferedFirst() throws Exception {
        int proxy = squidPort("digest");
        forget(DIGEST_REALM, DIGEST_USER, DIGEST_PASS);
        Creds creds = new Creds(DIGEST_USER, DIGEST_PASS);
        EndpointCaller.setProxyAuthDataSource(creds);
        // Its nonces expire after 2 uses: the requests of this tunnel follow squid's nextnonce.
        connect(proxy, "http", 200_000).close();
        // squid offers Basic in realm dormelio-digest-basic first, then Digest in dormelio-digest.
        assertEquals(1, creds.asked.size());
        assertEquals(DIGEST_REALM, creds.asked.get(0).getRealm());
    }
}
