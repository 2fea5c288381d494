/*
 * Stand-in for the operating system's service manager (the Windows service control manager, macOS launchd, Linux
 * init or cron), into which 001_com's com.syrorio.sgateway.ManageRemoteAccessService installs the Remote Access
 * Service. No service is registered with the system here: install records what would be installed (service name,
 * folder, start and stop commands, liveness file) in <name>.service, a properties file in the folder named by the
 * system property "servicemanager.root" (default: servicemanager-standin in java.io.tmpdir); uninstall deletes it.
 * Nothing is started or stopped.
 */
package servicemanager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

public class OSServiceManager {

    public static File getRecordFile(String serviceName) {
        String root = System.getProperty("servicemanager.root");
        File folder = root != null ? new File(root) : new File(System.getProperty("java.io.tmpdir"), "servicemanager-standin");
        return new File(folder, serviceName + ".service");
    }

    /** Installs (or replaces) the service: it would run startCommand at boot in folder and stopCommand at shutdown. */
    public static void install(String serviceName, String folder, String startCommand, String stopCommand, File livenessFile) throws IOException {
        File record = getRecordFile(serviceName);
        record.getParentFile().mkdirs();
        Properties p = new Properties();
        p.setProperty("name", serviceName);
        p.setProperty("folder", folder);
        p.setProperty("start", startCommand);
        p.setProperty("stop", stopCommand);
        p.setProperty("liveness", livenessFile.getAbsolutePath());
        try (OutputStream out = new FileOutputStream(record)) {
            p.store(out, "service that would be installed");
        }
        System.out.println("[OSServiceManager] Installed " + serviceName + ": start " + startCommand + ", stop " + stopCommand);
    }

    /** Removes the service; false when none of that name is installed. */
    public static boolean uninstall(String serviceName) throws IOException {
        File record = getRecordFile(serviceName);
        if (!record.exists()) return false;
        if (!record.delete()) throw new IOException("Unable to remove service " + serviceName);
        System.out.println("[OSServiceManager] Removed " + serviceName);
        return true;
    }
}
