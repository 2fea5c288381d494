package com.syrorio.sdesktop.util;

import utils.message.Message;

/**
 * A key combination to press on the remote machine (for instance Alt+Tab): the keys are pressed
 * in order and released in reverse order there.
 */
public class SendKey
{
	private final int[] keyCodes;

	/** @param keyCodes java.awt.event.KeyEvent codes, modifiers first */
	public SendKey(int... keyCodes) {
		this.keyCodes = keyCodes.clone();
	}

	/** Appends the number of keys, then each key code. */
	public void toMessage(Message m) {
		m.append(keyCodes.length);
		for (int i = 0; i < keyCodes.length; i++) {
			m.append(keyCodes[i]);
		}
	}
}
