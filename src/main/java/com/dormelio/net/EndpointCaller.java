package com.dormelio.net;

import com.dormelio.net.direct.DirectEndpoint;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Class EndpointCaller allows establishment of direct connections, or connections
 * through various tunnelling methods. EndpointListener should be used as the
 * other end of tunnelled connections.
 * <p>
 * This class provides static methods that create Endpoints in one of two ways:
 * <ul>
 * <li><i>Directly</i>: the direct() methods create a plain TCP connection.
 * <li><i>By Tunnel</i>: the tunnel() methods create a connection through a
 *                       proxy server, using the named tunnelling method. The
 *                       implementation is loaded by name as
 *                       com.dormelio.net.&lt;method&gt;.&lt;Method&gt;TunnelImpl.
 * </ul>
 * Tunnel options are given as a comma separated list of name=value pairs. If no
 * options are given, the defaults set through setDefaultOptions() are used.
 *
 */


public class EndpointCaller {
    /**
     * The map is keyed by lower-cased method name, and each value is a map from parseOptions(). It
     * is not consulted when explicit options are given.
     */
    private static HashMap defaultOptions = new HashMap();

    // Tokenizer States
    private static final byte STATE_NAME = 1;
    private static final byte STATE_EQUALS = 2;
    private static final byte STATE_VALUE = 3;
    private static final byte STATE_SEP = 4;


    // Private Endpoint Constructor /////////////////////////////////////////////////

    private EndpointCaller() {
    }


    // Direct Connection Methods ////////////////////////////////////////////////////

    public static Endpoint direct(String host, int port)
            throws IOException {
        return (new DirectEndpoint(host, port));
    }


    public static Endpoint direct(InetAddress addr, int port)
            throws IOException {
        return (new DirectEndpoint(addr, port));
    }


    public static Endpoint direct(String host, int port,
                                  InetAddress localAddr, int localPort)
            throws IOException {
        return (new DirectEndpoint(host, port, localAddr, localPort));
    }


    public static Endpoint direct(InetAddress addr, int port,
                                  InetAddress localAddr, int localPort)
            throws IOException {
        return (new DirectEndpoint(addr, port, localAddr, localPort));
    }


    // Tunnel Connection Methods ///////////////////////////////////////////////////

    public static Endpoint tunnel(String host, int port,
                                  String proxyHost, int proxyPort,
                                  String method)
            throws EndpointException, IOException, UnknownHostException {
        return (tunnel(host, port, proxyHost, proxyPort, method, null));
    }


    public static Endpoint tunnel(String host, int port,
                                  String proxyHost, int proxyPort,
                                  String method, String options)
            throws EndpointException, IOException, UnknownHostException {
        EndpointTunnelImpl impl = getTunnelImpl(method);
        if (impl == null) {
            throw (new EndpointException("Unknown tunnelling method '" + method + "'"));
        }


        // With no options given and no defaults set for the method, opts is null and passed on as
        // such.
        HashMap opts = getOptions(method, options);

        return (impl.getInstance(host, port, proxyHost, proxyPort, opts));
    }


    // Miscellaneous Methods ////////////////////////////////////////////////////////

    public static boolean isTunnelMethodAvailable(String method) {
        return (getTunnelImpl(method) != null);
    }


    private static EndpointTunnelImpl getTunnelImpl(String method) {
        // The case is normalised to build the class name, so "HTTP" or "http" becomes
        // com.dormelio.net.http.HttpTunnelImpl. An empty method throws
        // StringIndexOutOfBoundsException.
        method = method.substring(0, 1).toUpperCase() + method.substring(1).toLowerCase();

        String className =
                "com.dormelio.net." + method.toLowerCase() +
                        "." + method + "TunnelImpl";
        Class cls;

        // A missing class or failed instantiation yields null, which tunnel() reports as an
        // unknown method. Errors raised while loading are not caught.
        try {
            cls = Class.forName(className);
        } catch (Exception ex) {
            return (null);
        }

        EndpointTunnelImpl impl = null;

        try {
            impl = (EndpointTunnelImpl) cls.newInstance();
        } catch (Exception ex) {
            return (null);
        }

        return (impl);
    }


    private static HashMap getOptions(String method, String options) {
        if (options == null) {
            return ((HashMap) defaultOptions.get(method.toLowerCase()));
        }

        return (parseOptions(options));
    }


    static HashMap parseOptions(String options) {
        // Delimiters are returned as tokens so the state machine can check the syntax: name, '=',
        // value, ',' and repeat.
        StringTokenizer parser = new StringTokenizer(options, ",=", true);
        HashMap map = new HashMap();
        String name = null;
        String value = null;
        boolean isComma, isEquals, isDelim;
        String token;
        byte state = STATE_NAME;


        // For example, "a=1, b=2" gives {a=1, b=2}. Names are trimmed but values are not, so "a=
        // 1" stores " 1". A repeated name keeps its last value.
        while (parser.hasMoreTokens()) {
            token = parser.nextToken();
            isComma = token.equals(",");
            isEquals = token.equals("=");
            isDelim = isComma || isEquals;

            switch (state) {
                case STATE_NAME:
                    if (isDelim) {
                        throw new IllegalArgumentException(options);
                    }
                    name = token.trim();
                    state = STATE_EQUALS;
                    continue;

                case STATE_EQUALS:
                    if (!isEquals) {
                        throw new IllegalArgumentException(options);
                    }
                    state = STATE_VALUE;
                    continue;

                case STATE_VALUE:
                    if (isDelim) {
                        throw new IllegalArgumentException(options);
                    }

                    // token is the VALUE
                    map.put(name, token);
                    name = null;
                    state = STATE_SEP;
                    continue;

                case STATE_SEP:
                    if (!isComma) {
                        throw new IllegalArgumentException(options);
                    }
                    state = STATE_NAME;
                    continue;
            }
        }


        // Check current state for validity
        if (state != STATE_SEP) {
            // Input must end right after a value. An empty string, a trailing comma, or a name
            // with no value all fail here.
            throw new IllegalArgumentException(options);
        }

        return (map);
    }


    public static void setDefaultOptions(String method, String options) {
        // Parsing first means malformed options throw and leave any earlier defaults for the
        // method in place.
        HashMap opts = parseOptions(options);
        defaultOptions.put(method.toLowerCase(), opts);
    }


    // Sets the provider used to obtain proxy authentication data.

    public static void setProxyAuthDataSource(ProxyAuthDataProvider src) {
        ProxyAuthDataStore.setProvider(src);
    }
}
