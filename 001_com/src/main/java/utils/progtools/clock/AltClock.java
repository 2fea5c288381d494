package utils.progtools.clock;

/** 
 * Attempts to provide a safe alternative to System.currentTimeMillis, 
 * which may report incorrect time under pathological conditions, 
 * i.e. absolute time moves unpredictably.
 */
public interface AltClock {
	/** returns some manner of approx. system time in millis */
	public long getTime();
}
