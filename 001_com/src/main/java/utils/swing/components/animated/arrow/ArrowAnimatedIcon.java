package utils.swing.components.animated.arrow;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.Timer;

/**
 * A busy indicator: two arrows chasing each other round a circle. Each component the icon is
 * painted on is repainted while the animation runs, so one icon can serve many labels and list
 * cells.
 */
public class ArrowAnimatedIcon implements Icon {

	private static final int SIZE = 16;

	private final Map<Component, Boolean> painted = Collections.synchronizedMap(new WeakHashMap<Component, Boolean>());
	private final Timer timer;
	private int angle;
	private Color color = new Color(70, 120, 190);

	public ArrowAnimatedIcon() {
		timer = new Timer(60, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				angle = (angle + 20) % 360;
				Component[] targets;
				synchronized (painted) {
					targets = painted.keySet().toArray(new Component[0]);
				}
				for (Component c : targets)
					if (c.isShowing())
						c.repaint();
			}
		});
		timer.start();
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void stop() {
		timer.stop();
	}

	public void start() {
		timer.start();
	}

	public int getIconWidth() {
		return SIZE;
	}

	public int getIconHeight() {
		return SIZE;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (c != null)
			painted.put(c, Boolean.TRUE);
		paintArrows((Graphics2D) g, x, y, SIZE, angle, color);
	}

	/** Two arcs with arrow heads, turned by angle degrees, in a size x size box. */
	static void paintArrows(Graphics2D g, int x, int y, int size, int angle, Color color) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(color);
		g2.setStroke(new BasicStroke(Math.max(1.5f, size / 8f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		int pad = size / 6, d = size - 2 * pad;
		double r = d / 2.0, cx = x + size / 2.0, cy = y + size / 2.0;
		for (int k = 0; k < 2; k++) {
			int start = angle + k * 180;
			g2.drawArc(x + pad, y + pad, d, d, start, 120);
			double end = Math.toRadians(start + 120);
			double ex = cx + r * Math.cos(end), ey = cy - r * Math.sin(end);
			double tx = -Math.sin(end), ty = -Math.cos(end); // direction of travel at the arc's end
			double head = size / 5.0;
			g2.drawLine((int) ex, (int) ey, (int) (ex - head * (tx + ty * 0.8)), (int) (ey - head * (ty - tx * 0.8)));
			g2.drawLine((int) ex, (int) ey, (int) (ex - head * (tx - ty * 0.8)), (int) (ey - head * (ty + tx * 0.8)));
		}
		g2.dispose();
	}
}
