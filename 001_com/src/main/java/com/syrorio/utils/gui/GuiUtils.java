package com.syrorio.utils.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;

/** Window placement helpers. */
public class GuiUtils {

	/** Sizes the component and centres it over the parent (or the screen without one). */
	public static void centreComponent(Component c, Container parent, int width, int height) {
		Rectangle r;
		if (parent != null && parent.isShowing()) {
			r = new Rectangle(parent.getLocationOnScreen(), parent.getSize());
		} else {
			r = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		}
		c.setBounds(r.x + (r.width - width) / 2, r.y + (r.height - height) / 2, width, height);
	}
}
