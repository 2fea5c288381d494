package utils.swing.borders;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * A thin grey frame with a soft shadow down and to the right of it, drawn outside the given box.
 */
public class SimpleShadowBorder extends AbstractBorder {

	private static final int SHADOW = 3;

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		for (int i = SHADOW; i >= 1; i--) {
			g.setColor(new Color(0, 0, 0, 60 / i));
			g.fillRect(x + i, y + height + i - 1, width, 1);
			g.fillRect(x + width + i - 1, y + i, 1, height);
		}
		g.setColor(new Color(150, 150, 150));
		g.drawRect(x - 1, y - 1, width + 1, height + 1);
	}

	@Override
	public Insets getBorderInsets(Component c) {
		return new Insets(1, 1, 1 + SHADOW, 1 + SHADOW);
	}
}
