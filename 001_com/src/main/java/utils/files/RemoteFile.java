package utils.files;

import java.io.File;

/** A path on the other machine, written with that machine's separator. */
public class RemoteFile {

	private final File file;
	private final boolean windows;

	public RemoteFile(File file, boolean remoteIsWindows) {
		this.file = file;
		this.windows = remoteIsWindows;
	}

	public File getFile() {
		return file;
	}

	/** The path with the remote separator; "" for no file (the list of roots). */
	public String getRemotePath() {
		if (file == null) return "";
		String p = file.getPath();
		return windows ? p.replace('/', '\\') : p.replace('\\', '/');
	}

	public String toString() {
		return getRemotePath();
	}
}
