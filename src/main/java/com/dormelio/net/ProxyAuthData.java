package com.dormelio.net;

/**
 * Provides authentication data for proxy startup.
 *
 */
public class ProxyAuthData implements Cloneable {

    /**
     * Scheme and realm are fixed at construction. User and password stay null until setAuthData()
     * is called.
     */
    private String scheme;
    private String realm;
    private String user;
    private String pass;
 
    /**
     * Creates an instance of the ProxyAuthData class.
     *
     * @param	aScheme		the scheme used to access the proxy
     * @param	aRealm		the realm to be accessed
     */
    public ProxyAuthData(String aScheme, String aRealm) {
        // Neither value is checked here. hashCode(), equals() and getKey() dereference or print
        // them, so both should be non-null.
        this.scheme = aScheme;
        this.realm = aRealm;
        this.user = null;  // Mark that it hasn't been set up yet
        this.pass = null;
    }

    /**
     * Gets the authentication scheme used for this instance.
     *
     * @return	the scheme used for authentication
     */
    public String getScheme() {
        return this.scheme;
    }

    /**
     * Gets the authentication realm used for this instance.
     *
     * @return	the realm used for authentication
     */
    public String getRealm() {
        return this.realm;
    }

    /**
     * Fetches the user name.
     *
     * @return	current user name
     */
    public String getUser() {
        return this.user;
    }

    /**
     * Fetches the password.
     *
     * @return	current password
     */
    public String getPass() {
        return this.pass;
    }

    /**
     * Sets the authentication data.
     *
     * @param	aUser		the user name
     * @param	aPass		the user's password
     */
    public void setAuthData(String aUser, String aPass) {
        this.user = aUser;
        this.pass = aPass;
    }

    /**
     * Gets a key name that identifies this set of information. This is simply
     * a composite of the scheme and realm to be accessed.
     *
     * @return     composite scheme + ',' + realm
     */
    public String getKey() {
        // For example, scheme "Basic" and realm "proxy" give the key "Basic,proxy".
        return this.scheme + "," + this.realm;
    }

    /**
     * Gets a hash code for this class. This makes it possible to use the data
     * as a value in a hash-based container.
     *
     * @return	the implementation-defined hash code
     */
    public int hashCode() {
        // The scheme is left out of the hash. That is consistent with equals(), which still tells
        // schemes apart. The hash changes when setAuthData() is called, so do not change an
        // instance while it sits in a hash-based container.
        return this.realm.hashCode()
                ^ (this.user == null ? 0 : this.user.hashCode())
                ^ (this.pass == null ? 0 : this.pass.hashCode());
    }

    /**
     * Compares the value of two ProxyAuthData classes. Class equality includes
     * the current realm, user name, password, and authentication scheme.
     *
     * @param	o	the object to compare with
     * @return	<bold>true</bold> if both classes describe the same realm, user,
     *          password, and scheme
     */
    public boolean equals(Object o) {
        if (o instanceof ProxyAuthData) {
            ProxyAuthData other = (ProxyAuthData) o;

            if (this.scheme.equals(other.scheme)
                    && this.realm.equals(other.realm)) {
                // With no user the passwords are not compared. With a user set, the password must
                // be non-null or this throws NullPointerException.
                if (this.user == null) {
                    return other.user == null;
                } else {
                    return this.user.equals(other.user)
                            && this.pass.equals(other.pass);
                }
            }
        }

        return false;
    }

    /**
     * Clones this object. This makes it possible to use instances as return
     * values.
     *
     * @return	a copy of this class
     */
    public Object clone() {
        try {
            // The fields are immutable Strings, so this shallow copy is independent: setAuthData()
            // on the copy leaves the original unchanged. Because the class is Cloneable, the catch
            // is never reached.
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }
}
