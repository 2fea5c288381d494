/*
 * Describes the log event raised when a technician leaves a remote support session. It records the
 * customer, the technician and the session length, once as caller-formatted text and once in
 * milliseconds. createEvent takes all four values, and the overridden hooks render them as log
 * text, XML, properties and template variables.
 */
package com.syrorio.shelp.proxy.logging.support;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechUser;
import com.syrorio.shelp.proxy.logging.SimpleHelpLogEvent;
import com.syrorio.shelp.proxy.types.Customer;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import utils.loggingframework.events.LogEvent;
import utils.xml.XML14Util;

public class TechLeaveSupportSessionEvent extends SimpleHelpLogEvent {

	public TechLeaveSupportSessionEvent() {
		super();
	}

	public Customer customerInfo;
	/**
	 * sessionDuration and sessionDurationMS are set independently by the caller; nothing here
	 * checks that they describe the same length.
	 */
	public String sessionDuration;
	public long sessionDurationMS;
	public TechUser techUser;

	public static final String ID = "TechLeaveSupportSessionEvent";

	@Override
	public String getID() {
		return ID;
	}

	@Override
	public String getDisplayName() {
		return Language.DEFLANG.getString("EVENT_TECH_LEAVE_SUPPORT");
	}

	@Override
	public String getDescription() {
		return "A technician leaves a remote support session.";
	}

	@Override
	public String getLogText() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[" + getEventID() + "] " + "Technician ended a remote support session with a customer:\n");

		buffer.append("\tTechnician:\n");
		buffer.append(techUser.getLogString(2));
		buffer.append("\tCustomer:\n");
		buffer.append(customerInfo.toLogString(2));

		buffer.append("\tDuration:\n");
		// Ends without a newline, e.g. 90000 ms gives "\t\t<formatted text> (90000ms)" as the last
		// line.
		buffer.append("\t\t" + sessionDuration + " (" + sessionDurationMS + "ms)");
		return buffer.toString();
	}

	@Override
	public File getEmailTemplateFile() {
		return new File("templates/support/technician_leave");
	}

	/**
	 * The millisecond value comes before the formatted string in this parameter list, the reverse
	 * of the field order.
	 */
	public static TechLeaveSupportSessionEvent createEvent(Customer customerInfo, TechUser techUser, long sessionDiffInMillis, String sessionTimeFormatted) {
		TechLeaveSupportSessionEvent techPool = new TechLeaveSupportSessionEvent();
		techPool.customerInfo = customerInfo;
		techPool.techUser = techUser;
		techPool.sessionDuration = sessionTimeFormatted;
		techPool.sessionDurationMS = sessionDiffInMillis;
		return techPool;
	}

	@Override
	public String getEventID() {
		return "TechnicianLeaveSupportSession";
	}

	@Override
	protected void toXML(StringBuffer buffer, int indent) {
		buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
		super.addToXML(buffer, indent + 1);

		if (customerInfo != null)
			XML14Util.appendTextNode(buffer, indent + 1, "customerInfo", customerInfo.toString(true));

		if (techUser != null)
			techUser.appendToXML(buffer, indent + 1);

		// Only the text form is optional; the millisecond node is always written, and reads "0"
		// when it was never set.
		if(sessionDuration!=null)
		XML14Util.appendTextNode(buffer, indent + 1, "sessionDuration", sessionDuration);
		XML14Util.appendTextNode(buffer, indent + 1, "sessionDurationMS", Long.toString(sessionDurationMS));

		buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
	}

	@Override
	protected void toProperties(Properties properties) {
		super.toProperties(properties);
		properties.put("customerInfo", customerInfo.toString(true));
		properties.put("techUser", techUser.toString());
		// Properties rejects null values with a NullPointerException, so sessionDuration must be
		// non-null when properties are built.
		properties.put("sessionDuration", sessionDuration);
		properties.put("sessionDurationMS", Long.toString(sessionDurationMS));
	}

	@Override
	public void appendVariables(ArrayList<LogEvent.LogEventVariable> variableList) {
		super.appendVariables(variableList);
		// Exposes both duration forms as template variables on top of those the base class adds.
		variableList.add(new LogEvent.LogEventVariable("sessionDuration", null, sessionDuration));
		variableList.add(new LogEvent.LogEventVariable("sessionDurationMS", null, sessionDurationMS));
	}

}
