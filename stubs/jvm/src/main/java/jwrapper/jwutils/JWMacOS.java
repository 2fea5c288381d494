/*
 * Stand-in for the JWrapper launcher's macOS helpers (jwrapper.jwutils.JWMacOS). macOS is not here: there is no
 * .app launcher, no URL handed in by the OS, and a launcher is parameterised in place.
 */
package jwrapper.jwutils;

import java.io.File;

public class JWMacOS extends JWGenericOS {

    public static File getDotAppLauncher() {
        return null;
    }

    public static File getParameterisationFile(File launcher) {
        return launcher;
    }

    public static String getRequestedURL() {
        return null;
    }

    public static void setMyOSXAppName(String name) {
    }
}
