/*
 * Combines several icons into one, drawn left to right and top-aligned at the same y, with spacing
 * pixels between neighbours.
 */
package utils.swing.icons;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Displays several icons side by side
 *
 */
public class MultiIcon implements Icon {
	Icon[] icons;

	int spacing;

	public MultiIcon(Icon i1, Icon i2) {
		this(new Icon[] { i1, i2 }, 3);
	}

	public MultiIcon(Icon i1, Icon i2, int spacing) {
		this(new Icon[] { i1, i2 }, spacing);
	}

	public MultiIcon(Icon[] icons, int spacing) {
		this.icons = icons;
		this.spacing = spacing;
	}

	public int getIconHeight() {
		int n = 0;
		for (int i = 0; i < icons.length; i++) {
			n = Math.max(n, icons[i].getIconHeight());
		}
		return n;
	}

	public int getIconWidth() {
		int n = 0;
		for (int i = 0; i < icons.length; i++) {
			n += icons[i].getIconWidth();
		}
		// The gaps add (n-1)*spacing, so icons 16 and 20 wide with spacing 3 give a width of 39;
		// an empty array gives 0 through Math.max.
		n += Math.max(0, (icons.length - 1) * spacing);
		return n;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		for (int i = 0; i < icons.length; i++) {
			icons[i].paintIcon(c, g, x, y);
			x += icons[i].getIconWidth();
			// Spacing is also added after the last icon, which only moves x and draws nothing.
			x += spacing;
		}
	}
}
