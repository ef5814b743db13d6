package com.dormelio.net;

/**
 * FIFO queue whose elements carry their own link, so an element can sit in only one queue at a
 * time. Head, tail and count are read and written only while holding lock.
 */
public class RequestQueue
{
	/**
	 * Element of a request queue. Elements link themselves to the next
	 * element in the queue.
	 *
	 */
	public interface Queueable
	{
		/** Set the next object in the queue. */
		void setNext(Queueable next);

		/** Get the next object in the queue. */
		Queueable getNext();
	}

	Queueable head;
	Queueable tail;
	Object lock;
	int count;

	/**
	 * Constructs an empty request queue.
	 */
	public RequestQueue()
	{
		head = null;
		tail = null;
		lock = new Object();
		count = 0;
	}

	/**
	 * Gets the first element of the queue.
	 *
	 * @return	First element of the queue.
	 */
	public Queueable getHead()
	{
		synchronized (lock)
		{
			return head;
		}
	}

	/**
	 * Tests whether the queue is empty. This test is done atomically with
	 * respect to insertions and removals.
	 *
	 * @return	True if the queue contains no elements; False if the queue
	 *		contains some elements
	 */
	public boolean isEmpty()
	{
		synchronized (lock)
		{
			return (head == null);
		}
	}

	/**
	 * Removes the element at the front of the queue.
	 *
	 * @return True if more elements are on the queue after the removal has
	 *		occurred
	 */
	public boolean remove()
	{
		boolean more = true;

		synchronized (lock)
		{
			if (head != null)
			{
				Queueable old = head;
				// When the last element leaves, tail is cleared too, so the next add starts a
				// fresh chain from head.
				head = head.getNext();
				if (head == null)
				{
					tail = null;
					more = false;
				}
				// Unlink the removed element so it can be added again and no longer holds its old
				// successors.
				old.setNext(null);
				count--;
			}
			else
			{
				more = false;
			}
		}

		return (more);
	}

	/**
	 * This routine removes every element on the queue atomically, i.e.,
	 * it does all the removals without any other operations interleaved
	 * between. The array it returns contains all the elements removed
	 * from the request queue.
	 *
	 * @return		Array containing all the removed elements
	 */
	public Queueable[] removeAll()
	{
		Queueable[] list = null;

		synchronized (lock)
		{
			int n = 0;

			// Sized from count, so count must always equal the number of linked elements, or the
			// copy overruns or leaves null slots.
			list = new Queueable[count];

			while (head != null)
			{
				Queueable old = head;
				list[n++] = old;
				head = old.getNext();
				old.setNext(null);
			}
			tail = null;
			count = 0;
		}

		return (list);
	}

	/**
	 * Appends the object to the request queue.
	 *
	 * @param		obj Object being appended to queue
	 * @return	True if the queue was empty prior to the addition
	 */
	public boolean add(Queueable obj)
	{
		boolean empty = false;

		// Any stale link is dropped so the new tail never drags a chain in with it; this runs
		// outside the lock, so obj must not be linked in any queue.
		obj.setNext(null);
		synchronized (lock)
		{
			if (head == null)
			{
				// A true result tells the caller the queue went from empty to non-empty.
				empty = true;
				tail = obj;
				head = obj;
			} else
			{
				tail.setNext(obj);
				tail = obj;
			}
			count++;
		}

		return (empty);
	}
}
