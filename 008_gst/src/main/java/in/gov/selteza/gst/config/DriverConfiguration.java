/*
 * Reads config-driver.properties into static arrays and turns them into a list of token drivers
 * usable on the current operating system. init loads the driver names, the images and only the
 * library list for the detected OS. getAllDrivers must run after init: it pairs names with library
 * paths by position and keeps only entries whose library file is present, numbering them in order.
 * The arrays are shared static state, so a later init replaces them for every caller.
 */
package in.gov.selteza.gst.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class DriverConfiguration {
	

	private static final Logger logger = LogManager
			.getLogger(DriverConfiguration.class);
	
	/**
	 * Parallel to the OS driver list: index i names the driver whose library path is at index i of
	 * that list.
	 */
	public static String[] driverNames;
	public static String[] windowsDriverList;
	public static String[] linuxDriverList;
	public static String[] macDriverList;
	public static String[] driverImages;

	public static void init() {
		Configuration configuration;
		try {
			configuration = new PropertiesConfiguration("config-driver.properties");

			// The array allocated on the line before is replaced by the one getStringArray
			// returns.
			driverNames = new String[configuration.getStringArray("driverNames").length];
			driverNames = configuration.getStringArray("driverNames");

			driverImages = new String[configuration.getStringArray("driverImages").length];
			driverImages = configuration.getStringArray("driverImages");

			// Only one OS list is loaded and the other two stay null. getAllDrivers reads only the
			// list that matches the same SystemUtils check.
			if (SystemUtils.IS_OS_WINDOWS) {
				windowsDriverList = new String[configuration.getStringArray(
						"windowsDriverList").length];
				windowsDriverList = configuration
						.getStringArray("windowsDriverList");
			} else if (SystemUtils.IS_OS_LINUX) {
				linuxDriverList = new String[configuration.getStringArray(
						"linuxDriverList").length];
				linuxDriverList = configuration.getStringArray("linuxDriverList");
			} else if (SystemUtils.IS_OS_MAC) {
				macDriverList = new String[configuration.getStringArray(
						"macDriverList").length];
				macDriverList = configuration.getStringArray("macDriverList");
			}

		} catch (ConfigurationException e) {
			e.printStackTrace();
			if (windowsDriverList == null) {
				windowsDriverList = new String[0];
			}
			if (linuxDriverList == null) {
				linuxDriverList = new String[0];
			}
			if (macDriverList == null) {
				macDriverList = new String[0];
			}
		}
		
	}
	
	public static List<JSONObject> getAllDrivers() throws JSONException {
		int j = 0;
		List<JSONObject> driverList = new ArrayList<JSONObject>();

		try {
			if (SystemUtils.IS_OS_WINDOWS) {
				for (int i = 0; i < windowsDriverList.length; i++) {
					JSONObject driverMap = new JSONObject();
					driverMap.put("name", driverNames[i]);
					// The literal text null, in any case, means no library file. The entry is
					// reported with an empty driver but still kept, because checkForDriverFile
					// accepts null.
					if (windowsDriverList[i].equalsIgnoreCase("null")) {
						driverMap.put("driver", "");
					} else {
						driverMap.put("driver", windowsDriverList[i]);
					}
					// Windows builds the image name from the driver name plus .jpg, while Linux
					// and Mac take it from driverImages.
					driverMap.put("image", driverNames[i] + ".jpg");
					

					if (checkForDriverFile(windowsDriverList[i])) {
						// j counts only kept entries, so the ids stay consecutive: with three
						// drivers where the second file is missing, the ids are 0 and 1.
						driverMap.put("id", j);
						driverList.add(driverMap);
						j++;
					}
				}

			} else if (SystemUtils.IS_OS_LINUX) {
				for (int i = 0; i < linuxDriverList.length; i++) {
					JSONObject driverMap = new JSONObject();
					driverMap.put("name", driverNames[i]);
					driverMap.put("driver", linuxDriverList[i]);
					driverMap.put("image", driverImages[i]);
					if (checkForDriverFile(linuxDriverList[i])) {
						driverMap.put("id", j);
						driverList.add(driverMap);
						j++;
					}

				}
			} else if (SystemUtils.IS_OS_MAC) {
				for (int i = 0; i < macDriverList.length; i++) {
					JSONObject driverMap = new JSONObject();
					driverMap.put("name", driverNames[i]);
					driverMap.put("driver", macDriverList[i]);
					driverMap.put("image", driverImages[i]);
					if (checkForDriverFile(macDriverList[i])) {
						driverMap.put("id", j);
						driverList.add(driverMap);
						j++;
					}
				}

			}
		} catch (JSONException ex) {
			logger.error(ex);
		}
		System.out.println("driverList" + driverList);
		return driverList;
	}

	/**
	 * Accepts the literal null in any case and blank names, since both mean there is no file to
	 * look for. Any other path must exist and must not be a directory.
	 */
	private static boolean checkForDriverFile(String filename) {
		if (filename.equalsIgnoreCase("null")) {
			return true;
		}
		if (!StringUtils.isBlank(filename)) {
			File libFile = new File(filename);
			if (!libFile.exists() || libFile.isDirectory()) {
				return false;
			}
		}

		return true;
	}

}
