/*
 * Orders Stats.ProcessStatistic entries by cpuPercentage in ascending order, returning 1, 0 or -1,
 * so a sorted list ends with the busiest process; any other object type throws ClassCastException.
 */
package utils.osstats.sort;

import java.util.Comparator;

import utils.osstats.Stats;

public class ProcessStatComparator implements Comparator
{
    public int compare(Object o1, Object o2)
    {
        Stats.ProcessStatistic ds1 = (Stats.ProcessStatistic)o1;
        Stats.ProcessStatistic ds2 = (Stats.ProcessStatistic)o2;
        
        if (ds1.cpuPercentage > ds2.cpuPercentage)
        {
            return 1;
        }
        else if (ds1.cpuPercentage == ds2.cpuPercentage)
        {
            return 0;
        }
        else
        {
            return -1;
        }
    }
}
