package utils.swing.customlaf;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicListUI;

/**
 * List delegate: rows selected in the look and feel's selection colours.
 */
public class SHListUI extends BasicListUI {

	public static ComponentUI createUI(JComponent c) {
		return new SHListUI();
	}

	@Override
	protected void installDefaults() {
		super.installDefaults();
		JList<?> l = list;
		if (l.getSelectionBackground() == null || l.getSelectionBackground() instanceof javax.swing.plaf.UIResource)
			l.setSelectionBackground(new javax.swing.plaf.ColorUIResource(SHStyle.TOOLBOX_ITEM_BACKGROUND_SELECTED));
		if (l.getSelectionForeground() == null || l.getSelectionForeground() instanceof javax.swing.plaf.UIResource)
			l.setSelectionForeground(new javax.swing.plaf.ColorUIResource(java.awt.Color.BLACK));
	}
}
