/*
 * Holds the ports, app names and command strings that the test programs share. In CustomerTest,
 * CU_PORT opens the report server, the two TESTCONTROL ports are used when deferring control,
 * APP_RS_CUST_TEST names the testable app and RSC_CMD_startCustomer is matched by its call method.
 * The fields are public static and not final, so any code can reassign them.
 */
package com.syrorio.tests;

public class TestUtils {
	
	public static int TT_PORT = 5051;
	public static int RA_PORT = 5052;
	public static int CU_PORT = 5053;
	public static int APP_TIMEOUT = 5 * 60 * 1000;
	
	/**
	 * The Defer Control button shares to the typed host on this port; the automatic defer at
	 * startup uses TESTCONTROL_MCPORT and gets the host back from shareJWT.
	 */
	public static int TESTCONTROL_PORT = 5050;
	public static int TESTCONTROL_MCPORT = 5049;
	
	public static String VAPP_TESTING = "AutoTest";
	public static String APP_RA_TEST = "AccessTest";
	public static String APP_TECH_TEST = "TechTest";
	public static String APP_TECH_UI = "TechUi";
	public static String APP_TECH_SESSION_GUI = "Session Client GUI";
	public static String APP_RA_SERVICE = "SimpleGatewayService";
	/**
	 * Returned by CustomerTest's getTestableAppName.
	 */
	public static String APP_RS_CUST_TEST = "CustomerTest";
	public static String APP_RS_CUST = "Customer CommonHelpUtil";
	
	
	
	
	// jwatech JWTestable commands
	

	public static String RAT_CMD_startHttpService = "startHttpService";
	public static String RAT_CMD_startUdpService = "startUdpService";
	
	public static String TT_CMD_startTechUi = "startTechUi";
	public static String TT_CMD_setServerInfo = "setServerInfo";
	
	/**
	 * Matched with contains, so any command string that includes this text starts a customer.
	 */
	public static String RSC_CMD_startCustomer = "startCustomer";

	
	// techui data exch
	
	public static String TU_CMD_launchAccessSession = "launchAccessSession";
	public static String TU_CMD_launchCustomerSession = "launchCustomerSession";
	public static String TU_CMD_testCycleUi = "testCycleUi";
	
	
	
	// access test server commands 
	
	public static String RA_CMD_stopPolling = "stopPolling";
	public static String RA_CMD_startPolling = "startPolling";
	public static String RA_CMD_renegotiate = "renegotiate";
	public static String RA_CMD_killHttpSocket = "killHttpSocket";
	
	
	
	// session  commands
	
	public static String SS_CMD_terminate = "terminate";
	public static String SS_CMD_switchThroughAllTransports = "switchThroughAllTransports";
	public static String SS_CMD_checkStabilityAllTransports = "checkStabilityAllTransports";
	public static String SS_CMD_switchToRandomTransport = "switchToRandomTransport";
	public static String SS_CMD_checkStabilityRandomTransport = "checkStabilityRandomTransport";
	public static String SS_CMD_reconnect = "reconnectNow";
	public static String SS_CMD_closeconnection = "closeConnection";

	
	
	
	
}
