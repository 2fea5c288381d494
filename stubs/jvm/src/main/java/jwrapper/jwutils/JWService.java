/*
 * Stand-in for the JWrapper launcher's OS-service helpers (jwrapper.jwutils.JWService). No OS service manager is
 * driven here: the app's service name is its virtual-app name and restart settings are not kept.
 */
package jwrapper.jwutils;

public class JWService {

    public static String getDefaultServiceName() {
        return JWSystem.getMyAppName();
    }

    public static void setServiceRestartOnFailure(String serviceName, boolean restart, boolean restartOnCleanExit) {
    }
}
