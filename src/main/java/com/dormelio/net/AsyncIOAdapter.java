/*
 * Implements every AsyncIOListener callback as a no-op, so a subclass overrides only the
 * completions it needs.
 */
package com.dormelio.net;

public class AsyncIOAdapter
    implements AsyncIOListener
{
    public void connectComplete(AsyncIORequest req)
    {
    }

    public void closeComplete(AsyncIORequest req)
    {
    }

    public void readComplete(AsyncIORequest req)
    {
    }

    public void writeComplete(AsyncIORequest req)
    {
    }
}
