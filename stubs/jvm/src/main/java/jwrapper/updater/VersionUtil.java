/*
 * Stand-in for the JWrapper launcher's version helper (jwrapper.updater.VersionUtil). In this stand-in an app
 * version is the time it was built, in milliseconds (see JWSystem.getAppBundleVersion).
 */
package jwrapper.updater;

public class VersionUtil {

    public static long getTimeForVersion(long version) {
        return version;
    }
}
