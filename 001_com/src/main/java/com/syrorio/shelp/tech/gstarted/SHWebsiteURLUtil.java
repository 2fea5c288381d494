/*
 * Opens help, purchase, trial and licence pages in the browser through Browser.openURL. The three
 * troubleshooting and SSL help pages open with no branding check. The other pages depend on
 * OemBranding: one address opens when OEM_IS_SH is true, a partner address opens when the
 * application name equals "XVUE", and nothing opens otherwise. Every method catches and ignores
 * any exception, so a bad address or a browser failure opens nothing and reports nothing to the
 * caller.
 */
package com.syrorio.shelp.tech.gstarted;

import com.syrorio.shelp.licence.OemBranding;

import java.net.URL;

import utils.swing.browser.Browser;

public class SHWebsiteURLUtil
	{

	public static void launchTroubleShootingHTTP10Page()
		{
		try{
			Browser.openURL(new URL("https://vendor-site.example/kb---remote-access-services-report-http-10-related-warnings"));
			}
		catch(Exception x){}
		}

	public static void launchSSLHelpPage()
		{
		try{
			Browser.openURL(new URL("https://vendor-site.example/configuring-ssl-in-the-server"));
			}
		catch(Exception x){}
		}

	public static void launchTroubleShootingServerID()
		{
		try{
			Browser.openURL(new URL("https://vendor-site.example/kb---remote-access-services-report-a-warning-about-expecting-a-different-server"));
			}
		catch(Exception x){}
		}

	public static void launchBuyPage()
		{
		try{
			// The OEM_IS_SH check comes first, so the name comparison runs only when it is false;
			// a null OEM_APPLICATION_NAME would throw there, the catch would swallow it, and
			// nothing would open.
			if(OemBranding.OEM_IS_SH==true)
				{
				Browser.openURL(new URL("https://vendor-site.example/pricing"));
				}
			else if(OemBranding.OEM_APPLICATION_NAME.equals("XVUE"))
				{
				Browser.openURL(new URL("http://www.oem-partner.example/product/oem-product/#get_quote"));
				}
			}
		catch(Exception x){}
		}

	/**
	 * The connection-info page follows the same branding rule as the sales pages.
	 */
	public static void launchConnInfoPage()
		{
		try{
			if(OemBranding.OEM_IS_SH==true)
				{
				Browser.openURL(new URL("https://vendor-site.example/kb---troubleshooting-poor-performance-or-connection-drops-in-unstable-sessions"));
				}
			else if(OemBranding.OEM_APPLICATION_NAME.equals("XVUE"))
				{
				Browser.openURL(new URL("http://www.oem-partner.example/product/oem-product/"));
				}
			}
		catch(Exception x){}
		}

	public static void launchUpdatePage()
		{
		try{
			if(OemBranding.OEM_IS_SH==true)
				{
				// This licence-details page is the generic update page opened by the update
				// buttons and by the Upgrade choice after a trial ends.
				Browser.openURL(new URL("http://www.vendor-site.example/license-details"));
				}
			else if(OemBranding.OEM_APPLICATION_NAME.equals("XVUE"))
				{
				Browser.openURL(new URL("http://www.oem-partner.example/product/oem-product/#get_quote"));
				}
			}
		catch(Exception x){}
		}

	public static void launchTrialPage()
		{
		try{
			if(OemBranding.OEM_IS_SH==true)
				{
				Browser.openURL(new URL("http://www.vendor-site.example/product-trial"));
				}
			else if(OemBranding.OEM_APPLICATION_NAME.equals("XVUE"))
				{
				Browser.openURL(new URL("http://www.oem-partner.example/product/oem-product/#get_quote"));
				}
			}
		catch(Exception x){}
		}
	
	/**
	 * Differs from launchUpdateForLicense only in the action parameter, which is upgrade rather
	 * than update; source is appended to the query string unchanged.
	 */
	public static void launchUpgradeForLicense(String source)
		{
		try{
			if(OemBranding.OEM_IS_SH==true)
				{
				Browser.openURL(new URL("https://vendor-site.example/purchase?option=support_upgrades&action=upgrade&licenseHex="+source));
				}
			else if(OemBranding.OEM_APPLICATION_NAME.equals("XVUE"))
				{
				Browser.openURL(new URL("http://www.oem-partner.example/product/oem-product/#get_quote"));
				}
			}
		catch(Exception x){}
		}
	
	public static void launchUpdateForLicense(String source)
		{
		try{
			if(OemBranding.OEM_IS_SH==true)
				{
				Browser.openURL(new URL("https://vendor-site.example/purchase?option=support_upgrades&action=update&licenseHex="+source));
				}
			else if(OemBranding.OEM_APPLICATION_NAME.equals("XVUE"))
				{
				Browser.openURL(new URL("http://www.oem-partner.example/product/oem-product/#get_quote"));
				}
			}
		catch(Exception x){}
		}
	
	}
