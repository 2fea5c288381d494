/*
 * Creates, polls, deletes and recreates a trial server on the website, each step being one
 * encrypted Message exchange through SiteTransact.doTransaction. The constructor derives a client
 * ID from the email, and every request carries it. requestNewTrialServer stores the auth code from
 * its reply, and getTrialServerInfo sends that code when polling, so creation must come first.
 * recreateTrialServer deletes the server and then retries creation until the old one is gone.
 */
package utils.site.transact;

import java.io.IOException;

import utils.message.Message;
import utils.progtools.clock.TimingClock;
import utils.string.Normaliser;

/**
 * 
 * Class to interact with the trial server creation script on the website.
 * 
 * 
 * This class uses the message protocol to send messages to the script and receive replies.
 * 
 * 
 */
public class TrialServerUtil
	{
	public static int OK = 0;
	public static int FAIL = 1;

	/**
	 * Reply types other than OK and FAIL; transactCheckOK returns them unchanged for callers to
	 * branch on.
	 */
	public static int R_SERVER_EXISTS = 2;
	public static int R_WAITING = 3;
	public static int R_TRIAL_FINISHED = 4;

	/**
	 * Request types, one per operation, placed as the type of each outgoing message.
	 */
	public static int Q_CREATE = 1000;
	public static int Q_GETINFO = 2000;
	public static int Q_DELETE = 3000;

	public static String REGION_US_WEST = "SFO1";
	public static String REGION_US_EAST = "NYC1";
	public static String REGION_UK = "LON1";
	public static String REGION_EUROPE = "FRA1";
	public static String REGION_ASIA = "SGP1";

	static String trialServerPage = "https://backend.example/tservbeproc";

	public String getEmail()
		{
		return this.email;
		}
	
	public String getFullname()
		{
		return this.fullname;
		}
	
	public String getCompany()
		{
		return this.companyurl;
		}
	
	String email;
	String fullname;
	String companyurl;
	
	/**
	 * myServerAuthCode stays null until a successful requestNewTrialServer sets it.
	 */
	String clientID;
	String myServerAuthCode;

	String myServerIP;
	String myServerPass;
	
	
	

	public TrialServerUtil(String email, String fullname, String companyurl)
		{
		this.email = email;
		this.fullname = fullname;
		this.companyurl = companyurl;

		clientID = Normaliser.normaliseToCharsAndDigits(email, true, false);
		// Underscores left in the normalised email become hyphens.
		clientID = clientID.replace('_', '-');

		}

	/**
	 * Logs only the message type, so field values are not printed here; a FAIL reply becomes an
	 * IOException carrying its first string, and other types are returned.
	 */
	private Message transactCheckOK(Message m) throws IOException
		{
		System.out.println("[TrialServerUtil] Requesting - " + m.getType());

		m = SiteTransact.doTransaction(trialServerPage, m);

		System.out.println("[TrialServerUtil] Response - " + m.getType());

		if (m.getType() == FAIL)
			{

			String fail = m.getNextString();
			if  ( fail != null)
				{
				
				// Keeps the first line minus this prefix: a reply of the prefix, then "limit hit",
				// then a stack trace becomes "DO Error: limit hit".
				if ( fail.startsWith("com.myjeeva.digitalocean.exception.DigitalOceanException: ") )
					{
					//Some kind of digitalocean lib error, try to cut down the blurb
					
					String lines[] = fail.split("\n");
					fail = lines[0];
					fail = fail.substring("com.myjeeva.digitalocean.exception.DigitalOceanException: ".length());
					fail = "DO Error: " + fail;
					}
				}
			
			// If the reply had no reason string, the exception message is null.
			throw new IOException(fail);
			}
		return m;
		}

	public static void main(String args[]) throws Exception
		{
		}

	public String getServerIP()
		{
		return this.myServerIP;
		}
	
	public String getServerRootPass()
		{
		return this.myServerPass;
		}

	public boolean getTrialServerInfo(long mswait) throws IOException
		{
		Message m = new Message(Q_GETINFO);
		m.append(clientID);
		m.append(myServerAuthCode);

		System.out.println("[TrialServerUtil] Requesting server details for " + clientID);

		Message ret = transactCheckOK(m);

		// The deadline starts after the first reply, so even mswait 0 makes one request; later
		// polls run about one second apart.
		long timeout = TimingClock.currentTimeMillis() + mswait;

		while (ret.getType() == R_WAITING)
			{
			// On timeout, false is returned and any earlier IP and password are kept.
			if ( TimingClock.currentTimeMillis() > timeout )
				return false;
			
			try
				{
				Thread.sleep(1000);
				}
			catch (Exception x)
				{
				// An interrupted sleep is only logged, and polling continues.
				x.printStackTrace();
				}

			ret = transactCheckOK(m);
			}

		System.out.println("[TrialServerUtil] Server creds response received");

		// The final reply holds the IP first, then the root password.
		myServerIP = ret.getNextString();
		myServerPass = ret.getNextString();
		

		
		return true;

		}

		
		
	/**
	 * Make a request to delete server and recreate. Keeps retrying the
	 * creation until the previous server is gone or a timeout is reached.
	 * 
	 * Returns when operation is complete.
	 * 
	 * @throws IOException 
	 */
	public String recreateTrialServer(String targetRegion) throws IOException
		{
		System.out.println("[TrialServerUtil] Server exists already? will clear and re-request");

		//Request delete
		
		Message m = new Message(Q_DELETE);
		m.append(clientID);
		
		System.out.println("[TrialServerUtil] Requesting delete...");

		// The content of the delete reply is ignored; only a FAIL reply stops the recreation.
		m = transactCheckOK(m);

		System.out.println("[TrialServerUtil] Requesting re-creation...");
		
		//Keep trying to get it created

		long start = System.currentTimeMillis();
		// 300000 ms gives the recreation loop a five-minute deadline.
		long T = start + 300000;

		
		while (System.currentTimeMillis() < T )
			{
			try
				{
				// Only TrialExistsException is retried, every 2.5 s; any other IOException leaves
				// this method at once.
				String msg = requestNewTrialServer(targetRegion);
				return msg;
			
				}
			catch ( TrialExistsException x )
				{ }

			//try again after short while
			try
				{
				Thread.sleep(2500);
				}
			catch ( Exception x )
				{ }
			
			System.out.println("[TrialServerUtil] Server not deleted yet, requesting re-creation...");

			}

		throw new IOException("Timed out recreating trial server");
		}

		
		
	//Request is always sent - throws TrialExistsException if the server already exists
	public String requestNewTrialServer(String targetRegion) throws IOException, TrialExistsException
		{
		
		Message mcreate = new Message(Q_CREATE);
		mcreate.append(clientID);
		mcreate.append(targetRegion);
		mcreate.append(email);
		mcreate.append(fullname);
		mcreate.append(companyurl);

		System.out.println("[TrialServerUtil] Requesting new trial server for client:" + clientID + ", region:" + targetRegion);
		System.out.println("[TrialServerUtil] Email: " + email);
		System.out.println("[TrialServerUtil] Full name: " + fullname);
		System.out.println("[TrialServerUtil] Company URL: " + companyurl);

		Message m = transactCheckOK(mcreate);

		// A FAIL reply has already thrown in transactCheckOK, so this branch sees only non-FAIL
		// types.
		if (m.getType() == R_SERVER_EXISTS)
			throw new TrialExistsException();
			
		
		System.out.println("[TrialServerUtil] Server created OK");

		// The auth code is the first reply string, and an optional second string is returned to
		// the caller.
		myServerAuthCode = m.getNextString();

		//Optional extra message in the reply
		if ( m.hasNext() )
			return m.getNextString();
		
		return null;
		}

	}
