package utils.ostools.osx;

import java.awt.Image;
import java.awt.Taskbar;

/** macOS Dock integration; elsewhere these calls do nothing. */
public class OSXAdapter {

	public static void setAppName(String name) {
		if (utils.ostools.OS.isMacOS()) System.setProperty("apple.awt.application.name", name);
	}

	public static void setDockIcon(Image image) {
		if (utils.ostools.OS.isMacOS() && Taskbar.isTaskbarSupported()
				&& Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)) {
			Taskbar.getTaskbar().setIconImage(image);
		}
	}

	public static void requestForeground(boolean allWindows) {
		if (utils.ostools.OS.isMacOS() && java.awt.Desktop.isDesktopSupported()
				&& java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.APP_REQUEST_FOREGROUND)) {
			java.awt.Desktop.getDesktop().requestForeground(allWindows);
		}
	}
}
