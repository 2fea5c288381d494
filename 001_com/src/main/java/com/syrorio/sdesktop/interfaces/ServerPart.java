package com.syrorio.sdesktop.interfaces;

/**
 * A per-channel server of the shared side's session.
 */
public interface ServerPart
{
	public void die();

	/** @param lastConnectionAlive whether another technician is still connected */
	public void cleanUp(boolean lastConnectionAlive);
}
