/*
 * A panel that paints progress as a filled pie wedge starting at twelve o'clock and sweeping
 * clockwise, optionally inside a thin full-circle ring. setPercentageComplete clamps the fraction
 * and requests a repaint; paintComponent reads the fraction, colour, gap and ring flag on every
 * paint. main animates a 20 by 20 bar from empty to full in 101 steps.
 */
package utils.swing.components;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;

import javax.swing.JPanel;

import utils.swing.SwingUtil;
import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;
import utils.swing.layout.GbPanel;

public class RadialProgressBar extends JPanel {

	double percentage = 0;

	private int gap = 0;
	private Color color = Color.GRAY;
	private boolean drawRing = true;

	public RadialProgressBar() {

	}

	/**
	 * Override to allow setting colour
	 */
	@Override
	public void setForeground(Color c) {
		super.setForeground(c);
		color = c;
	}

	/**
	 * Sets the gap size between the fill and ring
	 * 
	 * @param buffer
	 */
	public void setGapBetweenFillAndRing(int buffer) {
		gap = buffer;
	}

	/**
	 * Sets percentage between 0 and 1
	 */
	public void setPercentageComplete(double done) {
		// Clamps into 0..1, so 1.4 becomes 1 and -0.2 becomes 0.
		percentage = Math.min(1, Math.max(0, done));
		repaint();
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Insets insets = getInsets();

		Graphics2D g2d = (Graphics2D) g;

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

		Paint oldPaint = g2d.getPaint();

		try {
			// A negative extent makes fillArc sweep clockwise from the 90 degree start at the top;
			// 0.25 gives -90, a quarter circle ending at three o'clock, and the cast truncates, so
			// 0.999 gives -359.
			int degreesToPaint = -(int) (percentage * 360);

			int width = getWidth();
			int height = getHeight();

			g2d.setColor(color);

			// Calculate for the little fill section inside the ring
			int buffer = 2;
			// The wedge sits inside the insets, the gap and a 2 pixel buffer on each side; a 20 by
			// 20 panel with no insets and gap 0 gives a 16 by 16 circle at (2,2).
			int x = insets.left + gap + buffer;
			int y = insets.top + gap + buffer;
			int circleWidth = width - (2 * buffer) - insets.left - insets.right - (2 * gap);
			int circleHeight = height - (2 * buffer) - insets.top - insets.bottom - (2 * gap);

			g2d.fillArc(x, y, circleWidth, circleHeight, 90, degreesToPaint);

			// Ring outside
			if (drawRing) {

				// The ring uses the same buffer but not the gap, so a larger gap widens the space
				// between wedge and ring.
				x = insets.left + buffer;
				y = insets.top + buffer;
				circleWidth = width - (2 * buffer) - insets.left - insets.right;
				circleHeight = height - (2 * buffer) - insets.top - insets.bottom;

				BasicStroke stroke = new BasicStroke(0.75f);
				g2d.setStroke(stroke);
				g2d.drawArc(x, y, circleWidth, circleHeight, 0, 360);
			}
		}

		finally {
			// Restores the paint so later painting through this Graphics does not inherit the bar
			// colour.
			g2d.setPaint(oldPaint);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		SimpleHelpLiquidLnfFrame frame = SimpleHelpLiquidLnfFrame.getTestFrame();

		final RadialProgressBar bar = new RadialProgressBar();
		bar.setGapBetweenFillAndRing(0);
		bar.drawRing(true);

		GbPanel panel = new GbPanel();
		panel.add(bar, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);

		SwingUtil.setSize(bar, 20, 20);

		frame.getContentPane().add(panel);
		frame.setVisible(true);

		for (int i = 0; i <= 100; i++) {
			double done = i;
			done = done / 100;
			bar.setPercentageComplete(done);

			Thread.sleep(10);
		}

	}

	private void drawRing(boolean drawRing) {
		this.drawRing = drawRing;
	}

}
