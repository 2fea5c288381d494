/*
 * Event raised when a presentation with attendees starts, holding the technician and presentation
 * name set through createEvent. Its XML element is PresentationStart, from getID, while the log
 * text starts with PresentationStarted, from getEventID, so anything matching on the name has to
 * use the right one.
 */
package com.syrorio.shelp.proxy.logging.presentation;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechUser;
import com.syrorio.shelp.proxy.logging.SimpleHelpLogEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import utils.xml.XML14Util;

public class PresentationStart extends SimpleHelpLogEvent
{
	public static final String ID = "PresentationStart";
	
	public TechUser techUser;
	public String presentation;
	
	@Override
	public String getID() 
	{
		return ID;
	}

	@Override
	public String getDisplayName() 
	{
		return Language.DEFLANG.getString("EVENT_PRESENTATION_STARTS");
	}

	@Override
	public String getDescription() 
	{
		return "A presentation with attendees has started.";
	}

	@Override
	public String getLogText() 
	{
		// For presentation Demo the text is the header "[PresentationStarted] Presentation
		// started:", a Technician block from getLogString(2), then a Presentation block ending in
		// the indented name.
		StringBuffer message = new StringBuffer();	
		message.append("[").append(getEventID()).append("] Presentation started:\n");
		// techUser must be set; only toXML checks it for null.
		message.append("\tTechnician:\n").append(techUser.getLogString(2));
		message.append("\tPresentation:\n");
		message.append("\t\t").append(presentation);
		return message.toString();
	}

	@Override
	public File getEmailTemplateFile() 
	{
		return new File("templates/presentation/start");
	}

	@Override
	public String getEventID()
	{
		return "PresentationStarted";
	}
	
	/**
	 * Arguments are stored as given, with no checks.
	 */
	public static PresentationStart createEvent(TechUser techUser, String presentation)
	{
		PresentationStart event = new PresentationStart();
		event.techUser = techUser;
		event.presentation = presentation;
		return event;
	}
	
	protected void toXML(StringBuffer xmlBuffer, int indentLevel)
	{
		xmlBuffer.append(XML14Util.getIndent(indentLevel));
		xmlBuffer.append("<").append(getID()).append(">\n");		
			super.addToXML(xmlBuffer, indentLevel + 1);
			// A null technician or presentation is omitted rather than written as an empty node.
			if(techUser != null)
			{
				techUser.appendToXML(xmlBuffer, indentLevel + 1);
			}
			if(presentation != null)
			{
				XML14Util.appendTextNode(xmlBuffer, indentLevel + 1, "presentation", presentation);
			}						
		xmlBuffer.append(XML14Util.getIndent(indentLevel));									
		xmlBuffer.append("</").append(getID()).append(">\n");
	}
	
	@Override
	protected void toProperties(Properties properties) 
	{
		super.toProperties(properties);
		// Properties throws on null values, so a missing presentation or technician fails here.
		properties.put("presentation", presentation);
		properties.put("techUser", techUser.toString());	
	}	

	@Override
    public void appendVariables(ArrayList<LogEventVariable> variables)
    {
		super.appendVariables(variables);
		// Template variables get the presentation as it is, possibly null.
		variables.add(new LogEventVariable("presentation", null, presentation));
    }
}
