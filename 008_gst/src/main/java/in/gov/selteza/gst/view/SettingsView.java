/*
 * Builds a Swing window for choosing the token driver library and the See What You Sign option,
 * and saves both into SignerConfiguration. The constructor loads driver entries from
 * DriverConfiguration into four parallel arrays that share one index. init then builds the frame,
 * whose combo items are driver ids that the item listener uses as indexes into those arrays.
 * Picking an entry fills the path field, id 0 lets the user browse for a custom library, and Save
 * writes the path and flag back.
 */
package in.gov.selteza.gst.view;

import in.gov.selteza.gst.SignerDaemon;
import in.gov.selteza.gst.config.DriverConfiguration;
import in.gov.selteza.gst.exception.SignerConfigurationException;
import in.gov.selteza.gst.util.SignerConfiguration;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.MetalComboBoxUI;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

public class SettingsView {

	private static final Logger logger = LogManager.getLogger(SettingsView.class);
	/**
	 * Platform default alert sound, read from a desktop property; it is null where the property is
	 * absent, so each use checks for null first.
	 */
	final Runnable SOUND = (Runnable) Toolkit.getDefaultToolkit().getDesktopProperty("win.sound.default");
	private JFrame mainFrame;	
	private JLabel headerLabel;
	private JLabel comboLabel;
	private JTextField textField;
	private JButton fileButton;
	private JButton saveButton;
	private JComboBox driverListCombo;
	/**
	 * Entries loaded from DriverConfiguration; the four arrays below are filled from them in the
	 * same order, so index i in each refers to entry i.
	 */
	private List<JSONObject> driverConfigs;
	private ImageIcon[] images;
	private String[] driverNames;
	private String[] driverFile;
	private Integer[] driverIds;

	public SettingsView() {  
		try {
			SignerConfiguration config = SignerConfiguration.getInstance();
			try {
				DriverConfiguration.init();
				DriverConfiguration.getAllDrivers();
				driverConfigs = DriverConfiguration.getAllDrivers();
				driverNames = new String[driverConfigs.size()];
				driverFile = new String[driverConfigs.size()];
				images =new  ImageIcon[driverConfigs.size()];
				driverIds = new Integer[driverConfigs.size()];
				int i = 0;
				// Each entry supplies an integer id, a display name, a driver path and an image
				// name; the image gets the name as its description.
				for(JSONObject jsonObject :driverConfigs) {
					driverIds[i] = jsonObject.getInt("id");
					driverNames[i] = (String) jsonObject.get("name");
					driverFile[i] = (String) jsonObject.get("driver");
					images[i]= createImageIcon((String) jsonObject.get("image"));
					if(images[i] != null) {
						images[i].setDescription((String) jsonObject.get("name"));
					}
					i++;
				}
			} catch (Exception ex) {
				logger.error(ex);
				return;
			}
			init(config);
		} catch (SignerConfigurationException e) {
			logger.error("Error occurred while creating settings view");
		}		 
	}

	private void init(SignerConfiguration config) {
		// These UIManager keys are global, so every combo box created afterwards in this JVM also
		// gets a white selection background with black text.
		UIManager.put("ComboBox.selectionBackground", new ColorUIResource(Color.WHITE)); 
		UIManager.put("ComboBox.selectionForeground", new ColorUIResource(Color.BLACK));  
		final JFileChooser fileDialog = new JFileChooser();
		FileNameExtensionFilter filter = new FileNameExtensionFilter("*.dll/*.so File", "dll" , "so");
		fileDialog.setFileFilter(filter);
		// The saved library path preselects the file chooser, fills the text field and decides the
		// initial combo entry further down.
		String configFileLocation = config.getLibrary();
		if(!StringUtils.isBlank(configFileLocation)) {
			fileDialog.setSelectedFile(new File(configFileLocation));
		}
		mainFrame = new JFrame("NICDSign Settings"); 
		mainFrame.setSize(400, 220);
		mainFrame.setIconImage(Toolkit.getDefaultToolkit().getImage(SignerDaemon.class.getResource("/logo.png")));
		mainFrame.setResizable(false);
		mainFrame.setLocationRelativeTo(null);
		mainFrame.setLayout(new FlowLayout()); 

		// Closing only hides the frame, so it can be shown again through getMainFrame without
		// rebuilding.
		mainFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent windowEvent){
				mainFrame.setVisible(false);
			}        
		});
		comboLabel = new JLabel("Select DSC token",SwingConstants.LEFT);
		JPanel statusPanel = new JPanel();
		JLabel statusLabel = new JLabel("<html><body><span>If DSC token is not listed below,<br>Select Custom and provide path to the driver</span></body></html>");
		statusPanel.add(statusLabel);
		statusPanel.setBorder(new TitledBorder(new TitledBorder(new LineBorder(Color.black, 1),null)));
		statusPanel.setPreferredSize(new Dimension(mainFrame.getWidth() - 30, 40));
		statusPanel.setLayout(new BoxLayout(statusPanel,BoxLayout.X_AXIS));
		statusLabel.setForeground(Color.BLUE);
		statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
		statusPanel.add(statusLabel);
		
		// Items are driver ids, not names; ComboBoxRenderer gets the images and names to draw each
		// item. On macOS the Metal look is forced and rows are 55 pixels tall instead of 60.
		driverListCombo = new JComboBox<>(driverIds);
		ComboBoxRenderer renderer = null;
		if(SystemUtils.IS_OS_MAC ) {
			driverListCombo.setUI(new MetalComboBoxUI());
			renderer = new ComboBoxRenderer(images, driverNames); 
			renderer.setPreferredSize(new Dimension(240, 55));
		}else {
		    renderer = new ComboBoxRenderer(images, driverNames); 
			renderer.setPreferredSize(new Dimension(240,60));
		}
		
		driverListCombo.setRenderer(renderer);
		driverListCombo.setMaximumRowCount(3);
		driverListCombo.setToolTipText("If your DSC token is not listed,\n select custom & provide the path to the driver");
		driverListCombo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent event) {
				if (event.getStateChange() == ItemEvent.SELECTED) {
					Object item = event.getItem();
					// Item ids double as indexes into the driver arrays; id 0 is the custom driver
					if((int)item != 0) {
						// A listed driver shows its fixed path and hides the browse button; on
						// macOS the field is also locked.
						fileButton.setVisible(false);
						textField.setText(driverFile[(int)item]);
						if(SystemUtils.IS_OS_MAC) {
							textField.setEditable(false);
						}
					}else {
						fileButton.setVisible(true);
						String driver = driverFile[(int)item];
						// The custom entry's driver value is compared with the text null; only
						// then is the field cleared, otherwise the previous path stays.
						if(driver.equalsIgnoreCase("null")) {
							textField.setText("");
							if(SystemUtils.IS_OS_MAC) {
								textField.setEditable(true);
							}
						}
					}					
					 logger.info(item + " " + driverNames[(int)item] + " " + driverFile[(int)item]);
				}
			}
		});
		
		headerLabel = new JLabel("Token Driver",SwingConstants.LEFT); 
		textField = new JTextField();
		textField.setColumns(20); 
		// Read-only by default on every platform, so outside macOS a custom path can only be
		// entered through the file chooser.
		textField.setEditable(false);
		
		if(!StringUtils.isBlank(configFileLocation)) {
			textField.setText(configFileLocation);
		}else {
			textField.setText("");
		}
		fileButton = new JButton();
		fileButton.setIcon(UIManager.getIcon("FileView.directoryIcon"));
		fileButton.addActionListener((e)->{
			int returnVal = fileDialog.showOpenDialog(mainFrame);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				final File file = fileDialog.getSelectedFile();
				textField.setText(file.getAbsoluteFile().toString());
			}
		});
		// The check box starts ticked only when the SWYS property equals true, ignoring case.
		String swys = config.getProperty("SWYS");
		JCheckBox checkBox = new JCheckBox("See What You Sign Feature",swys.equalsIgnoreCase("true"));
		
		saveButton = new JButton();
		saveButton.setText("Save");
		// An empty path shows an error and saves nothing; otherwise the path is made absolute, so
		// a relative entry resolves against the working directory, and the frame is hidden.
		saveButton.addActionListener((e)-> {
			if(textField.getText().equalsIgnoreCase("")) {
				if (SOUND != null) {
					SOUND.run();
				}
				final JDialog topDialog = new JDialog();
				topDialog.setAlwaysOnTop(true);
				JOptionPane.showMessageDialog(topDialog,
						"Choose a custom driver to save", "NICDSign Error", JOptionPane.ERROR_MESSAGE);
			}else {
			    config.setLibrary(new File(textField.getText()).getAbsoluteFile().toString());
			    config.setSwys(checkBox.isSelected());
			    mainFrame.setVisible(false);
			    if (SOUND != null) {
					SOUND.run();
				}
			    final JDialog topDialog = new JDialog();
				topDialog.setAlwaysOnTop(true);
				JOptionPane.showMessageDialog(topDialog,
						"NICDSign settings updated successfully.\nPlease remove & reconnect the USB token to reinitialize.", "NICDSign Info", JOptionPane.INFORMATION_MESSAGE);
			}
		});
		// Selecting an index can fire the item listener, so this must stay after textField and
		// fileButton exist; with no drivers the selection is skipped. Example: a saved path equal
		// to driverFile[2] selects position 2, and an unmatched path selects position 0.
		int comboIndex = getComboDriverIndex(configFileLocation);
		if (driverIds.length > 0)
			driverListCombo.setSelectedIndex(comboIndex);
		// FlowLayout places components left to right in the order they are added, so the string
		// arguments do not position them.
		mainFrame.add(statusPanel,"South");
		mainFrame.add(comboLabel,"West");
		mainFrame.add(driverListCombo,"First");
		mainFrame.add(headerLabel);
		mainFrame.add(textField);
		mainFrame.add(fileButton);
		mainFrame.add(checkBox);
		mainFrame.add(saveButton);
		mainFrame.setVisible(true);
	}

	public JFrame getMainFrame() {
		return mainFrame;
	}

	public JLabel getHeaderLabel() {
		return headerLabel;
	}

	public JTextField getTextField() {
		return textField;
	}

	public JButton getFileButton() {
		return fileButton;
	}

	public JButton getSaveButton() {
		return saveButton;
	}
	
	/**
	 * Looks for the image under /images/ on the classpath and falls back to /images/default.jpg
	 * when it is missing; either way the result is scaled to 150 by 60 pixels.
	 */
	protected static ImageIcon createImageIcon(String path) {
		System.out.println("path"+path);
	    java.net.URL imgURL = SettingsView.class.getResource("/images/"+path);
	    if (imgURL != null) {
	    	ImageIcon icon = new ImageIcon(imgURL);
			Image image = icon.getImage(); 
			return getScaledImage(image,150,60);	        
	    } else {
	    	imgURL = SettingsView.class.getResource("/images/default.jpg");
			ImageIcon icon = new ImageIcon(imgURL);
			Image image = icon.getImage(); 
			return getScaledImage(image, 150, 60);
	    }
	}

	/**
	 * Stretches the source to exactly w by h with bilinear interpolation onto a transparent ARGB
	 * canvas, ignoring aspect ratio; a 300 by 60 logo ends up half as wide.
	 */
	private static ImageIcon getScaledImage(Image srcImg, int w, int h){
	    BufferedImage resizedImg = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	    Graphics2D g2 = resizedImg.createGraphics();
	    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
	    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	    g2.drawImage(srcImg, 0, 0, w, h, null);
	    g2.dispose();
	    return new ImageIcon(resizedImg);
	}
	
	/**
	 * Returns the position of the first driver path equal to the given one, or 0 when none
	 * matches, including when driverFileName is null.
	 */
	private int getComboDriverIndex(String driverFileName) {
		int i=0;
		for(String driverFile : this.driverFile) {
			if(driverFile.equals(driverFileName)) {
				return i;
			}
			 i++;
		}	
		return 0;
	}
}
