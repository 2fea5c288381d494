package utils.progtools.collections;

import java.util.LinkedList;

/**
 * A queue of at most maxSize items: put adds at the tail and drops the head when full; peek and
 * pop give the head, or null when empty.
 */
public class FixedSizeLinkedList<T>
{
	private final LinkedList<T> list = new LinkedList<T>();
	private final int maxSize;

	public FixedSizeLinkedList(int maxSize)
	{
		this.maxSize = maxSize;
	}

	public synchronized void put(T item)
	{
		list.addLast(item);
		while (list.size() > maxSize)
			list.removeFirst();
	}

	public synchronized T peek()
	{
		return list.peekFirst();
	}

	public synchronized T pop()
	{
		return list.pollFirst();
	}

	public synchronized int size()
	{
		return list.size();
	}

	public synchronized void clear()
	{
		list.clear();
	}
}
