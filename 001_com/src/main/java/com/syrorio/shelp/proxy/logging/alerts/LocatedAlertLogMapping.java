/*
 * Routes each LocatedAlertLogEvent, and no other event, to the one LocatedAlertAbstractTarget this
 * mapping holds, with no filters; INSTANCE is the instance created here.
 */
package com.syrorio.shelp.proxy.logging.alerts;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.filters.LogFilter;
import utils.loggingframework.logmapping.LogMapping;
import utils.loggingframework.targets.AbstractTarget;

public class LocatedAlertLogMapping implements LogMapping
{
	public static final LogMapping INSTANCE = new LocatedAlertLogMapping();
	
	private LocatedAlertAbstractTarget target = new LocatedAlertAbstractTarget();
	
	@Override
	public String getLogMappingDescription()
	{
		return "Located Alert Log Mapping";
	}

	@Override
	public boolean canLogEvent(LogEvent event) 
	{
		return event instanceof LocatedAlertLogEvent;
	}

	@Override
	public LogFilter[] getFilters() 
	{
		return null;
	}

	@Override
	public AbstractTarget getTarget() 
	{
		return this.target;
	}

	@Override
	public String[] getLogEventIDs() 
	{
		// The single event ID listed matches the type check in canLogEvent.
		return new String[]
				{
					LocatedAlertLogEvent.ID
				};
	}
}
