/*
 * Bounded producer-consumer byte buffer guarded by LOCK: writers append to curData and block while
 * adding their bytes would push it past max_buf, and readers block until curData holds data and
 * then take all of it at once. The max-limited fetches keep any leftover in preCleared and hand it
 * out before taking more from curData. close and setClosed store an error and wake waiters, so
 * later writes and reads that find curData empty throw it. waitUntilCleared waits until readers
 * have taken the bytes that were buffered when it was called.
 */
package com.syrorio.nodelink.utils;

import com.syrorio.nodelink.InfiniteLoop;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Blocking byte buffer: writers wait while the buffer is full,
 * readers wait until data is available.
 */
public class ContinuousByteOutputStream extends OutputStream
{
	private static final boolean SPLIT_WRITES_OVER_MAXBUF = false;
	/**
	 * A negative max_buf turns off write blocking, because both write loops require max_buf >= 0.
	 */
	public static final int INFINITE_BUF = -1;
	public static final int DEFAULT_BUF = 400000;
	Object LOCK = new Object();
	ByteArrayOutputStream curData = new ByteArrayOutputStream();
	/**
	 * Holds bytes already taken from curData but not yet returned by a limited fetch; it is null
	 * when there are none.
	 */
	byte[] preCleared = null;
	
	/**
	 * These two flags let each side call notifyAll only when the other side is actually waiting.
	 */
	boolean waitingForData = false;
	
	boolean waitingForSpace = false;
	
	IOException fatalerror = null;
	
	int max_buf = DEFAULT_BUF;

	public String toString()
	{
		return curData.size()+" / "+preCleared;
	}

	public ContinuousByteOutputStream()
	{
	
	}
	
	

	public ContinuousByteOutputStream(int max_buffer)
	{
		max_buf = max_buffer;
	}





	class TrackThread extends Thread
	{
		public void run()
		{
			while(true)
			{
				try
				{
					Thread.sleep(500);
				}catch(Exception z){}

				System.out.println("[CBOS] "+curData.size());
			}
		}
	}
	
	public int size()
	{
		return curData.size();
	}
	
	
	/**
	 * For example, with 10 bytes in preCleared and max 4, the first 4 bytes are written to debos
	 * and the remaining 6 stay in preCleared.
	 */
	public void fetchBytes(DEBOS debos, int max) throws IOException,InterruptedException
	{
		synchronized(LOCK)
		{
			if (preCleared == null)
			{
				// Listeners are not told here; they are told below for only the bytes actually
				// handed out.
				preCleared = fetchBytes(false);
			}
			
			if (max >= preCleared.length)
			{
				byte[] tmp = preCleared;
				preCleared = null;
				
				notifyListeners(tmp.length);
				
				debos.write(tmp);

			}
			else
			{
				
				byte[] ncache = new byte[preCleared.length-max];
				
				debos.write(preCleared, 0, max);
				
				
				System.arraycopy(preCleared, max, ncache, 0, preCleared.length-max);
				
				preCleared = ncache;

				notifyListeners(max);
				
			}
		}
	}
	
	
	public byte[] fetchBytes(int max) throws IOException,InterruptedException
	{
		synchronized(LOCK)
		{
			if (preCleared == null)
			{
				preCleared = fetchBytes(false);
			}
			
			if (max >= preCleared.length)
			{
				byte[] tmp = preCleared;
				preCleared = null;
				
				notifyListeners(tmp.length);
				
				return tmp;
			}
			else
			{
				byte[] tmp = new byte[max];
				
				byte[] ncache = new byte[preCleared.length-max];
				
				System.arraycopy(preCleared, 0, 	tmp, 	0, max);
				System.arraycopy(preCleared, max, 	ncache, 0, preCleared.length-max);
				
				preCleared = ncache;

				notifyListeners(tmp.length);
				
				return tmp;
			}
			
		}
	}
	
	
	public byte[] fetchBytes() throws IOException, InterruptedException
	{
		return fetchBytes(true);
	}
	
	private byte[] fetchBytes(boolean notify) throws IOException, InterruptedException
	{
		synchronized(LOCK)
		{
			InfiniteLoop il = new InfiniteLoop();

			// The loop checks again after each wake-up, since a close or another reader may have
			// woken this thread while curData is still empty.
			while(curData.size() == 0)
			{
				il.LOOP();
				
				throwIoException();
				waitingForData = true;
				LOCK.wait();
				waitingForData = false;

				throwIoException();
				
			}
			if (InfiniteLoop.BROKEN)System.out.println("CBOS - data is ready");
			
			byte[] tmp = curData.toByteArray();
			curData.reset();
			
			// This wakes writers that are blocked on a full buffer now that curData is empty.
			if (waitingForSpace)
			{
				LOCK.notifyAll();
			}
			
			if (notify)
			{
				notifyListeners(tmp.length);
			}
			
			return tmp;	
		}
	}
	
	private void notifyListeners(int read)
	{
		// check to see if anyone wants notification of a clear

		if (notifyAfter > 0)
		{
			// For example, if notifyAfter was set to 100, reads of 60 and then 40 bring it to 0
			// and wake the thread in waitUntilCleared.
			notifyAfter -= read;
			
			if (notifyAfter <= 0)
			{
				synchronized (notifyMe)
				{
					notifyMe.notifyAll();
				}
			}
		}
	}
	
	

	public void setClosed(IOException err)
	{
		fatalerror = err;
		
		synchronized(LOCK)
		{
			LOCK.notifyAll();
		}
	}
	
	private void throwIoException() throws IOException
	{
		if (fatalerror != null)
		{
			// A new exception is built on each call, with the stored error as its cause, so every
			// failing caller gets its own stack trace.
			IOException e = new IOException(fatalerror.getMessage());
			e.initCause(fatalerror);
			
			throw e;
		}
	}
	
	
	@Override
	public void close()
	{
		setClosed(new IOException("stream closed"));
	}

	@Override
	public void flush()
	{
	
		
	}

	@Override
	public void write(byte[] b) throws IOException
	{
		write(b, 0, b.length);
	}

	long next = System.currentTimeMillis()+20000;
	
	private void trace(int i)
	{
		(new Exception("NL Write Trace "+i)).printStackTrace();
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
		{
			return;
		}
		synchronized(LOCK)
		{
			throwIoException();

			InfiniteLoop il = new InfiniteLoop();
			// When the buffer is empty, any write is let through, so a write larger than max_buf
			// cannot wait forever. For example, with max 400000, 300000 buffered and len 200000
			// the writer waits, but with 0 buffered it goes ahead.
			while(len+size() > max_buf && size()!=0 && max_buf >= 0)
			{
				il.LOOP();
				
				
				waitingForSpace = true;
				try
				{
					// An interrupt only ends this wait; the loop condition is checked again.
					LOCK.wait();
				}
				catch (InterruptedException e)
				{

				}
				
				waitingForSpace = false;
				
				throwIoException();
			}
			curData.write(b, off, len);
			

			if (waitingForData)
			{
				LOCK.notifyAll();
			}
			
			
		}
		
	}


	@Override
	public void write(int b) throws IOException
	{
		synchronized(LOCK)
		{
			throwIoException();

			InfiniteLoop il = new InfiniteLoop();
			while(1+size() > max_buf && size()!=0 && max_buf >= 0)
			{
				il.LOOP();
				
				waitingForSpace = true;
				try
				{
					LOCK.wait();
				}
				catch (InterruptedException e)
				{

				}
				
				waitingForSpace = false;
				throwIoException();			}
			curData.write(b);
			
			if (waitingForData)
			{
				LOCK.notifyAll();
			}
			
		}
	}

	long notifyAfter = 0;
	Object notifyMe = new Object();
	
	/**
	 * The timeout is passed to Object.wait in milliseconds, and 0 waits with no limit. The method
	 * returns at once when nothing is buffered.
	 */
	public void waitUntilCleared(int timeout) throws InterruptedException
	{
		synchronized(LOCK)
		{
			// The target is the bytes a reader still has to take; when preCleared exists, its
			// length is added.
			int bufferedData = curData.size();
			if (preCleared != null)
			{
				bufferedData += preCleared.length;
			}
			
			notifyAfter = bufferedData;
		}
		
		synchronized(notifyMe)
		{
			// ok if there is buffered data
			if (notifyAfter > 0)
			{
				notifyMe.wait(timeout);
			}
		}
	}
	
	
	EventThreadChecker check = new EventThreadChecker();
}
