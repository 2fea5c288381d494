/*
 * Stand-in for the JWrapper launcher's Windows helpers (jwrapper.jwutils.JWWindowsOS). Windows is not here: the
 * queries answer null ("not available") and no URL was handed in by the OS.
 */
package jwrapper.jwutils;

public class JWWindowsOS extends JWGenericOS {

    private static final JWWindowsOS INSTANCE = new JWWindowsOS();

    public static JWWindowsOS getWindowsInstance() {
        return INSTANCE;
    }

    /** The URL the app was opened with through a registered URL handler, or null. */
    public static String getRequestedURL() {
        return null;
    }

    public RDPSessionInfo[] getRDPSessionInfos() {
        return null;
    }

    public NetworkAdapterInfo[] getNetworkInfo() {
        return null;
    }

    public static class RDPSessionInfo {
        public static final int STATE_ACTIVE = 0;
        public static final int STATE_CONNECTED = 1;
        public static final int STATE_DISCONNECTED = 4;

        public int sessionID;
        public int state;
        public String username;
        public String winStationName;

        public String getStateAsString() {
            switch (state) {
                case STATE_ACTIVE: return "Active";
                case STATE_CONNECTED: return "Connected";
                case STATE_DISCONNECTED: return "Disconnected";
                default: return "State " + state;
            }
        }

        public boolean equals(Object o) {
            if (!(o instanceof RDPSessionInfo)) return false;
            RDPSessionInfo r = (RDPSessionInfo) o;
            return r.sessionID == sessionID && r.state == state && java.util.Objects.equals(r.username, username)
                    && java.util.Objects.equals(r.winStationName, winStationName);
        }

        public int hashCode() {
            return sessionID * 31 + state;
        }
    }

    public static class NetworkAdapterInfo {
        public String ipAddress;
    }
}
