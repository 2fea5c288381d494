/*
 * Lists the DRBG result codes, each paired with its message text. equals(String) compares that
 * text; it is an overload beside Object.equals, not an override of it.
 */
package com.vmware.vshield.vsm.secure;

enum Status {
	Success("Success"),
	ErrorNoInternalState("No_internal_state_space_available"),
	ErrorSecurityStrength("Invalid requested_instantiation_security_strength"),
	ErrorPersonalizationString("Personalization_string too long"),
	ErrorEntropyInput("Catastrophic failure of the entropy_input source: "),
	ErrorStateNotAvailable("State not available for the state_handle"),
	ErrorAdditionalInputTooLong("additional_input too long"),
	ErrorTooManyBitsRequested("Too many bits requested"),
	ErrorInvalidSecurityStrength("Invalid requested_security_strength");

	private final String statusString;
	
	Status(String statusString) {
		this.statusString = statusString;
	}

	String getStatusString() {
		return statusString;
	}
	
	boolean equals(String statusString) {
		return this.statusString.equals(statusString);
	}

}
