package com.syrorio.sdesktop.client.gui.tools.ui;

import com.syrorio.sdesktop.client.gui.tools.api.Tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A tool's button in the viewer: pressing it actions the tool, then tells the listener (the
 * source of the event is the tool). It shows as pressed while the tool is on.
 */
public abstract class AbstractToolButton implements ActionListener
{
	protected final Tool tool;
	protected final JToggleButton button = new JToggleButton();
	private final ChangeListener listener;

	/** @param showTitle whether the button shows the tool's title beside its icon */
	public AbstractToolButton(Tool tool, boolean showTitle, ChangeListener listener) {
		this.tool = tool;
		this.listener = listener;
		button.setText(showTitle ? tool.getTitle() : null);
		button.setToolTipText(tool.getTitle());
		button.setIcon(tool.getIcon());
		button.addActionListener(this);
	}

	public void actionPerformed(ActionEvent e) {
		tool.toolActioned();
		if (listener != null) listener.stateChanged(new ChangeEvent(tool));
	}

	public void setSelected(boolean on) {
		button.setSelected(on);
	}

	protected void setIcon(Icon icon) {
		button.setIcon(icon);
	}

	public JComponent getRootComponent() {
		return button;
	}
}
