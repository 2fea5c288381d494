/*
 * A security-group on/off tool, off by default and offered only for remote OS base 0, that
 * switches blocking of control through toolsInterface.setBlockControlState.
 */
package com.syrorio.sdesktop.client.gui.tools;

import com.syrorio.sdesktop.client.gui.tools.api.AbstractOnOffTool;
import com.syrorio.shelp.common.Language;

import utils.swing.images.ImageLoader;

public class PreventControl extends AbstractOnOffTool {
	public PreventControl() {
		super(Language.DEFLANG.getString("TOOLS_PREVENT_CONTROL"), SECURITY_GROUP,
				ImageLoader.getImageIcon(
						"images/16/general/filter.png"));
	}
	
	@Override
	public int getUniqueID() {
		return 0x00F00004;
	}

	@Override
	protected boolean toggleOnOffTool(boolean setOn) {
		// The interface's boolean result is returned as it stands, so a refused block shows up as
		// a failed toggle rather than a silent success.
		return toolsInterface.setBlockControlState(setOn, true);
	}
	
	@Override
	public boolean isOnByDefault() {
		return false;
	}

	@Override
	public boolean showForThisRemoteOS(int remoteOSBase, int remoteOSVariant) {
		// only on Windows
		if (remoteOSBase == 0)
			return true;
		return false;
	}

	@Override
	public boolean isAdvanced() {
		return false;
	}

	@Override
	public boolean isTechnicianSideOnly() {
		return false;
	}
	
}
