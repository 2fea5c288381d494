package com.syrorio.sgateway;

/**
 * Told when the embedded service configuration panel finishes: done() after the settings were
 * accepted, cancelled() when the user backed out.
 */
public interface ServiceConfigureListener {

	public void done();

	public void cancelled();
}
