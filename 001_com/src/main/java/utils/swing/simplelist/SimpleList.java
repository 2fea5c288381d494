/*
 * Wraps an ArrayList with a read-write lock and an event manager so changes can be reported to
 * list listeners. Reads take the read lock for a single call. Unless its thread is in a batch,
 * each mutator calls manager.start(), takes the write lock, records an event for each change
 * before applying it, then releases the lock and calls manager.end(). startBatch and endBatch open
 * that bracket once for many changes on one thread, and inBatch tells the mutators to skip their
 * own.
 */
package utils.swing.simplelist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import utils.swing.simplelist.listener.ListListener;
import utils.swing.simplelist.listener.SimpleEventManager;

public class SimpleList<T> implements EventList<T>
{
	protected ArrayList<T> list;
	protected SimpleEventManager manager = new SimpleEventManager();
	protected SimpleLock lock;
	/**
	 * Thread that called startBatch; it is compared by identity, so only that thread skips
	 * locking.
	 */
	private volatile Thread batchThread=null;
	private Comparator<T> comparator = null;
			
	public SimpleList()
	{
		this(null);
	}
	public SimpleList(Comparator<T> comparator)
	{
		this.comparator=comparator;
		list = new ArrayList();
		lock = new SimpleLock();
	}
	public String toString()
	{
		return list.toString();
	}
	/**
	 * Copies the elements under the read lock into a list with its own lock and event manager, so
	 * this list's listeners are not carried over; the elements themselves are shared.
	 */
	public Object clone()
	{
		lock.getReadLock();
		try
		{
			SimpleList clone = new SimpleList(comparator);
			clone.list=(ArrayList)list.clone();
			return clone;
		}
		finally
		{
			lock.releaseReadLock();
		}
	}
	/**
	 * Lets callers hold the read lock across several calls, for example around an iterator.
	 */
	public SimpleLock getLock()
	{
		return lock;
	}
	/**
	 * The event index is the size before the add, which is where the element lands: a list of 3
	 * reports index 3.
	 */
	public boolean add(T e)
	{
		boolean result = false;
		if(!inBatch())
		{
			manager.start();
			lock.getReadWriteLock();
		}
		try
		{
			manager.createInsertEvent(list.size(),e);
			result = list.add(e);
		}
		finally
		{
			// The lock is released before manager.end(), so whatever end() does runs without the
			// write lock held.
			if(!inBatch())
			{
				lock.releaseReadWriteLock();
				manager.end();
			}
		}
		return result;
	}
	/**
	 * Holds the lock and the event manager open across several changes, so that
	 * notification happens once, when the batch ends.
	 */
	public void startBatch()
	{
		manager.start();
		lock.getReadWriteLock();
		batchThread=Thread.currentThread();
	}
	/**
	 * Must run on the thread that called startBatch, because only the owner can unlock the write
	 * lock; batchThread is cleared first so this thread no longer counts as being in a batch.
	 */
	public void endBatch()
	{
		batchThread=null;
		lock.releaseReadWriteLock();
		manager.end();
	}
	private boolean inBatch()
	{
		return batchThread==Thread.currentThread();
	}
	public void add(int index,T element)
	{
		if(!inBatch())
		{
			manager.start();
			lock.getReadWriteLock();
		}
		try
		{
			manager.createInsertEvent(index,element);
			list.add(index,element);
		}
		finally
		{
			if(!inBatch())
			{
				lock.releaseReadWriteLock();
				manager.end();
			}
		}
	}

	/**
	 * Events come with ascending indices starting at the old end; returns true even when c is
	 * empty.
	 */
	public boolean addAll(Collection<? extends T> c) 
	{
		if(!inBatch())
		{
			manager.start();
			lock.getReadWriteLock();
		}
		try
		{
			int index = list.size();
			for(T o : c)
			{
				manager.createInsertEvent(index++,o);
				list.add(o);
			}
			return true;
		}
		finally
		{
			if(!inBatch())
			{
				lock.releaseReadWriteLock();
				manager.end();
			}
		}
	}

	/**
	 * Each element goes in after the previous one: index 2 with [a,b] reports 2, then 3.
	 */
	public boolean addAll(int index,Collection<? extends T> c)
	{
		if(!inBatch())
		{
			manager.start();
			lock.getReadWriteLock();
		}
		try
		{
			Iterator<? extends T> it = c.iterator();
			while(it.hasNext())
			{
				T o = it.next();
				manager.createInsertEvent(index,o);
				list.add(index++,o);
			}
			return true;
		}
		finally
		{
			if(!inBatch())
			{
				lock.releaseReadWriteLock();
				manager.end();
			}
		}
	}

	public void clear() 
	{
		if(!inBatch())
		{
			manager.start();
			lock.getReadWriteLock();
		}
		try
		{
			// Each removal is told at position 0, where the next element has moved up.
			for(int i=0;i<list.size();i++)
			{
				manager.createRemoveEvent(0,list.get(i));
			}
			// All events are recorded before the list is emptied; an empty list records none but
			// still starts and ends the manager.
			list.clear();
		}
		finally
		{
			if(!inBatch())
			{
				lock.releaseReadWriteLock();
				manager.end();
			}
		}
	}

	public boolean contains(Object o) 
	{
		lock.getReadLock();
		try
		{
			return list.contains(o);
		}
		finally
		{
			lock.releaseReadLock();
		}
	}

	public boolean containsAll(Collection<?> c) 
	{
		lock.getReadLock();
		try
		{
			return list.containsAll(c);
		}
		finally
		{
			lock.releaseReadLock();
		}
	}

	public T get(int index) 
	{
		lock.getReadLock();
		try
		{
			return list.get(index);
		}
		finally
		{
			lock.releaseReadLock();
		}
	}

	public int indexOf(Object o) 
	{
		lock.getReadLock();
		try
		{
			return list.indexOf(o);
		}
		finally
		{
			lock.releaseReadLock();
		}
	}

	public boolean isEmpty() 
	{
		lock.getReadLock();
		try
		{
			return list.isEmpty();
		}
		finally
		{
			lock.releaseReadLock();
		}
	}

	/**
	 * Iterates the live ArrayList; holding getLock()'s read lock keeps writers out while it runs,
	 * and a change from another thread can make the iterator throw
	 * ConcurrentModificationException.
	 */
	public Iterator<T> iterator() 
	{
		//not guarded by the lock
		return list.iterator();
	}

	public int lastIndexOf(Object o) 
	{
		lock.getReadLock();
		try
		{
			return list.lastIndexOf(o);
		}
		finally
		{
			lock.releaseReadLock();
		}
	}

	public ListIterator<T> listIterator() 
	{
		//not guarded by the lock
		return list.listIterator();
	}

	public ListIterator<T> listIterator(int index) 
	{
		//not guarded by the lock
		return list.listIterator(index);
	}

	/**
	 * Returns false early when o is absent, and the finally block still releases the lock;
	 * list.remove(o) drops the first match, the same one indexOf found.
	 */
	public boolean remove(Object o) 
	{
		boolean result = false;
		if(!inBatch())
		{
			manager.start();
			lock.getReadWriteLock();
		}
		try
		{
			int index = list.indexOf(o);
			if(index==-1)return false;
			manager.createRemoveEvent(index,o);
			result = list.remove(o);
		}
		finally
		{
			if(!inBatch())
			{
				lock.releaseReadWriteLock();
				manager.end();
			}
		}
		return result;
	}

	/**
	 * An out-of-range index throws from get before any event is recorded.
	 */
	public T remove(int index)
	{
		T result = null;
		if(!inBatch())
		{
			manager.start();
			lock.getReadWriteLock();
		}
		try
		{
			result=list.get(index);
			manager.createRemoveEvent(index,result);
			list.remove(index);
		}
		finally
		{
			if(!inBatch())
			{
				lock.releaseReadWriteLock();
				manager.end();
			}
		}
		return result;
	}

	/**
	 * Removes every occurrence of each element of c and records each at its position at that
	 * moment: [a,b,a] with c=[a] reports (0,a), then (1,a).
	 */
	public boolean removeAll(Collection<?> c) 
	{
		if(!inBatch())
		{
			manager.start();
			lock.getReadWriteLock();
		}
		try
		{
			boolean changed = false;
			Iterator<?> it = c.iterator();
			while(it.hasNext())
			{
				Object o = it.next();
				int index = list.indexOf(o);
				while(index!=-1)
				{
					manager.createRemoveEvent(index,o);
					list.remove(o);
					changed = true;
					index = list.indexOf(o);
				}
			}
			return changed;
		}
		finally
		{
			if(!inBatch())
			{
				lock.releaseReadWriteLock();
				manager.end();
			}
		}
	}

	public boolean retainAll(Collection<?> c) 
	{
		if(!inBatch())
		{
			manager.start();
			lock.getReadWriteLock();
		}
		try
		{
			boolean changed = false;
			for(int i=0;i<list.size();i++)
			{
				Object o = list.get(i);
				if(!c.contains(o))
				{
					manager.createRemoveEvent(i,o);
					list.remove(i);
					// Steps back so the element that shifted into slot i is checked next; keeping
					// only z from [x,y,z] reports (0,x), then (0,y).
					i--;
					changed = true;
				}
			}
			return changed;
		}
		finally
		{
			if(!inBatch())
			{
				lock.releaseReadWriteLock();
				manager.end();
			}
		}
	}

	/**
	 * Takes only the read lock because the list is not changed; an element not in the list gets
	 * index -1. indexOf takes the read lock again, which the reentrant lock allows, even under a
	 * batch's write lock.
	 */
	public void notifyElementUpdate(T element) 
	{
		if(!inBatch())
		{
			manager.start();
			lock.getReadLock();
		}
		try
		{
			int index = indexOf(element);
			manager.createUpdateEvent(index,element);
		}
		finally
		{
			if(!inBatch())
			{
				lock.releaseReadLock();
				manager.end();
			}
		}
	}

	/**
	 * The update event carries the new element, and the old one is returned.
	 */
	public T set(int index, T element) 
	{
		T oldElement = null;
		if(!inBatch())
		{
			manager.start();
			lock.getReadWriteLock();
		}
		try
		{
			oldElement = list.get(index);
			manager.createUpdateEvent(index,element);
			list.set(index,element);
		}
		finally
		{
			if(!inBatch())
			{
				lock.releaseReadWriteLock();
				manager.end();
			}
		}
		return oldElement;
	}

	public int size() 
	{
		lock.getReadLock();
		try
		{
			return list.size();
		}
		finally
		{
			lock.releaseReadLock();
		}
	}

	/**
	 * Returns a view backed by the list; the lock covers only its creation, not later use of the
	 * view.
	 */
	public List<T> subList(int fromIndex, int toIndex) 
	{
		lock.getReadLock();
		try
		{
			return list.subList(fromIndex,toIndex);
		}
		finally
		{
			lock.releaseReadLock();
		}
	}

	public Object[] toArray() 
	{
		lock.getReadLock();
		try
		{
			return list.toArray();
		}
		finally
		{
			lock.releaseReadLock();
		}
	}
	
	/**
	 * In one batch, removes elements absent from newData, then appends the missing ones in newData
	 * order; kept elements stay in place, so [a,b,c] made equal to [c,d] becomes [c,d].
	 */
	public void makeEqualTo(T[] newData)
	{
		startBatch();
		List<T> newDataList=Arrays.asList(newData);
		for(int i=0;i<list.size();i++)
		{
			T oldObject = list.get(i);
			if(!newDataList.contains(oldObject))
			{
				remove(oldObject);
				// Re-examines slot i, which now holds the next element.
				i--;
			}
		}
		for(int i=0;i<newData.length;i++)
		{
			// The contains check also skips duplicates within newData.
			if(!list.contains(newData[i])) add(newData[i]);
		}
		endBatch();
	}

	public <X> X[] toArray(X[] a) 
	{
		lock.getReadLock();
		try
		{
			return list.toArray(a);
		}
		finally
		{
			lock.releaseReadLock();
		}
	}
	/**
	 * Delegates to the manager without taking the list lock.
	 */
	public void addListListener(ListListener l) 
	{
		manager.addListListener(l);
	}
	public void removeListListener(ListListener l) 
	{
		manager.removeListListener(l);
	}

}
