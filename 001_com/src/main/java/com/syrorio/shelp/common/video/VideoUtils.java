package com.syrorio.shelp.common.video;

import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.tech.video.VideoMetadata;

import java.awt.Dimension;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import utils.dataservice.gziplist.SplitChunkList;
import utils.files.FileUtil;

/**
 * Session recordings: a recording (.svf) is a split chunk list (the file, then file.part2, ...)
 * whose header holds the VideoMetadata; beside it sit its .cfg (the viewing password) and its HTML
 * export. A recording's file name is made from the session's start time and ID, the same on the
 * technician's machine and in the server's recordings folder.
 */
public class VideoUtils {

	/** The server's recordings folder. */
	public static final File VIDEOS_FOLDER = new File("configuration", "recordings");

	/** A recording's settings: the password asked before it is shown (none if null or empty). */
	public static class VideoConfig {

		public byte[] passwordBytesUTF8;

		public boolean hasPassword() {
			return passwordBytesUTF8 != null && passwordBytesUTF8.length > 0;
		}
	}

	private static String baseName(long startTime, String id) {
		return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS").format(new Date(startTime)) + "_" + String.valueOf(id).replaceAll("[^A-Za-z0-9_-]", "_");
	}

	public static File getServerVideoFile(long startTime, String id, String extension) {
		return new File(VIDEOS_FOLDER, baseName(startTime, id) + extension);
	}

	public static File getVideoFileName(File parentFolder, AbstractSession session, String extension) {
		return new File(parentFolder, baseName(session.getStartTime(), session.getSessionID()) + extension);
	}

	/** The settings in the file, or null if there is none. */
	public static VideoConfig loadConfig(File configFile) throws IOException {
		if (!configFile.exists()) return null;
		VideoConfig config = new VideoConfig();
		config.passwordBytesUTF8 = FileUtil.readFile(configFile);
		return config;
	}

	public static void saveConfig(File configFile, VideoConfig config) throws IOException {
		configFile.getParentFile().mkdirs();
		FileUtil.writeFile(configFile, config.passwordBytesUTF8 == null ? new byte[0] : config.passwordBytesUTF8);
	}

	public static int getPartsCount(File videoFile) {
		int count = 0;
		for (File f = videoFile; f.exists(); f = SplitChunkList.iterate(f)) count++;
		return count;
	}

	public static long getTotalSize(File videoFile) {
		long size = 0;
		for (File f = videoFile; f.exists(); f = SplitChunkList.iterate(f)) size += f.length();
		return size;
	}

	public static long getVideoDuration(File videoFile) throws IOException {
		return readMetadata(videoFile).getDuration();
	}

	/** The largest screen size recorded, or null if none was. */
	public static Dimension getScreenSize(File videoFile) throws IOException {
		return readMetadata(videoFile).getScreenSize();
	}

	private static VideoMetadata readMetadata(File videoFile) throws IOException {
		// The chunk header (see ChunkHeader): reserved size, data length, then the data.
		try (DataInputStream in = new DataInputStream(new FileInputStream(videoFile))) {
			in.readInt();
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			return VideoMetadata.deserialise(data);
		}
	}
}
