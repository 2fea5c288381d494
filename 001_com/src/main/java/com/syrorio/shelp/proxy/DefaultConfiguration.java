/*
 * Holds default text for a new server: placeholder contact details, a disclaimer naming the OEM
 * admin login, and a starter XML configuration, all built once when the class loads.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.shelp.licence.OemBranding;

public class DefaultConfiguration {
    
    public static final String DEFAULT_DETAILS = "Name\nCompany";
    public static final String DEFAULT_DISCLAIMER = new StringBuilder("Edit this disclaimer to suit your business, or login as ").append(OemBranding.OEM_ADMIN_USERNAME).append(" to disable it.").toString();
    
    /**
     * UTF-8 XML with root SimpleSuite: a password element, automatic port, tech restriction "*",
     * logging off and all five user-info display options on.
     */
    public static final String DEFAULT_SERVERCONFIG = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<!-- \n   \n   ").append(OemBranding.OEM_APPLICATION_NAME).append(" Server XML Configuration File\n").append("   \n").append("   The encoding of this file is UTF-8.\n").append("   Please ensure changes are made with a compliant editor.\n").append("-->\n").append("<SimpleSuite>\n").append("\t<Password>password</Password>\n").append("\t<Port>Auto</Port>\n").append("\t<TechRestriction>*</TechRestriction>\n").append("\t<LogInfo>Off</LogInfo>\n").append("\t<UserInfo>\n").append("\t\t<ShowRequestDomain>On</ShowRequestDomain>\n").append("\t\t<ShowRequestURL>On</ShowRequestURL>\n").append("\t\t<ShowOperatingSystem>On</ShowOperatingSystem>\n").append("\t\t<ShowOSUsername>On</ShowOSUsername>\n").append("\t\t<ShowOSCountry>On</ShowOSCountry>\n").append("\t</UserInfo>\n").append("</SimpleSuite>\n").toString();
    
}
