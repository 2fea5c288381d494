package com.elsanor.waver.ui.swing;

import java.awt.Color;

/**
 * Text colours of the verification states, as an HTML hex code and as a Color.
 */
public enum StatusColors {
    INACTIVE("#808080"),
    ERROR("#C06000"),
    FAILED("#C00000"),
    OK("#000000"),
    VERIFIED("#008000");

    public final String hexCode;
    public final Color color;

    StatusColors(String hexCode) {
        this.hexCode = hexCode;
        this.color = Color.decode(hexCode);
    }
}
