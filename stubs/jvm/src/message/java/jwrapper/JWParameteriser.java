/*
 * Stand-in for the JWrapper launcher's parameteriser (jwrapper.JWParameteriser): reads and writes the launch
 * properties a launcher script carries (see jwrapper.jwutils.JWSystem.saveLauncherShortcutForVirtualApp), and
 * makes the stream parameteriser that writes launch properties into a downloaded launcher: a launcher file holds
 * the block PLACEHOLDER (its marker line, then spaces), which is replaced by the marker line and the properties.
 * It uses 001_com's utils.stream.StreamParameteriser, so it is compiled with 001_com.
 */
package jwrapper;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import jwrapper.jwutils.JWSystem;
import jwrapper.updater.JWLaunchProperties;
import utils.stream.StreamParameteriser;

public class JWParameteriser {

    public static final String MARKER = "#JWRAPPER-LAUNCH-PROPERTIES#\n";
    public static final byte[] PLACEHOLDER;

    static {
        PLACEHOLDER = new byte[8192];
        Arrays.fill(PLACEHOLDER, (byte) ' ');
        byte[] m = MARKER.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(m, 0, PLACEHOLDER, 0, m.length);
    }

    public StreamParameteriser newStreamParametiser(Properties props) throws IOException {
        StringWriter w = new StringWriter();
        props.store(w, null);
        return new StreamParameteriser(PLACEHOLDER, (MARKER + w).getBytes(StandardCharsets.ISO_8859_1));
    }

    public Properties getParameters(File launcher) throws IOException {
        return JWLaunchProperties.readFile(launcher);
    }

    /** Replaces the launch properties of a launcher; with keepApp it still starts the app it started before. */
    public void setParameters(Properties props, File launcher, boolean keepApp) throws IOException {
        Properties p = new Properties();
        p.putAll(props);
        if (launcher.exists()) {
            String vapp = getParameters(launcher).getProperty(JWSystem.VAPP_PROPERTY);
            if (keepApp && vapp != null) p.setProperty(JWSystem.VAPP_PROPERTY, vapp);
        }
        JWSystem.writeLauncher(launcher, p);
    }
}
