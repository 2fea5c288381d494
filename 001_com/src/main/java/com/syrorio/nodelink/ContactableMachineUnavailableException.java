package com.syrorio.nodelink;

import java.io.IOException;

/** A Node that was reachable could not be reached again within the time allowed. */
public class ContactableMachineUnavailableException extends IOException {

	public ContactableMachineUnavailableException() {
		super("Contactable machine is no longer available");
	}
}
