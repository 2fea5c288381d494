package utils.swing.customlaf;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

import com.birosoft.liquid.LiquidMenuItemUI;

/**
 * Menu item delegate for plain and check box menu items: a check box item takes the check box
 * item defaults (its check icon) and a plain one the menu item defaults.
 */
public class SHMenuItemUI extends LiquidMenuItemUI {

	private final boolean checkBox;

	public SHMenuItemUI(boolean checkBox) {
		this.checkBox = checkBox;
	}

	public static ComponentUI createUI(JComponent c) {
		return new SHMenuItemUI(c instanceof JCheckBoxMenuItem);
	}

	@Override
	protected String getPropertyPrefix() {
		return checkBox ? "CheckBoxMenuItem" : super.getPropertyPrefix();
	}
}
