/*
 * A text area that shows a gray placeholder message until the user types, and passes its contents
 * to a FilterListener after every key release. Whether real text is present is judged only by the
 * foreground colour: the default colour means entered text, gray means placeholder, and the
 * overridden getText returns "" while the placeholder shows. Gaining focus clears the placeholder;
 * losing focus with nothing typed restores it.
 */
package utils.swing.components;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextArea;

public class MessageTextArea extends JTextArea implements KeyListener, FocusListener {

	public interface FilterListener {
		public void setFilter(String text);
	}

	private Color defaultColor;
	private Color grayColor;
	private String searchText;
	private FilterListener filterListener;

	public MessageTextArea(String message, FilterListener filterListener) {
		super();
		this.filterListener = filterListener;
		searchText = message;
		// Captured before the gray is applied, so it holds the look-and-feel's normal text colour.
		defaultColor = getForeground();
		grayColor = Color.GRAY;
		setText(searchText);
		setForeground(grayColor);

		addKeyListener(this);
		addFocusListener(this);
	}

	@Override
	public void keyPressed(KeyEvent e) {

	}

	@Override
	public void keyTyped(KeyEvent e) {

	}

	@Override
	public void keyReleased(KeyEvent e) {
		if (e.getSource().equals(this)) {
			// An empty area reports null rather than "", matching what clear sends.
			String filter = null;
			if (getText().length() > 0)
				filter = getText();
			if (filterListener != null)
				filterListener.setFilter(filter);
		}
	}

	public boolean isEmpty() {
		// getText already yields "" for the placeholder, so the second test catches typed text
		// that equals the message.
		if (getText().length() == 0 || getText().equals(searchText))
			return true;
		return false;
	}

	public void setMessageText(String message) {
		searchText = message;
		// The shown text is replaced only while the placeholder is displayed; typed text is kept.
		if (getForeground().equals(grayColor))
			setText(searchText);
	}

	public void programmaticallyEnterText(String text) {
		setText(text);
		setForeground(defaultColor);
	}

	@Override
	public void focusGained(FocusEvent e) {
		if (!hasEnteredText())
			setText("");
		setForeground(defaultColor);
	}

	@Override
	public void focusLost(FocusEvent e) {
		if (getText().length() == 0) {
			setText(searchText);
			setForeground(grayColor);
		}
	}

	public boolean hasEnteredText() {
		return getForeground().equals(defaultColor);
	}

	@Override
	public String getText() {
		if (hasEnteredText())
			return super.getText();
		return "";
	}

	public void clear() {
		if (filterListener != null)
			filterListener.setFilter(null);
		setText(searchText);
		setForeground(grayColor);
	}
}
