package com.syrorio.shelp.tech;

import com.syrorio.shelp.common.Language;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;

import utils.swing.glassdialog.OKCancelGlassDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * Asks the technician for an administrator's credentials for the remote machine, or lets the
 * elevation be confirmed by whoever sits at the remote machine instead. The constructor returns
 * once the dialog is closed; after a cancel the user name is null and no remote prompt is asked
 * for.
 */
public class ElevationGlassDialog extends OKCancelGlassDialog {

	// Set in initContent, which the superclass constructor calls: no field initialisers here.
	private JTextField usernameField;
	private JPasswordField passwordField;
	private JCheckBox promptRemoteBox;

	private String username;
	private String password;
	private boolean promptRemote;

	public ElevationGlassDialog(RootPaneContainer rootPane, String defaultUsername) {
		super(rootPane, 400, 240, Language.get("REQ_ELEVATION"), true,
				ImageLoader.getImageIcon("images/48/general/padlock.png"));
		usernameField.setText(defaultUsername);
		setFocusComponent(passwordField);
		showDialog();
		if (isOKResult()) {
			promptRemote = promptRemoteBox.isSelected();
			if (!promptRemote) {
				username = usernameField.getText();
				password = new String(passwordField.getPassword());
			}
		}
	}

	@Override
	protected void initContent(JPanel panel) {
		usernameField = new JTextField(16);
		passwordField = new JPasswordField(16);
		promptRemoteBox = new JCheckBox(Language.get("ELEVATION_PROMPT_REMOTE"));
		promptRemoteBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				usernameField.setEnabled(!promptRemoteBox.isSelected());
				passwordField.setEnabled(!promptRemoteBox.isSelected());
			}
		});
		passwordField.addKeyListener(this);

		GbPanel fields = new GbPanel(new Insets(3, 3, 3, 3));
		fields.add(new JLabel(Language.get("USERNAME")), 0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		fields.add(usernameField, 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		fields.add(new JLabel(Language.get("PASSWORD")), 0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		fields.add(passwordField, 1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		fields.add(promptRemoteBox, 0, 2, 2, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE);
		panel.setLayout(new java.awt.BorderLayout());
		panel.add(fields, java.awt.BorderLayout.CENTER);
	}

	@Override
	protected String getOKButtonText() {
		return Language.get("OK");
	}

	@Override
	protected String getCancelButtonText() {
		return Language.get("CANCEL");
	}

	/** The administrator's user name, or null when none was given. */
	public String getUName() {
		return username;
	}

	public String getPass() {
		return password;
	}

	/** True when the remote machine's user is to confirm the elevation. */
	public boolean mustPromptRemote() {
		return promptRemote;
	}
}
