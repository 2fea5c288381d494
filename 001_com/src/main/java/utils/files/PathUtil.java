package utils.files;

/** Path text for systems with other separators. */
public class PathUtil {

	/** Backslashes become slashes, e.g. "C:\dir" gives "C:/dir". */
	public static String makePathNonWindows(String path) {
		return path == null ? null : path.replace('\\', '/');
	}
}
