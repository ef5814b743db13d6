package com.dormelio.net.https;

import com.dormelio.net.NetDebug;
import com.dormelio.net.ProxyEndpoint;
import com.dormelio.net.httpCommon.NetHttpRequest;
import com.dormelio.net.httpCommon.NetHttpResponse;
import com.dormelio.net.httpCommon.ProxyAuthenticator;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * This class extends the ProxyEndpoint class in order to provide HTTP tunnelling behaviour to
 * HTTPS connections (behind firewalls). It basically provides the HTTP CONNECT protocol, with
 * built-in proxy authentication.
 * 
 * @see com.dormelio.net.ProxyEndpoint
 */

public class HttpsEndpoint extends ProxyEndpoint
{
    /**
     * Shared counter that gives each endpoint a distinct sequence number for its debug messages.
     * It is only read and incremented while holding seqLock.
     */
    private static int connectSeq = 1;
    private static Object seqLock = new Object();

    private I18n i18n = new I18n(this);

    private String targetHost = null;
    private int targetPort = 443;

    private String proxyHost = null;
    private InetAddress proxyAddr = null;
    private int proxyPort = 80;

    private ProxyAuthenticator proxy = new ProxyAuthenticator();

    private int seq = 0;
    
    /**
     * The <i>HttpsEndpoint</i> constructor creates a connection to a remote host via
     * a proxy.
     *
     * @param    nameHost    the destination host
     * @param    namePort    the port for the destination host
     * @param    proxyHost   the proxy to use between the local and destination hosts
     * @param    proxyPort   the proxy port
     * @param    frameTypes  not used
     *
     * @exception UnknownHostException   Destination host unknown.
     * @exception IOException  I/O unexpected.
     */ 
    
    public HttpsEndpoint(String nameHost,
                         int namePort,
                         String proxyHost,
                         int proxyPort,
                         HashMap frameTypes) 
        throws UnknownHostException, IOException
    {
        // This socket connects to the proxy, not to the target. The target is reached later
        // through the CONNECT tunnel that init() sets up on this socket.
        super(new Socket(proxyHost, proxyPort));
        
        synchronized (seqLock) 
        {
            seq = connectSeq++;
        }
        
        if (NetDebug.HTTP_AUTH.show())
            Debug.message(this,"<init>",  
                          seq + ": connecting to " + proxyHost + ":" + proxyPort);
        
        this.proxyHost = proxyHost;
        // The proxy name is resolved once here, so every reconnect in init() goes to this same
        // address.
        this.proxyAddr = InetAddress.getByName(proxyHost);
        this.proxyPort = proxyPort;
        setProxy(proxyAddr, proxyPort);
        
        this.targetHost = nameHost;
        this.targetPort = namePort;

        try
        {
            init();
        }
        catch (IOException ex)
        {
            // A failed setup does not leave the socket to the proxy open.
            closeForce();
            throw ex;
        }
    }

    /**
     * The <i>HttpsEndpoint</i> constructor creates a connection to a remote host via
     * a proxy.
     *
     * @param    remoteAddr  the address of the destination host
     * @param    remotePort  the port for the destination host
     * @param    proxyHost   the proxy to use between the local and destination hosts
     * @param    proxyPort   the proxy port
     *
     * @exception IOException  I/O unexpected.
     */
    
    public HttpsEndpoint(InetAddress remoteAddr,
                         int remotePort,
                         InetAddress proxyHost,
                         int proxyPort,
                         HashMap frameTypes)
        throws IOException
    {
        super(new Socket(proxyHost, proxyPort));

        synchronized (seqLock) 
        {
            seq = connectSeq++;
        }

        if (NetDebug.HTTP_AUTH.show())
            Debug.message(this,"<init>", seq + ": connecting to " + proxyHost + ":" + proxyPort);

        this.targetHost = remoteAddr.getHostAddress();
        this.targetPort = remotePort;
               
        this.proxyAddr = proxyHost;
        this.proxyPort = proxyPort;
        setProxy(proxyAddr, proxyPort);

        try
        {
            init();
        }
        catch (IOException ex)
        {
            // A failed setup does not leave the socket to the proxy open.
            closeForce();
            throw ex;
        }
    }

    /**
     * The destination is the target behind the proxy, not the socket's peer. The target name is
     * resolved on every call; if that fails, the proxy address is returned instead.
     */
    @Override
    public InetAddress getInetAddress()
    {
        try
        {
            return InetAddress.getByName(targetHost);
        }
        catch (Throwable t)
        {
            return getProxyAddress();
        }
    }

    @Override
    public int getPort()
    {
        return targetPort;
    }

    private void init() throws IOException
    {
        boolean reconnect = false;
        boolean established = false;

        // Each reconnect below replaces s and both streams together and passes the new socket to
        // setSocket(), so reads and writes always use the same socket. s is the real socket, so
        // closing it on a reconnect leaves this endpoint open.
        Socket s = getRealSocket();
        DataInputStream istr = 
            new DataInputStream(s.getInputStream());
        DataOutputStream ostr = 
            new DataOutputStream(s.getOutputStream());
        
        // Scratch space used only to discard response bodies; its contents are never examined.
        byte buffer[] = new byte[512];

        // Versions are kept as 11 for HTTP/1.1 and 10 for HTTP/1.0, the same form getHTTPVersion()
        // is compared against below.
        int httpVer = 11;

        if (NetDebug.CONNECTIONS.show()) {
                Debug.message( this,"init", "Create HTTPS connection from "
                               +s.getInetAddress()+":"+s.getPort()+" to port "
                               +s.getLocalPort());
        }
        
        /*
          Send CONNECT requests until the proxy establishes the tunnel, answering authentication
          challenges and falling back to HTTP/1.0 where needed. Any response body is read and
          discarded before the next request.
        */

        while(!established)
        {
            NetHttpRequest req = new NetHttpRequest(targetHost, targetPort,
                                                    3, null, 0, false, httpVer);
            NetHttpResponse resp;
            int len = 0;

            // The Host header carries both target host and port, for example "example.org:443".
            req.setHeader("Host", (targetHost + ":" + targetPort));
            // Adds any proxy credentials that earlier challenges in this loop have supplied.
            proxy.authenticate(req);

            if (NetDebug.HTTP_AUTH.show()) {
            Debug.message(this,"init", 
                          seq + ": sending connect with auth " + req.getHeader("Proxy-Authorization"));
            }

            req.send(ostr);
            resp = new NetHttpResponse(istr);

            if (httpVer == 11) {
                // When the proxy answers 505, the socket is dropped and the request is resent as
                // HTTP/1.0 on a new socket. After httpVer becomes 10 this whole block is skipped,
                // so the fallback happens at most once.
                if (resp.getCode() == 505) {
                    httpVer = 10;
                    if (NetDebug.HTTP.show()) {
                        Debug.message(this, "init",
                                      seq+": HTTP/1.1 not supported - falling "
                                      +"back to HTTP/1.0");
                    }

                    try {
                        // A failure while closing is ignored because this socket is abandoned
                        // either way.
                        s.close();
                    } catch (Throwable t) {}
                    
                    if (NetDebug.HTTP.show()) {
                        Debug.message(this,"init",
                                      seq + ": connecting to " + proxyAddr + ":" + proxyPort);
                    }
                    s = new Socket(proxyAddr, proxyPort);
                    istr = new DataInputStream(s.getInputStream()); 
                    ostr = new DataOutputStream(s.getOutputStream());
                    
                    setSocket(s);
                    continue;
                } else if (resp.getHTTPVersion() == 10) {
                    httpVer = 10;
                    if (NetDebug.HTTP.show()) {
                        Debug.message(this, "init",
                                      seq + ": HTTP/1.1 not supported - falling "
                                      +"back to HTTP/1.0");
                    }
                    
                }
            }
            
            // The body of this response must be fully read before the next request can go out on
            // the same socket.
            len = resp.getLength();
            
            if (NetDebug.HTTP_AUTH.show()) {
                Debug.message(this,"init",
                              seq + ": read " + resp.getCode() + " response with auth " + 
                              resp.getHeader("Proxy-Authenticate"));
            }
            
            // A true result sends another CONNECT in the next pass. Otherwise only a 200 ends the
            // loop, and any other code fails.
            if (proxy.checkResponse(resp))
            {
                if (proxy.disconnectRequired())
                {
                    if (NetDebug.HTTP_AUTH.show())
                        Debug.message(this, "init", seq + ": disconnecting.");
                    try
                    {
                        s.close();
                    } catch (IOException ioe) { }
                    
                    if (NetDebug.HTTP_AUTH.show())
                        Debug.message(this,"init", seq + ": connecting to " + proxyAddr + ":" + proxyPort);
                    s = new Socket(proxyAddr, proxyPort);

                    istr = new DataInputStream(s.getInputStream());
                    ostr = new DataOutputStream(s.getOutputStream());
                    setSocket(s);
                    // The old body is not drained here because the socket it belongs to has just
                    // been closed.
                    len = 0;
                }
            } else {
                // Any status other than 200 that gets this far aborts setup with an IOException
                // carrying the proxy's message.
                if (resp.getCode() != 200) {
                    throw new IOException(i18n.getString(StringsProperties.HTTPSENDPOINT_REFUSED,
                                                         new Object[] {resp.getMessage()}));
                }
                established = true;
            }
            
            // Drains the body in chunks of at most 512 bytes. Reaching end of stream first means
            // the proxy closed mid-body, which is reported as an EOFException.
            while(len > 0)
            {
                int nToRead = Math.min(len, buffer.length);
                int nRead = istr.read(buffer, 0, nToRead);
                if(nRead < 0) throw new EOFException();
                len -= nRead;
            }
        }
    }


    /**
     * Close - call super class to close socket.
     * 
     *@exception IOException  I/O unexpected.
     */
  
    @Override
    public void close() throws IOException
    {
        if(NetDebug.CONNECTIONS.show()) {
            Debug.message( this,"close", "Closed HTTPS connection from "
                           +getInetAddress()+":"+getPort()+" to port "
                           +getLocalPort());
        }
        super.close();
    }

}
