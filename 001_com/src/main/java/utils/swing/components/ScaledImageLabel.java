package utils.swing.components;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * A label that draws its image scaled to the label's size, keeping the aspect, centred.
 */
public class ScaledImageLabel extends JLabel {

	private final ImageIcon image;

	public ScaledImageLabel(ImageIcon image) {
		this.image = image;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		int iw = image.getIconWidth(), ih = image.getIconHeight();
		if (iw <= 0 || ih <= 0)
			return;
		double scale = Math.min(getWidth() / (double) iw, getHeight() / (double) ih);
		int w = (int) (iw * scale), h = (int) (ih * scale);
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(image.getImage(), (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, this);
		g2.dispose();
	}
}
