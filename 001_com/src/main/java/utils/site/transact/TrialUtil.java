package utils.site.transact;

import bcutil.BCUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import utils.files.FileUtil;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.string.Normaliser;

/**
 * 
 * Class to interact with the trial creation script on the website.
 * 
 * 
 * Local trial markers are kept, even after expiry, to record that a trial 
 * has happened once on the computer.
 * 
 * This class uses the message protocol to send messages to the script and receive replies.
 * 
 * Trial end dates are requested from the server when starting the trial.
 * 
 */
public class TrialUtil
	{
	public static int OK = 0;
	public static int FAIL = 1;

	public static int Q_GET_TRIAL_END = 1000;

	public static String FEATURE_MANAGEMENT = "Management";

	static String trialDbPage = "https://backend.example/dbservbeproc";

	static long DAY = 24 * 60 * 60 * 1000;

	File storageDir;

	File trialsDir;

	public static void main(String args[]) throws Exception
		{
		TrialUtil tu = new TrialUtil(new File("."));

		System.out.println("Trial started? " + tu.hasTrialStarted(FEATURE_MANAGEMENT));
		System.out.println("Trial ended? " + tu.hasTrialEnded(FEATURE_MANAGEMENT));
		System.out.println("Am trialling? " + tu.amTrialling(FEATURE_MANAGEMENT));
		System.out.println("Trial days left? " + tu.trialDaysLeft(FEATURE_MANAGEMENT));

		System.out.println("Requesting new trial...");

		tu.requestNewTrial(FEATURE_MANAGEMENT, "user@mail.example", "Test User", "http://company.example");
		
		System.out.println("Trial started? " + tu.hasTrialStarted(FEATURE_MANAGEMENT));
		System.out.println("Trial ended? " + tu.hasTrialEnded(FEATURE_MANAGEMENT));
		System.out.println("Am trialling? " + tu.amTrialling(FEATURE_MANAGEMENT));
		System.out.println("Trial days left? " + tu.trialDaysLeft(FEATURE_MANAGEMENT));
		}

	public TrialUtil(File storageDir)
		{
		this.storageDir = storageDir;
		this.trialsDir = new File(storageDir, "trx");
		}

	public File getTrialsDir()
		{
		return trialsDir;
		}

	/**
	 * Deletes all stored trial markers.
	 */
	public void clearAllTrials()
		{
		File list[] = this.getTrialsDir().listFiles();
		if ( list != null )
			{
			for ( File f : list )
				f.delete();
			}
		}
	

	private Message transactCheckOK(Message m) throws IOException
		{
		
		System.out.println("[TrialUtil] Requesting - " + m);

		m = SiteTransact.doTransaction(trialDbPage, m);

		System.out.println("[TrialUtil] Response - " + m);

		if (m.getType() == FAIL)
			{

			String fail = m.getNextString();
			throw new IOException(fail);
			}
		return m;
		}

	private String getClientID(String email)
		{
		String s;
		s = Normaliser.normaliseToCharsAndDigits(email, true, false);
		s = s.replace('_', '-');
		return s;
		}

	/**
	 * @param feature
	 * @return true if there is definitely a stored trial present.
	 */
	public boolean hasTrialStarted(String feature)
		{
		File marker = getLocalTrialMarkerFile(feature);

		return marker.exists();
		}

	/**
	 * @param feature
	 * @return true if there are no trial days left, including when no trial is stored
	 */
	public boolean hasTrialEnded(String feature)
		{
		if ( trialDaysLeft(feature) <= 0 )
			return true;
		
		return false;
		}

	/**
	 * @param feature
	 * @return true if there is definitely a stored trial present and for which it is valid
	 */
	public boolean amTrialling(String feature)
		{
		if ( hasTrialStarted(feature) && ! hasTrialEnded(feature))
			return true;
		return false;
		}

	/**
	 * @param feature
	 * @return the number of days left for a trial, or 0 if there is none. 
	 */
	public int trialDaysLeft(String feature)
		{
		long endDate = loadLocalTrialMarker(feature);
		if (endDate == -1)
			return 0;
		
		long msRemaining = endDate - System.currentTimeMillis();
		
		long days = msRemaining / DAY;

		if  ( msRemaining % DAY > 0)
			days++;

		return Math.max(0, (int) days);
		}
			
		
	/**
	 * Request end date for a new trial.
	 * 
	 * @param feature
	 * @param email
	 * @param fullname
	 * @param companyurl
	 * @throws IOException 
	 */
	public void requestNewTrial(String feature, String email, String fullname, String companyurl) throws IOException
		{

		long end = loadLocalTrialMarker(feature);
		
		System.out.println("[TrialUtil] Loaded load trial info for " + feature);

		if (end != -1)
			return;

		Message m = new Message(Q_GET_TRIAL_END);
		m.append(getClientID(email));
		m.append(feature);
		m.append(email);
		m.append(fullname);
		m.append(companyurl);

		System.out.println("[TrialUtil] No local trial stored for " + feature + " will request a new one");

		Message ret = transactCheckOK(m);

		long end2 = ret.getNextLong();

		System.out.println("[TrialUtil] New trial end date for " + feature + " is " + new Date(end2) + " (" + end2 + ")");
		
		saveLocalTrialMarker(feature, end2);
		
		}


	// Local Trial markers
	
	
	public void setRawLocalTrialMarker(String feature, byte[] dat) throws IOException
		{
		FileUtil.writeFile(getLocalTrialMarkerFile(feature), dat);	
		}
	
	public byte[] getRawLocalTrialMarker(String feature) throws IOException
		{
		return FileUtil.readFile(getLocalTrialMarkerFile(feature))	;
		}
	
	public ArrayList<String> getTrialledFeatures()
		{
		File dir = this.getTrialsDir();
		File[] list = dir.listFiles();
		ArrayList<String> all=new ArrayList<String>();
		
		if ( list != null )
			{
			for ( int i = 0 ;i < list.length; i++ )
				{
				String feature = getFeatureFromTrialMarker(list[i]);
				if ( feature != null )
					all.add(feature);
				}
			}
		return all;
		}
	
	/**
	 * @param f file passed should be a trial marker
	 * @return the feature encoded in the filename, or null if the name has no marker prefix
	 */
	public static String getFeatureFromTrialMarker(File f)
		{
		String name = f.getName();
		if ( name.startsWith("trxft_"))
			{
			return name.substring("trxft_".length());
			}
		return null;
		}
	
	
	private File getLocalTrialMarkerFile(String feature)
		{
		return new File(trialsDir, "trxft_" + feature);
		}

	private long loadLocalTrialMarker(String feature)
		{
		try
			{
			File source = getLocalTrialMarkerFile(feature);
			if (!source.exists())
				return -1;

			byte[] enc = FileUtil.readFile(source);

			byte dec[] = BCUtil.decryptWithSecret(enc, "<marker-salt>", "<marker-secret>", 800);

			Message m = MessageUtils.bytesToMessage(dec);

			String fs = m.getNextString();

			if (!fs.equals(feature))
				{
				source.delete();
				return -1;
				}

			long end = m.getNextLong();

			return end;
			}
		catch (Exception x)
			{
			x.printStackTrace();
			return -1;
			}
		}
	
	/**
	 * !Test! ONLY - delete the stored trial marker
	 * 
	 * @param feature
	 */
	public void test_DeleteLocalTrialMarker(String feature)
		{
		File dest = getLocalTrialMarkerFile(feature);
		dest.delete();
		}

	/**
	 * !Test! ONLY - simulate expiry by overwriting
	 * 
	 * @param feature
	 * @param endDate
	 */
	public void test_SaveLocalTrialMarker(String feature, long endDate)
		{
		saveLocalTrialMarker(feature, endDate);
		}
	
	
	private void saveLocalTrialMarker(String feature, long endDate)
		{
		try
			{
			Message m = new Message();
			m.append(feature);
			m.append(endDate);

			byte dec[] = MessageUtils.messageToBytes(m);

			byte enc[] = BCUtil.encryptWithSecret(dec, "<marker-salt>", "<marker-secret>", 800);

			File dest = getLocalTrialMarkerFile(feature);
			FileUtil.writeFile(dest, enc);
			}
		catch (Exception x)
			{
			x.printStackTrace();
			}
		}

	}
