package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.ArrayToMessage;
import com.syrorio.utils.Debugger;

import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;

import utils.keymapping.KeyMapping;
import utils.message.Message;
import utils.message.MessageReader;
import utils.message.MessageWriter;

/**
 * Async-commands channel (the technician's AsyncCommandsController): each command comes wrapped in
 * 524288 {conversation, command} and is answered with 524289 {conversation, response}. Commands that
 * need Windows (block input, blank screen, Ctrl-Alt-Del, elevation, the remote-access service...)
 * are answered as errors (-286392320 {reason, detail}). Notices to the technician go out unwrapped.
 */
public class AsyncCommandsServer extends ChannelServer {
	static final int ERROR = -286392320;

	public AsyncCommandsServer(SDesktopServerInstance instance, MessageReader min, MessageWriter mout) {
		super("AsyncCommandsServer", instance, min, mout);
	}

	public void run() {
		try {
			Object interval = Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
			if (interval instanceof Number) {
				Message m = new Message(65568);
				m.append(((Number) interval).longValue());
				mout.write(m);
			}
			KeyMapping layout = KeyMapping.getKeyMappingByCurrentLocaleOrNull();
			if (layout != null) {
				Message m = new Message(65560);
				m.append(layout.getName());
				mout.write(m);
			}
		} catch (Throwable t) {
			Debugger.error("could not send the double click time and keyboard layout", t);
		}
		super.run();
	}

	void handleMessage(Message m) throws IOException {
		if (m.getType() != 524288) {
			System.out.println("[AsyncCommandsServer] Unrecognised message " + m);
			return;
		}
		String conversation = m.getAsString(0);
		Message response;
		try {
			response = doCommand(m.getAsMessage(1));
		} catch (Throwable t) {
			response = new Message(ERROR);
			response.append("" + t);
			response.append(Debugger.getStackTrace(t));
		}
		respond(conversation, response);
	}

	void respond(String conversation, Message response) throws IOException {
		Message wrapper = new Message(524289);
		wrapper.append(conversation);
		wrapper.append(response);
		mout.write(wrapper);
	}

	Message doCommand(Message cmd) throws Exception {
		int type = cmd.getType();
		if (type == -1061158791) {
			return rttEcho(cmd);
		} else if (type == -1061158880) {
			instance.screenserver.setUseHardwareAcceleratedScreenGrab(cmd.getAsBoolean(0));
		} else if (type == -1061158861 || type == -791674880 || type == -1061158863) {
			System.out.println("[AsyncCommandsServer] Noted " + cmd);
		} else if (type == 65543) {
			String dir = cmd.getAsString(1);
			Runtime.getRuntime().exec(cmd.getAsString(0), null, dir == null || dir.length() == 0 ? null : new File(dir));
		} else {
			Message unsupported = new Message(ERROR);
			unsupported.append("Command " + type + " is not supported on this system");
			unsupported.append("");
			return unsupported;
		}
		return cmd;
	}

	/** Answers an RTT echo request with its time stamp and, if asked, the screen server's buckets. */
	Message rttEcho(Message request) {
		Message reply = new Message(-1061158791);
		reply.append(request.getAsLong(0));
		if (request.getAsBoolean(1)) {
			reply.append(ArrayToMessage.toCompressed(instance.screenserver.processingTimeBuckets.rtts));
			reply.append(ArrayToMessage.toCompressed(instance.screenserver.screenSizeBuckets.bytes));
		}
		return reply;
	}

	/** An echo request that came with the technician's input is answered on the conversation "rttecho". */
	void answerRttEcho(Message request) throws IOException {
		respond("rttecho", rttEcho(request));
	}

	private void notice(int type, String text) throws IOException {
		Message m = new Message(type);
		if (text != null) m.append(text);
		mout.write(m);
	}

	public void notifyTechnicianCustomerDisconnect() throws IOException {
		notice(-1061158827, null);
	}

	public void notifyThatUserIsTyping(String displayName) throws IOException {
		notice(-1061158799, displayName);
	}

	void stopReconnects() throws IOException {
		notice(-1061158877, null);
	}

	void recommendTcp() throws IOException {
		notice(-1061158795, null);
	}
}
