package com.dormelio.net.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <code>QueuedOutputStream</code> is an output stream implementation based on
 * a {@link CircularBuffer}.
 *
 * @see         CircularBuffer
 * @see         QueuedInputStream
 */
public class QueuedOutputStream extends OutputStream
{
    /**
     * The data buffer being written by this output stream.
     */
    private CircularBuffer buf;

    /**
     * Create an output stream bound to a provided queue.
     *
     * @param       buffer  The data buffer for the output stream.
     */
    public QueuedOutputStream(CircularBuffer buffer)
    {
        buf = buffer;
    }

    /**
     * Write a single byte to the buffer.
     *
     * @param       b       The byte to write.
     *
     * @exception   IOException Thrown if the buffer write fails.
     */
    public void write(int b) throws IOException
    {
        buf.write(b);
    }

    /**
     * Write a chunk of data to the buffer, waiting for room as needed.
     *
     * @param       data    The array holding the data.
     * @param       off     The offset of the first byte to write.
     * @param       len     The number of bytes to write.
     *
     * @exception   IOException Thrown if the buffer write fails.
     */
    public void write(byte[] data, int off, int len) throws IOException
    {
        buf.write(data, off, len);
    }
}
