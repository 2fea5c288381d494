package utils.loggingframework.logmapping;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This represents a collection of mappings between events and targets.
 */
public class LogMappingRepository
{
  private ArrayList<LogMapping> mappings = new ArrayList<LogMapping>();

  public void addMapping(LogMapping mapping)
  {
    synchronized (mappings)
    {
      mappings.add(mapping);
    }
  }

  public void removeMapping(LogMapping mapping)
  {
    synchronized (mappings)
    {
      mappings.remove(mapping);
    }
  }

  /**
   * Returns an iterator over a snapshot, so later changes to the repository do not affect it.
   */
  public Iterator<LogMapping> mappingsIterator()
  {
    synchronized(mappings)
    {
      return new ArrayList<LogMapping>(mappings).iterator();
    }
  }

  /**
   * Returns a snapshot array, so later changes to the repository do not affect it.
   */
  public LogMapping[] getMappings()
  {
    synchronized (mappings)
    {
      return mappings.toArray(new LogMapping[0]);
    }
  }

  public void setMappings(LogMapping[] logMappings)
  {
    synchronized (mappings)
    {
      mappings.clear();
      for (int i=0;i<logMappings.length;i++)
        mappings.add(logMappings[i]);
    }
  }

  public void clear()
  {
    synchronized (mappings)
    {
      mappings.clear();
    }
  }

  /**
   * Removes the first equal entry and appends the mapping, which moves it to the end of the list.
   */
  public void update(LogMapping la)
  {
    synchronized (mappings)
    {
      mappings.remove(la);
      mappings.add(la);
    }
  }

}
