package com.syrorio.shelp.proxy.types;

import java.util.Random;

import utils.message.Message;

/**
 * A class that represents a remote access session and the
 * technician that interacted with the remote machine during the session.
 */
public class AccessSession extends AbstractSession {
	/**
	 * Carried as a boolean after the base fields in messages, and as the Terminal element in XML.
	 */
	private boolean isConsoleSession = false;

	public AccessSession(final Machine machine, String id) {
		super(machine);
		setSessionID(id);
	}

	public AccessSession() {
		super(new Machine((String) null));
	}

	@Override
	public Message toMessage() {
		// Type 1 selects AccessSession in AbstractSession.fromMessage.
		final Message m = new Message(1);
		super.toMessage(m);
		// This is appended after the base fields, which is why loadFrom reads it only after
		// super.loadFrom.
		m.append(isConsoleSession);
		return m;
	}

	@Override
	public void loadFrom(final Message m) {
		super.loadFrom(m);
		// The flag exists only from version 5; own output always writes version 6, so it is
		// present there.
		if (version > 4) {
			isConsoleSession = m.getNextBoolean();
		}
	}

	public Machine getMachine() {
		return (Machine) super.getRemoteMachine();
	}

	/**
	 * Stringify an array of AccessSession's.
	 */
	public static String[] toString(final AccessSession[] list) {
		final String[] result = new String[list.length];
		for (int i = 0; i < list.length; ++i) {
			result[i] = list[i].toString();
		}
		return result;
	}

	public static AccessSession createTestSession(final Machine machine) {
		// create random test session info

		final Random r = new Random();

		// The random long may be negative, so IDs can start with a minus sign.
		final AccessSession session = new AccessSession(machine, r.nextLong() + " - madeupid");

		// emulate a technician id
		String tech = SupportSession.testTechnicianNames[r.nextInt(SupportSession.testTechnicianNames.length)];
		String techid = tech.replace(' ', '_').toLowerCase();
		if (r.nextBoolean()) {
			// About half the test sessions share this username, whatever display name was picked.
			techid = "george";
		}
		session.setTechnicianDisplayName(tech);
		session.setTechnicianUsername(techid);
		// Duration in milliseconds, below five minutes: 0 to 299999.
		session.setDuration(r.nextInt(5 * 60 * 1000));
		session.setIsTerminal(true);
		return session;
	}

	public static AccessSession createTestSession() {
		final Machine machine = Machine.createTestMachine();
		return createTestSession(machine);
	}

	@Override
	public String getDescription() {
		return getMachine().getMachineName().getName();
	}

	public static AccessSession fromXML(final String xml) {
		// The ID starts as null and is filled in only if the XML has an ID element.
		final AccessSession session = new AccessSession(new Machine((String) null), null);
		TypeUtil.fromXML(xml, session);
		return session;
	}

	@Override
	public void handleXMLElement(final String elementName, final String content, final String xmlNodeAsString) {
		// Terminal is handled here; every other element goes to the base class.
		if (elementName.equals("Terminal"))
			isConsoleSession = Boolean.parseBoolean(content);
		else
			super.handleXMLElement(elementName, content, xmlNodeAsString);
	}

	public String getRootTag() {
		return "AccessSession";
	}

	public void setIsTerminal(final boolean b) {
		isConsoleSession = b;
	}

	/**
	 * Appends a string representation of the session for writing to an
	 * xml file.
	 *
	 * @param buffer
	 *            The stringbuffer to append to.
	 * @param indents
	 *            The number of levels to indent. A level is a single tab.
	 */
	@Override
	public void toXML(final StringBuffer buffer, int indents) {
		super.toXML(buffer, indents);
		String tabs = TypeUtil.getTabString(indents);
		buffer.append(tabs).append("<Terminal>").append(Boolean.toString(isConsoleSession)).append("</Terminal>\n");
	}

}
