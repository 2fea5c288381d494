package utils.swing.customlaf;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToggleButtonUI;

/**
 * Toggle button delegate: a flat rounded button face, darker while selected or pressed.
 */
public class SHToggleButtonUI extends BasicToggleButtonUI {

	public static ComponentUI createUI(JComponent c) {
		return new SHToggleButtonUI();
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		AbstractButton b = (AbstractButton) c;
		if (b.isContentAreaFilled()) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			boolean down = b.isSelected() || b.getModel().isPressed();
			g2.setColor(down ? new Color(205, 215, 230) : b.getModel().isRollover() ? new Color(248, 248, 248) : new Color(238, 238, 238));
			g2.fillRoundRect(0, 0, c.getWidth() - 1, c.getHeight() - 1, 8, 8);
			g2.setColor(down ? new Color(120, 140, 170) : new Color(180, 180, 180));
			g2.drawRoundRect(0, 0, c.getWidth() - 1, c.getHeight() - 1, 8, 8);
			g2.dispose();
		}
		super.paint(g, c);
	}

	@Override
	protected void paintButtonPressed(Graphics g, AbstractButton b) {
		// the face painted in paint() shows the pressed state
	}
}
