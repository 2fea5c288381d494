package com.syrorio.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import utils.ostools.RunCommandGetOutput;

/** Adds "@reboot" lines to a crontab (Linux, macOS). */
public class CronTabUtil {

	/** For the current user. */
	public static void addRebootCronJob(String command) throws IOException {
		String current = RunCommandGetOutput.runCommandGetOutput(new String[] { "crontab", "-l" })[0];
		install(new String[] { "crontab", "-" }, null, withJob(current, command));
	}

	/** For another user, through sudo with the given password. */
	public static void addRebootCronJob(String user, char[] sudoPassword, String command) throws IOException {
		String current = RunCommandGetOutput.runCommandGetOutput(new String[] { "sudo", "-n", "crontab", "-u", user, "-l" })[0];
		install(new String[] { "sudo", "-S", "crontab", "-u", user, "-" }, sudoPassword, withJob(current, command));
	}

	static String withJob(String current, String command) {
		String line = "@reboot " + command;
		if (current.contains(line)) return current;
		if (current.length() > 0 && !current.endsWith("\n")) current += "\n";
		return current + line + "\n";
	}

	private static void install(String[] cmd, char[] password, String table) throws IOException {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		OutputStream out = p.getOutputStream();
		if (password != null) out.write((new String(password) + "\n").getBytes(StandardCharsets.UTF_8));
		out.write(table.getBytes(StandardCharsets.UTF_8));
		out.close();
		try {
			if (p.waitFor() != 0) throw new IOException("crontab failed with exit code " + p.exitValue());
		} catch (InterruptedException x) {
			throw new IOException("Interrupted installing crontab", x);
		}
	}
}
