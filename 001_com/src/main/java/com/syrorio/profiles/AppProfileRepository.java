package com.syrorio.profiles;

import java.io.File;

/** The folder where the server keeps the app profiles (configuration/profiles). */
public class AppProfileRepository {

	private final File folder;

	public AppProfileRepository(File folder) {
		this.folder = folder;
	}

}
