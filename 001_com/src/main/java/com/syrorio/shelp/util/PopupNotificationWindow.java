package com.syrorio.shelp.util;

import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Asks the user at the machine to allow or deny something (such as a technician's request for
 * access) in a small window kept on top. showMessage blocks until they answer; closeDialog ends
 * the question as a denial (for example when the connection goes away). Without a display
 * nobody can allow, so the answer is no.
 */
public class PopupNotificationWindow {

	private final Object LOCK = new Object();
	private JDialog dialog;
	private Boolean answer;

	/** Shows the message and returns true if the user allowed it. */
	public boolean showMessage(final String message) throws InterruptedException {
		synchronized (LOCK) {
			answer = null;
		}
		if (GraphicsEnvironment.isHeadless()) {
			System.out.println("[PopupNotificationWindow] No display to ask \"" + message + "\", denying");
			return false;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				open(message);
			}
		});
		synchronized (LOCK) {
			while (answer == null) LOCK.wait();
			return answer.booleanValue();
		}
	}

	public void closeDialog() {
		answer(false);
	}

	private void answer(boolean allowed) {
		synchronized (LOCK) {
			if (answer == null) answer = Boolean.valueOf(allowed);
			LOCK.notifyAll();
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (dialog != null) dialog.dispose();
				dialog = null;
			}
		});
	}

	private void open(String message) {
		synchronized (LOCK) {
			if (answer != null) return;
		}
		dialog = new JDialog();
		dialog.setAlwaysOnTop(true);
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				answer(false);
			}
		});
		JLabel label = new JLabel(message);
		label.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		JButton allow = new JButton(Language.get("ALLOW"));
		JButton deny = new JButton(Language.get("DENY"));
		allow.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				answer(true);
			}
		});
		deny.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				answer(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(allow);
		buttons.add(deny);
		dialog.getContentPane().add(label, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}
}
