/*
 * Stand-in for the JWrapper launcher's process output helper (jwrapper.logging.ProcessOutputUtil): a log file for
 * one process, and its result in the result file.
 */
package jwrapper.logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

import jwrapper.jwutils.JWLogging;

public class ProcessOutputUtil {

    private final String name;
    private final PrintStream out;
    private final StringBuffer errors = new StringBuffer();
    private String stacktrace;

    public ProcessOutputUtil(String name, File logFile) throws FileNotFoundException {
        this.name = name;
        this.out = new PrintStream(new FileOutputStream(logFile, true), true);
    }

    public void logMessage(String s) {
        out.println(new Date() + " [" + name + "] " + s);
    }

    public void logError(String s) {
        errors.append(s).append('\n');
        out.println(new Date() + " [" + name + "] ERROR " + s);
    }

    public void logStackTrace(Throwable t) {
        t.printStackTrace(out);
        stacktrace = JWLogging.toStacktrace(t);
    }

    /** Marks the start of output copied in from elsewhere. */
    public void startLogMessage() {
        out.println("-----");
    }

    public void endLogMessage() {
        out.println("-----");
    }

    public void writeResult(int code) {
        ProcessResult r = new ProcessResult();
        r.code = code;
        r.logErrors.append(errors);
        r.stacktrace = stacktrace;
        JWLogging.writeProcessResult(r);
    }

    public void close() {
        out.close();
    }
}
