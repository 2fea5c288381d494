/*
 * Shared string constants: update URL suffixes and bundle names for three application roles,
 * virtual app names and a remote access service name. Several values are copied from OemBranding
 * constants rather than written here.
 */
package build;

import com.syrorio.shelp.licence.OemBranding;

public class BuildConstants
{

	/**
	 * Suffixes pair by name with the three bundle names below: SG service, customer and
	 * technician.
	 */
	public static final String UPDATE_URL_SUFFIX_SG="access";
	public static final String UPDATE_URL_SUFFIX_CUST="customer";
	public static final String UPDATE_URL_SUFFIX_TECH="technician";

	public static final String BUNDLE_SG_SERVICE=OemBranding.OEM_ACCESS_APP_NAME;
	public static final String BUNDLE_CUSTOMER=OemBranding.OEM_SUPPORT_APP_NAME;
	public static final String BUNDLE_TECHNICIAN=OemBranding.OEM_TECHNICIAN_APP_NAME;

	// virtual app bundle names
	public static final String BUNDLE_TECHNICIAN_VAPP_SESSIONUI="SessionUI";
	public static final String BUNDLE_TECHNICIAN_VAPP_HEADLESSSESSIONUI="HeadlessSessionUI";

	/**
	 * Virtual app names that belong to the SG service bundle, written as display-style strings
	 * containing spaces.
	 */
	public static final String BUNDLE_SG_SERVICE_VAPP_REMOTE_ACCESS_SERVICE="Remote Access Service";
	public static final String BUNDLE_SG_SERVICE_VAPP_REMOTE_ACCESS_MONITORING="Remote Access Monitoring";
	public static final String BUNDLE_SG_SERVICE_VAPP_STOP_REMOTE_ACCESS_SERVICE="Stop Remote Access Service";
	public static final String BUNDLE_SG_SERVICE_VAPP_REMOTE_ACCESS_CONFIGURE="Remote Access Configure";
	public static final String BUNDLE_SG_SERVICE_VAPP_REMOTE_ACCESS_SESSION="Remote Access Session";
	public static final String BUNDLE_SG_SERVICE_VAPP_REMOTE_ACCESS_MANAGEMENT="Manage Remote Access Service";

	public static final String BUNDLE_SG_SERVICE_VAPP_UNINSTALLER = "JWrapperPostUninstallApp";


	// osx
	public static final String OSX_BUNDLE_TECHNICIAN="jwrapper.osx.SimpleHelpTechnician";

	/**
	 * Taken from OemBranding, like the three bundle names above.
	 */
	public static final String REMOTE_ACCESS_SERVICE_NAME = OemBranding.OEM_REMOTE_ACCESS_SERVICE_NAME;

}
