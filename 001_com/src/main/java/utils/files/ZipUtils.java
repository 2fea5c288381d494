package utils.files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Zip archives of files and folders. */
public class ZipUtils {

	/** Writes file.zip beside the file; the original is deleted afterwards if asked. */
	public static File zipSingleFile(File f, boolean deleteOriginal) throws IOException {
		File zip = new File(f.getPath() + ".zip");
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zip));
		try {
			zout.putNextEntry(new ZipEntry(f.getName()));
			Files.copy(f.toPath(), zout);
			zout.closeEntry();
		} finally {
			zout.close();
		}
		if (deleteOriginal) f.delete();
		return zip;
	}

	/**
	 * Adds source (a file, or a folder tree) with entry names relative to base, leaving out
	 * anything whose name is in excludes.
	 */
	public static void appendAllToZip(ZipOutputStream zout, File base, File source, String[] excludes) throws IOException {
		List<String> ex = Arrays.asList(excludes == null ? new String[0] : excludes);
		if (ex.contains(source.getName())) return;
		String name = base.getCanonicalFile().toPath().relativize(source.getCanonicalFile().toPath()).toString().replace('\\', '/');
		if (source.isDirectory()) {
			if (name.length() > 0) {
				zout.putNextEntry(new ZipEntry(name + "/"));
				zout.closeEntry();
			}
			File[] children = source.listFiles();
			if (children != null) for (File c : children) appendAllToZip(zout, base, c, excludes);
		} else if (source.isFile()) {
			zout.putNextEntry(new ZipEntry(name));
			Files.copy(source.toPath(), zout);
			zout.closeEntry();
		}
	}
}
