/*
 * Stand-in for the JWrapper command-line launcher (jwrapper.cmdline.JWCommandLineWrapper). It does not download
 * an app bundle from the update URL: it launches the named app's virtual app from this class path, with the
 * update URL among its launch properties.
 */
package jwrapper.cmdline;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

import jwrapper.jwutils.JWSystem;

public class JWCommandLineWrapper {

    private String updateURL;
    private String app;
    private Properties launchProperties = new Properties();

    public void overrideUpdateURL(String url) {
        updateURL = url;
    }

    public void overrideApp(String appName, boolean install, String userMode) {
        app = appName;
    }

    public void setLaunchProperties(Properties props) {
        launchProperties = props;
    }

    public void updateAndLaunchAppNow() {
        Properties p = new Properties();
        p.putAll(launchProperties);
        if (updateURL != null) p.setProperty("update_url", updateURL);
        try {
            JWSystem.forkVirtualApp(app, p, null);
        } catch (IOException x) {
            throw new UncheckedIOException(x);
        }
    }
}
