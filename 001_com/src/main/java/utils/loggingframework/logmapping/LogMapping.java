package utils.loggingframework.logmapping;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.filters.LogFilter;
import utils.loggingframework.targets.AbstractTarget;

/**
 * Represents a link between an event and target, we need Filters here
 * also, since we only want to filter for certain parameters
 */
public interface LogMapping
{
  public String getLogMappingDescription();

  /**
   * Decides whether an event should go to this mapping's target.
   */
  public boolean canLogEvent(LogEvent event);

  public LogFilter[] getFilters();

  public AbstractTarget getTarget();

  public String[] getLogEventIDs();
}
