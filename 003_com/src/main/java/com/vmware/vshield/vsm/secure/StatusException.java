/*
 * An unchecked exception that carries a status text, taken from a Status or given directly.
 * super() sets no message, so getMessage returns null and the text is read through
 * getStatusString.
 */
package com.vmware.vshield.vsm.secure;

public class StatusException extends RuntimeException {

	private static final long serialVersionUID = -899762581603997902L;

	private final String statusString;
	
	StatusException(Status status) {
		super();
		statusString = status.getStatusString();
	}

	StatusException(String statusString) {
		super();
		this.statusString = statusString;
	}
	
	public String getStatusString() {
		return statusString;
	}

}
