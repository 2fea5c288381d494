package utils.swing;

import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * The colours a user interface draws its panels with; the look and feel supplies them.
 */
public abstract class SwingStyleInterface {

	public abstract Color getBorderColor();

	public abstract Color getInnerBorderColor();

	/** The colour of the hint text an empty field shows. */
	public abstract Color getExampleTextColor();

	/** The border that boxes the interface's sections. */
	public abstract Border getBorder();

	public abstract ImageIcon getImageIcon(String key);

	public abstract ImageIcon getDisabledImageIcon(String key);

	/**
	 * An empty panel that takes up the spare room of a form, in the inner border colour when
	 * innerColour is set, otherwise transparent.
	 */
	public JPanel getPaddyPannel(boolean innerColour) {
		JPanel panel = new JPanel();
		panel.setOpaque(innerColour);
		if (innerColour)
			panel.setBackground(getInnerBorderColor());
		return panel;
	}
}
