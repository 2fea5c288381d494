package utils.swing.glassdialog;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.RootPaneContainer;

/**
 * Offers a choice of buttons in a modal glass dialog over the root pane, the button at the given
 * index being the default. The constructor returns once a button is chosen.
 */
public class GlassOptionDialog {

	private int option = JOptionPane.CLOSED_OPTION;

	public GlassOptionDialog(RootPaneContainer root, String title, String message, Icon icon, String[] options, int defaultOption) {
		NarrowOptionPane pane = new NarrowOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, icon, options);
		if (defaultOption >= 0 && defaultOption < options.length)
			pane.setInitialValue(options[defaultOption]);
		GlassOptionPane dialog = new GlassOptionPane(root, pane, title);
		dialog.setVisible(true);
		Object value = pane.getValue();
		for (int i = 0; i < options.length; i++)
			if (options[i].equals(value))
				option = i;
	}

	/** The index of the chosen option, or JOptionPane.CLOSED_OPTION when none was. */
	public int getOption() {
		return option;
	}
}
