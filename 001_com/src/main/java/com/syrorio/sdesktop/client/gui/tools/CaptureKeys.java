/*
 * An on/off tool in the control group that switches a native keyboard hook through the NativeUtils
 * singleton, and is on by default. currentState keeps the technician's chosen setting. The link
 * callbacks force the hook off when the session goes down or dies, and restore the chosen setting
 * when it comes back. Every path locks on this, so a toggle and a link event never interleave.
 */
package com.syrorio.sdesktop.client.gui.tools;

import com.syrorio.sdesktop.client.gui.tools.api.AbstractOnOffTool;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.PC;
import com.syrorio.utils.NativeUtils;

import utils.ostools.OS;
import utils.swing.images.ImageLoader;

public class CaptureKeys extends AbstractOnOffTool implements PC {

	/**
	 * Last requested setting, which linkOK re-applies, so it is updated even when the hook itself
	 * can't be set.
	 */
	private boolean currentState;
	
	public CaptureKeys() {
		super(Language.DEFLANG.getString("TOOLS_CAPTURE_KEYS"), CONTROL_GROUP,
				ImageLoader.getImageIcon(
						"images/16/general/filter.png"));
		currentState = isOnByDefault();
	}
	
	@Override
	public int getUniqueID() {
		return 0x00F00007;
	}

	@Override
	protected boolean toggleOnOffTool(boolean turningOn) {
		synchronized (this) {
			currentState = turningOn;
			System.out.println("[Controller] Setting capture keys to "
					+ turningOn);
			// With no native helper the choice is still stored and success is reported, so a later
			// linkOK can still apply it.
			if (NativeUtils.getInstance() == null) {
				System.out.println("[Controller] NativeUtils is null, " +
						"unable to set capture keys");
				return true;
			}
			NativeUtils.getInstance().setKeyboardHookEnabled(turningOn);
		}
		return true;
	}

	@Override
	public boolean isOnByDefault() {
		return true;
	}

	@Override
	public boolean showForThisRemoteOS(int remoteOSBase, int remoteOSVariant) {
		// only when both sides are Windows
		if (remoteOSBase == 0 && OS.isWindows())
			return true;
		return false;
	}

	@Override
	public boolean isAdvanced() {
		return false;
	}

	@Override
	public boolean isTechnicianSideOnly() {
		return true;
	}

	public void linkDown(Throwable reason) {
		synchronized (this) {
			System.out.println("[CaptureKeys] Session down - disabling keyboard capture");
			if (NativeUtils.getInstance() != null)
				NativeUtils.getInstance().setKeyboardHookEnabled(false);
		}
	}

	public void linkOK() {
		synchronized (this) {
			System.out.println("[CaptureKeys] Session OK - resetting keyboard capture");
			if (NativeUtils.getInstance() != null)
				NativeUtils.getInstance().setKeyboardHookEnabled(currentState);
		}
	}

	public void linkDead(String reason) {
		synchronized (this) {
			System.out.println("[CaptureKeys] Session dead - disabling keyboard capture");
			if (NativeUtils.getInstance() != null) 
				NativeUtils.getInstance().setKeyboardHookEnabled(false);
		}
	}

}
