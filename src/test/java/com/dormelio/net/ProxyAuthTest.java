package com.dormelio.net;

import static com.dormelio.net.ProxyTesting.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dormelio.util.I18n;
import java.io.IOException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Proxy authentication as a caller meets it, through CONNECT tunnels to squid. */
class ProxyAuthTest {
    private static Endpoint connect(int proxy) throws Exception {
        int port = freePort();
        EndpointListener listener = new EndpointListener("Direct", port);
        try {
            echoPeer(listener);
            Endpoint ep = EndpointCaller.tunnel("127.0.0.1", port, "127.0.0.1", proxy, "https");
            echo(ep, 1000);
            return ep;
        } finally {
            listener.close();
        }
    }

    @Test
    @Timeout(60)
    void basicCredentialsAreAskedOncePerRealm() throws Exception {
        int proxy = squidPort("basic");
        forget(BASIC_REALM, BASIC_USER, BASIC_PASS);
        Creds creds = new Creds(BASIC_USER, BASIC_PASS);
        EndpointCaller.setProxyAuthDataSource(creds);
        connect(proxy).close();
        connect(proxy).close();
        assertEquals(1, creds.asked.size());
        assertEquals(BASIC_REALM, creds.asked.get(0).getRealm());
    }

    @Test
    @Timeout(60)
    void refusedOrMissingCredentialsFailTheTunnel() throws Exception {
        int proxy = squidPort("basic");
        forget(BASIC_REALM, BASIC_USER, BASIC_PASS);
        I18n i18n = new I18n(ProxyAuthDataStore.class);
        EndpointCaller.setProxyAuthDataSource(new Creds(null, null));
        IOException ex = assertThrows(IOException.class, () -> connect(proxy));
        assertEquals(i18n.getString(StringsProperties.PROXYAUTHDATASTORE_CANCELLED), ex.getMessage());
        EndpointCaller.setProxyAuthDataSource(null);
        ex = assertThrows(IOException.class, () -> connect(proxy));
        assertEquals(i18n.getString(StringsProperties.PROXYAUTHDATASTORE_NOPROVIDER), ex.getMessage());
    }

    @Test
    @Timeout(60)
    void digestIsChosenOverTheBasicOfferedFirst() throws Exception {
        int proxy = squidPort("digest");
        forget(DIGEST_REALM, DIGEST_USER, DIGEST_PASS);
        Creds creds = new Creds(DIGEST_USER, DIGEST_PASS);
        EndpointCaller.setProxyAuthDataSource(creds);
        connect(proxy).close();
        // squid offers Basic in realm dormelio-digest-basic first, then Digest in dormelio-digest.
        assertEquals(DIGEST_REALM, creds.asked.get(0).getRealm());
    }
}
