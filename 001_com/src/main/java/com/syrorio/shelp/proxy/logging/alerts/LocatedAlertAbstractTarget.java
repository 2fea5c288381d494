/*
 * Dispatches located alert events to the logging target stored on the alert itself, picking its
 * trigger target or its reset target from the event's flag. The identity strings are fixed, the
 * message and XML hooks do nothing, it offers no UI and it always reports itself available.
 */
package com.syrorio.shelp.proxy.logging.alerts;

import com.syrorio.shelp.proxy.types.LocatedAlert;

import org.w3c.dom.Element;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.TargetUI;
import utils.message.Message;

public class LocatedAlertAbstractTarget extends AbstractTarget 
{
	public LocatedAlertAbstractTarget()
	{
		
	}
	
	@Override
	public String getID()
	{
		return "LocatedAlertAbstractTarget";
	}

	@Override
	public String getName() 
	{
		return "LocatedAlertAbstractTarget";
	}

	@Override
	public String getDescription() 
	{
		return "LocatedAlertAbstractTarget";
	}

	@Override
	public String getTargetSummary() 
	{
		return "LocatedAlertAbstractTarget";
	}

	@Override
	protected void fromMessage(byte version, Message message) 
	{
		
	}

	@Override
	public TargetUI getTargetUI() 
	{
		return null;
	}

	@Override
	public boolean isAvailableTarget() 
	{
		return true;
	}

	@Override
	public void logEvent(LogEvent event) throws Exception 
	{
		// The cast holds only for LocatedAlertLogEvent; any other event type throws
		// ClassCastException, and LocatedAlertLogMapping admits no other type.
		LocatedAlertLogEvent logEvent = (LocatedAlertLogEvent)event;
		LocatedAlert alert = logEvent.getLocatedAlert();
		AbstractTarget targetDelegate = null;
		if(logEvent.isTrigger == true)
		{
			targetDelegate = alert.getTriggerTarget();
		}
		else
		{
			targetDelegate = alert.getResetTarget();
		}
		// An alert with no target for this transition drops the event silently.
		if(targetDelegate == null) return;
		targetDelegate.logEvent(logEvent);
	}

	@Override
	protected void loadFromXML(Element root)
	{
		
	}

	@Override
	protected void saveToXML(StringBuffer buffer, int indentation) 
	{
		
	}
}
