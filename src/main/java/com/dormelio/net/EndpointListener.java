package com.dormelio.net;

import com.dormelio.compatibility.CThread;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * Class EndpointListener implements a server which can listen on multiple tunnelling
 * methods and serve connections from multiple methods.
 * <p>
 * The listener is constructed with a comma separated list of methods. For each
 * method a ConnectionHandler is loaded by name as
 * com.dormelio.net.&lt;method&gt;.&lt;Method&gt;ConnectionHandler. At most one
 * of the handlers may be universal (accepting ANY connection); it is always
 * checked last.
 * <p>
 * If all requested methods are Direct, accept() accepts straight from the
 * underlying ServerSocket. Otherwise a listening thread accepts connections,
 * offers them to the handlers, and the handlers queue the resulting endpoints
 * (or exceptions) for accept() to return.
 *
 */


public class EndpointListener
        implements Runnable, TargetEndpoint {
    /**
     * port 0 lets the ServerSocket choose a free port. parseProtocols() replaces port and bindAddr
     * with the values actually bound.
     */
    private int port = 0;
    private InetAddress bindAddr = null;
    private int backlog = 50;
    private int soTimeout = 0;
    /**
     * lock guards socket, queue and thread. The queue list is its own monitor for its contents.
     */
    private Object lock = new Object();
    private ServerSocket socket = null;
    /**
     * The queue is non-null only when a non-Direct method is in use. It holds Endpoints and
     * IOExceptions for accept() to return or throw.
     */
    private LinkedList queue = null;
    private Thread thread = null;

    private LinkedList handlers = new LinkedList();


    // Public Constructors //////////////////////////////////////////////////////////

    public EndpointListener(String protocols, int port)
            throws IOException {
        this(protocols, port, 50, null);
    }


    public EndpointListener(String protocols, int port, int backlog)
            throws IOException {
        this(protocols, port, backlog, null);
    }


    public EndpointListener(String protocols,
                            int port, int backlog, InetAddress bindAddr)
            throws IOException {
        this.port = port;
        this.bindAddr = bindAddr;
        this.backlog = backlog;

        parseProtocols(protocols);
    }


    // Public Methods ////////////////////////////////////////////////////////////////

    public Endpoint accept()
            throws IOException {
        // Local references to the 'open' variables are made here to avoid
        // synchronization on every accept().
        //
        ServerSocket direct = socket;
        LinkedList indirect = queue;


        // Handle indirect accept first
        //
        if (indirect != null) {
            Object obj = null;

            synchronized (indirect) {
                long timeoutAt;

                // soTimeout is in milliseconds, as on the ServerSocket. Zero or less waits without
                // limit.
                if (soTimeout <= 0) {
                    timeoutAt = -1L;
                } else {
                    timeoutAt = System.currentTimeMillis() + soTimeout;
                }

                // The loop re-checks after every wake-up, since notifyAll() or a timed wait can
                // return with the queue still empty.
                while (indirect.isEmpty()) {
                    if (timeoutAt > 0) {
                        long now = System.currentTimeMillis();
                        long delay = timeoutAt - now;

                        if (delay <= 0) {
                            throw (new InterruptedIOException());
                        }

                        try {
                            indirect.wait(delay);
                        } catch (InterruptedException ex) {
                            throw (new InterruptedIOException());
                        }
                    } else {
                        try {
                            indirect.wait();
                        } catch (InterruptedException ex) {
                            throw (new InterruptedIOException());
                        }
                    }
                }

                // Is guaranteed to be not-null
                obj = indirect.removeFirst();
            }

            // IOExceptions queued by the listening thread or by close() are thrown to the caller
            // of accept().
            if (obj instanceof IOException) {
                throw ((IOException) obj);
            } else if (obj instanceof Endpoint) {
                return ((Endpoint) obj);
            } else {
                throw (new IllegalStateException("Invalid object in EndpointListener queue."));
            }
        }


        // Then handle direct accept
        //
        else if (direct != null) {
            // In Direct-only mode this blocks on the ServerSocket, so its own soTimeout applies
            // rather than the wait above.
            Socket s = direct.accept();
            return (new ProxyEndpoint(s));
        }

        // Then fail because it's closed.
        //
        else {
            throw (new SocketException("Socket is closed"));
        }
    }


    public boolean isClosed() {
        boolean closed = false;

        synchronized (lock) {
            closed = (socket == null) && (queue == null);
        }

        return (closed);
    }


    public void close() {
        synchronized (lock) {
            // Shut down listener if it exists
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) {
                }
                socket = null;
            }


            // Shut down whole queue bit if it exists
            if (queue != null) {
                synchronized (queue) {
                    // The exception goes at the head so the next accept() on the old queue
                    // reference throws at once, ahead of any unconsumed endpoints.
                    queue.addFirst(new SocketException("Socket is closed"));
                    queue.notifyAll();
                    queue = null;
                }
            }


            // Stop the listening thread if it is still around
            if (thread != null) {
                // Closing the socket above makes the thread's blocked accept() throw, which ends
                // run().
                thread.interrupt();
                thread = null;
            }
        }
    }


    public void closeForce() {
        try {
            close();
        } catch (Throwable t) {
        }
    }


    public int getSoTimeout() {
        return (soTimeout);
    }


    public void setSoTimeout(int timeout)
            throws SocketException {
        synchronized (lock) {
            // The timeout is also applied to the ServerSocket. In tunnelled mode each timeout
            // there makes run() queue an InterruptedIOException, which accept() then throws.
            soTimeout = timeout;

            if (socket != null) {
                socket.setSoTimeout(timeout);
            }
        }
    }


    // Miscellaneous Methods ////////////////////////////////////////////////////////

    public int getLocalPort() {
        return (port);
    }


    public InetAddress getInetAddress() {
        return (bindAddr);
    }


    public static boolean isTunnelMethodAvailable(String name) {
        return (getConnectionHandler(name) != null);
    }


    private void parseProtocols(String protocols)
            throws IOException {
        StringTokenizer parser = new StringTokenizer(protocols, ",");
        String token;
        boolean direct = true;
        String universalName = null;
        ConnectionHandler universalHandler = null;


        while (parser.hasMoreTokens()) {
            token = parser.nextToken().trim();

            // direct stays true only if every method is Direct. An empty list also leaves it true,
            // with no handlers.
            if (!token.equalsIgnoreCase("Direct")) {
                direct = false;
            }


            //
            // Create + validate
            //
            ConnectionHandler handler = getConnectionHandler(token);

            if (handler == null) {
                throw (new EndpointException(
                        "Handler for protocol '" + token + "' not found."
                ));
            }


            // Only one universal handler is allowed, as each would accept
            // every connection.
            //

            if (handler.isUniversal()) {
                if (universalHandler != null) {
                    throw (new EndpointException(
                            "Only one of '" + token + "' and '" +
                                    universalName + "' may be specified as " +
                                    "tunneling methods, as both " +
                                    "will accept ANY connection."
                    ));
                }

                universalHandler = handler;
                universalName = token;
            } else {
                // Standard handler, no universal concerns
                handlers.addLast(handler);
            }
        }

        // Add universal handler to END of list
        if (universalHandler != null) {
            // The universal handler goes last so specific handlers get the first check.
            handlers.addLast(universalHandler);
        }


        // Then create the listening serverSocket, etc construction objects...
        //
        synchronized (lock) {
            // The socket is opened only after every handler has been found, so a bad method fails
            // without binding the port.
            socket = new ServerSocket(port, backlog, bindAddr);
            bindAddr = socket.getInetAddress();
            port = socket.getLocalPort();

            if (!direct) {
                queue = new LinkedList();
                thread = new CThread(this);
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY);
                thread.start();
            }
        }
    }


    private static ConnectionHandler getConnectionHandler(String method) {
        // For example, "HTTP" maps to com.dormelio.net.http.HttpConnectionHandler. An empty name
        // throws StringIndexOutOfBoundsException.
        String name =
                method.substring(0, 1).toUpperCase() +
                        method.substring(1).toLowerCase();

        String hPath =
                "com.dormelio.net." + name.toLowerCase() +
                        "." + name + "ConnectionHandler";

        Class hClass;

        try {
            hClass = Class.forName(hPath);
        } catch (ClassNotFoundException ex) {
            return (null);
        }

        try {
            return ((ConnectionHandler) hClass.newInstance());
        } catch (Exception ex) {
            return (null);
        }
    }


    // Endpoint Listening Thread Code ///////////////////////////////////////////////

    public void run() {
        // The thread takes its own references because close() sets the fields to null while this
        // thread may still be using them.
        ServerSocket mySocket = socket;
        LinkedList myQueue = queue;
        Socket s = null;
        ProxyEndpoint ep;

        // In Direct-only mode accept() serves the ServerSocket itself, so this thread has nothing
        // to do.
        if (myQueue == null) {
            return;
        }

        while (!isClosed()) {
            s = null;

            try {
                s = mySocket.accept();
            }

            // If a timeout occurs, obviously we want to continue running...
            // queue timeout exception and continue.
            catch (InterruptedIOException stx) {
                synchronized (myQueue) {
                    myQueue.addLast(stx);
                    myQueue.notifyAll();
                    continue;
                }
            } catch (IOException ex) {
                // Add to queue in atomic fashion
                synchronized (myQueue) {
                    myQueue.addLast(ex);
                    myQueue.notifyAll();
                }

                // The last exception.
                synchronized (lock) {
                    // Any other IOException ends the thread. Clearing queue and thread makes later
                    // accept() calls use the socket directly once the queued exception is taken.
                    queue = null;
                    thread = null;
                }

                return;
            }


            // Convert to endpoint
            ep = new ProxyEndpoint(s);

            // Handlers are asked in list order. The first whose check() passes takes the endpoint
            // and queues the result itself.
            Iterator i = handlers.iterator();
            ConnectionHandler h;

            while (i.hasNext()) {
                h = (ConnectionHandler) i.next();

                if (h.check(ep)) {
                    h.accept(ep, myQueue);
                    ep = null;
                    break;
                }
            }


            // If all classes returned false...
            // throw out connection, then loop
            //
            if (ep != null) {
                try {
                    ep.close();
                } catch (Throwable t) {
                }
            }
        }
    }
}
