package utils.swing.layout;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * A panel laid out by GridBagLayout, with one call per component giving its grid cell, weights,
 * anchor, fill and insets (the panel's default insets when none are given).
 */
public class GbPanel extends JPanel {

	private final Insets insets;

	public GbPanel() {
		this(new Insets(0, 0, 0, 0));
	}

	public GbPanel(Insets insets) {
		super(new GridBagLayout());
		this.insets = insets;
	}

	public void add(Component component, int x, int y, int width, int height, double weightx, double weighty, int anchor, int fill) {
		add(component, x, y, width, height, weightx, weighty, anchor, fill, this.insets);
	}

	public void add(Component component, int x, int y, int width, int height, double weightx, double weighty, int anchor, int fill, Insets insets) {
		add(component, new GridBagConstraints(x, y, width, height, weightx, weighty, anchor, fill, insets, 0, 0));
	}

	/** The insets components get when none are given. */
	public Insets getGbPanelInsets() {
		return insets;
	}
}
