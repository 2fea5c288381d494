package com.syrorio.shelp.mdupload;

/**
 * A secure message could not be decrypted, or no secure messenger is known for it; the two ends
 * must renegotiate.
 */
public class SecMsgDecryptionError extends Exception {

	public SecMsgDecryptionError() {
		super("Secure message could not be decrypted");
	}

	public SecMsgDecryptionError(String message) {
		super(message);
	}
}
