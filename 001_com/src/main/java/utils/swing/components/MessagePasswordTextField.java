package utils.swing.components;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A password field that shows a grey message while it is empty and not focused, as
 * MessageTextField does.
 */
public class MessagePasswordTextField extends JPasswordField {

	private String message;
	private final MessageTextField.FilterListener filterListener;

	/** The filter listener, when given, hears the text on every change as for MessageTextField. */
	public MessagePasswordTextField(String message, MessageTextField.FilterListener filterListener) {
		this.message = message;
		this.filterListener = filterListener;
		getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				changed();
			}

			public void removeUpdate(DocumentEvent e) {
				changed();
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});
	}

	private void changed() {
		if (filterListener != null)
			filterListener.setFilter(new String(getPassword()), false);
	}

	public void setMessageText(String message) {
		this.message = message;
		repaint();
	}

	public void clear() {
		setText("");
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		MessageTextField.paintMessage(this, g, message, Color.GRAY);
	}
}
