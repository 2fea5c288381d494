package utils.swing;

import javax.swing.JComboBox;
import javax.swing.JPopupMenu;

/**
 * Makes popups of combo boxes and popup menus heavyweight, so they show above heavyweight
 * components and glass panes instead of being hidden behind them.
 */
public class JComboBoxFixer {

	public static void fix(JComboBox<?> box) {
		box.setLightWeightPopupEnabled(false);
	}

	public static void fix(JPopupMenu menu) {
		menu.setLightWeightPopupEnabled(false);
	}
}
