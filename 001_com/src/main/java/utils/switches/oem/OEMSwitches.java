package utils.switches.oem;

/**
 * Switches set by an OEM branding. Off by default, which gives the standard (light) look.
 */
public class OEMSwitches
{
	/** Dark colours and images throughout the UI; read once when the style classes load. */
	public static boolean DARK_THEME = false;
}
