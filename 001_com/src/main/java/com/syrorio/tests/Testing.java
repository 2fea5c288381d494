/*
 * Collects the launch-property names, command strings and failure-case labels used by the tests,
 * plus small helpers. amTesting and queryTestingBoolean read JWrapper launch properties,
 * getFrontWeightedRandom draws a biased random number, and startExitThread arms a timer that ends
 * the process unless it is cancelled first. The timer thread is held in the static field ft, so a
 * new one replaces the last.
 */
package com.syrorio.tests;

import jwrapper.updater.JWLaunchProperties;

public class Testing {


	/**
	 * runOneTestcase sets this to "true" in the properties of each forked customer.
	 */
	public static final String TEST_AM_TESTING = "TEST_AM_TESTING";
	/**
	 * Read by the TestUI constructor to decide whether to defer test control at startup.
	 */
	public static final String AUTO_DEFER_CONTROL = "AUTO_DEFER_CONTROL";
	public static final String DEFER_CONTROL = "DEFER_CONTROL";
	public static final String TEST_REPORT_PORT = "TEST_REPORT_PORT";
	
	
	
	// techui tests
	public static final String TEST_TECHUI_LOGIN_DEFER_CONTROL = "TEST_TECHUI_LOGIN_DEFER_CONTROL";
	public static final String TEST_TECHUI_LOGIN_DEFER_TO_HOST = "TEST_TECHUI_LOGIN_DEFER_TO_HOST";
	
	public static final String TEST_QUIT_TECHUI_BEFORE_LOGIN_ATTEMPT = "TEST_QUIT_TECHUI_BEFORE_LOGIN_ATTEMPT";
	public static final String TEST_QUIT_TECHUI_AFTER_LOGIN = "TEST_QUIT_TECHUI_AFTER_LOGIN";
	public static final String TEST_CLOSE_TECHUI_AFTER_LOGIN = "TEST_CLOSE_TECHUI_AFTER_LOGIN";
	
	public static final String TEST_TECHUI_LOGIN_LOGOUT = "TEST_TECHUI_LOGIN_LOGOUT";
	public static final String TEST_TECHUI_CYCLEUI = "TEST_TECHUI_CYCLEUI";
	public static final String TEST_TECHUI_WAIT_FOREVER = "TEST_TECHUI_WAIT_FOREVER";	
	public static final String TEST_TECHUI_CYCLEUI_LAUNCH_ACCESS_SESSIONS = "TEST_TECHUI_CYCLEUI_LAUNCH_ACCESS_SESSIONS";
	public static final String TEST_TECHUI_LAUNCH_ONE_ACCESS_SESSION = "TEST_TECHUI_CYCLEUI_LAUNCH_ONE_ACCESS_SESSION";
	public static final String TEST_TECHUI_LAUNCH_ONE_ACCESS_SESSION_RANDQUIT = "TEST_TECHUI_LAUNCH_ONE_ACCESS_SESSION_QUIT";
	
	public static final String TEST_TECHUI_CHURN_ALERTS = "TEST_TECHUI_CHURN_ALERTS";
	
	// sessions tests
	public static final String TEST_SESSIONS_DO_NOTHING_DISCONNECT = "TEST_SESSIONS_DO_NOTHING_DISCONNECT";
	public static final String TEST_SESSIONS_DO_NOTHING_QUIT = "TEST_SESSIONS_DO_NOTHING_QUIT";
	public static final String TEST_SESSIONS_CHECK_CONN_STABILITY = "TEST_SESSIONS_CHECK_CONN_STABILITY";
	public static final String TEST_SESSIONS_CHECK_PATCHING = "TEST_SESSIONS_CHECK_PATCHING";
	
	public static final String TEST_TAKE_SCREENSHOTS = "TEST_TAKE_SCREENSHOTS";
	
	
	
	// sg service info	
	public static final String INFO_SG_URL = "INFO_SG_URL";
	public static final String INFO_SG_NAME = "INFO_SG_NAME";
	public static final String INFO_SG_GROUP = "INFO_SG_GROUP";
	public static final String INFO_SG_DEFER = "INFO_SG_DEFER";
	public static final String INFO_SG_BEGIN_POLLING = "INFO_SG_BEGIN_POLLING";
	public static final String INFO_SG_POLLING_CYCLE = "INFO_SG_POLLING_CYCLE";
	
	// customer info	
	public static final String INFO_CUST_URL = "INFO_CUST_URL";
	public static final String INFO_CUST_NAME = "INFO_CUST_NAME";
	public static final String INFO_CUST_DEFER = "INFO_CUST_DEFER";
	
	
	
	
	// sg service commands
	public static final String COM_RA_START = "COM_RA_START";
	public static final String COM_RA_STOP = "COM_RA_STOP";
	public static final String COM_RA_CYCLE = "COM_RA_CYCLE";
	public static final String COM_RA_NOCYCLE = "COM_RA_NOCYCLE";
	public static final String COM_RA_RENEGOTIATE = "COM_RA_RENEGOTIATE";
	public static final String COM_RA_KILL_HTTP = "COM_RA_KILL_HTTP";
	public static final String COM_RA_NOOP = "COM_RA_NOOP";
	public static final String COM_OK = "COM_OK";
	

	
	
	
	
	
	// failure cases
	
	public static final String CASE_ACCESS_LAUNCH = "Remote Access Service Launch";
	public static final String CASE_CUSTOMER_JOIN_QUEUE = "Remote Support Customer Join Queue";
	public static final String CASE_CUSTOMER_IN_SESSION = "Remote Support Customer In Session";
	
	public static final String CASE_TECHUI_LAUNCH = "TechUI Launch";
	public static final String CASE_TECHUI_LOGIN = "TechUI Login";	
	public static final String CASE_TECHUI_CYCLEUI = "TechUI Cycle UI";
	public static final String CASE_TECHUI_LAUNCH_SESSION = "Launch Session";

			
	
	
	
	


	public static boolean amTesting() {
		return queryTestingBoolean(TEST_AM_TESTING);
	}
	
	
	/**
	 * Half the calls land uniformly in [0, firstHalf) and half in [firstHalf, fullRange); with 10
	 * and 100, each value below 10 has a 5% chance and each value from 10 to 99 about 0.56%.
	 */
	public static int getFrontWeightedRandom(int firstHalf, int fullRange) {
		
		if (Math.random() < .5) 
			return (int)(Math.random() * firstHalf);
		else 
			return firstHalf + (int)(Math.random() * (fullRange-firstHalf));
		
	}
	

	
	/**
	 * True only when JWrapper is set up and the property is non-empty; any value counts, so
	 * "false" also returns true.
	 */
	public static boolean queryTestingBoolean(String name) {
		if (!JWLaunchProperties.isJWrapperSetup())
			return false;
		
		if (JWLaunchProperties.getProperty(name).length() == 0)
			return false;
		
		return true;
	}
	
	static TestFailThread ft;
	
	/**
	 * Flags any timer already running as cancelled before starting a new one, so only the newest
	 * can end the process.
	 */
	public static void startExitThread(int seconds) {
		if (ft != null) {
			ft.cancelled = true;
		}
		ft = new TestFailThread(seconds);
		ft.start();
	}
	
	/**
	 * Needs startExitThread to have run first; ft is null until then.
	 */
	public static void cancelExitThread() {
		ft.cancelled = true;
	}
	
	static class TestFailThread extends Thread {
		
		int millis;
		boolean cancelled;

		public TestFailThread(int secs) {
			// Seconds are converted to milliseconds here, so startExitThread(30) sleeps 30000 ms.
			millis = secs * 1000;
		}
		

		public void run() {
			try {
				// An interrupted or failed sleep is ignored, so the check below just happens
				// early.
				Thread.sleep(millis);
			} catch (Exception x) {}
			
			// Once the wait ends without cancellation, prints a notice, pauses 500 ms and exits
			// with status 0.
			if (!cancelled) {
							
				System.out.println("[Testing] This test has been assumed a failure and will terminate NOW");
				try {
					Thread.sleep(500);
				} catch (Exception x) {}
				System.exit(0);
			}
		}


	}
	
	
}
