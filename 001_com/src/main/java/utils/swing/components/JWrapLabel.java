package utils.swing.components;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

/**
 * A label for HTML text that wraps at the label's width: once laid out, its preferred height is
 * that of the text wrapped to its current width, and it never asks for more width than it has.
 */
public class JWrapLabel extends JLabel {

	public JWrapLabel() {
		this("");
	}

	public JWrapLabel(String text) {
		super(text);
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		View view = (View) getClientProperty(BasicHTML.propertyKey);
		int width = getWidth();
		if (view == null || width <= 0 || isPreferredSizeSet())
			return d;
		int inner = width - getInsets().left - getInsets().right;
		if (getIcon() != null)
			inner -= getIcon().getIconWidth() + getIconTextGap();
		if (inner <= 0)
			return d;
		view.setSize(inner, 0);
		int height = (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS)) + getInsets().top + getInsets().bottom;
		return new Dimension(Math.min(d.width, width), Math.max(height, getIcon() == null ? 0 : getIcon().getIconHeight()));
	}

	@Override
	public Dimension getMinimumSize() {
		Dimension d = getPreferredSize();
		return new Dimension(Math.min(d.width, 20), d.height);
	}
}
