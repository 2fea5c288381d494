/*
 * Stand-in for the Liquid button delegate (com.birosoft.liquid.LiquidButtonUI): paints the button's skin (the
 * toolbar skin inside a tool bar, else the button skin; sub-image by state) under Basic's text and icon.
 */
package com.birosoft.liquid;

import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

import com.birosoft.liquid.skin.Skin;
import com.birosoft.liquid.skin.SkinToggleButtonIndexModel;

public class LiquidButtonUI extends BasicButtonUI {

    /** Shared by all buttons, as the look-and-feel that extends this one reads and sets them (Field.get(null)). */
    protected static Skin skinButton;
    protected Skin skinSmallButton;
    protected static Skin skinToolbar;
    private final SkinToggleButtonIndexModel indexModel = new SkinToggleButtonIndexModel();

    public static ComponentUI createUI(JComponent c) {
        return new LiquidButtonUI();
    }

    public Skin getSkinButton() {
        if (skinButton == null) skinButton = new Skin("images/toolbar-nonflatted.png", 8, 4, 13, 4, 10);
        return skinButton;
    }

    public Skin getSkinToolbar() {
        if (skinToolbar == null) skinToolbar = new Skin("images/toolbar-nonflatted.png", 8, 4, 13, 4, 10);
        return skinToolbar;
    }

    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        b.setRolloverEnabled(true);
        b.setOpaque(false);
    }

    public void paint(Graphics g, JComponent c) {
        AbstractButton b = (AbstractButton) c;
        if (b.isContentAreaFilled()) {
            indexModel.setButton(b);
            Skin skin = c.getParent() instanceof JToolBar ? getSkinToolbar() : getSkinButton();
            skin.draw(g, indexModel.getIndexForState(), 0, 0, c.getWidth(), c.getHeight());
        }
        super.paint(g, c);
    }
}
