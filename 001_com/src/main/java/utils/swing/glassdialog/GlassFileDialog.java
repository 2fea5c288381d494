package utils.swing.glassdialog;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;
import javax.swing.RootPaneContainer;

/**
 * Shows a file chooser in a modal glass dialog over the root pane. The constructor returns when
 * the chooser is approved or cancelled; the choice stays in the chooser.
 */
public class GlassFileDialog extends GlassDialog implements ActionListener {

	private boolean selectedOK;

	public GlassFileDialog(RootPaneContainer root, String title, JFileChooser chooser) {
		super(root, Math.max(560, chooser.getPreferredSize().width + 20), Math.max(400, chooser.getPreferredSize().height + 40), true, true, false);
		setTitle(title);
		chooser.addActionListener(this);
		getContentPane().add(chooser);
		chooser.setPreferredSize(new Dimension(getWidth(), getHeight()));
		setVisible(true);
		chooser.removeActionListener(this);
	}

	public void actionPerformed(ActionEvent e) {
		selectedOK = JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand());
		setVisible(false);
	}

	/** Whether the chooser was approved (Open/Save) rather than cancelled. */
	public boolean selectedOK() {
		return selectedOK;
	}
}
