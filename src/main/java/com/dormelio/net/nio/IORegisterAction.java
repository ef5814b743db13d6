package com.dormelio.net.nio;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

/**
 * An action object used to register a new channel and I/O-state pair with the selector.
 */

public class IORegisterAction extends IOStateAction
{
    /** The global NIO manager. */
    
    AsyncIOManager mgr = null;
    
    /** The NIO channel to register. */
    
    SelectableChannel chnl = null;
    
    /** The NIO state associated with the channel. */
    
    AsyncIOState state = null;
    
    /** An I/O exception raised by the selector. */
    
    IOException iox = null;
    
    /**
     * Create a register action.
     * 
     * @param mgr the NIO manager
     * @param chnl the NIO channel to register
     * @param state the NIO state associated with the channel
     */
    
    public IORegisterAction(AsyncIOManager mgr, SelectableChannel chnl, AsyncIOState state)
    {
        this.mgr = mgr;
        this.chnl = chnl;
        this.state = state;
    }
    
    /** Execute the registration. */

    @Override
    public void execute()
    {
        try
        {
            // The channel is registered with an empty interest set; ops are added later through
            // the manager.
            SelectionKey key = chnl.register(mgr.getSelector(), 0, state);
            
            state.setKey(key);
        }
        catch (IOException iox)
        {
            // The exception is stored instead of thrown on the dispatcher thread. register()
            // rethrows it to the caller.
            this.iox = iox;
        }
        
        resume();
    }
    
    /**
     * Register the associated selectable channel with the selector.
     * 
     * @throws IOException on I/O error
     */
    
    public void register()
        throws IOException
    {
        suspend(mgr.getSelector());

        if (iox != null)
        {
            throw iox;
        }
    }
}
