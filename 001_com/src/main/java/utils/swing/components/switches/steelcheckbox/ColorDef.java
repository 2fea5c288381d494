package utils.swing.components.switches.steelcheckbox;

import java.awt.Color;

/**
 * The colour a SteelCheckBox lights up in when it is on: a lighter and a darker tone.
 */
public enum ColorDef {
	GREEN(new Color(120, 210, 80), new Color(40, 140, 30));

	public final Color light;
	public final Color dark;

	ColorDef(Color light, Color dark) {
		this.light = light;
		this.dark = dark;
	}
}
