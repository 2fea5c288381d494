package utils.swing.components;

import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import utils.swing.customlaf.LeftRightButtonUI;

/**
 * Button that keeps separate left and right texts and a right colour, while still showing
 * one combined text.
 */
public class LeftRightButton extends JButton implements LeftRightButtonInterface {

	private LeftRightButtonUI ui = new LeftRightButtonUI();

	public String leftText;
	public String rightText;

	private Color rightColour;

	public LeftRightButton(String text, ImageIcon imageIcon) {
		super(text, imageIcon);
		setLeftRightText(text, null);
		setUI(ui);
	}

	public LeftRightButton() {
		setUI(ui);
	}

	public void setLeftRightText(String leftText, String rightText) {
		this.leftText = leftText;
		this.rightText = rightText;

		// Both parts are joined with a single space and a lone part is shown by itself. When both
		// are null the current text is left unchanged.
		if (leftText != null && rightText != null)
			setText(leftText + " " + rightText);
		else if (leftText != null)
			setText(leftText);
		else if (rightText != null)
			setText(rightText);
	}

	public void setRightColour(Color rightColour) {
		this.rightColour = rightColour;
	}

	public Color getRightColour() {
		return rightColour;
	}

	public String getLeftText() {
		return leftText;
	}

	public String getRightText() {
		return rightText;
	}

}
