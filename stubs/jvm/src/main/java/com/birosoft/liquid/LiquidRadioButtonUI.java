/*
 * Stand-in for the Liquid radio button delegate (com.birosoft.liquid.LiquidRadioButtonUI): like the check box,
 * with the radio button skin.
 */
package com.birosoft.liquid;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicRadioButtonUI;

import com.birosoft.liquid.skin.Skin;

public class LiquidRadioButtonUI extends BasicRadioButtonUI {

    private static final LiquidRadioButtonUI radioButtonUI = new LiquidRadioButtonUI();
    private static LiquidCheckBoxIcon skinnedIcon;

    public static ComponentUI createUI(JComponent c) {
        return radioButtonUI;
    }

    public void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        if (skinnedIcon == null) {
            skinnedIcon = new LiquidCheckBoxIcon() {
                public Skin getSkin() {
                    if (skin == null) skin = new Skin("images/radiobutton.png", 8, 0);
                    return skin;
                }
            };
        }
        icon = skinnedIcon;
        b.setRolloverEnabled(true);
        b.setOpaque(false);
    }
}
