package com.dormelio.util;

/**
 * Base64 encoding (RFC 4648, no line breaks).
 */
public final class Base64
{
    private Base64()
    {
    }

    /**
     * Append the Base64 encoding of some data to a buffer.
     *
     * @param       data    The data.
     * @param       out     The buffer.
     */
    public static void encode(byte[] data, StringBuffer out)
    {
        out.append(java.util.Base64.getEncoder().encodeToString(data));
    }
}
