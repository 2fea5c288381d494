/*
 * Orders Stats.DiskSpaceStatistic entries by their name field using String.compareTo, so sorting
 * gives case-sensitive lexical order.
 */
package utils.osstats.sort;

import java.util.Comparator;

import utils.osstats.Stats;

public class DiskSpaceComparator implements Comparator
{
    public int compare(Object o1, Object o2)
    {
        Stats.DiskSpaceStatistic ds1 = (Stats.DiskSpaceStatistic)o1;
        Stats.DiskSpaceStatistic ds2 = (Stats.DiskSpaceStatistic)o2;
        
        return ds1.name.compareTo(ds2.name);
    }
}
