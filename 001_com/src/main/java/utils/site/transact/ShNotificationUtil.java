package utils.site.transact;

import java.io.IOException;

import utils.message.Message;

/**
 *
 * Class to interact with the notification script on the website.
 * 
 * 
 * This class uses the message protocol to send messages to the script and receive replies.
 * 
 */
public class ShNotificationUtil
	{
	static Class REFS[]={ShNotificationUtil.class};


	
	public static int OK = 0;
	public static int FAIL = 1;
	
	
	public static int N_REPORT_TRIAL_INFO= 99000;
	public static int N_REPORT_FAILED_TRIAL_LOGIN_CAPTURE= 99001;

	public static int N_REPORT_DEFINED= 99002;

	static String notificationPageUrl = "https://backend.example/shnotbeproc";


	String source;
	

	public ShNotificationUtil(String source)
	    {
	    this.source = source;
	    }
	


	
	private Message transactCheckOK( Message m, boolean printSensitiveIn, boolean printSensitiveOut )
	        throws IOException
	    {

	    if ( printSensitiveIn )
	        System.out.println( "[ShNotify] Requesting - " + m.getType() );
	    else
	        System.out.println( "[ShNotify] Requesting - " + m.toPretty( REFS ) );

	    m = SiteTransact.doTransaction( notificationPageUrl, m );

	    if ( printSensitiveOut )
	        System.out.println( "[ShNotify] Response - " + m.getType() );
	    else
	        System.out.println( "[ShNotify] Response - " + m.toPretty( REFS ) );

	    if ( m.getType() == FAIL )
	        throw new IOException( m.getNextString() );

	    return m;
	    }
    

    public static void main(String args[]) throws Exception
	    {
	
		ShNotificationUtil util = new ShNotificationUtil("Testing Main Method");
		util.reportDefined("is the new site up", "If this comes through OK then it IS up.");
	    
	    }

	/**
	 * So this is just a quick way of sending off a notification for
	 * whatever reason we may need.
	 * 
	 * @param subjectSuffix
	 * @param body
	 * @throws IOException
	 */
	public void reportDefined( String subjectSuffix, String body )
	        throws IOException
	    {
		Message m = new Message(N_REPORT_DEFINED);
		m.append(subjectSuffix);
		m.append(body);
		
		this.transactCheckOK(m, true, true);
	    }

	/**
	 * Notify when a user quits during the trial setup.
	 * @param stage
	 * @param email
	 * @param fullname
	 * @param companyurl
	 * @throws IOException
	 */
	public void reportTrialQuitDuringSetup(String stage, String email, String fullname, String companyurl) throws IOException
	    {
		String body = "Email: " + email + "\n";
		body += "Full Name: " + fullname + "\n";
		body += "Company URL: " + companyurl + "\n";
		body += "Trial Stage: " + stage + "\n";

		this.reportDefined("Trial quit during " + stage, body);
		
	    }
	

	/**
	 * Report a failed trial login capture.
	 * 
	 * @param email
	 * @param fullname
	 * @param companyurl
	 * @throws IOException
	 */
	public void reportFailedTrialLoginCapture( String email, String fullname, String companyurl )
	        throws IOException
	    {
		Message m = new Message(N_REPORT_FAILED_TRIAL_LOGIN_CAPTURE);
		m.append(email);
		m.append(fullname);
		m.append(companyurl);
		
		this.transactCheckOK(m, false, false);

	    }
	

	/**
	 * Report trial details.
	 * @param email
	 * @param fullname
	 * @param companyurl
	 * @param oldpass
	 * @param host
	 * @param pass
	 * @param recreated
	 * @throws IOException
	 */
	public void reportTrialInfo(String email, String fullname, String companyurl, String oldpass, String host, String pass, boolean recreated) throws IOException
	    {

		Message m = new Message(N_REPORT_TRIAL_INFO);
		m.append(email);
		m.append(fullname);
		m.append(companyurl);
		m.append(oldpass);
		m.append(host);
		m.append(pass);
		m.append(recreated);
		
		this.transactCheckOK(m, true, false);
	    }
	
	}
