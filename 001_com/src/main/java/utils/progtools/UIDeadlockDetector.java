package utils.progtools;

import javax.swing.SwingUtilities;

/**
 * This class watches for the java UI thread to respond. If it doesn't, it runs the given deadlock action (e.g. a stack dump).
 */
public class UIDeadlockDetector {
	private static final int CHECK_INTERVAL = 10_000;
	private static final int TIMEOUT = 15_000;
	private static DeadlockDetector INSTANCE = null;
	private final static Object LOCK = new Object();
	private UIDeadlockDetector() { }
	
	public static final Runnable STACKDUMP_ACTION = new Runnable() {
		@Override
		public void run() {
			System.out.println("[UIDeadlockDetector] Deadlock / delay detected in the UI thread.");
			StackDumper.dumpCondensedCompleteThreadStacks();
		}
	};
	
	private static long timestamp;
	
	public static void start(Runnable deadlockAction) {
		synchronized (LOCK) {
			// Only the first call starts a detector, so any later deadlockAction is ignored.
			if (INSTANCE == null) {
				INSTANCE = new DeadlockDetector(deadlockAction);
				INSTANCE.start();
			}
		}
	}

	static Runnable timestampUpdater = new Runnable() {
		@Override
		public void run() {
			timestamp = System.currentTimeMillis();
		}
	};
	static class DeadlockDetector extends Thread {
		long deadlockTime = 0;
		private Runnable deadlockAction;
		
		public DeadlockDetector(Runnable deadlockAction) {
			super("DeadlockDetector");
			this.deadlockAction = deadlockAction;
			// Starting from the current time keeps the first check from reporting a stall before
			// the UI thread has had a chance to run.
			timestamp = System.currentTimeMillis();
		}
		@Override
		public void run() {
			while (true) {
				SwingUtilities.invokeLater(timestampUpdater); // add a check to the ui thread again.
				try {
					Thread.sleep(CHECK_INTERVAL);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Fires when the UI thread has not run timestampUpdater for over 15 s. With 10 s
				// between checks, a stall is noticed 15 to 25 s after the last update.
				if (System.currentTimeMillis() - timestamp > TIMEOUT && deadlockTime != timestamp) {
					// remember this timestamp so the deadlock action runs only once per stall
					deadlockTime = timestamp; 
					deadlockAction.run();
				}
			}
		}
		
	}
	
	/** Tests*/
	public static void main(String [] args) throws InterruptedException {
		UIDeadlockDetector.start(STACKDUMP_ACTION);
		// Waits 20 s with a responsive UI, then the 30 s freeze below should trigger exactly one
		// stack dump.
		Thread.sleep(20_000);
		// Freeze the ui thread for 30 seconds
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(30_000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		
	}
}
