package com.dormelio.net;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketException;

/**
 * This utility class provides access to the socket buffer size methods of
 * java.net.Socket through reflection, so that code using it still runs on
 * platforms where those methods are not available, while using them where
 * they are.
 *
 */
public class SocketUtil
{
	/**
	 * Each stays null if the lookup did not run or failed. The public methods then skip the
	 * setting or report -1.
	 */
	static Method setSendSize = null;
	static Method getSendSize = null;
	static Method setRecvSize = null;
	static Method getRecvSize = null;

	/**
	 * Shared argument list for the no-argument getters.
	 */
	static Object emptyArgs[] = new Object[0];
	static
	{
		Class setSig[] = new Class[] { Integer.TYPE };
		Class getSig[] = new Class[0];

		// A single try covers all four lookups. The first missing method stops the rest, which
		// stay null, while those found earlier are kept.
		try
		{
			setSendSize = Socket.class.getMethod("setSendBufferSize", setSig);
			getSendSize = Socket.class.getMethod("getSendBufferSize", getSig);
			setRecvSize = Socket.class.getMethod("setReceiveBufferSize", setSig);
			getRecvSize = Socket.class.getMethod("getReceiveBufferSize", getSig);
		}
		catch (NoSuchMethodException nsmx)
		{
		}
	}

	private SocketUtil()
	{
	}

	/**
	 * Sets the size of the send buffer to the number of bytes specified.
	 * If the underlying implementation does not support buffer size
	 * specifications, the request is silently ignored by this method.
	 *
	 * @param		s Socket on which to set the size
	 * @param		size Size in bytes of the send buffer
	 *
	 * @exception	SocketException If the implementation rejects this
	 *			operation
	 */
	public static void setSendBufferSize(Socket s, int size)
		throws SocketException
	{
		if (setSendSize != null)
		{
			try
			{
				// The int is boxed as an Integer to match the int parameter in the reflective
				// call.
				Object args[] = new Object[] { new Integer(size) };
				setSendSize.invoke(s, args);
			}
			catch (Throwable t)
			{
				// The reflective call wraps a failure of the socket itself.
				t = (t instanceof InvocationTargetException) ? t.getCause() : t;
				// Any throwable that is not a SocketException is discarded, and the call returns
				// normally.
				if (t instanceof SocketException)
				{
					throw ((SocketException) t);
				}
			}
		}
	}

	/**
	 * Gets the size of the send buffer in bytes. If the underlying
	 * implementation does not support buffer sizes, this
	 * method will return -1.
	 *
	 * @param	s Socket from which to get the size
	 * @return	Number of bytes in the send buffer, or -1 if this
	 *			implementation doesn't support buffers.
	 *
	 * @exception SocketException If the implementation rejects this
	 *			operation, probably as a result of an invalid socket
	 */
	public static int getSendBufferSize(Socket s)
		throws SocketException
	{
		if (getSendSize != null)
		{
			try
			{
				return ((Integer) getSendSize.invoke(s, emptyArgs)).intValue();
			}
			catch (Throwable t)
			{
				t = (t instanceof InvocationTargetException) ? t.getCause() : t;
				if (t instanceof SocketException)
				{
					throw ((SocketException) t);
				}
			}
		}
		// -1 covers both an unavailable method and a discarded failure.
		return -1;
	}

	/**
	 * Sets the size of the receive buffer to the number of bytes specified.
	 * If the underlying implementation does not support buffer size
	 * specifications, the request is silently ignored by this method.
	 *
	 * @param		s Socket on which to set the size
	 * @param		size Size in bytes of the receive buffer
	 *
	 * @exception	SocketException If the implementation rejects this
	 *			operation
	 */
	public static void setRecvBufferSize(Socket s, int size)
		throws SocketException
	{
		if (setRecvSize == null) return;

		try
		{
			Object args[] = new Object[] { new Integer(size) };
			setRecvSize.invoke(s, args);
		}
		catch (Throwable t)
		{
			t = (t instanceof InvocationTargetException) ? t.getCause() : t;
			if (t instanceof SocketException)
			{
				throw ((SocketException) t);
			}
		}
	}

	/**
	 * Gets the size of the receive buffer in bytes. If the underlying
	 * implementation does not support buffer sizes, this
	 * method will return -1.
	 *
	 * @param	s Socket from which to get the size
	 * @return	Number of bytes in the receive buffer, or -1 if this
	 *			implementation doesn't support buffers.
	 *
	 * @exception SocketException If the implementation rejects this
	 *			operation, probably as a result of an invalid socket
	 */
	public static int getRecvBufferSize(Socket s)
		throws SocketException
	{
		if (getRecvSize == null) return -1;

		try
		{
			return ((Integer) getRecvSize.invoke(s, emptyArgs)).intValue();
		}
		catch (Throwable t)
		{
			t = (t instanceof InvocationTargetException) ? t.getCause() : t;
			if (t instanceof SocketException)
			{
				throw ((SocketException) t);
			}
		}
		return -1;
	}
}
