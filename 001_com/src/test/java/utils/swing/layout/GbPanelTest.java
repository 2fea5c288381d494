package utils.swing.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.junit.Test;

import utils.swing.images.ImageLoader;

public class GbPanelTest {

	@Test
	public void laysOutComponentsByCellWeightAndInsets() {
		GbPanel panel = new GbPanel(new Insets(2, 2, 2, 2));
		JLabel name = new JLabel("Name"), value = new JLabel("x"), below = new JLabel("y");
		for (JLabel l : new JLabel[] { name, value, below })
			l.setPreferredSize(new Dimension(40, 20));
		panel.add(name, 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		panel.add(value, 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		panel.add(below, 0, 1, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0));
		panel.setSize(300, 100);
		panel.doLayout();
		assertEquals(2, name.getX());
		assertEquals(46, value.getX()); // after the 40-wide name cell and both insets
		assertEquals(300 - 46 - 2, value.getWidth()); // the weighted cell takes the spare width
		assertEquals(300, below.getWidth()); // spans both columns with no insets
		assertTrue(below.getY() >= name.getY() + 22);
	}

	@Test
	public void imageLoaderGivesShippedIconsAndAPlaceholderForMissingOnes() {
		ImageIcon shipped = ImageLoader.getImageIcon("images/48/general/warning.png");
		assertEquals(48, shipped.getIconWidth());
		ImageIcon missing = ImageLoader.getImageIcon("images/24/general/no_such_icon.png");
		assertEquals(24, missing.getIconWidth());
		assertEquals(48, ImageLoader.getImageIconDisabled("images/48/general/warning.png").getIconWidth());
	}
}
