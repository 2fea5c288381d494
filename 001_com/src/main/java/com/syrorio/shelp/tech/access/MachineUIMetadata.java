package com.syrorio.shelp.tech.access;

import javax.swing.Icon;

/**
 * What the technician's machine views keep on a machine (Machine.getUIMetadata): the icon that
 * shows the state of an action running on it (progress, done, failed, locked).
 */
public class MachineUIMetadata {

	private Icon icon;

	public Icon getIcon() {
		return icon;
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
	}
}
