package utils.files;

import java.io.File;

/** File permissions on systems that have them (no effect on Windows). */
public class PermissionsUtil {

	public static boolean setExecutableForMe(File f) {
		return f.setExecutable(true, true);
	}

	/** The file, or a folder and all it holds, readable by all users (folders also enterable). */
	public static void setReadableForAll(String path) {
		File f = new File(path);
		f.setReadable(true, false);
		if (f.isDirectory()) {
			f.setExecutable(true, false);
			String[] children = f.list();
			if (children != null) for (String c : children) setReadableForAll(new File(f, c).getPath());
		}
	}
}
