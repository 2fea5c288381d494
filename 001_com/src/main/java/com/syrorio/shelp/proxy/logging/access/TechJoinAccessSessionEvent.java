/*
 * Log event recorded when a technician starts a remote access session to a machine. createEvent
 * stores the technician and the machine string, then derives the machine name and groups with
 * SGGroupUtil. techUser is a public TechUser field, so the base class adds a "Technician" entry to
 * the email map. The event is output as log text, XML, Properties and template variables.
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

public class TechJoinAccessSessionEvent extends SimpleHelpLogEvent
{
	public static final String ID = "TechJoinAccessSessionEvent";
	@Override
	public String getID() {	return(ID); }
	
	@Override
	public String getDisplayName() { return(Language.DEFLANG.getString("EVENT_TECH_JOIN_ACCESS")); }

	@Override
	public String getDescription()
	{
		return("A technician starts a remote access session to a remote machine.");
	}

	@Override
	public String getLogText() 
	{
		StringBuffer text = new StringBuffer();
		text.append("[" + getEventID() + "] Technician started a remote access session:\n");
	
		//add the technician details
		text.append("\tTechnician:\n");
		// techUser must be set here, and the final machine line ends without a newline.
		text.append(techUser.getLogString(2));
	
		//the machine details
		text.append("\tRemote Machine:\n");
		text.append("\t\t" + remoteMachine);
	
		return(text.toString());
	}

	@Override
	public File getEmailTemplateFile() {
		return new File("templates/access/technician_join");
	}
	
	public String remoteMachine;
	public String machineName;
	public String machineGroups;
	
	public TechUser techUser;

	public static TechJoinAccessSessionEvent createEvent(TechUser user, String machine)
	{
		TechJoinAccessSessionEvent event = new TechJoinAccessSessionEvent();
	
		event.remoteMachine = machine;
		event.techUser = user;
		
		event.machineName = SGGroupUtil.getMachineName(machine);
		event.machineGroups = SGGroupUtil.getGroupsString(machine);
		
		return(event);
	}

	@Override
	public String getEventID() { return("TechnicianJoinAccessSession"); }
	
	protected void toXML(StringBuffer xml, int indent) 
	{
		xml.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
		super.addToXML(xml, indent + 1);

		
		// The technician element is skipped when techUser is null, but remoteMachine is always
		// written.
		if(techUser != null) { techUser.appendToXML(xml, indent + 1); }
		XML14Util.appendTextNode(xml, indent + 1, "remoteMachine", remoteMachine);
		if(machineName != null && machineName.length() > 0) { XML14Util.appendTextNode(xml, indent + 1, "machineName", machineName); }
		if(machineGroups != null && machineGroups.length() > 0) { XML14Util.appendTextNode(xml, indent + 1, "machineGroups", machineGroups); }
		
		
		xml.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
	}
	
	protected void toProperties(Properties properties)
	{
		super.toProperties(properties);
		
		// Every value is put unconditionally. Properties rejects null values, so all three strings
		// and techUser must be non-null before this is called.
		properties.put("remoteMachine", remoteMachine);
		properties.put("techUser", techUser.toString());
		properties.put("machineName", machineName);
		properties.put("machineGroups", machineGroups);
	}
	
	@Override
	public void appendVariables(ArrayList<LogEvent.LogEventVariable> variableList) 
	{
		super.appendVariables(variableList);
		// Only the three machine strings become variables; the technician is not exported as one.
		variableList.add(new LogEvent.LogEventVariable("remoteMachine", 	null, remoteMachine));
		variableList.add(new LogEvent.LogEventVariable("machineName", 	null, machineName));
		variableList.add(new LogEvent.LogEventVariable("machineGroups", 	null, machineGroups));
	}
}
