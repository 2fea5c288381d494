/*
 * Holds the colours and fonts shared by the access views as public static fields, read directly
 * with no instances. The final fields are fixed constants, but the non-final ones can be
 * reassigned by any code at runtime, and every reader then sees the new value. Each value is
 * computed once, when the class is initialised.
 */
package com.syrorio.shelp.tech.access;

import java.awt.Color;
import java.awt.Font;

import utils.swing.customlaf.SHStyle;
import utils.switches.oem.OEMSwitches;

public class AccessStyle {
	/**
	 * The dark-theme switch is read only once, during class initialisation, so this colour follows
	 * the switch's value at that moment. The single-int Color constructor treats 0x73a3d1 as
	 * opaque RGB.
	 */
	public static Color TREE_SELECTION_COLOR = OEMSwitches.DARK_THEME ? SHStyle.DARK_THEME_TAB_BORDER_H : new Color( 0x73a3d1);
	
	public static final Color GRID_BACKGROUND = new Color( 0xe7e7e7);
	
	public static final Color MACHINE_BORDER = Color.LIGHT_GRAY;
	public static final Color MACHINE_BACKGROUND = Color.WHITE;
	public static final Color MACHINE_BACKGROUND_DISABLED = new Color( 245,245,245);
	public static final Color MACHINE_SELECTED_BORDER = new Color( 66, 123, 255);
	public static final Color MACHINE_SELECTED_BORDER_LIGHT = new Color( 117, 159, 255);
	
	/**
	 * Passing a null family name gives java.awt.Font its "Default" logical font. The cast picks
	 * the String-name constructor for the null argument.
	 */
	public static Font MACHINE_TABLE_FONT = new Font((String) null, Font.PLAIN, 11);
	
	public static final Color GROUP_TITLE_BACKGROUND = new Color( 240,240,240);
	public static final Color GROUP_TITLE_BORDER_TOP = new Color( 200,200,200);
	public static final Color GROUP_TITLE_BORDER_BOTTOM = new Color( 220,220,220);
	
	public static Color GROUP_TITLE_FONT_COLOR = new Color( 100,100,100);
	public static Color GROUP_TITLE_FONT_COLOR_BOLD = new Color( 30,30,30);
	public static Font GROUP_TITLE_FONT = new Font((String) null, Font.BOLD, 13);
	public static Font GROUP_MONITOR_FONT = new Font((String) null, Font.PLAIN, 11);
	
	public static Font HEADER_TITLE_FONT = new Font((String) null, Font.PLAIN, 9);
	public static Color HEADER_TITLE_COLOR = new Color( 100,100,100);
	
	public static final Color DETAILS_CONTENT_BORDER = new Color( 220,220,220);
	
	/**
	 * The fourth argument is alpha, so 150 of 255 leaves this border partly see-through over
	 * whatever is painted beneath.
	 */
	public static Color MINISTAT_BORDER = new Color( 100,100,100,150);
	public static Color MINISTAT_BG = new Color( 245,245,245);
	public static Color MINISTAT_RED = new Color( 245,69,51);
	public static Color MINISTAT_ORANGE = new Color( 245,145,51);
	public static Color MINISTAT_BLUE = new Color( 34,132,151);
	public static Color MINISTAT_GREEN = new Color( 38,185,71);
	
	public static Color MINISTAT_BLUE_DARKER = new Color( 34,132,151);
	public static Color MINISTAT_GREEN_DARKER = new Color( 38,185,71);
	
	public static Color SESSION_INDICATOR_COLOUR = new Color( 38,46,201);
	
	public static Color DELIMITER_COLOR = new Color(10,10,10);
	
	public static Color WARNING_PANEL_BACKGROUND = new Color( 253,252,159);
	
	public static void main(String[] args) {
	}
}
