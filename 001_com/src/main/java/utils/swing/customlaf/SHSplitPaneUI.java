package utils.swing.customlaf;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Split pane delegate: a flat divider with no border.
 */
public class SHSplitPaneUI extends BasicSplitPaneUI {

	public static ComponentUI createUI(JComponent c) {
		return new SHSplitPaneUI();
	}

	@Override
	public BasicSplitPaneDivider createDefaultDivider() {
		BasicSplitPaneDivider divider = super.createDefaultDivider();
		divider.setBorder(BorderFactory.createEmptyBorder());
		return divider;
	}
}
