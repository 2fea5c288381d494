/*
 * Stand-in for the Liquid combo box delegate (com.birosoft.liquid.LiquidComboBoxUI): Basic's, with the Liquid
 * editor.
 */
package com.birosoft.liquid;

import javax.swing.ComboBoxEditor;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicComboBoxUI;

public class LiquidComboBoxUI extends BasicComboBoxUI {

    public static ComponentUI createUI(JComponent c) {
        return new LiquidComboBoxUI();
    }

    protected ComboBoxEditor createEditor() {
        return new LiquidComboBoxEditor.UIResource();
    }
}
