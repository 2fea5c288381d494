package utils.swing.images;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RGBImageFilter;

import javax.swing.ImageIcon;

/**
 * Scaling, conversion and filtering of images.
 */
public class ImageHelper {

	/** Shrinks d in place, keeping its aspect, so that it fits inside maxWidth x maxHeight. */
	public static void scaleDimensionToFitInside(Dimension d, int maxWidth, int maxHeight) {
		if (d.width <= 0 || d.height <= 0)
			return;
		double scale = Math.min(1.0, Math.min(maxWidth / (double) d.width, maxHeight / (double) d.height));
		d.width = Math.max(1, (int) Math.round(d.width * scale));
		d.height = Math.max(1, (int) Math.round(d.height * scale));
	}

	public static BufferedImage scaleDownToFitInside(BufferedImage img, int maxWidth, int maxHeight) {
		return scaleDownToFitInside(img, maxWidth, maxHeight, true);
	}

	/** A copy of img no larger than maxWidth x maxHeight, keeping its aspect; img itself if it fits. */
	public static BufferedImage scaleDownToFitInside(BufferedImage img, int maxWidth, int maxHeight, boolean highQuality) {
		Dimension d = new Dimension(img.getWidth(), img.getHeight());
		scaleDimensionToFitInside(d, maxWidth, maxHeight);
		if (d.width == img.getWidth() && d.height == img.getHeight())
			return img;
		BufferedImage out = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, highQuality
				? RenderingHints.VALUE_INTERPOLATION_BICUBIC : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, d.width, d.height, null);
		g.dispose();
		return out;
	}

	public static BufferedImage toBufferedImageARGB(Image img) {
		return toBufferedImageType(img, BufferedImage.TYPE_INT_ARGB);
	}

	/** img drawn into a new image of the given BufferedImage type (img itself when it is already that type). */
	public static BufferedImage toBufferedImageType(Image img, int type) {
		if (img instanceof BufferedImage && ((BufferedImage) img).getType() == type)
			return (BufferedImage) img;
		img = new ImageIcon(img).getImage(); // waits until loaded
		BufferedImage out = new BufferedImage(Math.max(1, img.getWidth(null)), Math.max(1, img.getHeight(null)), type);
		Graphics2D g = out.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return out;
	}

	/** Replaces each pixel of img inside area by what filter makes of it. */
	public static void applyReplacingFilter(BufferedImage img, Rectangle area, RGBImageFilter filter) {
		Rectangle r = area.intersection(new Rectangle(0, 0, img.getWidth(), img.getHeight()));
		for (int y = r.y; y < r.y + r.height; y++)
			for (int x = r.x; x < r.x + r.width; x++)
				img.setRGB(x, y, filter.filterRGB(x, y, img.getRGB(x, y)));
	}
}
