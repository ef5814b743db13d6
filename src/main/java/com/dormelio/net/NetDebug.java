package com.dormelio.net;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * Provides access to network debug flags.
 *
 * @see com.dormelio.util.Debug
 */
public class NetDebug {
    /**
     * This class only holds static flags and is never instantiated. Each flag is created once at
     * class load and looked up by the string passed to Debug.getDebugFlag. Changing that string
     * changes the name that enables the flag, while the field name is only what code refers to.
     * Callers test a flag before building a message, as EndpointSecurity does with SSL.show().
     */
    private NetDebug() {
    }

    /**
     * Shows messages about asynchronous Endpoint operations.
     */
    public static final DebugFlag ASYNC = Debug.getDebugFlag("net.async");

    /**
     * Disables use of NIO for asynchronous Endpoints.
     */
    public static final DebugFlag ASYNC_NO_NIO = Debug.getDebugFlag("net.async.nio.disable");

    /**
     * Disables use of threads for asynchronous Endpoints.
     */
    public static final DebugFlag ASYNC_NO_THREAD = Debug.getDebugFlag("net.async.thread.disable");

    /**
     * Shows messages when Endpoints are created and destroyed.
     */
    public static final DebugFlag CONNECTIONS = Debug.getDebugFlag("net.connections");

    /**
     * Shows HTTP network traffic and general status indications.
     */
    public static final DebugFlag HTTP = Debug.getDebugFlag("net.http");

    /**
     * Shows HTTP headers.
     */
    public static final DebugFlag HTTP_HDR = Debug.getDebugFlag("net.http.hdr");

    /**
     * Shows HTTP authentication challenges and responses.
     */
    public static final DebugFlag HTTP_AUTH = Debug.getDebugFlag("net.http.auth");

    /**
     * Shows parsing of HTTP authentication headers.
     */
    public static final DebugFlag HTTP_AUTH_PARSE = Debug.getDebugFlag("net.http.authParse");

    /**
     * Shows transaction state changes in HTTP connections.
     */
    public static final DebugFlag HTTP_STATE = Debug.getDebugFlag("net.http.state");

    /**
     * Shows data of HTTP network transactions.
     */
    public static final DebugFlag HTTP_DATA = Debug.getDebugFlag("net.http.data");

    /**
     * Shows NTLM authentication messages.
     */
    public static final DebugFlag NTLM = Debug.getDebugFlag("net.ntlm");

    /**
     * Shows SSL messages, such as the cipher used for a session.
     */
    public static final DebugFlag SSL = Debug.getDebugFlag("net.ssl");

    /**
     * Shows messages about the SSL handshake.
     */
    public static final DebugFlag SSL_HANDSHAKE = Debug.getDebugFlag("net.ssl.handshake");

    /**
     * Shows messages about detecting SSL callers.
     */
    public static final DebugFlag SSL_CALLER = Debug.getDebugFlag("net.ssl.caller");
}
