package com.dormelio.net.http;

import com.dormelio.net.ConnectionHandler;
import com.dormelio.net.Endpoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PushbackInputStream;
import java.util.LinkedList;

/**
 * HTTP protocol connection handler.  This handler simply examines the
 * first few bytes from the stream to see if they correspond to an HTTP
 * POST request.  If not, the connection will be handed off to a "lesser"
 * handler.
 */
public class HttpConnectionHandler implements ConnectionHandler
{
   /**
    * The raw lower case characters for the tag.
    */
    private static final byte[] LTAG = new byte[]{'p','o','s','t',' '};

   /**
    * The raw upper case characters for the tag.
    */
    private static final byte[] UTAG = new byte[]{'P','O','S','T',' '};


   /**
    * Returns <code>false</code> unconditionally.  If this connection does
    * not match, there are many other handlers which are more generic.
    *
    * @return   <code>false</code> unconditionally.
    */
    public boolean isUniversal()
    {
        return false;
    }


   /**
    * Indicates if the specified connection starts with an HTTP POST
    * request.
    */
    public boolean check(Endpoint e)
    {
        try
        {
            return isHttp(e);
        }
        catch (IOException ex)
        {
            return false;
        }
    }


   /**
    * Accepts the stream and engages the connection list.
    *
    * @param ep      a connection that appears to be an HTTP tunnel.
    * @param queue   the list of existing connections.
    */
    public void accept(Endpoint ep, LinkedList queue)
    {
        DataInputStream in;
        DataOutputStream out;
        try
        {
            in = new DataInputStream(ep.getInputStream());
            out = new DataOutputStream(ep.getOutputStream());
        }
        catch (IOException ex)
        {
            // If the streams cannot be obtained, the end point is closed and no connection thread
            // is created.
            try
            {
                ep.close();
            }
            catch (IOException ignored){}
            return;
        }
        // The server connection thread takes over the end point. As a daemon, it does not keep the
        // JVM alive.
        HttpServerConnection c = new HttpServerConnection(queue, ep, in, out);
        c.setDaemon(true);
        c.start();
    }


   /**
    * Determines if the specified end point corresponds to an HTTP connection.
    * The bytes examined are pushed back onto the stream.
    *
    * @param   e    Endpoint to check.
    *
    * @return      <code>true</code> if the end point corresponds to an
    *              HTTP connection.
    */
    private boolean isHttp(Endpoint e) throws IOException
    {
        byte[] actual = new byte[LTAG.length];
        int timeout = e.getSoTimeout();
        int c = 0, n = 0, nRead = 0;
        // The end point's stream must be a PushbackInputStream with room for five bytes. check()
        // only catches IOException, so a failed cast propagates.
        PushbackInputStream in = (PushbackInputStream)e.getInputStream();
        // Allows 2 seconds for the tag to arrive. A timeout counts as "not HTTP".
        e.setSoTimeout(2000);
        try
        {
            for (n = 0; n < LTAG.length; ++n)
            {
                c = in.read();
                if (c < 0)
                    return false;
                // The byte is stored before it is compared, so a mismatching byte is pushed back
                // too.
                actual[nRead++] = (byte)c;
                // Each position matches either case, so mixed case such as "PoSt " is accepted.
                // The trailing space rejects longer words.
                if (c != LTAG[n] && c != UTAG[n])
                    return false;
            }
        }
        catch (InterruptedIOException ex)
        {
            return false;
        }
        finally
        {
            // Every consumed byte is returned, so the next handler reads the stream from its first
            // byte.
            in.unread(actual, 0, nRead);
            e.setSoTimeout(timeout);
        }
        return true;
    }
}
