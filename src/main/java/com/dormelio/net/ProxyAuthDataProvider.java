package com.dormelio.net;

/**
 * Locates authentication data for proxy connections. The provider is called
 * by {@link ProxyAuthDataStore} once per authentication
 * {@link ProxyAuthData#getKey() key} while other threads asking for the same
 * key wait for the result.
 * @see ProxyAuthData
 */
public interface ProxyAuthDataProvider {
    /**
     * Gets the user credentials for the particular proxy connection to be made.
     *
     * @param   data    the class documenting the proxy and requiring the
     *                  user information
     * @return <code>true</code> if the credentials were provided,
     *         <code>false</code> otherwise
     */
    public boolean getProxyAuthData(ProxyAuthData data);
}
