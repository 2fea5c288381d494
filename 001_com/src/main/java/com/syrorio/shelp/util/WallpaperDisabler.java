/*
 * Swaps the desktop wallpaper for a plain one and later puts the saved original back, on Windows
 * and macOS. The public entry points check the OS and hand the work to DisableThread or
 * EnableThread, either on a new thread or by calling run() directly so that the caller waits. Each
 * disable saves the original before changing it: on Windows as a per-user registry value, and on
 * macOS as a bg_<user> file in the working directory. The matching enable reads that record back
 * and then clears it. A record that already exists is not overwritten, so repeated disables keep
 * the first original. Windows changes are applied through pickupWallpaper and the native library,
 * and macOS changes through osascript child processes.
 */
package com.syrorio.shelp.util;

import com.syrorio.CentralDebugging;
import com.syrorio.ClientManagement;
import com.syrorio.utils.NativeLibraryLoader;
import com.syrorio.utils.NativeUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import utils.files.FileUtil;
import utils.ostools.OS;
import utils.progtools.ProcessPrinter;
import utils.stream.StreamUtils;

public class WallpaperDisabler {
	private static final String WALLPAPERKEY = "Wallpaper";
	private static final String TILEWALLPAPERKEY = "TileWallpaper";
	private static final String WALLPAPERSTYLEKEY = "WallpaperStyle";
	/**
	 * Registry value name under Control Panel\Desktop where disableWindows saves the original
	 * Wallpaper path; a non-blank value there marks the wallpaper as disabled.
	 */
	private static final String SHWALLPAPERKEY = "WallpaperShOrigSetting";
	/**
	 * Wallpaper value written while disabled; enableWindows compares the current Wallpaper against
	 * it to tell whether the wallpaper was changed in the meantime.
	 */
	private static String SHWALLPAPERVALUE = "";

	/**
	 * Calls run() directly rather than start(), so the restore happens on the caller's thread and
	 * this returns only when EnableThread has finished; failures are logged inside run() and never
	 * reach the caller.
	 */
	public static void enableWallpaperAndWait() {
		System.out.println("[WallpaperDisabler] asked to enable wallpaper and wait");
		if (!(OS.isWindows() || OS.isMacOS())) {
			System.out.println("[WallpaperDisabler] wallpaper disabling/enabling not supported on this OS");
			return;
		} else
			new EnableThread().run();
	}

	/**
	 * Disables the wallpaper on the calling thread.  This differs to the
	 * disableWallpaper method in that it doesn't return until the wallpaper
	 * has been removed.
	 */
	public static void disableWallpaperAndWait() {
		System.out.println("[WallpaperDisabler] asked to disable wallpaper and wait");
		if (!(OS.isWindows() || OS.isMacOS())) {
			System.out.println("[WallpaperDisabler] wallpaper disabling/enabling not supported on this OS");
			return;
		} else
			new DisableThread().run();
	}

	/**
	 * Gets the current wallpaper on all displays in an OSX environment.
	 * @return the wallpapers, one per desktop, or null if osascript failed
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static String[] getOSXDisplayWallpapers() throws IOException,
			InterruptedException {
		// Asks System Events for every desktop's picture in one call. The reply has one
		// path per line.
		Process exec = Runtime.getRuntime().exec(
				new String[] {
						"osascript",
						"-e",
						"tell application \"System Events\" to set pics to picture of every desktop",
						"-e",
						"set AppleScript's text item delimiters to linefeed",
						"-e",
						"pics as text" });
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		@SuppressWarnings("unused")
		ProcessPrinter pp = new ProcessPrinter(exec, bout, bout);
		// waitFor blocks until osascript exits; only exit code 0 yields an array, and any other
		// code gives null, which disableMacOS and setOSXDisplayWallpapers treat as nothing to save
		// or set.
		int returnCode = exec.waitFor();
		if (returnCode == 0) {
			String result = new String(bout.toByteArray());
			// String.split drops trailing empty strings, so "a\nb\n" gives two entries, not three.
			String[] desktopStrings = result.split("\n");
			ArrayList<String> wallpapers = new ArrayList<String>();
			for (int i = 0; i < desktopStrings.length; i++) {
				String desktopString = desktopStrings[i].trim();
				// Entries starting with "file " lose that prefix, so "file /x/y.png" becomes
				// "/x/y.png"; other lines are kept as they are.
				if (desktopString.startsWith("file ")) {
					desktopString = desktopString.substring("file ".length());
				}
				wallpapers.add(desktopString);
			}
			System.out.println("[WallpaperDisabler] Picked up "
					+ wallpapers.size() + " wallpapers.");
			String[] resultArray = new String[wallpapers.size()];
			wallpapers.toArray(resultArray);
			return resultArray;
		} else
			return null;
	}

	public static void setOSXDisplayWallpapers(String[] wallpapers)
			throws IOException, InterruptedException {
		// Null, as returned by a failed getOSXDisplayWallpapers, is a no-op.
		if (wallpapers == null)
			return;
		System.out
				.println("[WallpaperDisabler] Setting OSX display wallpapers ("
						+ wallpapers.length + ")");
		ArrayList<String> command = new ArrayList<String>();
		command.add("osascript");
		for (int i = 0; i < wallpapers.length; i++) {
			command.add("-e");
			// Desktops are numbered from 1, so wallpapers[0] goes to desktop 1 and wallpapers[2]
			// to desktop 3; all assignments run in one osascript process, with one -e pair per
			// desktop.
			command.add(
					"tell application \"System Events\" to set picture of desktop "
							+ (1 + i) + " to \"" + wallpapers[i] + "\"");
		}
		String[] commandString = new String[command.size()];
		command.toArray(commandString);
		// The process is not waited for, so this returns before the wallpapers are set and the
		// exit code is never checked.
		Process exec = Runtime.getRuntime().exec(commandString);
		@SuppressWarnings("unused")
		ProcessPrinter pp = new ProcessPrinter(exec, System.out, System.out);
	}

	public static void disableWallpaper() {
		System.out
				.println("[WallpaperDisabler] Asked to disable wallpaper");
		if (!(OS.isWindows() || OS.isMacOS())) {
			System.out
					.println("[WallpaperDisabler] Wallpaper disabling/enabling not supported on this OS");
			return;
		} else
			new DisableThread().start();
	}

	/**
	 * pidof exits with 0 when at least one process of that name is running, so the result is
	 * whether a gnome-session process exists; isKDE and isXFCE do the same for their own process
	 * names.
	 */
	public static boolean isGnome() throws IOException, InterruptedException {
		Process exec = Runtime.getRuntime().exec(
				new String[] { "pidof", "gnome-session" });
		@SuppressWarnings("unused")
		ProcessPrinter pp = new ProcessPrinter(exec, System.out, System.err);
		int code = exec.waitFor();
		if (code == 0)
			return true;
		else
			return false;
	}

	public static boolean isKDE() throws IOException, InterruptedException {
		Process exec = Runtime.getRuntime().exec(
				new String[] { "pidof", "ksmserver" });
		@SuppressWarnings("unused")
		ProcessPrinter pp = new ProcessPrinter(exec, System.out, System.err);
		int code = exec.waitFor();
		if (code == 0)
			return true;
		else
			return false;
	}

	public static boolean isXFCE() throws IOException, InterruptedException {
		Process exec = Runtime.getRuntime().exec(
				new String[] { "pidof", "xfce-mcs-manage" });
		@SuppressWarnings("unused")
		ProcessPrinter pp = new ProcessPrinter(exec, System.out, System.err);
		int code = exec.waitFor();
		if (code == 0)
			return true;
		else
			return false;
	}

	/**
	 * A thread used to enable the user wallpaper.
	 */
	private static class EnableThread extends Thread {
		@Override
		public void run() {
			try {
				if (OS.isWindows()) {
					enableWindows();
				} else if (OS.isMacOS()) {
					enableMacOS();
				} else if (OS.isLinux()) {
					enableLinux();
				}
			} catch (Exception ex) {
				if (CentralDebugging.WALLPAPER_DISABLING) {
					ex.printStackTrace();
				}
				System.out
						.println("[WallpaperDisabler] unable to enable wallpaper: "
								+ ex);
			}
		}

		/**
		 * Restores the path saved in oldLinuxBackground.txt in the working directory, trimmed, and
		 * only under Gnome. It tries gsettings, then gconftool-2, then gconftool-1; the Throwable
		 * catch also catches the exception thrown on a non-zero gsettings exit, which is what
		 * moves control to the fallbacks. The file is left in place after restoring, and an empty
		 * or whitespace-only file means nothing is restored.
		 */
		private void enableLinux() throws Exception {
			File oldLinuxBackgroundFile = new File("oldLinuxBackground.txt");
			if (oldLinuxBackgroundFile.exists()) {
				String oldLocation = StreamUtils
						.readAllAsStringASCII(new FileInputStream(
								oldLinuxBackgroundFile));
				if (oldLocation != null && oldLocation.trim().length() > 0) {
					oldLocation = oldLocation.trim();
					if (isGnome()) {
						System.out
								.println("[WallpaperDisabler] Detected Gnome. Setting wallpaper.");
						try {
							Process exec = Runtime.getRuntime().exec(
									new String[] {
											"gsettings",
											"set",
											"org.gnome.desktop.background",
											"picture-uri",
											oldLocation });
							@SuppressWarnings("unused")
							ProcessPrinter pp = new ProcessPrinter(exec,
									System.out, System.err);
							int ret = exec.waitFor();
							if (ret != 0) {
								throw new Exception(
										"GSettings failed. Trying alternative.");
							}
						} catch (Throwable t) {
							System.out
									.println("[WallpaperDisabler] Unable to use gsettings to set background. Trying alternative. ("
											+ t.getMessage() + ")");
							Process exec = Runtime
									.getRuntime()
									.exec(new String[] {
											"gconftool-2",
											"-type",
											"string",
											"-set",
											"/desktop/gnome/background/picture_filename",
											oldLocation });
							@SuppressWarnings("unused")
							ProcessPrinter pp = new ProcessPrinter(exec,
									System.out, System.err);
							int ret = exec.waitFor();
							// gconftool-1 is tried only when gconftool-2 exits non-zero; if both
							// fail, the exception reaches run() and is logged.
							if (ret != 0) {
								exec = Runtime
										.getRuntime()
										.exec(new String[] {
												"gconftool-1",
												"-type",
												"string",
												"-set",
												"/desktop/gnome/background/picture_filename",
												oldLocation });
								pp = new ProcessPrinter(exec, System.out,
										System.err);
								ret = exec.waitFor();
								if (ret != 0) {
									throw new Exception(
											"Unable to set Linux background.");
								}
							}
						}
					}
				}
			}
		}

		/**
		 * Reads the bg_<user> file written by disableMacOS: an int count followed by that many
		 * UTF-8 paths, in desktop order. A missing file throws FileNotFoundException, which run()
		 * logs. The file is deleted before the wallpapers are set, so a second enable finds no
		 * record and a later disable can store a fresh one.
		 */
		private void enableMacOS() throws Exception {
			String localUsername = System.getProperty("user.name");
			String normalisedUsername = FileUtil
					.normaliseAsFilename(localUsername);
			File backgroundSettings = new File("bg_" + normalisedUsername);
			FileInputStream fin = new FileInputStream(backgroundSettings);
			String[] wallpapers = null;
			try {
				int count = StreamUtils.readInt(fin);
				wallpapers = new String[count];
				for (int i = 0; i < count; i++) {
					wallpapers[i] = StreamUtils.readStringUTF8(fin);
				}
			} finally {
				if (fin != null)
					fin.close();
			}
			backgroundSettings.delete();
			if (wallpapers != null) {
				setOSXDisplayWallpapers(wallpapers);
			}
		}

		/**
		 * Chooses the registry hive the same way as disableWindows, then restores only when a
		 * saved original exists and the current Wallpaper still equals SHWALLPAPERVALUE.
		 */
		private void enableWindows() {
			String ssid = "";
			try {
				// Any failure of the native SID lookup falls back to the slow WSessionInfo lookup,
				// with clearStaticWSessionInfo called first.
				ssid = NativeUtils.getInstance().getConsoleUserSid();
			} catch (Throwable t) {
				t.printStackTrace();
				WSessionInfo.clearStaticWSessionInfo();
				WSessionInfo session = WSessionInfo
						.getStaticWSessionInfo_Slow();
				if (session != null && session.getSessionSid() != null)
					ssid = session.getSessionSid();
			}
			System.out.println("[WallpaperDisabler] SSID is " + ssid);
			String wallpaperPath = null;
			// With a SID, that user's hive is edited, e.g. HKU\<sid>\Control Panel\Desktop;
			// without one, simple-gateway mode gives up because there is no user to target, and
			// otherwise HKCU is used.
			if (ssid.length() > 0) {
				wallpaperPath = "HKU\\" + ssid + "\\Control Panel\\Desktop";
			} else if (ClientManagement.isSimpleGateway()) {
				System.out
						.println("[WallpaperDisabler] no sid to identify proper wallpaper, unable to identify user to switch wallpaper in non-user (SG) session");
				return;
			} else {
				wallpaperPath = "HKCU\\Control Panel\\Desktop";
			}
			String wpath = WReg.get(wallpaperPath, SHWALLPAPERKEY, "REG_SZ");
			if (wpath.length() == 0) {
				// No original wallpaper stored. It's probably enabled
				// already.
				System.out
						.println("[WallpaperDisabler] wallpaper already enabled");
				return;
			}
			// Compare the current wallpaper and the modified wallpaper value.
			String currentSettings = WReg
					.get(wallpaperPath, WALLPAPERKEY, "REG_SZ");
			if (!currentSettings.equals(SHWALLPAPERVALUE)) {
				// Wallpaper has altered. Do not set wallpaper, just clear
				// record.
				System.out
						.println("[WallpaperDisabler] Wallpaper altered in the interim, unable to re-enable, deleting old settings");
				// The record is deleted even here, so a later disable will save the wallpaper that
				// is current at that point as the original.
				WReg.deleteValue(wallpaperPath, SHWALLPAPERKEY);
				return;
			}
			// Replace wallpaper.
			WReg.set(wallpaperPath, WALLPAPERKEY, wpath, "REG_SZ");
			// Delete old setting.
			WReg.deleteValue(wallpaperPath, SHWALLPAPERKEY);
			// Refresh wallpaper.
			String tileWallpaperValue = WReg.get(wallpaperPath,
					TILEWALLPAPERKEY, "REG_SZ");
			String styleValue = WReg.get(wallpaperPath,
					WALLPAPERSTYLEKEY, "REG_SZ");
			// The restored path, not SHWALLPAPERVALUE, is what pickupWallpaper applies, together
			// with the style and tile values now in the user's hive.
			pickupWallpaper(styleValue, wpath, tileWallpaperValue);
		}

	}

	/**
	 * A thread used to disable the user wallpaper.
	 */
	private static class DisableThread extends Thread {
		@Override
		public void run() {
			try {
				if (OS.isWindows()) {
					disableWindows();
				} else if (OS.isMacOS()) {
					disableMacOS();
				} else if (OS.isLinux()) {
					disableLinux();
				}
			} catch (Exception x) {
				if (CentralDebugging.WALLPAPER_DISABLING) {
					x.printStackTrace();
				}
				System.out
						.println("[WallpaperDisabler] unable to disable wallpaper: "
								+ x);
			}
		}

		/**
		 * Saves the current Wallpaper under SHWALLPAPERKEY and then overwrites Wallpaper with
		 * SHWALLPAPERVALUE; saving first is what lets enableWindows restore it. The hive is chosen
		 * exactly as in enableWindows.
		 */
		private void disableWindows() {
			String ssid = "";
			/*
			 * Use the user SID attached to the console session. If it can't be
			 * obtained natively, fall back to the SID of the current session.
			 */
			try {
				ssid = NativeUtils.getInstance().getConsoleUserSid();
			} catch (Throwable t) {
				t.printStackTrace();
				// T times only the fallback session lookup, in milliseconds, for the log line
				// below.
				long T = System.currentTimeMillis();
				WSessionInfo.clearStaticWSessionInfo();
				WSessionInfo session = WSessionInfo
						.getStaticWSessionInfo_Slow();
				T = System.currentTimeMillis() - T;
				System.out
						.println("[WallpaperDisabler] Took " + T
								+ " to get session info");
				if (session != null && session.getSessionSid() != null)
					ssid = session.getSessionSid();
			}
			System.out.println("[WallpaperDisabler] SSID is " + ssid);
			String wallpaperPath = null;
			if (ssid.length() > 0) {
				wallpaperPath = "HKU\\" + ssid + "\\Control Panel\\Desktop";
			} else if (ClientManagement.isSimpleGateway()) {
				System.out
						.println("[WallpaperDisabler] no sid to identify proper wallpaper, unable to identify user to switch wallpaper in non-user (SG) session");
				return;
			} else {
				wallpaperPath = "HKCU\\Control Panel\\Desktop";
			}
			System.out.println("[WallpaperDisabler] Wallpaperpath is "
					+ wallpaperPath);
			// Get the stored original wallpaper, if any.
			String setAlready = WReg.get(wallpaperPath, SHWALLPAPERKEY, "REG_SZ");
			if (CentralDebugging.WALLPAPER_DISABLING) {
				System.out
						.println("[WallpaperDisabler] Currently stored wallpaper is "
								+ setAlready);
			}
			// A non-blank saved value means an earlier disable already ran; returning keeps that
			// first original instead of saving the replacement wallpaper over it.
			if (setAlready.trim().length() > 0) {
				System.out
						.println("[WallpaperDisabler] Wallpaper already disabled");
				// already run.
				return;
			}
			// Get windows wallpaper path.
			String wpath = WReg.get(wallpaperPath, WALLPAPERKEY, "REG_SZ");
			System.out
					.println("[WallpaperDisabler] Windows wallpaper path is currently "
							+ wpath);
			WReg.set(wallpaperPath, SHWALLPAPERKEY, wpath, "REG_SZ");

			WReg.set(wallpaperPath, WALLPAPERKEY, SHWALLPAPERVALUE, "REG_SZ");

			String tileWallpaperValue = WReg.get(wallpaperPath,
					TILEWALLPAPERKEY, "REG_SZ");
			String styleValue = WReg.get(wallpaperPath,
					WALLPAPERSTYLEKEY, "REG_SZ");
			// The tile value is passed along, but pickupWallpaper only logs it.
			pickupWallpaper(styleValue, SHWALLPAPERVALUE, tileWallpaperValue);
		}

		/**
		 * Points every desktop at a solid image: the system Solid Aqua Dark Blue picture when it
		 * exists, otherwise a grey tile file in the working directory, generated by
		 * createTemporaryImage if absent.
		 */
		private void disableMacOS() throws Exception {
			File targetFile = new File(
					"/Library/Desktop Pictures/Solid Colors/Solid Aqua Dark Blue.png");
			if (!targetFile.exists()) {
				targetFile = new File("simplehelp_grey_tile.png");
				if (!targetFile.exists()) {
					createTemporaryImage(targetFile);
				}
			}
			String localUsername = System.getProperty("user.name");
			String normalisedUsername = FileUtil
					.normaliseAsFilename(localUsername);
			File backgroundSettings = new File("bg_" + normalisedUsername);
			FileOutputStream fout = null;
			try {
				// File.length() is 0 for a missing or empty file, so the current wallpapers are
				// fetched only when no record exists; an existing record is kept, so a second
				// disable does not save the solid image as the original.
				String[] existingDisplayWallpapers = backgroundSettings.length() > 0 ? null
						: getOSXDisplayWallpapers();
				if (existingDisplayWallpapers != null) {
					fout = new FileOutputStream(backgroundSettings);
					// Written as a count followed by the paths, matching what enableMacOS reads.
					// If osascript failed or a record already exists, no file is written.
					StreamUtils.writeInt(fout,
							existingDisplayWallpapers.length);
					for (int i = 0; i < existingDisplayWallpapers.length; i++) {
						StreamUtils.writeStringUTF8(fout,
								existingDisplayWallpapers[i]);
					}
				}
			} finally {
				if (fout != null)
					fout.close();
			}
			// System Events is tried first; Finder is used only when that exits non-zero, and the
			// Finder exit code is not acted on.
			Process exec = Runtime
					.getRuntime()
					.exec(new String[] {
							"osascript",
							"-e",
							"tell application \"System Events\" to set picture of every desktop to \""
									+ targetFile.getAbsolutePath() + "\"" });
			@SuppressWarnings("unused")
			ProcessPrinter pp = new ProcessPrinter(exec, System.out, System.out);
			int returnCode = exec.waitFor();
			if (returnCode != 0) {
				exec = Runtime
						.getRuntime()
						.exec(new String[] {
								"osascript",
								"-e",
								"tell application \"Finder\" to set picture of every desktop to \""
										+ targetFile.getAbsolutePath() + "\"" });
				pp = new ProcessPrinter(exec, System.out, System.out);
				returnCode = exec.waitFor();
			}
		}

		/**
		 * Captures the Gnome background from gsettings, or else from gconftool-2 and then
		 * gconftool-1, and stores the raw ASCII output in oldLinuxBackground.txt, which
		 * enableLinux trims. KDE and XFCE are only detected and logged, so oldBackground stays
		 * null and nothing is written for them.
		 */
		private void disableLinux() throws Exception {
			String oldBackground = null;
			File oldLinuxBackgroundFile = new File("oldLinuxBackground.txt");
			if (isGnome()) {
				System.out.println("[WallpaperDisabler] Detected Gnome");
				{
					try {
						Process exec = Runtime.getRuntime().exec(
								new String[] { "gsettings", "get",
										"org.gnome.desktop.background",
										"picture-uri" });
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						@SuppressWarnings("unused")
						ProcessPrinter pp = new ProcessPrinter(exec, bout,
								System.err);
						int ret = exec.waitFor();
						if (ret != 0) {
							throw new Exception(
									"GSettings failed. Trying alternative.");
						}
						oldBackground = new String(bout.toByteArray(), "ASCII");
					} catch (Throwable t) {
						System.out
								.println("[WallpaperDisabler] Unable to use gsettings to set background. Trying alternative. ("
										+ t.getMessage() + ")");
						Process exec = Runtime
								.getRuntime()
								.exec("gconftool-2 -type string -get /desktop/gnome/background/picture_filename");
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						ProcessPrinter pp = new ProcessPrinter(exec, bout,
								System.err);
						// bout is replaced before the gconftool-1 run, so only the output of the
						// tool that succeeded is stored.
						int ret = exec.waitFor();
						if (ret != 0) {
							exec = Runtime
									.getRuntime()
									.exec("gconftool-1 -type string -get /desktop/gnome/background/picture_filename");
							bout = new ByteArrayOutputStream();
							pp = new ProcessPrinter(exec, bout, System.err);
							ret = exec.waitFor();
							if (ret != 0) {
								throw new Exception(
										"Unable to detect Linux background.");
							}
						}
						oldBackground = new String(bout.toByteArray(), "ASCII");
					}
				}
			} else if (isKDE()) {
				System.out.println("[WallpaperDisabler] Detected KDE");
			} else if (isXFCE()) {
				System.out.println("[WallpaperDisabler] Detected XFCE");
			}
			if (oldBackground != null) {
				// An existing file is never overwritten, which keeps the first saved background
				// across repeated disables.
				if (!oldLinuxBackgroundFile.exists()) {
					FileOutputStream fout = new FileOutputStream(
							oldLinuxBackgroundFile);
					fout.write(oldBackground.getBytes("ASCII"));
					fout.close();
				}
			}
		}
	}

	/**
	 * Copies the wallpaper style into the HKEY_USERS default desktop settings
	 * and asks the native code to apply the wallpaper change.
	 */
	private static void pickupWallpaper(String style, String wpath,
			String tileWallpaper) {
		System.out
				.println("[WallpaperDisabler] WallpaperDisabler path is "
						+ wpath);
		System.out
				.println("[WallpaperDisabler] WallpaperDisabler style is "
						+ style);
		System.out
				.println("[WallpaperDisabler] WallpaperDisabler tile is "
						+ tileWallpaper);
		// The style goes into the .DEFAULT hive whichever user hive was edited, and before the
		// blank check, so even a blank style is written there.
		String wallpaperPath = "HKU\\.DEFAULT\\Control Panel\\Desktop";
		WReg.set(wallpaperPath, WALLPAPERSTYLEKEY, style, "REG_SZ");

		if (style.trim().length() == 0) {
			// Blank wallpaper style. Not trying to change wallpaper, just move
			// on.
			System.out
					.println("[WallpaperDisabler] Blank (missing) wallpaper style - not adjusting wallpaper");
			return;
		}

		// The style must parse as an int, e.g. "2" gives pickupWallpaperChange(2, wpath); a
		// non-numeric style throws NumberFormatException, which is caught and printed like any
		// native failure.
		try {
			NativeUtils.getInstance().pickupWallpaperChange(
					Integer.parseInt(style), wpath);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * This method uses Java 2D to create a plain grey image.
	 * 
	 * @param output
	 *            the target file we're writing to
	 */
	private static void createTemporaryImage(File output) {
		// A 128x128 image filled with RGB 120,133,151; a write failure is only logged, and the
		// output file is then not created.
		BufferedImage image = new BufferedImage(128, 128,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = image.createGraphics();
		g2d.setColor(new Color(120, 133, 151));
		g2d.fillRect(0, 0, image.getWidth(), image.getHeight());
		g2d.dispose();
		try {
			ImageIO.write(image, "png", output);
		} catch (IOException e) {
			System.out
					.println("[WallpaperDisabler] Unable to generate temporary gray image");
			e.printStackTrace();
		}
	}

	/**
	 * Loads native libraries from the working directory and sets the ClientManagement flags before
	 * either path reads them. "disable" starts the background thread, and the JVM stays up until
	 * that non-daemon thread ends; any other first argument enables on this thread, and no
	 * argument at all throws ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws Exception {
		NativeLibraryLoader.loadLibrary(new File("."));
		ClientManagement.SIMPLEGATEWAY = false;
		ClientManagement.SIMPLEHELP = true;
		if (args[0].equals("disable")) {
			System.out
					.println("[WallpaperDisabler] Disabling wallpaper...");
			disableWallpaper();
		} else {
			System.out
					.println("[WallpaperDisabler] Enabling wallpaper...");
			enableWallpaperAndWait();
		}
	}
}
