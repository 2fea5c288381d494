package com.syrorio.shelp.proxy.types;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SupportSessionTest {

	private static void assertSame(SupportSession sent, AbstractSession got) {
		assertTrue(got instanceof SupportSession);
		SupportSession s = (SupportSession) got;
		assertEquals(sent.getSessionID(), s.getSessionID());
		assertEquals(sent.getTechnicianUsername(), s.getTechnicianUsername());
		assertEquals(sent.getTechnicianDisplayName(), s.getTechnicianDisplayName());
		assertEquals(sent.getDuration(), s.getDuration());
		assertEquals(sent.getStartTime(), s.getStartTime());
		assertEquals(sent.getDescription(), s.getDescription());
		assertEquals(sent.getOSSummary(), s.getOSSummary());
		assertArrayEquals(sent.getCustomer().getDetailsValues(), s.getCustomer().getDetailsValues());
	}

	@Test
	public void supportSessionCrossesAMessageAndXml() {
		SupportSession sent = SupportSession.createTestSession();
		sent.setPostSessionChat("Tech: all done <ok> & \"bye\"");

		AbstractSession viaMessage = AbstractSession.fromMessage(sent.toMessage());
		assertSame(sent, viaMessage);
		assertEquals(sent.getPostSessionChat(), viaMessage.getPostSessionChat());

		String xml = sent.toXML();
		assertTrue(xml.startsWith("<SupportSession>"));
		assertSame(sent, SupportSession.fromXML(xml));
	}

	@Test
	public void accessSessionKeepsItsMachineAndTriggeredAlertsThroughXml() {
		AccessSession sent = AccessSession.createTestSession();
		AccessSession got = AccessSession.fromXML(sent.toXML());
		assertEquals(sent.getMachine().getMachineID(), got.getMachine().getMachineID());
		assertEquals(sent.getMachine().getMachineInfo().getTriggeredAlertIDs(), got.getMachine().getMachineInfo().getTriggeredAlertIDs());
	}
}
