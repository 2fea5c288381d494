package com.syrorio.sdesktop.util.ui;

import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shown in place of the chat entry once a session has ended: the technician's name, and buttons
 * to save the transcript, reconnect or finish.
 */
public class FinishedPanel implements ActionListener
{
	public interface FinishListener
	{
		public void saveTranscript();

		public void reconnect();

		public void finish();
	}

	private final FinishListener listener;
	private final JPanel root = new JPanel(new BorderLayout());
	private final JPanel buttons = new JPanel();
	private final JLabel label = new JLabel("", JLabel.CENTER);
	private final JButton save = new JButton(Language.DEFLANG.getString("CHAT_SAVE_TRANSCRIPT"));
	private final JButton reconnect = new JButton(Language.DEFLANG.getString("RECONNECT"));
	private final JButton finish = new JButton(Language.DEFLANG.getString("FINISH"));

	public FinishedPanel(FinishListener listener) {
		this.listener = listener;
		setTechnicianName("");
		save.addActionListener(this);
		reconnect.addActionListener(this);
		finish.addActionListener(this);
		buttons.add(save);
		buttons.add(reconnect);
		buttons.add(finish);
		root.add(label, BorderLayout.CENTER);
		root.add(buttons, BorderLayout.SOUTH);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == save) listener.saveTranscript();
		else if (e.getSource() == reconnect) listener.reconnect();
		else listener.finish();
	}

	public JPanel getRootComponent() {
		return root;
	}

	public void setBackground(Color c) {
		root.setBackground(c);
		buttons.setBackground(c);
	}

	public void setTechnicianName(String name) {
		label.setText(Language.DEFLANG.getString("SESSION_ENDED") + " " + name);
	}
}
