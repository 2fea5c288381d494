package com.syrorio.shelp.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PasswordStorageTest {

	@After
	public void clear() {
		PasswordStorage.setPassword(null);
	}

	@Test
	public void acceptsTheSetPasswordAndRefusesAnother() {
		PasswordStorage.setPassword("s3cret");
		assertTrue(PasswordStorage.REQUIRED);
		assertTrue(PasswordStorage.accepts("s3cret"));
		assertFalse(PasswordStorage.accepts("S3cret"));
		assertFalse(PasswordStorage.accepts(""));
		assertFalse(PasswordStorage.accepts(null));
	}

	@Test
	public void noPasswordSetMeansNoneRequired() {
		PasswordStorage.setPassword("");
		assertFalse(PasswordStorage.REQUIRED);
		assertTrue(PasswordStorage.accepts("anything"));
	}
}
