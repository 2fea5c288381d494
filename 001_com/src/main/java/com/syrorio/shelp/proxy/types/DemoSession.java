/*
 * Holds a presentation session: a name, a description and an attendee count on top of
 * AbstractSession, whose remote device is a PresentationMachine. It serializes to a Message by
 * appending its three fields after the superclass's fields and reads them back in the same order
 * in loadFrom. In XML it writes three elements handled by handleXMLElement, and passes every other
 * element to the superclass.
 */
package com.syrorio.shelp.proxy.types;

import java.util.Random;

import utils.message.Message;

public class DemoSession extends AbstractSession {
	
	private String name;
	private String desc;
	private int attendeeCount;
	

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getAttendeeCount() {
		return attendeeCount;
	}

	public void setAttendeeCount(int attendeeCount) {
		this.attendeeCount = attendeeCount;
	}

	/**
	 * The demo ID becomes the inherited session ID.
	 */
	public DemoSession(PresentationMachine remoteDevice, String demoID) {
		super(remoteDevice);
		setSessionID(demoID);
	}

	/**
	 * Used by fromXML; the blank PresentationMachine and unset fields are then filled from the
	 * parsed elements.
	 */
	public DemoSession() {
		super(new PresentationMachine());
	}

	/**
	 * The description shown is the presentation name; desc is not used here.
	 */
	public String getDescription() {
		return name;
	}

	public Message toMessage() {
		Message m = new Message(2);
		toMessage(m);
		return m;
	}

	/**
	 * Reads name, desc and attendee count after the superclass fields, in the order
	 * toMessage(Message) writes them.
	 */
	public void loadFrom(Message m) {
		super.loadFrom(m);
		
		name = m.getNextString();
		desc = m.getNextString();
		attendeeCount = m.getNextInt();
	}

	public void toMessage(Message m) {
		super.toMessage(m);
		
		m.append(name);
		m.append(desc);
		m.append(attendeeCount);
	}

	/**
	 * Random test data: attendees 0..99, duration 0..299999, and the presentation name and
	 * technician picked independently from SupportSession's test list.
	 */
	public static DemoSession createTestSession() {
		PresentationMachine machine = PresentationMachine.createTestMachine();
		Random r = new Random();
		DemoSession session = new DemoSession(machine,"madeupid - "
				+ r.nextInt(1000000));
		session.attendeeCount = r.nextInt(100);
		session.desc = "Presentation description # " + r.nextInt(10000);
		session.name = SupportSession.testTechnicianNames[r
				.nextInt(SupportSession.testTechnicianNames.length)]
				+ "'s presentation";
		String displayName = SupportSession.testTechnicianNames[r
				.nextInt(SupportSession.testTechnicianNames.length)];
		// A display name "A B" gives the username "a_b".
		String username = displayName.replace(' ', '_').toLowerCase();
		session.setTechnicianDisplayName(displayName);
		session.setTechnicianUsername(username);
		session.setDuration(r.nextInt(300000));
		return session;
	}

	/**
	 * The three elements are written after the superclass's output, at the same indent.
	 */
	public void toXML(StringBuffer buffer, int tabs) {
		super.toXML(buffer, tabs);
		
		TypeUtil.append(buffer, "PresentationName", name, tabs);
		TypeUtil.append(buffer, "PresentationDesc", desc, tabs);
		TypeUtil.append(buffer, "AttendeeCount", attendeeCount, tabs);
	}

	public String getRootTag() {
		return "DemoSession";
	}

	public static DemoSession fromXML(String xml) {
		DemoSession session = new DemoSession();
		TypeUtil.fromXML(xml, session);
		return session;
	}
	
	public void handleXMLElement(String element, String value, String attributeValue){
		if(element.equals("PresentationName")){
			name = value;
		}else if(element.equals("PresentationDesc")){
			desc = value;
		}else if(element.equals("AttendeeCount")){
			attendeeCount = Integer.parseInt(value);
		}else{
			super.handleXMLElement(element, value, attributeValue);
		}
	}

}
