package com.syrorio.shelp.customer;

import com.syrorio.CentralDebugging;
import com.syrorio.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.RootPaneContainer;

import jwrapper.updater.JWLaunchProperties;

/**
 * Resolves named parameters from several sources in priority order, with values fetched from the
 * server used as the final fallback.
 */
public class ParameterHandler {

    Properties parameterProperties;

    RootPaneContainer rpc;

    String codeBase;

    public ParameterHandler(RootPaneContainer rpc, String codeBase) {
        this.rpc = rpc;
        this.codeBase = codeBase;
    }

    /**
     * Tries to get the parameter from the parameters that are supplied on the
     * applet tag, then from the JWrapper launch properties,
     * if not there, from the parameters that were cached from the server
     */
    public String getParameter(String key) {
        String value = null;
        if (rpc instanceof JApplet)
            value = ((JApplet) rpc).getParameter(key);
        if (JWLaunchProperties.isJWrapperSetup()) {
            if (value == null)
                value = JWLaunchProperties.getPropertyPossiblyNull(key);
            if (value == null)
                value = JWLaunchProperties.getPropertyPossiblyNull(key.toLowerCase());
        }

        if (value == null)
            value = (String) (parameterProperties.get(key)); // get parameters
                                                             // from the server
                                                             // if not supplied
                                                             // through the
                                                             // applet tag.

        return value;
    }

    /**
     * Caches all the parameters from the server in connection when it starts.
     */
    public boolean retrieveParametersFromServer() throws Exception {
        URLConnection urlc;
        try {
            // The cache is replaced before any I/O, so after a failure lookups find an empty set
            // rather than older values.
            parameterProperties = new Properties();
            // codeBase is joined by plain concatenation, so it must end with '/' for the file to
            // resolve beside it.
            URL url = new URL(codeBase + "server_side_parameters");
            System.out.println("[ParameterHandler] Retrieving parameters from " + url);
            urlc = url.openConnection();
            // Forces a fresh fetch so server-side changes are picked up on every start.
            urlc.setUseCaches(false);

            InputStream in = urlc.getInputStream();
            try {
                // Store the details in a buffer, before commiting to the standard
                // properties
                byte[] data = StreamUtils.readAll(in);
                ByteArrayInputStream bout = new ByteArrayInputStream(data);
                parameterProperties.load(bout);
            } finally {
                in.close();
            }

            System.out.println("[ParameterHandler] Retrieved Parameters From Server ("
                    + parameterProperties.size() + ").");
            CentralDebugging.loadCentralisedSwitchesFromProperties(parameterProperties);
            System.out.println(
                    "[ParameterHandler] Delegated properties to CentralDebugging");
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(
                    "[ParameterHandler] Failed to fetch parameters: assuming default values.");
            // Rethrown after logging; callers decide whether defaults are acceptable. The method
            // only ever returns true.
            throw ex;
        }
    }
}
