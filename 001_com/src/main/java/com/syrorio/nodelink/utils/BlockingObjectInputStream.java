/*
 * Buffers objects in an unbounded FIFO so that a reader can block in next until a writer calls
 * add. Readers are serialised by read_LOCK, the list is guarded by objs_LOCK, and waits and
 * wake-ups use objs_Notifier. setClosed makes every pending and later next throw the given error,
 * even when objects remain queued. setOwner limits reading to one thread, and the check runs after
 * data or an error is available.
 */
package com.syrorio.nodelink.utils;

import com.syrorio.nodelink.InfiniteLoop;

import java.io.IOException;
import java.util.LinkedList;

public class BlockingObjectInputStream {
	LinkedList objBuf = new LinkedList();

	/**
	 * Separate monitors keep writers, readers, list access and signalling apart; add takes
	 * objs_LOCK and objs_Notifier one after the other, never both at once.
	 */
	Object add_LOCK = new Object();
	Object read_LOCK = new Object();
	Object objs_LOCK = new Object();
	Object objs_Notifier = new Object();
	IOException fatalerror = null;
	/**
	 * When null, any thread may read.
	 */
	Thread owner = null;
	
	long lastUsed = SafeClock.currentTimeMillis();
	public long getLastUsedSC(){
		return lastUsed;
	}
	
	private void waitUntilData() throws InterruptedException{
		synchronized(objs_Notifier){
			InfiniteLoop il = new InfiniteLoop();
			// The loop re-checks the condition after each wake-up, so the wake-ups from setOwner
			// put the reader back to waiting unless data or an error is present.
			while(objBuf.size() == 0 && fatalerror == null){
				il.LOOP();
				objs_Notifier.wait();
			}
		}
	}
	
	public boolean contains(Object o){
		synchronized(objs_LOCK){
			for(int k=0;k<objBuf.size();k++){
				if(o.equals(objBuf.get(k)))
					return true;
			}
		}
		return false;
	}
	
	public int size(){
		synchronized(objs_LOCK){
			return objBuf.size();
		}
	}
	
	public void clear(){
		synchronized(objs_LOCK){
			// Replaces the list rather than emptying it.
			objBuf = new LinkedList();
		}
	}
	
	public boolean hasNext(){
		if(objBuf.size() > 0)
			return true;
		else return false;
	}
	
	public Object next() throws IOException, InterruptedException{
		// Only one reader at a time gets to wait for data, which is why add's single notify is
		// enough.
		synchronized(read_LOCK){
			waitUntilData();
			// A set error wins over queued data.
			if(fatalerror != null)
				throw fatalerror; 
			if(owner != null){
				if(owner != Thread.currentThread())
					throw new IOException("We are no longer the owner of this stream");
			}
			lastUsed = SafeClock.currentTimeMillis();
			synchronized(objs_LOCK){
				return objBuf.remove(0);
			}
		}
	}
	
	public void add(Object o){
		synchronized(add_LOCK){
			synchronized(objs_LOCK){
				objBuf.add(o);
			}		
			synchronized(objs_Notifier){
				// Wakes the one reader that read_LOCK allows to be waiting.
				objs_Notifier.notify();
			}	
		}
	}
	
	public void setOwner(Thread newOwner){
		owner = newOwner;
		synchronized(objs_Notifier){
			objs_Notifier.notifyAll();
		}
	}
	
	public void setClosed(IOException error){
		// Wakes the waiting reader so it sees the error and throws it.
		fatalerror = error;
		synchronized(objs_Notifier){
			objs_Notifier.notifyAll();
		}
	}
	
	static BlockingObjectInputStream test;
	/**
	 * Two readers and one writer share one stream of 1000 Integers; the readers never stop
	 * looping.
	 */
	public static void main(String args[]) throws Exception{
		test = new BlockingObjectInputStream();
		new TestReader().start();
		new TestReader().start();
		new TestWriter().start();
	}
	
	static class TestWriter extends Thread{
		public void run(){
			for(int k=0;k<1000;k++){
				test.add(new Integer(k));
			}
			System.out.println("Done");
		}
	}
	
	static class TestReader extends Thread{
		public void run(){
			try{
				while(true){
					int b = (Integer)test.next();
				}
			}catch(Exception x){
				x.printStackTrace();
			}
		}
		
	}
	
}
