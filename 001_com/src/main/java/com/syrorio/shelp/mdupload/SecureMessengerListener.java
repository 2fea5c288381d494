package com.syrorio.shelp.mdupload;

import utils.message.Message;

/** Gets the decrypted messages that arrive on a secure messenger, named by the remote party's ID. */
public interface SecureMessengerListener {

	public void incomingSecureMessage(SecureMessenger secmsg, String messengerID, Message message, Long respondConv);
}
