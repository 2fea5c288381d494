package utils.swing.images;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import utils.swing.IconLoader;

/**
 * Loads the application's images by their class-path name ("images/16/general/tick.png"), caching
 * each. A name that is not on the class path gives a plain grey square of the size the name's folder
 * implies, so windows still lay out.
 */
public class ImageLoader {

	private static final Map<String, ImageIcon> CACHE = new HashMap<>();

	public static synchronized ImageIcon getImageIcon(String name) {
		ImageIcon icon = CACHE.get(name);
		if (icon == null) {
			String path = name.startsWith("/") ? name.substring(1) : name;
			URL url = ImageLoader.class.getClassLoader().getResource(path);
			if (url != null)
				icon = new ImageIcon(url);
			if (icon == null || icon.getIconWidth() <= 0) {
				System.out.println("[ImageLoader] image not found " + name);
				icon = new ImageIcon(placeholder(sizeFor(name)));
			}
			CACHE.put(name, icon);
		}
		return icon;
	}

	public static Image getImage(String name) {
		return getImageIcon(name).getImage();
	}

	/** The image greyed as for a disabled control. */
	public static ImageIcon getImageIconDisabled(String name) {
		return new ImageIcon(Toolkit.getDefaultToolkit().createImage(
				new FilteredImageSource(getImage(name).getSource(), IconLoader.LIGHT_GRAY_FILTER)));
	}

	public static ImageIcon getImageIconLighter(String name) {
		return getImageIconLighter(name, false);
	}

	/** The image at reduced opacity; muchLighter fades it further. */
	public static ImageIcon getImageIconLighter(String name, boolean muchLighter) {
		Image src = getImage(name);
		BufferedImage out = new BufferedImage(src.getWidth(null), src.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, muchLighter ? 0.35f : 0.6f));
		g.drawImage(src, 0, 0, null);
		g.dispose();
		return new ImageIcon(out);
	}

	/** icon with overlay drawn over its top-right corner (atTop) or its bottom-right corner. */
	public static ImageIcon getOverlayedIcon(Icon icon, Icon overlay, boolean atTop) {
		if (!atTop) return getOverlayedIcon(icon, overlay);
		int w = Math.max(icon.getIconWidth(), overlay.getIconWidth());
		int h = Math.max(icon.getIconHeight(), overlay.getIconHeight());
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		overlay.paintIcon(null, g, w - overlay.getIconWidth(), 0);
		g.dispose();
		return new ImageIcon(out);
	}

	/** icon with overlay drawn over its bottom-right corner. */
	public static ImageIcon getOverlayedIcon(Icon icon, Icon overlay) {
		int w = Math.max(icon.getIconWidth(), overlay.getIconWidth());
		int h = Math.max(icon.getIconHeight(), overlay.getIconHeight());
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		overlay.paintIcon(null, g, w - overlay.getIconWidth(), h - overlay.getIconHeight());
		g.dispose();
		return new ImageIcon(out);
	}

	private static int sizeFor(String name) {
		for (String part : name.split("/")) {
			if (part.matches("\\d+"))
				return Integer.parseInt(part);
		}
		return 16;
	}

	private static Image placeholder(int size) {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.GRAY);
		g.fillRect(1, 1, size - 2, size - 2);
		g.dispose();
		return img;
	}
}
