/*
 * Shows a modal technician login dialog over a frame and collects a username, a password and, when
 * several groups are offered, a group, which the getters return once the constructor has finished.
 * The constructor builds the form first. It then reads credentials saved by an earlier login from
 * an encrypted properties file and picks the prefilled values and the starting focus. With
 * autoLogin and valid credentials it fills in the results without showing anything. Otherwise the
 * login button or Enter records the entries, writes them back to the file and hides the dialog,
 * which ends the modal wait.
 */
package com.syrorio.shelp.common.login;

import com.syrorio.SafeResourceBundle;
import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.blowfish.Blowfish;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.RootPaneContainer;

import jwrapper.jwutils.JWSystem;

import utils.string.Normaliser;
import utils.swing.JComboBoxFixer;
import utils.swing.SwingUtil;
import utils.swing.components.ScaledImageLabel;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;
import utils.swing.glassdialog.GlassDialog;
import utils.swing.images.ImageHelper;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * Acts as its own listener: action events from the login button and key releases from the two text
 * fields and the group box all come back here.
 */
public class TechUiLoginGlassDialog  extends GlassDialog  implements ActionListener, KeyListener {
	
	
	private TextField loginField;
	private TextField passwordField;
	/**
	 * Created only when more than one group is passed; it stays null otherwise, so every use
	 * checks for null first.
	 */
	private JComboBox groupsBox;

	private GbPanel panel = new GbPanel();
	private GbPanel buttons = new GbPanel();

	private JButton bok;
	private JCheckBox rememberMeBox;
	/**
	 * Supplied by the caller and possibly null; initFocus replaces it when null and fills in its
	 * username when that is missing.
	 */
	private TechCredentials defaultCredentials;
	/**
	 * Padding in pixels for borders and insets; the title and login field use half of it as their
	 * top inset.
	 */
	private int buffer = 20;
	/**
	 * Set by initFocus from the settings file; null when the file is absent or cannot be read.
	 */
	private TechCredentials loadedCredentials;
	private boolean failedPreviousLogin;

	@Override
	public boolean showDecoration() {
		return false;
	}


	/**
	 * Manual demo that opens four dialogs one after another, each blocking until closed, then
	 * prints the results: a preset username with Group B selected, a failed previous login, a
	 * single group with no combo box, and a single group with the error label.
	 */
	public static void main(String args[]) throws IOException, InterruptedException {
		SafeResourceBundle.loadTestBundle();

		JFrame frame = new SimpleHelpLiquidLnfFrame();
		frame.setSize(500, 500);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);

		TechCredentials creds = new TechCredentials();
		creds.username = OemBranding.OEM_ADMIN_USERNAME;
		creds.group = "Group B";
		TechUiLoginGlassDialog dialog = new TechUiLoginGlassDialog(frame, creds, new String[]{"Group A", "Group B", "Group C"}, false, false);
		System.out.println(dialog.slogin);
		System.out.println(dialog.spass);
		System.out.println(dialog.group);

		dialog = new TechUiLoginGlassDialog(frame, null, new String[]{"Group A", "Group B", "Group C"}, false, true);
		System.out.println(dialog.slogin);
		System.out.println(dialog.spass);
		System.out.println(dialog.group);

		dialog = new TechUiLoginGlassDialog(frame, null, new String[]{"Group A"}, false, false);
		System.out.println(dialog.slogin);
		System.out.println(dialog.spass);
		System.out.println(dialog.group);
		dialog = new TechUiLoginGlassDialog(frame, null, new String[]{"Group A"}, false, true);
		System.out.println(dialog.slogin);
		System.out.println(dialog.spass);
		System.out.println(dialog.group);


	}


	/**
	 * initUI must run before initFocus, because initFocus fills the fields and sets the focus;
	 * initFocus must run before the auto-login check, because it loads loadedCredentials.
	 */
	public TechUiLoginGlassDialog(RootPaneContainer frame, TechCredentials defaultCredentials, String[] groups, boolean autoLogin, boolean failedPreviousLogin) {
		// The height comes from a static helper because nothing may run before the super call; the
		// width is fixed at 300.
		super(frame, 300, getHeight(groups, failedPreviousLogin), true, true, false);
		this.defaultCredentials = defaultCredentials;
		this.failedPreviousLogin = failedPreviousLogin;
		setModal(true);
		initUI(groups);
		initFocus(); // loads credentials from file and sets defaults if given

		// Caller-supplied credentials win over saved ones. The defaults may already hold a
		// username and group copied from the file by initFocus.
		if (defaultCredentials != null && defaultCredentials.isValid() && autoLogin) {
			spass = defaultCredentials.password;
			slogin = defaultCredentials.username;
			group = defaultCredentials.group;
			// Entering the OEM admin username always yields an empty login, the same rule
			// actionPerformed applies.
			if (slogin.trim().equalsIgnoreCase(OemBranding.OEM_ADMIN_USERNAME)) {
				slogin = "";
			}
			System.out.println("[TechUiLoginDialog] Auto logging in...");
		} else if (loadedCredentials != null && loadedCredentials.isValid() && autoLogin) {
			spass = loadedCredentials.password;
			slogin = loadedCredentials.username;
			group = loadedCredentials.group;
			if (slogin.trim().equalsIgnoreCase(OemBranding.OEM_ADMIN_USERNAME)) {
				slogin = "";
			}
		} else {
			// Reached only without auto-login. updateEnabled runs first so the group box matches
			// the prefilled username; setVisible blocks here until actionPerformed hides the
			// dialog.
			src_rootPane.getContentPane().setBackground(SHStyle.APPLET_BACKGROUND);
			updateEnabled();
			setVisible(true);
		}

	}

	/**
	 * Sums the form's fixed parts with the logo height. Example: a 100 px logo, a failed login and
	 * three groups give 10 + 20 + 100 + 180 + 20 = 330. Without a logo the empty label adds 0.
	 */
	private static int getHeight(String[] groups, boolean failedPreviousLogin) {
		int extra = 10;
		if (failedPreviousLogin) {
			extra += 20;
		}
		JLabel titleImage = getScaledImageLabel(300, 300);
		extra += titleImage.getHeight();
		extra += 180;
		
		if (groups != null && groups.length > 1) {
			return 20 + extra;
		}
		return extra;
	}

	/**
	 * Fills the form from the defaults and moves focus to the first field still needing input.
	 */
	private void initFocus() {
		loadedCredentials = loadCredentialsFromDisk();
		if (defaultCredentials == null || defaultCredentials.username == null) {
			if (defaultCredentials == null) {
				defaultCredentials = new TechCredentials();
			}
			// attempt to use language username default
			defaultCredentials.username = Language.get("DO_NOT_TRANSLATE_DEFAULT_USERNAME");
			// A lookup that returns the key itself is treated as having no translation.
			if (defaultCredentials.username == null || defaultCredentials.username.equals("DO_NOT_TRANSLATE_DEFAULT_USERNAME")) {
				// no language default, fall back to the OEM admin username
				defaultCredentials.username = OemBranding.OEM_ADMIN_USERNAME;
			}
			// "IGNORE" leaves the field empty. Otherwise a saved username and group replace the
			// language or OEM default, but only when the caller gave no username.
			if (defaultCredentials.username.equals("IGNORE")) {
				defaultCredentials.username = "";
			} else if (loadedCredentials != null) {
				defaultCredentials.username = loadedCredentials.username;
				defaultCredentials.group = loadedCredentials.group;
			}
		}
		
		loginField.setExampleValue(Language.get("SERVER_USERNAME"));
		passwordField.setExampleValue(Language.get("SERVER_PASSWORD"));
		
		loginField.setDefaultValue(defaultCredentials.username);
		
		if (defaultCredentials.hasPassword()) {
			passwordField.setDefaultValue(defaultCredentials.password);
		}
		if (defaultCredentials.hasGroup() && groupsBox != null) {
			groupsBox.setSelectedItem(defaultCredentials.group);
		}
				
		// Focus order: the username if empty, then the password if empty, otherwise the login
		// button.
		if (!defaultCredentials.hasUsername()) {
			setFocusComponent(loginField.getComponent());
		} else if (!defaultCredentials.hasPassword()) {
			setFocusComponent(passwordField.getComponent());
		} else {
			setFocusComponent(bok);
		}
	}
	
	/**
	 * Reads the whole file, decrypts it with the same Blowfish key string that
	 * saveCredentialsToDisk uses, and parses it as properties. Keys missing from the file become
	 * null fields. Any failure is printed and gives null.
	 */
	private static TechCredentials loadCredentialsFromDisk() {
		try {
			File file = TECH_SETTINGS_FILE;
			if (!file.exists()) {
				return null;
			}
			BufferedInputStream bin = new BufferedInputStream(new FileInputStream(file));
			byte[] encryptedData = StreamUtils.readAll(bin);
			Blowfish bfish = new Blowfish();
			bfish.init("ljis$5$GSEF(TYKyrthkjirtg09345jkfEJHRgisergSV5ItW$%0vwt'4&$^&%AdaF@l2i2@EFSwKJKUIWNRIb44"); // DO NOT CHANGE KEY!
			byte[] decrypted = bfish.decryptSecure(encryptedData,  0, false);
			ByteArrayInputStream bis = new ByteArrayInputStream(decrypted);
			Properties p = new Properties();
			p.load(bis);
			TechCredentials c = new TechCredentials();
			c.username = p.getProperty(TECH_USERNAME);
			c.password = p.getProperty(TECH_PASSWORD);
			c.group = p.getProperty(TECH_GROUP);
			System.out.println("[TechUiLoginGlassDialog] Loaded existing user credentials for " + c.username + " in group " + c.group);
			return c;
		} catch (Throwable t) {
			System.out.println("[TechUiLoginGlassDialog] Could not load technician username.");
			t.printStackTrace();
			return null;
		}
	}
	/**
	 * Deletes the settings file, so the next dialog finds no saved credentials; a failed delete is
	 * not reported.
	 */
	public static void forgetCredentials() {
		File file = TECH_SETTINGS_FILE;
		if (file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * Each save overwrites the whole file. A null argument leaves its key out, so saving without a
	 * password removes any stored one. Errors are printed and swallowed.
	 */
	private static void saveCredentialsToDisk(String username, String password, String group) {
		try {
			Properties p = new Properties();
			if (username != null) {
				p.setProperty(TECH_USERNAME, username);
			}
			if (password != null) {
				p.setProperty(TECH_PASSWORD, password);
			}
			if (group != null) {
				p.setProperty(TECH_GROUP, group);
			}
			
			ByteArrayOutputStream byout = new ByteArrayOutputStream();
			p.store(byout, "");
			byte[] decrypted = byout.toByteArray();
			Blowfish bfish = new Blowfish();
			bfish.init("ljis$5$GSEF(TYKyrthkjirtg09345jkfEJHRgisergSV5ItW$%0vwt'4&$^&%AdaF@l2i2@EFSwKJKUIWNRIb44"); // DO NOT CHANGE KEY!
			byte[] encrypted = bfish.encryptSecure(decrypted,  0, decrypted.length, false);
			File file = TECH_SETTINGS_FILE;
			BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(file));
			bout.write(encrypted);
			bout.close();
		} catch (Throwable t) {
			System.out.println("[TechUiLoginGlassDialog] Could not save technician username.");
			t.printStackTrace();
		}
	}
	
	/**
	 * Shrinks the logo size in place to fit within the given box; without a branding logo it
	 * returns an empty label.
	 */
	private static JLabel getScaledImageLabel(int maxWidth, int maxHeight) {
		ImageIcon logo = ClientBranding.get().getFullLogo(true);
		if (logo == null) {
			return new JLabel();
		}
		Dimension d = new Dimension(logo.getIconWidth(), logo.getIconHeight());
		ImageHelper.scaleDimensionToFitInside(d, maxWidth, maxHeight);
		JLabel titleImage = new ScaledImageLabel(logo);
		SwingUtil.setSize(titleImage, d);
		return titleImage;
	}

	/**
	 * Builds a single-column grid: logo, optional error label, login, password, optional group
	 * box, remember-me box and the button row. Y counts the rows.
	 */
	private void initUI(String[] groups) {
		JLabel titleImage = getScaledImageLabel(300, 300);

		loginField = new TextField(null, null);
		passwordField = new TextField(null, null, 7);
		rememberMeBox = new JCheckBox(Language.get("KEEP_LOGGED_IN"));
		loginField.getComponent().addKeyListener(this);     //adding a keyListener
		passwordField.getComponent().addKeyListener(this);  //   with two text boxes
		bok = new JButton(Language.get("LOGIN"), ImageLoader.getImageIcon("images/16/general/go.png"));
		bok.putClientProperty("color", "blue");
		
		// More than one group shows a combo box starting on the first group. Exactly one group is
		// preset with no box. Null or no groups leave group null.
		if (groups != null && groups.length > 1) {
			groupsBox = new JComboBox(groups);
			groupsBox.setSelectedIndex(0);
			Dimension dim = groupsBox.getPreferredSize();
			// Matches the combo box height to the text field, plus 2.
			dim.height = loginField.getComponent().getPreferredSize().height + 2;
			groupsBox.setPreferredSize(dim);
			groupsBox.addKeyListener(this);
			JComboBoxFixer.fix(groupsBox);
		} else if (groups != null && groups.length == 1) {
			this.group = groups[0];
		}
		
		buttons.setBorder(BorderFactory.createEmptyBorder(0, buffer, buffer, buffer));
		int X = 0;
		buttons.add(bok, X++, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		bok.addActionListener(this);
		
		int Y = 0;
		panel.add(titleImage, 0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(buffer/2, buffer, 0, buffer));
		
		if (failedPreviousLogin) {
			JLabel errorLabel = new JLabel(Language.get("QUEUE_PASSWORD_INCORRECT_TITLE"));
			errorLabel.setHorizontalAlignment(JLabel.CENTER);
			errorLabel.setForeground(SHStyle.ERROR_TEXT_COLOR);
			panel.add(errorLabel, 0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, buffer, 5, buffer));
		}
		

		panel.add(loginField.getComponent(), 0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(buffer/2, buffer, 10, buffer));
		// Leaves a wider gap below the password field when the group box follows.
		panel.add(passwordField.getComponent(),   0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, buffer, groupsBox != null ? 10 : 5, buffer));
		if (groupsBox != null) {
			panel.add (groupsBox,        0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, buffer, 5, buffer));
		}
		panel.add (rememberMeBox,    0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, buffer, 0, buffer));
		panel.add (buttons,       0, Y++, 1, 1, 1, 0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL);
		
        

		getContentPane().add(panel);
		setTitle(ClientBranding.get().getApplicationName(false) + " " + Language.get("SERVER_LOGIN"));
	}
	
	public String getPass() {
		return spass;
	}
	
	public String getUName() {
		return slogin;
	}
	
	public String getGroup() {
		return group;
	}
	
	/**
	 * Results read by the getters and by main. They stay null if the dialog is hidden without the
	 * login button.
	 */
	String spass=null;
	String slogin=null;
	String group=null;
	
	private static final String TECH_USERNAME = "TECH_USERNAME";
	private static final String TECH_PASSWORD = "TECH_PASSWORD";
	private static final String TECH_GROUP = "TECH_GROUP";
	
	/**
	 * The static block swaps this name for one containing the normalised update URL, so each
	 * update URL has its own settings file.
	 */
	private static File TECH_SETTINGS_FILE = new File(JWSystem.getAllAppVersionsSharedFolder(), "technician.settings");
	static {
		TECH_SETTINGS_FILE = new File(JWSystem.getAllAppVersionsSharedFolder(), "technician." + Normaliser.safeWithoutNormalising(JWSystem.getUpdateURL()) + ".settings");
	}
	
	/**
	 * Passes the event source on, so keyReleased can trigger the same path with the button.
	 */
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		actionPerformed(o);
	}
	
	@SuppressWarnings("deprecation")
	public void actionPerformed(Object o) {

		if (o == bok) {
			spass = passwordField.getTextFieldValue();
			if (loginField.getTextFieldValue().trim().equalsIgnoreCase(OemBranding.OEM_ADMIN_USERNAME)) {
				slogin = "";
			} else {
				slogin = loginField.getTextFieldValue();
			}
			if (groupsBox != null) {
				// Never null here, because initUI selects index 0 when creating the box.
				group = groupsBox.getSelectedItem().toString();
			}
			if (rememberMeBox.isSelected()) {
				saveCredentialsToDisk(loginField.getTextFieldValue().trim(), spass, group); 
			} else {
				saveCredentialsToDisk(loginField.getTextFieldValue().trim(), null, group);
			}
			
		}

		// Hiding ends the modal block in the constructor, which then returns.
		setVisible(false);
	}

	/**
	 * Enter in any listened component submits as if the button was clicked; other keys in the
	 * login field recheck whether the group box is enabled.
	 */
	public void keyReleased (KeyEvent e) {
		if (e.getKeyCode () == KeyEvent.VK_ENTER) {
			this.actionPerformed (bok); // hit "enter" button
		} else if (e.getSource() == this.loginField.getComponent()) {
			updateEnabled();
		}
	}
  
	/**
	 * Disables the group box while the trimmed login matches the OEM admin username, ignoring
	 * case, and enables it otherwise.
	 */
	private void updateEnabled() {
		if (groupsBox != null && loginField != null) {
			if (loginField.getTextFieldValue().trim().equalsIgnoreCase(OemBranding.OEM_ADMIN_USERNAME)) {
				groupsBox.setEnabled(false);
			} else {
				groupsBox.setEnabled(true);
			}
		}
	}


	/**
	 * Required by KeyListener; only key releases are handled.
	 */
	public void keyPressed(KeyEvent e) {
		// do nothing
	}


	public void keyTyped(KeyEvent e) {
		// do nothing
	}
}
