/*
 * Tests TLS on endpoints connected over loopback. It makes a self-signed RSA key store for
 * CN=localhost with the JDK's keytool, plus a trust store that holds only its certificate. Each
 * test connects a plain client to an EndpointListener and secures both ends; the server side
 * accepts and does its handshake on a pool thread, because secureClient blocks until the peer
 * answers. The tests cover cipher reporting, a relay that proves no plaintext crosses the wire,
 * host-name checks with and without a target query, the TLS probe of a new caller, key-store and
 * cipher-suite settings, and the Swing query dialog. Whatever a test opens goes into open, and
 * closeAll closes it and resets the shared settings.
 */
package com.dormelio.net;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Blocking SSL/TLS over localhost, with a key store for CN=localhost made by keytool.
 */
@Timeout(60)
class EndpointSecurityTest
{
    /**
     * Password for both stores; it must match the -storepass given to keytool.
     */
    static final char[] PASS = "changeit".toCharArray();
    /**
     * The system property the tests set to limit cipher suites; closeAll clears it so one test's
     * choice does not carry into the next.
     */
    private static final String SUITES = "com.dormelio.net.SSLCipherSuites";

    @TempDir
    static Path dir;
    static File keys;
    static File trust;
    /**
     * A cached pool, since a test can have several tasks blocked at once: the server handshake,
     * both relay directions and a verifyDestination call.
     */
    static ExecutorService pool = Executors.newCachedThreadPool();

    /** Endpoints and sockets to close after each test. */
    final List<AutoCloseable> open = new CopyOnWriteArrayList<>();

    /**
     * Order matters: the key pair must exist before its certificate can be exported, and the
     * export file is what goes into the trust store, so the client trusts the server without
     * holding its private key.
     */
    @BeforeAll
    static void makeStores() throws Exception
    {
        keys = dir.resolve("server.p12").toFile();
        trust = dir.resolve("trust.p12").toFile();
        File cer = dir.resolve("server.cer").toFile();
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "30", "-dname", "CN=localhost, OU=Test, O=Test",
            "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "changeit");
        keytool("-exportcert", "-alias", "server", "-keystore", keys.getPath(),
            "-storepass", "changeit", "-file", cer.getPath());
        keytool("-importcert", "-noprompt", "-alias", "server", "-file", cer.getPath(),
            "-keystore", trust.getPath(), "-storetype", "PKCS12", "-storepass", "changeit");
    }

    private static void keytool(String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>();
        // Uses keytool from the running JDK's java.home, so the test needs no keytool on the PATH.
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(Arrays.asList(args));
        // Merges stderr into stdout and reads all output before waitFor, so the process cannot
        // block on a full pipe; the output becomes the message of a failed exit-code assertion.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }

    @AfterEach
    void closeAll() throws Exception
    {
        // Resets the cipher-suite property and the always-accept flag before closing, so they are
        // restored even if a close throws.
        System.clearProperty(SUITES);
        AbstractEndpointSecurity.setAlwaysAcceptValidation(false);
        // CopyOnWriteArrayList lets pool threads add sockets while the test thread runs, and this
        // loop walks a snapshot.
        for (AutoCloseable c : open)
        {
            c.close();
        }
    }

    /**
     * Connects a client to a new listener, optionally through a relay that records what the
     * client sends, and secures both ends. The server first probes the caller when probed is
     * not null. Returns {client, server}.
     */
    private Endpoint[] securePair(ByteArrayOutputStream wire, AtomicBoolean probed)
        throws Exception
    {
        EndpointListener listener = new EndpointListener("Direct", 0);
        open.add(listener::close);
        int port = listener.getLocalPort();
        // With a relay the client dials the relay's port, but it still names the host localhost,
        // so certificate checks behave as on a direct connection.
        if (wire != null)
        {
            port = relay(port, wire);
        }
        Future<Endpoint> server = pool.submit(() -> {
            Endpoint ep = listener.accept();
            open.add(ep::close);
            if (probed != null)
            {
                // The probe must run before secureServer because it looks at the first bytes; the
                // handshake that follows succeeds only if those bytes are still there to be read.
                probed.set(EndpointSecurity.isSecureCaller(ep));
            }
            return EndpointSecurity.secureServer(ep, keys, PASS, null, null, false);
        });
        Endpoint plain = EndpointCaller.direct("localhost", port);
        open.add(plain::close);
        // Before securing, a plain endpoint reports not secure and has no cipher.
        assertFalse(EndpointSecurity.isSecure(plain));
        assertNull(EndpointSecurity.getCipher(plain));
        Endpoint client = EndpointSecurity.secureClient(plain, null, null, trust, PASS,
            "localhost", port);
        // Waits up to 30 s for the server's handshake, so both ends are secured when the pair is
        // returned.
        return new Endpoint[] {client, server.get(30, TimeUnit.SECONDS)};
    }

    /** Forwards one connection to the target port, copying the client's bytes into wire. */
    int relay(int target, ByteArrayOutputStream wire) throws IOException
    {
        // Serves only one connection: it accepts once and never loops.
        ServerSocket ss = new ServerSocket(0);
        open.add(ss);
        pool.submit((Callable<Void>) () -> {
            Socket in = ss.accept();
            Socket out = new Socket(InetAddress.getLoopbackAddress(), target);
            open.add(in);
            open.add(out);
            // Server-to-client bytes are copied on another pool thread and not recorded; only what
            // the client sends is captured.
            pool.submit(() -> out.getInputStream().transferTo(in.getOutputStream()));
            InputStream is = in.getInputStream();
            byte[] b = new byte[4096];
            for (int n; (n = is.read(b)) > 0; )
            {
                // Writes under the same lock the test takes before reading wire.
                synchronized (wire)
                {
                    wire.write(b, 0, n);
                }
                // Bytes are recorded before being forwarded, so by the time the echo comes back,
                // the whole message is already in wire.
                out.getOutputStream().write(b, 0, n);
            }
            return null;
        });
        return ss.getLocalPort();
    }

    @Test
    void handshakeReportsCipherAndEchoIsEncrypted() throws Exception
    {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        Endpoint[] ends = securePair(wire, null);
        Endpoint server = ends[1];
        assertTrue(EndpointSecurity.isSecure(ends[0]));
        assertTrue(EndpointSecurity.isSecure(server));
        String cipher = EndpointSecurity.getCipher(ends[0]);
        assertEquals(cipher, EndpointSecurity.getCipher(server));
        // The negotiated cipher must be one the library lists in getCiphers.
        assertTrue(Arrays.asList(AbstractEndpointSecurity.getCiphers()).contains(cipher), cipher);

        byte[] msg = "secret-hello-over-tls".getBytes(StandardCharsets.US_ASCII);
        Future<?> echo = pool.submit(() -> {
            server.getOutputStream().write(server.getInputStream().readNBytes(msg.length));
            server.getOutputStream().flush();
            return null;
        });
        ends[0].getOutputStream().write(msg);
        ends[0].getOutputStream().flush();
        assertArrayEquals(msg, ends[0].getInputStream().readNBytes(msg.length));
        echo.get(30, TimeUnit.SECONDS);
        synchronized (wire)
        {
            String sent = wire.toString(StandardCharsets.ISO_8859_1);
            // ISO-8859-1 maps each byte to one char, so contains works byte by byte. The wire
            // carries more than the message, because of handshake and record overhead, and never
            // the plaintext.
            assertTrue(sent.length() > msg.length);
            assertFalse(sent.contains("secret-hello"));
        }
    }

    /** A host check of one secured client endpoint. */
    interface Verify
    {
        /**
         * Lets checksNameThenAsksQuery run against any host check that takes a host and an
         * optional query.
         */
        void check(String host, SSLTargetQuery query) throws EndpointSecurityException;
    }

    @Test
    void verifyDestinationChecksNameThenAsksQuery() throws Exception
    {
        Endpoint client = securePair(null, null)[0];
        checksNameThenAsksQuery((host, query) -> EndpointSecurity.verifyDestination(client, host,
            query));
    }

    /** The peer's certificate is for localhost (127.0.0.1); closeAll resets the validation flag. */
    static void checksNameThenAsksQuery(Verify v) throws Exception
    {
        v.check("localhost", null);
        // sub.localhost does not match CN=localhost, and with no query the mismatch throws.
        assertThrows(EndpointSecurityException.class, () -> v.check("sub.localhost", null));

        List<String> asked = new ArrayList<>();
        boolean[] allow = {false};
        // Records the target, the peer's resolved address, the certificate name and the first
        // certificate's subject, then returns the current answer.
        SSLTargetQuery query = (target, ia, cname, certs) -> {
            asked.add(target + " " + ia.getHostAddress() + " " + cname + " "
                + certs[0].subject.getName());
            return allow[0];
        };
        assertThrows(EndpointSecurityException.class, () -> v.check("127.0.0.2", query));
        assertEquals(1, asked.size());
        assertTrue(asked.get(0).startsWith("127.0.0.2 127.0.0.1 localhost CN=localhost"),
            asked.get(0));
        allow[0] = true;
        // After allow is set, the same target passes. The query is asked a second time, so the
        // earlier refusal was not cached.
        v.check("127.0.0.2", query);
        assertEquals(2, asked.size());

        assertThrows(EndpointSecurityException.class, () -> v.check("127.0.0.2", null));
        // Once the always-accept flag is set, a mismatch with no query no longer throws.
        AbstractEndpointSecurity.setAlwaysAcceptValidation(true);
        v.check("127.0.0.2", null);
    }

    @Test
    void isSecureCallerTellsTlsFromPlainAndKeepsTheBytes() throws Exception
    {
        AtomicBoolean probed = new AtomicBoolean();
        securePair(null, probed);
        // A real TLS client is detected, and the handshake after the probe still completes.
        assertTrue(probed.get());

        // a plain caller, and an SSLv2-format hello announcing TLS 1.2
        assertEquals("false:plain\n", probe("plain\n".getBytes(StandardCharsets.US_ASCII)));
        byte[] v2 = {(byte) 0x80, 0x2e, 1, 3, 3, 0, 0x15};
        // Both cases return every sent byte unchanged after the probe.
        assertEquals("true:" + new String(v2, StandardCharsets.ISO_8859_1), probe(v2));
    }

    /** Sends bytes from a plain client; returns the probe result and what the server reads then. */
    private String probe(byte[] sent) throws Exception
    {
        EndpointListener listener = new EndpointListener("Direct", 0);
        open.add(listener::close);
        Endpoint client = EndpointCaller.direct("localhost", listener.getLocalPort());
        open.add(client::close);
        // The client writes before the server accepts; the bytes wait in the socket buffer, so the
        // probe has data to look at.
        client.getOutputStream().write(sent);
        client.getOutputStream().flush();
        Endpoint server = listener.accept();
        open.add(server::close);
        boolean tls = EndpointSecurity.isSecureCaller(server);
        // Reading sent.length bytes after the probe shows it left the stream where it found it.
        return tls + ":" + new String(server.getInputStream().readNBytes(sent.length),
            StandardCharsets.ISO_8859_1);
    }

    @Test
    void keyStoresCiphersAndCipherSuiteProperty() throws Exception
    {
        assertTrue(AbstractEndpointSecurity.isAvailable());
        assertTrue(AbstractEndpointSecurity.checkKeyStore(keys, PASS));
        // A wrong password makes checkKeyStore return false rather than throw.
        assertFalse(AbstractEndpointSecurity.checkKeyStore(keys, "wrong".toCharArray()));
        List<String> ciphers = Arrays.asList(AbstractEndpointSecurity.getCiphers());
        assertTrue(ciphers.contains("TLS_AES_128_GCM_SHA256"), ciphers.toString());

        // Set before securePair, so both ends are limited to this one suite and must agree on it.
        System.setProperty(SUITES, "TLS_AES_128_GCM_SHA256");
        Endpoint[] ends = securePair(null, null);
        assertEquals("TLS_AES_128_GCM_SHA256", EndpointSecurity.getCipher(ends[0]));
        assertEquals("TLS_AES_128_GCM_SHA256", EndpointSecurity.getCipher(ends[1]));

        // an unknown suite fails the handshake set-up before anything is sent
        System.setProperty(SUITES, "NO_SUCH_SUITE");
        EndpointListener listener = new EndpointListener("Direct", 0);
        open.add(listener::close);
        Endpoint plain = EndpointCaller.direct("localhost", listener.getLocalPort());
        open.add(plain::close);
        // No server ever accepts here; the IOException comes from setting up the client before any
        // handshake.
        assertThrows(IOException.class, () -> EndpointSecurity.secureClient(plain, null, null,
            trust, PASS, "localhost", listener.getLocalPort()));
    }

    @Test
    void targetQueryDialogAsksOnMismatchAndRemembersOk() throws Exception
    {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
        Endpoint client = securePair(null, null)[0];
        SSLTargetQueryDlg dlg = new SSLTargetQueryDlg();

        // verifyDestination blocks until the dialog is answered, so it runs on the pool while this
        // thread clicks.
        Future<?> ok = pool.submit(() -> {
            EndpointSecurity.verifyDestination(client, "127.0.0.1", dlg);
            return null;
        });
        JOptionPane pane = awaitDialog();
        assertEquals(JOptionPane.WARNING_MESSAGE, pane.getMessageType());
        String text = String.valueOf(pane.getMessage());
        assertTrue(text.contains("127.0.0.1") && text.contains("localhost"), text);
        press(pane, "OptionPane.okButtonText");
        ok.get(30, TimeUnit.SECONDS);

        // the same target and chain pass without a dialog
        pool.submit(() -> {
            EndpointSecurity.verifyDestination(client, "127.0.0.1", dlg);
            return null;
        }).get(30, TimeUnit.SECONDS);

        Future<?> cancel = pool.submit(() -> {
            EndpointSecurity.verifyDestination(client, "127.0.0.2", dlg);
            return null;
        });
        press(awaitDialog(), "OptionPane.cancelButtonText");
        // Cancel surfaces as an ExecutionException whose cause is the verification failure.
        Exception ex = assertThrows(Exception.class, () -> cancel.get(30, TimeUnit.SECONDS));
        assertInstanceOf(EndpointSecurityException.class, ex.getCause());
    }

    /** Waits for a showing dialog and returns its option pane. */
    private static JOptionPane awaitDialog() throws InterruptedException
    {
        // Gives up after 20 s on a nanoTime deadline. It only looks at direct children of the
        // content pane, where a JOptionPane's dialog puts the pane.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); System.nanoTime() < end; )
        {
            for (Window w : Window.getWindows())
            {
                if ((w instanceof JDialog) && w.isShowing())
                {
                    for (Component c : ((JDialog) w).getContentPane().getComponents())
                    {
                        if (c instanceof JOptionPane)
                        {
                            return (JOptionPane) c;
                        }
                    }
                }
            }
            Thread.sleep(50);
        }
        // fail always throws; its generic return type lets it stand as the return value.
        return fail("no dialog shown");
    }

    /** Clicks the pane's button whose text is the look and feel's string for key. */
    private static void press(JOptionPane pane, String key) throws Exception
    {
        // Looks up the label in the pane's locale, so it matches the text on the button.
        String label = UIManager.getString(key, pane.getLocale());
        // The click runs on the event thread, and the assertion fails if no button carries the
        // label.
        SwingUtilities.invokeAndWait(() -> assertTrue(click(pane, label), label));
    }

    /**
     * Depth-first search that clicks the first matching button and stops, so at most one button is
     * pressed.
     */
    private static boolean click(Container c, String label)
    {
        for (Component child : c.getComponents())
        {
            if ((child instanceof AbstractButton) && label.equals(((AbstractButton) child).getText()))
            {
                ((AbstractButton) child).doClick();
                return true;
            }
            if ((child instanceof Container) && click((Container) child, label))
            {
                return true;
            }
        }
        return false;
    }
}
