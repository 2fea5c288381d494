/*
 * Stand-in for the Liquid separator delegate (com.birosoft.liquid.LiquidSeparatorUI).
 */
package com.birosoft.liquid;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSeparatorUI;

public class LiquidSeparatorUI extends BasicSeparatorUI {

    public static ComponentUI createUI(JComponent c) {
        return new LiquidSeparatorUI();
    }
}
