package com.syrorio.shelp.common;

import com.syrorio.VersionUtil;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.tech.admin.BrandingSettings;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import utils.files.FileUtil;
import utils.swing.images.ImageLoader;

/**
 * The branding an app shows: its name, logos and splash image. They are read from the files of a
 * "branding" folder (branding.properties, applet_splash.png, logo_full.png, logo_blue|green_N.png,
 * systemtray_blue|green_16.png); what is not there falls back to the built-in name and logos. The
 * boolean of the logo getters picks the support (blue) or the access (green) logo. Each subclass
 * holds its one instance (get()).
 */
public abstract class AbstractBranding {

	protected BrandingSettings settings = new BrandingSettings();
	protected byte[] splashBytes;
	private BufferedImage splash;
	private final java.util.HashMap<String, ImageIcon> images = new java.util.HashMap<String, ImageIcon>();
	private long mostRecentLoaded = 0L;

	/**
	 * Loads the files of parent/branding. With keepLoaded, a file that is not there leaves what was
	 * loaded before; without it, it goes back to the built-in default.
	 */
	public synchronized void loadBrandingFrom(File parent, boolean keepLoaded) {
		File folder = new File(parent, "branding");
		File props = new File(folder, "branding.properties");
		if (!keepLoaded) {
			settings = new BrandingSettings();
			splashBytes = null;
			splash = null;
			images.clear();
			mostRecentLoaded = 0L;
		}
		settings.loadFromProperties(props);
		File[] files = folder.listFiles();
		if (files == null) return;
		for (File f : files) {
			String name = f.getName();
			if (!name.endsWith(".png")) continue;
			try {
				byte[] data = FileUtil.readFile(f);
				if (name.equals("applet_splash.png")) {
					splashBytes = data;
					splash = ImageIO.read(new ByteArrayInputStream(data));
				} else {
					images.put(name, new ImageIcon(data));
				}
				mostRecentLoaded = Math.max(mostRecentLoaded, f.lastModified());
			} catch (Exception x) {
				System.out.println("[Branding] Unable to load " + f + ": " + x);
			}
		}
	}

	public long getMostRecentLoadedImageLastModified() {
		return mostRecentLoaded;
	}

	/** The newest modification time of the files in the folder, 0 if there are none. */
	public static long getMostRecentlyModifiedResource(File folder) {
		long newest = 0L;
		File[] files = folder.listFiles();
		if (files != null) for (File f : files) newest = Math.max(newest, f.lastModified());
		return newest;
	}

	/** The branded name where one is set and the name is shown to customers, else the product's. */
	public String getApplicationName(boolean isCustomerFacing) {
		if (isCustomerFacing && settings.appName != null && settings.appName.trim().length() > 0)
			return settings.appName.trim();
		return OemBranding.OEM_APPLICATION_NAME;
	}

	public String getApplicationNameWithVersion(boolean isCustomerFacing) {
		return getApplicationName(isCustomerFacing) + " " + VersionUtil.getShortVersion();
	}

	/** The splash image, or null when none is loaded. */
	public BufferedImage getSplashImage(boolean isCustomerFacing) {
		return splash;
	}

	public ImageIcon getFullLogo(boolean support) {
		ImageIcon icon = images.get("logo_full.png");
		return icon != null ? icon : getLogo256(support);
	}

	public ImageIcon getLogo16(boolean support) {
		return getLogo("systemtray_" + colour(support) + "_16.png", support, 16);
	}

	public ImageIcon getLogo32(boolean support) {
		return getLogo("logo_" + colour(support) + "_32.png", support, 32);
	}

	public ImageIcon getLogo48(boolean support) {
		return getLogo("logo_" + colour(support) + "_48.png", support, 48);
	}

	public ImageIcon getLogo256(boolean support) {
		return getLogo("logo_" + colour(support) + "_256.png", support, 256);
	}

	private static String colour(boolean support) {
		return support ? "blue" : "green";
	}

	private ImageIcon getLogo(String file, boolean support, int size) {
		ImageIcon icon = images.get(file);
		if (icon != null) return icon;
		ImageIcon builtIn = ImageLoader.getImageIcon("images/logos/logo/SH_" + (support ? "Blue" : "Green") + "_256x256.png");
		return new ImageIcon(builtIn.getImage().getScaledInstance(size, size, Image.SCALE_SMOOTH));
	}
}
