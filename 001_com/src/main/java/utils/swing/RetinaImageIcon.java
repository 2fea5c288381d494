package utils.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;

/**
 * An icon for an image drawn at twice its showing size: it takes half the image's size and draws the
 * image scaled into it, so it stays sharp on high-density screens.
 */
public class RetinaImageIcon extends ImageIcon {

	public RetinaImageIcon(Image image) {
		super(image);
	}

	@Override
	public int getIconWidth() {
		return super.getIconWidth() / 2;
	}

	@Override
	public int getIconHeight() {
		return super.getIconHeight() / 2;
	}

	@Override
	public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(getImage(), x, y, getIconWidth(), getIconHeight(), getImageObserver() == null ? c : getImageObserver());
		g2.dispose();
	}
}
