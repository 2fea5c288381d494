package com.syrorio;

/** Told when the debugging console has been opened. */
public interface CdbgLauncherListener {
	public void consoleLaunched();
}
