/*
 * Stand-in for the Liquid text field delegate (com.birosoft.liquid.LiquidTextFieldUI); its border is the
 * skinned LiquidTextFieldBorder of the look-and-feel's defaults.
 */
package com.birosoft.liquid;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextFieldUI;

public class LiquidTextFieldUI extends BasicTextFieldUI {

    public static ComponentUI createUI(JComponent c) {
        return new LiquidTextFieldUI();
    }
}
