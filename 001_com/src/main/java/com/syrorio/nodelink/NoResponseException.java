package com.syrorio.nodelink;

import java.io.IOException;

/** The other Node did not answer while a link was being made. */
public class NoResponseException extends IOException {

	public NoResponseException(String message) {
		super(message);
	}
}
