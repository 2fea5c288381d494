/*
 * Log event recorded when a remote access machine registers and comes online. It mirrors the
 * offline event. createEvent stores the machine string and source IP and derives the machine name
 * and groups through SGGroupUtil. The fields are emitted as XML nodes, Properties entries and
 * template variables. The email map gets nothing from the fields declared here, because all of
 * them are strings.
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

public class RemoteMachineOnline extends SimpleHelpLogEvent
{
	public static final String ID = "RemoteMachineOnline";
	@Override
	public String getID() {	return(ID); }
	
	@Override
	public String getDisplayName() {	return(Language.DEFLANG.getString("EVENT_MACHINE_ONLINE_NAME")); }


	@Override
	public String getDescription()
	{
		return("A remote access machine has registered with the SimpleHelp server and is not online.");
	}

	@Override
	public String getLogText()
	{
		StringBuilder logText = new StringBuilder();
		// Produces a single line: the bracketed event ID, then the machine string.
		logText.append("[" + getEventID() + "]").append(" Remote machine has come online: " + remoteMachine);
		return(logText.toString());
	}

	@Override
	public File getEmailTemplateFile()
	{
		return(new File("templates/access/remote_machine_online"));
	}

	@Override
	public String getEventID() { return("RemoteMachineOnline"); }
	
	public static RemoteMachineOnline createEvent(String remoteMachine, String sourceIPAddress)
	{
		RemoteMachineOnline event = new RemoteMachineOnline();
		event.remoteMachine = remoteMachine;
		// Name and groups come from the same machine string and are fixed at creation.
		event.machineName = SGGroupUtil.getMachineName(remoteMachine);
		event.machineGroups = SGGroupUtil.getGroupsString(remoteMachine);
		event.sourceIPAddress = sourceIPAddress;
		return(event);
	}

	public String remoteMachine;
	public String machineName;
	public String machineGroups;
	public String sourceIPAddress;
	
	protected void toXML(StringBuffer xml, int indent) 
	{
		xml.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
		super.addToXML(xml, indent + 1);
	
		
		// The machine node is always written, while the other three are left out when null or
		// empty.
		XML14Util.appendTextNode(xml, indent + 1, "remoteMachine", remoteMachine);
		if(machineName != null && machineName.length() > 0) { XML14Util.appendTextNode(xml, indent + 1, "machineName", machineName); }
		if(machineGroups != null && machineGroups.length() > 0) { XML14Util.appendTextNode(xml, indent + 1, "machineGroups", machineGroups); }
		// Here the node is named "sourceIPAddress", whereas the offline event writes
		// "sourceIpAddress".
		if(sourceIPAddress != null && sourceIPAddress.length() > 0) { XML14Util.appendTextNode(xml, indent + 1, "sourceIPAddress", sourceIPAddress); }
		
		xml.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
	}
	
	
	protected void toProperties(Properties properties)
	{
		super.toProperties(properties);
		
		// Properties rejects null values, so a field that is null is left out.
		if(remoteMachine != null) { properties.put("remoteMachine", remoteMachine); }
		// The property key is "sourceIPAddress", matching the XML node name.
		if(sourceIPAddress != null) { properties.put("sourceIPAddress", sourceIPAddress); }
		if(machineName != null) { properties.put("machineName", machineName); }
		if(machineGroups != null) { properties.put("machineGroups", machineGroups); }
	}
	
	@Override
	public void appendVariables(ArrayList<LogEvent.LogEventVariable> variableList) 
	{
		super.appendVariables(variableList);
		variableList.add(new LogEvent.LogEventVariable("remoteMachine", 		null, remoteMachine));
		// The variable is named "sourceIpAddress", the same as in RemoteMachineOffline, even
		// though this event's XML and property keys use "sourceIPAddress".
		variableList.add(new LogEvent.LogEventVariable("sourceIpAddress", 		null, sourceIPAddress));
		variableList.add(new LogEvent.LogEventVariable("machineName", 		null, machineName));
		variableList.add(new LogEvent.LogEventVariable("machineGroups", 		null, machineGroups));
	}
}
