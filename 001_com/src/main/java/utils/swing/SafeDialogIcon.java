package utils.swing;

import java.awt.Image;
import java.awt.Window;

import javax.swing.ImageIcon;

/**
 * Sets a dialog's window icon where the platform allows it; a failure is logged, not thrown.
 */
public class SafeDialogIcon {

	public static void setDialogIcon(Window dialog, ImageIcon icon) {
		if (icon != null)
			setDialogIcon(dialog, icon.getImage());
	}

	public static void setDialogIcon(Window dialog, Image image) {
		try {
			dialog.setIconImage(image);
		} catch (Throwable x) {
			System.out.println("[SafeDialogIcon] could not set the dialog icon: " + x);
		}
	}
}
