package com.syrorio.shelp.util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Tells the user, while an installer waits a few seconds, that a persistent connection is about
 * to be installed, with a button to cancel it.
 */
public class SimpleGatewayVisibilityDialog extends JDialog {

	private final JButton cancel;

	public SimpleGatewayVisibilityDialog(String title, String cancelText, Icon icon, String message, Icon cancelIcon) {
		setTitle(title);
		setAlwaysOnTop(true);
		JLabel label = new JLabel(message, icon, JLabel.LEFT);
		label.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		cancel = new JButton(cancelText, cancelIcon);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		getContentPane().add(label, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
	}

	public void addActionListener(ActionListener l) {
		cancel.addActionListener(l);
	}
}
