/*
 * Stand-in for the JWrapper launcher's logging helpers (jwrapper.jwutils.JWLogging). A forked app reports its
 * result as one line of the result file "processresults.txt" in the shared logging folder; the app that forked it
 * waits for that line with a LogPoller.
 */
package jwrapper.jwutils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import jwrapper.logging.LogPoller;
import jwrapper.logging.ProcessResult;

public class JWLogging {

    private static final StringBuffer trace = new StringBuffer();

    public static File getResultFile() {
        return new File(JWSystem.getAllAppLoggingFolder(), "processresults.txt");
    }

    public static LogPoller newLogPoller() {
        return new LogPoller(getResultFile());
    }

    /** Keeps a stack trace to send with the next result. */
    public static void appendProcessTrace(Throwable t) {
        trace.append(toStacktrace(t));
    }

    public static void writeProcessResult(int code) {
        ProcessResult r = new ProcessResult();
        r.code = code;
        r.stacktrace = trace.length() == 0 ? null : trace.toString();
        writeProcessResult(r);
    }

    public static synchronized void writeProcessResult(ProcessResult r) {
        r.source = JWSystem.getMyAppName();
        r.time = System.currentTimeMillis();
        String line = r.time + "\t" + enc(r.source) + "\t" + r.code + "\t" + enc(r.stacktrace) + "\t"
                + enc(r.logMessages.toString()) + "\t" + enc(r.logErrors.toString()) + "\n";
        try (OutputStream out = new FileOutputStream(getResultFile(), true)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException x) {
            x.printStackTrace();
        }
    }

    public static List<ProcessResult> readProcessResults(File file) {
        List<ProcessResult> list = new ArrayList<ProcessResult>();
        if (!file.exists()) return list;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\t", -1);
                if (f.length < 6) continue;
                ProcessResult r = new ProcessResult();
                r.time = Long.parseLong(f[0]);
                r.source = dec(f[1]);
                r.code = Integer.parseInt(f[2]);
                r.stacktrace = dec(f[3]);
                r.logMessages.append(dec(f[4]));
                r.logErrors.append(dec(f[5]));
                list.add(r);
            }
        } catch (IOException | RuntimeException x) {
            x.printStackTrace();
        }
        return list;
    }

    public static String toStacktrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    private static String enc(String s) {
        return s == null ? "-" : Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String dec(String s) {
        return s.equals("-") ? null : new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }
}
