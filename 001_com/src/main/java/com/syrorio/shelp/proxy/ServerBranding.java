package com.syrorio.shelp.proxy;

import com.syrorio.shelp.common.AbstractBranding;

import java.io.File;

/**
 * The server's branding: lib/branding, overridden by configuration/branding (where technicians save
 * theirs), plus the name that the customer's support download is saved under.
 */
public class ServerBranding extends AbstractBranding {

	private static ServerBranding INSTANCE;

	public static synchronized ServerBranding get() {
		if (INSTANCE == null) loadLocalServerBranding();
		return INSTANCE;
	}

	public static synchronized void loadLocalServerBranding() {
		ServerBranding branding = new ServerBranding();
		branding.loadBrandingFrom(new File("lib"), false);
		branding.loadBrandingFrom(new File("configuration"), true);
		INSTANCE = branding;
	}

	public byte[] getSplashImageBytes(boolean isCustomerFacing) {
		return splashBytes;
	}

	/** The name the support download is saved under, or null to keep its own. */
	public String getRemoteSupportDownloadName() {
		return settings.supportExeFormat;
	}

	public boolean shouldRemoteSupportDownloadKeepOS() {
		return settings.supportExeKeepOS;
	}

	public boolean shouldRemoteSupportDownloadKeepType() {
		return settings.supportExeKeepType;
	}
}
