package com.dormelio.net.httpCommon;

import com.dormelio.net.ProxyAuthData;
import com.dormelio.net.ProxyAuthDataStore;
import com.dormelio.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * This class implements the Basic authentication scheme.
 */
public class BasicProxyAuthScheme implements ProxyAuthScheme
{
    /**
     * The realm of the basic authentication method set up by the
     * <tt>setArgs</tt> method.
     */
    private String realm = null;

    /**
     * The authentication string.
     */
    private String auth;

    /**
     * These are the credentials the cached auth string was built from, kept so a 407 can void
     * them.
     */
    private ProxyAuthData authData = null;

    /**
     * This starts true, so a disconnect is reported as required until a non-407 response has been
     * checked.
     */
    private boolean disconnect = true;

    /**
     * Set the parameters that are used to authenticate.
     *
     * @param       args        The argument list from the Authenticate
     *                          header line.
     *
     * @return      <tt>true</tt> if the authentication scheme successfully
     *              set the arguments; <tt>false</tt> otherwise.
     */
    public boolean setArgs (HashMap args)
    {
        // A challenge without a realm is rejected.
        this.realm = (String)args.get("realm");

        if (this.realm == null)
        {
            return false;
        }

        return true;
    }

    /**
     * Returns the strength of the authentication scheme.
     */
    public int getStrength ()
    {
        // This is a fixed strength, lower than the digest scheme's 20.
        return 5;
    }

    /**
     * Checks the response to a request to see whether it is
     * appropriate to send another authentication request.  This is used
     * by HTTP authentication methods to check the results of an HTTP
     * transaction.
     *
     * @param       resp        The response to be inspected.
     *
     * @return      <tt>true</tt> if the complete request message should
     *              be regenerated and sent to the server again,
     *              <tt>false</tt> if the response is acceptable.
     */
    public boolean checkResponse (NetHttpResponse resp)
    {
        switch (resp.getCode())
        {
        // The proxy refused the credentials. They are voided, a reconnect is forced, and the
        // cached string is dropped so authenticate fetches fresh ones for the resend.
        case 407:
            if (this.authData != null)
            {
                ProxyAuthDataStore.voidAuthData(this.authData);
                this.disconnect = true;
                this.authData = null;
            }

            this.auth = null;
            return true;

        default:
            // Any other code keeps the connection and needs no resend.
            this.disconnect = false;
            return false;
        }
    }

    /**
     * Constructs a string representing authentication method to be outputted.
     *
     * @param       req     The request to be set with authentication.
     *
     * @throws      IOException Error occurred while getting authentication.
     */
    public void authenticate (NetHttpRequest req) throws IOException
    {
        // The header value is built once and reused for every request until a 407 clears it.
        if (this.auth == null)
        {
            // Cache the authentication string.

            this.authData =
                ProxyAuthDataStore.getAuthData("basic", this.realm);
            this.auth = getBasicAuth(this.authData.getUser(),
                                this.authData.getPass());
        }

        // Set the authentication header.

        req.setHeader("Proxy-Authorization", this.auth);
    }

    public boolean disconnectRequired ()
    {
        return this.disconnect;
    }

    /**
     * For example, user "a" and pass "b" give "a:b", which is sent as "Basic YTpi".
     */
    public static String getBasicAuth(String user, String pass)
    {
        String userPass = user + ":" + pass;
        StringBuffer auth = new StringBuffer("Basic ");
        byte[] bytes;

        try
        {
            bytes = userPass.getBytes("ASCII7");
        }
        catch (UnsupportedEncodingException ex)
        {
            bytes = userPass.getBytes();
        }

        Base64.encode(bytes, auth);
        return auth.toString();
    }
}
