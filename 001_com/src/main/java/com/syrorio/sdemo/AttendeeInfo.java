package com.syrorio.sdemo;

import utils.message.Message;

/**
 * One attendee of a presentation.
 */
public class AttendeeInfo
{
	public String id;
	public String name;
	public String email;
	/** When the attendee joined, in ms. */
	public long joined;
	/** Whether the attendee counts towards the presentation's licensed sessions. */
	public boolean sessioned;

	public Message toMessage() {
		Message m = new Message(1);
		m.append(id);
		m.append(name);
		m.append(email);
		m.append(joined);
		m.append(sessioned);
		return m;
	}

	public void fromMessage(Message m) {
		id = (String) m.get(0);
		name = (String) m.get(1);
		email = (String) m.get(2);
		joined = m.getAsLong(3);
		sessioned = m.getAsBoolean(4);
	}
}
