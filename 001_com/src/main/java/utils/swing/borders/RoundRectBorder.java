package utils.swing.borders;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

/**
 * A line with rounded corners (arc radius), with padding inside it. Given a fill colour, the
 * corners outside the arc are filled with it so the box looks cut out of its background.
 */
public class RoundRectBorder extends AbstractBorder {

	private final Color color;
	private final int radius;
	private final int padding;
	private Color outside;
	private int width = 1;

	public RoundRectBorder(Color color, int radius, int padding) {
		this(color, radius, padding, null);
	}

	public RoundRectBorder(Color color, int radius, int padding, Color outside) {
		this.color = color;
		this.radius = radius;
		this.padding = padding;
		this.outside = outside;
	}

	/** The colour the corners outside the rounded line are filled with; null leaves them. */
	public void setFillColor(Color fill) {
		this.outside = fill;
	}

	/** The thickness of the line. */
	public void setWidth(int width) {
		this.width = width;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (outside != null) {
			g2.setColor(outside);
			java.awt.geom.Area corners = new java.awt.geom.Area(new java.awt.Rectangle(x, y, width, height));
			corners.subtract(new java.awt.geom.Area(new java.awt.geom.RoundRectangle2D.Float(x, y, width - 1, height - 1, radius * 2, radius * 2)));
			g2.fill(corners);
		}
		g2.setColor(color);
		g2.setStroke(new java.awt.BasicStroke(this.width));
		int half = this.width / 2;
		g2.drawRoundRect(x + half, y + half, width - 1 - 2 * half, height - 1 - 2 * half, radius * 2, radius * 2);
		g2.dispose();
	}

	@Override
	public Insets getBorderInsets(Component c) {
		int i = width + padding + radius / 2;
		return new Insets(i, i, i, i);
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		Insets i = getBorderInsets(c);
		insets.set(i.top, i.left, i.bottom, i.right);
		return insets;
	}
}
