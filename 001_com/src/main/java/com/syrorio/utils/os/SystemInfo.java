package com.syrorio.utils.os;

import java.util.Locale;

/** A text summary of the JVM, system and memory, for debug reports. */
public class SystemInfo {

	public static String getFullInfo() {
		Runtime r = Runtime.getRuntime();
		StringBuilder sb = new StringBuilder();
		String[] props = { "os.name", "os.version", "os.arch", "java.version", "java.vendor", "java.vm.name", "java.home",
				"user.name", "user.dir", "file.encoding" };
		for (String p : props) sb.append(p).append(" = ").append(System.getProperty(p)).append('\n');
		sb.append("locale = ").append(Locale.getDefault()).append('\n');
		sb.append("processors = ").append(r.availableProcessors()).append('\n');
		sb.append("memory max/total/free (MB) = ").append(r.maxMemory() >> 20).append('/').append(r.totalMemory() >> 20)
				.append('/').append(r.freeMemory() >> 20).append('\n');
		sb.append("threads = ").append(Thread.activeCount()).append('\n');
		return sb.toString();
	}
}
