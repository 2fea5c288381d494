package utils.swing.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import utils.swing.icons.FadeIcon;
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

	@Test
	public void fadeIconRestartedAtItsFaintestStepFadesBackIn() throws Exception {
		final boolean[] ended = new boolean[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				FadeIcon icon = new FadeIcon(new ImageIcon(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB)), 30, 1, 1, false);
				icon.setFadeListener(new FadeIcon.FadeListener() {
					public void animationEnded() {
						ended[0] = true;
					}
				});
				BufferedImage target = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
				for (int i = 0; i < 29; i++) // to step 29, where the fade turns back
					icon.actionPerformed(null);
				icon.restart();
				for (int i = 0; i < 60 && !ended[0]; i++) {
					icon.actionPerformed(null);
					icon.paintIcon(null, target.getGraphics(), 0, 0);
				}
			}
		});
		assertTrue(ended[0]);
	}
}
