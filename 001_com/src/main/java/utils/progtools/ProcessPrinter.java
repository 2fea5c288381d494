package utils.progtools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a process's standard output and standard error to the given streams on two daemon
 * threads, started at once, so the process never blocks on a full pipe.
 */
public class ProcessPrinter {

	private final Thread outThread;
	private final Thread errThread;

	public ProcessPrinter(Process process, OutputStream out, OutputStream err) {
		this.outThread = pump(process.getInputStream(), out, "ProcessPrinter-out");
		this.errThread = pump(process.getErrorStream(), err, "ProcessPrinter-err");
	}

	private static Thread pump(final InputStream in, final OutputStream out, String name) {
		Thread t = new Thread(name) {
			public void run() {
				byte[] buffer = new byte[4096];
				try {
					int n;
					while ((n = in.read(buffer)) != -1) {
						synchronized (out) {
							out.write(buffer, 0, n);
							out.flush();
						}
					}
				} catch (IOException e) {
					// the process closed its end
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** Waits until both streams of the process have ended and been copied. */
	public void waitForAllOutput() throws InterruptedException {
		this.outThread.join();
		this.errThread.join();
	}
}
