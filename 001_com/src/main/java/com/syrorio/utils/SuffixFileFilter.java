package com.syrorio.utils;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter by name suffix. It remembers when it last accepted a file, so that the
 * caller can tell which filter the user's choice matched.
 */
public class SuffixFileFilter extends FileFilter {

	private final String description;
	private final String[] suffixes;
	private long lastAcceptRequest = 0;
	private static long counter = 0;

	public SuffixFileFilter(String description, String[] suffixes) {
		this.description = description;
		this.suffixes = suffixes;
	}

	public boolean accept(File f) {
		if (f.isDirectory()) return true;
		String n = f.getName().toLowerCase();
		for (String s : suffixes) {
			if (n.endsWith(s.toLowerCase())) {
				synchronized (SuffixFileFilter.class) {
					lastAcceptRequest = ++counter;
				}
				return true;
			}
		}
		return false;
	}

	/** An increasing stamp of the last accepted file (0 if none). */
	public long getLastAcceptRequest() {
		return lastAcceptRequest;
	}

	public String getDescription() {
		return description;
	}
}
