/*
 * A blocking FIFO queue passing objects from producers to consumers. add appends under lock and
 * wakes one waiter on notifier; next removes the head, blocking until data, an error or an
 * interrupt arrives. The list is guarded by lock, while waiting happens on notifier, so a sleeping
 * consumer never holds the list lock. After setError, every call to next throws that exception,
 * even when items remain.
 */
package com.syrorio.utils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.LinkedList;

public class ObjectBuffer
{
	LinkedList buffer = new LinkedList ();
	Object lock = new Object ();
	Object notifier = new Object ();
	IOException ioexception = null;

	// ms == 0 waits until data or an error arrives
	private void waitForData (long ms)
	{
		synchronized (notifier)
		{
			long deadline = System.currentTimeMillis () + ms;
			while (buffer.size () == 0 && ioexception == null)
			{
				long remaining = ms == 0 ? 0 : deadline - System.currentTimeMillis ();
				if (ms > 0 && remaining <= 0)
				{
					break;
				}
				try
				{
					notifier.wait (remaining);
				}
				catch (InterruptedException ioe)
				{
					Thread.currentThread ().interrupt ();
					break;
				}
			}
		}
	}

	private void waitForData ()
	{
		waitForData (0);
	}

	public boolean contains (Object o)
	{
		synchronized (lock)
		{
			for (int i = 0; i < buffer.size (); i++)
			{
				if (o.equals (buffer.get (i)))
				{
					return true;
				}
			}
			return false;
		}
	}

	public void remove (Object o)
	{
		synchronized (lock)
		{
			buffer.remove (o);
		}
	}

	public void clear ()
	{
		synchronized (lock)
		{
			// Replaces the list rather than emptying it.
			buffer = new LinkedList ();
		}
	}

	public boolean hasNext ()
	{
		if (buffer.size () > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public Object next () throws IOException
	{
		// Loops because another consumer can take the item between the wakeup and taking the lock.
		// An interrupt surfaces as InterruptedIOException only once a wait has returned with
		// nothing to take.
		while (true)
		{
			waitForData ();
			if (ioexception != null)
			{
				throw ioexception;
			}
			synchronized (lock)
			{
				if (hasNext ())
				{
					return buffer.remove (0);
				}
			}
			if (Thread.currentThread ().isInterrupted ())
			{
				throw new InterruptedIOException ();
			}
		}
	}

	// Returns null if it times out.
	public Object next (long ms) throws IOException
	{
		waitForData (ms);
		if (ioexception != null)
		{
			throw ioexception;
		}
		synchronized (lock)
		{
			if (hasNext ())
			{
				return buffer.remove (0);
			}
			else
			{
				return null;
			}
		}
	}

	public void add (Object o)
	{
		synchronized (lock)
		{
			buffer.add (o);
		}
		synchronized (notifier)
		{
			// Wakes one waiting consumer for each added item.
			notifier.notify ();
		}
	}

	public void setError (IOException t)
	{
		ioexception = t;
		synchronized (notifier)
		{
			// notifyAll makes every blocked consumer see the error.
			notifier.notifyAll ();
		}
	}
}
