package com.dormelio.net.httpCommon;

import com.dormelio.net.ProxyAuthData;
import com.dormelio.net.ProxyAuthDataStore;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * This class implements the Digest authentication scheme.
 */
public class DigestProxyAuthScheme implements ProxyAuthScheme, AuthenticateHandler
{
    /**
     * The constant value to identify a non-supported quality of protection.
     */
    private static final byte QOP_INVALID = -1;

    /**
     * The constant value to identify NO quality of protection.
     */
    private static final byte QOP_NONE = (byte) 0;

    /**
     * The constant value to identify AUTH quality of protection.
     */
    private static final byte QOP_AUTH = (byte) 1;

    /**
     * The realm of the digest authentication method set up by the
     * <tt>setArgs</tt> method.
     */
    private String realm = null;

    /**
     * The algorithm to be used in authentication.
     */
    private String algorithm = null;

    /**
     * The authentication string.
     */
    private String auth = null;

    /**
     * The object that contains user/password data.
     */
    private ProxyAuthData authData = null;

    /**
     * The value of the nonce string supplied by the server.
     */
    private String nonce = null;

    /**
     * The value of the opaque string.
     */
    private String opaque = null;

    /**
     * The quality of protection.
     */
    private byte qop = QOP_INVALID;

    /**
     * The last nonce used.
     */
    private String lastNonce = null;

    /**
     * The nonce count for explicitly sending nonce counts.
     */
    private int lastNonceCount = 0;

    /**
     * The MessageDigest object that is called to calculate MD5.
     */
    private MessageDigest md5 = null;

    /** Random number generator for generating cnonce values. */
    private Random rnd = new SecureRandom();

    /**
     * This starts true, so a disconnect is reported as required until a response has been checked.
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
    public boolean setArgs(HashMap args)
    {
        // The digest object is created once and reused. Without MD5 support, every challenge is
        // rejected.
        if (md5 == null)
        {
            try
            {
                md5 = MessageDigest.getInstance("MD5");
            }
            catch (NoSuchAlgorithmException ex)
            {
                return false;
            }
        }

        String chkRealm = (String)args.get("realm");
        String chkAlgorithm = (String)args.get("algorithm");
        String chkNonce = (String)args.get("nonce");
        String chkOpaque = (String)args.get("opaque");
        byte chkQop = QOP_INVALID;
        String qopValue;
        StringTokenizer t;

        if (chkAlgorithm == null)
        {
            chkAlgorithm = "MD5"; // Default if not present.
        }

        // Any other algorithm rejects the whole challenge.
        if (!(chkAlgorithm.equals("MD5") || chkAlgorithm.equals("MD5-sess")))
        {
            return false;
        }

        if ((qopValue = (String)args.get("qop")) != null)
        {
            // Options are split on commas only and compared exactly, so a token with surrounding
            // spaces does not match "auth".
            t = new StringTokenizer(qopValue, ",");

            while (t.hasMoreTokens())
            {
                String option = t.nextToken();

                if (option.equals("auth"))
                {
                    chkQop = QOP_AUTH;
                    break;
                }
            }
        }
        else if (chkAlgorithm.equals("MD5"))
        {
            // Without a qop list, only plain MD5 is accepted; MD5-sess stays invalid and is
            // rejected.
            chkQop = QOP_NONE;
        }

        if (chkQop == QOP_INVALID)
        {
            return false;
        }

        // Everything was completely parsed with no errors.
        realm = chkRealm;
        // Fields change only after every check has passed, so a rejected challenge leaves the
        // previous settings intact.
        algorithm = chkAlgorithm;
        nonce = chkNonce;
        opaque = chkOpaque;
        qop = chkQop;
        return true;
    }

    /**
     * Returns the strength of the authentication scheme.
     *
     * @return      The strength of the authentication scheme.
     */
    public int getStrength ()
    {
        return 20;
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
     *
     * @throws      IOException Error occurred while getting authentication.
     */
    public boolean checkResponse (NetHttpResponse resp) throws IOException
    {
        switch (resp.getCode())
        {

        case 204:
        case 200:
            String hdr =
                resp.getHeader("proxy-authentication-info");

            if (hdr != null)
            {
                HashMap args = HttpHeaderParser.parseArgList(hdr);

                // A nextnonce replaces the nonce, and getNC then restarts the count at 1 for it.
                if (args.containsKey("nextnonce"))
                {
                    this.nonce = (String)args.get("nextnonce");
                }
            }

            this.disconnect = false;
            break;

        case 407:
            // Passing this object as the handler lets scheme() load the new challenge arguments.
            // scheme() voids the credentials itself unless the challenge is stale. setArgs stores
            // a new nonce object only when it takes a challenge, so the same object means that no
            // digest challenge was taken and the credentials failed.
            String oldNonce = this.nonce;
            HttpHeaderParser.parseAuth(resp, this);

            if ((this.authData != null) && (this.nonce == oldNonce))
            {
                ProxyAuthDataStore.voidAuthData(this.authData);
                this.authData = null;
            }

            this.disconnect = true;
            this.auth = null;
            return true;

        default:
            this.disconnect = false;
            break;
        }

        return false;
    }

    /**
     * Constructs a string representing authentication method to be outputted.
     *
     * @param       req     The request to be set with authentication.
     *
     * @throws      IOException Error occured while getting authentication.
     */
    public void authenticate (NetHttpRequest req) throws IOException
    {
        // Credentials are fetched once and kept. The header is rebuilt on every call because nc
        // and cnonce change each time.
        if (this.authData == null)
        {
            // Cache the user/password data.

            this.authData =
                ProxyAuthDataStore.getAuthData("basic", this.realm);
        }

        this.auth = getDigestAuth(req);

        // Set the authentication header.

        req.setHeader("Proxy-Authorization", this.auth);
    }

    public boolean disconnectRequired ()
    {
        return this.disconnect;
    }

    private String getDigestAuth(NetHttpRequest req)
        throws IOException
    {
        StringBuffer authHdr = new StringBuffer("Digest ");
        // This is 64 random bits as lower-case hex. Leading zeros are dropped, so it may be
        // shorter than 16 digits.
        String cnonce = new BigInteger(64, rnd).toString(16);
        String user = authData.getUser();
        String pass = authData.getPass();

        // Set up the wanted information for authentication.

        authHdr.append("username=\"");
        authHdr.append(user);
        authHdr.append("\",realm=\"");
        authHdr.append(realm);
        authHdr.append("\",nonce=\"");
        authHdr.append(nonce);
        authHdr.append("\",uri=\"");
        authHdr.append(req.getURI());
        authHdr.append("\"");

        if (opaque != null)
        {
            authHdr.append(",opaque=\"");
            authHdr.append(opaque);
            authHdr.append("\"");
        }

        // getNC is called even without qop, so the count for this nonce advances with every header
        // built.
        String nc = this.getNC(this.nonce);

        if (qop == QOP_AUTH)
        {
            authHdr.append(",qop=\"auth\",nc=");
            authHdr.append(nc);
            authHdr.append(",cnonce=\"");
            authHdr.append(cnonce);
            authHdr.append("\"");
        }

        // The request digest.

        String A1 = user + ":" + realm + ":" + pass;
        if (algorithm.equals("MD5-sess"))
        {
            // For MD5-sess, A1 becomes H(user:realm:pass):nonce:cnonce, tying it to this cnonce.
            A1 = H(A1) + ":" + this.nonce + ":" + cnonce;
        }

        // A2 is method:uri, using the command name indexed by the request's method number.
        String A2 = NetHttpRequest.COMMANDS[req.getMethod()] +
                    ":" + req.getURI();
        String HA1 = H(A1);
        String HA2 = H(A2);

        String digest;

        if (qop == QOP_AUTH)
        {
            // With qop=auth the digest is KD(HA1, nonce:nc:cnonce:auth:HA2); otherwise it is
            // KD(HA1, nonce:HA2).
            digest = KD(HA1, this.nonce + ":" + nc + ":" +
                        cnonce + ":auth:" + HA2);
        }
        else
        {
            digest = KD(HA1, this.nonce + ":" + HA2);
        }

        // Add the digest and return.

        authHdr.append(",response=\"");
        authHdr.append(digest);
        authHdr.append("\"");

        return authHdr.toString ();
    }

    /**
     * Calculates the hex-encoded MD5 hash of a string.
     *
     * @param       arg     The string to be hashed.
     *
     * @return      The MD5 hash as a hex string.
     */
    private String H (String arg)
    {
        // The digest object is shared by every call, so it must start empty each time.
        this.md5.reset();
        byte[] inBytes;

        try
        {
            inBytes = arg.getBytes("ASCII7");
        }
        catch (UnsupportedEncodingException ex)
        {
            inBytes = arg.getBytes();
        }

        byte[] outBytes = md5.digest(inBytes);
        StringBuffer outBuf = new StringBuffer(32);

        for (int i = 0; i < outBytes.length; i++)
        {
            byte b = outBytes[i];
            // Masking after the shift undoes sign extension; for example, byte 0xA7 gives 'a' then
            // '7'. The 16 MD5 bytes yield 32 lower-case hex digits.
            outBuf.append(Character.forDigit((b >> 4) & 0xf, 16));
            outBuf.append(Character.forDigit(b & 0xf, 16));
        }

        return outBuf.toString();
    }

    /**
     * Calculates a KD value in Digest.
     *
     * @param       secret      The hashed A1 value.
     * @param       data        The nonce:HA2 or nonce:nc:cnonce:qop:HA2 string.
     *
     * @return      The MD5 hash of the secret and data.
     */
    private String KD (String secret, String data)
    {
        return this.H (secret + ":" + data);
    }

    /**
     * Calculates the nonce count (NC) for the auth string.
     *
     * @param       nonce   The nonce used.
     *
     * @return      The nonce count for the nonce used.
     */
    private String getNC (String nonce)
    {
        StringBuffer nc = new StringBuffer (8);

        // A repeated nonce increments the count, while a different one restarts it at 1.
        if (nonce.equals(this.lastNonce))
        {
            this.lastNonceCount++;
        }
        else
        {
            this.lastNonceCount = 1;
        }

        this.lastNonce = nonce;

        // The count is written as eight hex digits, most significant first. A count of 1 gives
        // "00000001" and 26 gives "0000001a".
        for (int i = 7; i >= 0; i--)
        {
            int digit = (this.lastNonceCount >> (4 * i)) & 0xf;

            nc.append(Character.forDigit(digit, 16));
        }

        return nc.toString ();
    }

    /**
     * Examines a scheme setup to find whether this is the method that
     * matches the current header item.
     *
     * @param       name        The name of the authentication scheme.
     * @param       args        The argument list for the authentication
     *                          scheme.
     *
     * @return      <tt>true</tt> to continue processing;
     *              <tt>false</tt> if we found the scheme to use.
     */
    public boolean scheme(String name, HashMap args)
    {
        // The name is compared exactly with lower-case "digest". Returning true lets the caller
        // try the next scheme.
        if (!name.equals("digest"))
        {
            return true;
        }

        // Rejected arguments also pass on to the next scheme, and earlier settings stay in place.
        if (!setArgs(args))
        {
            return true;
        }

        // If it's stale, then we don't need to re-read
        // the user name and password.

        String stale = (String)args.get("stale");

        // A missing stale flag counts as false, so the stored credentials are voided and requested
        // again.
        if ((stale == null || stale.equalsIgnoreCase("false")) &&
            this.authData != null)
        {
            ProxyAuthDataStore.voidAuthData(this.authData);
            this.authData = null;
        }

        // This is the winner of the authentication schemes.

        return false;
    }
}
