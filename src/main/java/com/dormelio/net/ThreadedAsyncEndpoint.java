package com.dormelio.net;

import com.dormelio.util.Debug;
import com.dormelio.util.MTPriorityQueue;
import com.dormelio.util.QueuedProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * This implementation of the AsyncEndpoint provides a multi-threaded backing
 * implementation for an asynchronous endpoint. Since operations on the
 * general multi-platform socket implementations in Java are synchronous,
 * there is no way to implement a direct interface to the socket. The best
 * approximation possible to an asynchronous socket is to use a synchronous
 * socket, but serialize the operations using threads.
 *
 */
public class ThreadedAsyncEndpoint extends AbstractAsyncEndpoint
{
	/**
	 * Serves both request queues. Items are request blocks, except an Endpoint posted during
	 * close, which is handled in the catch below.
	 */
	class QueueProcessor implements QueuedProcessor
	{
		/**
		 * Requests dropped from a queue are disposed without being executed.
		 */
		public void discard(Object item)
		{
			AsyncIORequestImpl req = (AsyncIORequestImpl) item;
			req.dispose();
		}

		public void idle()
		{
			// Notification that the queue has processed all requests
		}

		public void process(Object item, Object context)
		{
			try
			{
				AsyncIORequestImpl req = (AsyncIORequestImpl) item;
				execute(req);
			}
			catch (ClassCastException ccx)
			{
				// An item that is neither a request nor an Endpoint is ignored.
				if (item instanceof Endpoint)
				{
					/*
					 * An endpoint object queued during shutdown is closed once
					 * the requests ahead of it have been processed.
					 */
					Endpoint ep = (Endpoint) item;
					ep.closeForce();
				}
			}
		}

		void execute(AsyncIORequestImpl req)
		{
			req.execute();
		}
	}

	QueueProcessor processor = new QueueProcessor();
	Endpoint ep;
	InputStream istr;
	OutputStream ostr;
	MTPriorityQueue outputQueue = new MTPriorityQueue("AsyncIO Output", processor);
	/**
	 * Writes and reads go to separate queues, so each direction is kept in order independently of
	 * the other.
	 */
	MTPriorityQueue inputQueue = new MTPriorityQueue("AsyncIO Input", processor);
	boolean secure = false;

	/**
	 * Constructs an asynchronous endpoint which is not attached to an endpoint.
	 * This is useful when a connection will be created using a "beginConnect"
	 * method.
	 */
	protected ThreadedAsyncEndpoint()
	{
	}

	/**
	 * Constructs an asynchronous endpoint that uses the endpoint specified.
	 * The endpoint should already be connected to the peer previously when
	 * this constructor is invoked.
	 *
	 * @param		ep Endpoint being wrapped as an asynchronous endpoint
	 * @exception	IOException If the endpoint doesn't provide a
	 *				connected interface
	 */
	ThreadedAsyncEndpoint(Endpoint ep)
		throws IOException
	{
		this.ep = ep;
		istr = ep.getInputStream();
		ostr = ep.getOutputStream();
		// The wrapped endpoint is already connected. Its streams are fetched once, and state 3 is
		// the state in which reads and writes are accepted.
		state.set(3);
	}

	/**
	 * Gets the address of the peer to which the endpoint is connected.
	 *
	 * @return	IP address of the peer to which this endpoint is connected
	 */
	public InetAddress getInetAddress()
	{
		// This and the other accessors that use ep require a connected endpoint. ep is null before
		// a connect completes and after close.
		return ep.getInetAddress();
	}

	/**
	 * Gets the peer port number to which this endpoint is connected.
	 *
	 * @return	Port number of the peer to which this endpoint is connected
	 */
	public int getPort()
	{
		return ep.getPort();
	}

	/**
	 * Gets the local address to which this endpoint is bound. This would
	 * normally mean a real address, since the peer is available. However,
	 * if the local socket hasn't yet bound to a local address, the address
	 * returned may be 0.0.0.0.
	 *
	 * @return		The local address to which this endpoint is bound
	 */
	public InetAddress getLocalAddress()
	{
		return ep.getLocalAddress();
	}

	/**
	 * Gets the local port for this endpoint if it is connected.
	 *
	 * @return		Local port to which this endpoint is bound
	 */
	public int getLocalPort()
	{
		return ep.getLocalPort();
	}

	/**
	 * Gets the lingering period to be used when closing the socket.
	 *
	 * @return		Length of time in seconds to wait for output to flush during close.
	 * @exception	SocketException If an error occurs.
	 */
	public int getLinger() throws SocketException
	{
		return ep.getSoLinger();
	}

	/**
	 * Set the linger duration to be used when closing the socket underlying
	 * this endpoint. A value of zero or less disables linger.
	 *
	 * @param		linger Number of seconds to wait for data to flush
	 * @exception	SocketException If this operation fails
	 */
	public void setLinger(int linger) throws SocketException
	{
		// A positive value enables linger for that many seconds, so 5 lingers 5 s. Zero or a
		// negative value turns linger off.
		ep.setSoLinger(linger > 0, linger);
	}

	/**
	 * Checks the state of the Nagle algorithm for this socket. This
	 * is an optional value and is intended to be a hint to the underlying
	 * system that if data should be held to minimize the number of packets
	 * sent (i.e., using Nagle), or it should immediately be sent over the
	 * wire.
	 *
	 * @return		True, immediately send small outgoing packets; False,
	 *			the system is allowed to delay sending.
	 */
	public boolean getTcpNoDelay() throws SocketException
	{
		return ep.getTcpNoDelay();
	}

	/**
	 * Sets whether to disable the Nagle algorithm which can hold data for
	 * a short while in the hopes of combining writes to form larger packets.
	 *
	 * @param		on True, immediately send any small outgoing packets;
	 *			False, small outgoing packets may be delayed to form larger
	 *			packets.
	 */
	public void setTcpNoDelay(boolean on) throws SocketException
	{
		ep.setTcpNoDelay(on);
	}

	/**
	 * Notification that the timeout value was changed or requested. This
	 * allows the underlying implementation to take any necessary precautions
	 * for the basic timeout mechanisms operate properly.
	 */
	protected void setTimeoutHook()
	{
		// Nothing to apply before connecting. Each read sets its own socket timeout from the
		// request's deadline anyway.
		if (ep == null)
		{
			return;
		}

		try
		{
			ep.setSoTimeout(getTimeout());
		}
		catch (Throwable t)
		{
			Debug.exception(this, "setTimeoutHook", t, true);
		}
	}

	/**
	 * Provides the "secure" flag for this endpoint indicating if a secure
	 * protocol is being used.
	 *
	 * @return	True, secure protocol being used over connection; False,
	 *				secure protocol not used.
	 */
	public boolean isSecure()
	{
		return secure;
	}

	/**
	 * Basic connect primitive.
	 *
	 * @param		addr Address of peer endpoint
	 * @param		port Port of peer endpoint
	 * @param		lst Listener to be notified when the request is complete
	 */
	public void beginConnect(InetAddress addr, int port, AsyncIOListener lst)
	{
		// The called address is recorded before the state check, so it is set even when the
		// connect is refused.
		setCalled(addr, port);
		AsyncIORequestImpl req = AsyncIORequestImpl
			.getConnectReq(this, addr, port, handler, lst);
		// Only a move from state 0 to 1 may start a connect. Any other state fails this request
		// without touching the current connection.
		if (!state.compareAndSet(0, 1))
		{
			req.fail(new ConnectException("AsyncEndpoint is not disconnected"));
		}
		else
		{
			// The connect request is executed directly, not placed on either queue.
			req.execute();
		}
		// The request block is disposed on both the refused and the attempted path.
		req.dispose();
	}

	/**
	 * Attempt to establish a tunnel connection to a peer endpoint. This
	 * method will normally be avoided in favor of using a generic connection
	 * method which would select the appropriate connection method for the
	 * given endpoint. However, for those instances where tunneling is
	 * absolutely required, this method provides this service while being
	 * asychronous.
	 *
	 * @param		target Address to which a connection is desired
	 * @param		port Port of peer endpoint
	 * @param		proxy Address of proxy
	 * @param		proxyPort Port of proxy
	 * @param		method Tunnelling method, as named to EndpointCaller.tunnel (e.g., http)
	 * @param		options String containing the tunnel options, or null for the defaults
	 * @param		lst Listener to be notified
	 */
	protected void beginTunnel(String target, int port, String proxy, int proxyPort,
		String method, String options, AsyncIOListener lst)
	{
		AsyncIORequestImpl req = AsyncIORequestImpl
			.getConnectReq(this, target, port, handler, lst);
		// Same guard as beginConnect: a tunnel is attempted only from state 0.
		if (!state.compareAndSet(0, 1))
		{
			req.fail(new ConnectException("AsyncEndpoint is not disconnected"));
		}
		else
		{
			try
			{
				ep = EndpointCaller
					.tunnel(target, port, proxy, proxyPort, method, options);
				istr = ep.getInputStream();
				ostr = ep.getOutputStream();
				state.set(3);
				req.dispatch();
			}
			catch (IOException iox)
			{
				state.set(0);
				req.fail(iox);
			}
		}
		req.dispose();
	}

	/**
	 * Writes a series of bytes to the output.
	 *
	 * @param		b Input buffer from which to read bytes
	 * @param		off Offset into buffer of first byte to write
	 * @param		len Number of bytes to write
	 * @param		lst Listener to be notified when the request is complete
	 * @return		Always 0; the write completes asynchronously
	 *
	 * @exception	ConnectException If the endpoint isn't open
	 */
	public int beginWrite(byte[] b, int off, int len, AsyncIOListener lst)
		throws IOException
	{
		// Writes are accepted only in state 3. The request is queued and its outcome reaches the
		// listener, so the 0 returned is not a byte count.
		if (state.get() != 3) throw new ConnectException(
			"AsyncEndpoint is not connected");
		AsyncIORequestImpl req = AsyncIORequestImpl
			.getWriteReq(this, b, off, len, handler, lst);
		outputQueue.process(req);
		return 0;
	}

	/**
	 * The base of the beginRead() method that can be used for either a
	 * simple read or a deadline read.
	 *
	 * @param		b		Input buffer to which data should be read
	 * @param		off		Offset in buffer to place first byte
	 * @param		len		Maximum number of bytes to read
	 * @param		lst		Listener to notify when request is complete
	 *
	 * @return		Always 0; the read completes asynchronously
	 *
	 * @exception	ConnectException If the endpoint isn't open
	 */
	protected int beginReadImpl(byte[] b, int off, int len, AsyncIOListener lst)
		throws IOException
	{
		if (state.get() != 3) throw new ConnectException(
			"AsyncEndpoint is not connected");
		AsyncIORequestImpl req = AsyncIORequestImpl
			.getReadReq(this, b, off, len, getTimeout(), handler, lst);
		inputQueue.process(req);
		return 0;
	}

	/**
	 * Closes this endpoint.
	 *
	 * @param		lst Listener to notify when request is complete
	 */
	public void beginClose(AsyncIOListener lst)
	{
		if (!state.compareAndSet(3, 4))
		{
			AsyncIORequestImpl req = AsyncIORequestImpl
				.getCloseReq(this, handler, lst);
			req.fail(new ConnectException("AsyncEndpoint is not connected"));
			req.dispose();
		}
		else
		{
			super.beginClose(lst);
		}
	}

	/**
	 * Perform the actual write requested. Properly generated exceptions are
	 * expected by the receiver.
	 *
	 * @param		req Request block specifying the information about this
	 *				request
	 * @param		b Input buffer from which to read bytes
	 * @param		off Offset into buffer of first byte to write
	 * @param		len Number of bytes to write
	 *
	 * @return		Number of bytes actually written.
	 *
	 * @exception	IOException If an error occurs
	 */
	protected int actualWrite(AsyncIORequestImpl req, byte[] b, int off, int len)
		throws IOException
	{
		// The stream write takes all len bytes or throws, so len is reported as written.
		ostr.write(b, off, len);
		return len;
	}

	/**
	 * Perform the actual read requested. Properly generated exceptions are
	 * expected by the receiver.
	 *
	 * @param		req Request block specifying the information about this
	 *				request
	 * @param		b Input buffer to which data should be read
	 * @param		off Offset in buffer to place first byte
	 * @param		len Maximum number of bytes to read
	 * @return		Number of bytes read into buffer
	 *
	 * @exception	InterruptedIOException If a timeout occurs while reading
	 * @exception	IOException If an error occurs
	 */
	protected int actualRead(AsyncIORequestImpl req, byte[] b, int off, int len)
		throws IOException
	{
		long deadline = req.getTimeout();
		int timeout = 0;
		// The request timeout is an absolute deadline in milliseconds. For a deadline 250 ms
		// ahead, the socket timeout is 250. A deadline reached or passed becomes 1, because a
		// socket timeout of 0 means wait indefinitely. A deadline of 0 or less leaves the timeout
		// at 0, which blocks without limit.
		if (deadline > 0)
		{
			timeout = (int) (deadline - System.currentTimeMillis());
			if (timeout <= 0)
			{
				timeout = 1;
			}
		}
		ep.setSoTimeout(timeout);
		return istr.read(b, off, len);
	}

	/**
	 * Performs the actual direct connection for this endpoint to the peer
	 * endpoint specified.
	 *
	 * @param		req Request information block
	 * @param		addr Address of peer endpoint
	 * @param		port Port of peer endpoint
	 *
	 * @exception	IOException If the connection attempt fails
	 */
	protected boolean actualConnect(AsyncIORequestImpl req, InetAddress addr,
		int port)
		throws IOException
	{
		try
		{
			ep = EndpointCaller.direct(addr, port);
			istr = ep.getInputStream();
			ostr = ep.getOutputStream();
			// State 3 is set only after both streams are in place, so a write accepted in state 3
			// always finds them.
			state.set(3);
			return true;
		}
		catch (IOException iox)
		{
			// On failure everything returns to disconnected (state 0) so a later connect can be
			// tried, and the exception is rethrown so the request reports it.
			ep = null;
			istr = null;
			ostr = null;
			state.set(0);
			throw iox;
		}
	}

	/**
	 * Implements the actual close of the endpoint.
	 *
	 * @param		req Request information block
	 *
	 * @return		True, completed immediately; False, completion will be
	 *				registered later.
	 */
	protected boolean actualClose(AsyncIORequestImpl req)
		throws IOException
	{
		// The endpoint is posted behind the queued writes, so it is closed once they are done.
		outputQueue.process(ep);
		outputQueue.setEnabled(false);
		inputQueue.setEnabled(false);
		/*
		 * This queue is stopped before we leave this routine, its writes done.
		 */
		outputQueue.stop(true);
		inputQueue.stop(false);
		ep.closeForce();
		// Every use of ep, istr or ostr after this point needs a new connect first.
		ep = null;
		istr = null;
		ostr = null;
		// Back in state 0, the endpoint may be connected again with beginConnect.
		state.set(0);
		return true;
	}
}
