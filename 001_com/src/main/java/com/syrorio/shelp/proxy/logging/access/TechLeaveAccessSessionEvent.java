/*
 * Log event recorded when a technician leaves a remote access session. It carries the technician,
 * the machine string with its derived name and groups, and the session duration in two forms. The
 * caller supplies both the formatted duration and the millisecond count, and createEvent stores
 * them as given. The log text, XML, Properties and template variables each render these fields,
 * with different null handling. techUser is a public TechUser field, so the base class's
 * reflective lookup adds a "Technician" email entry.
 */
package com.syrorio.shelp.proxy.logging.access;

import com.syrorio.sgateway.SGGroupUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechUser;
import com.syrorio.shelp.proxy.logging.SimpleHelpLogEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import utils.loggingframework.events.LogEvent;
import utils.xml.XML14Util;

public class TechLeaveAccessSessionEvent extends SimpleHelpLogEvent
{
	public static final String ID = "TechLeaveAccessSessionEvent";
	@Override
	public String getID() {	return(ID); }
	
	@Override
	public String getDisplayName() { return(Language.DEFLANG.getString("EVENT_TECH_LEAVE_ACCESS")); }

	@Override
	public String getDescription()
	{
		return("A technician leaves a remote access session.");
	}

	@Override
	public String getLogText() 
	{
		StringBuffer text = new StringBuffer();
		
		text.append("[" + getEventID() + "] Technician ended a remote access session:\n");
	
		//add the technician details
		text.append("\tTechnician:\n");
		// techUser must be set for the log text to be built.
		text.append(techUser.getLogString(2));
	
		//the machine details
		text.append("\tRemote Machine:\n");
		text.append("\t\t" + remoteMachine).append("\n");
	
		//session duration
		text.append("\tDuration:\n");
		// The duration line ends without a newline; for example, 125000 ms ends the text with
		// "(125000ms)".
		text.append("\t\t").append(sessionDuration).append(" (").append(sessionDurationMS).append("ms)");
	
		return(text.toString());
	}

	@Override
	public File getEmailTemplateFile() {
		return new File("templates/access/technician_leave");
	}
	
	public String sessionDuration;
	/**
	 * Set independently of sessionDuration, so the two are only consistent if the caller passes
	 * matching values.
	 */
	public long sessionDurationMS;
	
	public String remoteMachine;
	public String machineName;
	public String machineGroups;
	
	public TechUser techUser;

	/**
	 * The millisecond count comes before the formatted string in the parameter list.
	 */
	public static TechLeaveAccessSessionEvent createEvent(TechUser user, String machine, long sessionDurationMS, String sessionDuration)
	{
		TechLeaveAccessSessionEvent event = new TechLeaveAccessSessionEvent();
	
		event.techUser = user;
		event.remoteMachine = machine;
		event.sessionDuration = sessionDuration;
		event.sessionDurationMS = sessionDurationMS;
		
		event.machineName = SGGroupUtil.getMachineName(machine);
		event.machineGroups = SGGroupUtil.getGroupsString(machine);
		
		return(event);
	}

	@Override
	public String getEventID() { return("TechnicianLeaveAccessSession"); }
	
	protected void toXML(StringBuffer xml, int indent) 
	{
		xml.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
		super.addToXML(xml, indent + 1);
		
	
		if(techUser != null) { techUser.appendToXML(xml, indent + 1); }
		XML14Util.appendTextNode(xml, indent + 1, "remoteMachine", remoteMachine);
		if(machineName != null && machineName.length() > 0) { XML14Util.appendTextNode(xml, indent + 1, "machineName", machineName); }
		if(machineGroups != null && machineGroups.length() > 0) { XML14Util.appendTextNode(xml, indent + 1, "machineGroups", machineGroups); }
		
		// The formatted duration is skipped when null or empty, but the millisecond node is always
		// written; concatenating with "" turns the long into decimal text.
		if(sessionDuration != null && sessionDuration.length() > 0) { XML14Util.appendTextNode(xml, indent + 1, "sessionDuration", sessionDuration); }
		XML14Util.appendTextNode(xml, indent + 1, "sessionDurationMS", "" + sessionDurationMS);
		
		xml.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
	}

	
	protected void toProperties(Properties properties)
	{
		super.toProperties(properties);
		
		// All puts are unconditional. Properties rejects null values, so every string field and
		// techUser must be non-null here.
		properties.put("remoteMachine", remoteMachine);
		properties.put("techUser", techUser.toString());
		properties.put("machineName", machineName);
		properties.put("machineGroups", machineGroups);
		
		properties.put("sessionDuration", sessionDuration);
		// Stored as text because each other entry here is a string.
		properties.put("sessionDurationMS", "" + sessionDurationMS);
	}
	
	@Override
	public void appendVariables(ArrayList<LogEvent.LogEventVariable> variableList) 
	{
		super.appendVariables(variableList);
		
		variableList.add(new LogEvent.LogEventVariable("remoteMachine", 		null, remoteMachine));
		variableList.add(new LogEvent.LogEventVariable("machineName", 		null, machineName));
		variableList.add(new LogEvent.LogEventVariable("machineGroups", 		null, machineGroups));
		variableList.add(new LogEvent.LogEventVariable("sessionDuration", 		null, sessionDuration));
		// The millisecond value is passed as the raw long here, while toProperties stores its
		// string form.
		variableList.add(new LogEvent.LogEventVariable("sessionDurationMS", 	null, sessionDurationMS));
	}
}
