/*
 * Callback interface that receives the delta of a detected system clock change.
 */
package com.syrorio.nodelink.utils;

public interface ClockChangeListener {

	public void systemClockChangeDetected(long timeDelta);

}
