/*
 * Holds display names and identifiers as public, non-final static strings. OEM_IS_SH is computed
 * once at class initialisation from OEM_APPLICATION_NAME, so later changes to that name do not
 * update it.
 */
package com.syrorio.shelp.licence;

public class OemBranding {

	public static String OEM_ADMIN_USERNAME="ServerAdmin";
	
	public static String OEM_TECHNICIAN_APP_NAME="Orbix Technician";
	public static String OEM_ACCESS_APP_NAME="Orbix Access";
	public static String OEM_SUPPORT_APP_NAME="Orbix Support";
	
	
	
	public static String OEM_APPLICATION_NAME="Orbix";
	public static boolean OEM_IS_SH="Nimbus".equals(OEM_APPLICATION_NAME);
	
	
	public static String OEM_PROTOCOL_NAME="orbix";
	public static String OEM_REMOTE_ACCESS_SERVICE_NAME="Orbix Service";

	public static String OEM_COMPANY_NAME="Contoso";
	
}
