/*
 * Adds an active flag and an array of logging targets to a resource container's message form.
 * toMessage writes the flag, a target count, then one nested message per target. fromMessage reads
 * them back in the same order after the parent's fields.
 */
package com.syrorio.shelp.proxy.types;

import com.syrorio.shelp.common.Language;

import utils.loggingframework.targets.AbstractTarget;
import utils.message.Message;

public abstract class ActionableResourceContainer extends ResourceContainer {
	protected AbstractTarget[] targets = null;
	protected boolean isActive = true;

	@Override
	public void toMessage(final Message m) {
		super.toMessage(m);
		m.append(isActive());
		if (targets != null) {
			m.append(targets.length);
			for (int i = 0; i < targets.length; i++) {
				// A null target is sent as an empty nested message, which fromMessage turns back
				// into null.
				Message targetMessage = new Message();
				if (targets[i] != null) {
					targets[i].toMessage(targetMessage);
				}
				m.append(targetMessage);
			}
		} else {
			m.append(0);
		}
	}

	@Override
	public void fromMessage(final byte version, final Message m) {
		super.fromMessage(version, m);
		setActive(m.getNextBoolean());
		final int n = m.getNextInt();
		// Bounds the count by the message length so a corrupt value cannot size a huge array.
		if (n < 0 || n > m.length()) {
			throw new IllegalArgumentException("Invalid target count: " + n);
		}
		targets = new AbstractTarget[n];
		for (int i = 0; i < n; i++) {
			final Message targetMessage = m.getNextMessage();
			if (targetMessage.length() == 0) {
				targets[i] = null;
			} else {
				targets[i] = AbstractTarget.loadFromMessage(targetMessage, Language.DEFLANG);
			}
		}
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(final boolean isActive) {
		this.isActive = isActive;
	}
}
