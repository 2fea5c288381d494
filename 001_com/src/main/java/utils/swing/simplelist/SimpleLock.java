/*
 * Gives ReentrantReadWriteLock plain acquire and release methods, using read and write views
 * fetched once at construction; the write side is called the read-write lock.
 */
package utils.swing.simplelist;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SimpleLock extends ReentrantReadWriteLock
{
	private final ReentrantReadWriteLock.ReadLock readLock= readLock();
	private final ReentrantReadWriteLock.WriteLock writeLock=writeLock();
	public void getReadLock()
	{
		readLock.lock();
	}
	public void releaseReadLock()
	{
		readLock.unlock();
	}
	public void getReadWriteLock()
	{
		writeLock.lock();
	}
	public void releaseReadWriteLock()
	{
		writeLock.unlock();
	}
}
