package utils.swing.cui.types;

/**
 * A picker a text field can open to fill itself in.
 */
public interface CUIPopulateDialog {

	/** Shows the picker; the chosen text, or null when it was cancelled. */
	String launchDialog();
}
