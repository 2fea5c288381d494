package utils.swing.components;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * A panel that shows an image scaled down (never up) to fit it, keeping its aspect, centred. It asks
 * for the image's own size.
 */
public class FitImagePanel extends JPanel {

	private Image image;

	public FitImagePanel() {
		setOpaque(false);
	}

	public void setImage(Image image) {
		this.image = image;
		revalidate();
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet() || image == null)
			return super.getPreferredSize();
		return new Dimension(image.getWidth(null), image.getHeight(null));
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image == null || image.getWidth(null) <= 0)
			return;
		double scale = Math.min(1.0, Math.min(getWidth() / (double) image.getWidth(null), getHeight() / (double) image.getHeight(null)));
		int w = (int) (image.getWidth(null) * scale), h = (int) (image.getHeight(null) * scale);
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, this);
		g2.dispose();
	}
}
