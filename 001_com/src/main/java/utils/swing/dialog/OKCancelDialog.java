/*
 * Modal base dialog that builds a form from fields supplied by a subclass and closes on OK or
 * Cancel. The constructor sets size, position and modality and then builds the UI, so initFields,
 * getDescription, getFieldInsets and the button-text methods run during superclass construction,
 * before any subclass instance fields are assigned. Fields go into a CUIHorizontalPanel in the
 * centre, with an optional HTML description above them, an optional icon to the west and the
 * buttons to the south. The OK button is enabled only while panel.isValid() holds, and changed()
 * keeps it current. Once showDialog returns, isOK tells whether OK ended the dialog.
 */
package utils.swing.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;

import utils.swing.SafeDialogIcon;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.cui.layouts.CUIHorizontalPanel;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;

public abstract class OKCancelDialog extends JDialog implements
		AbstractField.ChangeListener, ActionListener, KeyListener {

	protected JPanel main = new JPanel();
	protected CUIHorizontalPanel panel;
	protected JButton bok;
	protected JButton bcancel;
	protected CUIField[] fields;
	protected boolean includeCancelOption;
	protected Object userData;
	/**
	 * Set to true only by okPressed, so after Cancel or Escape isOK reports false.
	 */
	protected boolean okPressed = false;

	public OKCancelDialog(RootPaneContainer rootPane, int w, int h,
			String title, boolean includeCancelOption) {
		this(rootPane, w, h, title, includeCancelOption, null);
	}

	public OKCancelDialog(RootPaneContainer rootPane, int w, int h,
			String title, boolean includeCancelOption, ImageIcon icon) {
		this(rootPane, w, h, title, includeCancelOption, icon, null);
	}

	public OKCancelDialog(RootPaneContainer frame, int w, int h, String title,
			boolean includeCancelOption, ImageIcon icon, Object userData) {
		// No owner frame is passed; the dialog is positioned relative to the given root pane
		// instead, or centred on screen when that is null.
		super((Frame) null);
		// The requested height is increased by the look-and-feel's window decoration height
		// constant.
		setSize(w, h + SimpleHelpLiquidLnfFrame.EMPTY_WINDOW_DECORATIONS_HEIGHT);
		if (frame != null) {
			setLocationRelativeTo(frame.getRootPane());
		} else
			setLocationRelativeTo(null);
		// Must be assigned before initUI, which reads it to decide whether a Cancel button exists.
		this.includeCancelOption = includeCancelOption;
		this.userData = userData;
		setModal(true);
		initUI(icon);
		setTitle(title);

	}

	/**
	 * The dialog is modal, so this call blocks until okPressed or cancelPressed hides the dialog.
	 */
	public void showDialog() {
		setVisible(true);
	}

	/**
	 * This can be overwritten by implementations that want a separate
	 * description panel
	 * 
	 * @return description text
	 */
	protected String getDescription() {
		return null;
	}

	/**
	 * Default padding of 3 pixels on every side of each field; subclasses may override this.
	 */
	protected Insets getFieldInsets() {
		return new Insets(3, 3, 3, 3);
	}

	public void setDialogIconImage(Image image) {

		SafeDialogIcon.setDialogIcon(this, image);
	}

	private void initUI(ImageIcon icon) {
		main.setLayout(new BorderLayout());
		// Fields must exist before panel.addAll below, and before the OK button's enabled state is
		// read from the panel.
		this.fields = initFields();
		JPanel contentPanel = new JPanel(new BorderLayout());

		this.panel = new CUIHorizontalPanel(getFieldInsets(), true);
		panel.getRootComponent().setBorder(
				BorderFactory.createEmptyBorder(10, 10, 10, 10));

		panel.addAll(fields);
		contentPanel.add(BorderLayout.CENTER, panel.getRootComponent());

		// A null description means no description label is added.
		String descriptionText = getDescription();
		if (descriptionText != null) {
			JWrapLabel label = new JWrapLabel("<HTML>" + descriptionText
					+ "</HMTL>");
			label.setBorder(BorderFactory
					.createEmptyBorder(20, 10, 10, 0));
			contentPanel.add(BorderLayout.NORTH, label);
		}
		main.add(BorderLayout.CENTER, contentPanel);
		if (icon != null) {
			JLabel iconLabel = new JLabel(icon);
			iconLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 0));
			iconLabel.setVerticalAlignment(SwingConstants.TOP);
			main.add(BorderLayout.WEST, iconLabel);
		}
		this.bok = new JButton(getOKButtonText());
		SHButtonUI.makeButtonBlue(bok);
		// bcancel stays null when there is no cancel option, so every use of it is guarded by
		// includeCancelOption.
		if (includeCancelOption) {
			this.bcancel = new JButton(getCancelButtonText());			
			bcancel.addActionListener(this);
		}
		JPanel buttons = initButtonsPanel();

		main.add(BorderLayout.SOUTH, buttons);
		bok.addActionListener(this);
		// Initial enabled state; changed() re-checks it whenever a field reports a change.
		bok.setEnabled(panel.isValid());
		getContentPane().add(main);
	}

	private JPanel initButtonsPanel() {
		JPanel buttons = new JPanel();
		buttons.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));
		if (includeCancelOption)
			buttons.add(bcancel);
		buttons.add(bok);
		if (includeCancelOption) {
			// Both buttons are given the width of the wider one; with only OK there is nothing to
			// match.
			SwingUtil.setSizesToWidest(new JComponent[] { bcancel, bok });
		}
		return buttons;
	}

	protected abstract CUIField[] initFields();

	/**
	 * Any source other than the OK button counts as Cancel, but only when a Cancel button was
	 * created.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == bok) {
			okPressed();
		} else if (includeCancelOption) {
			cancelPressed();
		}
	}

	public void changed() {
		bok.setEnabled(panel.isValid());
	}

	// **************************************************************
	//
	// UI Event Hooks/Methods
	//
	// **************************************************************

	public void keyTyped(KeyEvent e) {
	}

	public void keyPressed(KeyEvent e) {
	}

	/**
	 * Enter acts as OK only while the panel is valid, matching the OK button's enabled state;
	 * Escape cancels even when there is no Cancel button.
	 */
	public void keyReleased(KeyEvent e) {
		if ((e.getKeyCode() == KeyEvent.VK_ENTER) && panel.isValid()) {
			okPressed();
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			cancelPressed();
		}
	}

	protected abstract void collectDataAfterOKPressed();

	protected abstract String getOKButtonText();

	protected abstract String getCancelButtonText();

	/**
	 * The flag is set and the data collected while the dialog is still shown; hiding it last is
	 * what lets showDialog return.
	 */
	protected void okPressed() {
		okPressed = true;
		collectDataAfterOKPressed();
		this.setVisible(false);
	}
	
	protected void cancelPressed() {
		okPressed=false;
		this.setVisible(false);
	}

	public boolean isOK() {
		return okPressed;
	}

}
