/*
 * Runs one background thread that prints, on each cycle, the JVM's live and peak thread counts. It
 * then runs netstat through the platform shell and prints a tally of TCP sockets by state, plus a
 * count of UDP sockets. The static countThreads and die methods share the INSTANCE field under
 * LOCK. The running thread reads its volatile die flag once per cycle, so a stop request takes
 * effect only after the current sleep ends.
 */
package utils.ostools.debug;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.Date;

import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;

public class ThreadCountPrinter extends Thread
{
    /**
     * One minute in milliseconds: 1000 ms × 60 × 1.
     */
    final static int SLEEP_DEFAULT = 1000*60*1;
    
    static ThreadCountPrinter INSTANCE = null;
    static final Object LOCK = new Object();
    private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
    
    private volatile boolean die = false;
    private int sleep;
    
    public ThreadCountPrinter(int sleep)
    {
        this.sleep = sleep;
    }
    
    public static void main(String[] args)
    {
        countThreads(10000);
    }
    
    public static void countThreads()
    {
        countThreads(SLEEP_DEFAULT);
    }
    
    /**
     * A new thread is started only while INSTANCE is null; when an instance exists, the call sets
     * its die flag instead.
     */
    public static void countThreads(int sleep)
    {
        synchronized(LOCK)
        {
            if (INSTANCE != null)
                INSTANCE.die = true;
            
            if (INSTANCE == null)
            {
                INSTANCE = new ThreadCountPrinter(sleep);
                INSTANCE.start();
            }
        }
    }
    
    public static void die()
    {
        synchronized(LOCK)
        {
            if (INSTANCE != null)
                INSTANCE.die = true;
        }
    }
    
    @Override
    public void run()
    {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        while (!die)
        {
            String date = sdf.format(new Date(System.currentTimeMillis()));
            
            System.out.println("[TCP][" + date + "] Threads [" + 
                    "c=" + bean.getThreadCount() + 
                    "," + bean.getPeakThreadCount() + "]");
            
            String stdout;
            if (OS.isWindows())
            {
                String result[] = RunCommandGetOutput.runCommandGetOutput(new String[] {
                        "cmd.exe", "/c", "netstat.exe -aon"});
                
                stdout = result[0];
            }
            else
            {
                String result[] = RunCommandGetOutput.runCommandGetOutput(new String[] {
                        "/bin/sh", "-c", "netstat -an"});
                
                stdout = result[0];
            }
            if (stdout != null)
            {
                String[] lines = stdout.split("\n");
                int tcpListening = 0;
                int tcpEstablished = 0;
                int tcpTimeWait = 0;
                int tcpFinWait = 0;
                int udp = 0;
                for (String l : lines)
                {
                    // Trimming and lowercasing lets Windows "LISTENING" and Unix "LISTEN" both
                    // match "listen".
                    l = l.trim().toLowerCase();
                    if (l.startsWith("tcp"))
                    {
                        // Each TCP line is counted under the first state that matches, and lines
                        // in any other state are not counted.
                        if (l.contains("listen"))
                            tcpListening++;
                        else if (l.contains("established"))
                            tcpEstablished++;
                        else if (l.contains("time_wait"))
                            tcpTimeWait++;
                        else if (l.contains("fin_wait") || l.contains("close_wait"))
                            tcpFinWait++;
                    }
                    else if (l.startsWith("udp"))
                    {
                        udp++;
                    }
                }
                
                // The close= figure reports FIN_WAIT and CLOSE_WAIT lines together.
                System.out.println("[TCP][" + date + "] Sockets TCP: [" + 
                        "listen=" + tcpListening + 
                        ",established=" + tcpEstablished + 
                        ",wait=" + tcpTimeWait + 
                        ",close=" + tcpFinWait + 
                        "] UDP: [" + udp + "]");
            }
            
            try
            {
                // An interrupt only prints its stack trace, and the loop goes on until die is set.
                Thread.sleep(this.sleep);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }
}
