package com.dormelio.net.nio;

import com.dormelio.net.AsyncConnectionHandler;
import com.dormelio.net.AsyncServerEndpoint;
import com.dormelio.net.EndpointException;
import com.dormelio.util.Debug;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.StringTokenizer;

/**
 * An asynchronous server endpoint over a non-blocking <code>ServerSocketChannel</code>. Each
 * accepted connection becomes a SelectorAsyncEndpoint that is handed to a chain of
 * <code>AsyncConnectionHandler</code>s, one for each access method, such as
 * <code>com.dormelio.net.http.HttpAsyncConnectionHandler</code> for "Http".
 */

public class SelectorAsyncServerEndpoint extends AsyncServerEndpoint
{
    /** The global NIO manager. */
    
    private AsyncIOManager mgr;
    
    /** The listening channel. */
    
    private ServerSocketChannel chnl = null;
    
    /** The first handler of the chain. */
    
    private AsyncConnectionHandler head = null;
    
    /** The selection state of the listening channel. */
    
    private AsyncIOState ioState = new AsyncIOState(
        new Runnable() {
            public void run() { doAccept(); }
        }, null, null, null, null);
    
    /**
     * Create a server endpoint.
     * 
     * @throws IOException if non-blocking I/O cannot be used
     */
    
    public SelectorAsyncServerEndpoint()
        throws IOException
    {
        mgr = AsyncIOManager.getInstance();
    }
    
    /**
     * Build the handler chain for the access methods given and start accepting connections. A
     * universal handler, of which there may be one, ends the chain; the others are linked in the
     * order given.
     * 
     * @param methods the comma-separated access methods, such as "Http,Direct"
     * @throws EndpointException if a method is unknown or more than one is universal
     * @throws IOException if the port cannot be bound
     */
    
    public void parseProtocols(String methods)
        throws IOException
    {
        StringTokenizer parser = new StringTokenizer(methods, ",");
        AsyncConnectionHandler last = null;
        AsyncConnectionHandler universalHandler = null;
        String universalName = null;
        
        while (parser.hasMoreTokens())
        {
            String token = parser.nextToken().trim();
            AsyncConnectionHandler handler = getConnectionHandler(token);
            
            if (handler == null)
            {
                throw new EndpointException("Handler for protocol '" + token + "' not found.");
            }
            
            if (handler.isUniversal())
            {
                if (universalHandler != null)
                {
                    throw new EndpointException("Only one of '" + token + "' and '" +
                        universalName + "' may be specified as tunneling methods, as both " +
                        "will accept ANY connection.");
                }
                
                universalHandler = handler;
                universalName = token;
            }
            else
            {
                if (last == null)
                {
                    head = handler;
                }
                else
                {
                    last.setNext(handler);
                }
                
                last = handler;
            }
        }
        
        if (universalHandler != null)
        {
            if (last == null)
            {
                head = universalHandler;
            }
            else
            {
                last.setNext(universalHandler);
            }
        }
        
        // The port is bound only after every handler has been found.
        chnl = ServerSocketChannel.open();
        
        try
        {
            chnl.configureBlocking(false);
            chnl.socket().bind(new InetSocketAddress(bindAddr, port), backlog);
            mgr.register(chnl, ioState);
        }
        catch (IOException iox)
        {
            chnl.close();
            throw iox;
        }
        
        mgr.addOp(ioState, SelectionKey.OP_ACCEPT);
    }
    
    /**
     * Stop accepting connections and free the port. The listener's asyncClose follows.
     */
    
    public void beginClose()
    {
        try
        {
            // Closed before the key is cancelled, so the port is free once unregister returns.
            chnl.close();
        }
        catch (IOException iox)
        {
            Debug.exception(this, "beginClose", iox, true);
        }
        
        mgr.unregister(ioState);
        port = -1;
        mgr.run(new Runnable() {
            public void run()
            {
                listener.asyncClose(SelectorAsyncServerEndpoint.this);
            }
        });
    }
    
    /** Accept the waiting connections and hand each to the handler chain. */
    
    private void doAccept()
    {
        try
        {
            SocketChannel c;
            
            while ((c = chnl.accept()) != null)
            {
                SelectorAsyncEndpoint aep;
                
                try
                {
                    aep = new SelectorAsyncEndpoint(c);
                }
                catch (IOException iox)
                {
                    c.close();
                    listener.asyncException(this, iox);
                    continue;
                }
                
                head.process(aep, listener);
            }
            
            mgr.addOp(ioState, SelectionKey.OP_ACCEPT);
        }
        catch (IOException iox)
        {
            // Accepting after beginClose fails; that is not reported.
            if (isOpen())
            {
                listener.asyncException(this, iox);
            }
        }
    }
    
    /**
     * Load the handler for an access method; "HTTP" gives
     * com.dormelio.net.http.HttpAsyncConnectionHandler.
     * 
     * @param method the access method
     * @return a new handler, or null if none can be loaded
     */
    
    private static AsyncConnectionHandler getConnectionHandler(String method)
    {
        String name = method.substring(0, 1).toUpperCase() + method.substring(1).toLowerCase();
        String hPath = "com.dormelio.net." + name.toLowerCase() + "." + name +
            "AsyncConnectionHandler";
        
        try
        {
            return (AsyncConnectionHandler) Class.forName(hPath).newInstance();
        }
        catch (Exception ex)
        {
            return null;
        }
    }
}
