package com.dormelio.net;

import com.dormelio.util.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Manages SSL protection of network traffic on behalf of {@link Endpoint Endpoints}.
 * <p/>
 * {@link #secureServer secureServer()}, {@link #secureClient secureClient()}
 * (both forms) and {@link #secure secure()} wrap an existing Endpoint in an
 * SSL connection. {@link #verifyDestination verifyDestination()} checks the
 * peer of an SSL connection. Whether an Endpoint is already secured can be
 * queried using {@link #isSecure isSecure()}, and on the callee side
 * {@link #isSecureCaller isSecureCaller()} checks whether the caller is
 * starting an SSL handshake. The cipher of the current SSL connection is
 * available from {@link #getCipher getCipher()}.
 * <p/>
 * The enabled cipher suites can be overridden with a comma-separated list in
 * the system property <b>com.dormelio.net.SSLCipherSuites</b>.
 */
public class EndpointSecurity extends AbstractEndpointSecurity {
    /**
     * All operations are static, so this constructor can only be called from subclasses or from
     * within this package.
     */
    protected EndpointSecurity() {
    }

    /**
     * Determines if the {@link Endpoint Endpoint} is already providing secure
     * communications. This is based on verification of the internal type of the
     * socket connection.
     *
     * @param ep the Endpoint to query
     * @return <code>true</code> if communication is happening with the
     *         application layer already protected, <code>false</code> for
     *         insecure
     */
    public static boolean isSecure(Endpoint ep) {
        // Only a ProxyEndpoint exposes its underlying socket. Every other Endpoint type is
        // reported as insecure, even if it wraps an SSL connection.
        if (!(ep instanceof ProxyEndpoint)) {
            return false;
        }

        Socket s = ((ProxyEndpoint) ep).getRealSocket();

        try {
            // If setup() or anything else here throws, the endpoint is reported as insecure and
            // the error does not propagate.
            setup();
            return (s instanceof SSLSocket);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Determines the cipher in use for the {@link Endpoint Endpoint}. A
     * <code>null</code> response from this function indicates that an SSL
     * connection has not been established.
     *
     * @param ep the Endpoint to query
     * @return the current cipher or <code>null</code> if not using an SSL connection
     */
    public static String getCipher(Endpoint ep) {
        Socket socket = null;
        SSLSession session = null;

        if (!(ep instanceof ProxyEndpoint)) {
            return null;
        }

        socket = ((ProxyEndpoint) ep).getRealSocket();

        try {
            // For a plain socket this cast throws ClassCastException, and the catch turns it into
            // a null result. That null is how a non-SSL connection reports "no cipher".
            SSLSocket sSocket = (SSLSocket) socket;

            setup();
            session = sSocket.getSession();
            return session.getCipherSuite();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Determines if the caller is starting an SSL session. This is
     * accomplished by checking for known handshake signatures in the
     * connection. The bytes read are pushed back onto the input stream so the
     * connection can continue either way.
     *
     * @param ep the Endpoint to query for startup signal
     * @return <code>true</code> if the caller is presenting an SSL handshake
     */
    public static boolean isSecureCaller(Endpoint ep)
            throws IOException {
        // Each check pushes back the bytes it read, so the V3 check starts again from the same
        // leading bytes the V2 check saw.
        if (isSecureCaller(ep, V2HANDSHAKE)) {
            return true;
        }

        return isSecureCaller(ep, V3HANDSHAKE);
    }

    /**
     * Checks the value of handshake for signals sent by {@link Endpoint Endpoints}
     * calling this one.
     *
     * @param ep        the Endpoint to query for startup signal
     * @param handshake the expected int sequence
     * @return <code>true</code> if the caller is presenting the handshake
     */
    private static boolean isSecureCaller(Endpoint ep, int[] handshake)
            throws IOException {
        // The bytes read so far are kept here so they can be unread. The signature must fit in the
        // stream's pushback buffer (64 bytes for ProxyEndpoint), or the unread throws.
        byte[] hdr = new byte[handshake.length];
        int len = 0;
        int timeout = ep.getSoTimeout();
        // The input stream must be a PushbackInputStream, as ProxyEndpoint supplies. Any other
        // stream fails this cast before the try block, and the exception reaches the caller.
        PushbackInputStream in = (PushbackInputStream) ep.getInputStream();

        try {
            // A 2 second read timeout keeps a silent caller from blocking the check. A timeout
            // surfaces as an exception and is reported as false.
            ep.setSoTimeout(2000);

            for (int c, h;
                 len < hdr.length;
                 ) {
                // Each byte is compared as soon as it arrives, so reading stops at the first byte
                // that does not match.
                c = in.read();
                h = handshake[len];

                // End of stream before the full signature means no SSL caller. Any bytes already
                // read are still pushed back.
                if (c < 0) {
                    return false;
                }

                // The byte is stored before it is compared, so a mismatching byte is pushed back
                // too.
                hdr[len++] = (byte) c;

                if (!checkSignature(c, h)) {
                    return false;
                }
            }

            return true;
        } catch (Throwable t) {
            // Do nothing. isSecureCaller = false
        } finally {
            // Push back every byte that was read, including a mismatching one.
            if (len > 0) {
                // This also runs on success, so the SSL layer later reads the complete handshake
                // starting from its first byte.
                in.unread(hdr, 0, len);
            }

            // The original timeout is restored on every exit, including after a timeout exception.
            ep.setSoTimeout(timeout);
        }

        return false;
    }

    /**
     * Turns an insecure {@link Endpoint Endpoint} into a secure SSL-wrapped
     * one operating in server mode.
     *
     * @param orig         the original Endpoint
     * @param keystore     the keystore to open to get the security for this end
     * @param keypass      the keystore password
     * @param truststore   file name of trusted partners
     * @param trustpass    the trusted partners keystore password
     * @param authClient   <code>true</code> if the client must provide
     *                     certificates for authentication, <code>false</code>
     *                     if the certificates are optional
     * @return the secure Endpoint
     */
    public static Endpoint secureServer(Endpoint orig, File keystore,
                                        char[] keypass, File truststore, char[] trustpass, boolean authClient)
            throws IOException, FileNotFoundException, EndpointSecurityException {
        // In server mode there is no called host and the port is 0; both are only used by clients.
        return secure(orig, keystore, keypass, truststore, trustpass,
                null, 0, false, authClient);
    }

    /**
     * Turns an insecure {@link Endpoint Endpoint} into a secure SSL-wrapped
     * one operating in client mode, using the default socket factory.
     *
     * @param orig a normal Endpoint
     * @param calledName   the name of the server
     * @param calledPort   the target port of the server
     * @return          the secure Endpoint
     */
    public static Endpoint secureClient(Endpoint orig, String calledName, int calledPort)
            throws EndpointSecurityException, IOException {
        // Client mode with authClient false, which is ignored for clients anyway.
        return secure(orig, calledName, calledPort, true, false);
    }

    /**
     * Creates a secure client {@link Endpoint Endpoint} and presents the
     * specified certificates. This is for SSL connections that must specify
     * the caller identity.
     *
     * @param orig         the original Endpoint
     * @param keystore     the file name of the keystore
     * @param keypass      the keystore password
     * @param truststore   the name of the trusted partners keystore
     * @param trustpass    the password for the trusted partner keystore
     * @param calledName   the name of the server to contact
     * @param calledPort   the port number for the server
     * @return the secure Endpoint
     */
    public static Endpoint secureClient(Endpoint orig, File keystore,
                                        char[] keypass, File truststore, char[] trustpass, String calledName,
                                        int calledPort)
            throws IOException, FileNotFoundException, EndpointSecurityException {
        return secure(orig, keystore, keypass, truststore, trustpass,
                calledName, calledPort, true, false);
    }

    /**
     * Turns an insecure {@link Endpoint Endpoint} into a secure SSL-wrapped
     * one using the default socket factory.
     *
     * @param orig         the original Endpoint
     * @param calledName   the remote host name (<code>null</code> for server mode)
     * @param calledPort   the port to connect to
     * @param isClient     <code>true</code> to operate as client, <code>false</code>
     *                     to operate as server
     * @param authClient   ignored for clients, <code>true</code> to require
     *                     certificate from clients used by servers to identify
     *                     clients, <code>false</code> to allow optional
     *                     certificates
     * @return the secure Endpoint
     */
    public static Endpoint secure(Endpoint orig, String calledName,
                                  int calledPort, boolean isClient, boolean authClient)
            throws IOException, EndpointSecurityException {
        setup();
        return doSecure(orig, dftFactory, calledName, calledPort, isClient, authClient);
    }

    /**
     * Turns an insecure {@link Endpoint Endpoint} into a secure SSL-wrapped
     * one using a factory built from the given keystore and truststore.
     *
     * @param orig         the original Endpoint
     * @param keystore     the keystore to open to get the security for this end
     * @param keypass      the keystore password
     * @param truststore   file name of trusted partners keystore
     * @param trustpass    the trusted partners keystore password
     * @param calledName   the remote host name (<code>null</code> for server
     *                     mode)
     * @param calledPort   the port to connect to
     * @param isClient     <code>true</code> to operate as client, <code>false</code>
     *                     to operate as server
     * @param authClient   ignored for clients, <code>true</code> to require
     *                     certificate from clients used by servers to identify
     *                     clients, <code>false</code> to allow optional
     *                     certificates
     * @return the secure Endpoint
     */
    public static Endpoint secure(Endpoint orig, File keystore,
                                  char[] keypass, File truststore, char[] trustpass, String calledName,
                                  int calledPort, boolean isClient, boolean authClient)
            throws IOException, FileNotFoundException, EndpointSecurityException {
        setup();

        SSLSocketFactory factory = getFactory(keystore, keypass, truststore, trustpass);

        return doSecure(orig, factory, calledName, calledPort, isClient, authClient);
    }

    /**
     * Verifies that the {@link Endpoint Endpoint} is connected to an acceptable
     * SSL host. Endpoints that are not using SSL are passed silently. For SSL
     * connections the peer certificate chain is checked using the query.
     *
     * @param ep     the Endpoint to verify
     * @param host   the name of the host that was called
     * @param query  the query used to determine if the host is to be trusted
     */
    public static void verifyDestination(Endpoint ep, String host,
                                         SSLTargetQuery query)
            throws EndpointSecurityException {
        // Non-proxy endpoints and plain sockets pass without any check. Only SSL connections are
        // verified.
        if (!(ep instanceof ProxyEndpoint)) {
            return;
        }

        Socket s = ((ProxyEndpoint) ep).getRealSocket();

        if (!((s instanceof SSLSocket))) {
            return;
        }

        X509Certificate[] certChain = null;
        InetAddress sockAddr = null;

        // Any failure reading the session or the peer chain is replaced by one generic
        // EndpointSecurityException and the original cause is dropped. An unverified peer, for
        // example, makes getPeerCertificates throw.
        try {
            SSLSocket sSocket = (SSLSocket) s;
            SSLSession session = sSocket.getSession();
            certChain = (X509Certificate[]) session.getPeerCertificates();
            sockAddr = s.getInetAddress();

            if (NetDebug.SSL.show()) {
                String cipher = session.getCipherSuite();
                Debug.message(EndpointSecurity.class, "verifyDestination",
                        "Session encrypted using "
                                + cipher);
            }
        } catch (Exception ex) {
            throw new EndpointSecurityException(
                    "Unable to verify target of SSL connections.");
        }

        // This call sits outside the try, so exceptions from the certificate check itself
        // propagate unchanged.
        verifyDestination(sockAddr, certChain, host, query);
    }

    /**
     * Layers SSL over the original endpoint's socket and returns a new ProxyEndpoint around the
     * SSL socket.
     */
    private static Endpoint doSecure(Endpoint orig, SSLSocketFactory factory,
                                     String calledName, int calledPort, boolean isClient, boolean authClient)
            throws IOException, EndpointSecurityException {
        Socket sOrig = orig.getSocket();
        SSLSocket sSecure = null;
        ProxyEndpoint secure = null;

        try {
            // With autoClose set to true, closing the SSL socket also closes the socket it wraps.
            // In server mode calledName is null and calledPort is 0.
            sSecure = (SSLSocket) factory.createSocket(sOrig, calledName, calledPort, true);
            // Cipher suites and mode must be set before startHandshake() to take effect.
            setCiphers(sSecure);

            sSecure.setUseClientMode(isClient);

            if (!isClient) {
                sSecure.setNeedClientAuth(authClient);
            }

            // The handshake is forced here, so failures are reported by this call rather than on
            // the first read or write.
            sSecure.startHandshake();
        } catch (Throwable t) {
            // IOExceptions, including SSL handshake failures, are rethrown as they are. Anything
            // else is logged and wrapped with its text.
            if (t instanceof IOException) {
                throw (IOException) t;
            } else {
                Debug.exception(EndpointSecurity.class, "doSecure", t, true);
                throw new EndpointSecurityException(i18n.getString(StringsProperties.ENDPOINTSECURITY_SECUREFAILED,
                        new Object[]{t.toString()}));
            }
        }

        // Handshake succeeded, set up the connection.
        secure = new ProxyEndpoint(sSecure);

        // The new endpoint keeps the original's proxy address, port and duplex mode.
        secure.setProxy(orig.getProxyAddress(), orig.getProxyPort());
        secure.setFullDuplex(orig.isFullDuplex());

        return secure;
    }

    /**
     * When the property is unset, the socket's default suites stay enabled. Empty entries from
     * repeated commas are dropped, and spaces are kept in names, so "A, B" yields "A" and " B".
     */
    private static void setCiphers(SSLSocket s)
            throws IOException {
        // Apply the user-configured list of ciphers to this socket.
        String suites = System.getProperty("com.dormelio.net.SSLCipherSuites");

        if (suites == null) {
            return;
        }

        StringTokenizer parser = new StringTokenizer(suites, ",");
        LinkedList list = new LinkedList();

        while (parser.hasMoreTokens()) {
            String token = parser.nextToken();
            list.add(token);
        }

        String[] ciphers = new String[list.size()];

        ciphers = (String[]) list.toArray(ciphers);

        try {
            // An unsupported suite name makes this call fail. The resulting IOException quotes the
            // whole property value.
            s.setEnabledCipherSuites(ciphers);
        } catch (Throwable t) {
            if (t instanceof IOException) {
                throw (IOException) t;
            } else {
                throw new IOException(i18n.getString(
                        StringsProperties.ENDPOINTSECURITY_CANTSETUSERCIPHERS, new Object[]{suites}));
            }
        }
    }
}
