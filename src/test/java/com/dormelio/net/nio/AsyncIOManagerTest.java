/*
 * Checks that AsyncIOManager applies interest changes in order: after 200 add and remove pairs of
 * OP_READ on one registered pipe, registering a second pipe serves as a barrier, since it runs on
 * the dispatcher after every earlier change. The key must then have no interest, and the
 * dispatcher still accepts work.
 */
package com.dormelio.net.nio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(30)
class AsyncIOManagerTest
{
    /** Interest changes apply in the order made, and removing one leaves the dispatcher running. */
    @Test
    void addThenRemoveLeavesNoInterest() throws Exception
    {
        // One shared manager, so this test's registrations live on the same dispatcher as other
        // tests'.
        AsyncIOManager mgr = AsyncIOManager.getInstance();
        Pipe pipe = Pipe.open();
        pipe.source().configureBlocking(false);
        AsyncIOState st = new AsyncIOState(null, null, null, null, null);
        mgr.register(pipe.source(), st);

        for (int i = 0; i < 200; i++)
        {
            mgr.addOp(st, SelectionKey.OP_READ);
            mgr.removeOp(st, SelectionKey.OP_READ);
        }
        // Runs on the dispatcher after every change above.
        Pipe other = Pipe.open();
        other.source().configureBlocking(false);
        mgr.register(other.source(), new AsyncIOState(null, null, null, null, null));
        // Any change applied out of order could leave OP_READ set here.
        assertEquals(0, st.getKey().interestOps());

        // The source is closed before it is unregistered, and the sink after.
        pipe.source().close();
        mgr.unregister(st);
        pipe.sink().close();
        other.source().close();
        other.sink().close();
    }
}
