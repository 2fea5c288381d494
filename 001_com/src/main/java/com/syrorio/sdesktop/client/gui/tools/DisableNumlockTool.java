/*
 * An advanced control-group on/off tool, shown for every remote OS and on by default, that hands
 * its state to toolsInterface.setAlterNumLock.
 */
package com.syrorio.sdesktop.client.gui.tools;

import com.syrorio.sdesktop.client.gui.tools.api.AbstractOnOffTool;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.PC;

import utils.swing.images.ImageLoader;

public class DisableNumlockTool extends AbstractOnOffTool implements PC {
	
	public DisableNumlockTool() {
		super(Language.DEFLANG.getString("TOOLS_DISABLE_NUMLOCK"), CONTROL_GROUP,
				ImageLoader.getImageIcon(
						"images/16/general/filter.png"));
	}
	
	@Override
	public int getUniqueID() {
		return 0x00F00005;
	}

	@Override
	protected boolean toggleOnOffTool(boolean turningOn) {
		// The state is passed unchanged, and true is returned whatever the call does, so this
		// toggle never reports failure.
		toolsInterface.setAlterNumLock(turningOn);
		return true;
	}

	@Override
	public boolean isOnByDefault() {
		// default is to alter numlock
		return true;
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
		return false;
	}
}
