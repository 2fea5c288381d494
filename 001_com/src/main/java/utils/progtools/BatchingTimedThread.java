package utils.progtools;

import java.util.Date;

// This class runs requests at a minimum and maximum of certain times, but does not tightly enforce this...

public abstract class BatchingTimedThread extends Thread
{
    /**
     * Shared by every instance whose requests should collapse into one run.
     */
    BatchingTimedThreadLock lock;
    
    public BatchingTimedThread(BatchingTimedThreadLock LOCK)
    {
        this.lock = LOCK;
    }
    
    /**
     * This will return immediately with batching, but a thread will run at some approx
     * interval afterwards.
     */
    public void startIfNecessary()
    {
        // Only a request made while no run is planned starts its thread; the rest return at once
        // and are covered by the planned run.
        synchronized(lock.LOCK)
        {
            if (lock.isPlanned)
                return;
            else
                lock.isPlanned = true;
        }
        // Started outside the lock; a Thread can be started only once, so each instance serves a
        // single request.
        start();
    }
    
    @Override
    public final void run()
    {
        try
        {
            // Waiting maxFrequency ms first lets every request in that window share this one run.
            Thread.sleep(lock.maxFrequency);
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
        
        // runNow executes holding lock.LOCK, and isPlanned is cleared only after it returns, so
        // requests during the run are also absorbed by it.
        synchronized(lock.LOCK)
        {
            try
            {
                runNow();
            }
            finally
            {
                lock.isPlanned = false;
            }
        }
    }
    
    /**
     * Override this to do something.
     * The batch locking stuff is handled.
     */
    public abstract void runNow();    
    
    
    public static void main(String[] args) throws Exception
    {
        System.out.println("Batching timed thread test");
        BatchingTimedThreadLock lock = new BatchingTimedThreadLock(1000);
        // Requests every 100 ms against a 1000 ms wait, so roughly one run per ten requests.
        for (int i = 0; i < 50; i++)
        {
            // Sleep less than the max frequency, so only occasionally do we get an update:
            
            Thread.sleep(100);
            System.out.println("--REQUESTING run");
            new BatchingTimedThread(lock)
            {
                @Override
                public void runNow()
                {
                    System.out.println("--ACTUALLY running " + new Date());
                }
            }.startIfNecessary();
        }
    }
}
