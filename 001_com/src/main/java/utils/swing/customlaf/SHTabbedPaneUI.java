package utils.swing.customlaf;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Tabbed pane delegate: flat tabs, the selected one light and the others in the darker tab colour,
 * outlined in the border colour.
 */
public class SHTabbedPaneUI extends BasicTabbedPaneUI {

	public static ComponentUI createUI(JComponent c) {
		return new SHTabbedPaneUI();
	}

	@Override
	protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
		g.setColor(isSelected ? SHStyle.SIMPLE_TAB_BACKGROUND_LIGHT : SHStyle.SIMPLE_TAB_BACKGROUND_DARK);
		g.fillRect(x, y, w, h);
	}

	@Override
	protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
		g.setColor(SHStyle.BORDER_COLOR);
		g.drawRect(x, y, w - 1, h - 1);
	}

	@Override
	protected void paintFocusIndicator(Graphics g, int tabPlacement, java.awt.Rectangle[] rects, int tabIndex,
			java.awt.Rectangle iconRect, java.awt.Rectangle textRect, boolean isSelected) {
	}
}
