/*
 * Shows a modal glass dialog in which the user enters a code sent to the given email address, with
 * optional remember-this-machine and invalid-code rows. Typed and pasted text is forced to upper
 * case, and Submit is enabled only while the field holds text, checked on each key release.
 * Submit, Re-request and Switch User each record an outcome in the fields and hide the dialog.
 * getCode then reports that outcome: the code and remember flag, a null code for a re-request, or
 * a SwitchUserException for a user switch.
 */
package com.syrorio.shelp.tech;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClientListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapCheckBox;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;
import utils.swing.glassdialog.GlassDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

@SuppressWarnings("serial")
public class TwoTierCodeEntryGlassDialog extends GlassDialog implements ActionListener, KeyListener {

	private JButton bdone;
	private JButton rerequest;
	private JButton switchuser;

	private boolean incorrectWarning = false;
	private String code;

	/**
	 * Upper-cases both typed insertions and replacements such as pastes, using the default locale,
	 * so the stored code never holds lower-case letters.
	 */
	static class UppercaseDocumentFilter extends DocumentFilter {
		public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr)
				throws BadLocationException {
			fb.insertString(offset, text.toUpperCase(), attr);
		}

		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
				throws BadLocationException {
			fb.replace(offset, length, text.toUpperCase(), attrs);
		}
	}

	private JTextField field = new JTextField();

	private JWrapCheckBox rememberBox;

	private String emailAddress;

	private boolean allowRemember;

	private boolean remember;

	private boolean newUser;

	/**
	 * Base height of 220 plus the frame decorations, with 20 more for each optional row: a warning
	 * plus a remember box gives 260 plus decorations.
	 */
	private static int getHeight(boolean incorrectWarning, boolean allowRemember) {
		int height = 220 + SimpleHelpLiquidLnfFrame.EMPTY_WINDOW_DECORATIONS_HEIGHT;
		if (incorrectWarning)
			height += 20;
		if (allowRemember)
			height += 20;
		return height;
	}

	/**
	 * Must be given the same two flags as getHeight, so the extra rows laid out in initUI have
	 * room. The filter is installed before initUI, and the dialog is shown as the last step of
	 * construction.
	 */
	public TwoTierCodeEntryGlassDialog(RootPaneContainer frame, boolean incorrectWarning, String emailAddress, boolean allowRemember) {
		super(frame, 450, getHeight(incorrectWarning, allowRemember), true, true, false);
		this.incorrectWarning = incorrectWarning;
		this.allowRemember = allowRemember;
		this.emailAddress = emailAddress;
		((AbstractDocument) field.getDocument()).setDocumentFilter(new UppercaseDocumentFilter());

		setModal(true);
		initUI();
		initFocus();
		setVisible(true);
	}

	private void initFocus() {
		setFocusComponent(field);
	}

	/**
	 * Rows are stacked by Y: the field and the Re-request button share one row, so Y only advances
	 * after the button. The optional remember and warning rows follow only when their flags are
	 * set.
	 */
	private void initUI() {
		setTitle(Language.DEFLANG.getString("TWO_TIER_CODE_TITLE"));

		String message = Language.DEFLANG.getString("TWO_TIER_CODE_TITLE_MSG1") + "    <B>" + emailAddress
				+ "</B>. <BR><BR>"
				+ Language.DEFLANG.getString("TWO_TIER_CODE_TITLE_MSG2");

		JWrapLabel desc = new JWrapLabel("<html>" + message + "</html>");
		desc.setHorizontalAlignment(SwingConstants.CENTER);

		JLabel warning = new JLabel(Language.DEFLANG.getString("TWO_TIER_INVALID_CODE"));
		warning.setForeground(SHStyle.ERROR_TEXT_COLOR);
		warning.setHorizontalAlignment(SwingConstants.CENTER);

		rememberBox = new JWrapCheckBox(Language.get("ADMIN_TWO_TIER_DIALOG_REMEMBER"));

		rerequest = new JButton(Language.DEFLANG.getString("REREQUEST"));

		field.setHorizontalAlignment(SwingConstants.LEFT);

		GbPanel panel = new GbPanel();
		int Y = 0;
		panel.add(desc, 0, Y++, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(30, 20, 10, 20));
		panel.add(field, 0, Y, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(10, 20, 10, 0));
		panel.add(rerequest, 1, Y++, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 0, 10, 20));
		rerequest.putClientProperty("segmented", "right");
		// Gives the button the field's preferred height so the two line up on their shared row.
		SwingUtil.setHeight(rerequest, field.getPreferredSize().height);
		if (allowRemember)
			panel.add(rememberBox.getRootComponent(), 0, Y++, 2, 1, 1, 0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 20));
		if (incorrectWarning)
			panel.add(warning, 0, Y++, 5, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
					new Insets(10, 20, 10, 20));
		field.addKeyListener(this);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add("Center", panel);
		getContentPane().add("South", initButtonsPanel());
	}

    /**
     * Runs after initUI has created rerequest, which it wires here along with the two buttons it
     * builds. Submit starts disabled because the field starts empty.
     */
    private Component initButtonsPanel() {
    	bdone = new JButton(Language.DEFLANG.getString("SUBMIT"), ImageLoader.getImageIcon("images/16/general/padlock.png"));
    	SHButtonUI.makeButtonBlue(bdone);
    	
        switchuser = new JButton(Language.get("SWITCH_USER"), ImageLoader.getImageIcon("images/16/people/user.png"));

        GbPanel buttonsPanel = new GbPanel(new Insets(2, 0, 2, 0));
        buttonsPanel.add(switchuser, 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        buttonsPanel.add(bdone, 1, 0, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
        buttonsPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 20, 20));
        
        bdone.addActionListener(this);
        rerequest.addActionListener(this);
        switchuser.addActionListener(this);
        bdone.setEnabled(false);


        return buttonsPanel;
    }

	/**
	 * Called on key release, so it sees the text after the key has taken effect.
	 */
	private void updateEnabled() {
		if (field.getText().length() > 0)
			bdone.setEnabled(true);
		else
			bdone.setEnabled(false);

	}

	// ------------------------------------------------------ Listening stuff.

	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		actionPerformed(o);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Enter submits only while Submit is enabled, so an empty field cannot be submitted from
		// the keyboard.
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			if (bdone.isEnabled())
				actionPerformed(bdone);
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
		}

	}

	/**
	 * Each branch sets all three outcome fields before hiding, so getCode never sees values left
	 * from an earlier choice. If the dialog is hidden without a button, the defaults stand: a null
	 * code, no remember and no user switch.
	 */
	private void actionPerformed(Object o) {

		if (o == bdone) {
			newUser = false;
			code = field.getText();
			// Read even when the remember row is hidden, because the checkbox is created in every
			// case.
			remember = rememberBox.getCheckBoxComponent().isSelected();
			setVisible(false);
		}

		else if (o == switchuser) {
			code = null;
			remember = false;
			newUser = true;
			setVisible(false);
		} else if (o == rerequest) {
			newUser = false;
			code = null;
			remember = false;
			setVisible(false);
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
		updateEnabled();
	}

	@Override
	public void keyTyped(KeyEvent e) {

	}

	/**
	 * Focuses the field and selects its text so the next typing replaces any earlier code.
	 */
	public void requestFocus(Object source) {
		if (source.equals(field)) {
			field.requestFocusInWindow();
			field.selectAll();
		}
	}

	/**
	 * Opens the dialog in all four combinations of the warning and remember flags, one after
	 * another, after loading translations for the labels.
	 */
	public static void main(String[] args) throws IOException {
		SimpleHelpLiquidLnfFrame frame = new SimpleHelpLiquidLnfFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(700, 500);
		frame.setVisible(true);
		Language.loadTranslations();

		TwoTierCodeEntryGlassDialog dialog = new TwoTierCodeEntryGlassDialog(frame, false, "someone@mail.example", true);
		dialog = new TwoTierCodeEntryGlassDialog(frame, true, "someone@mail.example", true);
		dialog = new TwoTierCodeEntryGlassDialog(frame, true, "someone@mail.example", false);
		dialog = new TwoTierCodeEntryGlassDialog(frame, false, "someone@mail.example", false);

	}

	public static class SwitchUserException extends Exception {

	}

	/**
	 * Throws only for Switch User. Otherwise a null code means the user asked for a new code, and
	 * switchUser is always false in the returned response.
	 */
	public TechClientListener.TwoTierResponse getCode() throws SwitchUserException {
		if (newUser)
			throw new SwitchUserException();
		TechClientListener.TwoTierResponse response = new TechClientListener.TwoTierResponse();
		response.enteredCode = code;
		response.rememberMachine = remember;
		response.switchUser = newUser;
		return response;

	}
}
