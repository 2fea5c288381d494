/*
 * Stand-in for the JWrapper launcher's launch options (jwrapper.jwutils.JWLauncher). They are written into the
 * launch properties of a fork; elevation itself is not available here (the fork runs as this user).
 */
package jwrapper.jwutils;

import java.util.Properties;

public class JWLauncher {

    public static void setCreateDebugLogsUntil(Properties props, long time) {
        props.setProperty("create_debug_logs_until", "" + time);
    }

    public static void setElevateToAdminOrRootViaDialog(Properties props) {
        props.setProperty("elevate", "dialog");
    }

    public static void setElevateToRootAutomatically(Properties props, String password) {
        props.setProperty("elevate", "automatic");
    }
}
