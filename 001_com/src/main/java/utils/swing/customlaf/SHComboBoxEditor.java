package utils.swing.customlaf;

import com.birosoft.liquid.LiquidComboBoxEditor;

import java.awt.Color;

/**
 * Overriden so editor has a brighter background.
 */
public class SHComboBoxEditor extends LiquidComboBoxEditor
{
	/** The background color */
	private static final Color EDITOR_BACKGROUND_COLOR = new Color(246, 250, 253);

	/**
	 * Standard constructor.
	 */
	public SHComboBoxEditor()
	{
		editor.setBackground(EDITOR_BACKGROUND_COLOR);
	}
	
	
	/**
	 * Marking the editor as a UIResource lets Swing replace it when the look and feel changes,
	 * unlike an editor set by the application.
	 */
	public static class UIResource extends SHComboBoxEditor implements javax.swing.plaf.UIResource
	{
	}
}
