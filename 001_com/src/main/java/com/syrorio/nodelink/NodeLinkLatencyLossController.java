/*
 * Paces outgoing writes to a budget of bytesPerT bytes per T-millisecond slot and adjusts that
 * budget from feedback. flowControl charges each write to the current slot and makes the caller
 * sleep until enough slot boundaries have passed; it also raises the rate when the sender has
 * stayed saturated ("maxed") for enough ack-bounded rounds. Packet loss, restricted writes and a
 * sustained rise in smoothed RTT all lead to congestionOrBloatDetected, which cuts the rate by
 * backoffFactor and slows later climbs. rttMeasured keeps an exponential moving average of RTT,
 * which sets how many rounds must pass before a climb. Most counters are shared under LOCK, and a
 * fixed flow rate freezes bytesPerT against climbs and backoffs.
 */
package com.syrorio.nodelink;

/**
 * Controls flow rate based upon RTT time and packet loss detection
 *
 */
public class NodeLinkLatencyLossController implements NodeLinkFlowController
{
	/**
	 * Guards the rate, round and slot counters touched by the feedback methods and by flowControl.
	 */
	Object LOCK = new Object();	// Write lock!
	
	/**
	 * Serialises the pacing wait loop in flowControl, so only one writer drains the slot budget at
	 * a time; LOCK is taken only briefly inside it, so feedback calls can still run while a writer
	 * sleeps.
	 */
	Object flow_LOCK = new Object();
	
	
	
	// Tuning switches and constants.
	private static final boolean SAWTOOTH_RATE_CONSTANT_IN_RATE_BAND = true;
	private static final boolean RESET_ON_PACKET_LOSS_DURING_RESEND = false;
	
	private static final boolean KEEP_FAST_CLIMB_ON_HIGH_LATENCY = false;
	private static final int HIGH_LATENCY = 350;
	private static final int MIN_MS_PER_CLIMB = 100;
	private static final boolean GRADUATE_RTTS_PER_CLIMB_BASED_ON_LATENCY = true;
	private static final boolean LIMIT_RTTS_PER_CLIMB_TO_PRODUCE_MIN_INCREASE_SPEED = false;
	
	private static final boolean IGNORE_FREQUENT_PACKET_LOSS_ON_HIGH_LATENCY = false;
	
	
	/**
	 * When set, flowControl returns at once without charging bytes, waiting or climbing.
	 */
	public static boolean BYPASS_ALL_FLOW_CONTROL = false;
	
	public boolean maySlowFlow()
	{
		return true;
	}

	@Override
	public byte[] nextRequiredPacket()
	{
		// NLFC does not support this
		return null;
	}

	/**
	 * Gates the backoff in writeWasRestricted; the flag below gates the RTT trend analysis in
	 * rttMeasured, and setLowLatencyRequired sets both together.
	 */
	boolean MINIMISE_CHOPPINESS_DUE_TO_WRITE_RESTRICTIONS = true;
	boolean MINIMISE_LATENCY_DUE_TO_BUFFER_BLOAT = true;
	
	@Override
	public void setLowLatencyRequired(boolean yes)
	{
		MINIMISE_CHOPPINESS_DUE_TO_WRITE_RESTRICTIONS = yes;
		MINIMISE_LATENCY_DUE_TO_BUFFER_BLOAT = yes;
	}
		
		
	/* Initialise  */
	public NodeLinkLatencyLossController()
	{
		// Must run before resetClimbRate, because recalculateMaxFlowDetection reads the rate from
		// bytesPerT; 500 bytes per 10 ms slot is 50000 bytes/s, about 48.8 KB/s.
		resetBytesPerTRate();
		resetClimbRate();
	}
	
	/* [Write Rate] Bytes per T controller */
	boolean fixedFlowRate = false;
	/**
	 * Bytes allowed per slot; bytesPerTMax bounds climbs only, and backoffs have their own floor
	 * of 10.
	 */
	int bytesPerT;
	int bytesPerTMax = 50000;
	/**
	 * Slot length in milliseconds, so there are 1000/T = 100 slots per second.
	 */
	final long T = 10;
	
	private void resetBytesPerTRate()
	{
		if (!fixedFlowRate) bytesPerT = 500;
	}
		
	
	public int getMaxDataPerWrite()
	{
		synchronized (LOCK)
		{
			// Always allow a write of at least 200 bytes.
			return Math.max(200, bytesPerT);
		}
	}
	
	// Returns the rate in K per second.
	
	public double getRateKbPerSec()
	{
		// 1000 / T is integer (long) division, which is exact for T = 10; bytesPerT 500 gives 500
		// × 100 / 1024 ≈ 48.8 KB/s.
		double rate = 1000 / T;
		rate = bytesPerT * rate;
		rate = rate / 1024.0;

		return rate;
	}
	
	
	public void setFlexibleFlowRate()
	{
		fixedFlowRate = false;
		System.out.println("[NLFC] Using flexible flow rate");
	}
	
	public void setFixedFlowRate(double kbps)
	{
		fixedFlowRate = true;
		try { Thread.sleep(100); } catch (Exception x) {}
		
		double bytesps = 1024.0 * kbps;
		// Converts KB/s into bytes per slot with truncation: 64 KB/s is 65536 bytes/s, divided by
		// 100 slots gives 655.36, stored as 655.
		bytesPerT = (int) (bytesps / (1000.0/T));
		
		System.out.println("[NLFC] Fixing flow rate at "+kbps+"KB/s = "+getRateKbPerSec());

	}
	
	
	/* [Write Rate] Flow control - climb when maxed for long enough */

	int increaseWhenMaxedForMax = 18;
	int increaseWhenMaxedForMin = 3;
	/**
	 * Number of consecutive maxed rounds needed before the rate climbs, recomputed after every
	 * climb and backoff.
	 */
	int increaseWhenMaxedFor;

	/**
	 * True while every slot boundary crossed in the pacing loop had a writer waiting; maxedFor
	 * counts the rounds in which it stayed true.
	 */
	boolean maxed = false;
	int maxedFor = 0;
	
	private void recalculateMaxFlowDetection()
	{
		// Works out how many maxed RTTs are needed before the rate climbs,
		// based on the current rate and the smoothed latency.
		
		double rate = getRateKbPerSec();
		
		// Faster rates need more rounds: 48.8 KB/s gives 1.5 × ln 48.8 − 3 ≈ 2.83, truncated to 2,
		// and any rate below about 7.4 KB/s gives 0.
		increaseWhenMaxedFor = (int) Math.max(0, (1.5*Math.log(rate) - 3));

		// lastRTT holds the truncated smoothed RTT, so this case also covers early samples that
		// smoothed to under 1 ms.
		if (lastRTT == 0)
		{
			// No latency measured yet.
			increaseWhenMaxedFor = 3;
		}
		else
		{
			// Low latency lengthens the wait: under 50 ms adds 4 rounds, under 100 adds 3, under
			// 200 adds 2, 200–500 adds nothing and above 500 halves the count; so 48.8 KB/s at 30
			// ms needs 2 + 4 = 6 rounds.
			if (lastRTTsmooth < 50)
			{
				increaseWhenMaxedFor += (GRADUATE_RTTS_PER_CLIMB_BASED_ON_LATENCY ? 4 : 1);
			}
			else if (lastRTTsmooth < 100)
			{
				increaseWhenMaxedFor += (GRADUATE_RTTS_PER_CLIMB_BASED_ON_LATENCY ? 3 : 0);
			}
			else if (lastRTTsmooth < 200)
			{
				increaseWhenMaxedFor += (GRADUATE_RTTS_PER_CLIMB_BASED_ON_LATENCY ? 2 : 0);
			}
			else if (lastRTTsmooth > 500)
			{
				increaseWhenMaxedFor /= (LIMIT_RTTS_PER_CLIMB_TO_PRODUCE_MIN_INCREASE_SPEED ? 1 : 2);
			}

			
			// With the current constants this branch always runs. It enforces a floor of
			// MIN_MS_PER_CLIMB milliseconds of RTTs per climb: a smoothed RTT of 20 ms gives 100 /
			// 20 = 5 rounds, and any RTT of 5 ms or less gives 20.
			if (LIMIT_RTTS_PER_CLIMB_TO_PRODUCE_MIN_INCREASE_SPEED || !KEEP_FAST_CLIMB_ON_HIGH_LATENCY || lastRTTsmooth < HIGH_LATENCY)
			{
				//		(T*base)/(rtt*steps)<MIN*base				[Bytes per second must be >= a min speed]
				//		T/(rtt*steps) < MIN						
				//		T < MIN*(rtt*steps)
				//		steps > T/(rtt*MIN)						[Steps must not go below a minimum]
			
				int rttMin = (int) (MIN_MS_PER_CLIMB / Math.max(lastRTT, Math.max(5, lastRTTsmooth)));
				increaseWhenMaxedFor = Math.max(rttMin, increaseWhenMaxedFor);
			}
		}
						
		
		if (NodeLink.VERBOSE_FLOW_RATE)
		{
			System.out.println("[NLFC] Rate "+rate+"k/sec, Will plane at "+increaseWhenMaxedFor+" RTTs, ><="+lastRTTsmooth);
		}
	}
	
	/* [Write Rate] Backoff settings (must redetect constraints before next increase) */
	double backoffFactor = 0.7;
	/**
	 * Once backedOffFor reaches this count, further backoffs reset the climb rate; the count
	 * returns to 0 only when a climb happens.
	 */
	int backedOffForSoReset = 3;
	int backedOffFor = 0;
	
	/* [Write Rate] Climb settings */
	double increaseFactor;
	/**
	 * Number of climbs over which one backoff is undone; each backoff raises it by one, up to
	 * increasesPerBackoffMax.
	 */
	int increasesPerBackoff;
	int increasesPerBackoffMax;
	
	/**
	 * Climbs since the last backoff, and the count that triggers resetClimbRate.
	 */
	int increasedForSoReset;
	int increasedFor = 0;

	/**
	 * Returns to the fastest climbing, in which one climb undoes one backoff.
	 */
	private void resetClimbRate()
	{
		recalculateMaxFlowDetection();
		increasesPerBackoff = 1;
		increasesPerBackoffMax = 6;

		recalculateClimbFactor();
	}
	
	/**
	 * Called on each backoff below the reset threshold, so each further cut is recovered in
	 * smaller steps.
	 */
	private void slowClimbRate()
	{
		if (increasesPerBackoff < increasesPerBackoffMax) increasesPerBackoff++;
		recalculateClimbFactor();
	}
	
	private void recalculateClimbFactor()
	{
		// Spread the recovery from one backoff over increasesPerBackoff climbs.
		increaseFactor = ((1 / backoffFactor) - 1) / increasesPerBackoff;
		
		// With backoffFactor 0.7 the factor is 0.4286 / n: n = 1 gives ×1.43 and a reset after
		// max(3, 2) = 3 climbs, while n = 6 gives ×1.07 and a reset after max(8, 8) = 8 climbs.
		increasedForSoReset = Math.max((int) Math.ceil(increasesPerBackoff) + 2, (int) Math.ceil(increasesPerBackoff * 1.3));
		
		recalculateRttSamplesForLatencyCeiling();
	}
	
	/* [RTT] Latency climb and backoff */
	double badRttGradient = 1.035; // detect climbing latency - new average above x1.035 of previous
	double goodRttGradient = 0.98;
	
	/**
	 * Each rise clears the decrease count and each fall clears the increase count, so a neutral
	 * window breaks neither run.
	 */
	int latencyDecreases = 0;
	int latencyIncreases = 0;
	
	/**
	 * After 7 counted rises (or falls), the counter then grows every window without checking the
	 * ratio until it reaches 9, so action follows two windows later.
	 */
	int latencyValidSample = 7;
	int latencyActNowSample = 9;

	int rttSamples = 0;
	int rttSamplesPerRttAverage;
	/**
	 * Number of RTT samples averaged into one window; fixed at 6 while rate-based adjustment is
	 * off.
	 */
	int rttSamplesPerRttAverageConstant;
	int rttSamplesPerRttAverageMax = 16;
	
	/**
	 * -1 marks that no window has finished yet.
	 */
	double prevRttAverage = -1;
	double currentRttTotal;
	double currentRttCount;

	double logBase2Factor = Math.log(2);
	
	private static boolean ADJUST_LATENCY_RESPONSE_BASED_ON_RATE = false;
	
	private static boolean BAN_INCREASES_WHEN_LATENCY_DROPS = false;
	
	
	/**
	 * Does nothing while ADJUST_LATENCY_RESPONSE_BASED_ON_RATE is true.
	 */
	private void recalculateRttSamplesForLatencyCeiling()
	{
		if (!ADJUST_LATENCY_RESPONSE_BASED_ON_RATE)
		{
			rttSamplesPerRttAverageConstant = 6;
		}
	}

	/**
	 * Grows bytesPerT by ×1.5 thirty times (10, 15, 22, 33 …) and prints the window size derived
	 * for each rate.
	 */
	public static void main(String[] args) throws Exception
	{
		// Used to test that it is working!
				
		NodeLinkLatencyLossController control = new NodeLinkLatencyLossController();
		
		control.bytesPerT = 10;
		
		for (int i=0;i<30;i++)
		{
			control.recalculateRttSamplesForLatencyCeiling();
			
			System.out.println("[NLFC] "+(100*control.bytesPerT)+" bytes/sec = "+control.rttSamplesPerRttAverage+" samples");
			
			control.bytesPerT = (int) (control.bytesPerT * 1.5);
		}
	}
	
	
	
	
	
	
	
	/* Writing rate rate */
	long nextReductionAt = 0;
	/**
	 * Ack-based round gates: a round ends when an ack beyond the highest packet sent at its start
	 * arrives, which takes about one RTT.
	 */
	long nextIncreaseAt = 0;
	
	long latestAckReceived;
	long latestPacketSent;
	/**
	 * waitedThisT records that a writer had to wait within slot currentT; bytesInCurrentT is the
	 * charge not yet drained, and unused budget from idle slots is not banked.
	 */
	boolean waitedThisT = false;
	long currentT = 0;
	int bytesInCurrentT = 0;


	// Smooth is an exponential moving average of the RTT
	
	long lastRTT = 0;
	double lastRTTsmooth = 0.0;
	
	/* Some simple stats */

	int nlinfoGetLatencyIncreases()
	{
		return latencyIncreases;
	}

	int nlinfoGetLatencyDecreases()
	{
		return latencyDecreases;
	}
	
    // Flow control
    public long rttMeasured(long rtt)
    {
    	synchronized (LOCK)
    	{
    		if (NodeLink.FIX_SYSTEM_CLOCK_CHANGES)
    		{
    			// If system clock changes things can get insane. So limit the damage.
    			
    			if (rtt < 0)
    			{
    				System.out.println("[NLFC] System clock changed produced erroneous RTT, ignoring");
        			// A negative or over-30 s RTT leaves all state untouched and reports 30000 to
        			// the caller.
        			return 30000;
    			}
    			else
    			{
    				// Cap implausibly large values.
		    		if (rtt > 30000)
		    		{
		    			System.out.println("[NLFC] System clock changed produced erroneous RTT, ignoring");
		    			return 30000;
		    		}
    			}
    		}
    		
	    	lastRTT = rtt;

	    	// Weights the new sample by 0.1 from a start of 0, so early values under-report: a
	    	// first 200 ms sample gives 20.
	    	lastRTTsmooth = lastRTTsmooth*0.9 + lastRTT*0.1;
	    	rtt = (long) lastRTTsmooth;
	    	// From here both the window analysis and recalculateMaxFlowDetection see the truncated
	    	// smoothed value, not the raw sample.
	    	lastRTT = (long) lastRTTsmooth;
	    	
	    	if (MINIMISE_LATENCY_DUE_TO_BUFFER_BLOAT)
	    	{	    	
		    	currentRttTotal += rtt;
		    	currentRttCount++;
		    	
		    	rttSamples++;

		    	boolean validRttSample = false;
		    	
		    	// With rate adjustment off, this reduces to closing a window on every sixth
		    	// sample.
		    	if ((!ADJUST_LATENCY_RESPONSE_BASED_ON_RATE || (latencyIncreases != latencyValidSample-2 && latencyDecreases != latencyValidSample - 2))
		    			&& rttSamples >= rttSamplesPerRttAverageConstant)
		    	{
		    		validRttSample = true; 
		    	}
		    	
		    	if (validRttSample)
		    	{
		    		rttSamples = 0;
		    		double currentRttAverage = currentRttTotal / currentRttCount;
		    		currentRttTotal = 0;
		    		currentRttCount = 0;
		    		
		    		// The first window only seeds prevRttAverage.
		    		if (prevRttAverage != -1)
		    		{
		    			if (latencyIncreases >= latencyValidSample)
		    			{
		    				latencyIncreases++;
		    			}
		    			else if (latencyDecreases >= latencyValidSample)
		    			{
		    				latencyDecreases++;
		    			}
		    			else
		    			{
		    				// For example, windows averaging 100 then 104 ms give a ratio of 1.04,
		    				// above 1.035, so they count as a rise.
		    				if ((currentRttAverage / prevRttAverage) > badRttGradient)
		    				{
		    					latencyDecreases = 0;
			    				latencyIncreases++;
			    			}
		    				else if ((currentRttAverage / prevRttAverage) < goodRttGradient)
		    				{
		    					latencyIncreases = 0;
		    					latencyDecreases++;
		    				}
		    			}
		    		}

		    		if (latencyIncreases >= latencyActNowSample)
		    		{
		    			latencyIncreases = 0;
		    			
		    			if (NodeLink.VERBOSE_FLOW_RATE) System.out.println("[NLFC] Latency increasing ("+prevRttAverage+"->"+currentRttAverage+"), dropping flow rate");
						
		    			// Forced, so the cut happens even within the current reduction round.
		    			congestionOrBloatDetected("Rampant Latency", true);
			    	}

		    		// With BAN_INCREASES_WHEN_LATENCY_DROPS false, a run of falls only clears its
		    		// counter.
		    		if (latencyDecreases >= latencyActNowSample && BAN_INCREASES_WHEN_LATENCY_DROPS)
		    		{
		    			latencyDecreases = 0;
		    			
		    			if (NodeLink.VERBOSE_FLOW_RATE) System.out.println("[NLFC] Latency dropping ("+prevRttAverage+"->"+currentRttAverage+"), preventing increases");
		    			
		    			maxedFor = -rttSamplesPerRttAverage;
		    		}
		    		else if (latencyDecreases >= latencyActNowSample)
		    		{
		    			latencyDecreases = 0;
		    		}

		    		prevRttAverage = currentRttAverage;
		    	}
	    	}
    	}
    	
    	// The truncated smoothed RTT, not the raw sample.
    	return (long) lastRTTsmooth;
    }
    
    // Flow control
    public void ackReceived(long ack)
    {
    	synchronized (LOCK)
    	{
    		// Math.max keeps the highest value, so late or out-of-order reports cannot move the
    		// round gates backwards.
    		latestAckReceived = Math.max(latestAckReceived, ack);
    	}
    }

    // Flow control
    public void packetSent(long packet)
    {
    	synchronized (LOCK)
    	{
    		latestPacketSent = Math.max(latestPacketSent, packet);
    	}
    }
    
    long prevT = 0;
    
    // Flow control
    public void flowControl(int size, boolean allowIncrease)
    {
    	if (BYPASS_ALL_FLOW_CONTROL) return;

    	synchronized (LOCK)
    	{
    		// A long break in data invalidates the maxed count.
    		
    		long newT = System.currentTimeMillis() / T;
    		// delta is the number of slots since the previous call returned; more than 35 slots
    		// (over 350 ms) idle means saturation was not continuous.
    		long delta = newT - prevT;

    		if (delta > 35)
    		{
    			if (NodeLink.VERBOSE_FLOW_RATE) System.out.println("[NLFC] Break in data "+delta+" reset max");
    			
    			maxedFor = 0;
    		}
    		
    		if (allowIncrease && latestAckReceived > nextIncreaseAt)
	    	{
    			if (maxed)
    			{
		    		maxedFor++;
		    		
		    		if (maxedFor >= increaseWhenMaxedFor)
		    		{
		    			increasedFor++;
		    			backedOffFor = 0;
		    			
		    			// Too much unsteadiness resets the max flow climb rate
		    			if (increasedFor >= increasedForSoReset)
		    			{
		    				increasedFor = 0;
		    				if (NodeLink.VERBOSE_FLOW_RATE) System.out.println("[NLFC] Increased a lot - unsteady so resetting climb rate");
		    				resetClimbRate();
		    			}
		    			
		    			long oldBytesPerT = bytesPerT;

		    			if (!fixedFlowRate)
		    			{
		    				// The compound assignment truncates to int: 500 × 1.4286 becomes 714.
		    				if (bytesPerT < bytesPerTMax) bytesPerT *= (1 + increaseFactor);
		    			
		    				// Small rates can truncate to no change (10 × 1.07 = 10.7 → 10), so a
		    				// minimum step of one byte keeps the rate climbing.
		    				if (bytesPerT == oldBytesPerT && bytesPerT < bytesPerTMax) bytesPerT++;
		    			}

	
		    			recalculateRttSamplesForLatencyCeiling();
		    			recalculateMaxFlowDetection();
		    			
		    			if (NodeLink.INFO_FEED != null) NodeLink.INFO_FEED.addMarker(5.0);
		    			if (NodeLink.VERBOSE_FLOW_RATE)
		    			{
			    			double ifac = (int) (increaseFactor * 100);
			    			ifac /= 100d;
			    			
			    			double rtt = (int) (lastRTTsmooth * 100);
			    			rtt /= 100d;
		    				// bytesPerT × 100 / 1024 is KB/s because there are 100 slots per
		    				// second.
		    				System.out.println("[NLFC] BytesPerT (^="+increaseWhenMaxedFor+" *="+(1+ifac)+" ...="+increasesPerBackoff+" !="+increasedForSoReset+" ><="+(rtt)+") ++> "+bytesPerT+" ("+((bytesPerT*100L)/1024L)+"k/sec)");
		    			}
		    			
		    			maxedFor = 0;
		    		}
    			}
    			
	    		// Starts the next round assumed saturated; the pacing loop clears this if a slot
	    		// boundary passes with no recorded wait.
	    		maxed = true;
	    		nextIncreaseAt = latestPacketSent;
	    	}

	    	bytesInCurrentT += size;
    	}
    	
    	synchronized (flow_LOCK)
    	{
			// Each slot boundary crossed drains one slot's budget; with bytesPerT 500, a charge of
			// 1200 falls to 700 and then to 200, so the writer waits through two boundaries and
			// 200 bytes carry over.
			while (bytesInCurrentT > bytesPerT)
			{
				if (System.currentTimeMillis() / T == currentT) waitedThisT = true;
				
				// On interrupt the flag is restored and the wait ends early, leaving the excess
				// charged to later writes.
				try { Thread.sleep(2); } catch (InterruptedException x) { Thread.currentThread().interrupt(); break; }
				synchronized (LOCK)
				{
					long thisT = System.currentTimeMillis() / T;
					if (thisT != currentT)
					{
						currentT = thisT;
						bytesInCurrentT -= (bytesPerT);
						
						if (!waitedThisT) maxed = false;
						waitedThisT = false;
					}
				}
			}
    	}
    	
    	
    	// Taken after any wait, so the next call's delta measures only idle time.
    	prevT = System.currentTimeMillis() / T;
    }
    
    
    public void writeWasRestricted()
    {
    	// Write took too long - drop flow rate.
    	
    	synchronized (LOCK)
    	{
    		// Unforced: it only cuts the rate once per reduction round.
    		if (MINIMISE_CHOPPINESS_DUE_TO_WRITE_RESTRICTIONS) congestionOrBloatDetected("Write Restricted", false);
    	}
	}
    
    
    // Flow control
    public void packetLossDuringResendDetected(long atPoint, long holeSize)
    {
    	packetLossDetected(atPoint, holeSize);
    }
    
    long backoffIfPacketLossWithin = 0;
    long lastLossPoint = -1;
    long nextBackoffAt = 0;
    long timeUntilBackoff = 0;
    
    int lossCount = 0;
    
    // Flow control
    public void packetLossDetected(long atPoint, long holeSize)
    {
    	synchronized (LOCK)
    	{
    		if (NodeLink.VERBOSE_FLOW_RATE)
    		{
	    		System.out.println("[NLFC] Restart from "+atPoint+" (hole="+holeSize+"b)");
    		}
    		
	    	// Some quick calculations to decide whether to backoff currently
	    	
	    	long T = System.currentTimeMillis();

	    	boolean congested = false;
	    	String subReason = "";
	    	
	    	// Marks a loss inside the previous loss window as frequent in the logged reason; the
	    	// backoff below is forced either way.
	    	if (T < backoffIfPacketLossWithin)
	    	{
	    		congested = true;
	    		subReason = "(frequent)";
	    		lossCount++;
	    	}
	    	
	    	// The window for counting a loss as frequent is 50 smoothed RTTs: 80 ms gives 4000 ms.
	    	if (!IGNORE_FREQUENT_PACKET_LOSS_ON_HIGH_LATENCY || lastRTTsmooth < HIGH_LATENCY)
	    	{
	    		// Provision for another loss for 50 RTTs
	    		backoffIfPacketLossWithin = T + (long) (lastRTTsmooth*50);
	    	}
	    	else
	    	{
	    		backoffIfPacketLossWithin = T;
	    	}

	    	lossCount = 0;
	    	lastLossPoint = atPoint;
	    	
	    	congestionOrBloatDetected("Packet Loss ("+subReason+") @"+atPoint+" ("+holeSize+"b)", true);

	    	T = System.currentTimeMillis();
	    	// Two smoothed RTTs with a 200 ms floor: 300 ms gives 600 ms.
	    	timeUntilBackoff = Math.max(200L, (long) (lastRTTsmooth*2));
	    	
	    	nextBackoffAt = T + timeUntilBackoff;
	    	
    		if (NodeLink.FIX_SYSTEM_CLOCK_CHANGES)
    		{
    			// If the clock has jumped, reset the backoff point.

    			if (Math.abs(T - nextBackoffAt) > timeUntilBackoff)
    			{
    				nextBackoffAt = 0;
    				
    				if (NodeLink.VERBOSE_FLOW_RATE)
    				{
    					System.out.println("[NLFC] System clock change produced resetting backoff point");
    				}
    			}
    		}
    	}
    }
    
    
    private void congestionOrBloatDetected(String reason, boolean force)
    {
    	synchronized (LOCK)
    	{
    		// Cleared even when no cut happens, so any congestion signal restarts the saturation
    		// count.
    		maxedFor = 0;

    		if (force || latestAckReceived > nextReductionAt)
	    	{
    			backedOffFor++;
    			increasedFor = 0;

    			if (!fixedFlowRate)
    			{
    				// Truncates to int: 500 becomes 350, with a floor of 10 bytes per slot.
    				bytesPerT *= backoffFactor;
    				if (bytesPerT < 10) bytesPerT = 10;
    			}
    			
	    		recalculateRttSamplesForLatencyCeiling();
	    		recalculateMaxFlowDetection();
	    		
	    		if (NodeLink.VERBOSE_FLOW_RATE)
	    		{
	    			System.out.println("[NLFC] BytesPerT --> ("+reason+") "+bytesPerT+" ("+((bytesPerT*100L)/1024L)+"k/sec)");
	    		}
	    		
    			if (NodeLink.VERBOSE_FLOW_RATE) System.out.println("[NLFC]   Latest ACK: "+latestAckReceived+" > "+nextReductionAt);
    			
    			
    			// Too much unsteadiness resets the max flow climb rate
    			if (backedOffFor >= backedOffForSoReset)
    			{
    				if (NodeLink.VERBOSE_FLOW_RATE) System.out.println("[NLFC] Backed off a lot - unsteady so resetting climb rate");
    				resetClimbRate();
    			}
    			else
    			{
    				slowClimbRate();
    			}

    			// The next unforced cut must wait for an ack beyond the highest packet sent so
    			// far.
    			nextReductionAt = latestPacketSent;
	    	}
    	}
    }
        
	@Override
	public void readRateMeasured(long packetsPerSecond)
	{
	}
    
}
