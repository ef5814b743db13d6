package com.dormelio.net;

import com.dormelio.platform.Platform;

import java.util.HashMap;

/**
 * AsyncEndpointCaller provides access to an AsyncEndpoint.  If the
 * SelectorAsyncEndpoint class can be loaded and the NIO Async IO option is
 * not disabled, it is used, or else a ThreadedAsyncEndpoint is used.
 * Several factory methods that return endpoints connected to various
 * destinations are available.
 */
public class AsyncEndpointCaller
{
//------------------------------------------------------------------------
// Running variables
//------------------------------------------------------------------------

    /** Holds the tunnel handlers. */
    private static HashMap methods = new HashMap();

    /** Holds the default tunneling options. */
    private static HashMap defaultOptions = new HashMap();

    private static Class asyncEndpointClass = null;

//------------------------------------------------------------------------
// Factory Methods
//------------------------------------------------------------------------

    /**
     * Returns a direct (untunneled) connection.
     *
     * @return a AsyncEndpoint which will connect directly.
     */
    public static AsyncEndpoint getDirect()
    {
        return (getEndpoint());
    }

    /**
     * Returns a tunneled connection.  The options used are the default
     * options.  proxyHost and proxyPort are where the tunneling proxy
     * resides.
     *
     * @param  method    method of tunneling
     * @param  proxyHost host of the tunneling proxy
     * @param  proxyPort port of the tunneling proxy
     * @return a AsyncEndpoint which will tunnel, or null if the method is
     *         not available
     */
    public static AsyncEndpoint getTunnel(String method, String proxyHost, int proxyPort)
    {
        return (getTunnel(method, null, proxyHost, proxyPort));
    }

    /**
     * Returns a tunneled connection.  proxyHost and proxyPort represent where
     * the tunneling proxy resides.
     *
     * @param  method    method of tunneling
     * @param  options   tunnel options as required by the particular method
     * @param  proxyHost host of the tunneling proxy
     * @param  proxyPort port of the tunneling proxy
     * @return a AsyncEndpoint which will tunnel, or null if the method is
     *         not available
     */
    public static AsyncEndpoint getTunnel(String method, String options,
                                          String proxyHost, int proxyPort)
    {
        AsyncTunnelImpl impl = getTunnelImpl(method);
        return ((impl == null) ? null
            : impl.getEndpoint(proxyHost, proxyPort, getOptions(method, options)));
    }

    /**
     * Indicates if a tunneling method is available.
     *
     * @param  method method to check for
     * @return true if the method is available
     */
    public static boolean isTunnelMethodAvailable(String method)
    {
        return (getTunnelImpl(method) != null);
    }

//------------------------------------------------------------------------
// Miscellaneous support
//------------------------------------------------------------------------

    /**
     * Dynamically load tunneling classes if not already cached.  Will return
     * null if the method is unknown or the class can't be loaded.
     *
     * @param  method method of tunneling
     * @return the tunneling implementation class (or null)
     */
    private static AsyncTunnelImpl getTunnelImpl(String method)
    {
        method = method.substring(0, 1).toUpperCase()
            + method.substring(1).toLowerCase();
        if (methods.containsKey(method))
        {
            return ((AsyncTunnelImpl)methods.get(method));
        }

        String className = "com.dormelio.net." + method.toLowerCase() +
            "." + method + "AsyncTunnelImpl";
        AsyncTunnelImpl impl = null;

        try
        {
            Class cls = Class.forName(className);
            impl = (AsyncTunnelImpl)cls.newInstance();
        }
        catch (Exception ex)
        {
            impl = null;
        }

        methods.put(method, impl);

        return (impl);
    }

    /**
     * Provide default options when none are specified in a getTunnel() call.
     *
     * @param  method  method
     * @param  options options
     * @return the options as a hash map, or the default options if options is
     *         <code>null</code>
     */
    private static HashMap getOptions(String method, String options)
    {
        if (options == null)
        {
            return ((HashMap)defaultOptions.get(method.toLowerCase()));
        }
        return (EndpointCaller.parseOptions(options));
    }

    /**
     * Sets default options for future calls if none were specified.
     *
     * @param  method  method type
     * @param  options the new options
     */
    public static void setDefaultOptions(String method, String options)
    {
        HashMap opts = EndpointCaller.parseOptions(options);
        defaultOptions.put(method.toLowerCase(), opts);
    }

    /**
     * Sets the proxy authentication data source.
     *
     * @param  src the new source
     */
    public static void setProxyAuthDataSource(ProxyAuthDataProvider src)
    {
        ProxyAuthDataStore.setProvider(src);
    }

    /**
     * Method to instantiate an endpoint.  Used to determine the appropriate
     * implementation based upon the JVM version and success in loading
     * helper classes.
     */
    private static AsyncEndpoint getEndpoint()
    {
        if (is14 && AsyncEndpointSecurity.isEnabled())
        {
            return (new ThreadedAsyncEndpoint());
        }

        else
        {
            try
            {
                return ((AsyncEndpoint)asyncEndpointClass.newInstance());
            }
            catch (Throwable t)
            {
                return (new ThreadedAsyncEndpoint());
            }
        }
    }

//------------------------------------------------------------------------
// Static Initialization
//------------------------------------------------------------------------

    /** Flags whether the Java version matches "1.4*". */
    private static boolean is14 = Platform.checkJavaVersion("1.4*");

    static
    {

        try
        {
            // Try to load the SelectorAsyncEndpoint class and instantiate
            // an instance of it.

            if (NetDebug.ASYNC_NO_NIO.isEnabled())
            {
                throw new RuntimeException("NIO Async IO disabled");
            }

            Class c = Class.forName("com.dormelio.net.nio.SelectorAsyncEndpoint");
            c.newInstance();
            asyncEndpointClass = c;
        }

        catch (Throwable t)
        {
            if (NetDebug.ASYNC_NO_THREAD.isEnabled())
            {
                throw new RuntimeException("Thread Async IO disabled");
            }

            asyncEndpointClass = ThreadedAsyncEndpoint.class;
        }
    }
}
