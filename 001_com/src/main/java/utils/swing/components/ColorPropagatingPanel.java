package utils.swing.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel whose background colour is handed down to everything in it (nested panels too), so a
 * renderer or section can recolour itself with one call.
 */
public class ColorPropagatingPanel extends JPanel {

	public ColorPropagatingPanel() {
		super();
	}

	public ColorPropagatingPanel(LayoutManager layout) {
		super(layout);
	}

	@Override
	public void setBackground(Color bg) {
		super.setBackground(bg);
		propagate(this, bg);
	}

	@Override
	protected void addImpl(Component comp, Object constraints, int index) {
		super.addImpl(comp, constraints, index);
		comp.setBackground(getBackground());
	}

	private static void propagate(Container container, Color bg) {
		for (Component c : container.getComponents()) {
			c.setBackground(bg);
			if (c instanceof Container && !(c instanceof ColorPropagatingPanel))
				propagate((Container) c, bg);
		}
	}
}
