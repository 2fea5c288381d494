package utils.swing.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * Gives an existing container GbPanel's way of adding components: it is laid out by GridBagLayout
 * and each add names the grid cell, weights, anchor, fill and insets.
 */
public class GbPanelWrapper {

	private final Container container;
	private final Insets insets;

	public GbPanelWrapper(Container container) {
		this(container, new Insets(0, 0, 0, 0));
	}

	public GbPanelWrapper(Container container, Insets insets) {
		this.container = container;
		this.insets = insets;
		container.setLayout(new GridBagLayout());
	}

	public void add(Component component, int x, int y, int width, int height, double weightx, double weighty, int anchor, int fill) {
		add(component, x, y, width, height, weightx, weighty, anchor, fill, insets);
	}

	public void add(Component component, int x, int y, int width, int height, double weightx, double weighty, int anchor, int fill, Insets insets) {
		container.add(component, new GridBagConstraints(x, y, width, height, weightx, weighty, anchor, fill, insets, 0, 0));
	}
}
