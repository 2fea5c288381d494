/*
 * Runs a background thread that once a minute samples the sizes of the collections held by a
 * CollectionsIntrospector, prints the larger ones and flags any whose size exceeds the largest
 * earlier size for the same label. Collections the introspector adds later are picked up at the
 * next sample, since getAllCollections takes its lock.
 */
package utils.progtools.statemonitor;

import java.util.ArrayList;
import java.util.HashMap;

import utils.progtools.Counter;

public class CollectionsMonitor extends Thread
{
    /**
     * PRINT_ALL_STATE prints every sampled size; otherwise PRINT_ALL_STATE_GT10 limits printing to
     * sizes above 10.
     */
    public static boolean PRINT_ALL_STATE = false;
    public static boolean PRINT_ALL_STATE_GT10 = true;

    CollectionsIntrospector intro;

    public CollectionsMonitor(CollectionsIntrospector intro)
    {
        this.intro = intro;
        // Starting here means run may begin before the constructor returns to its caller.
        start();
    }

    /**
     * Right-pads to 12 characters; longer values are returned unchanged.
     */
    private String pad(String val)
    {
        while (val.length() < 12) {
            val = val + " ";
        }
        return val;
    }

    public void run()
    {
        // Holds the largest size seen per label across all samples; a label's first sample is only
        // recorded, never reported.
        HashMap<Object, Integer> maxes = new HashMap();

        while (true)
        {
            try
            {
                ArrayList<NamedObject> list = intro.getAllCollections();

                Counter counter = new Counter();
                for (NamedObject no : list)
                    counter.add(CollectionsIntrospector.getTypeDesc(no) + no.name, CollectionsIntrospector.getSize(no));
                counter.sortByValue(false);
                ArrayList keys = counter.getSortedKeys();
                for (Object key : keys)
                {
                    int size = counter.getInt(key);
                    if (PRINT_ALL_STATE || (PRINT_ALL_STATE_GT10 && size > 10)) {
                        System.out.println("[StateMonitor] " + pad("" + size) + " - " + key);
                    }
                } // keys

                // Report collections that have grown past their previous maximum size
                boolean first = true;
                {
                    for (Object key : keys)
                    {
                        int val = counter.getInt(key);
                        Integer xln = maxes.get(key);
                        if (xln == null)
                            maxes.put(key, new Integer(val));
                        else
                        {
                            int lastMax = xln.intValue();
                            if (val > lastMax)
                            {
                                if (first)
                                {
                                    first = false;
                                    System.out.println("[StateMonitor] L@@K " + keys.size() + " monitored collections");
                                }
                                System.out.println("[StateMonitor] L@@K, New Max : " + counter.getInt(key) + " - " + key);

                                maxes.put(key, new Integer(val));
                            }
                        }
                    } // keys
                }
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }

            // Requesting a collection lets unreachable monitored collections clear their weak
            // references before the next sample; an interrupt is only printed, so the loop keeps
            // running.
            try
            {
                System.gc();
                // 1 minute
                Thread.sleep(1000 * 60);
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        } // while
    }

}
