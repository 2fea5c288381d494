/*
 * Describes the log event raised when a technician joins a remote support session with a customer.
 * createEvent sets the customer and technician fields, and the overridden hooks turn them into log
 * text, an XML element or properties and name a fixed email template.
 */
package com.syrorio.shelp.proxy.logging.support;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechUser;
import com.syrorio.shelp.proxy.logging.SimpleHelpLogEvent;
import com.syrorio.shelp.proxy.types.Customer;

import java.io.File;
import java.util.Properties;

import utils.xml.XML14Util;

public class TechJoinSupportSessionEvent extends SimpleHelpLogEvent {

	public TechJoinSupportSessionEvent() {
		super();
	}

	public Customer customerInfo;
	public TechUser techUser;

	public static final String ID = "TechJoinSupportSessionEvent";

	@Override
	public String getID() {
		return ID;
	}

	@Override
	public String getDisplayName() {
		return Language.DEFLANG.getString("EVENT_TECH_JOIN_SUPPORT");
	}

	@Override
	public String getDescription() {
		return "A technician enters into a remote support session with a customer.";
	}

	@Override
	public String getLogText() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("[" + getEventID() + "] " + "Technician started a remote support session with a customer:\n");

		buffer.append("\tTechnician:\n");
		// techUser and customerInfo are used without null checks, so both must be set before log
		// text is asked for.
		buffer.append(techUser.getLogString(2));

		buffer.append("\tCustomer:\n");
		buffer.append(customerInfo.toLogString(2));

		return buffer.toString();
	}

	@Override
	public File getEmailTemplateFile() {
		return new File("templates/support/technician_join");
	}

	public static TechJoinSupportSessionEvent createEvent(TechUser techUser, Customer info) {
		TechJoinSupportSessionEvent event = new TechJoinSupportSessionEvent();
		event.customerInfo = info;
		event.techUser = techUser;
		return event;
	}

	@Override
	public String getEventID() {
		return "TechnicianJoinSupportSession";
	}

	@Override
	protected void toXML(StringBuffer buffer, int indent) {
		buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
		super.addToXML(buffer, indent + 1);

		// The customer goes in as a single text node built from toString(true), while the
		// technician writes its own nested XML.
		if (customerInfo != null)
			XML14Util.appendTextNode(buffer, indent + 1, "customerInfo", customerInfo.toString(true));

		if (techUser != null)
			techUser.appendToXML(buffer, indent + 1);

		buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
	}

	@Override
	protected void toProperties(Properties properties) {
		super.toProperties(properties);
		// Uses the same toString(true) form as the XML so both outputs carry the same customer
		// text; both fields must be non-null here.
		properties.put("customerInfo", customerInfo.toString(true));
		properties.put("techUser", techUser.toString());
	}
}
