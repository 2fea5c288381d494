package com.syrorio.sgateway;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.sgateway.mdupload.SimpleGatewayMonitoring;
import com.syrorio.shelp.mdupload.LossyClient;
import com.syrorio.shelp.mdupload.fs.FSConstants;
import com.syrorio.shelp.mdupload.fs.LocalFS;
import com.syrorio.shelp.mdupload.fs.RemoteFSHandler;
import com.syrorio.shelp.proxy.AlertRegistry;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.util.CadPolicyAllower;
import com.syrorio.tests.Testing;
import com.syrorio.utils.NativeEventUtil;
import com.syrorio.utils.StreamUtils;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import jwrapper.jwutils.JWSockIPC;
import jwrapper.jwutils.JWSystem;
import utils.files.FileLockUtil;
import utils.files.PermissionsUtil;
import utils.ostools.OS;
import utils.ostools.win32.FWFilter;
import utils.ostools.win32.FirewallAdder;
import utils.string.Normaliser;

public class SimpleGatewayService
{
	/**
	 * Session changes only sleep or wake the service on macOS. System sleep and power-off or
	 * logoff make every poll thread disconnect, and waking does nothing.
	 */
	static class SGEventListener implements NativeEventUtil.NativeEventListener
	{
		public void sessionDeactivated()
		{
			if (OS.isMacOS())
				sleepService();
		}

		public void sessionActivated()
		{
			if (OS.isMacOS())
				awakeService();
		}

		public void powerOrLogoff()
		{
			// notify poll threads to disconnect
			for (PollThread pt : pollThreads)
				pt.sendShutdownNotify();
		}

		public void willSleep()
		{
			// notify poll threads to disconnect
			for (PollThread pt : pollThreads)
				pt.sendShutdownNotify();
		}

		public void didWake()
		{
		}
	}

	/**
	 * At least 5,000,000 bytes, or twice the file download chunk if that is larger.
	 */
	private static final int MAX_HTTP_RETURNED_DATA_SIZE = Math.max(5000000, FSConstants.FILE_DOWNLOAD_CHUNK * 2);

	static Object config_LOCK = new Object();
	static SimpleGatewayConfig config;
	static boolean DEBUG_NO_CHMOD = false;
	static boolean DEBUG_TEST_HTTP_1_0 = false;
	static RemoteFSHandler remoteFSMessageHandler = new RemoteFSHandler(new LocalFS());
	static BigProgressInterface TEST_UI = null;

	public static int TRACK_MULTI_UI = 0;
	public static int TRACK_SERVICES = 0;
	public static int TRACK_SECMSG = 1;
	public static boolean SIMULATE_MULTIPLE_MACHINES = false;
	public static BigProgressInterface multi_ui;

	public static int multi_count = 1000;
	public static long multi_wait = 10000;
	public static long multi_wait_each = 1;
	public static String multi_name_override = "multi";
	public static String[] multi_countries;

	public static String getNameFromConfigWithLock()
	{
		synchronized (config_LOCK)
		{
			if (config == null)
				return null;
			return config.getName();
		}
	}

	static AlertRegistry getAlertRegistry(String server)
	{
		synchronized (alertRegs_LOCK)
		{
			AlertRegistry reg = alertRegs.get(server);
			// There is one registry per server, cached for the life of the process. Because this
			// runs under alertRegs_LOCK, each server's alerts are loaded from disk only once, even
			// with concurrent callers.
			if (reg == null)
			{
				reg = new AlertRegistry();
				if (alertsDir == null)
				{
					alertsDir = new File(JWSystem.getAllAppVersionsSharedFolder(), "alerts");
					alertsDir.mkdirs();
				}
				File alertDB = new File(alertsDir, Normaliser.safeWithoutNormalising(server));
				System.out.println("[Alerts] Alerts for " + server + " stored in " + alertDB.getAbsolutePath());
				reg.setAlertDbDir(alertDB);
				System.out.println("[Alerts] Loading alerts for " + server);
				reg.loadAllFromDisk();
				alertRegs.put(server, reg);
			}
			return reg;
		}
	}

	/**
	 * Keys and values are both the alert ID, so duplicate IDs collapse into one entry. Containers
	 * that are not LocatedAlerts are skipped.
	 */
	static HashMap<String, String> getOwnedAlertsForRegistry(ArrayList<ResourceContainer> all)
	{
		if (CentralDebugging.SG_ALERTS)
			System.out.println("[Alerts] " + all.size() + " total alerts");
		HashMap<String, String> mine = new HashMap<String, String>();
		for (ResourceContainer rc : all)
		{
			if (rc instanceof LocatedAlert)
			{
				LocatedAlert la = (LocatedAlert) rc;
				String ID = la.getAlert().getID();
				mine.put(ID, ID);
			}
		}
		return mine;
	}

	private static File getLivenessFileLocation()
	{
		File parent = JWSystem.getAllAppVersionsSharedFolder();
		// Without a shared folder, the path is relative to the working directory.
		if (parent == null)
			return new File("sgalive");
		return new File(parent, "sgalive");
	}

	public static void updateLivenessFile()
	{
		if (Testing.amTesting())
			return;
		File liveness = getLivenessFileLocation().getAbsoluteFile();
		// This never creates the file, so the update fails and is logged until the file exists.
		if (!liveness.setLastModified(System.currentTimeMillis()))
			System.out.println("[SimpleGatewayService] Unable to update liveness file " + liveness + "!");
	}

	// Used to ensure only one SimpleGatewayService is running.
	private static File getServiceLockFile()
	{
		return SimpleGatewayID.getLockFileLocation();
	}

	private static boolean haveUniquenessLock()
	{
		if (currentServiceLock != null)
			return true;
		return false;
	}

	/**
	 * Returns true straight away if the lock is already held. A failure to create the file is only
	 * logged, and the lock attempt still goes ahead.
	 */
	private static boolean tryGrabUniquenessLock()
	{
		if (currentServiceLock != null)
			return true;
		File file = getServiceLockFile();
		if (!file.exists())
		{
			try
			{
				file.createNewFile();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			PermissionsUtil.setReadableForAll(file.getAbsolutePath());
		}
		currentServiceLock = FileLockUtil.tryLockFile(file);
		if (currentServiceLock == null)
			return false;
		return true;
	}

	private static void releaseUniquenessLock()
	{
		if (currentServiceLock == null)
		{
			System.out.println("WARNING: Told to release uniqueness lock but the lock is null?");
			return;
		}
		FileLockUtil.releaseLock(currentServiceLock);
	}

	// The service sleeps when its session is deactivated (releasing the uniqueness lock) and wakes again when
	// the session is reactivated.
	private static Object SERVICE_SLEEP_LOCK = new Object();
	private static boolean perUserServiceIsAsleep = false;
	private static boolean sleepStatusChanged = false;
	private static SGEventListener nativeEventListener;
	static {
		nativeEventListener = new SGEventListener();
	}

	/**
	 * A repeated call does nothing. sleepStatusChanged lets the thread waiting on
	 * SERVICE_SLEEP_LOCK tell a real change from a spurious wakeup.
	 */
	private static void sleepService()
	{
		synchronized (SERVICE_SLEEP_LOCK)
		{
			if (perUserServiceIsAsleep)
				return;
			System.out.println("[SimpleGatewayService] Sleeping service...");
			perUserServiceIsAsleep = true;
			sleepStatusChanged = true;
			// Giving up the uniqueness lock while asleep lets another service instance take it.
			releaseUniquenessLock();
			SERVICE_SLEEP_LOCK.notify();
		}
	}

	private static void awakeService()
	{
		synchronized (SERVICE_SLEEP_LOCK)
		{
			if (!perUserServiceIsAsleep)
				return;
			System.out.println("[SimpleGatewayService] Awaking service...");
			perUserServiceIsAsleep = false;
			sleepStatusChanged = true;
			SERVICE_SLEEP_LOCK.notify();
		}
	}

	private static URL currentLatestServerURL = null;

	private static void setLatestServerURL(URL url) throws IOException
	{
		if (SIMULATE_MULTIPLE_MACHINES)
			return;
		// JWSystem is only called when the URL actually changes. Simulated multi-machine runs
		// never override it.
		if (!url.equals(currentLatestServerURL))
		{
			System.out.println("[SimpleGatewayService] Overriding source launcher update URL with " + url);
			currentLatestServerURL = url;
			JWSystem.overrideSourceLauncherUpdateURL(url);
		}
	}

	private static ArrayList<PollThread> pollThreads = new ArrayList<PollThread>();

	private static LossyClient lossyclient;
	public static SimpleGatewayID masteridStatic;

	public static long sgTransientId;

	private static PollThread poll(String addr, SimpleGatewayID masterID)
	{
		PollThread pt = new PollThread(addr, masterID);
		pt.start();
		return pt;
	}

	private static SimpleGatewayMonitoring monitoring = new SimpleGatewayMonitoring();
	private static MonitoringBroadcast broadcast = new MonitoringBroadcast();

	private static FileLockUtil.LockResult currentServiceLock = null;

	private static final int[] HTTP_RESPONSE_CODES_NOT_SH = {
			HttpURLConnection.HTTP_BAD_REQUEST,
			HttpURLConnection.HTTP_UNAUTHORIZED,
			HttpURLConnection.HTTP_PAYMENT_REQUIRED,
			HttpURLConnection.HTTP_FORBIDDEN,
			HttpURLConnection.HTTP_BAD_METHOD,
			HttpURLConnection.HTTP_NOT_ACCEPTABLE,
			HttpURLConnection.HTTP_PROXY_AUTH,
			HttpURLConnection.HTTP_CONFLICT,
			HttpURLConnection.HTTP_BAD_GATEWAY,
			HttpURLConnection.HTTP_GATEWAY_TIMEOUT, };

	private static File alertsDir;
	private static Object alertRegs_LOCK = new Object();
	private static HashMap<String, AlertRegistry> alertRegs = new HashMap<String, AlertRegistry>();

	static class ExitRequestThread extends Thread
	{
		Socket ssock;

		public ExitRequestThread(Socket ssock)
		{
			super("ExitRequestThread");
			this.ssock = ssock;
		}

		public void run()
		{
			try
			{
				// Only the wildcard address, loopback or an address bound to one of this machine's
				// interfaces may send commands. Any other connection is closed unanswered.
				if (isAddressOfThisMachine(ssock.getInetAddress()))
				{
				}
				else
				{
					System.out.println("Connection from a non-local socket (" + ssock.getInetAddress() + ") - closing");
					ssock.close();
					return;
				}

				InputStream in = ssock.getInputStream();
				String s = StreamUtils.readNStringISO88591(in, 10000);

				OutputStream out = ssock.getOutputStream();

				// Commands are matched ignoring case. Unknown commands get no reply, and the
				// socket is closed.
				if (s.equalsIgnoreCase("SimpleGatewayService:Shutdown"))
				{
					System.out.println("[SimpleGatewayService] Shutdown request received.");

					StreamUtils.writeStringISO88591(out, "SimpleGatewayService:OK");
					out.flush();

					try
					{
						// Monitoring gets up to 5 seconds and poll threads up to 2 seconds to
						// stop. A hang in either only delays the exit and never prevents it.
						runRunnableAndWaitFor(new MonitoringKiller(), 5000);
					} catch (Throwable t)
					{
						// ignore. On shutdown request we will still die,
						// we just don't want to wait around for hangs
						t.printStackTrace();
					}

					// The finally block makes the process exit 3 seconds after the OK reply, even
					// if shutting down the poll threads throws.
					try
					{
						runRunnableAndWaitFor(new PollThreadKiller(), 2000);
					} finally
					{
						System.out.println("[Shutdown] Finished.");
						Thread.sleep(3000);
						System.exit(0);
					}
				}
				else if (s.equalsIgnoreCase("SimpleGatewayService:CAD"))
				{
					CadPolicyAllower.tryForceAllowSAS();
					// The marker goes to REAL_STDOUT rather than System.out, so it must be set
					// before a CAD request arrives.
					REAL_STDOUT.println("\nSG_SERVICE_DO_CAD_NOW");
					REAL_STDOUT.flush();

					StreamUtils.writeStringISO88591(out, "SimpleGatewayService:OK");
					out.flush();
					Thread.sleep(3000);
				}

				ssock.close();
			} catch (OutOfMemoryError x)
			{
				try {
					Thread.sleep(3000);
				} catch (Throwable t)
				{
					// ignore, just exiting
				}
				System.exit(0);
			} catch (Exception x)
			{
				x.printStackTrace();
			}
		}
	};

	private static boolean isAddressOfThisMachine(InetAddress addr)
	{
		if (addr == null)
			return false;
		if (addr.isAnyLocalAddress() || addr.isLoopbackAddress())
			return true;
		try
		{
			return NetworkInterface.getByInetAddress(addr) != null;
		} catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Waits at most maxWaitTime ms. After that the thread is left running, and the caller carries
	 * on.
	 */
	private static void runRunnableAndWaitFor(Runnable r, int maxWaitTime)
	{
		Thread t = new Thread(r);
		t.start();
		try
		{
			t.join(maxWaitTime);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	static class PollThreadKiller implements Runnable
	{
		public void run() {
			System.out.println("[Shutdown] Shutting down pollthreads...");
			for (PollThread pt : pollThreads)
				pt.sendShutdownNotify();
		}
	};

	static class MonitoringKiller implements Runnable
	{
		public void run() {
			try
			{
				System.out.println("[Shutdown] Shutting down monitoring...");
				monitoring.setOn(config, false, broadcast);
			} catch (Exception x)
			{
				x.printStackTrace();
			}
		}
	}

	static class ExitThread extends Thread
	{
		ServerSocket ssock;

		public ExitThread(ServerSocket ssock)
		{
			super("ExitThread");
			this.ssock = ssock;
		}

		public void run()
		{
			try
			{
				while (true)
				{
					// Each connection is handled on its own thread. Any exception from accept ends
					// this listener for good.
					Socket sock = ssock.accept();
					new ExitRequestThread(sock).start();
				}
			} catch (OutOfMemoryError x)
			{
				try {
					Thread.sleep(3000);
				} catch (Throwable t)
				{
					// ignore, just exiting
				}
				System.exit(0);
			} catch (Exception x)
			{
				x.printStackTrace();
			}
		}
	};

	static long nextCheckDue = 0;

	static long ONE_HOUR = 60 * 60 * 1000;

	static long UPDATE_OVER = ONE_HOUR * 48;

	private static void recalculateNextCheckDue()
	{
		// The next check falls between one and 49 hours from now: one hour plus a random share of
		// 48 hours. UPDATE_OVER is 172,800,000 ms, which still fits in an int for nextInt.
		nextCheckDue = System.currentTimeMillis() + ONE_HOUR + (new Random(System.currentTimeMillis())).nextInt((int) UPDATE_OVER);
	}

	public static PrintStream REAL_STDOUT = null;

	private static int modCurrentDirToValue5000()
	{
		String path = new File(".").getAbsolutePath();
		// Gives a value below 5000 that stays the same as long as the working directory's absolute
		// path is the same.
		return Math.abs(path.hashCode()) % 5000;
	}

	private static boolean TRACK_SESSIONS_AND_EXIT_ON_ZERO = false;
	/**
	 * 1 * 60 * 2 * 1000 = 120,000 ms, which is two minutes.
	 */
	private static long TRACK_SESSIONS_AND_EXIT_MIN_ZERO_TIME = 1 * 60 * 2 * 1000;

	private static FileLockUtil.LockResult lockForSGPort;
	private static LivenessUpdater livenessUpdater;

	// Touches the liveness file every 10 seconds
	static class LivenessUpdater extends Thread
	{
		/**
		 * The thread starts itself when constructed. Errors are ignored, and the file is touched
		 * every 10 seconds.
		 */
		public LivenessUpdater()
		{
			start();
		}

		public void run()
		{
			while (true)
			{
				try
				{
					updateLivenessFile();
				} catch (Exception e)
				{
				}
				try
				{
					Thread.sleep(10000);
				} catch (Exception e)
				{
				}
			}
		}
	}

	// Keeps pack200 tools and the service executables out of the firewall rules
	private static class WinFwFilter implements FWFilter
	{
		/**
		 * Matching ignores case. Any name containing "pack200" is excluded.
		 */
		public boolean allow(File f)
		{
			String name = f.getName().toLowerCase();
			if (name.indexOf("pack200") != -1)
				return false;
			if (name.equals("simpleservice.exe"))
				return false;
			if (name.equals("ssvagent.exe"))
				return false;
			return true;
		}
	}

	public static void addToWindowsFirewall()
	{
		if (Testing.amTesting())
			return;
		try
		{
			if (OS.isWindows())
			{
				File shared = JWSystem.getAllAppVersionsSharedFolder();
				FirewallAdder.addExes(shared, "SHRemoteAccessServiceSH", true, new WinFwFilter());
				// The master folder is the parent of the shared folder. Each folder gets its own
				// rule name suffix, and any failure is only logged.
				File master = shared.getParentFile();
				FirewallAdder.addExes(master, "SHRemoteAccessServiceMA", false, new WinFwFilter());
				File jre = new File(JWSystem.getMyJreHome(), "bin");
				FirewallAdder.addExes(jre, "SHRemoteAccessServiceJE", false, new WinFwFilter());
			}
		} catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	static boolean test_POLLING = false;
	static boolean test_POLLING_CYCLE = false;
	static Object test_BEGIN = new Object();

	static int getMinuteOfHour()
	{
		// Minute of the hour, 0 to 59, taken from epoch milliseconds. For example, 3,600,000 ms
		// gives 60 minutes, so 0.
		long minOfHour = System.currentTimeMillis() / 60000;
		minOfHour = minOfHour % 60;
		return (int) minOfHour;
	}

	// When testing, blocks while the polling cycle is in its off phase and until polling has been started
	static void checkTestPollWait()
	{
		if (!Testing.amTesting())
			return;
		if (test_POLLING_CYCLE)
		{
			// With cycling on, polling may run in minutes 0 to 3 of every ten. During minutes 4 to
			// 9 this sleeps in 30-second steps.
			if (getMinuteOfHour() % 10 > 3)
				System.out.println("[RA Testing] Going to sleep until for remainder of 10 minutes (polling cycling on/off)");
			while (getMinuteOfHour() % 10 > 3 && test_POLLING_CYCLE)
			{
				try
				{
					Thread.sleep(30000);
					System.out.println("[RA Testing] Going to sleep until for remainder of 10 minutes (polling cycling on/off)");
				} catch (Exception e)
				{
				}
			}
		}
		// The flag is checked again inside the lock and after each wakeup, so a spurious wakeup
		// does not start polling early.
		while (!test_POLLING)
		{
			System.out.println("[RA Testing] Waiting for COM_RA_START command");
			synchronized (test_BEGIN)
			{
				try
				{
					if (!test_POLLING)
						test_BEGIN.wait();
				} catch (Exception x)
				{
					x.printStackTrace();
				}
			}
		}
	}

	static class TestCommandThread extends Thread
	{
		JWSockIPC ipc;

		public TestCommandThread(JWSockIPC ipc)
		{
			this.ipc = ipc;
		}

		public void run()
		{
			InputStream in = ipc.getInChannel((short) 0);
			OutputStream out = ipc.getOutChannel((short) 0);
			while (true)
			{
				try
				{
					String command = DataUtils.readNStringUTF8(in, 10000);
					System.out.println("[RA Testing] Incoming command " + command);
					if (command.equals("COM_RA_START"))
						testStartPolling();
					else if (command.equals("COM_RA_STOP"))
						testStopPolling();
					else if (command.equals("COM_RA_CYCLE"))
						test_POLLING_CYCLE = true;
					else if (command.equals("COM_RA_NOCYCLE"))
						test_POLLING_CYCLE = false;
					else if (command.equals("COM_RA_RENEGOTIATE"))
						testRenegotiate();
					else if (command.equals("COM_RA_KILL_HTTP"))
						testKillHttpSocket();
					else if (command.equals("COM_RA_NOOP"))
					{

					}
					// Every command gets COM_OK, including unknown ones. Any read or write failure
					// ends the process.
					DataUtils.writeStringUTF8(out, "COM_OK");
					out.flush();
				} catch (Exception x)
				{
					x.printStackTrace();
					System.exit(0);
				}
			}
		}
	}
}
