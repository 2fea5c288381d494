/*
 * Holds the connection target, credentials, session options and window bounds for one proxied
 * connection in public mutable fields, and builds one from the launch arguments. The factory first
 * checks for a launchapi property or an OS-supplied requested URL and, if either is present,
 * passes them through TechLaunchAPI to TechLaunchAPIResolver; it then reads each value from a new
 * TechHelpUIArguments. Along the way it changes process-wide state: the ClientManagement flags
 * when the target is a machine, and the JVM's HTTP proxy system properties and ProxyOverride when
 * a proxy host is given.
 */
package com.syrorio.shelp.common;

import com.syrorio.ClientManagement;
import com.syrorio.shelp.common.properties.WindowBoundsUtil;
import com.syrorio.shelp.tech.TechHelpUIArguments;
import com.syrorio.shelp.util.PasswordSpecification;
import com.syrorio.shelp.util.ProxyOverride;

import java.net.MalformedURLException;

import jwrapper.jwutils.JWMacOS;
import jwrapper.jwutils.JWWindowsOS;
import jwrapper.updater.JWLaunchProperties;

import utils.ostools.OS;

public class ProxyConnectSettings {

    public String host;
    public int port;
    public String username;
    public String password;
    public String group;
    public String customerOrMachineID;
    public String directMachineByFilter;
    public String directCustomerByFilter;

    public String techname;

    //
    // is the id a machine or a customer
    //
    public boolean isMachine = false;

    public boolean retry = false;
    public boolean requestAccess = false;

    /**
     * Stays null unless a non-null machine password was supplied when built by the factory below.
     */
    public PasswordSpecification pspec;

    //
    //  preconnect
    //

    public String preconnectedID;
    public String requestedWindowsSessionID = null;

    //
    // IT MODE INITIAL STATE IS NORMALLY ZERO, BUT SOMETIMES NOT
    //

    public int initialMode = 0;

    public boolean shouldRequestControl = false;
    public long twoTierSessionID;

    //
    // window bounds
    //

    public WindowBoundsUtil.DesiredWindowBounds desiredWindowBounds = null;

    public boolean amReconnecting = false;

    public boolean isMobile = false;

    public boolean useCachedTranslations = true;

    @Override
    public String toString() {
        // Produces three newline-separated lines: host, port and username; the connect ID with
        // isMachine and both filters; then the preconnect ID, with no newline after the last. The
        // password is not included.
        StringBuffer b =new StringBuffer();
        b.append("[ProxyConnect] Connecting to "+host+" on "+port+" as user "+this.username).append("\n");
        b.append("[ProxyConnect] ConnectID: "+customerOrMachineID+" ("+this.isMachine+")(m="+this.directMachineByFilter+" c="+this.directCustomerByFilter+")").append("\n");
        b.append("[ProxyConnect] PreConnectID: "+preconnectedID);
        return b.toString();
    }

    /**
     * Returns a new instance on each call, reading every field from launch arguments after first
     * resolving launch API or requested-URL input when either is present. The process-wide side
     * effects below happen on every call, not only the first.
     */
    public static ProxyConnectSettings getProxyConnectSettingsForTechHelpUI() throws MalformedURLException {

        // Any non-empty launchapi property selects the launch API path, whatever its value.
        boolean isLaunchAPI = JWLaunchProperties.getProperty("launchapi").length() >0;


        //
        // fetch the URL this instance was launched from, using OS specific calls
        //

        String url = null;

        // Only Windows and macOS supply a requested URL; elsewhere url stays null and only the
        // launchapi property can trigger the resolution step.
        if(OS.isWindows()){
            url = JWWindowsOS.getRequestedURL();
        }else if(OS.isMacOS()){
            url = JWMacOS.getRequestedURL();
        }

        System.out.println("[TechHelpUI] Requested URL is "+url+" and launch API is "+isLaunchAPI);

        if(isLaunchAPI || (url != null && url.length() > 0)){

            System.out.println("[TechHelpUI] TechLaunchAPI args are being passed in");

            TechLaunchAPI launchapi = new TechLaunchAPI(JWLaunchProperties.getAsProperties(), url);

            System.out.println("[TechHelpUI] Built TechLaunchAPI, resolving into TechHelpUIArguments");

            // This resolution step comes before the TechHelpUIArguments object is created below;
            // keep that order so the arguments are read after resolution.
            TechLaunchAPIResolver.resolveIntoLaunchProps(launchapi);

            System.out.println("[TechHelpUI] TechHelpUIArguments set");
        }

        //
        // for either launch API or manually set
        //

        TechHelpUIArguments args = new TechHelpUIArguments();

        ProxyConnectSettings settings = new ProxyConnectSettings();

        settings.preconnectedID = args.getPreConnectedID();
        settings.retry = args.isSHRetry();
        settings.group = args.getGroup();
        settings.initialMode = args.getInitialSessionType();
        settings.requestAccess = args.isRequestAccess();
        settings.shouldRequestControl = args.isViewOnly();
        settings.twoTierSessionID = args.getTTSessionID();
        settings.desiredWindowBounds = args.getWindowBounds();
        settings.requestedWindowsSessionID = args.getRequestedWindowsSessionID();
        settings.isMachine = args.isMachine();

        String machpassword = args.getMachinePassword();

        // An empty password still produces a PasswordSpecification; only null leaves pspec unset.
        if(machpassword != null){
            settings.pspec = new PasswordSpecification();
            settings.pspec.setPassword(machpassword);
        }

        // Sets static, process-wide flags on ClientManagement; when isMachine is false they are
        // left as they were, not reset.
        if(settings.isMachine){
            ClientManagement.SIMPLEGATEWAY = true;
            ClientManagement.SIMPLEHELP = false;
        }

        settings.host = args.getHost();
        settings.port = args.getPort();
        settings.username = args.getUsername();
        settings.password = args.getPassword();
        settings.customerOrMachineID = args.getConnectCustomerOrMachineID();

        settings.directCustomerByFilter = args.getCustomerFilter();
        settings.directMachineByFilter = args.getMachineFilter();
        settings.techname = args.getTechName();


        String phost = args.getProxyHost();
        String pport = args.getProxyPort();

        //
        // set up the proxy host stuff here
        //

        if(phost != null){

            System.out.println("Setting HTTP proxy host to "+phost);
            System.out.println("Setting HTTP proxy port to "+pport);

            // Both the http.-prefixed and the unprefixed proxy properties get the same host and
            // port; these JVM-wide properties stay in force for later connections in the process.
            System.setProperty("http.proxySet","true");
            System.setProperty("http.proxyHost",phost);
            System.setProperty("http.proxyPort",pport);
            // An empty nonProxyHosts list leaves no host exempt from the proxy.
            System.setProperty("http.nonProxyHosts","");

            System.setProperty("proxySet","true");
            System.setProperty("proxyHost",phost);
            System.setProperty("proxyPort",pport);

            // ProxyOverride is given the same host and port in its static fields, alongside the
            // system properties.
            ProxyOverride.PROXY_HOST = phost;
            ProxyOverride.PROXY_PORT = pport;
        }

        //
        // should we use cached translations
        //

        settings.useCachedTranslations = args.isUseCachedTranslations();

        return settings;
    }
}
