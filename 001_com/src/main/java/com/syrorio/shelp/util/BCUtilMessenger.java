package com.syrorio.shelp.util;

import bcutil.BCUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import utils.message.Message;
import utils.message.MessageUtils;

/**
 * Sends and receives Messages over a stream, each one encrypted as a single BCUtil frame (the
 * session must have been set up by BCUtil.handshake first).
 */
public class BCUtilMessenger {

	public static void writeMsg(BCUtil bcu, OutputStream out, Message m) throws IOException {
		out.write(bcu.wrap(MessageUtils.messageToBytes(m)));
		out.flush();
	}

	public static Message readMsg(BCUtil bcu, InputStream in) throws IOException {
		DataInputStream din = in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in);
		return MessageUtils.bytesToMessage(bcu.unwrap(din));
	}
}
