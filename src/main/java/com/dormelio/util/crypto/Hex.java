package com.dormelio.util.crypto;

import java.util.HexFormat;

/**
 * Hex dumps of byte arrays.
 */
public final class Hex
{
    private Hex()
    {
    }

    /**
     * @param       buf     The data.
     * @param       off     The offset of the first byte.
     * @param       len     The number of bytes.
     * @return      The bytes as space-separated two-digit hex, or "" if there are none.
     */
    public static String toString(byte[] buf, int off, int len)
    {
        return len <= 0 ? "" : HexFormat.ofDelimiter(" ").formatHex(buf, off, off + len);
    }
}
