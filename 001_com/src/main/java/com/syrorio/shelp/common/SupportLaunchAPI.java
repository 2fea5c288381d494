package com.syrorio.shelp.common;

import build.BuildConstants;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import jwrapper.cmdline.JWCommandLineWrapper;

import utils.files.FileUtil;
import utils.progtools.URIUtil;
import utils.string.Base64;

/**
 * SimpleHelp Pulic Support Session API
 */
public class SupportLaunchAPI {

	public static final String ON = "on", OFF = "off", OPTIONAL = "optional";

	/**
	 * Collects the launch properties for the customer app. Each setter overwrites one key, and
	 * launch passes the whole set.
	 */
	Properties lprops = new Properties();

	public SupportLaunchAPI() {
		// Every supported language is offered unless setForceSingleLanguage replaces the list.
		lprops.setProperty("supported_langs", Language.getAllSupportedLanguages());
	}

	public void setForceSingleLanguage(final String langcode) {
		lprops.setProperty("supported_langs", langcode);
	}

	/**
	 * Builds "on,<name>,key=value,..." with each piece URL-encoded, so name "Jo" and info {os=win}
	 * give "on,Jo,os=win". If encoding throws, the raw text is used instead. Entries follow the
	 * hash order of info, not insertion order, and every key must be a String.
	 */
	public void setConnectNow(final String name, final Properties info) {
		final StringBuffer result = new StringBuffer();
		result.append(ON);
		result.append(',');
		try {
			result.append(URIUtil.urlEncodeSingleURLQueryKeyValue(name));
		} catch (final Throwable t) {
			result.append(name);
		}
		final Object[] keys = info.keySet().toArray();
		for (int i = 0; i < keys.length; i++) {
			String key = (String) keys[i];
			String value = info.getProperty(key);
			try {
				key = URIUtil.urlEncodeSingleURLQueryKeyValue(key);
			} catch (final Throwable t) {
			}
			try {
				value = URIUtil.urlEncodeSingleURLQueryKeyValue(value);
			} catch (final Throwable t) {
			}
			result.append(',').append(key).append('=').append(value);
		}
		lprops.setProperty("connectnow", result.toString());
	}

	public void setFileTransfer(final String num) {
		lprops.setProperty("filetransfer", num);
	}

	public void setRemoteDesktop(final String num) {
		lprops.setProperty("remotedesktop", num);
	}

	public void setTextChat(final String num) {
		lprops.setProperty("chat", num);
	}

	public void setInvitationCode(final String code) {
		lprops.setProperty("invite", code);
	}

	/**
	 * true asks for "admin" and false sends OFF; OPTIONAL cannot be set through this method.
	 */
	public void setRequestElevation(final boolean request) {
		if (request)
			lprops.setProperty("requestelevation", "admin");
		else
			lprops.setProperty("requestelevation", OFF);
	}

	public void setFilterTechnician(final String name) {
		lprops.setProperty("technician", name);
	}

	public void setFilterTechnicianGroup(final String name) {
		lprops.setProperty("techniciangroup", name);
	}

	public void setDetailsWindowSize(final int width, final int height) {
		lprops.setProperty("details_width", width + "");
		lprops.setProperty("details_height", height + "");
	}

	public void setDisclaimerWindowSize(final int width, final int height) {
		lprops.setProperty("disclaimer_width", width + "");
		lprops.setProperty("disclaimer_height", height + "");
	}

	/**
	 * Launch a support session with SimpleHelp Server running on a known host:port pair.
	 * 
	 * @param serverHost
	 *            SimpleHelp Server hostname
	 * @param serverPort
	 *            SimpleHelp Server port number
	 */
	public void launch(final String serverHost, final int serverPort) {
		launch("http://" + serverHost + ":" + serverPort + "/");
	}

	/**
	 * Set a custom splash image for the customer connection window, replacing the default SimpleHelp image.
	 * 
	 * @param PNG
	 *            The image to use
	 * @throws IOException
	 *             If the image can't be read
	 */
	public void setSplashImagePNG(final File PNG) throws IOException {
		lprops.setProperty("splash_image", Base64.byteArrayToBase64(FileUtil.readFile(PNG.getAbsolutePath())));
	}

	/**
	 * Set a custom splash image for the customer connection window, replacing the default SimpleHelp image.
	 * 
	 * @param PNG
	 *            The image to use
	 */
	public void setSplashImagePNG(final byte PNG[]) {
		lprops.setProperty("splash_image", Base64.byteArrayToBase64(PNG));
	}

	/**
	 * Launch a support session with the SimpleHelp Server from which the session request can be made.
	 * 
	 * @param serverURL
	 *            SimpleHelp Server URL
	 */
	public void launch(String serverURL) {
		final JWCommandLineWrapper jwc = new JWCommandLineWrapper();
		// Override Customer launcher server
		if (!serverURL.endsWith("/"))
			serverURL = serverURL + "/";
		jwc.overrideUpdateURL(serverURL + "customer/");
		jwc.overrideApp(BuildConstants.BUNDLE_CUSTOMER, true, "temp_user");
		jwc.setLaunchProperties(lprops);
		jwc.updateAndLaunchAppNow();
	}
}
