package utils.swing.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * A one-pixel horizontal rule in the foreground colour that fades out towards both ends.
 */
public class FadedHorizontalLine extends JComponent {

	public FadedHorizontalLine() {
		setForeground(new Color(180, 180, 180));
	}

	@Override
	public Dimension getPreferredSize() {
		return isPreferredSizeSet() ? super.getPreferredSize() : new Dimension(10, 1);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		Color c = getForeground();
		Color clear = new Color(c.getRed(), c.getGreen(), c.getBlue(), 0);
		int w = getWidth(), y = getHeight() / 2;
		g2.setPaint(new GradientPaint(0, 0, clear, w / 2f, 0, c));
		g2.fillRect(0, y, w / 2, 1);
		g2.setPaint(new GradientPaint(w / 2f, 0, c, w, 0, clear));
		g2.fillRect(w / 2, y, w - w / 2, 1);
		g2.dispose();
	}
}
