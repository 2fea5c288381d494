package utils.swing.components;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Plain text that wraps at word boundaries and looks like a label: a read-only, transparent text
 * area in the label font.
 */
public class JWrapTextAreaLabel extends JTextArea {

	public JWrapTextAreaLabel() {
		setLineWrap(true);
		setWrapStyleWord(true);
		setEditable(false);
		setFocusable(false);
		setOpaque(false);
		setFont(UIManager.getFont("Label.font"));
		setForeground(UIManager.getColor("Label.foreground"));
	}
}
