package utils.swing;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * Installs a look and feel, logging instead of throwing when it can't be installed.
 */
public class SafeLookAndFeel {

	public static boolean setLookAndFeel(LookAndFeel lookAndFeel) {
		try {
			UIManager.setLookAndFeel(lookAndFeel);
			return true;
		} catch (Throwable x) {
			System.out.println("[SafeLookAndFeel] could not install " + lookAndFeel + ": " + x);
			x.printStackTrace();
			return false;
		}
	}
}
