package com.syrorio.sdesktop.client.gui.tools.api;

import com.syrorio.sdesktop.client.gui.tools.CaptureKeys;
import com.syrorio.sdesktop.client.gui.tools.DisableAeroTool;
import com.syrorio.sdesktop.client.gui.tools.DisableGraphicsDriver;
import com.syrorio.sdesktop.client.gui.tools.DisableNumlockTool;
import com.syrorio.sdesktop.client.gui.tools.PreventControl;
import com.syrorio.sdesktop.client.gui.tools.RecordTool;
import com.syrorio.sdesktop.client.gui.tools.SendAllHotkeysTool;
import com.syrorio.sdesktop.client.gui.tools.UseHardwareAcceleratedGrabs;
import com.syrorio.sdesktop.client.gui.tools.WallpaperTool;
import com.syrorio.sdesktop.client.gui.tools.ui.AbstractToolButton;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.shelp.proxy.TechGroupPermissions;

import java.util.Properties;

import javax.swing.Icon;
import javax.swing.RootPaneContainer;
import javax.swing.event.ChangeListener;

import utils.message.Message;

/**
 * A technician's tool for a session (for instance disabling the remote wallpaper). Its desired
 * state is stored in the technician's properties under "TOOL_" and its id, and sent to the remote
 * side at connect time as a message {id, state}. A tool with no viewer window (ui) only
 * simulates: it keeps its state without acting on a session.
 */
public abstract class Tool
{
	public static final int CONTROL_GROUP = 0;
	public static final int GRAPHICS_GROUP = 1;
	public static final int SECURITY_GROUP = 2;

	protected String title;
	protected int group;
	protected Icon icon;
	protected ClientUserInterface ui;
	protected ClientController toolsInterface;

	public Tool(String title, int group, Icon icon) {
		this.title = title;
		this.group = group;
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public Icon getIcon() {
		return icon;
	}

	/** The tools, without a viewer window or session. */
	public static Tool[] getAllToolsNoUI() {
		return new Tool[] { new RecordTool(), new CaptureKeys(), new SendAllHotkeysTool(), new PreventControl(), new DisableNumlockTool(),
				new WallpaperTool(), new DisableAeroTool(), new DisableGraphicsDriver(), new UseHardwareAcceleratedGrabs() };
	}

	/** The tools of a session, acting through its viewer window and controller. */
	public static Tool[] getAllTools(ClientUserInterface ui, ClientController toolsInterface) {
		Tool[] tools = getAllToolsNoUI();
		for (Tool tool : tools) {
			tool.ui = ui;
			tool.toolsInterface = toolsInterface;
		}
		return tools;
	}

	/** The id the remote side knows the tool by (0x00F000nn). */
	public abstract int getUniqueID();

	/** Acts on the tool being pressed; returns whether it did. */
	public abstract boolean toolActioned();

	/** Whether the tool is shown among the advanced ones only. */
	public abstract boolean isAdvanced();

	/** Lets the technician configure the tool; returns whether anything changed. */
	public abstract boolean configure();

	public abstract AbstractToolButton initToolButtonUI(ChangeListener listener);

	public abstract void loadFrom(Properties props, boolean applySettings);

	public abstract void saveTo(Properties props);

	public abstract Message getDesiredStateAsMessage();

	public abstract boolean showForThisRemoteOS(int remoteOSBase, int remoteOSVariant);

	/** Whether the tool acts on the technician's side only (and so is applied there on loading). */
	public abstract boolean isTechnicianSideOnly();

	public boolean isPermitted(TechGroupPermissions permissions) {
		return true;
	}

	/** The window a configuration dialog opens over. */
	protected RootPaneContainer getRpcForConfigurationUI() {
		return ui == null ? null : ui.getParentFrame();
	}

	protected boolean isSimulate() {
		return ui == null;
	}
}
