/*
 * Holds the signer's settings in one shared Properties object, built once and reused through
 * getInstance. Building it first loads the user file under the home directory, creating that file
 * from the detected drivers if it is absent. It then merges config-opendnie.properties from the
 * classpath, so keys in the second file override the first. The typed getters read from this
 * merged map with defaults, while setLibrary and setSwys write changes back to the user file as
 * well as to memory.
 */
package in.gov.selteza.gst.util;

import in.gov.selteza.gst.config.DriverConfiguration;
import in.gov.selteza.gst.exception.SignerConfigurationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class SignerConfiguration {
	private static final Logger logger = LogManager
			.getLogger(SignerConfiguration.class);
	/**
	 * Filled by every loadFile call; putAll lets a later file replace keys that are already
	 * present.
	 */
	private Properties prop = new Properties();

	private List<JSONObject> driverConfigs;

	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	private static SignerConfiguration config;

	/**
	 * Order matters here: the user file is read or created first, then the bundled file is merged
	 * on top. Only the second load can throw.
	 */
	private SignerConfiguration() throws SignerConfigurationException {

		ConfigPropertyUtil configProp = new ConfigPropertyUtil();
		configProp.loadFile();

		OpenDnieConfigPropertyUtil dnieConfig = new OpenDnieConfigPropertyUtil();
		dnieConfig.loadFile();
	}

	public static SignerConfiguration getInstance()
			throws SignerConfigurationException {
		// If construction throws, config stays null and the next call tries again.
		if (config == null) {
			config = new SignerConfiguration();
		}
		return config;
	}

	/**
	 * Merges the properties found at url into prop, overwriting keys of the same name that were
	 * loaded earlier.
	 */
	public void loadFile(URL url) throws IOException {

		Properties prop = new Properties();
		try (InputStream inputStream = url.openStream()) {
			prop.load(inputStream);
		}
		this.prop.putAll(prop);
	}

	public void loadFile(String filename) throws FileNotFoundException,
			IOException {

		Properties prop = new Properties();
		File file = new File(filename);

		try (InputStream inputStream = new FileInputStream(file)) {
			prop.load(inputStream);
		}
		this.prop.putAll(prop);
	}

	public String getProperty(String key) {
		return prop.getProperty(key);
	}

	public String getProperty(String key, String defaultValue) {
		return prop.getProperty(key, defaultValue);
	}

	public void put(String key, String value) {
		prop.put(key, value);
	}

	/**
	 * Resolves to the user's home directory, then .dscsigner, then config-library.properties,
	 * joined with the platform's file separator.
	 */
	public static final String LOCATION = System.getProperty("user.home")
			.concat(System.getProperty("file.separator")).concat(".dscsigner")
			.concat(System.getProperty("file.separator")).concat(
					"config-library.properties");

	public static String LIBRARY = "library";
	public static String SWYS = "SWYS";

	public final static String DAEMON_PATH = "sample.daemon.path";

	public final static String DAEMON_HTTP_PORT = "sample.daemon.port.http";

	public final static String DAEMON_HTTPS_PORT = "sample.daemon.port.https";

	public final static String DAEMON_ORIGIN_EXPRESSION = "sample.daemon.origin-regexp";

	public final static String DAEMON_CLASS = "sample.daemon.clazz";

	public final static String KEY_APPLET_PKCS11_NAME = "sample.applet.pkcs11Name";
	public final static String KEY_STORE_PASSWORD_NEEDED = "sample.applet.keyStorePasswordNeeded";
	public final static String KEY_USE_SAME_PASSWORD = "sample.applet.useSamePasswordForKeys";
	public final static String KEY_ACCESS_NEEDED = "sample.applet.keyAcessNeeded";

	public String getLibrary() {
		return getProperty(LIBRARY);
	}

	public String getPath() {
		return getProperty(DAEMON_PATH, "/signer");
	}

	/**
	 * Defaults to 8019 when the key is unset; a non-numeric value makes parseInt throw
	 * NumberFormatException.
	 */
	public Integer getPort() {
		return Integer.parseInt(getProperty(DAEMON_HTTP_PORT, "8019"));
	}

	public Integer getHttpsPort() {
		return Integer.parseInt(getProperty(DAEMON_HTTPS_PORT, "8020"));
	}

	public String getHttpsKeystorePassword() {
		return String.valueOf("<KEYSTORE_PASSWORD>");
	}

	public String getOriginExpression() {
		return getProperty(DAEMON_ORIGIN_EXPRESSION);
	}

	public String getDaemonClass() {
		return getProperty(DAEMON_CLASS);
	}

	public String getPkcs11Name() {
		return getProperty(KEY_APPLET_PKCS11_NAME);
	}

	/**
	 * Defaults to true: only no or false, in any case, turns access off, so a missing or unknown
	 * value keeps it on.
	 */
	public Boolean hasKeyAccess() {
		boolean ret = true;

		if ("no".equalsIgnoreCase(getProperty(KEY_ACCESS_NEEDED))
				|| "false".equalsIgnoreCase(getProperty(KEY_ACCESS_NEEDED))) {
			ret = false;
		} else if ("yes".equalsIgnoreCase(getProperty((KEY_ACCESS_NEEDED)))
				|| "true".equalsIgnoreCase(getProperty((KEY_ACCESS_NEEDED)))) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Follows the same rule as hasKeyAccess: true unless the value is no or false.
	 */
	public boolean hasKeystorePassword() {
		boolean ret = true;

		if ("no".equalsIgnoreCase(getProperty((KEY_STORE_PASSWORD_NEEDED)))
				|| "false"
						.equalsIgnoreCase(getProperty(KEY_STORE_PASSWORD_NEEDED))) {
			ret = false;
		} else if ("yes"
				.equalsIgnoreCase(getProperty((KEY_STORE_PASSWORD_NEEDED)))
				|| "true".equalsIgnoreCase(getProperty((KEY_STORE_PASSWORD_NEEDED)))) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Has the opposite default: false unless the value is yes or true, in any case.
	 */
	public boolean isUseSamePasswordForKeys() {
		boolean ret = false;
		if ("no".equalsIgnoreCase(getProperty((KEY_USE_SAME_PASSWORD)))
				|| "false".equalsIgnoreCase(getProperty((KEY_USE_SAME_PASSWORD)))) {
			ret = false;
		} else if ("yes"
				.equalsIgnoreCase(getProperty((KEY_USE_SAME_PASSWORD)))
				|| "true".equalsIgnoreCase(getProperty((KEY_USE_SAME_PASSWORD)))) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Goes through updateProperty, which rewrites the user file holding only the library key and
	 * then merges that key into memory.
	 */
	public void setLibrary(String location) {
		ConfigPropertyUtil configProp = new ConfigPropertyUtil();
		configProp.updateProperty(LIBRARY, location);
	}

	/**
	 * Updates memory first, then reads the user file, sets SWYS and writes the file back with its
	 * other keys kept. If the file cannot be read or written, the error is only printed and the
	 * in-memory value has still changed.
	 */
	public void setSwys(boolean swys) {

		prop.setProperty(SWYS, String.valueOf(swys));
		try {
			FileInputStream in1 = new FileInputStream(LOCATION);
			Properties props = new Properties();
			props.load(in1);
			in1.close();

			FileOutputStream out = new FileOutputStream(LOCATION, false);
			props.setProperty(SWYS, String.valueOf(swys));
			props.store(out, "Settings Modified by User");
			out.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	class ConfigPropertyUtil {

		protected void loadFile() {

			try {

				// A missing file throws FileNotFoundException, which the handler below treats as a
				// cue to create the file; other read errors are only logged.
				SignerConfiguration.this.loadFile(LOCATION);
			} catch (FileNotFoundException e) {
				logger
						.info("Unable to find driver configuration file. Creating new file.");
				// Stays the literal null when no driver qualifies, matching the null convention
				// used by DriverConfiguration.
				String path = "null";

				DriverConfiguration.init();
				try {
					driverConfigs = DriverConfiguration.getAllDrivers();
					// Each entry that passes the check replaces path, so the last one wins: with
					// kept drivers a.dll then b.dll, path becomes b.dll. A blank driver also
					// passes and can set path to an empty string.
					for (JSONObject jsonObject : driverConfigs) {

						String driverFile = (String) jsonObject.get("driver");

						if (checkForDriverFile(driverFile)) {
							path = driverFile;
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// updateProperty must run before setSwys, because it rewrites the file with only
				// the library key. setSwys then reads that file back and adds SWYS to it.
				updateProperty(LIBRARY, path);
				setSwys(Boolean.TRUE);// set swys by default true
			} catch (IOException e) {
				logger.error(e);
			}
		}

		/**
		 * Blank names pass; any other path must be an existing file that is not a directory.
		 * Unlike the DriverConfiguration check, the literal null is tested as an ordinary file
		 * path.
		 */
		private boolean checkForDriverFile(String filename) {
			if (!StringUtils.isBlank(filename)) {
				File libFile = new File(filename);
				if (!libFile.exists() || libFile.isDirectory()) {
					return false;
				}
			}

			return true;
		}

		protected void updateProperty(String key, String value) {
			try {
				Properties prop = new Properties();
				new File(LOCATION).getParentFile().mkdirs();
				// Passing false opens the file for overwrite, so its earlier contents are
				// replaced.
				OutputStream outputStream = new FileOutputStream(LOCATION,
						false);
				outputStream.write("".getBytes());
				prop.setProperty(key, value);
				prop
						.store(outputStream,
								"Custom User Specific Usb Token dll/so library absolute path");
				outputStream.close();

				// Merged only after the file write succeeds; on an IOException the in-memory
				// settings are left unchanged.
				SignerConfiguration.this.prop.putAll(prop);

			} catch (IOException e) {
				logger
						.error("Error occurred while creating driver configuration file.", e);
			}
		}
	}

	class OpenDnieConfigPropertyUtil {

		protected void loadFile() throws SignerConfigurationException {
			try {
				// Resolved from the classpath root. Any IOException while reading becomes a
				// SignerConfigurationException with code 1001.
				URL url = SignerConfiguration.class
						.getResource("/config-opendnie.properties");
				SignerConfiguration.this.loadFile(url);
			} catch (IOException e) {
				SignerConfigurationException ex = new SignerConfigurationException(1001,
						"Unable to Load Library Configuration");
				ex.initCause(e);
				throw ex;
			}
		}
	}
}
