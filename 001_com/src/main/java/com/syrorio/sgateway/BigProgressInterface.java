package com.syrorio.sgateway;

/**
 * A progress display for the service's multiple-machine simulation: it shows how many of the
 * simulated machines are done, and waitForGo blocks until the user lets the run start.
 */
public interface BigProgressInterface {

	public void setProgress(int done, int total);

	public void waitForGo();
}
