package com.dormelio.util.crypto;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Diffie-Hellman key agreement over the 2048-bit MODP group of RFC 3526.
 * Each side sends its challenge (its public value as fixed-width hex),
 * takes the peer's with {@link #setResponse}, and then both derive the same
 * key for a path: the SHA-256 of the shared secret and the path.
 */
public class DiffieHellman
{
    private static final BigInteger P = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD1"
            + "29024E088A67CC74020BBEA63B139B22514A08798E3404DD"
            + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245"
            + "E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3D"
            + "C2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
            + "83655D23DCA3AD961C62F356208552BB9ED529077096966D"
            + "670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
            + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9"
            + "DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
            + "15728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);

    private static final BigInteger G = BigInteger.valueOf(2);

    private static final SecureRandom random = new SecureRandom();

    private final BigInteger x = new BigInteger(256, random);

    private final String challenge;

    /* The shared secret, or null before a valid response. */
    private volatile byte[] secret;

    public DiffieHellman()
    {
        String y = G.modPow(x, P).toString(16);
        challenge = "0".repeat(getChallengeLength() - y.length()) + y;
    }

    /**
     * @return      The length of a key in bytes.
     */
    public static int getKeyLength()
    {
        return 32;
    }

    /**
     * @return      The length of a challenge in characters (and ASCII bytes).
     */
    public static int getChallengeLength()
    {
        return 512;
    }

    /**
     * @return      This side's challenge, for the peer.
     */
    public String getChallenge()
    {
        return challenge;
    }

    /**
     * Take the peer's challenge. A malformed one leaves no secret, so that
     * no key is accepted.
     *
     * @param       peerChallenge   The peer's challenge.
     */
    public void setResponse(String peerChallenge)
    {
        secret = null;
        try
        {
            BigInteger y = new BigInteger(peerChallenge.trim(), 16);
            if (y.compareTo(BigInteger.ONE) > 0 && y.compareTo(P.subtract(BigInteger.ONE)) < 0)
                secret = y.modPow(x, P).toByteArray();
        }
        catch (NumberFormatException e)
        {
        }
    }

    /**
     * @param       path    The path the key is for.
     * @return      The key for a path, {@link #getKeyLength()} bytes.
     */
    public byte[] getKey(String path)
    {
        return key(secret, path);
    }

    /**
     * @param       key     A key from the peer.
     * @param       path    The path the key is for.
     * @return      True if the peer made the key for this path with this side's challenge.
     */
    public boolean checkKey(byte[] key, String path)
    {
        byte[] s = secret;
        return s != null && MessageDigest.isEqual(key, key(s, path));
    }

    private static byte[] key(byte[] s, String path)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            if (s != null)
                md.update(s);
            return md.digest(path.getBytes(StandardCharsets.US_ASCII));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
