package com.syrorio.sgateway.mdupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import jwrapper.jwutils.JWGenericOS;

import org.junit.Test;

import utils.message.Message;
import utils.message.MessageUtils;
import utils.ostools.OS;

public class MonitoringMessagesTest {

	/** The OS and network uploads read back in the order the server reads them. */
	@Test
	public void uploadsReadBackInTheServersOrder() {
		Message os = new Message(1589727236);
		MonitoringMessages.appendOSInfo(os);
		os = MessageUtils.bytesToMessage(MessageUtils.messageToBytes(os));
		assertEquals(OS.base_type, os.getNextInt());
		assertEquals(OS.variant, os.getNextInt());
		os.getNextBoolean();
		assertEquals(JWGenericOS.getInstance().getOSNameWithBitness(), os.getNextString());

		Message net = new Message(1589727250);
		MonitoringMessages.appendHostname(net);
		net = MessageUtils.bytesToMessage(MessageUtils.messageToBytes(net));
		assertEquals(JWGenericOS.getInstance().getHostname(), net.getNextString());
		Message ips = net.getNextMessage();
		for (int i = 0; i < ips.length(); i++)
			assertEquals(3, ips.getAsString(i).split("/").length); // ip/mac/adapter, as MachineInfo.getNetAdapters reads it
	}

	/**
	 * The service uploads the host name only when the upload differs from the last one (Message equality): the same
	 * upload made twice is equal, arrays count by content, a changed element, nested or not, or type is a change.
	 */
	@Test
	public void sameUploadIsEqualAndAChangeIsNot() {
		Message first = new Message(1589727250), again = new Message(1589727250);
		MonitoringMessages.appendHostname(first);
		MonitoringMessages.appendHostname(again);
		assertEquals(first, again);
		assertEquals(first.hashCode(), again.hashCode());

		Message m = upload(new int[] { 1, 2 }, "10.0.0.1");
		assertEquals(upload(new int[] { 1, 2 }, "10.0.0.1"), m);
		assertEquals(upload(new int[] { 1, 2 }, "10.0.0.1").hashCode(), m.hashCode());
		assertNotEquals(upload(new int[] { 1, 3 }, "10.0.0.1"), m);
		assertNotEquals(upload(new int[] { 1, 2 }, "10.0.0.2"), m);
		Message retyped = upload(new int[] { 1, 2 }, "10.0.0.1");
		retyped.setType(1589727236);
		assertNotEquals(retyped, m);
	}

	private static Message upload(int[] ints, String ip) {
		Message m = new Message(1589727250);
		m.append(new byte[] { 1, 2 });
		m.append(ints);
		m.append(new String[] { "eth0" });
		Message ips = new Message();
		ips.append(ip);
		m.append(ips);
		return m;
	}
}
