package com.syrorio.shelp.mdupload;

public class LossyUtils {

	private static final int LOSSY_FAMILY_MASK = 0xFFFF0000;
	private static final int LOSSY_FAMILY = LossyClient.LOSSY_SINGLE_MESSAGE_X & LOSSY_FAMILY_MASK;
	private static final int LOSSY_VERSION_MASK = 0x0000FF00;
	private static final int LOSSY_VERSION = LossyClient.LOSSY_SINGLE_MESSAGE_X & LOSSY_VERSION_MASK;

	/**
	 * Whether a message type belongs to the protocol spoken here. The lossy envelopes carry their
	 * protocol version in the second byte (0x0153<b>02</b>00): an envelope of another version is
	 * not current. Other message types are not versioned and are current.
	 */
	public static boolean isCurrentProtocol(int type) {
		if ((type & LOSSY_FAMILY_MASK) != LOSSY_FAMILY)
			return true;
		return (type & LOSSY_VERSION_MASK) == LOSSY_VERSION;
	}
}
