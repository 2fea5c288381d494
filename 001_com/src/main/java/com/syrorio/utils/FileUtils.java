package com.syrorio.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** File helpers used by the server and technician programs. */
public class FileUtils {

	public static byte[] readFileBinary(String path) throws IOException {
		return Files.readAllBytes(new File(path).toPath());
	}

	/** Deletes the folder and all it holds; true if it is gone afterwards. */
	public static boolean deleteDirectoryAndContents(File dir) {
		utils.files.FileUtil.deleteDir(dir);
		return !dir.exists();
	}

	/** The first of the files that exists, or null. */
	public static File findFirstExistingFile(File[] files) {
		for (File f : files) if (f != null && f.exists()) return f;
		return null;
	}
}
