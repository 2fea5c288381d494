/*
 * Stand-in for the Liquid slider delegate (com.birosoft.liquid.LiquidSliderUI): a horizontal slider paints its
 * track and thumb with skins (thumb sub-image 0 normal, 1 rollover, 2 dragged, 3 disabled); a vertical one is
 * Basic's.
 */
package com.birosoft.liquid;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSliderUI;

import com.birosoft.liquid.skin.Skin;

public class LiquidSliderUI extends BasicSliderUI {

    private static Skin skinHorizSlider = new Skin("images/sliderhorizbackground.png", 1, 6, 0, 6, 0);
    private static Skin skinThumbHoriz = new Skin("images/sliderhoriz.png", 4, 0);

    public LiquidSliderUI() {
        super(null);
    }

    public static ComponentUI createUI(JComponent c) {
        return new LiquidSliderUI();
    }

    protected Dimension getThumbSize() {
        if (slider.getOrientation() == JSlider.HORIZONTAL) return skinThumbHoriz.getSize();
        return super.getThumbSize();
    }

    public void paintTrack(Graphics g) {
        if (slider.getOrientation() != JSlider.HORIZONTAL) {
            super.paintTrack(g);
            return;
        }
        int h = skinHorizSlider.getVsize();
        skinHorizSlider.draw(g, 0, trackRect.x, trackRect.y + (trackRect.height - h) / 2, trackRect.width, h);
    }

    public void paintThumb(Graphics g) {
        if (slider.getOrientation() != JSlider.HORIZONTAL) {
            super.paintThumb(g);
            return;
        }
        int index = !slider.isEnabled() ? 3 : isDragging() ? 2 : thumbRect.contains(slider.getMousePosition() == null ? new java.awt.Point(-1, -1) : slider.getMousePosition()) ? 1 : 0;
        skinThumbHoriz.draw(g, index, thumbRect.x, thumbRect.y, thumbRect.width, thumbRect.height);
    }
}
