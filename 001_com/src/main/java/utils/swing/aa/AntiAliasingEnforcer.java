package utils.swing.aa;

/**
 * Turns on anti-aliased text for Swing where the platform doesn't do it by default.
 */
public class AntiAliasingEnforcer {

	public static void tryToSetAllFontsAntialiased() {
		try {
			if (System.getProperty("awt.useSystemAAFontSettings") == null)
				System.setProperty("awt.useSystemAAFontSettings", "on");
			if (System.getProperty("swing.aatext") == null)
				System.setProperty("swing.aatext", "true");
		} catch (SecurityException x) {
			System.out.println("[AntiAliasingEnforcer] " + x);
		}
	}
}
