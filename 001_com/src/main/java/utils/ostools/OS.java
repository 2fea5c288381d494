package utils.ostools;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.util.Locale;

/**
 * The operating system this JVM runs on, from the os.name, os.version and os.arch properties.
 * base_type: 0 = Windows, 1 = macOS, 2 = Linux. variant: for Windows an ordered version code
 * (the WINDOWS_* constants), 0 elsewhere. linux_arch: one of the ARCH_* constants on Linux.
 */
public class OS {

	public static final int WINDOWS = 0, MACOS = 1, LINUX = 2, OTHER = 3;

	public static final int WINDOWS_PRE_XP = 1, WINDOWS_XP = 2, WINDOWS_2003 = 3, WINDOWS_VISTA = 4,
			WINDOWS_7 = 5, WINDOWS_8 = 6, WINDOWS_10 = 7;

	public static final int ARCH_X86 = 0, ARCH_X86_64 = 1, ARCH_ARM = 2, ARCH_ARM64 = 3, ARCH_OTHER = 4;

	public static int base_type;
	public static int variant;
	public static int linux_arch;

	static {
		detect(System.getProperty("os.name", ""), System.getProperty("os.version", ""), System.getProperty("os.arch", ""));
	}

	static void detect(String name, String version, String arch) {
		String n = name.toLowerCase(Locale.ROOT);
		variant = 0;
		linux_arch = 0;
		if (n.startsWith("windows")) {
			base_type = WINDOWS;
			variant = windowsVariant(n, version);
		} else if (n.startsWith("mac") || n.contains("os x") || n.startsWith("darwin")) {
			base_type = MACOS;
		} else if (n.startsWith("linux")) {
			base_type = LINUX;
			String a = arch.toLowerCase(Locale.ROOT);
			if (a.equals("amd64") || a.equals("x86_64")) linux_arch = ARCH_X86_64;
			else if (a.equals("aarch64") || a.equals("arm64")) linux_arch = ARCH_ARM64;
			else if (a.startsWith("arm")) linux_arch = ARCH_ARM;
			else if (a.matches("i[3-6]86|x86")) linux_arch = ARCH_X86;
			else linux_arch = ARCH_OTHER;
		} else {
			base_type = OTHER;
		}
	}

	private static int windowsVariant(String name, String version) {
		if (name.contains("95") || name.contains("98") || name.contains("me") || name.equals("windows nt") || name.contains("2000")) return WINDOWS_PRE_XP;
		if (name.contains("xp")) return WINDOWS_XP;
		if (name.contains("2003")) return WINDOWS_2003;
		if (name.contains("vista") || name.equals("windows server 2008")) return WINDOWS_VISTA;
		if (name.contains(" 7") || name.contains("2008 r2")) return WINDOWS_7;
		if (name.contains(" 8") || name.contains("2012")) return WINDOWS_8;
		if (name.contains("10") || name.contains("11") || name.contains("2016") || name.contains("2019") || name.contains("2022")) return WINDOWS_10;
		try {
			double v = Double.parseDouble(version);
			if (v >= 10) return WINDOWS_10;
			if (v >= 6.2) return WINDOWS_8;
			if (v >= 6.1) return WINDOWS_7;
			if (v >= 6.0) return WINDOWS_VISTA;
			if (v >= 5.2) return WINDOWS_2003;
			if (v >= 5.1) return WINDOWS_XP;
			return WINDOWS_PRE_XP;
		} catch (NumberFormatException x) {
			return WINDOWS_10;
		}
	}

	public static boolean isWindows() {
		return base_type == WINDOWS;
	}

	public static boolean isMacOS() {
		return base_type == MACOS;
	}

	public static boolean isLinux() {
		return base_type == LINUX;
	}

	public static boolean isWindowsPreXp() {
		return isWindows() && variant == WINDOWS_PRE_XP;
	}

	public static boolean isWindowsXpOr2003() {
		return isWindows() && (variant == WINDOWS_XP || variant == WINDOWS_2003);
	}

	public static boolean isWindowsVistaOrAbove() {
		return isWindows() && isVariantVistaOrAbove(variant);
	}

	public static boolean isWindows8OrAbove() {
		return isWindows() && isVariantWindows8OrAbove(variant);
	}

	public static boolean isVariantWindowsXPOrAbove(int v) {
		return v >= WINDOWS_XP;
	}

	public static boolean isVariantVistaOrAbove(int v) {
		return v >= WINDOWS_VISTA;
	}

	public static boolean isVariantWindows7OrAbove(int v) {
		return v >= WINDOWS_7;
	}

	public static boolean isVariantWindows8OrAbove(int v) {
		return v >= WINDOWS_8;
	}

	/** A Mac whose main screen draws at double scale. */
	public static boolean isOSXRetina() {
		if (!isMacOS() || GraphicsEnvironment.isHeadless()) return false;
		GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		return gd.getDefaultConfiguration().getDefaultTransform().getScaleX() >= 2.0;
	}
}
