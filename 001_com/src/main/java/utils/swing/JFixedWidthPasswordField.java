package utils.swing;

import javax.swing.JPasswordField;

/**
 * A password field whose width is set by a column count, not by the text in it.
 */
public class JFixedWidthPasswordField extends JPasswordField {

	public JFixedWidthPasswordField() {
		super(JFixedWidthTextField.COLUMNS);
	}
}
