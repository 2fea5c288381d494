package com.syrorio.sdesktop.util.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.syrorio.sdesktop.server.gui.ServerChatPanel;
import com.syrorio.shelp.common.Language;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextArea;

import org.junit.Test;

public class ChatEntryTest {

	/** Enter sends what was typed through the chat panel and clears it; Shift+Enter only adds a line; disabled, it takes no typing. */
	@Test
	public void enterSendsTheTypedMessage() {
		final List<String> sent = new ArrayList<String>();
		ChatPanel chat = new ChatPanel(null, "Customer", false) {
			protected boolean isTechnicianMessage(String userName, String hostName) {
				return false;
			}

			protected void sendMessage(String message) {
				sent.add(message);
			}
		};
		JTextArea text = find(chat.chatEntryPanel.getRootComponent());
		text.setText("hello");
		text.setCaretPosition(text.getText().length()); // where typing leaves it; setText off the EDT leaves it at 0
		press(text, InputEvent.SHIFT_DOWN_MASK);
		assertEquals(0, sent.size());
		press(text, 0);
		assertEquals("[hello\n]", sent.toString());
		assertEquals("", text.getText());
		chat.setEnabled(false);
		assertFalse(text.isEnabled());
	}

	/** With chat hidden (the customer's no-chat setting) the customer's chat shows no transcript button. */
	@Test
	public void hiddenChatShowsOnlyItsCloseButton() {
		assertNull(new ServerChatPanel(Language.DEFLANG, null, null, null, "Customer", true, false).saveText.getParent());
	}

	private static void press(JTextArea text, int modifiers) {
		KeyEvent e = new KeyEvent(text, KeyEvent.KEY_PRESSED, 0, modifiers, KeyEvent.VK_ENTER, '\n');
		for (KeyListener l : text.getKeyListeners()) l.keyPressed(e);
	}

	private static JTextArea find(Component c) {
		if (c instanceof JTextArea) return (JTextArea) c;
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				JTextArea t = find(child);
				if (t != null) return t;
			}
		}
		return null;
	}
}
