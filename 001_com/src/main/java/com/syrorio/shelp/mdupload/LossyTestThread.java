package com.syrorio.shelp.mdupload;

import com.syrorio.shelp.common.PC;
import utils.message.Message;
import utils.message.MessageUtils;

/**
 * Exercises a lossy channel for debugging: it sends a number of lossy (3003000) and guaranteed
 * (3006000) echo requests, which the other end returns with its type plus one, and prints how
 * many came back and how long they took. Given a machine ID, it first asks the server (3004000)
 * to run the same test back against that machine. It starts itself.
 */
public class LossyTestThread extends Thread {

	public static boolean DEBUG = false;

	static final int ROUNDS = 10;
	static final int TIMEOUT = 5000;

	LossyClient client;
	LossyTransport transport;
	String machineID;

	public LossyTestThread(LossyClient client, LossyTransport transport) {
		this(client, transport, null);
	}

	public LossyTestThread(LossyClient client, LossyTransport transport, String machineID) {
		super("LossyTestThread");
		setDaemon(true);
		this.client = client;
		this.transport = transport;
		this.machineID = machineID;
		start();
	}

	public void run() {
		if (machineID != null) {
			Message request = new Message(PC.UDP_LOSSY_TEST);
			request.append(machineID);
			client.sendLossy(transport, MessageUtils.messageToBytes(request));
		}
		for (int guaranteed = 0; guaranteed < 2; guaranteed++) {
			int returned = 0;
			long took = 0;
			for (int i = 0; i < ROUNDS; i++) {
				Message m = new Message(guaranteed == 1 ? PC.UDP_GUARANTEED_ECHO : PC.UDP_LOSSY_ECHO);
				m.append("test " + i);
				byte[] dat = MessageUtils.messageToBytes(m);
				long t = System.currentTimeMillis();
				byte[] reply = guaranteed == 1 ? client.transactGuaranteed(transport, dat, client.createConversation(), TIMEOUT)
						: client.transactLossy(transport, dat, TIMEOUT);
				if (reply != null) {
					returned++;
					took += System.currentTimeMillis() - t;
					System.out.println("[LossyMessageTest] Reply " + MessageUtils.bytesToMessage(reply));
				}
			}
			System.out.println("[LossyMessageTest] " + (guaranteed == 1 ? "Guaranteed" : "Lossy") + " to " + transport + ": " + returned + "/" + ROUNDS
					+ " returned" + (returned > 0 ? ", " + (took / returned) + "ms on average" : ""));
		}
	}
}
