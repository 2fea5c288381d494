package utils.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Sizing helpers for Swing components.
 */
public class SwingUtil {

	/** A plain text field whose sizes and border other components match. */
	public static final JTextField JTEXTFIELD_REF = new JTextField();

	/** Fixes the component's preferred and minimum width, keeping its preferred height. */
	public static void setWidth(JComponent component, int width) {
		Dimension preferred = component.getPreferredSize();
		component.setPreferredSize(new Dimension(width, preferred.height));
		component.setMinimumSize(new Dimension(width, component.getMinimumSize().height));
	}

	/** Fixes the component's preferred and minimum height, keeping its preferred width. */
	public static void setHeight(JComponent component, int height) {
		Dimension preferred = component.getPreferredSize();
		component.setPreferredSize(new Dimension(preferred.width, height));
		component.setMinimumSize(new Dimension(component.getMinimumSize().width, height));
	}

	public static void setSize(JComponent component, int width, int height) {
		setSize(component, new Dimension(width, height));
	}

	/** Sizes the component (callers read its height before layout) and fixes its preferred, minimum and maximum size. */
	public static void setSize(JComponent component, Dimension size) {
		component.setSize(size);
		component.setPreferredSize(size);
		component.setMinimumSize(size);
		component.setMaximumSize(size);
	}

	/** Gives every component the preferred width of the widest of them. */
	public static void setSizesToWidest(JComponent... components) {
		int widest = 0;
		for (JComponent c : components) {
			c.setPreferredSize(null);
			widest = Math.max(widest, c.getPreferredSize().width);
		}
		for (JComponent c : components)
			setWidth(c, widest);
	}

	public static void setSizesToWidest(List<? extends JComponent> components) {
		setSizesToWidest(components.toArray(new JComponent[0]));
	}

	/** The window or applet that holds the component, or the component itself when it is one. */
	public static RootPaneContainer getRootPaneContainer(Component component) {
		if (component instanceof RootPaneContainer)
			return (RootPaneContainer) component;
		Component c = component;
		while (c != null && !(c instanceof RootPaneContainer))
			c = c.getParent();
		if (c == null && component != null)
			c = SwingUtilities.getWindowAncestor(component);
		return (RootPaneContainer) c;
	}

	/** The screen that holds most of the component (its centre), or the default screen. */
	public static GraphicsDevice getGraphicsDeviceFor(Component component) {
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Rectangle bounds = component.getBounds();
		Point centre = new Point(bounds.width / 2, bounds.height / 2);
		SwingUtilities.convertPointToScreen(centre, component);
		int cx = centre.x, cy = centre.y;
		for (GraphicsDevice device : env.getScreenDevices()) {
			GraphicsConfiguration gc = device.getDefaultConfiguration();
			if (gc.getBounds().contains(cx, cy))
				return device;
		}
		return env.getDefaultScreenDevice();
	}

	/**
	 * A rounded button face with the text on it, drawn at twice the size it shows at (for
	 * RetinaImageIcon); hover draws the highlighted face.
	 */
	public static Image getButtonImage(String text, boolean hover) {
		Font font = JTEXTFIELD_REF.getFont().deriveFont(Font.BOLD, JTEXTFIELD_REF.getFont().getSize2D() * 2);
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		FontMetrics fm = probe.createGraphics().getFontMetrics(font);
		int w = fm.stringWidth(text) + 40 + 32, h = fm.getHeight() + 16;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(hover ? new Color(90, 150, 220) : new Color(235, 235, 235));
		g.fillRoundRect(0, 0, w - 1, h - 1, h / 2, h / 2);
		g.setColor(hover ? new Color(50, 100, 170) : new Color(170, 170, 170));
		g.drawRoundRect(0, 0, w - 1, h - 1, h / 2, h / 2);
		g.setFont(font);
		g.setColor(hover ? Color.WHITE : Color.DARK_GRAY);
		g.drawString(text, 20, (h - fm.getHeight()) / 2 + fm.getAscent());
		g.dispose();
		return img;
	}
}
