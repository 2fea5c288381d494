package utils.swing.components;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * A table cell renderer that can mark a row as a warning: a gradient of the warning colour into the
 * cell background is painted behind the text.
 */
public class AlertGradientTableCellRenderer extends DefaultTableCellRenderer {

	private Color warningColor;
	private boolean fromLeft;

	/**
	 * The colour the warning gradient starts from (null for no warning); fromLeft runs it from the
	 * left edge to the right, otherwise from the right edge to the left.
	 */
	public void setWarningBackground(Color warningColor, boolean fromLeft) {
		this.warningColor = warningColor;
		this.fromLeft = fromLeft;
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (warningColor != null) {
			Graphics2D g2 = (Graphics2D) g.create();
			float w = getWidth();
			g2.setPaint(fromLeft ? new GradientPaint(0, 0, warningColor, w, 0, getBackground())
					: new GradientPaint(0, 0, getBackground(), w, 0, warningColor));
			g2.fillRect(0, 0, getWidth(), getHeight());
			g2.dispose();
			boolean opaque = isOpaque();
			setOpaque(false);
			super.paintComponent(g);
			setOpaque(opaque);
		} else
			super.paintComponent(g);
	}
}
