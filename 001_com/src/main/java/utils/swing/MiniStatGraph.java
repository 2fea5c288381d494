package utils.swing;

import java.awt.Color;
import java.awt.Graphics;

/**
 * A small bar graph of recent samples (oldest first) against a maximum value, painted into a box.
 * The colour pair is {fill, outline}.
 */
public class MiniStatGraph {

	public static final Color[] GREEN = { new Color(120, 200, 90), new Color(60, 140, 40) };
	public static final Color[] BLUE = { new Color(100, 150, 220), new Color(40, 90, 170) };
	public static final Color[] RED = { new Color(230, 100, 90), new Color(170, 40, 30) };
	public static final Color GREEN_VERY_DARK = new Color(30, 80, 20);

	private final Color background;
	private final Color[] colors;
	private final double max;

	public MiniStatGraph(Color background, Color[] colors, double max) {
		this.background = background;
		this.colors = colors;
		this.max = max;
	}

	public void paint(Graphics g, double[] data, int x, int y, int width, int height) {
		g.setColor(background);
		g.fillRect(x, y, width, height);
		if (data != null && data.length > 0) {
			int inner = height - 2;
			for (int i = 0; i < data.length; i++) {
				int x0 = x + 1 + i * (width - 2) / data.length;
				int x1 = x + 1 + (i + 1) * (width - 2) / data.length;
				int h = (int) Math.round(Math.max(0, Math.min(max, data[i])) / max * inner);
				if (h <= 0)
					continue;
				g.setColor(colors[0]);
				g.fillRect(x0, y + 1 + inner - h, Math.max(1, x1 - x0), h);
			}
		}
		g.setColor(colors[1]);
		g.drawRect(x, y, width - 1, height - 1);
	}
}
