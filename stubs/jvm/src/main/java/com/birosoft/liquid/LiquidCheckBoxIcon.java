/*
 * Stand-in for the Liquid check box icon (com.birosoft.liquid.LiquidCheckBoxIcon): a sub-image of the check box
 * skin chosen by the button's state.
 */
package com.birosoft.liquid;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.plaf.UIResource;

import com.birosoft.liquid.skin.Skin;
import com.birosoft.liquid.skin.SkinToggleButtonIndexModel;

public class LiquidCheckBoxIcon implements Icon, UIResource {

    protected Skin skin;
    private SkinToggleButtonIndexModel indexModel = new SkinToggleButtonIndexModel();

    public Skin getSkin() {
        if (skin == null) skin = new Skin("images/checkbox.png", 8, 0);
        return skin;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        indexModel.setButton((AbstractButton) c);
        getSkin().draw(g, indexModel.getIndexForState(), x, y, getIconWidth(), getIconHeight());
    }

    public int getIconWidth() {
        return getSkin().getHsize();
    }

    public int getIconHeight() {
        return getSkin().getVsize();
    }
}
