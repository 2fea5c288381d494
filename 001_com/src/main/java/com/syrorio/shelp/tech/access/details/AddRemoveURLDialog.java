/*
 * Glass dialog that asks for a URL to add and one to remove, where each field is optional but at
 * least one must be filled in. isValid gates the confirm button. dialogClosing copies both field
 * values into addURL and removeURL when the dialog closes, and callers read them through the
 * getters afterwards; until then both are null. main shows the dialog over a frame using a test
 * resource bundle.
 */
package com.syrorio.shelp.tech.access.details;

import com.syrorio.SafeResourceBundle;
import com.syrorio.shelp.common.Language;

import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.RootPaneContainer;

import utils.swing.cui.types.LabelField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;
import utils.swing.glassdialog.DialogClosingListener;
import utils.swing.glassdialog.OKCancelCUIGlassDialog;
import utils.swing.images.ImageLoader;

public class AddRemoveURLDialog extends OKCancelCUIGlassDialog implements DialogClosingListener {
	
	private TextField addField;
	private TextField removeField;
	
	private String addURL = null;
	private String removeURL = null;
	
	public AddRemoveURLDialog(RootPaneContainer rootPane) {
		// Modal-style glass dialog 450 by 180 pixels with the migrate icon; the title comes from
		// the default language bundle.
		super(rootPane, 450, 180, Language.DEFLANG.getString("MIGRATE_URL_TITLE"), true, ImageLoader.getImageIcon("images/48/computer/migrate.png"));
		LabelField addLabel = new LabelField(Language.get("MIGRATE_DIALOG_DESC"));
		addCUIField(addLabel);
		addField = new TextField(Language.get("MIGRATE_ADD"), this);
		addField.setRequired(false);
		// The dialog listens to keystrokes in both fields, as it also does for the remove field
		// below.
		addField.getComponent().addKeyListener(this);
		addField.setExampleValue(Language.get("OPTIONAL"));
		addCUIField(addField);
		
		removeField = new TextField(Language.get("MIGRATE_REMOVE"), this);
		removeField.setRequired(false);
		removeField.getComponent().addKeyListener(this);
		removeField.setExampleValue(Language.get("OPTIONAL") + " " + Language.get("EXAMPLE"));
		addCUIField(removeField);
		setButtons(new String[] {Language.get("SG_CONFIGURE_MIGRATE")}, new String[] {Language.get("CANCEL")});

		addDialogClosingListener(this);	
	}
	
	@Override
	protected boolean isValid(){
		// Both fields are optional, so the panel alone would accept two empty values; the length
		// check needs at least one, e.g. add "" and remove "x" is valid.
		if(panel.isValid() && (removeField.getTextFieldValue().length() >0 || addField.getTextFieldValue().length()>0))
			return true;
		return false;
	}
	
	public void dialogClosing(){	
		// Values are copied when the dialog closes so they remain readable through the getters
		// after the fields are gone.
		addURL = addField.getTextFieldValue();
		removeURL = removeField.getTextFieldValue();
	}
	
	public static void main(String[] args) throws IOException{
		SafeResourceBundle.loadTestBundle();
		JFrame frame = new SimpleHelpLiquidLnfFrame();
		frame.setSize(550, 330);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
		
		AddRemoveURLDialog ui = new AddRemoveURLDialog(frame);
		ui.showDialog();
	}

	/**
	 * Null until the dialog has closed, or whatever setAddURL last stored.
	 */
	public String getAddURL()
	{
		return addURL;
	}

	public void setAddURL(String addURL)
	{
		this.addURL = addURL;
	}

	public String getRemoveURL()
	{
		return removeURL;
	}

	public void setRemoveURL(String removeURL)
	{
		this.removeURL = removeURL;
	}

	
}
