package com.syrorio.shelp.proxy.types;

import java.util.Random;

import utils.message.Message;

/**
 * A remote support session: a waiting customer taken by a technician. It carries nothing beyond the
 * base session fields and the customer's machine, in both the message (type 0) and the XML forms.
 */
public class SupportSession extends AbstractSession {

	/** Technician names the test sessions of every kind are made with. */
	public static final String[] testTechnicianNames = { "Alice Archer", "Bob Baker", "Carol Cooper", "Dan Dyer", "Eve Evans" };

	public SupportSession(Customer customer) {
		super(customer);
	}

	/** Used by fromMessage and fromXML, which fill in the customer. */
	public SupportSession() {
		super(new Customer(Customer.TYPE_SH));
	}

	public Customer getCustomer() {
		return (Customer) getRemoteMachine();
	}

	public String getDescription() {
		return getCustomer().getUsefulHumanReadableName();
	}

	public Message toMessage() {
		Message m = new Message(0);
		toMessage(m);
		return m;
	}

	public String getRootTag() {
		return "SupportSession";
	}

	public static SupportSession fromXML(String xml) {
		SupportSession session = new SupportSession();
		TypeUtil.fromXML(xml, session);
		return session;
	}

	/** Random data for tests, as DemoSession's and AccessSession's. */
	public static SupportSession createTestSession() {
		Random r = new Random();
		SupportSession session = new SupportSession(Customer.createTestCustomer());
		session.setSessionID("madeupid - " + r.nextInt(1000000));
		String displayName = testTechnicianNames[r.nextInt(testTechnicianNames.length)];
		session.setTechnicianDisplayName(displayName);
		session.setTechnicianUsername(displayName.replace(' ', '_').toLowerCase());
		session.setDuration(r.nextInt(300000));
		return session;
	}
}
