/*
 * An advanced graphics-group on/off tool, on by default and offered only for remote OS base 0,
 * that controls hardware acceleration of screen grabs through toolsInterface.
 */
package com.syrorio.sdesktop.client.gui.tools;

import com.syrorio.sdesktop.client.gui.tools.api.AbstractOnOffTool;
import com.syrorio.shelp.common.Language;

import utils.swing.images.ImageLoader;

public class UseHardwareAcceleratedGrabs extends AbstractOnOffTool {

	public UseHardwareAcceleratedGrabs() {
		super(Language.DEFLANG.getString("TOOLS_USE_OLD_STYLE_GRABS"), GRAPHICS_GROUP,
				ImageLoader.getImageIcon(
						"images/16/general/filter.png"));
	}
	
	@Override
	public int getUniqueID() {
		return 0x00F00002;
	}

	@Override
	protected boolean toggleOnOffTool(boolean turningOn) {
		// The state is inverted: on turns acceleration off and off turns it on, so the default on
		// state gives unaccelerated grabs. Success is always reported.
		toolsInterface.setUseHardwareAcceleration(!turningOn);
		return true;
	}

	@Override
	public boolean isOnByDefault() {
		// default is old style screengrabbing, without hardware acceleration
		return true;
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
