package utils.swing;

import java.awt.Dimension;

import javax.swing.JComponent;

/**
 * Sizing helpers for Swing components.
 */
public class SwingUtil {

	/** Fixes the component's preferred and minimum width, keeping its preferred height. */
	public static void setWidth(JComponent component, int width) {
		Dimension preferred = component.getPreferredSize();
		component.setPreferredSize(new Dimension(width, preferred.height));
		component.setMinimumSize(new Dimension(width, component.getMinimumSize().height));
	}

	/** Fixes the component's preferred and minimum height, keeping its preferred width. */
	public static void setHeight(JComponent component, int height) {
		Dimension preferred = component.getPreferredSize();
		component.setPreferredSize(new Dimension(preferred.width, height));
		component.setMinimumSize(new Dimension(component.getMinimumSize().width, height));
	}
}
