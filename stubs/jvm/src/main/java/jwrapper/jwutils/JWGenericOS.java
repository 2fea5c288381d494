/*
 * Stand-in for the JWrapper launcher's OS helpers (jwrapper.jwutils.JWGenericOS), answering for this machine.
 */
package jwrapper.jwutils;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class JWGenericOS {

    private static final JWGenericOS INSTANCE = new JWGenericOS();

    public static JWGenericOS getInstance() {
        return INSTANCE;
    }

    public String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException x) {
            return "localhost";
        }
    }

    public String getOSNameWithBitness() {
        String arch = System.getProperty("os.arch", "");
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + (arch.contains("64") ? " (64-bit)" : " (32-bit)");
    }

    public static void setReadableForAllUsers(File f, boolean recursive) {
        f.setReadable(true, false);
        if (f.isDirectory()) f.setExecutable(true, false);
        File[] kids = recursive ? f.listFiles() : null;
        if (kids != null) for (File k : kids) setReadableForAllUsers(k, true);
    }

    public static void setWritableForAllUsers(File f, boolean recursive) {
        setReadableForAllUsers(f, false);
        f.setWritable(true, false);
        File[] kids = recursive ? f.listFiles() : null;
        if (kids != null) for (File k : kids) setWritableForAllUsers(k, true);
    }
}
