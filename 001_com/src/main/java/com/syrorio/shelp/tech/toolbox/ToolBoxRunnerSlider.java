package com.syrorio.shelp.tech.toolbox;

import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Chooses how many machines a toolbox run works on at once, from one to all of them.
 */
public class ToolBoxRunnerSlider implements ChangeListener {

	static final int DEFAULT_SESSIONS = 5;

	private final JPanel rootComponent = new JPanel(new BorderLayout(5, 5));
	private final JSlider slider;
	private final JLabel value = new JLabel();

	public ToolBoxRunnerSlider(int machineCount) {
		int max = Math.max(1, machineCount);
		slider = new JSlider(1, max, Math.min(DEFAULT_SESSIONS, max));
		slider.setEnabled(max > 1);
		slider.addChangeListener(this);
		rootComponent.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
		rootComponent.add(new JLabel(Language.get("TOOLBOX_CONCURRENT_SESSIONS")), BorderLayout.WEST);
		rootComponent.add(slider, BorderLayout.CENTER);
		rootComponent.add(value, BorderLayout.EAST);
		stateChanged(null);
	}

	public JPanel getRootComponent() {
		return rootComponent;
	}

	public int getSessionsToUse() {
		return slider.getValue();
	}

	public void stateChanged(ChangeEvent e) {
		value.setText(Integer.toString(slider.getValue()));
	}
}
