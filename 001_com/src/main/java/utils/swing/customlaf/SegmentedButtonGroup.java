package utils.swing.customlaf;

import javax.swing.AbstractButton;

/**
 * Joins a row of buttons into one segmented control: SHButtonUI draws the first with a rounded
 * left end, the last with a rounded right end and those between square.
 */
public class SegmentedButtonGroup {

	public static void createSegmentedButtonGroup(AbstractButton... buttons) {
		if (buttons.length < 2)
			return;
		for (int i = 0; i < buttons.length; i++) {
			String position = i == 0 ? SHButtonUI.KEY_SEGMENTED_LEFT
					: i == buttons.length - 1 ? SHButtonUI.KEY_SEGMENTED_RIGHT : SHButtonUI.KEY_SEGMENTED_CENTER;
			buttons[i].putClientProperty(SHButtonUI.PROPERTY_SEGMENTED, position);
			buttons[i].repaint();
		}
	}
}
