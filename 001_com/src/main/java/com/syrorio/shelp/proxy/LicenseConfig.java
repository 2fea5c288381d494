package com.syrorio.shelp.proxy;

import com.syrorio.shelp.licence.License;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import utils.message.Message;

/**
 * The server's licences, read from configuration/shlicense.txt and configuration/sglicense.txt
 * through License.read. A licence that License.read refuses (wrong file, bad key, revoked,
 * expired) is not loaded; without a loaded, current licence the server is unlicensed and every
 * validity test answers false, every limit 0.
 */
public class LicenseConfig
{
	public static final String SH_LICENSE_FILE = "configuration/shlicense.txt";
	public static final String SG_LICENSE_FILE = "configuration/sglicense.txt";

	private static volatile LicenseConfig INSTANCE = new LicenseConfig();

	private License shLicense;
	private License sgLicense;
	private boolean shLicenseValid;
	private boolean sgLicenseValid;
	private boolean expiredLicenseFound;

	public static LicenseConfig get()
	{
		return INSTANCE;
	}

	/**
	 * Re-reads both licence files; the new state replaces the old one as a whole.
	 */
	public static void readAllLicenses()
	{
		LicenseConfig config = new LicenseConfig();
		config.readLicenseFile(new File(SH_LICENSE_FILE));
		config.readLicenseFile(new File(SG_LICENSE_FILE));
		config.dumpLicenseDetails();
		INSTANCE = config;
	}

	private void readLicenseFile(File f)
	{
		if (!f.exists()) return;
		try
		{
			loadLicense(License.read(f));
		}
		catch (License.ExpiredException e)
		{
			expiredLicenseFound = true;
			System.out.println("[LicenseConfig] " + f + ": " + e.getMessage());
		}
		catch (IOException e)
		{
			System.out.println("[LicenseConfig] " + f + " refused: " + e.getMessage());
		}
	}

	/**
	 * A suite licence covers both products; a gateway licence only SG, any other only SH. A licence
	 * issued more than 12 months before this build is out of date and not valid.
	 */
	public synchronized void loadLicense(License lic)
	{
		boolean valid = !lic.isExpired() && lic.builtWithin12Months();
		if (lic.isExpired()) expiredLicenseFound = true;
		if (lic.isSimpleSuite() || lic.isSimpleGateway())
		{
			sgLicense = lic;
			sgLicenseValid = valid;
		}
		if (!lic.isSimpleGateway())
		{
			shLicense = lic;
			shLicenseValid = valid;
		}
	}

	public synchronized void dumpLicenseDetails()
	{
		if (shLicense == null && sgLicense == null)
		{
			System.out.println("[LicenseConfig] No valid license installed");
			return;
		}
		if (shLicense != null) System.out.println("[LicenseConfig] SH license (valid=" + shLicenseValid + ")\n" + shLicense);
		if (sgLicense != null && sgLicense != shLicense) System.out.println("[LicenseConfig] SG license (valid=" + sgLicenseValid + ")\n" + sgLicense);
	}

	private synchronized ArrayList<License> loadedLicenses()
	{
		ArrayList<License> list = new ArrayList<License>();
		if (shLicense != null) list.add(shLicense);
		if (sgLicense != null && sgLicense != shLicense) list.add(sgLicense);
		return list;
	}

	/**
	 * The count of licences, then one message of key/value strings for each.
	 */
	public void saveToMessage(Message m)
	{
		ArrayList<License> list = loadedLicenses();
		m.append(list.size());
		for (License lic : list)
		{
			Message props = new Message(1);
			for (String key : lic.stringPropertyNames())
			{
				props.append(key);
				props.append(lic.getProperty(key));
			}
			m.append(props);
		}
	}

	public static void fromMessage(Message m, ArrayList<Properties> licenses)
	{
		int count = m.getNextInt();
		for (int i = 0; i < count; i++)
		{
			Message props = m.getNextMessage();
			Properties p = new Properties();
			while (props.hasNext())
			{
				String key = props.getNextString();
				p.setProperty(key, props.getNextString());
			}
			licenses.add(p);
		}
	}

	// ---- validity

	public synchronized boolean isShLicenseValid() { return shLicenseValid; }
	public synchronized void setShLicenseValid(boolean valid) { shLicenseValid = valid && shLicense != null; }
	public synchronized boolean isSgLicenseValid() { return sgLicenseValid; }
	public synchronized void setSgLicenseValid(boolean valid) { sgLicenseValid = valid && sgLicense != null; }

	// ---- limits

	private static int sessionsOf(License lic)
	{
		try
		{
			return lic == null ? 0 : lic.getSessions();
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public synchronized int getMaxSHSessions() { return sessionsOf(shLicense); }
	public synchronized int getMaxSGSessions() { return sessionsOf(sgLicense); }
	public synchronized int getMaxSGateServices() { return sgLicense == null ? 0 : sgLicense.getRemoteMachines(); }
	public synchronized int getMaxSDemoAttendees() { return shLicense == null ? 0 : shLicense.getDemoAttendees(); }

	// ---- dates and trials (a trial licence is one with an expiry date)

	/** As License.getExpiryDate: Long.MAX_VALUE when there is none (also without a licence, which is not valid anyway). */
	public synchronized long getShExpiryDate() { return shLicense == null ? Long.MAX_VALUE : shLicense.getExpiryDate(); }
	public synchronized long getSgExpiryDate() { return sgLicense == null ? Long.MAX_VALUE : sgLicense.getExpiryDate(); }

	/** A licence is present but was issued more than 12 months before this build. */
	public synchronized boolean isOutOfDate() { return shLicense != null && !shLicense.builtWithin12Months(); }

	public synchronized boolean isExpiredTrial() { return expiredLicenseFound; }

	public synchronized boolean isUnlicensedTrial() { return shLicense == null && !expiredLicenseFound; }

	public synchronized boolean isLicensedTrial() { return shLicenseValid && shLicense.isTrial(); }

	public synchronized boolean isLicensed() { return shLicenseValid && !shLicense.isTrial(); }

	// ---- features of a valid licence

	public synchronized boolean isMonitoringOnly() { return shLicenseValid && shLicense.isMonitoringOnly(); }
	public synchronized boolean allowsManagement() { return shLicenseValid && shLicense.allowsManagement(); }
	public synchronized boolean allowsRebranding() { return shLicenseValid && shLicense.isRebranded(); }

	/** Null without a valid licence read from its file (the hash covers the file's raw data). */
	public synchronized byte[] getRecoveryHash()
	{
		if (!shLicenseValid || shLicense.rawLicenseEncData == null) return null;
		return shLicense.getRecoveryHash();
	}
}
