/*
 * Stand-in for the JWrapper launcher's log poller (jwrapper.logging.LogPoller): waits for a forked app's result in
 * the result file that jwrapper.jwutils.JWLogging writes.
 */
package jwrapper.logging;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jwrapper.jwutils.JWLogging;

public class LogPoller {

    public static final long POLL_FREQ = 250;

    private final File resultFile;
    private long after;
    private final List<String> cases = new ArrayList<String>();

    public LogPoller(File resultFile) {
        this.resultFile = resultFile;
    }

    /** Only results written after this time count. */
    public void returnResultsAfter(long time) {
        after = time;
    }

    public void addReturnOnLaunchedOkCase(String app) {
        cases.add(ProcessResult.LAUNCHED_OK + "\t" + app);
    }

    public void addReturnOnSuccessCase(String app) {
        cases.add(ProcessResult.OK + "\t" + app);
    }

    public void addReturnOnErrorCase(String app) {
        cases.add(ProcessResult.ERROR + "\t" + app);
    }

    /** The first result that matches a case, or null when none comes within the timeout. */
    public ProcessResult waitForResult(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (ProcessResult r : JWLogging.readProcessResults(resultFile)) {
                if (r.time > after && cases.contains(r.code + "\t" + r.source)) return r;
            }
            if (System.currentTimeMillis() >= end) return null;
            Thread.sleep(POLL_FREQ);
        }
    }
}
