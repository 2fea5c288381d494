/*
 * An advanced, technician-side-only control-group on/off tool, off by default and shown for every
 * remote OS, that asks the session UI to forward all hotkeys to the remote machine.
 */
package com.syrorio.sdesktop.client.gui.tools;

import com.syrorio.sdesktop.client.gui.tools.api.AbstractOnOffTool;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.PC;

import utils.swing.images.ImageLoader;

public class SendAllHotkeysTool extends AbstractOnOffTool implements PC {

	public SendAllHotkeysTool() {
		super(Language.DEFLANG.getString("TOOLS_SEND_ALL_HOTKEYS"), CONTROL_GROUP,
				ImageLoader.getImageIcon(
						"images/16/general/filter.png"));
	}

	@Override
	public int getUniqueID() {
		return 0x00F00003;
	}

	@Override
	protected boolean toggleOnOffTool(boolean turningOn) {
		// Without a UI there is nowhere to send the setting, so the toggle reports failure instead
		// of succeeding silently.
		if (ui == null) return false;
		ui.sendAllHotkeysToRemoteMachine(turningOn);
		return true;
	}

	@Override
	public boolean isOnByDefault() {
		return false;
	}

	@Override
	public boolean showForThisRemoteOS(int remoteOSBase, int remoteOSVariant) {
		// shown on everything
		return true;
	}

	@Override
	public boolean isAdvanced() {
		return true;
	}

	@Override
	public boolean isTechnicianSideOnly() {
		return true;
	}
	
}
