package utils.ostools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Runs a command and returns {standard output, standard error}. */
public class RunCommandGetOutput {

	/** Never throws: a command that cannot run gives empty output and the reason as error. */
	public static String[] runCommandGetOutput(String[] cmd) {
		try {
			return run(new ProcessBuilder(cmd));
		} catch (Exception x) {
			return new String[] { "", String.valueOf(x) };
		}
	}

	/** A command line split at spaces, quoted parts kept whole; failures to run throw. */
	public static String[] runCommandGetOutputThrowErrors(String cmdLine) throws IOException {
		java.util.List<String> parts = new java.util.ArrayList<String>();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(cmdLine);
		while (m.find()) parts.add(m.group(1) != null ? m.group(1) : m.group(2));
		try {
			return run(new ProcessBuilder(parts));
		} catch (InterruptedException x) {
			throw new IOException("Interrupted running " + cmdLine, x);
		}
	}

	private static String[] run(ProcessBuilder pb) throws IOException, InterruptedException {
		final Process p = pb.start();
		try {
			p.getOutputStream().close();
			final ByteArrayOutputStream err = new ByteArrayOutputStream();
			Thread t = new Thread("RunCommandGetOutput-stderr") {
				public void run() {
					copy(p.getErrorStream(), err);
				}
			};
			t.start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(p.getInputStream(), out);
			p.waitFor();
			t.join();
			return new String[] { out.toString(), err.toString() };
		} finally {
			p.destroy();
			p.getInputStream().close();
			p.getErrorStream().close();
		}
	}

	private static void copy(InputStream in, ByteArrayOutputStream out) {
		byte[] buf = new byte[8192];
		try {
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		} catch (IOException x) {
			// the process went away
		}
	}
}
