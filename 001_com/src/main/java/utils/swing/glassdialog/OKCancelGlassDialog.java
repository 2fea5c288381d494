/*
 * Builds a modal glass-pane dialog with a content area filled by the subclass, an optional HTML
 * description above it, an optional icon on the left, and a south bar holding OK and, optionally,
 * Cancel. The constructor stores its options and runs initUI, which calls the abstract initContent
 * and then creates the buttons. OK, Enter on the OK button and Escape record the result in isOK
 * and hide the dialog. Subclasses report edits through changed(), which re-runs isValid to enable
 * or disable OK, and callers read isOKResult after showDialog.
 */
package utils.swing.glassdialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.customlaf.SHButtonUI;

public abstract  class OKCancelGlassDialog extends GlassDialog implements ActionListener, KeyListener, AbstractField.ChangeListener {
	protected JPanel main = new JPanel();

	protected JButton bok;

	protected JButton bcancel;

	protected boolean includeCancelOption;

	protected Object userData;

	protected boolean isOK = false;

	protected JPanel contentPanel;

	private JPanel userPanel;

	protected JPanel buttons;

	protected JLabel southLabel;

	public OKCancelGlassDialog(RootPaneContainer rootPane, int w, int h, String title, boolean includeCancelOption) {
		this(rootPane, w, h, title, includeCancelOption, null);
	}

	public OKCancelGlassDialog(RootPaneContainer rootPane, int w, int h, String title, boolean includeCancelOption, ImageIcon icon) {
		this(rootPane, w, h, title, includeCancelOption, icon, null);
	}

	/**
	 * Fields are assigned before initUI runs because initUI reads includeCancelOption, and a
	 * subclass's initContent may read userData.
	 */
	public OKCancelGlassDialog(RootPaneContainer rootPane, int w, int h, String title, boolean includeCancelOption, ImageIcon icon, Object userData) {
		super(rootPane, w, h, true, true, false);
		this.includeCancelOption = includeCancelOption;
		this.userData = userData;

		setModal(true);
		initUI(icon);
		setTitle(title);
	}

	public boolean isOKResult() {
		return isOK;
	}

	public void showDialog() {
		setVisible(true);

	}

	protected String getDescription() {
		return null;
	}

	protected Insets getFieldInsets() {
		return new Insets(3, 3, 3, 3);
	}

	protected boolean isValid() {
		return true;
	}

	protected void initUI(ImageIcon icon) {
		main.setLayout(new BorderLayout());
		contentPanel = new JPanel(new BorderLayout());

		// Create the panel for the user content
		userPanel = new JPanel();
		initContent(userPanel);
		contentPanel.add("Center", userPanel);

		// A null description, which is the default, leaves the North area empty; otherwise the
		// text is wrapped in HTML tags and shown above the user content.
		String descriptionText = getDescription();
		if (descriptionText != null) {
			JWrapLabel label = new JWrapLabel("<HTML>" + descriptionText + "</HMTL>");
			label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			contentPanel.add("North", label);
		}
		main.add("Center", contentPanel);

		if (icon != null) {
			JLabel iconLabel = new JLabel(icon);
			iconLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 0));
			iconLabel.setVerticalAlignment(JLabel.TOP);
			main.add("West", iconLabel);
		}
		// Create the ok and cancel buttons
		bok = new JButton(getOKButtonText());
		SHButtonUI.makeButtonBlue(bok);
		// bcancel stays null when Cancel is excluded, so later code checks includeCancelOption
		// before touching it.
		if (includeCancelOption) {
			bcancel = new JButton(getCancelButtonText());
			bcancel.addActionListener(this);
		}
		buttons = initButtonsPanel();
		main.add("South", buttons);
		// Add key and action listener
		bok.addActionListener(this);
		// The initial enabled state follows isValid, and changed() keeps it current afterwards.
		bok.setEnabled(isValid());
		setFocusComponent(bok);
		// The key listener is attached only to OK, which is also set as the focus component, so
		// Enter and Escape are handled only while OK has focus.
		bok.addKeyListener(this);

		getContentPane().add(main);


	}

	// to be implemented by the developer
	abstract protected void initContent(JPanel panel);

	private JPanel initButtonsPanel() {// Make panel for ok and/or cancel
		// buttons
		JPanel buttonsPanel = new JPanel(new BorderLayout());
		JPanel buttons = new JPanel();
		buttons.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));
		// Cancel is added before OK so that OK ends up rightmost in the right-aligned flow, and
		// the button sizes are matched only when both buttons exist.
		if (includeCancelOption) {
			buttons.add(bcancel);
		}
		buttons.add(bok);
		if (includeCancelOption) {
			SwingUtil.setSizesToWidest(new JComponent[] { bcancel, bok });
		}
		buttonsPanel.add(buttons, "East");

		southLabel = new JLabel("");
		southLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
		buttonsPanel.add(southLabel, "West");
		return buttonsPanel;
	}

	/**
	 * southLabel is created in initUI, so this works only after construction has run initUI.
	 */
	protected void setSouthDescriptionText(String text) {
		southLabel.setText(text);
	}

	// implementation of the ActionListener
	public void actionPerformed(ActionEvent e) {
		// Only bok and bcancel register this listener, so any other source is the Cancel button,
		// which exists only when includeCancelOption is set.
		if (e.getSource() == bok)
			okPressed();
		else if (includeCancelOption)
			cancelPressed();
	}

	// implementation of the ChangeListener
	public void changed() {
		// bok is still null while initContent runs, because the buttons are built after it, so
		// change notifications that arrive that early are ignored.
		if (bok != null)
			bok.setEnabled(isValid());
	}

	// implementation of the KeyListener
	public void keyTyped(KeyEvent e) {
	}

	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			// Enter re-checks isValid because a key press bypasses the OK button's enabled state,
			// while Escape cancels even when no Cancel button is shown.
			if (isValid()) {
				okPressed();
			}
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
			cancelPressed();
	}

	abstract protected String getOKButtonText();

	abstract protected String getCancelButtonText();

	// the following methods can be overwritten by
	// the various sub classes, but normally suffice
	protected void okPressed() {
		isOK = true;
		setVisible(false);
	}

	protected void cancelPressed() {
		isOK = false;
		setVisible(false);
	}

}
