/*
 * Stand-in for the Liquid text field border (com.birosoft.liquid.borders.LiquidTextFieldBorder): the text box
 * skin around the field (sub-image 0 enabled, 1 disabled).
 */
package com.birosoft.liquid.borders;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

import com.birosoft.liquid.skin.Skin;

public class LiquidTextFieldBorder extends AbstractBorder implements UIResource {

    private Skin skin;

    public Skin getSkin() {
        if (skin == null) skin = new Skin("images/textbox.png", 2, 3);
        return skin;
    }

    /** Draws the skin's edge only, leaving the field's inside as it is. */
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Area edge = new Area(new Rectangle(x, y, width, height));
        edge.subtract(new Area(new Rectangle(x + 2, y + 2, width - 4, height - 4)));
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.clip(edge);
            getSkin().draw(g2, c.isEnabled() ? 0 : 1, x, y, width, height);
        } finally {
            g2.dispose();
        }
    }

    public Insets getBorderInsets(Component c) {
        return new Insets(3, 4, 3, 4);
    }
}
