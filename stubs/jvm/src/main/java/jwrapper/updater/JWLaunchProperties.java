/*
 * Stand-in for the JWrapper launcher's launch properties (jwrapper.updater.JWLaunchProperties), which no registry
 * serves. The properties come from the file named by the system property "jwrapper.launchprops" (a properties file,
 * or a launcher script written by JWSystem.saveLauncherShortcutForVirtualApp), then from system properties
 * "jwlp.<key>". getProperty answers "" for an absent key, getPropertyPossiblyNull null.
 */
package jwrapper.updater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

public class JWLaunchProperties {

    /** Lines of a launcher script that carry its launch properties start with this. */
    public static final String SCRIPT_PROPERTY_PREFIX = "#@ ";

    private static Properties props;

    private static synchronized Properties props() {
        if (props == null) {
            props = new Properties();
            String file = System.getProperty("jwrapper.launchprops");
            if (file != null && file.length() > 0) {
                try {
                    props.putAll(readFile(new File(file)));
                } catch (IOException x) {
                    System.out.println("[JWLaunchProperties] Unable to read " + file + ": " + x);
                }
            }
            for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
                String key = (String) e.getKey();
                if (key.startsWith("jwlp.")) props.setProperty(key.substring(5), (String) e.getValue());
            }
        }
        return props;
    }

    /** Reads a properties file, or the property lines of a launcher script. */
    public static Properties readFile(File file) throws IOException {
        StringBuilder plain = new StringBuilder();
        StringBuilder script = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.ISO_8859_1))) {
            String line;
            while ((line = r.readLine()) != null) {
                plain.append(line).append('\n');
                if (line.startsWith(SCRIPT_PROPERTY_PREFIX)) script.append(line.substring(SCRIPT_PROPERTY_PREFIX.length())).append('\n');
            }
        }
        Properties p = new Properties();
        p.load(new StringReader(script.length() > 0 ? script.toString() : plain.toString()));
        return p;
    }

    public static boolean isJWrapperSetup() {
        return System.getProperty("jwrapper.launchprops") != null;
    }

    public static String getProperty(String key) {
        String v = props().getProperty(key);
        return v == null ? "" : v;
    }

    public static String getPropertyPossiblyNull(String key) {
        return props().getProperty(key);
    }

    public static boolean getBooleanProperty(String key, boolean def) {
        String v = props().getProperty(key);
        if (v == null || v.trim().length() == 0) return def;
        return v.trim().equalsIgnoreCase("true");
    }

    public static boolean isNonEmpty(String value) {
        return value != null && value.trim().length() > 0;
    }

    public static void overrideProperty(String key, String value) {
        props().setProperty(key, value);
    }

    /** Sets a property for this run and for the launches this app makes of itself. */
    public static void overrideDynamicProperty(String key, String value) {
        props().setProperty(key, value);
    }

    public static void deleteProperty(String key) {
        props().remove(key);
    }

    public static Properties getAsProperties() {
        Properties p = new Properties();
        p.putAll(props());
        return p;
    }

    public static String getAsString() {
        return props().toString();
    }

    public static void addAllProperties(Properties target, Properties source) {
        if (source == null) return;
        for (String key : source.stringPropertyNames()) target.setProperty(key, source.getProperty(key));
    }

    /** An update URL in one form: no surrounding blanks, no trailing slash. */
    public static String normaliseUpdateURL(String url) {
        if (url == null) return "";
        url = url.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }
}
