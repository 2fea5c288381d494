/*
 * Customizes the Liquid look and feel by mapping most Swing UI delegate keys to classes in this
 * package, then layering its own component defaults on top of the parent's: button margins, text
 * borders and backgrounds, internal frame title fonts, selection colours and menu check icons. Key
 * bindings are installed by operating system. Some steps write private static fields of the Liquid
 * classes through reflection, and these failures are caught and printed or ignored so the look and
 * feel still loads. Fonts are derived from a JLabel default font that is read once and cached, and
 * file view icons are set in a separate call after installation.
 */
package utils.swing.customlaf;

import com.birosoft.liquid.LiquidButtonUI;
import com.birosoft.liquid.LiquidLookAndFeel;
import com.birosoft.liquid.LiquidMenuItemUI;
import com.birosoft.liquid.skin.Skin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.InsetsUIResource;

import utils.ostools.OS;
import utils.swing.IconLoader;
import utils.swing.icons.SystemIconUtil;
import utils.swing.seaglass.MacKeybindings;

/**
 * Customized extension of {@link LiquidLookAndFeel}
 */
@SuppressWarnings("serial")
public class SimpleHelpLiquidLnf extends LiquidLookAndFeel {
	/**
	 * Filled on the first getDefaultFont call; null means the font has not been read yet.
	 */
	private static Font DEFAULT_JLABEL_FONT = null;

	public static Font getDefaultFont() {
		if (DEFAULT_JLABEL_FONT == null) {
			// Takes the font that a fresh JLabel gets from the look and feel active at that
			// moment, so later look-and-feel changes do not refresh the cached value.
			DEFAULT_JLABEL_FONT = new JLabel().getFont();
			System.out.println("[SimpleHelpLiquidLnf] Default font is " + DEFAULT_JLABEL_FONT);
		}
		return DEFAULT_JLABEL_FONT;
	}

	public static Image createDisabledImage(Image image) {
		// Routes the image's pixels through IconLoader.LIGHT_GRAY_FILTER, and the Toolkit builds
		// the greyed image from that producer.
		ImageProducer prod = new FilteredImageSource(image.getSource(), IconLoader.LIGHT_GRAY_FILTER);
		return Toolkit.getDefaultToolkit().createImage(prod);
	}

	@Override
	public Icon getDisabledIcon(JComponent component, Icon icon) {
		// Only ImageIcon can be greyed here; for any other Icon type null is returned, so no
		// disabled icon is produced.
		if (icon instanceof ImageIcon) {
			Image disabledImage = createDisabledImage(((ImageIcon) icon).getImage());
			return new ImageIcon(disabledImage);
		}
		return null;
	}

	@Override
	protected void initClassDefaults(UIDefaults table) {
		// Keeps this table in the inherited uiDefaults field, which initComponentDefaults later
		// passes to the key-binding installers, so this method must run first.
		this.uiDefaults = table;
		// The parent registers first so the puts below replace its entries. The values are class
		// names that Swing resolves when each component asks for its UI, and both menu item keys
		// map to SHMenuItemUI.
		super.initClassDefaults(table);

		table.put("PasswordFieldUI", "utils.swing.customlaf.SHPasswordFieldUI");
		table.put("TextFieldUI", "utils.swing.customlaf.SHTextFieldUI");
		table.put("TabbedPaneUI", "utils.swing.customlaf.SHTabbedPaneUI");
		table.put("ScrollBarUI", "utils.swing.customlaf.SHScrollBarUI");
		table.put("CheckBoxUI", "utils.swing.customlaf.SHCheckBoxUI");
		table.put("ButtonUI", "utils.swing.customlaf.SHButtonUI");
		table.put("CheckBoxMenuItemUI", "utils.swing.customlaf.SHMenuItemUI");
		table.put("ToggleButtonUI", "utils.swing.customlaf.SHToggleButtonUI");
		table.put("TableHeaderUI", "utils.swing.customlaf.SHTableHeaderUI");
		table.put("InternalFrameUI", "utils.swing.customlaf.SHInternalFrameUI");
		table.put("RadioButtonUI", "utils.swing.customlaf.SHRadioButtonUI");
		table.put("MenuBarUI", "utils.swing.customlaf.SHMenuBarUI");
		table.put("SplitPaneUI", "utils.swing.customlaf.SHSplitPaneUI");
		table.put("MenuItemUI", "utils.swing.customlaf.SHMenuItemUI");
		table.put("ComboBoxUI", "utils.swing.customlaf.SHComboBoxUI");
		table.put("SliderUI", "utils.swing.customlaf.SHSliderUI");
		table.put("SeparatorUI", "utils.swing.customlaf.SHSeparatorUI");
		table.put("ListUI", "utils.swing.customlaf.SHListUI");
		table.put("ScrollPaneUI", "utils.swing.customlaf.SHScrollPaneUI");
		table.put("FileChooserUI", "utils.swing.customlaf.SHFileChooserBasicUI");
	}

	/**
	 * Button margins
	 */
	private InsetsUIResource getButtonMargin() {
		// A new instance on each call means Button and ToggleButton do not share one mutable
		// Insets. Being a UIResource, it is replaced on updateUI, while a margin set by the
		// application is kept.
		return new InsetsUIResource(4, 12, 4, 12);
	}

	@Override
	protected void initComponentDefaults(UIDefaults table) {
		// Installed before super so it is in place while the parent's defaults are built.
		SHImageCache.installAsDefaultCache();
		try {
			// A parent failure is printed and skipped so the overrides below still apply, but
			// entries the parent had not yet set stay missing.
			super.initComponentDefaults(table);
		} catch (Exception e) {
			e.printStackTrace();
		}
		table.put("Button.margin", getButtonMargin());
		table.put("ToggleButton.margin", getButtonMargin());
		setMenuItemImages(table);

		if (OS.isWindows()) {
			// Uses the uiDefaults table stored by initClassDefaults rather than the parameter.
			// BasicLookAndFeel.getDefaults calls initClassDefaults before initComponentDefaults,
			// so the field is set by this point.
			installWindowsKeyBindings(uiDefaults);
		} else if (OS.isMacOS()) {
			MacKeybindings.installKeybindings(uiDefaults);
		} else {
			installLinuxKeyBindings(uiDefaults);
		}

		try {
			setToolbarFlattedButtons(false);
			setPanelTransparency(false);
			setStipples(false);
			setLiquidDecorations(false, "panther");
			// Both getters are called before the fields are read. The fields are static (they are
			// read and written with a null target), so copying skinToolbar into skinButton changes
			// the skin for every Liquid button, and any failure is only printed.
			LiquidButtonUI i = new LiquidButtonUI();
			try {// Make regular buttons share the toolbar skin.
				i.getSkinButton();
				i.getSkinToolbar();
				Class<?> c = Class.forName("com.birosoft.liquid.LiquidButtonUI");
				java.lang.reflect.Field toolbar = c.getDeclaredField("skinToolbar");
				java.lang.reflect.Field button = c.getDeclaredField("skinButton");
				toolbar.setAccessible(true);
				button.setAccessible(true);
				button.set(null, toolbar.get(null));
			} catch (Throwable t) {
				t.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		table.put("TextField.border", new SHTextFieldBorder());
		table.put("TextArea.border", BorderFactory.createEmptyBorder(1, 1, 1, 1));
		table.put("ScrollPane.border", new SHTextFieldBorder(new Insets(1, 1, 1, 1)));
		// Copies the resolved TextField background, so TextArea and PasswordField follow whatever
		// value the parent set.
		table.put("TextArea.background", table.get("TextField.background"));
		table.put("PasswordField.background", table.get("TextField.background"));
		table.put("TextField.disabledBackground", new ColorUIResource(new Color(250, 250, 250)));
		table.put("TextArea.disabledBackground", new ColorUIResource(new Color(250, 250, 250)));
		table.put("TextArea.font", table.get("TextField.font"));
		table.put("PasswordField.border", new SHTextFieldBorder());

		// Remove the focus border around the cell
		table.put("List.focusCellHighlightBorder", BorderFactory.createEmptyBorder(1, 1, 1, 1));
		table.put("Table.focusCellHighlightBorder", BorderFactory.createEmptyBorder(1, 1, 1, 1));

		table.put("InternalFrame.paletteTitleHeight", new Integer(18));
		table.put("InternalFrame.frameTitleHeight", new Integer(22));
		// Derived from the cached JLabel font, so only style and size change and the family stays
		// the same.
		table.put("InternalFrame.paletteTitleFont", getFont(Font.PLAIN, 12));
		table.put("InternalFrame.titleFont", getFont(Font.PLAIN, 13));
		table.put("InternalFrame.pantherTitleFont", getFont(Font.PLAIN, 13));

		// Set the selection colour.
		table.put("ComboBox.selectionBackground", SHStyle.SELECTION_BACKGROUND);
		table.put("Tree.selectionBackground", SHStyle.SELECTION_BACKGROUND);
		table.put("Table.selectionBackground", SHStyle.SELECTION_BACKGROUND);
		table.put("List.selectionBackground", SHStyle.SELECTION_BACKGROUND);
		table.put("Menu.selectionBackground", SHStyle.SELECTION_BACKGROUND);
		table.put("TextField.selectionBackground", SHStyle.SELECTION_BACKGROUND);
		table.put("TextArea.selectionBackground", SHStyle.SELECTION_BACKGROUND);

		// Set the mnemonic for the option pane buttons to 0.
		UIManager.put("OptionPane.yesButtonMnemonic", "0");
		UIManager.put("OptionPane.noButtonMnemonic", "0");
		UIManager.put("OptionPane.okButtonMnemonic", "0");
		UIManager.put("OptionPane.cancelButtonMnemonic", "0");

		table.put("Tree.editorBorder", BorderFactory.createEmptyBorder());
	}

	public void postInitUpdateIcons() {
		try {
			// If fetching any system icon fails, the error is printed and the icons already in
			// place are kept.
			UIManager.put("FileView.directoryIcon", SystemIconUtil.getDefaultFolderIcon());
			UIManager.put("FileView.fileIcon", SystemIconUtil.getDefaultFileIcon());
			UIManager.put("FileView.hardDriveIcon", SystemIconUtil.getDefaultDriveIcon());
		} catch (Throwable t) {
			System.out.println("[SimpleHelpLiquindLnf] Unable to set default file view icons.");
			t.printStackTrace();
		}
	}

	protected Font getFont(int type, int size) {
		return getDefaultFont().deriveFont(type, size);
	}

	/**
	 * Installs Windows keybindings through internal JDK classes, which may change
	 * over time.
	 */
	@SuppressWarnings("unchecked")
	private void installWindowsKeyBindings(UIDefaults uiDefaults) {
		try {
			// Any Throwable is swallowed, so when the class or method is unavailable the platform
			// bindings are not installed and the parent's bindings remain.
			Class clazz = Class.forName("sun.swing.plaf.WindowsKeybindings");
			Method method;
			method = clazz.getMethod("installKeybindings", new Class[] { UIDefaults.class });
			method.invoke(null, new Object[] { uiDefaults });
		} catch (Throwable e) {
		}
	}

	@SuppressWarnings("unchecked")
	private void installLinuxKeyBindings(UIDefaults uiDefaults) {
		try {
			// The GTK bindings are used for every operating system that is neither Windows nor Mac
			// OS, with the same silent fallback.
			Class clazz = Class.forName("sun.swing.plaf.GTKKeybindings");
			Method method;
			method = clazz.getMethod("installKeybindings", new Class[] { UIDefaults.class });
			method.invoke(null, new Object[] { uiDefaults });
		} catch (Throwable e) {
		}
	}

	public void setMenuItemImages(UIDefaults table) {
		table.put("CheckBoxMenuItem.checkIcon", loadIcon("images/menucheck.png", this));
		table.put("CheckBoxMenuItem.checkedIcon", loadIcon("images/menuchecked.png", this));
		table.put("RadioButtonMenuItem.checkIcon", loadIcon("images/menuradio.png", this));
		table.put("RadioButtonMenuItem.checkedIcon", loadIcon("images/menuradio_down.png", this));
		setMenuUI();
	}

	public void setMenuUI() {
		try {
			java.lang.reflect.Field tMenu = LiquidMenuItemUI.class.getDeclaredField("topSkin");
			tMenu.setAccessible(true);
			// Replaces the static topSkin shared by every LiquidMenuItemUI; on failure Liquid's
			// own skin stays.
			tMenu.set(null, new Skin("images/menu_top.png", 3, 4, 10, 4, 11));
		} catch (Throwable e) {
		}
	}

	/**
	 * Static pass-throughs that expose the parent's global flags without needing an instance.
	 */
	public static boolean areStipplesUsed() {
		return LiquidLookAndFeel.areStipplesUsed();
	}

	public static boolean getPanelTransparecy() {
		return LiquidLookAndFeel.panelTransparency;
	}

	public static boolean getToolbarButtonsFocusable() {
		return LiquidLookAndFeel.toolbarButtonsFocusable;
	}

}
