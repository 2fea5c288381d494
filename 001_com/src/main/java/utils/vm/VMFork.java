package utils.vm;

import java.io.File;

/** Finds the java executable to start other JVMs with. */
public class VMFork {

	private static String override = null;

	/** Used instead of the running JVM's java from now on (e.g. a bundled native launcher). */
	public static void overrideDefaultJavaExe(String exe) {
		override = exe;
	}

	public static String getJavaExe() {
		if (override != null) return override;
		return getJavaExe(System.getProperty("java.home"));
	}

	public static String getJavaExe(String javaHome) {
		String exe = utils.ostools.OS.isWindows() ? "java.exe" : "java";
		return new File(new File(javaHome, "bin"), exe).getAbsolutePath();
	}
}
