package utils.swing.icons;

import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

import utils.ostools.OS;
import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;

/**
 * Returns the system icons for new files, folders and abstracted "drive" containers. 
 * Depending on the operating system, the icon may look different.
 */
public class SystemIconUtil {
	/**
	 * Icons are cached in static fields with no synchronization. A null result is not cached, so
	 * the next call tries again.
	 */
	private static final FileSystemView view = FileSystemView.getFileSystemView();

	private static JFileChooser chooser = null;

	private static Icon defaultFolderIcon = null;

	private static Icon defaultFileIcon = null;

	private static Icon defaultDriveIcon = null;

	public static Icon getDefaultFolderIcon() {
		if (defaultFolderIcon != null)
			return defaultFolderIcon;
		try {
			// A unique temp path is turned into a real directory so the system returns a folder
			// icon for it.
			File f = File.createTempFile("systemicontmp", "dat");
			f.delete();
			f.mkdirs();
			defaultFolderIcon = getSystemIconFor(f);
			f.delete();
		} catch (IOException e) {
			// On failure this returns null, and a later call retries.
			e.printStackTrace();
		}
		return defaultFolderIcon;
	}
	
	/**
	 * Returns the default drive icon for this OS
	 */
	public static Icon getDefaultDriveIcon() {
		if (defaultDriveIcon != null)
			return defaultDriveIcon;
		if (OS.isMacOS()) {
			defaultDriveIcon = getSystemIconFor(new File("/"));
		} else if (OS.isWindows()) {
			// The C: drive stands for Windows drives.
			defaultDriveIcon = getSystemIconFor(new File("C:"));
		} else {
			// other systems: use the root directory
			defaultDriveIcon = getSystemIconFor(new File("/"));
		}
		return defaultDriveIcon;
	}

	public static Icon getDefaultFileIcon() {
		if (defaultFileIcon != null)
			return defaultFileIcon;
		try {
			// The temp file now exists, so the system returns an icon for a file.
			File f = File.createTempFile("systemicontmp", "dat");
			defaultFileIcon = getSystemIconFor(f);
			f.delete();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return defaultFileIcon;
	}

	public static Icon getSystemIconFor(File file) {
		// The chooser is used only on macOS. The shared chooser is preferred when it is available.
		if (chooser == null) {
			chooser = SimpleHelpLiquidLnfFrame.defaultOSFileChooser;
			if (chooser == null)// no default chooser available
				chooser = new JFileChooser();
		}
		// Other systems use FileSystemView, while macOS asks the chooser.
		if (!OS.isMacOS())
			return view.getSystemIcon(file);
		else 
			return chooser.getIcon(file);
	}
}
