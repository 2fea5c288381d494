package com.syrorio.nodelink;

import java.io.IOException;

/** The connection lost too many packets while it was being verified. */
public class HighPacketLossException extends IOException {

	public HighPacketLossException(String message) {
		super(message);
	}
}
