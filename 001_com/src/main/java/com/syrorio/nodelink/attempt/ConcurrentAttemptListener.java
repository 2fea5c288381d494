package com.syrorio.nodelink.attempt;

/**
 * Told when every attempt of a layer has failed.
 */
public interface ConcurrentAttemptListener {

	void layerFailed(int layer);
}
