package utils.swing;

import javax.swing.JTextField;

/**
 * A text field whose width is set by a column count, not by the text in it, so long text doesn't
 * widen the form.
 */
public class JFixedWidthTextField extends JTextField {

	public static final int COLUMNS = 15;

	public JFixedWidthTextField() {
		this("");
	}

	public JFixedWidthTextField(String text) {
		super(text, COLUMNS);
	}
}
