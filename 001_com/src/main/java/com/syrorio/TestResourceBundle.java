/*
 * Answers every lookup with the key itself, and getKeys returns null rather than an enumeration.
 */
package com.syrorio;

import java.util.Enumeration;
import java.util.ResourceBundle;

public class TestResourceBundle extends ResourceBundle {
	
	protected Object handleGetObject(String key) {
		return key;
	}

	public Enumeration getKeys() {
		return null;
	}
}
