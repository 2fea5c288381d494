package utils.swing.customlaf;

import javax.swing.ComboBoxEditor;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

import com.birosoft.liquid.LiquidComboBoxUI;

/**
 * Combo box delegate: Liquid's combo box with the look and feel's own editor for editable boxes.
 */
public class SHComboBoxUI extends LiquidComboBoxUI {

	public static ComponentUI createUI(JComponent c) {
		return new SHComboBoxUI();
	}

	@Override
	protected ComboBoxEditor createEditor() {
		return new SHComboBoxEditor.UIResource();
	}
}
