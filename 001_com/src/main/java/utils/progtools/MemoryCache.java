/*
 * Keeps key/value pairs within a byte budget, using sizes that callers state for each entry, and
 * evicts the least recently used entries first. A HashMap finds the LinkedEntry for a key.
 * LinkedCacheList orders the same entries from least recently used at start to most recent at end.
 * Every add and every hit puts an entry at end, and trim removes from start until totalBytes fits
 * MAX_SIZE_BYTES. Hit and miss counts come only from getFromCache.
 */
package utils.progtools;

import java.util.HashMap;
import java.util.Random;

public class MemoryCache
{
    public double getTotalRequests()
    {
        return hits+misses;
    }

    public double getTotalHits()
    {
        return hits;
    }

    public double getTotalMisses()
    {
        return misses;
    }

    public double getHitRatePercent()
    {
        // With no requests yet this is 0/0 in double arithmetic, so it returns NaN.
        return 100d*(hits / (hits+misses));
    }

    
    public MemoryCache()
    {
        
    }
    
    public MemoryCache(int max_size_bytes)
    {
        MAX_SIZE_BYTES = max_size_bytes;
    }
    
    /**
     * Lowering the limit evicts entries right away, and evictions made here notify no listener.
     */
    public void trimAndSetMaxSize(int max_size_bytes)
    {
        MAX_SIZE_BYTES = max_size_bytes;
        trim(null);
    }
    
    private void trim(CacheListener listener)
    {
        // An entry larger than the whole budget is added and then trimmed, which evicts everything
        // before it and then the entry itself.
        while (totalBytes > MAX_SIZE_BYTES)
        {
            LinkedEntry rm = list.removeFirst();
            // An empty list while totalBytes is still over the limit means the counter disagrees
            // with the list, so the counter is reset to zero to end the loop.
            if (rm == null)
            {
                System.out.println("***WARNING mem cache size out of sync (" + totalBytes + " / " + map.size() + " / "
                        + 0 + ")");
                totalBytes = 0;
                break;
            }

            totalBytes -= rm.sizeInBytes;
            
            rm.next = null;
            rm.prev = null;
            if (rm != null)
            {
                map.remove(rm.valueKey);
                if (listener != null)
                    listener.removedFromCache(rm.valueKey, rm.valueValue);
            }
        }
    }
    
    public boolean containsKey(Object key)
    {
        return map.containsKey(key);
    }
    
    public void clear()
    {
        map = new HashMap();
        list = new LinkedCacheList();
        totalBytes = 0;
    }
    
    public int maxSizeBytes()
    {
        return MAX_SIZE_BYTES;
    }
    
    public void addToCache(
            Object key, 
            Object value,
            long valueSizeBytes)
    {
        addToCache(key, value, valueSizeBytes, null);
    }
    
    public void addToCache(
            Object key, 
            Object value,
            long valueSizeBytes,
            CacheListener listener)
    {
        // An existing key is left as it is: its value, size and position are not updated.
        LinkedEntry e = (LinkedEntry)map.get(key);
        if (e == null)
        {
            map.put(key, list.add(key, value, valueSizeBytes));
            totalBytes += valueSizeBytes;
            trim(listener);
        }
    }
    
    public Object getFromCache(Object key)
    {
        LinkedEntry e = (LinkedEntry)map.get(key);
        if (e == null)
        {
            misses++;
            return null;
        }
        else
        {
            hits++;
            // A hit makes the entry most recent by moving it to the end of the list, which is the
            // end trim removes last.
            list.moveToFront(e);
            return e.valueValue;
        }
    }
    
    HashMap map = new HashMap();
    LinkedCacheList list = new LinkedCacheList();
    /**
     * Default budget of 200000 bytes; entry sizes are the caller's own figures and are never
     * measured.
     */
    int MAX_SIZE_BYTES = 200000;
    long totalBytes = 0;
    
    /**
     * Doubles, so getHitRatePercent divides without integer truncation.
     */
    double hits = 0d;
    double misses = 0d;
    
    /**
     * Doubly linked list whose start is the next entry to evict and whose end is the most recently
     * used entry.
     */
    class LinkedCacheList
    {
        LinkedEntry start;
        LinkedEntry end;
        
        public LinkedEntry add(Object key, Object value, long sizeInBytes)
        {
            LinkedEntry e = new LinkedEntry();
            e.valueKey = key;
            e.valueValue = value;
            e.next = null;
            e.sizeInBytes = sizeInBytes;
            
            if (end == null)
            {
                start = e;
                end = e;
                e.prev = null;
            }
            else
            {
                end.next = e;
                e.prev = end;
                end = e;
            }

            return e;
        }
        
        public LinkedEntry removeFirst()
        {
            if (start != null)
            {
                if (start == end)
                {
                    end = null;
                }
                LinkedEntry ret = start;
                start = start.next;
                if (start != null)
                    start.prev = null;
                
                return ret;
            }
            return null;
        }
        
        /**
         * Relinks e at end, the most recent position; an entry already at end is left alone.
         */
        public void moveToFront(LinkedEntry e)
        {
            if (e == end)
            {
                //skip
            }
            else
            {
                if (e == start)
                {
                    start = e.next;
                    start.prev = null;
                }
                else
                {
                    e.prev.next = e.next;
                    e.next.prev = e.prev;
                }
                
                end.next = e;
                e.prev = end;
                e.next = null;
                
                end = e;
            }
        }
    }
    
    class LinkedEntry
    {
        Object valueKey;
        Object valueValue;
        
        LinkedEntry prev;
        LinkedEntry next;
        
        long sizeInBytes;
        
        public String toString()
        {
            return "" + valueKey;
        }
    }




    public static void main(String[] args) throws Exception
    {
        // A 10000-byte budget with 50-byte entries holds 200 of the 250 possible keys, so some
        // lookups miss even after warm-up.
        MemoryCache cache = new MemoryCache(10000);
        
        Random rand = new Random(5);
        int hits = 0;
        int misses = 0;
        
        double COUNT = 2000000d;
        
        double t = System.currentTimeMillis();
        for (int i = 0; i < COUNT; i++)
        {
            Integer key = new Integer(rand.nextInt(250));
            String value = (String)cache.getFromCache(key);
            if (value == null)
            {
                misses++;
                value = "#" + key;
                cache.addToCache(key, value, 50);
            }
            else
            {
                hits++;
            }
        }
        
        t = System.currentTimeMillis() - t;
        System.out.println("" + hits + " hits");
        System.out.println("" + misses + " misses");
        
        System.out.println("Cache size: " + cache.map.size()); 
        System.out.println("" + COUNT + " lookups in " + t + "ms");
        System.out.println("" + (t / COUNT) + " ms per lookups");
    }
}
