package com.syrorio.sdesktop;

import utils.message.Message;

/**
 * A slice of a session's performance measurements as the technician's side reports them to the
 * server, in message form.
 */
public class SessionPerformance
{
	private final Message data;

	public SessionPerformance(Message data) {
		this.data = data;
	}

	public Message toMessage() {
		return data;
	}

	public String toString() {
		return "SessionPerformance" + data;
	}
}
