package utils.progtools.clock;

/** clock implementation that simply relies on TimingClock to 
 * return a more safe system time. */
public class TimingAltClock implements AltClock {
	/**
	 * Calling the clock once starts its polling thread before the first getTime().
	 */
	public TimingAltClock() {
		TimingClock.currentTimeMillis(); // make sure clock is started
	}
	public long getTime() {
		return TimingClock.currentTimeMillis();
	}
}
