package utils.swing.browser;

import java.awt.Desktop;
import java.net.URL;

/**
 * Opens a web page in the user's browser. Where there is no desktop browser (a headless or bare
 * machine) the URL is logged instead.
 */
public class Browser {

	public static void openURL(URL url) throws Exception {
		if (!java.awt.GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()
				&& Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			Desktop.getDesktop().browse(url.toURI());
		} else {
			System.out.println("[Browser] no desktop browser; URL to open: " + url);
		}
	}
}
