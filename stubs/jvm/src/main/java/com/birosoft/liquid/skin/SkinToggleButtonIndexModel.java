/*
 * Stand-in for the Liquid look-and-feel's state → sub-image index rule for toggle buttons
 * (com.birosoft.liquid.skin.SkinToggleButtonIndexModel): 0 normal, 1 rollover, 2 pressed, 3 disabled, plus 4 when
 * selected.
 */
package com.birosoft.liquid.skin;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;

public class SkinToggleButtonIndexModel {

    private AbstractButton button;

    public void setButton(AbstractButton button) {
        this.button = button;
    }

    public int getIndexForState() {
        ButtonModel m = button.getModel();
        int index = 0;
        if (!m.isEnabled()) index = 3;
        else if (m.isPressed() && m.isArmed()) index = 2;
        else if (m.isRollover()) index = 1;
        return m.isSelected() ? index + 4 : index;
    }
}
