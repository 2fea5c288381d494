package utils.swing.glassdialog;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.UIManager;

/**
 * Asks for one line of text in a modal glass dialog over the root pane: the message, a text field
 * holding the default and the OK and Cancel buttons. The constructor returns once the dialog is
 * closed.
 */
public class GlassInputDialog {

	private String input;

	public GlassInputDialog(RootPaneContainer root, String title, String message, Icon icon, String okString, String defaultString) {
		JTextField field = new JTextField(defaultString == null ? "" : defaultString, 20);
		String cancel = UIManager.getString("OptionPane.cancelButtonText");
		NarrowOptionPane pane = new NarrowOptionPane(new Object[] { message, field }, JOptionPane.QUESTION_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION, icon, new String[] { okString, cancel });
		pane.setInitialValue(okString);
		GlassOptionPane dialog = new GlassOptionPane(root, pane, title);
		dialog.setFocusComponent(field);
		dialog.setVisible(true);
		if (okString != null && okString.equals(pane.getValue()))
			input = field.getText();
	}

	/** The text entered, or null when the dialog was cancelled. */
	public String getInput() {
		return input;
	}
}
