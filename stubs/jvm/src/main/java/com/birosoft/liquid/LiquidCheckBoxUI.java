/*
 * Stand-in for the Liquid check box delegate (com.birosoft.liquid.LiquidCheckBoxUI): one shared delegate whose
 * icon is the skinned check box icon.
 */
package com.birosoft.liquid;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicCheckBoxUI;

public class LiquidCheckBoxUI extends BasicCheckBoxUI {

    private static final LiquidCheckBoxUI checkBoxUI = new LiquidCheckBoxUI();
    private static LiquidCheckBoxIcon skinnedIcon;

    public static ComponentUI createUI(JComponent c) {
        return checkBoxUI;
    }

    public void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        if (skinnedIcon == null) skinnedIcon = new LiquidCheckBoxIcon();
        icon = skinnedIcon;
        b.setRolloverEnabled(true);
        b.setOpaque(false);
    }
}
