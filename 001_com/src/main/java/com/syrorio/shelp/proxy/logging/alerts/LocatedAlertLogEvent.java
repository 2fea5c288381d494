/*
 * Event recording that a located alert fired or cleared on a remote machine, with one flag
 * deciding the wording, the XML element name and the email template. The constructor sets all
 * three fields. The text, XML and properties forms dereference the alert's name and the machine
 * without checks, while appendVariables substitutes empty strings when either is missing, so
 * template variables keep the same names.
 */
package com.syrorio.shelp.proxy.logging.alerts;

import com.syrorio.shelp.proxy.logging.SimpleHelpLogEvent;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import utils.xml.XML14Util;

public class LocatedAlertLogEvent extends SimpleHelpLogEvent
{
	public static String ID = "LocatedAlertLogEvent";
	public LocatedAlert alert;
	public Machine remoteMachine;
	/**
	 * Starts true but the only constructor always overwrites it, so callers choose trigger or
	 * reset explicitly.
	 */
	public boolean isTrigger = true;
	
	public LocatedAlertLogEvent(LocatedAlert alert, Machine remoteMachine, boolean isTrigger)
	{
		this.isTrigger = isTrigger;
		this.alert = alert;
		this.remoteMachine = remoteMachine;
	}
	
	@Override
	public File getEmailTemplateFile() 
	{
		// Trigger events use templates/alert/alert_trigger and resets use
		// templates/alert/alert_reset, both relative to the working directory.
		if(isTrigger == true)
		{
			return new File("templates/alert/alert_trigger");
		}
		return new File("templates/alert/alert_reset");
	}

	@Override
	protected String getEventID()
	{
		return getID();
	}

	@Override
	public String getID() 
	{
		return ID;
	}

	@Override
	public String getDisplayName() 
	{
		return ID;
	}

	@Override
	public String getDescription() 
	{
		return ID;
	}

	@Override
	public String getLogText() 
	{
		StringBuffer message = new StringBuffer();
		if(isTrigger == true)
		{
			message.append("[AlertTriggerEvent] ");
		}
		else
		{
			message.append("[AlertResetEvent] ");
		}
		// For a trigger on an alert named Disk the text so far is "[AlertTriggerEvent] Alert
		// 'Disk'"; the next appends add " triggered " and " on ", leaving two spaces before "on".
		message.append("Alert '").append(alert.getName().getName()).append("'");
		if(isTrigger == true)
		{
			message.append(" triggered ");
		}
		else
		{
			message.append(" reset ");
		}
		message.append(" on ").append(remoteMachine.getMachineName());
		return  message.toString();
	}

	@Override
	protected void toXML(StringBuffer xmlBuffer, int indentLevel)
	{
		// Opening and closing tags are both picked from isTrigger, so the element is
		// AlertTriggerEvent or AlertResetEvent and the pair always matches.
		xmlBuffer.append(XML14Util.getIndent(indentLevel)).append("<");
		if(isTrigger == true)
		{
			xmlBuffer.append("AlertTriggerEvent");
		}
		else
		{
			xmlBuffer.append("AlertResetEvent");
		}
		xmlBuffer.append(">\n");
			super.addToXML(xmlBuffer, indentLevel + 1);
			// Each name object is written three ways: its full toString form, the bare name, and
			// its group string; the machine gets the same treatment below.
			XML14Util.appendTextNode(xmlBuffer, indentLevel + 1, "alert", alert.getName().toString());
			XML14Util.appendTextNode(xmlBuffer, indentLevel + 1, "alertName", alert.getName().getName());
			XML14Util.appendTextNode(xmlBuffer, indentLevel + 1, "alertGroups", alert.getName().getGroupString());
			
			XML14Util.appendTextNode(xmlBuffer, indentLevel + 1, "remoteMachine", remoteMachine.getMachineName().toString());
			XML14Util.appendTextNode(xmlBuffer, indentLevel + 1, "machineName", remoteMachine.getMachineName().getName());
			XML14Util.appendTextNode(xmlBuffer, indentLevel + 1, "machineGroups", remoteMachine.getMachineName().getGroupString());
		xmlBuffer.append(XML14Util.getIndent(indentLevel)).append("</");
		if(isTrigger == true)
		{
			xmlBuffer.append("AlertTriggerEvent");
		}
		else
		{
			xmlBuffer.append("AlertResetEvent");
		}
		xmlBuffer.append(">\n");
	}

	public LocatedAlert getLocatedAlert()
	{
		return this.alert;
	}
	
	public void appendVariables(ArrayList<LogEventVariable> variables)
    {
		super.appendVariables(variables);
		// Missing values become empty strings so every event exposes the same variable names.
		if(remoteMachine != null)
		{
			variables.add(new LogEventVariable("remoteMachine", null, remoteMachine));
			variables.add(new LogEventVariable("machineName", null, remoteMachine.getMachineName().getName()));
			variables.add(new LogEventVariable("machineGroups", null, remoteMachine.getMachineName().getGroupString()));
		}
		else
		{
			variables.add(new LogEventVariable("remoteMachine", null, ""));
			variables.add(new LogEventVariable("machineName", null, ""));
			variables.add(new LogEventVariable("machineGroups", null, ""));
		}
		variables.add(new LogEventVariable("isTrigger", null, Boolean.toString(isTrigger)));
		// Both the alert and its name are checked, since all three alert variables come from the
		// name object.
		if(alert != null && alert.getName() != null)
		{
			variables.add(new LogEventVariable("alert", null, alert.getName().toString()));
			variables.add(new LogEventVariable("alertName", null, alert.getName().getName()));
			variables.add(new LogEventVariable("alertGroup", null, alert.getName().getGroupString()));
		}
		else
		{
			variables.add(new LogEventVariable("alert", null, ""));
			variables.add(new LogEventVariable("alertName", null,""));
			variables.add(new LogEventVariable("alertGroup", null, ""));
		}
    }

	@Override
	protected void toProperties(Properties properties) 
	{
		super.toProperties(properties);
		// Properties rejects null keys and values, so remoteMachine, the result of its getName()
		// and the alert's name must all be set; the machine object itself is stored here, not a
		// string.
		properties.put("remoteMachine", remoteMachine);
		properties.put("machineName", remoteMachine.getName().getName());
		properties.put("machineGroups", remoteMachine.getName().getGroupString());
		properties.put("isTrigger", Boolean.toString(isTrigger));
		properties.put("alert", alert.getName().toString());
		properties.put("alertName", alert.getName().getName());
		properties.put("alertGroup", alert.getName().getGroupString());
	}
	
	
}
