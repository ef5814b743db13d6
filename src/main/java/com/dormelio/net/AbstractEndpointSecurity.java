package com.dormelio.net;

import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.Principal;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * AbstractEndpointSecurity serves as a singular point for gaining specific X509
 * based knowledge from the JSSE package (or from a registered security
 * provider).  Various methods in this class are used internally by the
 * com.dormelio.net classes.  Under normal circumstances, you will not need
 * to use these methods directly.
 */
public abstract class AbstractEndpointSecurity
{
    /** Resource bundle accessor. */
    protected static I18n i18n = new I18n(AbstractEndpointSecurity.class);

    /** TLS protocol handshake value used to mask bytes. */
    static final int HS_IGNORE = -1;

    /** TLS protocol handshake value used to mask bytes. */
    static final int HS_MAJOR = -2;

    /** TLS protocol handshake value used to mask bytes. */
    static final int HS_MINOR = -3;

    /** Used to match initial byte(s) from an SSL V3 encoded stream. */
    static final int[] V3HANDSHAKE = {22, 3, HS_MINOR, HS_IGNORE, HS_IGNORE, 1, HS_IGNORE,
                                      HS_IGNORE, HS_IGNORE, 3, HS_MINOR};

    /** Used to match initial byte(s) from an SSL V2 encoded stream. */
    static final int[] V2HANDSHAKE = {128, HS_IGNORE, 1, HS_MAJOR, HS_MINOR};

    /** Indicates the initial establishing process was completed. */
    protected static boolean setupComplete  = false;

    /** Indicates the setup failed, so SSL support is unavailable. */
    protected static boolean setupFailed = false;

    /** The name (or fully-qualified class name) of some security provider. */
    protected static String dftProvider = null;

    protected static SSLContext dftContext = null;

    protected static SSLSocketFactory dftFactory = null;

    protected static Method createEngine = null;

    protected static Class sslEngineCls = null;

    protected static Class asyncSSLEndpointCls = null;

    protected static Constructor clientAsyncSSLEndpoint = null;

    protected static Constructor serverAsyncSSLEndpoint = null;

    protected static Method getAsyncCertChain = null;

    /** Used to synchronize security services requests. */
    protected static Object lock = new Object();

    protected static Class[] emptySig = new Class[] { };

    protected static Object[] emptyArgs = new Object[] { };

    /** Default to an empty cipher list. */
    protected static String[] noCiphers = new String[0];

    /** Allow all connections to the server. */
    protected static boolean alwaysValidate = false;

    /**
     * protected Constructor, prevents instantiation.
     */
    protected AbstractEndpointSecurity()
    {
    }

//-----------------------------------------------------------------------------
// Normal Operations
//-----------------------------------------------------------------------------

    /**
     * Indicates if all connections should be accepted.  An
     * <code>SSLTargetQuery</code> can be used to define specific criteria
     * for accepting or denying a connection whose host can't be matched.
     * If this flag is set, all such connections will be accepted without
     * consulting the query.
     *
     * @param validate <code>true</code> indicates all connections be
     *                 allowed
     */
    public static void setAlwaysAcceptValidation(boolean validate)
    {
        alwaysValidate = validate;
    }

    /**
     * Indicates if SSL communications are supported.
     *
     * @return <code>true</code> indicates that SSLs are supported
     */
    public static boolean isAvailable()
    {
        try
        {
            setup();
        }

        catch (EndpointSecurityException ex)
        {
            return false;
        }
        return (setupComplete && (!setupFailed));
    }

    /**
     * Return the available cipher suites.
     *
     * @return a string list of supported ciphers
     */
    public static String[] getCiphers()
    {
        try
        {
            setup();
            return dftFactory.getSupportedCipherSuites();
        }

        catch (Throwable t)
        {
            // assume SSL unusable
            return noCiphers;
        }
    }

//-----------------------------------------------------------------------------
// Implementation Support
//-----------------------------------------------------------------------------

    /**
     * Perform basic validation on a remote machine's host information
     * versus an earlier TLS/SSL handshake interchange.  Invalid connections
     * result in an <code>EndpointSecurityException</code> being thrown.
     *
     * @param  sockAddr  INET address of peer
     * @param  certChain certificate chain sent by peer
     * @param  host      name or numerical address of the proposed target
     * @param  query     if non-<code>null</code>, a <code>query</code> is done
     *                   to perform a connection validation of the remote
     *                   host
     * @throws EndpointSecurityException thrown if the initial cryptographic
     *                                   exchange fails or if host matching
     *                                   fails
     */
    protected static void verifyDestination(InetAddress sockAddr,
                                            X509Certificate[] certChain,
                                            String host,
                                            SSLTargetQuery query)
        throws EndpointSecurityException
    {
        try
        {
            // map the certificate chain into a more generic scheme

            CertPrincipals[] pChain = new CertPrincipals[certChain.length];

            for (int i = 0; i < certChain.length; i++)
            {
                Principal subject = certChain[i].getSubjectDN();
                Principal issuer  = certChain[i].getIssuerDN();
                pChain[i] = new CertPrincipals(subject, issuer);
            }

            String DN = pChain[0].subject.getName();
            int idx = DN.indexOf("CN=");

            String CN = "";
            if (idx >= 0)
            {
                CN = DN.substring((idx + 3));
                idx = CN.indexOf(',');

                if (idx >= 0)
                {
                    CN = CN.substring(0, idx);
                }

                if (CN.equalsIgnoreCase(host))
                {
                    return;
                }

                // a wildcard CN ("*.domain") stands for one leading label of the host

                String lowerCN = CN.toLowerCase();
                String lowerHost = host.toLowerCase();
                int dot = lowerHost.indexOf('.');

                if (lowerCN.startsWith("*.") && (dot > 0)
                    && lowerHost.substring(dot).equals(lowerCN.substring(1)))
                {
                    return;
                }
            }

            if (alwaysValidate || (query != null)
                && query.allowConnection(host, sockAddr, CN, pChain))
            {
                // do nothing
            }
            else
            {
                throw new Exception();
            }
        }

        catch (Exception e)
        {
            throw new EndpointSecurityException(
                "Unable to verify target of SSL connections.");
        }
    }

    /**
     * Check for matching possibility.
     *
     * @param  value  is the value to check
     * @param  header is a masked value presumed to contain either a byte
     *                value to match, or a masked value used a wild card
     * @return <code>true</code> if a match
     */
    protected static boolean checkSignature(int value, int header)
    {
        if (value < 0)
        {
            return false;
        }

        else
        {
            switch (header)
            {
                case HS_IGNORE:
                {
                    return true;
                }

                case HS_MINOR:
                {
                    return (value <= 3);
                }

                case HS_MAJOR:
                {
                    return ((value == 2) || (value == 3));
                }

                default:
                {
                    return (value == header);
                }
            }
        }
    }

    /**
     * Establishes the initial configuration.
     *
     * @throws EndpointSecurityException thrown if the initial cryptographic
     *                                   store can't be accessed
     */
    protected static void setup()
        throws EndpointSecurityException
    {
        if (setupComplete)
        {
            return;
        }

        if (setupFailed)
        {
            throw new EndpointSecurityException(
                i18n.getString(StringsProperties.ENDPOINTSECURITY_UNAVAILABLE));
        }

        synchronized (lock)
        {
            if ((!setupComplete) && (!setupFailed))
            {
                try
                {
                    dftProvider = System.getProperty(
                        "com.dormelio.net.sslProvider");

                    // assume a dotted provider is actually a provider class

                    if (dftProvider != null)
                    {
                        if (dftProvider.indexOf('.') > 0)
                        {
                            Class providerCls = Class.forName(dftProvider);
                            Provider provider =
                                (Provider)providerCls.newInstance();
                            Security.addProvider(provider);
                            dftProvider = provider.getName();
                        }

                        dftContext = SSLContext.getInstance("SSL", dftProvider);
                    }

                    else
                    {
                        dftContext = SSLContext.getInstance("SSL");
                    }

                    dftContext.init(null, null, null);
                    dftFactory = dftContext.getSocketFactory();

                    // async ssl, if SSLEngine is available

                    try
                    {
                        createEngine = SSLContext.class.getMethod("createSSLEngine",
                            emptySig);

                        sslEngineCls = Class.forName("javax.net.ssl.SSLEngine");

                        asyncSSLEndpointCls = Class.forName(
                            "com.dormelio.net.nio.ssl.AsyncSSLEndpoint");

                        Class[] clientSig =
                        {
                            AsyncEndpoint.class,
                            sslEngineCls,
                            AsyncSecurityListener.class
                        };

                        Class[] serverSig =
                        {
                            AsyncEndpoint.class,
                            sslEngineCls,
                            boolean.class,
                            AsyncSecurityListener.class
                        };

                        clientAsyncSSLEndpoint =
                            asyncSSLEndpointCls.getConstructor(clientSig);
                        serverAsyncSSLEndpoint =
                            asyncSSLEndpointCls.getConstructor(serverSig);
                        getAsyncCertChain =
                            asyncSSLEndpointCls.getMethod("getPeerCertificateChain",
                                emptySig);
                    }

                    catch (Throwable t)
                    {
                        // no async ssl
                        sslEngineCls = null;
                        asyncSSLEndpointCls = null;
                        createEngine = null;
                        clientAsyncSSLEndpoint = null;
                        serverAsyncSSLEndpoint = null;
                        getAsyncCertChain = null;
                    }

                    setupComplete = true;

                    if (NetDebug.SSL.show())
                    {
                        String[] ciphers = getCiphers();
                        StringBuffer buf = new StringBuffer();

                        buf.append("Supported SSL Ciphers:");

                        for (int i = 0; i < ciphers.length; i++)
                        {
                            buf.append("\n    ").append(ciphers[i]);
                        }

                        Debug.message(AbstractEndpointSecurity.class, "setup",
                            buf.toString());
                    }
                }

                catch (Throwable t)
                {
                    if (NetDebug.SSL.show())
                    {
                        Debug.exception(AbstractEndpointSecurity.class, "setup",
                            t, true);
                    }

                    setupFailed = true;
                }
            }
        }

        if (setupFailed)
        {
            throw new EndpointSecurityException(
                i18n.getString(StringsProperties.ENDPOINTSECURITY_UNAVAILABLE));
        }
    }

    protected static SSLSocketFactory getFactory(File ks,
                                                 char[] kp,
                                                 File ts,
                                                 char[] tp)
        throws FileNotFoundException, EndpointSecurityException
    {
        setup();

        SSLContext context = getContext(ks, kp, ts, tp);
        SSLSocketFactory factory = null;

        try
        {
            factory = context.getSocketFactory();
        }

        catch (Exception ex)
        {
            throw new EndpointSecurityException(
                i18n.getString(StringsProperties.ENDPOINTSECURITY_UNAVAILABLE));
        }

        return factory;
    }

    protected static SSLSocketFactory getDefaultFactory()
        throws EndpointSecurityException
    {
        setup();

        SSLContext context = getDefaultContext();
        SSLSocketFactory factory = null;

        try
        {
            factory = context.getSocketFactory();
        }

        catch (Exception ex)
        {
            throw new EndpointSecurityException(
                i18n.getString(StringsProperties.ENDPOINTSECURITY_UNAVAILABLE));
        }

        return factory;
    }

    protected static SSLContext getDefaultContext()
        throws EndpointSecurityException
    {
        SSLContext context = null;
        setup();

        try
        {
            // init with the default key and trust managers

            if (dftProvider == null)
            {
                context = SSLContext.getInstance("SSL");
            }

            else
            {
                context = SSLContext.getInstance("SSL", dftProvider);
            }

            context.init(null, null, null);
        }

        catch (Exception ex)
        {
            throw new EndpointSecurityException(
                i18n.getString(StringsProperties.ENDPOINTSECURITY_UNAVAILABLE));
        }

        return context;
    }

    protected static SSLContext getContext(File ks,
                                           char[] kp,
                                           File ts,
                                           char[] tp)
        throws FileNotFoundException, EndpointSecurityException
    {
        setup();

        // get key and trust managers from the given stores

        KeyManager[] keyManagers = getKeyManagers(ks, kp);
        TrustManager[] trustManagers = getTrustManagers(ts, tp);
        SSLContext context = null;

        try
        {
            // init key and trust managers

            if (dftProvider == null)
            {
                context = SSLContext.getInstance("SSL");
            }

            else
            {
                context = SSLContext.getInstance("SSL", dftProvider);
            }

            context.init(keyManagers, trustManagers, null);
        }

        catch (Exception ex)
        {
            throw new EndpointSecurityException(
                i18n.getString(StringsProperties.ENDPOINTSECURITY_UNAVAILABLE));
        }

        return context;
    }

    /**
     * Gets the key managers for the specified key-store file and password.
     *
     * @param  f               the key-store file
     * @param  pw              the key-store password
     * @return an array of key managers, or <code>null</code> if no file
     *         was given
     * @throws FileNotFoundException thrown if the noted key-store files
     *                         can't be either found or accessed
     * @throws EndpointSecurityException thrown if the initial cryptographic
     *                         store can't be accessed
     */
    private static KeyManager[] getKeyManagers(File f, char[] pw)
        throws FileNotFoundException, EndpointSecurityException
    {
        if (f == null)
        {
            return null;
        }

        setup();

        KeyManager[] keyManagers = null;
        KeyStore keystore = getKeyStore(f, pw);
        KeyManagerFactory factory = null;

        try
        {
            // get a key manager based upon the key store

            String algorithm = KeyManagerFactory.getDefaultAlgorithm();
            factory = KeyManagerFactory.getInstance(algorithm);
            factory.init(keystore, pw);
            keyManagers = factory.getKeyManagers();
        }

        catch (Exception ex)
        {
            if (ex instanceof FileNotFoundException)
            {
                throw ((FileNotFoundException)ex);
            }

            else if (ex instanceof EndpointSecurityException)
            {
                throw ((EndpointSecurityException)ex);
            }

            else
            {
                throw new EndpointSecurityException(
                    i18n.getString(StringsProperties.ENDPOINTSECURITY_UNAVAILABLE));
            }
        }

        return keyManagers;
    }

    /**
     * Gets the trust managers for the specified key-store file and password.
     *
     * @param  f               the key-store file
     * @param  pw              the key-store password
     * @return an array of trust managers, or <code>null</code> if no file
     *         was given
     * @throws FileNotFoundException thrown if the noted key-store files
     *                         can't be either found or accessed
     * @throws EndpointSecurityException thrown if the initial cryptographic
     *                         store can't be accessed
     */
    private static TrustManager[] getTrustManagers(File f, char[] pw)
        throws FileNotFoundException, EndpointSecurityException
    {
        if (f == null)
        {
            return null;
        }

        setup();

        TrustManager[] trustManagers = null;
        KeyStore keystore = getKeyStore(f, pw);
        TrustManagerFactory factory = null;

        try
        {
            String algorithm = TrustManagerFactory.getDefaultAlgorithm();
            factory = TrustManagerFactory.getInstance(algorithm);
            factory.init(keystore);
            trustManagers = factory.getTrustManagers();
        }

        catch (Exception ex)
        {
            if (ex instanceof FileNotFoundException)
            {
                throw ((FileNotFoundException)ex);
            }

            else if (ex instanceof EndpointSecurityException)
            {
                throw ((EndpointSecurityException)ex);
            }

            else
            {
                throw new EndpointSecurityException(
                    i18n.getString(StringsProperties.ENDPOINTSECURITY_UNAVAILABLE));
            }
        }

        return trustManagers;
    }

    /**
     * Check if keystore is valid and matches password.
     *
     * @param  f  is the key-store file
     * @param  pw is the key-store password
     * @return true if the key-store could be loaded
     */
    public static boolean checkKeyStore(File f, char[] pw)
    {
        try
        {
            getKeyStore(f, pw);
            return true;
        }

        catch (Throwable t)
        {
            return false;
        }
    }

    /**
     * Gets the key-store for the specified key-store file and password.
     *
     * @param  f               the key-store file
     * @param  pw              the key-store password
     * @return a key-store instance, loaded as either JKS or PKCS12
     * @throws FileNotFoundException thrown if the noted key-store files
     *                         can't be either found or accessed
     * @throws EndpointSecurityException thrown if the store can't be loaded
     *                         as any of the supported types
     */
    private static KeyStore getKeyStore(File f, char[] pw)
        throws EndpointSecurityException, FileNotFoundException
    {
        String[] types = {"JKS", "PKCS12"};

        setup();

        for (int i = 0; i < types.length; i++)
        {
            FileInputStream in = new FileInputStream(f);

            try
            {
                KeyStore ks = KeyStore.getInstance(types[i]);
                ks.load(in, pw);
                return ks;
            }

            catch (Exception ex)
            {
                // try the next type
            }

            finally
            {
                try
                {
                    in.close();
                }

                catch (IOException e)
                {
                    // ignore
                }
            }
        }

        throw new EndpointSecurityException(
            i18n.getString(StringsProperties.ENDPOINTSECURITY_CANTLOADKEYSTORE,
                new Object[]{f.getPath()}));
    }
}
