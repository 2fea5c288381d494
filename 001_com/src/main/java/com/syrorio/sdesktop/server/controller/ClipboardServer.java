package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.utils.CompressionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import utils.message.Message;
import utils.message.MessageReader;
import utils.message.MessageWriter;

/**
 * Clipboard channel (the technician's ClipboardController): text put here (CLIP_PUTSTRING, or 262161
 * to paste it too) goes on this machine's clipboard; CLIP_GETSTRING is answered with this clipboard's
 * text; 262145 sends this clipboard to the technician's folder as CLIP_PACKETS_START, then each file
 * (262147 name, length[, folder flag], 262148 data) or the text (262151), then 262149.
 */
class ClipboardServer extends ChannelServer {
	static final int CHUNK = 32768;

	ClipboardServer(SDesktopServerInstance instance, MessageReader min, MessageWriter mout) {
		super("ClipboardServer", instance, min, mout);
	}

	void handleMessage(Message m) throws IOException {
		int type = m.getType();
		if (type == CLIP_PUTSTRING || type == 262161) {
			ClipboardUtil.setClipboardAsText(CompressionUtil.decompressString((byte[]) m.get(0), "UTF-8"));
			if (type == 262161) {
				instance.inputserver.sendPasteKeys();
			}
		} else if (type == CLIP_GETSTRING) {
			String text = "";
			try {
				text = ClipboardUtil.getClipboardAsText();
			} catch (Exception x) {
			}
			Message reply = new Message(CLIP_PUTSTRING);
			reply.append(CompressionUtil.compressString(text, "UTF-8"));
			mout.write(reply);
		} else if (type == 262145) {
			sendClipboard(m.getAsString(0));
		}
	}

	private void sendClipboard(String folder) throws IOException {
		Message start = new Message(CLIP_PACKETS_START);
		start.append(folder);
		mout.write(start);
		List files = null;
		try {
			files = ClipboardUtil.getClipboardAsFiles();
		} catch (Exception x) {
		}
		if (files != null) {
			for (int i = 0; i < files.size(); i++) {
				File f = (File) files.get(i);
				sendFile(f, f.getName());
			}
		} else {
			try {
				Message text = new Message(262151);
				text.append(ClipboardUtil.getClipboardAsText());
				mout.write(text);
			} catch (Exception x) {
			}
		}
		mout.write(new Message(262149));
	}

	private void sendFile(File f, String name) throws IOException {
		Message head = new Message(262147);
		head.append(name);
		if (f.isDirectory()) {
			head.append(0L);
			head.append(true);
			mout.write(head);
			File[] children = f.listFiles();
			for (int i = 0; children != null && i < children.length; i++) {
				sendFile(children[i], name + "/" + children[i].getName());
			}
			return;
		}
		head.append(f.length());
		mout.write(head);
		InputStream in = new FileInputStream(f);
		try {
			byte[] buf = new byte[CHUNK];
			int n;
			while ((n = in.read(buf)) > 0) {
				Message data = new Message(262148);
				data.append(buf, 0, n);
				mout.write(data);
			}
		} finally {
			in.close();
		}
	}
}
