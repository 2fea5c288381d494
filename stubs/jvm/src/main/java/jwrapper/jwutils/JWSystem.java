/*
 * Stand-in for the JWrapper launcher runtime (jwrapper.jwutils.JWSystem), which no registry serves.
 * Folders: everything lives under one root, the system property "jwrapper.root" (default ~/.jwrapper-standin):
 * app/ (this app's files), shared/ (shared by all versions), logs/, versions/<version>/.
 * Virtual apps: forkVirtualApp starts "java -cp <this class path> <main class>" for a virtual-app name, through the
 * table jwrapper/vapps.properties (or a system property "jwrapper.vapp.<name>"); the child gets the given launch
 * properties in a file named by "jwrapper.launchprops", plus "jwrapper_vapp" = its name.
 */
package jwrapper.jwutils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jwrapper.proxy.JWProxyCredentials;
import jwrapper.updater.JWLaunchProperties;

public class JWSystem {

    public static final String VAPP_PROPERTY = "jwrapper_vapp";

    private static File sharedFolderOverride;
    private static Properties preparedFork;

    public static File getRootFolder() {
        String root = System.getProperty("jwrapper.root");
        File f = root != null ? new File(root) : new File(System.getProperty("user.home"), ".jwrapper-standin");
        f.mkdirs();
        return f;
    }

    private static File folder(String name) {
        File f = new File(getRootFolder(), name);
        f.mkdirs();
        return f;
    }

    public static File getAppFolder() {
        return folder("app");
    }

    public static File getAllAppVersionsSharedFolder() {
        if (sharedFolderOverride != null) return sharedFolderOverride;
        return folder("shared");
    }

    /** The shared folder of the bundle whose root folder is given. */
    public static File getAllAppVersionsSharedFolder(File master) {
        return new File(master, "shared");
    }

    /** Used by JWTesting to give a test instance a shared folder of its own. */
    public static void overrideAllAppVersionsSharedFolder(File folder) {
        folder.mkdirs();
        sharedFolderOverride = folder;
    }

    public static File getAllAppLoggingFolder() {
        return folder("logs");
    }

    public static File getMyLogFile() {
        String name = getMyAppName();
        return new File(getAllAppLoggingFolder(), (name.length() == 0 ? "app" : name.replaceAll("[^A-Za-z0-9_.-]", "_")) + ".log");
    }

    /** The folder of an installed app version, or null when that version is not here. */
    public static File getSpecificVersionAppFolder(String version) {
        File f = new File(new File(getRootFolder(), "versions"), version);
        return f.isDirectory() ? f : null;
    }

    public static String getMyAppName() {
        return JWLaunchProperties.getProperty(VAPP_PROPERTY);
    }

    /** The version of this bundle: the time its code was built (last modified), in milliseconds. */
    public static String getAppBundleVersion() {
        try {
            File code = new File(JWSystem.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return "" + code.lastModified();
        } catch (Exception x) {
            return "0";
        }
    }

    public static String getAppLaunchProperty(String key) {
        return JWLaunchProperties.getProperty(key);
    }

    public static String getUpdateURL() {
        return JWLaunchProperties.getProperty("update_url");
    }

    public static void overrideSourceLauncherUpdateURL(URL url) {
        JWLaunchProperties.overrideDynamicProperty("update_url", url.toString());
    }

    public static String[] getSupportedLanguages() {
        String langs = JWLaunchProperties.getProperty("supported_languages");
        return langs.length() == 0 ? new String[] {"en"} : langs.split(",");
    }

    public static File getMyJreHome() {
        return new File(System.getProperty("java.home"));
    }

    public static File getNativeJavaLauncher() {
        return new File(new File(getMyJreHome(), "bin"), "java");
    }

    /** The proxy the launcher was told to use (the JVM's http.proxyHost/http.proxyPort), or null. */
    public static Proxy getJWrapperProxy() {
        String host = System.getProperty("http.proxyHost");
        if (host == null || host.length() == 0) return null;
        int port = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
    }

    public static JWProxyCredentials.Credentials getJWrapperProxyCredentials() {
        String user = System.getProperty("http.proxyUser");
        if (user == null) return null;
        JWProxyCredentials.Credentials c = new JWProxyCredentials.Credentials();
        c.username = user;
        c.password = System.getProperty("http.proxyPassword", "");
        return c;
    }

    /** The first HTTP proxy the JVM's proxy selector gives for a web address, or null for none. */
    public static Proxy getDefaultDetectedProxy() {
        ProxySelector ps = ProxySelector.getDefault();
        if (ps == null) return null;
        for (Proxy p : ps.select(URI.create("http://localhost/"))) {
            if (p.type() != Proxy.Type.DIRECT) return p;
        }
        return null;
    }

    /** The main class of a virtual app, or null when the table has none. */
    public static String getMainClassForVirtualApp(String vapp) {
        String main = System.getProperty("jwrapper.vapp." + vapp);
        if (main != null) return main;
        Properties table = new Properties();
        try (InputStream in = JWSystem.class.getResourceAsStream("/jwrapper/vapps.properties")) {
            if (in != null) table.load(in);
        } catch (IOException x) {
            x.printStackTrace();
        }
        return table.getProperty(vapp);
    }

    public static Process forkVirtualApp(String vapp) throws IOException {
        return forkVirtualApp(vapp, null, null);
    }

    public static Process forkVirtualApp(String vapp, Properties props, String[] args) throws IOException {
        return forkVirtualApp(vapp, props, args, false, false);
    }

    /** Elevation is not available here: the app runs as this user. */
    public static Process forkVirtualApp(String vapp, Properties props, String[] args, boolean elevate, boolean detached) throws IOException {
        String main = getMainClassForVirtualApp(vapp);
        if (main == null) throw new IOException("No main class for virtual app " + vapp);
        Properties lprops = new Properties();
        if (props != null) lprops.putAll(props);
        lprops.setProperty(VAPP_PROPERTY, vapp);
        File propsFile = File.createTempFile("jwlaunch", ".properties", getAllAppLoggingFolder());
        try (OutputStream out = new FileOutputStream(propsFile)) {
            lprops.store(out, "launch properties of " + vapp);
        }
        List<String> cmd = new ArrayList<String>();
        cmd.add(getNativeJavaLauncher().getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("-Djwrapper.root=" + getRootFolder().getAbsolutePath());
        cmd.add("-Djwrapper.launchprops=" + propsFile.getAbsolutePath());
        cmd.add(main);
        if (args != null) for (String a : args) cmd.add(a);
        File log = new File(getAllAppLoggingFolder(), vapp.replaceAll("[^A-Za-z0-9_.-]", "_") + ".log");
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log));
        return pb.start();
    }

    /** Uses up a prepared fork of the same app: its JVM is not started in advance here, so this forks fresh. */
    public static Process forkVirtualApp(String vapp, String mode, Properties props, String[] args, boolean elevate, boolean detached) throws IOException {
        clearPreparedFork();
        return forkVirtualApp(vapp, props, args, elevate, detached);
    }

    /** Keeps the launch properties of a fork to come; a JVM is not started in advance here. */
    public static void prepareForkVirtualApp(String vapp, Properties props, String[] args) {
        prepareForkVirtualApp(vapp, null, props, args, false, false);
    }

    public static synchronized void prepareForkVirtualApp(String vapp, String mode, Properties props, String[] args, boolean elevate, boolean detached) {
        Properties p = new Properties();
        if (props != null) p.putAll(props);
        p.setProperty(VAPP_PROPERTY, vapp);
        preparedFork = p;
    }

    public static synchronized Properties getPreparedForkProperties() {
        return preparedFork;
    }

    public static synchronized void clearPreparedFork() {
        preparedFork = null;
    }

    public static File getLauncherLocationForVirtualApp(File folder, String shortcutName) {
        return new File(folder, shortcutName);
    }

    /**
     * Writes a launcher script for a virtual app: it starts the app with the given launch properties, which it
     * carries as lines starting with "#@ " (read back by JWParameteriser).
     */
    public static File saveLauncherShortcutForVirtualApp(File folder, String shortcutName, String vapp, Properties props, boolean jboot) throws IOException {
        folder.mkdirs();
        File launcher = getLauncherLocationForVirtualApp(folder, shortcutName);
        Properties p = new Properties();
        if (props != null) p.putAll(props);
        p.setProperty(VAPP_PROPERTY, vapp);
        writeLauncher(launcher, p);
        return launcher;
    }

    public static void writeLauncher(File launcher, Properties p) throws IOException {
        String main = getMainClassForVirtualApp(p.getProperty(VAPP_PROPERTY, ""));
        java.io.StringWriter sw = new java.io.StringWriter();
        p.store(sw, null);
        try (Writer w = new OutputStreamWriter(new FileOutputStream(launcher), StandardCharsets.ISO_8859_1)) {
            w.write("#!/bin/sh\n");
            for (String line : sw.toString().split("\n")) {
                if (!line.startsWith("#")) w.write(JWLaunchProperties.SCRIPT_PROPERTY_PREFIX + line + "\n");
            }
            w.write("exec '" + getNativeJavaLauncher().getPath() + "' -cp '" + System.getProperty("java.class.path") + "' '-Djwrapper.root="
                    + getRootFolder().getAbsolutePath() + "' \"-Djwrapper.launchprops=$0\" " + main + " \"$@\"\n");
        }
        launcher.setExecutable(true, false);
    }
}
