/*
 * Stand-in for the Liquid combo box editor (com.birosoft.liquid.LiquidComboBoxEditor): Basic's editor, whose text
 * field (editor) has no border of its own.
 */
package com.birosoft.liquid;

import javax.swing.BorderFactory;
import javax.swing.plaf.basic.BasicComboBoxEditor;

public class LiquidComboBoxEditor extends BasicComboBoxEditor {

    public LiquidComboBoxEditor() {
        editor.setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));
    }

    public static class UIResource extends LiquidComboBoxEditor implements javax.swing.plaf.UIResource {
    }
}
