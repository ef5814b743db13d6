package com.dormelio.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import org.junit.jupiter.api.Assumptions;

/**
 * Shared by the tests that go through the squid proxies .ci/run starts: their ports, the users in
 * their password files, an echo peer and a scripted credentials provider.
 */
public final class ProxyTesting {
    public static final String BASIC_REALM = "dormelio-basic";
    public static final String BASIC_USER = "basicuser";
    public static final String BASIC_PASS = "basicpass";
    public static final String DIGEST_REALM = "dormelio-digest";
    public static final String DIGEST_USER = "digestuser";
    public static final String DIGEST_PASS = "digestpass";

    private ProxyTesting() {
    }

    /** The port of squid instance open, basic or digest; the test is skipped if it is not up. */
    public static int squidPort(String name) {
        int port = Integer.getInteger("squid." + name + ".port", 0);
        boolean up = false;
        try (Socket s = new Socket("127.0.0.1", port)) {
            up = true;
        } catch (IOException ex) {
        }
        Assumptions.assumeTrue(up, "squid '" + name + "' is not listening on " + port + " (see .ci/run)");
        return port;
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Removes cached credentials, so the next tunnel to the realm asks the provider again. */
    public static void forget(String realm, String user, String pass) {
        ProxyAuthData data = new ProxyAuthData("basic", realm);
        data.setAuthData(user, pass);
        ProxyAuthDataStore.voidAuthData(data);
    }

    /** Runs a task on its own daemon thread. */
    public static <T> FutureTask<T> start(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        Thread t = new Thread(future, "test-peer");
        t.setDaemon(true);
        t.start();
        return future;
    }

    /** Accepts one endpoint and echoes it until end of stream; gives the number of bytes echoed. */
    public static FutureTask<Integer> echoPeer(EndpointListener listener) {
        return start(() -> {
            Endpoint ep = listener.accept();
            InputStream in = ep.getInputStream();
            OutputStream out = ep.getOutputStream();
            byte[] buf = new byte[8192];
            int total = 0;
            for (int n; (n = in.read(buf)) > 0; total += n) {
                out.write(buf, 0, n);
                out.flush();
            }
            ep.close();
            return total;
        });
    }

    /** Writes size random bytes on a second thread and checks that they all come back. */
    public static void echo(Endpoint ep, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        FutureTask<Object> writer = start(() -> {
            OutputStream out = ep.getOutputStream();
            out.write(data);
            out.flush();
            return null;
        });
        byte[] back = new byte[size];
        new DataInputStream(ep.getInputStream()).readFully(back);
        writer.get();
        assertArrayEquals(data, back);
    }

    /** Gives fixed credentials, or refuses when user is null, and records each request. */
    public static class Creds implements ProxyAuthDataProvider {
        public final List<ProxyAuthData> asked = new ArrayList<>();
        private final String user;
        private final String pass;

        public Creds(String user, String pass) {
            this.user = user;
            this.pass = pass;
        }

        public synchronized boolean getProxyAuthData(ProxyAuthData data) {
            asked.add(data);
            if (user == null) {
                return false;
            }
            data.setAuthData(user, pass);
            return true;
        }
    }
}
