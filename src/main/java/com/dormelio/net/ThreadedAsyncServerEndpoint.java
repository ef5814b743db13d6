package com.dormelio.net;

import com.dormelio.util.CircularWorkQueue;
import com.dormelio.util.Debug;
import com.dormelio.util.WorkerPool;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Threaded asynchronous server implementation. A listener thread accepts
 * connections and a backing thread pool delivers the notifications to the
 * server's listener.
 *
 */
public class ThreadedAsyncServerEndpoint extends AsyncServerEndpoint
{
	private EndpointListener lst;
	private java.lang.Thread thread;
	/**
	 * Written by the thread calling beginClose and read by the listener thread, so it is volatile.
	 */
	private volatile boolean isOpen = true;
	/**
	 * Static, so every server endpoint shares one notification queue and pool.
	 */
	private static CircularWorkQueue queue = new CircularWorkQueue(512);
	private static WorkerPool pool = new WorkerPool("ThreadedAsyncEndpointWorker",
		queue, 8);

	/**
	 * Listener exceptions are logged here, so a failing callback does not propagate into the
	 * worker that runs it.
	 */
	class ExRun implements Runnable
	{
		IOException iox;

		/**
		 * Constructs an exception notification.
		 *
		 * @param	ex Exception being handled when this runnnable is scheduled.
		 */
		public ExRun(IOException ex)
		{
			iox = ex;
		}

		/**
		 * Notifies the listener of the exception.
		 */
		public void run()
		{
			try
			{
				listener.asyncException(ThreadedAsyncServerEndpoint.this, iox);
			}
			catch (Throwable t)
			{
				Debug.exception(this, "run", t, true);
			}
		}
	}

	class AcceptRun implements Runnable
	{
		AsyncEndpoint aep;

		/**
		 * Constructs an accepted endpoint which needs to be notified to the
		 * listener of the server endpoint.
		 *
		 * @param	ep Endpoint being accepted, whose notification is
		 *			scheduled to run.
		 */
		public AcceptRun(AsyncEndpoint ep)
		{
			aep = ep;
		}

		/**
		 * Notifies the listener of the accepted endpoint.
		 */
		public void run()
		{
			try
			{
				listener.asyncAccept(aep);
			}
			catch (Throwable t)
			{
				Debug.exception(this, "run", t, true);
			}
		}
	}

	/**
	 * Queued once, after the listen loop ends.
	 */
	private Runnable closer = new Runnable()
	{
		public void run()
		{
			try
			{
				listener.asyncClose(ThreadedAsyncServerEndpoint.this);
			}
			catch (Throwable t)
			{
				Debug.exception(this, "run", t, true);
			}
		}
	};

	private Runnable runnable = new Runnable()
	{
		public void run()
		{
			doListen();
		}
	};

	/**
	 * Creates the listener for the protocols given and starts the thread
	 * accepting connections on it.
	 *
	 * @param		protocols The protocols to be used to accept connections at this endpoint.
	 *
	 * @exception	IOException if the listener cannot be created for the
	 *				protocols given.
	 */
	public void parseProtocols(String protocols) throws IOException
	{
		// The listener is created before the thread starts, so doListen never sees lst unset.
		// Port, backlog and bindAddr must already be set.
		lst = new EndpointListener(protocols, port, backlog, bindAddr);

		thread = new java.lang.Thread(runnable, "ThreadedAsyncServerEndpoint listener");
		thread.start();
	}

	/**
	 * Requests that the server close the endpoint and
	 * release resources associated with the server.
	 */
	public void beginClose()
	{
		// The flag is cleared before the listener is closed and the thread interrupted, so the
		// listener thread sees it false once its accept fails or it wakes from wait().
		isOpen = false;
		lst.close();
		port = -1;
		thread.interrupt();
	}

	public void doListen()
	{
		while (isOpen)
		{
			Endpoint ep = null;

			try
			{
				try
				{
					ep = lst.accept();
				}
				catch (InterruptedIOException ix)
				{
					// Give an opportunity to notice the enable state
					continue;
				}
				catch (IOException t)
				{
					// The accept error is reported once. The thread then stops accepting and waits
					// until beginClose clears isOpen, after which the loop ends and the close
					// notification is queued.
					queue.execute(new ExRun(t));
					while (isOpen)
					{
						// Stop accepting and wait until the server is closed.
						synchronized (this)
						{
							try
							{
								wait();
							}
							catch (InterruptedException ix)
							{
								// Loop re-checks the open state
							}
						}
					}
					continue;
				}

				// If wrapping throws, the catch below reports it and closes the connection, and the
				// loop keeps accepting.
				AsyncEndpoint aep = new ThreadedAsyncEndpoint(ep);
				queue.execute(new AcceptRun(aep));
			}
			catch (Throwable t)
			{
				Debug.exception(this, "doListen", t, true);
				if (ep != null)
				{
					ep.closeForce();
				}
			}
		}
		queue.execute(closer);
	}
}
