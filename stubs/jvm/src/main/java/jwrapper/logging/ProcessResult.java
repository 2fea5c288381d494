/*
 * Stand-in for the JWrapper launcher's process result (jwrapper.logging.ProcessResult): what a forked app reports
 * back to the app that launched it, through the result file (see jwrapper.jwutils.JWLogging).
 */
package jwrapper.logging;

public class ProcessResult {

    public static final int OK = 1;
    public static final int ERROR = 2;
    public static final int CANCELLED = 3;
    public static final int LAUNCHED_OK = 4;

    public StringBuffer logMessages = new StringBuffer();
    public StringBuffer logErrors = new StringBuffer();
    public String stacktrace;
    public String source;
    public int code;
    public long time;

    public boolean isOK() {
        return code == OK;
    }

    public boolean isError() {
        return code == ERROR;
    }

    public boolean isCancelled() {
        return code == CANCELLED;
    }

    public boolean isLaunchedOK() {
        return code == LAUNCHED_OK;
    }

    public String getErrors() {
        return logErrors.toString() + (stacktrace == null ? "" : stacktrace);
    }

    public String toString() {
        return "ProcessResult[" + source + " code " + code + " at " + time + "]" + (isError() ? " " + getErrors() : "");
    }
}
