package com.syrorio.sdesktop.server.controller;

import java.io.IOException;

import utils.message.Message;
import utils.message.MessageReader;
import utils.message.MessageWriter;

/**
 * Chat channel (the technician's ChatController): a line from the technician (327681 text, user,
 * host) goes to the customer's chat window and the other technicians through the controller; lines
 * from elsewhere are written back the same way. With chat off, the technician is told so (327683).
 */
class ChatServer extends ChannelServer {
	boolean chatAllowed;

	ChatServer(SDesktopServerInstance instance, MessageReader min, MessageWriter mout, boolean chatAllowed) {
		super("ChatServer", instance, min, mout);
		this.chatAllowed = chatAllowed;
	}

	public void run() {
		if (!chatAllowed) {
			try {
				mout.write(new Message(327683));
			} catch (IOException x) {
			}
		}
		super.run();
	}

	void handleMessage(Message m) throws IOException {
		if (m.getType() == 327681 && chatAllowed) {
			Message line = new Message(327681);
			line.append(m.getAsString(0));
			// the technician sends the text alone: the name and host are this session's
			line.append(m.length() > 1 ? m.getAsString(1) : instance.getUser());
			line.append(m.length() > 2 ? m.getAsString(2) : instance.getHost());
			instance.controller.broadcastMessage(line);
		}
	}

	void send(Message m) throws IOException {
		mout.write(m);
	}
}
