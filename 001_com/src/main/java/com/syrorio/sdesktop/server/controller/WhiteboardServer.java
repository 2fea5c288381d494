package com.syrorio.sdesktop.server.controller;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import utils.message.Message;
import utils.message.MessageReader;
import utils.message.MessageWriter;

/**
 * Whiteboard channel: an image the technician sends (its bytes first) becomes this connection's
 * whiteboard, which the controller hands to the customer's window.
 */
class WhiteboardServer extends ChannelServer {

	WhiteboardServer(SDesktopServerInstance instance, MessageReader min, MessageWriter mout) {
		super("WhiteboardServer", instance, min, mout);
	}

	void handleMessage(Message m) throws IOException {
		if (m.length() > 0 && m.get(0) instanceof byte[]) {
			instance.setWhiteboard(ImageIO.read(new ByteArrayInputStream((byte[]) m.get(0))));
		}
	}
}
