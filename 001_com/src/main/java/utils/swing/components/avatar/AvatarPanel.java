package utils.swing.components.avatar;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;

import javax.swing.JPanel;

/**
 * A fixed-size picture of a chat user: the avatar image scaled into a circle, or, without an image,
 * the name's first letter (or a plain head-and-shoulders shape) on a disc in the given colour.
 */
public class AvatarPanel extends JPanel {

	private final Image avatar;
	private final String name;
	private final Color discColor;

	public AvatarPanel(int width, int height, Image avatar, String name, Color discColor) {
		this.avatar = avatar;
		this.name = name;
		this.discColor = discColor != null ? discColor : new Color(170, 180, 195);
		Dimension d = new Dimension(width, height);
		setPreferredSize(d);
		setMinimumSize(d);
		setMaximumSize(d);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		int s = Math.min(getWidth(), getHeight()) - 2, x = (getWidth() - s) / 2, y = (getHeight() - s) / 2;
		Ellipse2D circle = new Ellipse2D.Float(x, y, s, s);
		if (avatar != null) {
			g2.clip(circle);
			g2.drawImage(avatar, x, y, s, s, this);
		} else {
			g2.setColor(discColor);
			g2.fill(circle);
			g2.setColor(Color.WHITE);
			if (name != null && name.length() > 0) {
				g2.setFont(getFont().deriveFont(s * 0.5f));
				String initial = name.substring(0, 1).toUpperCase();
				int tw = g2.getFontMetrics().stringWidth(initial);
				g2.drawString(initial, x + (s - tw) / 2, y + (s + g2.getFontMetrics().getAscent()) / 2 - 2);
			} else {
				g2.clip(circle);
				g2.fillOval(x + s * 3 / 10, y + s / 6, s * 2 / 5, s * 2 / 5);
				g2.fillOval(x + s / 6, y + s * 3 / 5, s * 2 / 3, s * 2 / 3);
			}
		}
		g2.dispose();
	}
}
