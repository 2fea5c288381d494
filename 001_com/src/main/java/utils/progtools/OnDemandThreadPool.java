/*
 * Runs queued Runnables on at most maxThreads worker threads, which exist only while work is
 * waiting. runAsync appends a job under jobs_LOCK and then calls launchThreadForNext. That method
 * reserves a slot in inside under inside_LOCK before starting a Worker. Each Worker drains the
 * shared queue, releases its slot when it exits, and launches a replacement if jobs remain. The
 * code never holds the two locks at the same time.
 */
package utils.progtools;

import java.util.Date;
import java.util.LinkedList;

/**
 * A threadpool that maintains a set number of max threads on demand.
 * Can be used to control CPU usage. When the job buffer is full, new tasks
 * are refused and must be retried by the caller.
 */
public class OnDemandThreadPool
{
    public static final int NO_MAX_BUFFER = -1;
    
    int maxThreads = 1;
    /**
     * NO_MAX_BUFFER (-1) means the queue is unbounded; any other value caps the jobs waiting, not
     * the jobs running.
     */
    int maxBuffered = NO_MAX_BUFFER;
    Object inside_LOCK = new Object();
    int inside = 0;
    Object jobs_LOCK = new Object();
    LinkedList jobs = new LinkedList();
    static final boolean USE_BROKEN_WAITS = false;
    Object delay_NOTIFIER = new Object();
    int waiting = 0;
    String name;
    int pri;
    
    /**
     * 
     * @param threads
     * @param priority of threads created. From Thread.MIN_PRIORITY to Thread.MAX_PRIORITY.
     */
    public OnDemandThreadPool(
            String name, 
            int threads, 
            int maxBuffered,
            int priority)
    {
        this.name = name;
        maxThreads = threads;
        // Any value other than -1 is raised to at least 1, so 0 or -5 becomes 1 and a bounded pool
        // always accepts one queued job.
        this.maxBuffered = maxBuffered == NO_MAX_BUFFER ? NO_MAX_BUFFER : Math.max(1, maxBuffered);
        pri = priority;
    }
    
    public String getStats()
    {
        String stats;
        synchronized (jobs_LOCK)
        {
            // Formats the stats as "queued >= limit, live", for example "3 >= 100, 2 live".
            stats = "" + jobs.size() + " >= " + maxBuffered;
        }
        stats += ", " + getLiveCount() + " live";
        
        return stats;
    }
    
    public void clearAll()
    {
        synchronized (jobs_LOCK)
        {
            jobs.clear();
        }
    }
    
    /**
     * Applies the same fullness test as runAsync without queuing anything, and the queue can
     * change before a later runAsync call.
     */
    public boolean canRun()
    {
        synchronized (jobs_LOCK)
        {
            if (jobs.size() >= maxBuffered &&
                    maxBuffered != NO_MAX_BUFFER)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
    }
    
    /**
     * If this method returns false, then the runnable was NOT run AND MUST BE RETRIED
     * SUBSEQUENTLY.
     */
    public boolean runAsync(Runnable r)
    {
        synchronized (jobs_LOCK)
        {
            // A full queue refuses the job and keeps no copy of it, so the caller must resubmit.
            if (jobs.size() < maxBuffered ||
                    maxBuffered == NO_MAX_BUFFER)
            {
                jobs.add(r);
            }
            else
            {
                return false;
            }
        }
        // Called after jobs_LOCK is released; if every slot is taken, the job waits for a running
        // worker to pick it up.
        launchThreadForNext();
        return true;
    }
    
    static int NT = 1;
    
    public int getLiveCount()
    {
        synchronized (inside_LOCK)
        {
            return inside;
        }
    }
        
    private void launchThreadForNext()
    {
        boolean mustLaunch = false;
        
        synchronized (inside_LOCK)
        {
            // inside counts the workers that are reserved or running. Reserving the slot here,
            // before start, keeps concurrent callers from exceeding maxThreads.
            if (inside < maxThreads)
            {
                mustLaunch = true;
                inside++;
            }
        }
        
        if (mustLaunch)
        {
            try
            {
                NT++;

                StringBuffer sb = new StringBuffer(40);
                sb.append("ODThreadPool-").append(name)
                        .append('-').append(System.currentTimeMillis());

                Worker worker = new Worker(sb.toString(), pri);
                worker.start();
            }
            catch (Throwable t)
            {
                t.printStackTrace();
                synchronized (inside_LOCK)
                {
                    inside--;
                }
            }
        }
    }
    
    private Runnable getNextJob()
    {
        synchronized (jobs_LOCK)
        {
            if (jobs.size() == 0)
                return null;
            return (Runnable)jobs.removeFirst();
        }
    }
    
    private class Worker extends Thread
    {
        public Worker(String name, int priority)
        {
            super(name);
            setPriority(priority);
        }
        public void run()
        {
            try
            {
                // Keeps taking jobs until the queue is empty; a job that throws is logged and does
                // not end the worker.
                Runnable r = getNextJob();
                while (r != null)
                {
                    try
                    {
                        r.run();
                    }
                    catch (Throwable x)
                    {
                        x.printStackTrace();
                    }
                    
                    r = getNextJob();
                }
            }
            finally 
            {
                synchronized (inside_LOCK)
                {
                    inside--;
                }
                // A job queued while this worker still held its slot gets a worker now.
                boolean pending;
                synchronized (jobs_LOCK)
                {
                    pending = !jobs.isEmpty();
                }
                if (pending)
                    launchThreadForNext();
            }
        }
    }
    
    public static void main(String[] args) throws Exception
    {
        // 10 threads and a 100-job buffer. runAsync returns false once the buffer fills and those
        // submissions are dropped, so run.N counts only accepted jobs that ran before the
        // printout.
        OnDemandThreadPool tp = new OnDemandThreadPool("TEST", 10, 100, 1);
        TestRun run = new TestRun();
        long T = System.currentTimeMillis();
        for (int i = 0; i < 100000; i++)
        {
            tp.runAsync(run);
        }
        T = System.currentTimeMillis() - T;
        Thread.sleep(1000);
        System.out.println("DONE! " + run.N + " per sec (" + T + "ms)");
    }
    
    static class TestRun implements Runnable
    {
        int N = 0;
        long QUIT = System.currentTimeMillis() + 1000;
        public void run()
        {
            
            synchronized(this)
            {
                N++;
            }
            
            System.out.println(new Date());
            
            try
            {
                Thread.sleep(500);
            }
            catch (Exception e){}
        }
    }
}
