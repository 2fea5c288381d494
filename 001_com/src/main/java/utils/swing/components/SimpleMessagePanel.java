package utils.swing.components;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

import utils.swing.customlaf.SHStyle;

/**
 * A panel which exists only to display a simple message to the user or that is intended to be subclassed with 'checks'
 * to see if content can be added.
 * 
 *
 */
public class SimpleMessagePanel extends JPanel {
	private String message;
	private Color bgColor;
	private Color textColor;

	public SimpleMessagePanel(String message, Color textColor, Color bgColor) {
		super();
		this.message = message;
		this.textColor = textColor;
		this.bgColor = bgColor;
	}

	@Override
	public void paintComponent(Graphics g) {
		// The message is drawn only while the panel has no children. Once components are added it
		// paints as a normal panel.
		if (getComponentCount() == 0) {
			Graphics2D g2d = (Graphics2D) g;

			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Insets insets = getInsets();

			g.setFont(SHStyle.largeFont);

			g.setColor(bgColor);
			g.fillRect(insets.left, insets.top, getWidth() - insets.left - insets.right, getHeight() - insets.top - insets.bottom);
			g.setColor(textColor);

			// TextLayout rejects an empty string, so the message must be non-empty.
			TextLayout tl = new TextLayout(message, g.getFont(), g2d.getFontRenderContext());

			Rectangle2D r = tl.getBounds();
			// The text is centred horizontally by its bounds. The baseline sits at mid-height plus
			// the descent.
			tl.draw(g2d, (float) (getWidth() / 2 - r.getWidth() / 2), getHeight() / 2 + tl.getDescent());
		} else {
			super.paintComponent(g);
		}
	}
}
