package com.dormelio.net.http;

import com.dormelio.util.Debug;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.LinkedList;

/**
 * This class provides a FIFO structure for holding stream data.  It is
 * optimized for Java NIO style usage where a single thread will be
 * doing reads and a single thread will be doing writes.  When either
 * thread gets blocked on the buffer, there is an optional blocking hook
 * which can be used to communicate back to the source or sink of the buffer's
 * data that any attempted operation should be deferred.
 */
public class CircularBuffer {
	/**
	 * buffer also serves as the open flag: null means closed, and every wait loop exits once it is
	 * set to null.
	 */
	private byte[] buffer = null;
	private int size;
	/**
	 * head is the next index to read and tail the next to write. Both are equal when the buffer is
	 * empty and when it is full, so avail (0..size) is what tells those two states apart.
	 */
	private int head;
	private int tail;
	private int avail;
	/**
	 * Read timeout in milliseconds; 0 waits without limit. Only blocking reads use it, never
	 * writes.
	 */
	private int timeout;
	private Object lock = new Object();
	private int exceptionMode = DONT_THROW;
	private LinkedList exceptionQueue = new LinkedList();
	private boolean closeOnDrain = false;
	private BlockedReadHook readHook = null;
	private BlockedWriteHook writeHook = null;
	private String name = "";

	public static final int DONT_THROW = 0;
	public static final int THROW_ON_READ = 1;
	public static final int THROW_ON_WRITE = 2;

	public interface BlockedReadHook {
		void readAvailable();
	}

	public interface BlockedWriteHook {
		void writeAvailable();
	}

	public CircularBuffer(int nBytes) {
		size = nBytes;
		buffer = new byte[size];
		head = 0;
		tail = 0;
		avail = 0;
		timeout = 0;
	}

	public void setDiagnosticName(String nm) {
		name = nm;
	}

	public void setReadTimeout(int msec) {
		timeout = msec;
	}

	public int getReadTimeout() {
		return timeout;
	}

	public int getExceptionMode() {
		return exceptionMode;
	}

	public void setExceptionMode(int mode) {
		exceptionMode = mode;
	}

	/**
	 * Read a single byte from the buffer, blocking if necessary.
	 *
	 * @return A single byte.
	 *
	 * @exception IOException  Thrown when no byte is available.
	 */
	public int read() throws IOException {
		synchronized (lock) {
			try {
				waitNotEmpty();
			} catch (EOFException ex) {
				return -1;
			}

			int value = buffer[head++] & 0xFF;

			if (head == size)
				head = 0;

			// The post-decrement tests the count before this read, so the writer is woken only
			// when a byte is taken from a full buffer.
			if (avail-- == size)
				lock.notify();

			return value;
		}
	}

	/**
	 * Read up to the requested length of bytes from the buffer, blocking if
	 * necessary.
	 *
	 * @param buf    A byte array to receive the read data.
	 * @param off    The offset within this array to store read data.
	 * @param len    The maximum number of bytes to receive.
	 *
	 * @return  The number of bytes that were read.
	 *
	 * @exception  IOException  Thrown if an error occurs while reading.
	 */
	public int read(byte[] buf, int off, int len) throws IOException {
		int nRead = 0;

		synchronized (lock) {
			try {
				waitNotEmpty();
			} catch (EOFException ex) {
				return -1;
			}

			// Captured after the wait and before copying, because copyOut lowers avail and a full
			// buffer could no longer be recognised afterwards.
			boolean wasFull = (avail == size);
			nRead = copyOut(buf, off, len);

			if (wasFull) {
				lock.notify();
			}

			return nRead;
		}
	}

	/**
	 * Perform a non-blocking read of up to the requested number of bytes from
	 * this circular buffer.  If no bytes are available for reading at this time,
	 * then the supplied <code>BlockedReadHook</code> object is registered to be
	 * notified when bytes become available.  The hook's <code>readAvailable()</code>
	 * method will be called when a non-zero number of bytes have been written.
	 * The hook will be directly called once only, so the code of that method
	 * should perform the read and bytes and then re-initiate the blocked read
	 * or reinstall a new hook as soon as possible to avoid missing any
	 * notifications.
	 *
	 * @param buf    A byte array to receive the read data.
	 * @param off    The offset within this array to store read data.
	 * @param len    The maximum number of bytes to receive.
	 * @param hook   A hook to be notified if the read blocks.
	 *
	 * @return  The number of bytes that were read.
	 *
	 * @exception  IOException  Thrown if an error occurs while reading.
	 */
	public int read(
				byte[] buf,
				int off,
				int len,
				BlockedReadHook hook)
			throws IOException {
		BlockedWriteHook writeNotify = null;
		int nRead = 0;

		synchronized (lock) {
			exceptionCheck();

			// When empty, this returns 0 and the hook replaces any earlier one; only the next
			// non-blocking write calls it.
			if (avail == 0) {
				readHook = hook;
			} else {
				nRead = copyOut(buf, off, len);

				// The write hook is cleared under the lock so it fires once, and it is called
				// after the lock is released.
				writeNotify = writeHook;
				writeHook = null;

				lock.notify();
			}
		}

		if (writeNotify != null)
			writeNotify.writeAvailable();

		return nRead;
	}

	/**
	 * Caller holds the lock. The copy is done in two parts to handle wrap-around. Example: size 8,
	 * head 6, avail 4, len 10 copies indices 6..7, wraps head to 0, then copies 0..1 and returns
	 * 4. Returns 0 if avail is 0.
	 */
	private int copyOut(byte[] buf, int off, int len) {
		int nBytes;
		int nRead = 0;

		nBytes = Math.min(avail, len);
		nBytes = Math.min(nBytes, size - head);
		System.arraycopy(buffer, head, buf, off, nBytes);

		off += nBytes;
		len -= nBytes;
		head += nBytes;
		avail -= nBytes;
		nRead += nBytes;

		if (head == size)
			head = 0;

		nBytes = Math.min(len, avail);

		if (nBytes > 0) {
			System.arraycopy(buffer, head, buf, off, nBytes);

			off += nBytes;
			len -= nBytes;
			head += nBytes;
			avail -= nBytes;
			nRead += nBytes;
		}

		return nRead;
	}

	/**
	 * Write a single byte to the buffer, blocking if necessary.
	 *
	 * @param value  A single byte to write.
	 *
	 * @exception IOException  Thrown when the byte can't be written.
	 */
	public void write(int value) throws IOException {
		synchronized (lock) {
			waitNotFull();

			buffer[tail++] = (byte)value;

			if (tail == size)
				tail = 0;

			// Only the write that makes an empty buffer non-empty wakes the reader.
			if (avail++ == 0)
				lock.notify();
		}
	}

	/**
	 * Write a set of bytes to the buffer, blocking if necessary.
	 *
	 * @param buf    A byte array containing the bytes to write.
	 * @param off    The offset within the buffer to start writing from.
	 * @param len    The number of bytes to write.
	 *
	 * @exception  IOException  Thrown if an error occurs while writing.
	 */
	public void write(byte[] buf, int off, int len) throws IOException {
		synchronized (lock) {
			// Large writes are split into chunks, blocking whenever the buffer is full, until all
			// len bytes are stored.
			while ((len > 0) && (buffer != null)) {
				waitNotFull();
				boolean wasEmpty = (avail == 0);
				int n = copyIn(buf, off, len);
				off += n;
				len -= n;

				if (wasEmpty) {
					lock.notify();
				}
			}
		}
	}

	/**
	 * Perform a non-blocking write of bytes into this circular buffer.  If any
	 * number of bytes can be written, the operation will succeed immediately.
	 * If no bytes can be written, then the supplied <code>BlockWriteHook</code>
	 * object is registered to be notified when space becomes available.  The
	 * hook's <code>writeAvailable()</code> method will be called when a non-zero
	 * number of bytes become available.  The hook will be called directly
	 * exactly once.
	 *
	 * @param buf    A byte array containing the bytes to write.
	 * @param off    The offset within the buffer to start writing from.
	 * @param len    The number of bytes to write.
	 * @param hook   A hook to be notified if the write fails.
	 *
	 * @return   The number of bytes that were written.
	 *
	 * @exception  IOException  Thrown if an error occurs while writing.
	 */
	public int write(
				byte[] buf,
				int off,
				int len,
				BlockedWriteHook hook)
			throws IOException {
		BlockedReadHook readNotify = null;
		int nWritten = 0;

		synchronized (lock) {
			exceptionCheck();

			// When full, this returns 0 and registers the hook, which fires on the next
			// non-blocking read that takes data.
			if (avail == size) {
				writeHook = hook;
			} else {
				nWritten = copyIn(buf, off, len);

				// A blocking reader waits on the lock, a non-blocking one through its hook.
				readNotify = readHook;
				readHook = null;

				lock.notify();
			}
		}

		if (readNotify != null)
			readNotify.readAvailable();

		return nWritten;
	}

	/**
	 * Mirror of copyOut. Example: size 8, tail 6, avail 2, len 5 gives min(6, 5, 2) = 2 bytes into
	 * 6..7, tail wraps to 0, then min(8 - 4, 3) = 3 bytes into 0..2, returning 5.
	 */
	private int copyIn(byte[] buf, int off, int len) {
		int nWritten = 0;

		int nBytes = Math.min((size - avail), len);
		nBytes = Math.min((size - tail), nBytes);
		System.arraycopy(buf, off, buffer, tail, nBytes);

		off += nBytes;
		len -= nBytes;
		nWritten += nBytes;
		tail += nBytes;
		avail += nBytes;

		if (tail == size)
			tail = 0;

		nBytes = Math.min((size - avail), len);

		if (nBytes > 0) {
			System.arraycopy(buf, off, buffer, tail, nBytes);

			off += nBytes;
			len -= nBytes;
			tail += nBytes;
			avail += nBytes;
			nWritten += nBytes;
		}

		return nWritten;
	}

	/**
	 * Determines how many bytes are currently available in this circular
	 * buffer.
	 *
	 * @return Number of bytes that can be read.
	 */
	public int nBytesReadable() {
		synchronized (lock) {
			return avail;
		}
	}

	/**
	 * Determines how many bytes of space are available for writing in this
	 * circular buffer.
	 *
	 * @return Number of bytes that can be written.
	 */
	public int nBytesWritable() {
		synchronized (lock) {
			return (size - avail);
		}
	}

	/**
	 * Closes the circular buffer.  If nothing was posted to the buffer, then
	 * reads and writes quickly become failures.  If there are queued exceptions
	 * in the buffer, then calling this method prevents new reads after the
	 * unread bytes are drained typically followed before that by queued
	 * exceptions.
	 */
	public void close() {
		synchronized (lock) {
			// With no queued exception, or nothing left to read, the buffer closes at once and
			// unread bytes are dropped. Otherwise closing waits until exceptionCheck delivers the
			// exception after the data drains.
			if (exceptionQueue.isEmpty()) {
				buffer = null;
				avail = 0;

				lock.notifyAll();
			} else if (avail == 0) {
				buffer = null;

				lock.notifyAll();
			} else {
				closeOnDrain = true;
			}
		}
	}

	/**
	 * Determines whether the buffer has been closed.
	 *
	 * @return True if closed, false if open.
	 */
	public boolean isClosed() {
		boolean isClosed = false;

		synchronized (lock) {
			isClosed = (buffer == null);
		}

		return isClosed;
	}

	/**
	 * Enqueue an exception to be thrown in a blocked reader or writer.
	 *
	 * @param ex  IOException to be thrown.
	 */
	public void post(IOException ex) {
		BlockedReadHook rhook = null;
		BlockedWriteHook whook = null;

		synchronized (lock) {
			exceptionQueue.addLast(ex);

			// Wakes both sides so a blocked reader or writer reaches exceptionCheck. The hook
			// chosen depends only on the mode, and hooks are called outside the lock.
			lock.notifyAll();

			switch (exceptionMode) {
			case THROW_ON_READ:
				rhook = readHook;

				break;

			case THROW_ON_WRITE:
				whook = writeHook;

				break;
			}
		}

		try {
			if (rhook != null)
				rhook.readAvailable();

			if (whook != null)
				whook.writeAvailable();
		} catch (Throwable t) {
			// A failing hook is logged, not passed back to the poster.
			Debug.exception(this, "post", t, true);
		}
	}

	/**
	 * Must be called with the lock held. In THROW_ON_READ mode the exception waits until every
	 * buffered byte is read, so earlier data is not lost. THROW_ON_WRITE throws on any check,
	 * including a read.
	 */
	private void exceptionCheck() throws IOException {
		if (exceptionQueue.isEmpty())
			return;

		IOException ex = null;

		switch (exceptionMode) {
		case THROW_ON_READ:

			if (avail == 0) {
				ex = (IOException)exceptionQueue.removeFirst();

				if (closeOnDrain) {
					buffer = null;
					closeOnDrain = false;
				}

				throw ex;
			}

			break;

		case THROW_ON_WRITE:
			throw (IOException)exceptionQueue.removeFirst();
		}
	}

	private void waitNotEmpty() throws IOException {
		exceptionCheck();

		// The deadline is fixed once. delay is recomputed after each wake-up so notifies cannot
		// extend the total wait.
		if (timeout > 0) {
			long delay = timeout;
			long now = System.currentTimeMillis();
			long t = now + timeout;

			while ((avail == 0) && (delay > 0) && (buffer != null)) {
				try {
					lock.wait(delay);
					exceptionCheck();
				} catch (InterruptedException ex) {
					throw new InterruptedIOException();
				}

				now = System.currentTimeMillis();
				delay = t - now;
			}
		} else {
			while ((avail == 0) && (buffer != null)) {
				try {
					lock.wait();
					exceptionCheck();
				} catch (InterruptedException ex) {
					throw new InterruptedIOException();
				}
			}
		}

		exceptionCheck();

		// Closed takes precedence over a timeout; callers turn EOFException into -1, while
		// InterruptedIOException means no data arrived in time.
		if (buffer == null)
			throw new EOFException();

		if (avail == 0)
			throw new InterruptedIOException();
	}

	private void waitNotFull() throws IOException {
		exceptionCheck();

		// closeOnDrain stops writers even while unread data remains.
		while ((avail == size) && (buffer != null) && (!closeOnDrain)) {
			try {
				lock.wait();
			} catch (InterruptedException ex) {
				throw new InterruptedIOException();
			}
		}

		// Here a queued exception reaches the writer in every mode, DONT_THROW included.
		if (!exceptionQueue.isEmpty()) {
			throw (IOException)exceptionQueue.removeFirst();
		}

		if ((buffer == null) || closeOnDrain)
			throw new SocketException("Connection closed");
	}
	
}
