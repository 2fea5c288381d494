/*
 * Stand-in for the Liquid password field delegate (com.birosoft.liquid.LiquidPasswordFieldUI).
 */
package com.birosoft.liquid;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPasswordFieldUI;

public class LiquidPasswordFieldUI extends BasicPasswordFieldUI {

    public static ComponentUI createUI(JComponent c) {
        return new LiquidPasswordFieldUI();
    }
}
