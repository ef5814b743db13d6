package com.dormelio.net;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.X509Certificate;

/**
 * The <code>AsyncEndpointSecurity</code> class provides similar functionality to
 * {@link EndpointSecurity} for asynchronous endpoints.
 */
public class AsyncEndpointSecurity extends AbstractEndpointSecurity
{
    /**
     * Static helper class; it is never instantiated.
     */
    private AsyncEndpointSecurity()
    {
    }

    /**
     * Only isAvailable reads this flag, and only on a 1.4 runtime. secureServer and secureClient
     * never consult it.
     */
    private static boolean enabled = true;

    /**
     * Globally enable or disable the security features of this class.
     */
    public static void setEnabled(boolean enable)
    {
        enabled = enable;
    }

    /**
     * Tells whether Endpoint security is enabled ({@code true}) or disabled
     * ({@code false}).  See {@link #setEnabled(boolean)}.
     */
    public static boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Tells whether secure operations are available.  This method throws no
     * exception, it reports an error by returning false.
     */
    public static boolean isAvailable()
    {
        // setup() runs first so createEngine is resolved before the version checks. Any failure,
        // including an Error, is reported as false.
        try
        {
            setup();
            // On 1.4 the flag alone decides. On 1.5 and later an engine factory method must have
            // been found. Other runtimes defer to the superclass.
            if (Platform.checkJavaVersion("1.4*"))
            {
                return enabled;
            }
            else
                if (Platform.checkJavaVersion("1.5+"))
                {
                    return createEngine != null;
                }
                else
                {
                    return AbstractEndpointSecurity.isAvailable();
                }
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    /**
     * A simple SSL handshake connection probe to check whether the
     * caller supports secure communication.  The bytes read are
     * "unread" so that, if the caller wishes to proceed, they must
     * still secure the endpoint with {@link #secureServer secureServer}.
     * <p>
     * While probing, the endpoint timeout is set to 2000 ms; the previous
     * timeout is restored when the probe completes.  A read failure is
     * reported as <code>false</code>.
     * </p>
     * <p>
     * The listener will be called once the probe is complete. Exceptions
     * from isSecureCallerComplete() are logged.
     * </p>
     */
    public static void isSecureCaller(AsyncEndpoint aep, AsyncSecurityListener asl)
    {
        // Returns at once; the result arrives only through asl.isSecureCallerComplete.
        SSLCheck check = new SSLCheck(aep, asl);
        check.execute();
    }

    /**
     * Secure a connection using the given keystore and truststore. If
     * aep is (or wraps) an instance of {@link ThreadedAsyncEndpoint}, then the
     * request is passed to {@link EndpointSecurity#secureServer(Endpoint,
     * File,char[],File,char[],boolean)}.
     *
     * @param aep The endpoint to secure
     * @param keystore A keystore containing the local sites private key.
     * @param keypass The password for the key in the keystore.
     * @param truststore The truststore containing the identities trusted by the
     *        local site.
     * @param trustpass The password for the truststore.
     * @param authClient Whether or not we authenticate the client
     * @param asl AsyncSecurityListener
     * @exception IOException I/O or protocol error
     * @exception EndpointSecurityException Miscellaneous security errors
     * @exception FileNotFoundException At least one keystore file was not found
     */
    public static AsyncEndpoint secureServer(AsyncEndpoint aep, File keystore,
        char[] keypass, File truststore, char[] trustpass,
        boolean authClient, AsyncSecurityListener asl)
        throws IOException, FileNotFoundException, EndpointSecurityException
    {
        // An endpoint that is already secure is refused, so SSL is never layered twice.
        if (aep.isSecure())
        {
            throw new EndpointSecurityException("Endpoint is already secure.");
        }
        // Unwrap any filter chain to reach the underlying endpoint. The filters stay in place
        // around it.
        AsyncEndpoint actual = aep;
        while (actual instanceof FilterAsyncEndpoint)
        {
            actual = ((FilterAsyncEndpoint)actual).real;
        }
        if (actual instanceof ThreadedAsyncEndpoint)
        {
            ThreadedAsyncEndpoint tae = (ThreadedAsyncEndpoint)actual;
            // Bytes unread on the asynchronous side, as by isSecureCaller, go back to the stream
            // the handshake reads.
            synchronized (tae)
            {
                if (tae.unreadBuf != null)
                {
                    ((PushbackInputStream)tae.istr).unread(tae.unreadBuf);
                    tae.unreadBuf = null;
                }
            }
            // The blocking handshake replaces the inner Endpoint and its streams in place. The
            // caller's outer wrapper is what gets returned.
            tae.ep = EndpointSecurity.secureServer(tae.ep, keystore, keypass, truststore,
                                                   trustpass, authClient);
            tae.istr = tae.ep.getInputStream();
            tae.ostr = tae.ep.getOutputStream();
            String alg = EndpointSecurity.getCipher(tae.ep);
            tae.secure = true;
            // The listener hears of the negotiated cipher only after secure has been set.
            new AsyncSecureRequest(aep, asl).dispatch(alg);
            return aep;
        }
        else
        {
            // Any other endpoint gets a new wrapper built around aep, with an engine from the
            // keystore context.
            Object context = getContext(keystore, keypass, truststore, trustpass);
            Object engine = getSSLEngine(context);
            return getServerEndpoint(aep, engine, authClient, asl);
        }
    }

    /**
     * Secure a connection to a (presumed) server.
     * If aep is an instance of ThreadedAsyncEndpoint, then the
     * request is passed to EndpointSecurity.secureClient.
     *
     * @param aep The endpoint to secure
     * @param asl AsyncSecurityListener
     * @exception IOException I/O or protocol error
     * @exception EndpointSecurityException Miscellaneous security errors
     */
    public static AsyncEndpoint secureClient(AsyncEndpoint aep, AsyncSecurityListener asl)
        throws IOException, EndpointSecurityException
    {
        if (aep.isSecure())
        {
            throw new EndpointSecurityException("Endpoint is already secure.");
        }
        // Unlike secureServer, only a ThreadedAsyncEndpoint passed directly takes this path. A
        // filtered one goes to the engine path.
        if (aep instanceof ThreadedAsyncEndpoint)
        {
            ThreadedAsyncEndpoint tae = (ThreadedAsyncEndpoint)aep;
            // The client handshake uses the name and port the endpoint originally called.
            tae.ep = EndpointSecurity.secureClient(tae.ep, tae.getCalledName(), tae.getCalledPort());
            tae.istr = tae.ep.getInputStream();
            tae.ostr = tae.ep.getOutputStream();
            String alg = EndpointSecurity.getCipher(tae.ep);
            tae.secure = true;
            new AsyncSecureRequest(aep, asl).dispatch(alg);
            return tae;
        }
        else
        {
            // No keystore is given here, so the engine comes from the default context.
            Object context = getDefaultContext();
            Object engine = getSSLEngine(context);
            return getClientEndpoint(aep, engine, asl);
        }
    }

    /**
     * Verify that the remote endpoint has been authenticated and that the
     * certificate matches the called name, optionally passing the certificate
     * information to a query object for verification.
     */
    public static void verifyDestination(AsyncEndpoint aep, String calledName,
        SSLTargetQuery query) throws EndpointSecurityException
    {
        // An unsecured endpoint returns without any check. Callers that require security must test
        // isSecure themselves.
        if (!aep.isSecure())
        {
            return;
        }
        if (aep instanceof ThreadedAsyncEndpoint)
        {
            ThreadedAsyncEndpoint tae = (ThreadedAsyncEndpoint)aep;
            EndpointSecurity.verifyDestination(tae.ep, calledName, query);
            return;
        }
        else
            if (!asyncSSLEndpointCls.isInstance(aep))
            {
                return;  // no authentication
            }
        X509Certificate[] chain;
        // A reflection failure and a null chain both raise the same exception, and the cause is
        // not kept.
        try
        {
            chain = (X509Certificate[])getAsyncCertChain.invoke(aep, emptyArgs);
            if (chain == null)
            {
                throw new EndpointSecurityException("Unable to get the "
                    + "certificate chain.");
            }
        }
        catch (Throwable t)
        {
            throw new EndpointSecurityException("Unable to get the " +
                "certificate chain.");
        }
        // The address, chain and name go to the inherited overload for the actual check.
        verifyDestination(aep.getInetAddress(), chain, calledName, query);
    }

    // -----------------------------------------------------------------------
    //  Internals
    // -----------------------------------------------------------------------

    private static Object getSSLEngine(Object factory)
        throws EndpointSecurityException
    {
        // createEngine is null when no engine factory was found. That case is reported as
        // unavailable before any reflective call.
        if (createEngine == null)
        {
            throw new EndpointSecurityException("AsyncEndpointSecurity is not available.");
        }
        else
        {
            try
            {
                return createEngine.invoke(factory, emptyArgs);
            }
            catch (IllegalAccessException iax)
            {
                throw new EndpointSecurityException("Unable to create ssl engine - "
                    + iax.getMessage());
            }
            catch (InvocationTargetException itx)
            {
                // Only the message of the exception thrown by the target is kept.
                throw new EndpointSecurityException(itx.getCause().getMessage());
            }
        }
    }

    private static AsyncEndpoint getClientEndpoint(AsyncEndpoint real,
        Object engine, AsyncSecurityListener asl) throws EndpointSecurityException
    {
        // The element order must match the parameters of the reflected constructor.
        Object[] args = new Object[] { real, engine, asl };
        try
        {
            return (AsyncEndpoint)clientAsyncSSLEndpoint.newInstance(args);
        }
        catch (InstantiationException ix)
        {
            throw new EndpointSecurityException(ix.getCause().getMessage());
        }
        catch (IllegalAccessException iax)
        {
            throw new EndpointSecurityException("Unable to create ssl endpoint - "
                + iax.getMessage());
        }
        catch (InvocationTargetException itx)
        {
            throw new EndpointSecurityException(itx.getCause().getMessage());
        }
    }

    private static AsyncEndpoint getServerEndpoint(AsyncEndpoint real, Object engine,
        boolean authClient,
        AsyncSecurityListener asl) throws EndpointSecurityException
    {
        // authClient is boxed because reflective construction takes objects. The element order
        // must match the constructor's parameters.
        Object[] args = new Object[] { real, engine, new Boolean(authClient), asl };
        try
        {
            return (AsyncEndpoint)serverAsyncSSLEndpoint.newInstance(args);
        }
        catch (InstantiationException ix)
        {
            throw new EndpointSecurityException(ix.getCause().getMessage());
        }
        catch (IllegalAccessException iax)
        {
            throw new EndpointSecurityException("Unable to create ssl endpoint - "
                + iax.getMessage());
        }
        catch (InvocationTargetException itx)
        {
            throw new EndpointSecurityException(itx.getCause().getMessage());
        }
    }

    //Helper class that supports the isSecureCaller() method.
    static class SSLCheck
        extends AsyncIOAdapter
    {
        /**
         * off counts bytes received so far and is where the next read lands; len is the space
         * left. off + len always equals buffer.length.
         */
        int off = 0;
        int len = 0;
        //These describe the current state of the signature matching:
        //    nActive is the number of matchers that are still viable
        //    signatures is the list of matchers - if there is an entry, the
        // bytes read so far match that signature.  If it is null, they
        // do not match that signature
        //
        AsyncEndpoint aep;
        /**
         * Each check gets a fresh outer array, because a failed matcher is dropped by nulling its
         * entry here. The shared signature rows are never changed.
         */
        int[][] signatures = new int[][]
        {
            AbstractEndpointSecurity.V2HANDSHAKE, AbstractEndpointSecurity.V3HANDSHAKE,
        };
        int nActive = signatures.length;
        AsyncSecurityListener asl;
        /**
         * The endpoint's timeout from before the probe, restored in report.
         */
        int timeout;
        int checking = 0;
        byte[] buffer;

        /**
         *  Create an instance of the callback
         */
        public SSLCheck(AsyncEndpoint aep, AsyncSecurityListener asl)
        {
            this.aep = aep;
            this.asl = asl;
            // The buffer is sized to the longest signature so every signature can be compared in
            // full.
            for (int i = 0, n = signatures.length; i < n; i++)
            {
                if (signatures[i].length > len)
                {
                    len = signatures[i].length;
                }
            }
            buffer = new byte[len];
        }

        /**
         * Process the completed read and keep reading while more data
         * is needed.
         */
        public void readComplete(AsyncIORequest req)
        {
            //Lets see what we got!
            int n;
            try
            {
                // Process this read, then keep reading while beginRead returns a positive count.
                // processRead returns false once report has run, which ends the loop.
                n = req.finishRequest();
                do
                {
                    if (!processRead(n))
                    {
                        return;
                    }
                }
                while ((n = aep.beginRead(buffer, off, len, this)) > 0);
            }
            catch (Throwable t)
            {
                // Any failure, including one from finishRequest, ends the probe as not secure.
                report(false);
            }
        }

        /**
         * Start the process
         */
        public void execute()
        {
            int n = 0;
            try
            {
                timeout = aep.getTimeout();
                // Each probe read is bounded to 2000 ms; report restores the saved value.
                aep.setTimeout(2000);
                do
                {
                    // A non-positive count ends this pass, and the probe continues only through
                    // readComplete. The 2000 ms timeout stays set until report.
                    if ((n = aep.beginRead(buffer, off, len, this)) <= 0)
                    {
                        return;
                    }
                }
                while (processRead(n));
            }
            catch (Throwable t)
            {
                //somethings wrong
                report(false);
            }
        }

        /**
         * Report success or failure back.  Note, we completely give up
         * reading the socket at this point.
         */
        private void report(boolean value)
        {
            // The timeout is restored and the bytes are unread before the listener runs, so it
            // sees the endpoint as it was before the probe.
            aep.setTimeout(timeout);
            // buffer[0..off) holds every byte read, matched or not, so none of them stays
            // consumed.
            aep.unread(buffer, 0, off);
            try
            {
                asl.isSecureCallerComplete(aep, value);
            }
            catch (Throwable t)
            {
                Debug.exception(this, "report", t, true);
            }
        }

        /**
         * Evaluate the read buffer and return true if we should continue.
         */
        private boolean processRead(int n)
        {
            // Each new byte at buffer[off] is compared with every still-active signature at the
            // same position.
            while (n > 0)
            {
                int c = buffer[off] & 0xff;
                for (int i = 0; i < signatures.length; i++)
                {
                    if (signatures[i] != null)
                    {
                        if (NetDebug.SSL_CALLER.show())
                        {
                            Debug.message(this, "processRead", "Checking signature " + i
                                + ": sig=" + signatures[i][off] + ", read=" + c);
                        }
                        if (!AbstractEndpointSecurity.checkSignature(c, signatures[i][off]))
                        {
                            if (NetDebug.SSL_CALLER.show())
                            {
                                Debug.message(this, "processRead", "Aborting signature " + i);
                            }
                            signatures[i] = null;
                            nActive--;
                            if (nActive == 0)
                            {
                                if (NetDebug.SSL_CALLER.show())
                                {
                                    Debug.message(this, "processRead",
                                        "No matching signature found.");
                                }
                                //No possible matchers, socket failed
                                len -= n;
                                // The rest of this read counts as consumed so that unread returns
                                // it. Example: a 4-byte read that loses the last matcher at its
                                // 2nd byte moves off by 1, then by 3, and all 4 bytes are unread.
                                off += n;
                                report(false);
                                return false;
                            }
                        }
                        else
                            //check for completion
                            if (off == signatures[i].length - 1)
                            {
                                if (NetDebug.SSL_CALLER.show())
                                {
                                    Debug.message(this, "processRead", "Matched signature " + i);
                                }
                                //socket matches a matcher
                                len -= n;
                                // A signature matches when its last byte does, and the first one
                                // to complete wins. The remaining bytes of the read are kept for
                                // unread, as on failure.
                                off += n;
                                report(true);
                                return false;
                            }
                    }
                    else
                        if (NetDebug.SSL_CALLER.show())
                        {
                            Debug.message(this, "processRead", "Skipping signature " + i);
                        }
                }
                //Only advance to next byte if continue after evaluating array fully
                n--;
                len--;
                off++;
            }
            return true;
        }
    }
}
