package utils.swing.components;

/**
 * The search box: an icon text field whose empty state shows the given message.
 */
public class JSearchTextField extends JIconTextField {

	public JSearchTextField(String message) {
		super(message);
	}
}
