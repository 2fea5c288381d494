package com.syrorio.shelp.util;

/**
 * The machine password a technician gives for a session: whether the remote machine asks for one,
 * and the password itself.
 */
public class PasswordSpecification {
	public boolean REQUIRED;
	public String PASSWORD;

	public void setPasswordRequired(boolean required) {
		REQUIRED = required;
	}

	public void setPassword(String password) {
		PASSWORD = password;
	}
}
