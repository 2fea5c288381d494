/*
 * Stand-in for the operating system's service manager (the Windows service control manager, macOS launchd, Linux
 * init or cron), into which 001_com's com.syrorio.sgateway.ManageRemoteAccessService installs the Remote Access
 * Service. No service is registered with the system here: install records what is installed (service name,
 * folder, start and stop commands, liveness file) in <name>.service, a properties file in the folder named by the
 * system property "servicemanager.root" (default: servicemanager-standin in java.io.tmpdir), and starts the start
 * command in the background in the service's folder, its output going to <name>.log beside the record; uninstall
 * runs the stop command, waits for it, and deletes the record. Nothing is started again at boot.
 */
package servicemanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class OSServiceManager {

    public static File getRecordFile(String serviceName) {
        String root = System.getProperty("servicemanager.root");
        File folder = root != null ? new File(root) : new File(System.getProperty("java.io.tmpdir"), "servicemanager-standin");
        return new File(folder, serviceName + ".service");
    }

    /** Installs (or replaces) the service and starts it: startCommand runs in folder, stopCommand stops it. */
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
            p.store(out, "installed service");
        }
        System.out.println("[OSServiceManager] Installed " + serviceName + ": start " + startCommand + ", stop " + stopCommand);
        Process service = run(p, "start", new File(record.getParentFile(), serviceName + ".log"));
        System.out.println("[OSServiceManager] Started " + serviceName + " (process " + service.pid() + ")");
    }

    /** Stops and removes the service; false when none of that name is installed. */
    public static boolean uninstall(String serviceName) throws IOException {
        File record = getRecordFile(serviceName);
        if (!record.exists()) return false;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(record)) {
            p.load(in);
        }
        Process stop = run(p, "stop", new File(record.getParentFile(), serviceName + ".log"));
        try {
            if (!stop.waitFor(60, TimeUnit.SECONDS)) System.out.println("[OSServiceManager] Stop command of " + serviceName + " still running");
        } catch (InterruptedException x) {
            Thread.currentThread().interrupt();
        }
        if (!record.delete()) throw new IOException("Unable to remove service " + serviceName);
        System.out.println("[OSServiceManager] Removed " + serviceName);
        return true;
    }

    /** Runs the recorded command in the service's folder, its output appended to log. */
    private static Process run(Properties record, String command, File log) throws IOException {
        return new ProcessBuilder(record.getProperty(command)).directory(new File(record.getProperty("folder"))).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
    }
}
