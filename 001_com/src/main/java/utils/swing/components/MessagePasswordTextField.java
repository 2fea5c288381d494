package utils.swing.components;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPasswordField;

/**
 * A password field that shows a grey message while it is empty and not focused, as
 * MessageTextField does.
 */
public class MessagePasswordTextField extends JPasswordField {

	private String message;
	private final Color messageColor;

	public MessagePasswordTextField(String message, Color messageColor) {
		this.message = message;
		this.messageColor = messageColor != null ? messageColor : Color.GRAY;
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
		MessageTextField.paintMessage(this, g, message, messageColor);
	}
}
