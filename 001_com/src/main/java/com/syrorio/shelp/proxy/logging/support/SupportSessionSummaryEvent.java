/*
 * Builds the log event raised when a remote support session ends, carrying the technician and a
 * support-session description that supplies the customer, the duration, the technician's summary
 * and the chat transcript. createEvent fills the two public fields. The overridden hooks then
 * render them as indented log text, as an XML element, or as flat properties, and name an email
 * template by relative path. main builds a sample event and prints its XML, the properties parsed
 * back from that XML, and its URL-encoded form, so the three outputs can be compared.
 */
package com.syrorio.shelp.proxy.logging.support;

import com.syrorio.sdesktop.SessionDescription;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechUser;
import com.syrorio.shelp.proxy.logging.SimpleHelpLogEvent;
import com.syrorio.shelp.proxy.types.Customer;

import java.io.File;
import java.util.Properties;

import utils.loggingframework.targets.httppost.HTTPPostTarget;
import utils.loggingframework.utils.XMLtoProperties;
import utils.xml.XML14Util;

public class SupportSessionSummaryEvent extends SimpleHelpLogEvent {

	public SupportSessionSummaryEvent() {
		super();
	}

	/**
	 * Names the XML root element written by toXML; getEventID returns a different tag,
	 * "SupportSessionEnd", which prefixes the log text.
	 */
	public static final String ID = "SupportSessionSummaryEvent";
	public SessionDescription.SupportSessionDescription sessionDescription;
	public TechUser techUser;

	@Override
	public String getID() {
		return ID;
	}

	@Override
	public String getDisplayName() {
		return Language.DEFLANG.getString("EVENT_SUPPORT_SESSION_ENDS");
	}

	@Override
	public String getDescription() {
		return "A support session ends between a technician and a customer.";
	}

	@Override
	public String getLogText() {
		// No null checks here: sessionDescription, its customer and techUser must all be present,
		// as createEvent arranges for the first two.
		Customer customerInfo = sessionDescription.getCustomerInfo();
		StringBuffer buffer = new StringBuffer();
		buffer.append("[" + getEventID() + "] " + "Remote support session ended:\n");
		buffer.append("\tTechnician:\n");
		buffer.append(techUser.getLogString(2));

		buffer.append("\tCustomer:\n");
		buffer.append(customerInfo.toLogString(2));

		// and the session information
		buffer.append("\tDuration:\n");
		// The duration appears in both forms on one line, e.g. 65000 ms gives "<formatted text>
		// (65000ms)".
		buffer.append("\t\t" + sessionDescription.sessionDuration + " (" + sessionDescription.sessionDurationMS + "ms)").append('\n');

		buffer.append("\tTechnician Comments:\n");
		buffer.append("\t\t").append(sessionDescription.technicianSummary).append('\n');

		buffer.append("\tChat Transcript:\n");
		buffer.append("\t\t").append(sessionDescription.chatTranscript).append('\n');
		return buffer.toString();

	}

	@Override
	public File getEmailTemplateFile() {
		// A relative java.io.File, so it resolves against the process working directory.
		return new File("templates/support/session_summary");

	}

	public static SupportSessionSummaryEvent createEvent(TechUser techUser, SessionDescription.SupportSessionDescription sessionDescription) {
		SupportSessionSummaryEvent event = new SupportSessionSummaryEvent();
		event.sessionDescription = sessionDescription;
		event.techUser = techUser;
		return event;
	}

	@Override
	public String getEventID() {
		return "SupportSessionEnd";
	}

	public static void main(String[] args) throws Exception {
		TechUser techUser = new TechUser(123, "Sample Tech", "sampletech", "password", "sampletech@mail.example", false, true, true);
		Customer testCustomer = Customer.createTestCustomer();
		SessionDescription.SupportSessionDescription desc = new SessionDescription.SupportSessionDescription(testCustomer);
		SupportSessionSummaryEvent event = createEvent(techUser, desc);
		String xml = event.toXML();
		System.out.println(xml);

		// Re-parses the generated XML into Properties to show how the nested elements flatten into
		// keys.
		Properties props = XMLtoProperties.parse(xml);
		for (Object key : props.keySet()) {
			System.out.println(key + "  =>  " + props.getProperty((String) key));

		}

		// Each "&"-separated pair is split at its first '=' only, so "a=b%3Dc" prints as "a  =>
		// b%3Dc".
		String post = HTTPPostTarget.getURLEncodingOfEvent(event);
		String[] lines = post.split("&");
		String[] ss = lines;
		int length = lines.length;
		for (int i = 0; i < length; i++) {
			String line = ss[i];
			int first = line.indexOf('=');
			System.out.println(line.substring(0, first) + "  =>  " + line.substring(first + 1));
		}
	}

	@Override
	protected void toXML(StringBuffer buffer, int indent) {
		// Base-class fields come first, one level deeper, then the nested elements; a null field
		// is simply left out.
		buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
		super.addToXML(buffer, indent + 1);

		if (techUser != null)
			techUser.appendToXML(buffer, indent + 1);

		if (sessionDescription != null)
			sessionDescription.appendToXML(buffer, indent + 1);

		buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
	}

	@Override
	protected void toProperties(Properties properties) {
		// Both fields are dereferenced here, so both must be set; the base class's entries go in
		// first.
		super.toProperties(properties);
		properties.put("techUser", techUser.toString());
		sessionDescription.toProperties("sessionDescription", properties);
	}

}
