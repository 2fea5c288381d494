package com.syrorio.sdesktop.util;

public interface HumanInputTracker
{
	/** @return the time (ms) of the most recent input from the local user that changed the screen */
	public long mostRecentAffectiveInput();
}
