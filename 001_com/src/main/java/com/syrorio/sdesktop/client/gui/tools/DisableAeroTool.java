/*
 * An advanced graphics-group on/off tool, on by default, that forwards its state to
 * toolsInterface.setAeroEffectsState. It is offered only for remote OS base 0 whose variant passes
 * the Vista-or-above check and fails the Windows 8-or-above check.
 */
package com.syrorio.sdesktop.client.gui.tools;

import com.syrorio.sdesktop.client.gui.tools.api.AbstractOnOffTool;
import com.syrorio.shelp.common.Language;

import utils.ostools.OS;
import utils.swing.images.ImageLoader;

public class DisableAeroTool extends AbstractOnOffTool {

	public DisableAeroTool() {
		super(Language.DEFLANG.getString("TOOLS_DISABLE_AERO"), GRAPHICS_GROUP,
				ImageLoader.getImageIcon(
						"images/16/general/filter.png"));
	}
	
	@Override
	public int getUniqueID() {
		return 0x00F00009;
	}

	@Override
	protected boolean toggleOnOffTool(boolean turningOn) {
		// The tool's on state is passed straight through, and true is returned whatever the call
		// does, so this toggle never reports failure.
		toolsInterface.setAeroEffectsState(turningOn, true);
		return true;
	}

	@Override
	public boolean isOnByDefault() {
		return true;
	}

	@Override
	public boolean showForThisRemoteOS(int remoteOSBase, int remoteOSVariant) {
		// only on Windows from Vista up to, but not including, Windows 8
		if (remoteOSBase == 0 && OS.isVariantVistaOrAbove(remoteOSVariant)
				&& !OS.isVariantWindows8OrAbove(remoteOSVariant))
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
