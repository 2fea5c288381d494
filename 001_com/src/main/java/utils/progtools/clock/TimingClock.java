package utils.progtools.clock;

/**
 * Offers a safe call used to replace System.currentTimeMillis
 * in cases where the machine's internal clock changes
 * (drifts wildly).
 */
public class TimingClock extends Thread {
	private static Object LOCK = new Object();
	
	private static TimingClock INSTANCE;
	
	private static long unchangingT;	// smoothly incrementing time
	private static long driftingT;		// tracks system time at the last check
	private static long drift;			// delta between system and "unchangingT"
	
	private static long FREQ;
	private static long FREQdiv2;
	
	static {
		unchangingT = System.currentTimeMillis();
		driftingT = System.currentTimeMillis();
		drift = 0;
		
		FREQ = 100L;
		FREQdiv2 = FREQ/2;
	}
	
	/**
	 * The thread that runs "checkAndUpdateTime" is only started
	 * once currentTimeMillis is first called.
	 */
	private static void startup() {
		// Starts the polling thread lazily on first use.
		if ( INSTANCE == null ) {
			synchronized( LOCK ) {
				if ( INSTANCE == null ) {
					INSTANCE = new TimingClock();
					INSTANCE.start(); 
				}
			}
		}	
	}	
	
	private volatile boolean die = false;
	
	private TimingClock() {
		super("TimingClock");
		// Daemon, so the polling thread does not keep the JVM alive.
		setDaemon(true);
	}
	
	public static long currentTimeMillis() {
		startup();
		// Callers assume half the polling period has passed since the last check.
		return checkAndUpdateTime( FREQdiv2 );
	}
	
	private static long checkAndUpdateTime( long assumedWait ) {		
		synchronized( LOCK ) {
			long T = System.currentTimeMillis();
				
			// A forward jump over 10s, or any backward step, counts as a clock change. unchangingT
			// then advances only by assumedWait, and drift absorbs the rest. Example: driftingT
			// and unchangingT are 1000, drift is 0, and the system jumps to 61000. With a wait of
			// 50, unchangingT becomes 1050, drift 59950, and the result is 1050.
			if ( (T - driftingT > 10000L) || (T < driftingT) ) {
				System.out.println("*******************************************");
				System.out.println("* TimingClock: System Clock Changed - " + (T - driftingT) + "ms");
				System.out.println("*");
				System.out.println("* WARNING: It appears that your server is losing time. ");
				System.out.println("* Time loss > 10000ms will cause session instability and dropped connections.");
				System.out.println("*******************************************");
				
				// time jumped by more than 10s or went backwards,
				// so advance the unchanging time only by the assumed wait
				unchangingT += assumedWait;
	
				// reset our drift so we know where we have been record new driftTime
				drift = T - unchangingT; 
				driftingT = T;
			} else {
				driftingT = T;
				// Normal case: the returned time moves with the system clock, minus the
				// accumulated drift.
				unchangingT = (driftingT - drift);
			}
			return T - drift;
		} 
	}
	
    public void run() {
		while ( !die ) {
	    	try {Thread.sleep(FREQ);} catch (Exception e) {} // ignore
	    	// note: delegate to check/update fxn to avoid dup code
			// passing a "assumedWait" that reflects the time we 
			// KNOW we slept in "unchanging time"
	    	checkAndUpdateTime( FREQ ); 
		}
	}
    
    // test
	public static void main(String[] args) throws Exception {
		Object blank = new Object();
		long pSafe = currentTimeMillis();
		long tSafe = pSafe;
		
		for(;;) {
			pSafe = tSafe;
			tSafe = currentTimeMillis();

	        System.out.println((tSafe % 1000000L) + " (+" + (tSafe - pSafe) + ") vs " + (System.currentTimeMillis() % 1000000L) + ", uc=" + unchangingT + ", dr=" + driftingT + ", drift=" + drift);
			
	        System.out.println("Into sleep...");
	        Thread.sleep( 1000L );
	        System.out.println("...out of Sleep");
	        
		}
	}
	
	/**
	 * Only sets a flag, and the thread exits after its current sleep. INSTANCE stays set, so later
	 * calls do not start a new thread.
	 */
	public static void die() {
		if ( INSTANCE != null ) {
			INSTANCE.die = true;
		}
	}
}
