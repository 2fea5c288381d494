package com.syrorio.sdesktop.util.ui;

import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Where a chat message is typed: Enter (or the send button) sends it, Shift+Enter starts a new
 * line, and the optional notify button asks for the other side's attention.
 */
public class ChatEntryPanel implements ActionListener
{
	public interface ChatEntryListener
	{
		public void notifyKeyTyped();

		public void invokeSendMessage();

		public void invokeNotifyMessage();
	}

	private final ChatEntryListener listener;
	private final JPanel root = new JPanel(new BorderLayout());
	private final JPanel buttons = new JPanel();
	private final JTextArea text = new JTextArea(3, 20);
	private final JButton send = new JButton(Language.DEFLANG.getString("CHAT_SEND"));
	private final JButton notify = new JButton(Language.DEFLANG.getString("CHAT_NOTIFY"));

	public ChatEntryPanel(boolean showNotifyButton, ChatEntryListener listener) {
		this.listener = listener;
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					e.consume();
					if (e.isShiftDown()) text.replaceSelection("\n");
					else ChatEntryPanel.this.listener.invokeSendMessage();
				}
			}

			public void keyTyped(KeyEvent e) {
				ChatEntryPanel.this.listener.notifyKeyTyped();
			}
		});
		send.addActionListener(this);
		notify.addActionListener(this);
		buttons.add(send);
		if (showNotifyButton) buttons.add(notify);
		root.add(new JScrollPane(text), BorderLayout.CENTER);
		root.add(buttons, BorderLayout.EAST);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == send) listener.invokeSendMessage();
		else listener.invokeNotifyMessage();
		text.requestFocusInWindow();
	}

	public JPanel getRootComponent() {
		return root;
	}

	public void setBackground(Color c) {
		root.setBackground(c);
		buttons.setBackground(c);
	}

	/** @return the text typed so far, which is then cleared */
	public String removeEnteredText() {
		String s = text.getText();
		text.setText("");
		return s;
	}

	public void setEnabled(boolean b) {
		root.setEnabled(b);
		setInputEnabled(b);
	}

	public void setInputEnabled(boolean b) {
		text.setEnabled(b);
		send.setEnabled(b);
		notify.setEnabled(b);
	}
}
