package com.syrorio.shelp.mdupload;

import java.io.IOException;

/** The server did not answer a request to negotiate secure messaging. */
public class ServerNotRespondingException extends IOException {

	public ServerNotRespondingException() {
		super("Server not responding");
	}
}
