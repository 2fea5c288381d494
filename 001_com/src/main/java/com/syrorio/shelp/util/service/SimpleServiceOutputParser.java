package com.syrorio.shelp.util.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads what the Windows service wrapper (SimpleService.exe -install/-uninstall) prints, and tells
 * whether it failed. A failure because there is no such service to remove is thrown with its
 * cause set, which callers may ignore; any other failure is thrown without one.
 */
public class SimpleServiceOutputParser {

	private final Process process;
	private final StringBuffer output = new StringBuffer();
	private final Thread reader;

	public SimpleServiceOutputParser(Process process) {
		this.process = process;
		reader = new Thread("SimpleServiceOutputParser") {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(SimpleServiceOutputParser.this.process.getInputStream()));
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						System.out.println("[SimpleService] " + line);
						synchronized (output) {
							output.append(line).append('\n');
						}
					}
				} catch (IOException x) {
				}
			}
		};
		reader.start();
	}

	public void parse() throws Exception {
		reader.join(10000);
		String out;
		synchronized (output) {
			out = output.toString();
		}
		int exit = process.waitFor();
		String lower = out.toLowerCase();
		if (exit == 0 && lower.indexOf("error") == -1) return;
		String msg = "Service tool failed (exit " + exit + "): " + out.trim();
		if (lower.indexOf("does not exist") != -1 || lower.indexOf("not installed") != -1) {
			throw new Exception(msg, new IOException(msg));
		}
		throw new IOException(msg);
	}
}
