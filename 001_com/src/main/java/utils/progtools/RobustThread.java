/*
 * Keeps one worker thread alive by supervising it. start launches a MonitorThread that checks
 * every second. Whenever no worker exists or the last one has ended, the monitor starts a new
 * WorkerThread, which calls reInit and then robustRun. Supervision ends once isShutdown returns
 * true, and a worker that is still running is not stopped by this.
 */
package utils.progtools;

public abstract class RobustThread
{
    /**
     * Set by the monitor thread each time it launches a worker.
     */
    WorkerThread worker;
    public void start()
    {
        MonitorThread m = new MonitorThread();
        m.start();
    }
    
    /**
     * An exception in this method ends the worker; the monitor then relaunches it,
     * which causes a reInit().
     */
    public abstract void robustRun() throws Throwable;
    
    /**
     * Called at first launch, and again each time the worker is relaunched.
     */
    public abstract void reInit() throws Throwable;
    
    public abstract String getRobustName();
    
    /**
     * Note, must succeed at shutting down eventually...
     */
    public abstract boolean isShutdown();
    
    class MonitorThread extends Thread
    {
        public void run()
        {
            while (!isShutdown())
            {
                // A worker that returned normally also counts as dead, so robustRun is restarted
                // even when it ends without error.
                if (worker != null && !worker.isAlive())
                {
                    System.out.println("[RobustThread] " + getRobustName() +" has died, relaunching");
                    worker = null;
                }
                
                if (worker == null)
                {
                    System.out.println("[RobustThread] " + getRobustName() +" launching now");
                    worker = new WorkerThread();
                    worker.start();
                }
                try
                {
                    // Detection works by polling, so a relaunch can lag a worker's end by up to
                    // about one second.
                    Thread.sleep(1000);
                }
                catch (Exception e)
                {
                    
                }
            }
        }
    }
    
    class WorkerThread extends Thread
    {
        public void run()
        {
            // An init failure is logged, and robustRun still runs.
            try
            {
                reInit();
            }
            catch (Throwable t)
            {
                System.out.println("[RobustThread] init failed: " + t);
                t.printStackTrace();
            }

            try
            {
                robustRun();
            }
            catch (Throwable t)
            {
                System.out.println("[RobustThread] run failed: " + t);
                t.printStackTrace();
            }
        }
    }
    
    public static void main(String[] args)
    {
        new Test().start();
    }
    
    static class Test extends RobustThread
    {
        /**
         * Shuts down 20 s after creation. Each run lasts 2 s, so the worker is relaunched several
         * times.
         */
        long max = System.currentTimeMillis() + 20000;
        
        public String getRobustName()
        {
            return "RobustThreadTest";
        }
        
        public boolean isShutdown()
        {
            if (System.currentTimeMillis() > max)
                return true;
            else
                return false;
        }
        
        public void reInit() throws Throwable
        {
            System.out.println("Test reiniting...");
        }
        
        public void robustRun() throws Throwable
        {
            System.out.println("Test running...");
            Thread.sleep(2000);
        }
    }
}
