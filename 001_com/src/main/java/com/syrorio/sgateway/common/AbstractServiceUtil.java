/*
 * Subclasses in this package return one of these RESULT codes from doUpdate and keep a failure
 * message for getErrorExplanation.
 */
package com.syrorio.sgateway.common;

public abstract class AbstractServiceUtil {

	public static int RESULT_OK = 0;
	public static int RESULT_MACHINE_PASSWORD = 1;
	public static int RESULT_CREDENTIALS = 2;
	public static int RESULT_ERROR = 3;

	public abstract int doUpdate(String machinePassword, String credentialsToUse, String userPassword);
	public abstract String getErrorExplanation();

}
