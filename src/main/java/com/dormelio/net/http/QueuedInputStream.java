package com.dormelio.net.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * <code>QueuedInputStream</code> is an input stream implementation based on
 * a {@link CircularBuffer}.
 *
 * @see         CircularBuffer
 */
public class QueuedInputStream extends InputStream
{
    /**
     * The data buffer being read by this input stream.
     */
    private CircularBuffer buf;

    /**
     * Create an input stream bound to a provided queue.
     *
     * @param       buffer  The data buffer for the input stream.
     */
    public QueuedInputStream(CircularBuffer buffer)
    {
        // The buffer reference is stored as given, so this stream and any other holder of the
        // buffer read from the same object.
        buf = buffer;
    }

    /**
     * Read a single byte from the buffer.
     *
     * @return      The next byte of data from the buffer.
     *
     * @exception   IOException Thrown if the buffer read fails.
     */
    public int read() throws IOException
    {
        // Returns exactly what the buffer's read yields, so end of data and waiting follow the
        // buffer's rules.
        return buf.read();
    }

    /**
     * Read a chunk of data from the buffer.  The <code>len</code> argument
     * specifies the maximum number of bytes to be transferred.  The actual
     * number of bytes transferred to the <code>data</code> array at offset
     * <code>off</code> may be less than that.
     *
     * @param       data    The array to hold read data.
     * @param       off     The offset into the data array to start storing
     *                      the read data.
     * @param       len     The maximum number of bytes to transfer.
     *
     * @exception   IOException Thrown if the buffer read fails.
     */
    public int read(byte[] data, int off, int len) throws IOException
    {
        // Offset and length reach the buffer unchecked and unchanged.
        return buf.read(data, off, len);
    }
}
