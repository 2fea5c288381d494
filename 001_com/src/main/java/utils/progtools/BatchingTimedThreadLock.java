package utils.progtools;

/**
 * The state that BatchingTimedThreads share: requests made while a run is planned are absorbed by
 * it, and a planned run waits maxFrequency ms before it starts.
 */
public class BatchingTimedThreadLock
{
	public final Object LOCK = new Object();
	public boolean isPlanned = false;
	public long maxFrequency;

	public BatchingTimedThreadLock(int maxFrequency)
	{
		this.maxFrequency = maxFrequency;
	}
}
