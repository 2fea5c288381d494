/*
 * A graphics-group on/off tool, on by default and offered for remote OS bases 0 and 1, that drives
 * the remote background image through toolsInterface and logs each change and its outcome.
 */
package com.syrorio.sdesktop.client.gui.tools;

import com.syrorio.sdesktop.client.gui.tools.api.AbstractOnOffTool;
import com.syrorio.shelp.common.Language;

import utils.swing.images.ImageLoader;

public class WallpaperTool extends AbstractOnOffTool {

	public WallpaperTool() {
		super(Language.DEFLANG.getString("TOOLS_BLANK_WALLPAPER"), GRAPHICS_GROUP,
				ImageLoader.getImageIcon(
						"images/16/general/filter.png"));
	}
	
	@Override
	public int getUniqueID() {
		return 0x00F00001;
	}

	@Override
	protected boolean toggleOnOffTool(boolean turningOn) {
		 System.out.println("[WallpaperTool] Setting to " + turningOn);
		 // The state is inverted before the call, so turning the tool on passes false; the call's
		 // boolean is returned, so a failed change reports failure.
		 boolean result = toolsInterface.setBackgroundImageState(!turningOn, true);
		 System.out.println("[WallpaperTool] Result is " + result);
		 return result;
	}

	@Override
	public boolean isOnByDefault() {
		return true;
	}

	@Override
	public boolean showForThisRemoteOS(int remoteOSBase, int remoteOSVariant) {
		// only on OS bases 0 and 1
		if (remoteOSBase == 0
				|| remoteOSBase == 1)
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
