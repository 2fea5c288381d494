package utils.swing.components;

import java.awt.Color;

/**
 * A button that shows a left text and a right-aligned right text, the right one in its own colour.
 */
public interface LeftRightButtonInterface {

	String getLeftText();

	String getRightText();

	Color getRightColour();

	void setRightColour(Color rightColour);
}
