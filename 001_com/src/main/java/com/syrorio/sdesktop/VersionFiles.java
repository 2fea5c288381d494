package com.syrorio.sdesktop;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;

import utils.string.HexData;

/**
 * Lists of files a server offers for download, one line a file:
 * {@code ACTION:name:size:md5}. A file that does not exist is listed with size 0 and no MD5.
 */
public class VersionFiles
{
	public static class FileInfo
	{
		public String filename;
		public long requiredFileSize;
	}

	/** Reads the list at url. */
	public static FileInfo[] parseVersionFiles(String url) throws IOException {
		URLConnection con = new URL(url).openConnection();
		con.setUseCaches(false);
		ArrayList<FileInfo> infos = new ArrayList<FileInfo>();
		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				String[] parts = line.trim().split(":", -1);
				if (parts.length < 3) continue;
				FileInfo info = new FileInfo();
				info.filename = parts[1];
				info.requiredFileSize = Long.parseLong(parts[2]);
				infos.add(info);
			}
		} finally {
			in.close();
		}
		return infos.toArray(new FileInfo[infos.size()]);
	}

	/** @return the hex MD5 of the file, or "" when it cannot be read */
	public static String getMD5OfFile(File file) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			try {
				byte[] buf = new byte[16384];
				int n;
				while ((n = in.read(buf)) != -1) {
					md5.update(buf, 0, n);
				}
			} finally {
				in.close();
			}
			return HexData.byteArrayToHexString(md5.digest());
		} catch (Exception x) {
			return "";
		}
	}

	/** Lists file under its own name. */
	public static void appendToBuffer(String action, File file, StringBuffer sb) {
		appendToBuffer(action, file.getName(), file, sb);
	}

	/** Lists file under name. */
	public static void appendToBuffer(String action, String name, File file, StringBuffer sb) {
		boolean exists = file != null && file.isFile();
		sb.append(action).append(':').append(name).append(':');
		sb.append(exists ? file.length() : 0L).append(':');
		sb.append(exists ? getMD5OfFile(file) : "").append('\n');
	}
}
