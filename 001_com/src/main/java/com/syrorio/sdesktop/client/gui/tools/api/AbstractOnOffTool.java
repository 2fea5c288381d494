package com.syrorio.sdesktop.client.gui.tools.api;

import com.syrorio.sdesktop.client.gui.tools.ui.AbstractToolButton;

import java.util.Properties;

import javax.swing.Icon;
import javax.swing.event.ChangeListener;

import utils.message.Message;

/**
 * A tool that is on or off. Pressing it turns it the other way through toggleOnOffTool; its
 * state is stored as "on"/"off".
 */
public abstract class AbstractOnOffTool extends Tool
{
	protected boolean isOn;
	private AbstractToolButton button;

	public AbstractOnOffTool(String title, int group, Icon icon) {
		super(title, group, icon);
		isOn = isOnByDefault();
	}

	/** Turns the tool on or off; returns whether that worked. */
	protected abstract boolean toggleOnOffTool(boolean turningOn);

	public abstract boolean isOnByDefault();

	public boolean toolActioned() {
		if (!toggleOnOffTool(!isOn)) {
			if (button != null) button.setSelected(isOn);
			return false;
		}
		isOn = !isOn;
		if (button != null) button.setSelected(isOn);
		return true;
	}

	public boolean configure() {
		return false;
	}

	public AbstractToolButton initToolButtonUI(ChangeListener listener) {
		button = new AbstractToolButton(this, true, listener) {
		};
		button.setSelected(isOn);
		return button;
	}

	public void loadFrom(Properties props, boolean applySettings) {
		String stored = props.getProperty("TOOL_" + getUniqueID());
		boolean setting = stored == null ? isOnByDefault() : stored.equalsIgnoreCase("on");
		if (applySettings && setting != isOn) {
			if (!toolActioned()) setting = isOn;
		}
		isOn = setting;
		if (button != null) button.setSelected(isOn);
	}

	public void saveTo(Properties props) {
		props.setProperty("TOOL_" + getUniqueID(), isOn ? "on" : "off");
	}

	public Message getDesiredStateAsMessage() {
		Message message = new Message(1);
		message.append(getUniqueID());
		message.append(isOn);
		return message;
	}
}
