package com.dormelio.net;

import com.dormelio.util.I18n;

import java.io.IOException;
import java.util.HashMap;

/**
 * Handles storing and retrieving user authentication credentials required by
 * proxies. Credentials are cached per scheme and realm. When no credentials
 * are cached, the installed {@link ProxyAuthDataProvider} is asked once, and
 * other threads requesting the same scheme and realm wait for the result.
 */
public class ProxyAuthDataStore {

    /**
     * The provider is read and written without a lock.
     */
    private static ProxyAuthDataProvider provider = null;
    /**
     * map caches finished credentials by key. pending holds one WaitInfo per key whose provider
     * call is in progress. Both maps are guarded by map's monitor.
     */
    private static HashMap map = new HashMap();
    private static HashMap pending = new HashMap();
    private static I18n i18n = new I18n(ProxyAuthDataStore.class);

    /**
     * Created by the first requester for a key. It sets data and then done; waiters block on this
     * object's monitor until done is true.
     */
    static class WaitInfo {

        private boolean done = false;
        private ProxyAuthData data = null;

        public WaitInfo() {
        }

        public boolean isDone() {
            return done;
        }

        void setDone(boolean isDone) {
            this.done = isDone;
        }

        public ProxyAuthData getData() {
            return data;
        }
    }

    // PRIVATE CONSTRUCTOR PREVENTS INSTANTIATION
    private ProxyAuthDataStore() {
    }

    /**
     * Sets a class used to retrieve authentication credentials. If there was a
     * provider originally installed, it is replaced.
     *
     * @param   src      the provider interface implementation
     */
    public static void setProvider(ProxyAuthDataProvider src) {
        provider = src;
    }

    /**
     * Gets the provider currently installed into the manager.
     *
     * @return      the provider or <code>null</code> if none is installed
     */
    public static ProxyAuthDataProvider getProvider() {
        return provider;
    }

    /**
     * Gets the user credentials for the particular proxy connection to be made.
     * This blocks until the provider has answered.
     *
     * @param    scheme the authentication scheme used to access
     *           the proxy
     * @param   realm      the realm to be accessed
     * @return the user/password for the request
     * @exception IOException if there is no provider, the wait was
     *            interrupted or the request was cancelled
     */
    public static ProxyAuthData getAuthData(String scheme, String realm)
            throws IOException {
        ProxyAuthData data = null;
        WaitInfo info = null;
        boolean query = false;
        String key = null;

        /*
         * Only hold the lock as long as it takes to check and update the maps.
         */

        synchronized (map) {
            data = new ProxyAuthData(scheme, realm);
            key = data.getKey();

            // A cache hit returns the stored instance itself, whereas a fresh answer below returns
            // a clone.
            if (map.containsKey(key)) {
                return (ProxyAuthData) map.get(key);
            } else if (pending.containsKey(key)) {
                info = (WaitInfo) pending.get(key);
                query = false;
            } else {
                info = new WaitInfo();

                pending.put(key, info);
                query = true;
            }
        }

        // Throw an exception if there is no provider to answer the request.

        if (provider == null) {
            // The first requester removes its pending entry and wakes any waiters, so that nobody
            // blocks forever on a key that will never be answered.
            if (query) {
                synchronized (map) {
                    pending.remove(key);
                }

                synchronized (info) {
                    info.done = true;
                    info.notifyAll();
                }
            }

            throw new IOException(
                    i18n.getString(StringsProperties.PROXYAUTHDATASTORE_NOPROVIDER));
        }

        /*
         * The first requester asks the provider; all others wait for it
         * to finish.
         */

        if (query) {
            // The provider is called outside the lock, so a slow prompt does not block requests
            // for other keys. Only the thread that created the pending entry calls it.
            boolean ok = false;
            try {
                ok = provider.getProxyAuthData(data);
            } finally {
                // On refusal, or an error thrown by the provider, data stays null. Nothing is
                // cached, every waiter gets the cancelled error, and the next request asks the
                // provider again.
                if (ok) {
                    info.data = data;
                }

                // The result is cached and the pending entry removed under one lock, so a new
                // request always finds one of the two.
                synchronized (map) {
                    if (info.getData() != null) {
                        map.put(key, info.getData());
                    }

                    pending.remove(key);
                }

                synchronized (info) {
                    info.done = true;
                    info.notifyAll();
                }
            }
        } else {
            synchronized (info) {
                // The loop guards against spurious wakeups. An interrupt ends the wait with an
                // IOException.
                while (!info.isDone()) {
                    try {
                        info.wait();
                    } catch (InterruptedException ex) {
                        throw new IOException(i18n.getString(
                                StringsProperties.PROXYAUTHDATASTORE_INTERRUPTED));
                    }
                }
            }
        }

        if (info.data == null) {
            throw new IOException(i18n.getString(
                    StringsProperties.PROXYAUTHDATASTORE_CANCELLED));
        }

        // Each caller gets its own copy of freshly supplied credentials.
        return (ProxyAuthData) info.data.clone();
    }

    /**
     * Removes the cached credentials for the data's scheme and realm if they
     * are equal to the given data, so that the next request asks the provider
     * again.
     *
     * @param data  the credentials to invalidate
     */
    public static void voidAuthData(ProxyAuthData data) {
        ProxyAuthData curr;

        synchronized (map) {
            curr = (ProxyAuthData) map.get(data.getKey());

            // The entry is removed only if it still equals the given data, so voiding stale
            // credentials cannot discard newer ones that another thread already stored.
            if ((curr != null) && curr.equals(data)) {
                map.remove(data.getKey());
            }
        }
    }
}
