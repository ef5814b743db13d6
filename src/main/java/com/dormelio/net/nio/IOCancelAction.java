package com.dormelio.net.nio;

import java.nio.channels.SelectionKey;

/**
 * An action object used to cancel selection for a socket.
 */

public class IOCancelAction extends IOStateAction
{
    /** The key to the canceled connection. */
    
    SelectionKey key;
    
    /** 
     * Create a cancel action for a selection key.
     * 
     * @param key the selection key to cancel
     */
    
    public IOCancelAction(SelectionKey key)
    {
        this.key = key;
    }
    
    /** Execute the cancel of the associated selection key. */

    @Override
    public void execute()
    {
        // Runs from the dispatcher's pending-action loop. resume() comes after the cancel and
        // pairs with the suspend() in cancel().
        key.cancel();
        resume();
    }
    
    /** Cancel a selection key. */
    
    public void cancel()
    {
        suspend(key.selector());
    }
}
