/*
 * An advanced graphics-group on/off tool, off by default and offered only for remote OS base 0,
 * whose state is passed unchanged to toolsInterface.setGraphicsDriverDisabled.
 */
package com.syrorio.sdesktop.client.gui.tools;

import com.syrorio.sdesktop.client.gui.tools.api.AbstractOnOffTool;
import com.syrorio.shelp.common.Language;

import utils.swing.images.ImageLoader;

public class DisableGraphicsDriver extends AbstractOnOffTool {

	public DisableGraphicsDriver() {
		super(Language.DEFLANG.getString("TOOLS_ACCELERATE_SCREEN_GRABS"), GRAPHICS_GROUP,
				ImageLoader.getImageIcon(
						"images/16/general/filter.png"));
	}
	
	@Override
	public int getUniqueID() {
		return 0x00F00006;
	}

	@Override
	protected boolean toggleOnOffTool(boolean setOn) {
		// Turning the tool on disables the driver; the call's outcome is not checked, so the
		// toggle always reports success.
		toolsInterface.setGraphicsDriverDisabled(setOn);
		return true;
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
		return true;
	}

	@Override
	public boolean isTechnicianSideOnly() {
		return false;
	}

}
