package com.dormelio.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records each asynchronous completion as its byte count or its exception, tagged by kind. */
public class AsyncEvents extends AsyncIOAdapter
{
    public final BlockingQueue<Object[]> q = new LinkedBlockingQueue<>();

    private void add(String kind, AsyncIORequest req)
    {
        Object result;
        try
        {
            result = req.finishRequest();
        }
        catch (IOException iox)
        {
            result = iox;
        }
        q.add(new Object[] {kind, result});
    }

    public void connectComplete(AsyncIORequest req) { add("connect", req); }
    public void closeComplete(AsyncIORequest req) { add("close", req); }
    public void readComplete(AsyncIORequest req) { add("read", req); }
    public void writeComplete(AsyncIORequest req) { add("write", req); }

    /** The next completion, which must be of the kind given; returns its result. */
    public Object next(String kind) throws InterruptedException
    {
        Object[] e = q.poll(15, TimeUnit.SECONDS);
        assertNotNull(e, "no " + kind + " completion");
        assertEquals(kind, e[0]);
        return e[1];
    }

    /** Sends msg from a to b and back again, each way with the Fully calls. */
    public void echo(AsyncEndpoint a, AsyncEndpoint b, byte[] msg) throws Exception
    {
        byte[] data = msg;
        for (AsyncEndpoint[] pair : new AsyncEndpoint[][] {{a, b}, {b, a}})
        {
            byte[] got = new byte[msg.length];
            if (!pair[0].beginWriteFully(data, this))
                assertEquals(msg.length, next("write"));
            if (!pair[1].beginReadFully(got, this))
                assertEquals(msg.length, next("read"));
            assertArrayEquals(msg, got);
            data = got;
        }
    }

    /**
     * A read past its timeout fails as interrupted, and one pending when the peer closes fails
     * with end of stream.
     */
    public void timeoutThenEndOfStream(AsyncEndpoint aep, Socket peer) throws Exception
    {
        byte[] buf = new byte[10];
        aep.setTimeout(300);
        assertEquals(0, aep.beginRead(buf, 0, buf.length, this));
        assertInstanceOf(InterruptedIOException.class, next("read"));

        aep.setTimeout(0);
        assertEquals(0, aep.beginRead(buf, 0, buf.length, this));
        peer.close();
        assertInstanceOf(EOFException.class, next("read"));
    }
}
