/*
 * Event raised when an attendee joins a presentation, carrying the technician, the presentation,
 * the attendee name and optional email, and the attendee count. createEvent fills the public
 * fields, and the log text, XML, properties and template variables are then built from them. getID
 * gives AttendeeJoined, used as the XML element name, while getEventID gives
 * AttendeeJoinedPresentation, used in the log text prefix.
 */
package com.syrorio.shelp.proxy.logging.presentation;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechUser;
import com.syrorio.shelp.proxy.logging.SimpleHelpLogEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import utils.xml.XML14Util;

public class AttendeeJoined extends SimpleHelpLogEvent
{
	public static final String ID = "AttendeeJoined";
	
	public TechUser techUser;
	public String attendeeName;
	public String attendeeEmail;
	public String presentation;
	public int attendeeCount;
	
	@Override
	public String getID() 
	{
		return ID;
	}

	@Override
	public String getDisplayName() 
	{
		return Language.DEFLANG.getString("EVENT_PRESENTATION_JOINS");
	}

	@Override
	public String getDescription() 
	{
		return "An attendee has joined a presentation.";
	}

	@Override
	public String getLogText() 
	{
		StringBuffer message = new StringBuffer();
		// With attendee Ann, no email, presentation Demo and count 3, this yields a header line, a
		// tab-indented Attendee block holding Ann, a Presentation block holding Demo, the
		// technician's log string at depth 2, and an Attendee Count block ending in 3 with no
		// trailing newline.
		message.append("[").append(getEventID()).append("] Attendee joined presentation:\n");			
		message.append("\tAttendee:\n");
		message.append("\t\t").append(attendeeName);
		if(attendeeEmail != null)
		{
			message.append(" [").append(attendeeEmail).append("]");
		}			
		message.append("\n");
		message.append("\tPresentation:\n");
		message.append("\t\t").append(presentation).append("\n");
		// techUser is dereferenced without a check here, unlike in toXML, so it must be set before
		// logging.
		message.append("\tTechnician:\n").append(techUser.getLogString(2));
		message.append("\tAttendee Count:\n");
		message.append("\t\t").append(attendeeCount);
		return message.toString();
	}

	@Override
	public File getEmailTemplateFile() 
	{
		return new File("templates/presentation/attendee_join");
	}

	@Override
	public String getEventID()
	{
		return "AttendeeJoinedPresentation";
	}
	
	/**
	 * The class declares no constructor, so this factory is how all five fields get set in one
	 * step; no argument is checked.
	 */
	public static AttendeeJoined createEvent(TechUser techUser, String presentation, String attendeeName, String attendeeEmail, int attendeeCount)
	{
		AttendeeJoined event = new AttendeeJoined();
		event.techUser = techUser;
		event.attendeeEmail = attendeeEmail;
		event.attendeeName = attendeeName;
		event.presentation = presentation;
		event.attendeeCount = attendeeCount;
		return event;
	}
	
	protected void toXML(StringBuffer xmlBuffer, int indentLevel)
	{
		xmlBuffer.append(XML14Util.getIndent(indentLevel));
		xmlBuffer.append("<").append(getID()).append(">\n");		
			super.addToXML(xmlBuffer, indentLevel + 1);
			// A null technician, presentation, name or email is left out of the XML, but
			// attendeeCount, a primitive, is always written.
			if(techUser != null)
			{
				techUser.appendToXML(xmlBuffer, indentLevel + 1);
			}
			if(presentation != null)
			{
				XML14Util.appendTextNode(xmlBuffer, indentLevel + 1, "presentation", presentation);
			}
			XML14Util.appendTextNode(xmlBuffer, indentLevel + 1, "attendeeCount", Integer.toString(attendeeCount));
			if(attendeeName != null)
			{
				XML14Util.appendTextNode(xmlBuffer, indentLevel + 1, "attendeeName", attendeeName);
			}
			if(attendeeEmail != null)
			{
				XML14Util.appendTextNode(xmlBuffer, indentLevel + 1, "attendeeEmail", attendeeEmail);
			}
		xmlBuffer.append(XML14Util.getIndent(indentLevel));									
		xmlBuffer.append("</").append(getID()).append(">\n");
	}
	
	@Override
	protected void toProperties(Properties properties) 
	{
		// Properties rejects null values, so presentation, attendeeName and techUser must all
		// be non-null here; attendeeEmail is left out when null.
		super.toProperties(properties);
		properties.put("presentation", presentation);
		properties.put("techUser", techUser.toString());
		properties.put("attendeeCount", Integer.toString(attendeeCount));
		properties.put("attendeeName", attendeeName);
		if(attendeeEmail != null)
		{
			properties.put("attendeeEmail", attendeeEmail);
		}
	}
	
	@Override
    public void appendVariables(ArrayList<LogEventVariable> variables)
    {
		super.appendVariables(variables);
		// Values go in as they are, so a null presentation, name or email becomes a variable with
		// a null value, and the count is boxed rather than turned into text.
		variables.add(new LogEventVariable("presentation", null, presentation));
		variables.add(new LogEventVariable("attendeeCount", null, Integer.valueOf(attendeeCount)));
		variables.add(new LogEventVariable("attendeeName", null, attendeeName));
		variables.add(new LogEventVariable("attendeeEmail", null, attendeeEmail));
    }
}
