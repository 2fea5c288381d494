package com.syrorio.shelp.util;

import com.syrorio.nodelink.utils.SafeClock;

import utils.progtools.clock.AltClock;

/**
 * An AltClock on NodeLink's SafeClock, which does not jump when the system time is changed.
 */
public class SafeAltClock implements AltClock {
	public long getTime() {
		return SafeClock.currentTimeMillis();
	}
}
