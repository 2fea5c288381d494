package utils.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

import utils.swing.borders.SimpleShadowBorder;

/**
 * Shows an image scaled to fit the panel (keeping its aspect), framed with a drop shadow. The mouse
 * over it draws a frame in the hover colour and, with hover zoom on, shows it slightly larger.
 * setWidth sets the width the panel asks for; its height follows the image's aspect.
 */
public class ScaledShadowImagePanel extends JPanel {

	private static final SimpleShadowBorder SHADOW = new SimpleShadowBorder();

	private Image image;
	private int width = 200;
	private boolean center;
	private boolean showHoverZoom = true;
	private boolean hover;
	private Color hoverColor = new Color(100, 150, 220);
	private Color frameColor;

	public ScaledShadowImagePanel() {
		this(null);
	}

	public ScaledShadowImagePanel(Image image) {
		this.image = image;
		addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				hover = true;
				repaint();
			}

			public void mouseExited(MouseEvent e) {
				hover = false;
				repaint();
			}
		});
	}

	public void setImage(Image image) {
		this.image = image;
		revalidate();
		repaint();
	}

	public void setWidth(int width) {
		this.width = width;
		revalidate();
	}

	public void setCenter(boolean center) {
		this.center = center;
	}

	public void setShowHoverZoom(boolean showHoverZoom) {
		this.showHoverZoom = showHoverZoom;
	}

	public void setHoverColor(Color hoverColor) {
		this.hoverColor = hoverColor;
	}

	/** Frames the image in dark grey rather than the shadow's light grey. */
	public void useDarkerBorder() {
		frameColor = Color.DARK_GRAY;
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet() || image == null || image.getWidth(null) <= 0)
			return super.getPreferredSize();
		Insets in = getInsets();
		int w = width;
		int h = (int) Math.round(w * image.getHeight(null) / (double) image.getWidth(null));
		return new Dimension(w + in.left + in.right + 6, h + in.top + in.bottom + 6);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image == null || image.getWidth(null) <= 0)
			return;
		Insets in = getInsets();
		int aw = getWidth() - in.left - in.right - 6, ah = getHeight() - in.top - in.bottom - 6;
		if (aw <= 0 || ah <= 0)
			return;
		double scale = Math.min(aw / (double) image.getWidth(null), ah / (double) image.getHeight(null));
		if (hover && showHoverZoom)
			scale *= 1.03;
		int w = (int) (image.getWidth(null) * scale), h = (int) (image.getHeight(null) * scale);
		int x = in.left + 2 + (center ? (aw - w) / 2 : 0), y = in.top + 2 + (center ? (ah - h) / 2 : 0);
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(image, x, y, w, h, this);
		SHADOW.paintBorder(this, g2, x, y, w, h);
		if (hover || frameColor != null) {
			g2.setColor(hover ? hoverColor : frameColor);
			g2.drawRect(x - 1, y - 1, w + 1, h + 1);
		}
		g2.dispose();
	}
}
