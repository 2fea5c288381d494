package utils.swing.components.switches.steelcheckbox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JCheckBox;

/**
 * An on/off switch drawn as a slider: a rounded track, lit in the ColorDef colour when on, with a
 * steel knob at the right (on) or left (off), or in the middle when undefined (a mixed selection).
 * Selecting either way ends the undefined state.
 */
public class SteelCheckBox extends JCheckBox {

	private final ColorDef color;
	private boolean undefined;

	public SteelCheckBox(ColorDef color) {
		this.color = color;
		setOpaque(false);
		setBorderPainted(false);
		setFocusPainted(false);
		addItemListener(e -> undefined = false);
	}

	/** Shows neither on nor off, until the box is selected or deselected. */
	public void setUndefined() {
		undefined = true;
		repaint();
	}

	@Override
	public void setSelected(boolean b) {
		super.setSelected(b);
		undefined = false;
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		return isPreferredSizeSet() ? super.getPreferredSize() : new Dimension(34, 18);
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (isOpaque()) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int h = Math.min(getHeight(), 18) - 2, w = Math.min(getWidth() - 2, h * 2), x = 1, y = (getHeight() - h) / 2;
		boolean on = isSelected() && !undefined;
		Color track = !isEnabled() ? new Color(215, 215, 215) : on ? color.light : new Color(190, 190, 190);
		g2.setColor(track);
		g2.fillRoundRect(x, y, w, h, h, h);
		g2.setColor(on ? color.dark : new Color(140, 140, 140));
		g2.drawRoundRect(x, y, w, h, h, h);
		int kx = undefined ? x + (w - h) / 2 : on ? x + w - h : x;
		g2.setPaint(new GradientPaint(kx, y, new Color(250, 250, 250), kx, y + h, new Color(160, 165, 170)));
		g2.fillOval(kx, y, h, h);
		g2.setColor(new Color(110, 110, 110));
		g2.drawOval(kx, y, h, h);
		g2.dispose();
	}
}
