package utils.swing.components.animated.arrow;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * An indeterminate progress indicator: a label with the busy arrows, shown and turning while on,
 * blank while off.
 */
public class ArrowedProgressBar {

	private final ArrowAnimatedIcon icon = new ArrowAnimatedIcon();
	private final JLabel label = new JLabel();

	public ArrowedProgressBar() {
		this(null);
	}

	/** arrowColor colours the arrows (the default blue when null). */
	public ArrowedProgressBar(Color arrowColor) {
		if (arrowColor != null)
			icon.setColor(arrowColor);
		icon.stop();
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setOpaque(false);
	}

	public JComponent getRootComponent() {
		return label;
	}

	public void on() {
		label.setIcon(icon);
		icon.start();
	}

	public void off() {
		icon.stop();
		label.setIcon(null);
	}

	public void setVisible(boolean visible) {
		label.setVisible(visible);
	}

	public void setBackground(Color background) {
		label.setBackground(background);
	}
}
