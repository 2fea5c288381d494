package utils.swing.customlaf;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicScrollPaneUI;
import javax.swing.border.LineBorder;

/**
 * Scroll pane delegate: a thin line border in the look and feel's border colour.
 */
public class SHScrollPaneUI extends BasicScrollPaneUI {

	private static class Border extends LineBorder implements UIResource {
		Border() {
			super(SHStyle.BORDER_COLOR);
		}
	}

	public static ComponentUI createUI(JComponent c) {
		return new SHScrollPaneUI();
	}

	@Override
	protected void installDefaults(javax.swing.JScrollPane pane) {
		super.installDefaults(pane);
		if (pane.getBorder() == null || pane.getBorder() instanceof UIResource)
			pane.setBorder(new Border());
		if (pane.getViewportBorder() instanceof UIResource)
			pane.setViewportBorder(BorderFactory.createEmptyBorder());
	}
}
