package com.dormelio.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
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
}
