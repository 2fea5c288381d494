package com.syrorio.tests.suites;

/**
 * Fields left unset stay 0, which the availability drivers then take as their minimum.
 */
public class ContinuousTestSpec {

	/**
	 * Indicates how many clients should be continuously maintained
	 */
	public int N_remoteAccess, // number of remote access services
			   N_techUi, // number of tech UIs,
			   N_cust, // number of customers
			   N_accessSessions; // number of remote access sessions
	
}
