/*
 * Stand-in for the JWrapper test reporting (jwrapper.jwutils.test.JWTesting). A test driver creates a report
 * server on loopback and puts its port into the launch properties of the apps it starts (prepareTestInstance);
 * those apps are then "testing" and send their reports to it as lines "kind<TAB>name<TAB>text".
 */
package jwrapper.jwutils.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jwrapper.jwutils.JWSystem;
import jwrapper.jwutils.swing.JWAutomate;
import jwrapper.updater.JWLaunchProperties;

public class JWTesting {

    public static final String JWA_REPORT_PORT = "jwa_report_port";

    private final ServerSocket server;
    private final List<String> reports = new ArrayList<String>();

    private JWTesting(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread("JWTesting report server") {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket s = server.accept();
                        new Thread("JWTesting report reader") {
                            public void run() {
                                readReports(s);
                            }
                        }.start();
                    } catch (IOException x) {
                        return;
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    private void readReports(Socket s) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                synchronized (reports) {
                    reports.add(line);
                }
                System.out.println("[JWTesting] " + line);
            }
        } catch (IOException x) {
        }
    }

    public static JWTesting createReportServer() throws IOException {
        return new JWTesting(0);
    }

    public static JWTesting createReportServer(int port) throws IOException {
        return new JWTesting(port);
    }

    /** Makes an app started with these launch properties report to this server. */
    public void prepareTestInstance(Properties props) {
        props.setProperty(JWA_REPORT_PORT, "" + server.getLocalPort());
    }

    /** Shows the reports so far (there is no browser page here: they are printed). */
    public void openBrowser() {
        synchronized (reports) {
            System.out.println("[JWTesting] " + reports.size() + " reports:");
            for (String r : reports) System.out.println("  " + r);
        }
    }

    public void noMoreTestcases() {
        openBrowser();
    }

    public List<String> getReports() {
        synchronized (reports) {
            return new ArrayList<String>(reports);
        }
    }

    public static boolean amTesting() {
        return JWLaunchProperties.getProperty(JWA_REPORT_PORT).length() > 0;
    }

    /** Gives this test instance a shared folder of its own, named after it. */
    public static void createFakeAllAppVersionsSharedFolder(String name) {
        File fake = new File(new File(JWSystem.getRootFolder(), "fakeshared"), name.replaceAll("[^A-Za-z0-9_.-]", "_"));
        JWSystem.overrideAllAppVersionsSharedFolder(fake);
    }

    public static void reportAttempt(String name, String detail, long timeoutMs) {
        report("ATTEMPT", name, detail + " (within " + timeoutMs + " ms)");
    }

    public static void reportSuccess(String name) {
        report("SUCCESS", name, "");
    }

    public static void reportFail(String name, String detail) {
        report("FAIL", name, detail);
    }

    public static void reportStatus(String name, String status) {
        report("STATUS", name, status);
    }

    /** Reports a status, then waits the given number of seconds. */
    public static void countdownStatus(String name, String status, int seconds) {
        report("STATUS", name, status + " in " + seconds + " s");
        JWAutomate.sleep(seconds * 1000L);
    }

    private static synchronized void report(String kind, String name, String text) {
        String line = kind + "\t" + name + "\t" + text.replace('\n', ' ');
        String port = JWLaunchProperties.getProperty(JWA_REPORT_PORT);
        if (port.length() == 0) {
            System.out.println("[JWTesting] " + line);
            return;
        }
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port))) {
            OutputStream out = s.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException x) {
            System.out.println("[JWTesting] Unable to report " + line + ": " + x);
        }
    }
}
