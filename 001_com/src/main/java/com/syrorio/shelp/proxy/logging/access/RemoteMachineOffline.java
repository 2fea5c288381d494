/*
 * Log event recorded when a remote access machine stops responding. createEvent keeps the raw
 * machine string and derives the machine name and group string from it with SGGroupUtil, along
 * with the source IP. The same four strings are written three ways. In XML, the optional ones are
 * skipped when null or empty; in Properties, nulls are skipped; as template variables, all four
 * are always added. None of the fields declared here has a type the base class recognises, so they
 * add nothing to the email address map.
 */
package com.syrorio.shelp.proxy.logging.access;

import com.syrorio.sgateway.SGGroupUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.logging.SimpleHelpLogEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import utils.loggingframework.events.LogEvent;
import utils.xml.XML14Util;

public class RemoteMachineOffline extends SimpleHelpLogEvent
{
	public static final String ID = "RemoteMachineOffline";
	@Override
	public String getID() {	return(ID); }
	
	@Override
	public String getDisplayName() {	return(Language.DEFLANG.getString("EVENT_MACHINE_OFFLINE_NAME")); }


	@Override
	public String getDescription()
	{
		return("A remote access machine is no longer responding.");
	}

	@Override
	public String getLogText()
	{
		StringBuilder logText = new StringBuilder();
		// Produces one line such as "[RemoteMachineOffline] Remote machine has gone offline: "
		// followed by the machine string; a null machine prints as "null".
		logText.append("[" + getEventID() + "]").append(" Remote machine has gone offline: " + remoteMachine);
		return(logText.toString());
	}

	@Override
	public File getEmailTemplateFile()
	{
		return(new File("templates/access/remote_machine_offline"));
	}
	
	@Override
	public String getEventID() { return("RemoteMachineOffline"); }
	
	public static RemoteMachineOffline createEvent(String remoteMachine, String sourceIPAddress)
	{
		RemoteMachineOffline event = new RemoteMachineOffline();
		event.remoteMachine = remoteMachine;
		// Name and groups are computed once, from the same string, when the event is created.
		event.machineName = SGGroupUtil.getMachineName(remoteMachine);
		event.machineGroups = SGGroupUtil.getGroupsString(remoteMachine);
		event.sourceIpAddress = sourceIPAddress;
		return(event);
	}

	public String remoteMachine;
	public String machineName;
	public String machineGroups;
	public String sourceIpAddress;
	
	protected void toXML(StringBuffer xml, int indent) 
	{
		xml.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
		super.addToXML(xml, indent + 1);
		
		// remoteMachine is written unconditionally, unlike the three optional nodes below it.
		XML14Util.appendTextNode(xml, indent + 1, "remoteMachine", remoteMachine);
		if(machineName != null && machineName.length() > 0) { XML14Util.appendTextNode(xml, indent + 1, "machineName", machineName); }
		if(machineGroups != null && machineGroups.length() > 0) { XML14Util.appendTextNode(xml, indent + 1, "machineGroups", machineGroups); }
		if(sourceIpAddress != null && sourceIpAddress.length() > 0) { XML14Util.appendTextNode(xml, indent + 1, "sourceIpAddress", sourceIpAddress); }
		
		xml.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
	}

	
	protected void toProperties(Properties properties)
	{
		super.toProperties(properties);
		
		// Properties rejects null values, so a field that is null is left out.
		if(remoteMachine != null) { properties.put("remoteMachine", remoteMachine); }
		if(sourceIpAddress != null) { properties.put("sourceIpAddress", sourceIpAddress); }
		if(machineName != null) { properties.put("machineName", machineName); }
		if(machineGroups != null) { properties.put("machineGroups", machineGroups); }
	}
	
	@Override
	public void appendVariables(ArrayList<LogEvent.LogEventVariable> variableList)
	{
		super.appendVariables(variableList);
		// All four variables are added even when a value is null, and they use the same names as
		// the property keys.
		variableList.add(new LogEvent.LogEventVariable("remoteMachine", 	null, remoteMachine));
		variableList.add(new LogEvent.LogEventVariable("sourceIpAddress", 	null, sourceIpAddress));
		variableList.add(new LogEvent.LogEventVariable("machineName", 	null, machineName));
		variableList.add(new LogEvent.LogEventVariable("machineGroups", 	null, machineGroups));
	}
}
