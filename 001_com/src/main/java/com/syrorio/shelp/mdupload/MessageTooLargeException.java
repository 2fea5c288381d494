package com.syrorio.shelp.mdupload;

/** A transport cannot send a message of this many bytes in one piece. */
public class MessageTooLargeException extends Exception {

	public MessageTooLargeException(int size) {
		super("Message too large for the transport (" + size + " bytes)");
	}
}
