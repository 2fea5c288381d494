package utils.files;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Reading, writing, copying and deleting files. */
public class FileUtil {

	public static byte[] readFile(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	public static byte[] readFile(String path) throws IOException {
		return readFile(new File(path));
	}

	/** Read as ISO-8859-1, one char per byte. */
	public static String readFileAsString(File f) throws IOException {
		return new String(readFile(f), StandardCharsets.ISO_8859_1);
	}

	public static String readFileAsString(String path) throws IOException {
		return readFileAsString(new File(path));
	}

	public static String readFileAsStringUTF8(File f) throws IOException {
		return new String(readFile(f), StandardCharsets.UTF_8);
	}

	public static void writeFile(File f, byte[] data) throws IOException {
		Files.write(f.toPath(), data);
	}

	public static void writeFileAsStringUTF8(File f, String s) throws IOException {
		writeFile(f, s.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeFileAsStringUTF8(String path, String s) throws IOException {
		writeFileAsStringUTF8(new File(path), s);
	}

	public static void copy(File src, File dest) throws IOException {
		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** The first n bytes (fewer if the file is shorter). */
	public static byte[] readFirst(File f, int n) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(f, "r");
		try {
			byte[] b = new byte[(int) Math.min(n, raf.length())];
			raf.readFully(b);
			return b;
		} finally {
			raf.close();
		}
	}

	/** The last n bytes (fewer if the file is shorter). */
	public static byte[] readLast(File f, int n) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(f, "r");
		try {
			int len = (int) Math.min(n, raf.length());
			raf.seek(raf.length() - len);
			byte[] b = new byte[len];
			raf.readFully(b);
			return b;
		} finally {
			raf.close();
		}
	}

	/** Deletes a file, or a folder and all it holds; symbolic links are removed, not followed. */
	public static void deleteDir(File f) {
		if (f.isDirectory() && !isSymlink(f)) {
			File[] children = f.listFiles();
			if (children != null) for (File c : children) deleteDir(c);
		}
		f.delete();
	}

	/** Total size of a file, or of all files in a folder tree. */
	public static long recursiveSize(File f) {
		if (!f.isDirectory()) return f.length();
		long total = 0;
		File[] children = f.listFiles();
		if (children != null) for (File c : children) if (!isSymlink(c)) total += recursiveSize(c);
		return total;
	}

	/** True if child lies inside folder (at any depth), by canonical paths. */
	public static boolean isDescendentOf(File child, File folder) {
		File c = canonical(child).getParentFile();
		File f = canonical(folder);
		while (c != null) {
			if (c.equals(f)) return true;
			c = c.getParentFile();
		}
		return false;
	}

	private static File canonical(File f) {
		try {
			return f.getCanonicalFile();
		} catch (IOException x) {
			return f.getAbsoluteFile();
		}
	}

	public static boolean isSymlink(File f) {
		return Files.isSymbolicLink(f.toPath());
	}

	/** Replaces characters that are not allowed in file names with '_'. */
	public static String normaliseAsFilename(String s) {
		return s.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "_");
	}

	public static String trimTrailingSlash(String path) {
		while (path.length() > 1 && (path.endsWith("/") || path.endsWith("\\"))) path = path.substring(0, path.length() - 1);
		return path;
	}
}
