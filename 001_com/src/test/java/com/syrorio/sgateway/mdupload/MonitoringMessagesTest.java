package com.syrorio.sgateway.mdupload;

import static org.junit.Assert.assertEquals;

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
}
