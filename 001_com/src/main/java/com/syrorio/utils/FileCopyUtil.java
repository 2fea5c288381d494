package com.syrorio.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Copies files between folders. */
public class FileCopyUtil {

	/** Copies name from srcDir to destDir; false when the source does not exist. */
	public static boolean copyFile(String name, File srcDir, File destDir) throws IOException {
		File src = new File(srcDir, name);
		if (!src.isFile()) return false;
		destDir.mkdirs();
		fastCopyFile(src, new File(destDir, name));
		return true;
	}

	public static boolean copyFile(String name, String srcDir, String destDir) throws IOException {
		return copyFile(name, new File(srcDir), new File(destDir));
	}

	public static boolean copyFile(String name, File srcDir, String destDir) throws IOException {
		return copyFile(name, srcDir, new File(destDir));
	}

	public static boolean copyFile(String name, String srcDir, File destDir) throws IOException {
		return copyFile(name, new File(srcDir), destDir);
	}

	public static void fastCopyFile(File src, File dest) throws IOException {
		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	}

	/** Copies a file, or a folder with everything in it, into destDir. */
	public static void fastCopyFiles(File src, File destDir) throws IOException {
		File dest = new File(destDir, src.getName());
		if (src.isDirectory()) {
			dest.mkdirs();
			File[] children = src.listFiles();
			if (children != null) for (File c : children) fastCopyFiles(c, dest);
		} else {
			destDir.mkdirs();
			fastCopyFile(src, dest);
		}
	}

	public static void storeBytesToFile(byte[] data, String name, String dir) throws IOException {
		new File(dir).mkdirs();
		Files.write(new File(dir, name).toPath(), data);
	}
}
