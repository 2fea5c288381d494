/*
 * Stand-in for the Liquid menu item delegate (com.birosoft.liquid.LiquidMenuItemUI): an armed item paints the
 * top-menu skin (sub-image 1) behind Basic's text.
 */
package com.birosoft.liquid;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuItemUI;

import com.birosoft.liquid.skin.Skin;

public class LiquidMenuItemUI extends BasicMenuItemUI {

    private static Skin topSkin = new Skin("images/menu_top.png", 3, 4, 10, 4, 11);

    public static ComponentUI createUI(JComponent c) {
        return new LiquidMenuItemUI();
    }

    protected void paintBackground(Graphics g, JMenuItem item, Color bgColor) {
        if (item.getModel().isArmed()) {
            topSkin.draw(g, 1, 0, 0, item.getWidth(), item.getHeight());
        } else {
            super.paintBackground(g, item, bgColor);
        }
    }
}
