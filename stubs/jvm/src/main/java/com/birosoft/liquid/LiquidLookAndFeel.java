/*
 * Stand-in for the Liquid look-and-feel (com.birosoft.liquid.LiquidLookAndFeel), which no registry serves. It is
 * Metal with the Liquid delegates below, which paint buttons, check boxes, radio buttons, text fields and sliders
 * with skins (plain placeholder images).
 */
package com.birosoft.liquid;

import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIDefaults;
import javax.swing.plaf.IconUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

import com.birosoft.liquid.borders.LiquidTextFieldBorder;
import com.birosoft.liquid.skin.SkinImageCache;

public class LiquidLookAndFeel extends MetalLookAndFeel {

    public static boolean panelTransparency = false;
    public static boolean toolbarButtonsFocusable = false;
    protected static boolean stipples = false;
    protected static boolean toolbarFlattedButtons = false;
    protected static boolean liquidDecorations = false;
    protected static String decorationsStyle = "panther";

    protected UIDefaults uiDefaults;

    public String getName() {
        return "Liquid";
    }

    public String getID() {
        return "Liquid";
    }

    public String getDescription() {
        return "Liquid look and feel (stand-in)";
    }

    public boolean isNativeLookAndFeel() {
        return false;
    }

    public boolean isSupportedLookAndFeel() {
        return true;
    }

    protected void initClassDefaults(UIDefaults table) {
        super.initClassDefaults(table);
        String p = "com.birosoft.liquid.";
        table.put("ButtonUI", p + "LiquidButtonUI");
        table.put("CheckBoxUI", p + "LiquidCheckBoxUI");
        table.put("RadioButtonUI", p + "LiquidRadioButtonUI");
        table.put("TextFieldUI", p + "LiquidTextFieldUI");
        table.put("PasswordFieldUI", p + "LiquidPasswordFieldUI");
        table.put("ComboBoxUI", p + "LiquidComboBoxUI");
        table.put("SliderUI", p + "LiquidSliderUI");
        table.put("SeparatorUI", p + "LiquidSeparatorUI");
        table.put("MenuItemUI", p + "LiquidMenuItemUI");
    }

    protected void initComponentDefaults(UIDefaults table) {
        super.initComponentDefaults(table);
        table.put("TextField.border", new LiquidTextFieldBorder());
        table.put("PasswordField.border", new LiquidTextFieldBorder());
    }

    /** An icon made from a skin image. */
    public static Icon loadIcon(String fileName, Object ctx) {
        Image img = SkinImageCache.getInstance().getAutomaticImage(fileName);
        return new IconUIResource(new ImageIcon(img));
    }

    public static void setToolbarFlattedButtons(boolean on) {
        toolbarFlattedButtons = on;
    }

    public static void setPanelTransparency(boolean on) {
        panelTransparency = on;
    }

    public static void setStipples(boolean on) {
        stipples = on;
    }

    public static boolean areStipplesUsed() {
        return stipples;
    }

    /** Liquid's own window decorations are not drawn here; the setting is kept. */
    public static void setLiquidDecorations(boolean on, String style) {
        liquidDecorations = on;
        decorationsStyle = style;
    }
}
