/*
 * Log event recorded when a remote access session ends. It holds the technician and the access
 * session description that createEvent sets. getLogText renders them as an indented multi-line
 * summary. toXML wraps the base nodes and both objects in an element named by ID, and toProperties
 * flattens them. Both fields are public and of types the base class recognises, so they add
 * "Technician" and "Custom Email Address" entries to the email map.
 */
package com.syrorio.shelp.proxy.logging.access;

import com.syrorio.sdesktop.SessionDescription;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechUser;
import com.syrorio.shelp.proxy.logging.SimpleHelpLogEvent;

import java.io.File;
import java.util.Properties;

import utils.xml.XML14Util;

public class AccessSessionSummaryEvent extends SimpleHelpLogEvent
{
	/**
	 * Used as the XML element name, and different from the "AccessSessionSummary" value written as
	 * eventID.
	 */
	public static final String ID = "AccessSessionSummaryEvent";
	@Override
	public String getID() {	return(ID); }
	
	@Override
	public String getDisplayName() { return(Language.DEFLANG.getString("EVENT_ACCESS_SESSION_ENDS_NAME")); }

	@Override
	public String getDescription()
	{
		return("A remote access sessions has ended between a technician an a remote machine.");
	}

	@Override
	public String getLogText()
	{
		StringBuffer text = new StringBuffer();
		
		text.append("[" + getEventID() + "] Remote access session ended:\n");
	
		//add the technician details
		text.append("\tTechnician:\n");
		// getLogText dereferences techUser and sessionDescription without checks, so both must be
		// set; toXML instead skips whichever is null.
		text.append(techUser.getLogString(2));
	
		//the machine details
		text.append("\tRemote Machine:\n");
		text.append("\t\t" + sessionDescription.getRemoteMachineName()).append("\n");
	
	
		//session duration
		text.append("\tDuration:\n");
		// Shows the formatted duration followed by the millisecond count; for example, 1500 ms
		// appears as "(1500ms)".
		text.append("\t\t" + sessionDescription.sessionDuration + " (" + sessionDescription.sessionDurationMS + "ms)").append("\n");
		
		//technician comments
		text.append("\tTechnician Comments:\n");
		text.append("\t\t" + sessionDescription.technicianSummary).append("\n");
		
		//transcript
		text.append("\tChat Transcript:\n");
		text.append("\t\t" + sessionDescription.chatTranscript).append("\n");
		
		return(text.toString());
	}

	@Override
	public File getEmailTemplateFile() {
		return new File("templates/access/session_summary");
	}

	/**
	 * Public so that the base class's reflective email lookup can see it.
	 */
	public TechUser techUser;
	
	public SessionDescription.AccessSessionDescription sessionDescription;

	public static AccessSessionSummaryEvent createEvent(TechUser user, SessionDescription.AccessSessionDescription description)
	{
		AccessSessionSummaryEvent event = new AccessSessionSummaryEvent();
		event.techUser = user;
		event.sessionDescription = description;
		return(event);
	}

	@Override
	public String getEventID() {
		return "AccessSessionSummary";
	}
	
	protected void toXML(StringBuffer xml, int indent) 
	{
		xml.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
		// The base nodes go one indent deeper than the wrapping tag.
		super.addToXML(xml, indent + 1);
		
		
		if(techUser != null) { techUser.appendToXML(xml, indent + 1); }
		if(sessionDescription != null) { sessionDescription.appendToXML(xml, indent + 1); }
	
		xml.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
	}

	protected void toProperties(Properties properties)
	{
		super.toProperties(properties);
		
		properties.put("techUser", techUser.toString());
		// The name "sessionDescription" is handed over so the description can add its own entries.
		sessionDescription.toProperties("sessionDescription", properties);
	}
}
