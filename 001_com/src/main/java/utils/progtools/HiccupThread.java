/*
 * Starts one background thread that repeatedly sleeps 20 ms and reports any sleep that actually
 * lasted more than 100 ms. main adds load by spawning an empty thread every 2 ms while the watcher
 * runs.
 */
package utils.progtools;

public class HiccupThread extends Thread
{
    static HiccupThread th;
    public static void startup()
    {
        if (th == null)
        {
            th = new HiccupThread();
            th.start();
        }
    }
    
    @Override
    public void run()
    {
        try
        {
            long waitNow = 20;
            
            while (true)
            {
                long T = System.currentTimeMillis();
                try
                {
                    Thread.sleep(waitNow);
                }
                catch (Exception x)
                {
                    x.printStackTrace();
                }
                
                T = System.currentTimeMillis() - T;
                // waitNow * 5 is 100 ms, so a measured pause of 130 ms, for example, is printed.
                if (T > waitNow * 5)
                {
                    System.out.println("***HICCUP Overslept " + T + " > " + waitNow);
                }
            }
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
    }
    
    public static void main(String[] args) throws Exception
    {
        startup();
        
        int tot = 0;
        
        while (true)
        {
            Thread.sleep(2);
            new ExitThread().start();
            tot++;
            // Allocates an exception that is never thrown, adding allocation load.
            new Exception("");
            if (tot % 100 == 0) System.out.println(tot + " created");
        }
    }
    
    static class ExitThread extends Thread
    {
        
    }
}
