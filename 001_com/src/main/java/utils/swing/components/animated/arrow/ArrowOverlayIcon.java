package utils.swing.components.animated.arrow;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * An icon with the busy arrows turning over its centre (moved by the arrow offsets), on a small
 * disc in the drawer colour so they show on any icon.
 */
public class ArrowOverlayIcon extends ArrowAnimatedIcon {

	private final Icon base;
	private Color drawerColor;
	private int offsetX, offsetY;

	public ArrowOverlayIcon(Icon base) {
		this.base = base;
	}

	public void setDrawerColor(Color drawerColor) {
		this.drawerColor = drawerColor;
	}

	public void setArrowOffsets(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}

	@Override
	public int getIconWidth() {
		return base.getIconWidth();
	}

	@Override
	public int getIconHeight() {
		return base.getIconHeight();
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		base.paintIcon(c, g, x, y);
		int size = super.getIconWidth();
		int ax = x + (getIconWidth() - size) / 2 + offsetX, ay = y + (getIconHeight() - size) / 2 + offsetY;
		if (drawerColor != null) {
			g.setColor(drawerColor);
			((Graphics2D) g).fillOval(ax, ay, size, size);
		}
		super.paintIcon(c, g, ax, ay);
	}
}
