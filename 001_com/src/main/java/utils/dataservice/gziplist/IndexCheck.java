/*
 * Records half-open index ranges and halts the JVM with exit status 123, after printing a stack
 * trace, when a new range overlaps a recorded one or a checked index lies inside one.
 */
package utils.dataservice.gziplist;

import java.util.ArrayList;

public class IndexCheck 
{
	ArrayList<Bound> list = new ArrayList<Bound>();
	
	class Bound
	{
		long min;
		long max;
		
		public boolean contains(long index)
		{
			// The max is exclusive: min 10 and max 20 contains 10 through 19, not 20.
			if(index >= min && index < max)
				return true;
			else
				return false;
		}
	}
	
	public synchronized void addBounds(long min,long max)
	{
		for(int i=0;i<this.list.size();i++)
		{
			Bound old = this.list.get(i);
			// Half-open ranges overlap when each starts before the other ends.
			if(min < old.max && old.min < max)
			{
				(new Throwable("INDEX BOUND ERROR ["+min+","+max+"] contained in ["+old.min+","+old.max+"]")).printStackTrace();
				System.exit(123);
			}
		}
		Bound bound = new Bound();
		bound.min = min;
		bound.max = max;
		this.list.add(bound);
	}
	public synchronized void checkIndex(long min)
	{
		for(int i=0;i<this.list.size();i++)
		{
			Bound old = this.list.get(i);
			if(old.contains(min))
			{
				(new Throwable("INDEX BOUND ERROR ["+min+"] contained in ["+old.min+","+old.max+"]")).printStackTrace();
				System.exit(123);
			}
		}
	}
}
