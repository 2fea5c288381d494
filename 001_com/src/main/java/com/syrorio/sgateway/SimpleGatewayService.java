/*
 * Runs a background gateway process that keeps one poll loop per configured server, lets those
 * servers reach this machine, and launches remote sessions when asked. main takes a port-file
 * lock, binds a localhost control socket for shutdown and CAD requests, loads or creates the
 * config, then loops every five seconds under config_LOCK, reloading a changed config file and
 * starting or retiring PollThreads so each distinct required URL has one. Each PollThread pings
 * its server over UDP or HTTP, negotiates a SecureMessenger through the shared LossyClient, claims
 * the master ID and uploads machine details, while SecureMessengerHandler answers the server's
 * secure requests for logs, config, migration, alerts and monitoring. Static state is shared by
 * these threads: config under config_LOCK, alert registries under alertRegs_LOCK, and the sleep
 * flags under SERVICE_SLEEP_LOCK, whose notify wakes the main loop early.
 */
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
import bcutil.BCUtil;
import build.BuildConstants;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.sgateway.common.SGPortUtil;
import com.syrorio.shelp.mdupload.SecureMessenger;
import com.syrorio.shelp.mdupload.SecureMessengerDB;
import com.syrorio.shelp.util.FixedByteBuffer;
import com.syrorio.tests.TestUtils;
import com.syrorio.utils.ChModUtil;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import javax.swing.ImageIcon;
import jwrapper.jwutils.JWLogging;
import jwrapper.jwutils.JWMacOS;
import jwrapper.jwutils.JWService;
import jwrapper.jwutils.test.JWTestControl;
import jwrapper.jwutils.test.JWTesting;
import jwrapper.logging.StdLogging;
import jwrapper.updater.JWLaunchProperties;
import jwrapper.updater.LogFolderCleaner;
import utils.ddebug.DDLog;
import utils.ostools.osx.OSXAdapter;
import utils.progtools.HiccupThread;
import utils.swing.images.ImageLoader;
import com.syrorio.VersionUtil;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.nodelink.utils.ThreadPool;
import com.syrorio.sgateway.mdupload.MonitoringMessages;
import com.syrorio.shelp.mdupload.LossyTransport;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.util.MachineInUseMonitor;
import com.syrorio.utils.NativeLibraryLoader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Properties;
import jwrapper.JWParameteriser;
import jwrapper.jwutils.JWWindowsOS;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.site.transact.ShNotificationUtil;
import utils.udp.bidirectional.UDPClient;
import utils.udp.bidirectional.UDPListener;
import com.syrorio.shelp.mdupload.SecMsgDecryptionError;
import com.syrorio.shelp.mdupload.ServerNotRespondingException;
import com.syrorio.shelp.mdupload.transports.UdpClientLossyTransport;
import com.syrorio.shelp.util.OneClock;
import com.syrorio.shelp.mdupload.LossyTestThread;
import utils.udp.bidirectional.UDPResponder;
import com.syrorio.shelp.mdupload.transports.HttpClientLossyTransport;
import com.syrorio.shelp.util.HttpClientSocketTracker;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.URLConnection;
import java.util.Date;
import java.util.Locale;
import javax.net.ssl.SSLException;
import utils.progtools.arrays.ArrayUtils;
import utils.string.HexData;
import com.syrorio.sgateway.mdupload.MonitoringBroadcastListener;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.proxy.types.Alert;
import utils.progtools.BatchingTimedThread;
import utils.progtools.BatchingTimedThreadLock;
import utils.switches.Switches;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.proxy.types.alertlocs.AllMachinesAloc;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;
import com.syrorio.shelp.util.ResourceContainerComparator;
import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import utils.stream.StreamPiper;
import utils.udp.WakeOnLan;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.LossyUtils;
import jwrapper.jwutils.test.JWTestable;

/**
 * Every member is static, so the nested threads, handlers and listeners all read and write the
 * same process-wide state; nothing here creates an instance of this class.
 */
public class SimpleGatewayService
{
	/**
	 * Receives OS session and power callbacks once registerNativeEventListener has added it, which
	 * happens only on macOS or Windows.
	 */
	static class SGEventListener implements NativeEventUtil.NativeEventListener
	{
		/**
		 * Only macOS reacts to session changes: the service goes to sleep, which releases the
		 * uniqueness lock so another instance can take it, and the main loop then drops all poll
		 * threads.
		 */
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

		/**
		 * Only tells each server that this machine is going away; the poll threads keep running.
		 * pollThreads is replaced wholesale by the main loop rather than edited in place, so this
		 * loop walks a complete list.
		 */
		public void powerOrLogoff()
		{
			// notify poll threads to disconnect
			for (PollThread pt : pollThreads)
				pt.sendShutdownNotify();
		}

		/**
		 * Same notification as powerOrLogoff, sent before the machine sleeps.
		 */
		public void willSleep()
		{
			// notify poll threads to disconnect
			for (PollThread pt : pollThreads)
				pt.sendShutdownNotify();
		}

		/**
		 * Nothing to undo on wake: the poll threads were never stopped and carry on with their
		 * next cycle.
		 */
		public void didWake()
		{
		}
	}

	/**
	 * Upper bound on the bytes accepted from one HTTP poll response; the read loop in
	 * PollThread.run throws once the count passes it. It is 5,000,000 or twice the file download
	 * chunk, whichever is larger, so a chunk of 4,000,000 would raise it to 8,000,000.
	 */
	private static final int MAX_HTTP_RETURNED_DATA_SIZE = Math.max(5000000, FSConstants.FILE_DOWNLOAD_CHUNK * 2);

	/**
	 * Guards the config reference and the fields read from it; reloadConfig swaps in a new
	 * SimpleGatewayConfig object under this lock rather than editing the old one.
	 */
	static Object config_LOCK = new Object();
	static SimpleGatewayConfig config;
	/**
	 * Debug switches: the first skips every chmod call made during startup, the second makes each
	 * HTTP poll disconnect its connection after reading the response.
	 */
	static boolean DEBUG_NO_CHMOD = false;
	static boolean DEBUG_TEST_HTTP_1_0 = false;
	/**
	 * Answers secure messages whose type falls in the remote file-system range checked in
	 * SecureMessengerHandler, working on the local file system.
	 */
	static RemoteFSHandler remoteFSMessageHandler = new RemoteFSHandler(new LocalFS());
	static BigProgressInterface TEST_UI = null;

	/**
	 * TRACK_MULTI_UI picks which counter drives multi_ui progress: matching TRACK_SERVICES (the
	 * default) reports simulated machines pinged, matching TRACK_SECMSG reports secure messenger
	 * setups completed.
	 */
	public static int TRACK_MULTI_UI = 0;
	public static int TRACK_SERVICES = 0;
	public static int TRACK_SECMSG = 1;
	/**
	 * When set, the service skips the port lock and control socket, never overrides the launcher
	 * URL, sends multi_name_override instead of the master ID in pings, and UDP poll threads run
	 * simulateMachines instead of normal polling.
	 */
	public static boolean SIMULATE_MULTIPLE_MACHINES = false;
	public static BigProgressInterface multi_ui;

	/**
	 * Simulation tuning: machines per batch, pause in ms after each batch, and pause between
	 * single pings, where 0 means sleeping 1 ms after every second ping. multi_name_override is
	 * rewritten before each simulated ping.
	 */
	public static int multi_count = 1000;
	public static long multi_wait = 10000;
	public static long multi_wait_each = 1;
	public static String multi_name_override = "multi";
	public static String[] multi_countries;

	/**
	 * Returns null until main has loaded or created the config; sendBasicInfo then uploads the
	 * name "Unknown".
	 */
	public static String getNameFromConfigWithLock()
	{
		synchronized (config_LOCK)
		{
			if (config == null)
				return null;
			return config.getName();
		}
	}

	/**
	 * One registry per server string, created on first request, filled from its folder on disk,
	 * and cached for the rest of the process. Poll threads ask with their configured URL and the
	 * secure message handler with its messenger ID, so both reach the same registry only when
	 * those strings are equal.
	 */
	static AlertRegistry getAlertRegistry(String server)
	{
		synchronized (alertRegs_LOCK)
		{
			AlertRegistry reg = alertRegs.get(server);
			if (reg == null)
			{
				reg = new AlertRegistry();
				// The shared alerts folder is created lazily by the first registry and reused by
				// later ones.
				if (alertsDir == null)
				{
					alertsDir = new File(JWSystem.getAllAppVersionsSharedFolder(), "alerts");
					alertsDir.mkdirs();
				}
				// The server string is made usable as a folder name before being placed under the
				// alerts folder, one subfolder per server.
				File alertDB = new File(alertsDir, Normaliser.safeWithoutNormalising(server));
				System.out.println("[Alerts] Alerts for " + server + " stored in " + alertDB.getAbsolutePath());
				reg.setAlertDbDir(alertDB);
				System.out.println("[Alerts] Loading alerts for " + server);
				// Loading happens under alertRegs_LOCK, so a second caller for the same server
				// waits and then receives this same registry instead of loading another copy.
				reg.loadAllFromDisk();
				alertRegs.put(server, reg);
			}
			return reg;
		}
	}

	/**
	 * Collects the IDs of the LocatedAlert entries in a registry listing, with each ID as both key
	 * and value; other container types are skipped and duplicate IDs collapse into one entry. An
	 * empty listing gives an empty map.
	 */
	static HashMap<String, String> getOwnedAlertsForRegistry(ArrayList<ResourceContainer> all)
	{
		if (CentralDebugging.SG_ALERTS)
			System.out.println("[Alerts] " + all.size() + " total alerts");
		HashMap<String, String> mine = new HashMap<String, String>();
		for (ResourceContainer rc : all)
		{
			// The result feeds PollThread.hasAlert, which MonitoringBroadcast uses to route
			// alert-specific messages to the right server.
			if (rc instanceof LocatedAlert)
			{
				LocatedAlert la = (LocatedAlert) rc;
				String ID = la.getAlert().getID();
				mine.put(ID, ID);
			}
		}
		return mine;
	}

	/**
	 * Falls back to a path relative to the working directory when no shared folder is available.
	 */
	private static File getLivenessFileLocation()
	{
		File parent = JWSystem.getAllAppVersionsSharedFolder();
		if (parent == null)
			return new File("sgalive");
		return new File(parent, "sgalive");
	}

	/**
	 * Skipped in testing. The file's modification time is what shows the service is alive;
	 * LivenessUpdater calls this every ten seconds on Windows.
	 */
	public static void updateLivenessFile()
	{
		if (Testing.amTesting())
			return;
		File liveness = getLivenessFileLocation().getAbsoluteFile();
		// setLastModified does not create a missing file, so when the file is absent this only
		// logs the failure each time.
		if (!liveness.setLastModified(System.currentTimeMillis()))
			System.out.println("[SimpleGatewayService] Unable to update liveness file " + liveness + "!");
	}

	// Used to ensure only one SimpleGatewayService is running.
	private static File getServiceLockFile()
	{
		return SimpleGatewayID.getLockFileLocation();
	}

	/**
	 * True while this process holds the uniqueness lock, which sleepService gives up and
	 * tryGrabUniquenessLock takes back.
	 */
	private static boolean haveUniquenessLock()
	{
		if (currentServiceLock != null)
			return true;
		return false;
	}

	/**
	 * Called on each main-loop pass while awake. Returns true at once if the lock is already held;
	 * otherwise it ensures the lock file exists and tries once without blocking, returning false
	 * while another process holds it, after which the main loop waits five seconds and tries
	 * again.
	 */
	private static boolean tryGrabUniquenessLock()
	{
		if (currentServiceLock != null)
			return true;
		File file = getServiceLockFile();
		// A failure to create the file is only logged; tryLockFile still runs and its result alone
		// decides the return value.
		if (!file.exists())
		{
			try
			{
				file.createNewFile();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			// The file is made readable by every account, so instances running under other users
			// can open the same lock file.
			PermissionsUtil.setReadableForAll(file.getAbsolutePath());
		}
		currentServiceLock = FileLockUtil.tryLockFile(file);
		if (currentServiceLock == null)
			return false;
		return true;
	}

	/**
	 * Calling this with nothing held only prints a warning; sleepService can reach that case when
	 * the lock was never taken.
	 */
	private static void releaseUniquenessLock()
	{
		if (currentServiceLock == null)
		{
			System.out.println("WARNING: Told to release uniqueness lock but the lock is null?");
			return;
		}
		FileLockUtil.releaseLock(currentServiceLock);
		currentServiceLock = null;
	}

	// The service sleeps when its session is deactivated (releasing the uniqueness lock) and wakes again when
	// the session is reactivated.
	private static Object SERVICE_SLEEP_LOCK = new Object();
	/**
	 * Both flags are guarded by SERVICE_SLEEP_LOCK. sleepStatusChanged forces the main loop to
	 * rebuild its poll threads even when the config file is unchanged, and is cleared by that
	 * rebuild.
	 */
	private static boolean perUserServiceIsAsleep = false;
	private static boolean sleepStatusChanged = false;
  
  /**
   * The single listener instance handed to NativeEventUtil by registerNativeEventListener; the
   * static block assigns it again before any registration happens.
   */
  private static SGEventListener nativeEventListener=new SGEventListener();
	static {
		nativeEventListener = new SGEventListener();
	}

	/**
	 * Idempotent: a second call while asleep does nothing. The lock is released before notify, so
	 * by the time the main loop wakes, another instance may already be able to take it.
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
			// Releasing here, not in the main loop, lets another instance take over without
			// waiting for the main loop's next pass.
			releaseUniquenessLock();
			// Wakes the main loop from its five-second wait so it switches to an empty URL list
			// straight away and marks every poll thread obsolete.
			SERVICE_SLEEP_LOCK.notify();
		}
	}

	/**
	 * Does not take the uniqueness lock itself; the main loop tries to grab it on its next pass
	 * and recreates poll threads only once it succeeds.
	 */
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

	/**
	 * Remembers the last URL passed to JWSystem, so the override is applied only when the chosen
	 * server changes.
	 */
	private static URL currentLatestServerURL = null;

	/**
	 * Does nothing in simulation mode. Called from recheckAllPollThreadServerVersions whenever a
	 * poll thread reports a new server version.
	 */
	private static void setLatestServerURL(URL url) throws IOException
	{
		if (SIMULATE_MULTIPLE_MACHINES)
			return;
		if (!url.equals(currentLatestServerURL))
		{
			System.out.println("[SimpleGatewayService] Overriding source launcher update URL with " + url);
			currentLatestServerURL = url;
			JWSystem.overrideSourceLauncherUpdateURL(url);
		}
	}

	/**
	 * Replaced as a whole by the main loop after each reconciliation; other threads iterate
	 * whichever list reference they read.
	 */
	private static ArrayList<PollThread> pollThreads = new ArrayList<PollThread>();

	/**
	 * One LossyClient for the whole process, set up in main with LossyClientSgListener before any
	 * poll thread starts; every transport and secure messenger passes it along.
	 */
	private static LossyClient lossyclient;
	/**
	 * The same object as main's local masterid, kept static for code without a poll thread at
	 * hand, such as MonitoringBroadcast and TellServerUpdating.
	 */
	public static SimpleGatewayID masteridStatic;

	/**
	 * A fresh random value at each process start, sent with every ID claim in
	 * verifySecureMessengerNow.
	 */
	public static long sgTransientId;

	/**
	 * Each thread starts immediately; the caller keeps the returned reference in the next
	 * pollThreads list.
	 */
	private static PollThread poll(String addr, SimpleGatewayID masterID)
	{
		PollThread pt = new PollThread(addr, masterID);
		pt.start();
		return pt;
	}

	/**
	 * broadcast is passed to monitoring.setOn as the listener that receives messages to forward on
	 * to servers.
	 */
	private static SimpleGatewayMonitoring monitoring = new SimpleGatewayMonitoring();
	private static MonitoringBroadcast broadcast = new MonitoringBroadcast();

	private static FileLockUtil.LockResult currentServiceLock = null;

	/**
	 * Response codes that mark a poll response as not coming from the gateway's server; for these,
	 * PollThread.run skips new-socket tracking so errors from something in between do not count
	 * towards the connection-failure thresholds. A 502, for example, is logged and skipped.
	 */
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

	/**
	 * Created on first use by getAlertRegistry; alertRegs maps each server string to its registry
	 * and is only touched under alertRegs_LOCK.
	 */
	private static File alertsDir;
	private static Object alertRegs_LOCK = new Object();
	private static HashMap<String, AlertRegistry> alertRegs = new HashMap<String, AlertRegistry>();

	/**
	 * Serves one connection accepted on the localhost control socket: it reads a single string of
	 * at most 10000 bytes and acts on Shutdown or CAD, ignoring case; any other string just closes
	 * the socket without a reply.
	 */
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
				// Local addresses fall through to reading the command; anything else is closed
				// unanswered.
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

				// OK is written and flushed before shutting down, so the requester gets its answer
				// even though the process then exits.
				if (s.equalsIgnoreCase("SimpleGatewayService:Shutdown"))
				{
					System.out.println("[SimpleGatewayService] Shutdown request received.");

					StreamUtils.writeStringISO88591(out, "SimpleGatewayService:OK");
					out.flush();

					try
					{
						// Monitoring is switched off on a helper thread with a five-second cap, so
						// a hang here cannot stop the shutdown.
						runRunnableAndWaitFor(new MonitoringKiller(), 5000);
					} catch (Throwable t)
					{
						// ignore. On shutdown request we will still die,
						// we just don't want to wait around for hangs
						t.printStackTrace();
					}

					try
					{
						// The finally block exits the process even if notifying the poll threads
						// throws; the three-second sleep gives in-flight notifications time before
						// System.exit ends every thread.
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
					// REAL_STDOUT is the stream System.out referred to before
					// FixedByteBuffer.injectIntoStdout ran in main, so the marker line reaches
					// that original stream rather than the injected one.
					CadPolicyAllower.tryForceAllowSAS();
					REAL_STDOUT.println("\nSG_SERVICE_DO_CAD_NOW");
					REAL_STDOUT.flush();

					StreamUtils.writeStringISO88591(out, "SimpleGatewayService:OK");
					out.flush();
					Thread.sleep(3000);
				}

				ssock.close();
			} catch (OutOfMemoryError x)
			{
				// Running out of memory ends the process after a short pause instead of leaving a
				// half-working service.
				try {
					Thread.sleep(3000);
				} catch (Throwable t)
				{
					// ignore, just exiting
				}
				System.exit(0);
			} catch (Exception x)
			{
				// On any other failure the socket is closed and this connection's thread ends; the
				// ExitThread keeps accepting.
				x.printStackTrace();
				try { ssock.close(); } catch (Exception y) { }
			}
		}
	};

	/**
	 * Loopback and wildcard addresses count as local; any other address counts only if one of this
	 * machine's network interfaces carries it, and a failed interface lookup or a null address
	 * counts as remote.
	 */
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
	 * Waits at most maxWaitTime ms and then returns whether or not the runnable finished; a hung
	 * runnable keeps running on its own thread until the process exits.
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

	/**
	 * Only sends the shutdown notification to each server; the threads themselves stop when the
	 * process exits.
	 */
	static class PollThreadKiller implements Runnable
	{
		public void run() {
			System.out.println("[Shutdown] Shutting down pollthreads...");
			for (PollThread pt : pollThreads)
				pt.sendShutdownNotify();
		}
	};

	/**
	 * Any exception from switching monitoring off is logged, so the shutdown sequence continues
	 * either way.
	 */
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

	/**
	 * Accepts control connections forever, one ExitRequestThread per connection. An out-of-memory
	 * error exits the process; any other exception ends this loop, after which no more control
	 * connections are accepted.
	 */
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

	/**
	 * nextCheckDue is recalculated by recalculateNextCheckDue; UPDATE_OVER is 48 hours in
	 * milliseconds, 172,800,000, which still fits the int cast used for Random.nextInt.
	 */
	static long nextCheckDue = 0;

	static long ONE_HOUR = 60 * 60 * 1000;

	static long UPDATE_OVER = ONE_HOUR * 48;

	/**
	 * Schedules the next check between one and forty-nine hours ahead: now plus one hour plus a
	 * random share of 48 hours, so a random draw of 10 hours gives now plus 11 hours.
	 */
	private static void recalculateNextCheckDue()
	{
		nextCheckDue = System.currentTimeMillis() + ONE_HOUR + (new Random(System.currentTimeMillis())).nextInt((int) UPDATE_OVER);
	}

	/**
	 * Captured in main before stdout is replaced, and used by ExitRequestThread for the CAD
	 * marker.
	 */
	public static PrintStream REAL_STDOUT = null;

	/**
	 * Maps the working directory's path hash into 0 to 4999, so installs in different folders tend
	 * to get different control ports while one install keeps the same ones. A hash of 123456789
	 * gives 1789, making main try ports 7442 and then 58352.
	 */
	private static int modCurrentDirToValue5000()
	{
		String path = new File(".").getAbsolutePath();
		return Math.abs(path.hashCode()) % 5000;
	}

	/**
	 * Set by the -exitOnZeroSessions argument. The wait defaults to 120000 ms (two minutes), and a
	 * second argument replaces it with that many seconds.
	 */
	private static boolean TRACK_SESSIONS_AND_EXIT_ON_ZERO = false;
	private static long TRACK_SESSIONS_AND_EXIT_MIN_ZERO_TIME = 1 * 60 * 2 * 1000;

	/**
	 * Held for the whole life of the process once main has obtained it; the bound control port is
	 * written into the file it protects.
	 */
	private static FileLockUtil.LockResult lockForSGPort;
	private static LivenessUpdater livenessUpdater;

	// Touches the liveness file every 10 seconds
	static class LivenessUpdater extends Thread
	{
		/**
		 * The thread starts itself from the constructor, so creating the object is enough; main
		 * does that on Windows only.
		 */
		public LivenessUpdater()
		{
			start();
		}

		/**
		 * Failures are swallowed and the loop never ends, so one bad update does not stop later
		 * ones.
		 */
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
		 * Matches on the lower-cased file name only: names containing pack200, and the two service
		 * executables, are left out of the firewall rules.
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

	/**
	 * Skipped in testing and on other systems. Registers executables from the shared folder, its
	 * parent and the JRE bin folder under three rule name prefixes, passing true for the shared
	 * folder only; any failure is logged and startup continues.
	 */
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

	/**
	 * Test-only polling gate: test_POLLING lets poll loops proceed, test_POLLING_CYCLE turns on
	 * the on/off schedule, and test_BEGIN is the monitor waiters sleep on.
	 */
	static boolean test_POLLING = false;
	static boolean test_POLLING_CYCLE = false;
	static Object test_BEGIN = new Object();

	/**
	 * Minute within the hour from epoch milliseconds, so 0 to 59 in UTC. The cycling rule in
	 * checkTestPollWait reads it modulo 10.
	 */
	static int getMinuteOfHour()
	{
		long minOfHour = System.currentTimeMillis() / 60000;
		minOfHour = minOfHour % 60;
		return (int) minOfHour;
	}

	// When testing, blocks while the polling cycle is in its off phase and until polling has been started
	static void checkTestPollWait()
	{
		// Outside testing this returns at once and normal polling never blocks here.
		if (!Testing.amTesting())
			return;
		if (test_POLLING_CYCLE)
		{
			// While cycling, polling runs only in minutes 0 to 3 of each ten-minute block. At
			// minute 27, 27 % 10 is 7, which is greater than 3, so the thread sleeps in 30-second
			// steps until minute 30; at minute 31 it carries on.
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
		// The flag is checked again inside the lock before waiting; testStartPolling sets the flag
		// before taking the lock to notify, so a start arriving between the outer check and the
		// wait is not missed.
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

	/**
	 * Reads commands from channel 0 of the test IPC link and applies them; every command, known or
	 * not, gets a COM_OK reply.
	 */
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
					// Reads one UTF-8 string of at most 10000 bytes; a broken IPC link surfaces as
					// an exception in this block.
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
					DataUtils.writeStringUTF8(out, "COM_OK");
					out.flush();
				} catch (Exception x)
				{
					// Any failure here exits the process, so a test run whose controller has gone
					// away does not linger.
					x.printStackTrace();
					System.exit(0);
				}
			}
		}
	}

   /**
    * Created only when main sees -exitOnZeroSessions; it ends the process once no session has held
    * the tracker lock for long enough.
    */
   static SessionsTracker sessionsTracker;

   /**
    * The order matters: test hooks and flags first, then stdout capture, logging and JVM
    * networking settings, then the port lock and control socket, the lossy client, master ID and
    * config, and finally the endless reconciliation loop. Any error escaping the try records
    * process result 2 and exits with status 1.
    */
   public static void main(String[] args) throws Exception
   {

      if (args.length > 0 && args[0].equals("-exitOnZeroSessions"))
      {
         TRACK_SESSIONS_AND_EXIT_ON_ZERO = true;
         try
         {
            // A missing or non-numeric second argument is ignored, leaving the two-minute default.
            TRACK_SESSIONS_AND_EXIT_MIN_ZERO_TIME = Long.parseLong(args[1]) * 1000;
         }
         catch (Throwable t)
         {

         }

         // Started before anything else so the countdown runs from process start, even if no
         // session ever takes the lock.
         sessionsTracker = new SessionsTracker();
         sessionsTracker.start();
      }

      // VappCheckThread is skipped in testing, where the launch properties differ from a real
      // install.
      if (!Testing.amTesting())
      {
         new VappCheckThread().start();
      }

      if (Testing.amTesting())
      {
         // Tests run against a fake shared folder named after the test machine, so they never
         // touch a real install's config, alerts or secure messengers.
         JWTesting.createFakeAllAppVersionsSharedFolder(JWLaunchProperties.getProperty("INFO_SG_NAME"));
         System.out.println("[RA Testing] using fake config folder " + JWSystem.getAllAppVersionsSharedFolder());
         System.out.println("[RA Testing] setting up IPC");
         JWSockIPC ipc = JWSockIPC.connectChild();
         ipc.setupMultipleChannels();
         System.out.println("[RA Testing] IPC ok starting command handler");
         new TestCommandThread(ipc).start();
      }

      // With INFO_SG_DEFER or INFO_SG_BEGIN_POLLING set, polling may start straight away;
      // otherwise main blocks in checkTestPollWait until COM_RA_START arrives over IPC.
      if (Testing.amTesting())
      {
         if (JWLaunchProperties.getPropertyPossiblyNull("INFO_SG_POLLING_CYCLE") != null)
         {
            System.out.println("[RA Testing] Will cycle polling on and off");
            test_POLLING_CYCLE = true;
         }
         if (JWLaunchProperties.getPropertyPossiblyNull("INFO_SG_DEFER") != null)
         {
            System.out.println("[RA Testing] Control deferred, will poll automatically");
            test_POLLING = true;
         }
         else
         {
            if (JWLaunchProperties.getPropertyPossiblyNull("INFO_SG_BEGIN_POLLING") != null)
            {
               System.out.println("[RA Testing] Polling automatically");
               test_POLLING = true;
            }
            else
            {
               System.out.println("[RA Testing] Will wait until asked to poll");
               checkTestPollWait();
            }
         }
      }

      // Only ever printed by the BindException handler below.
      String SGPORT = "Not set";
      System.setProperty("apple.awt.UIElement", "true");
      // Saved before FixedByteBuffer.injectIntoStdout runs, so later writes through REAL_STDOUT
      // bypass that replacement.
      REAL_STDOUT = System.out;

      recalculateNextCheckDue();

      // Decides whether the dock icon and application name are set; both steps swallow any error.
      final boolean SHOW_NO_UI = JWLaunchProperties.getProperty("show_no_ui").equals("true");

      if (!SHOW_NO_UI)
      {
         try
         {
            ImageIcon image = ImageLoader.getImageIcon("images/logos/logo/SH_Green_256x256.png");
            OSXAdapter.setDockIcon(image.getImage());
         }
         catch (Throwable t)
         {
         }
         try
         {
            JWMacOS.setMyOSXAppName(BuildConstants.BUNDLE_SG_SERVICE + " Service");
         }
         catch (Throwable t)
         {
         }
      }

      try
      {
         // Deletes log files larger than 2 × 1024000 × (initial + circular MB) bytes; if those two
         // sizes summed to 10, the limit would be 20,480,000 bytes.
         LogFolderCleaner.cleanLogFilesLargerThan(JWSystem.getMyLogFile().getParentFile(), 1024000 * 2L * (StdLogging.DEF_INITIAL_MB + StdLogging.DEF_CIRCULAR_MB));
      }
      catch (Throwable t)
      {
      }

      try
      {
         FixedByteBuffer.injectIntoStdout();
      }
      catch (Throwable t)
      {
         t.printStackTrace();
      }

      try
      {
         CentralDebugging.loadDebugSettings("SimpleGatewayService", false);
      }
      catch (Throwable t)
      {
      }

      HiccupThread.startup();

      try
      {
         // Logs the DNS cache settings as they were before the overrides set further down.
         System.out.println("[SimpleGatewayService] TTL = " + java.security.Security.getProperty("networkaddress.cache.ttl"));
         System.out.println("[SimpleGatewayService] Negative TTL = " + java.security.Security.getProperty("networkaddress.cache.negative.ttl"));
      }
      catch (Throwable t)
      {

      }

      try
      {
         System.out.println("[SimpleGatewayService] SH Version: " + Version.getSsuiteFullBuildVersion());
      }
      catch (Throwable t)
      {

      }

      try
      {
         // Reads JDK-internal fields to log the cache values the resolver actually uses; any
         // failure, such as the class being absent or inaccessible, is ignored.
         Class clazz = Class.forName("sun.net.InetAddressCachePolicy");
         Field f = clazz.getDeclaredField("cachePolicy");
         f.setAccessible(true);
         System.out.println("[SimpleGatewayService] Verified TTL = " + f.getInt(null));
         Field n = clazz.getDeclaredField("negativeCachePolicy");
         n.setAccessible(true);
         System.out.println("[SimpleGatewayService] Verified Negative TTL = " + n.getInt(null));

      }
      catch (Throwable t)
      {

      }

      try
      {
         System.out.println("Trying to enable service recovery (on windows only)");
         // Asks the OS service manager to restart the service after a failure; errors are only
         // logged.
         JWService.setServiceRestartOnFailure(JWService.getDefaultServiceName(), true, false);
      }
      catch (Throwable t)
      {
         t.printStackTrace();
      }

      // Positive DNS answers are cached for 30 seconds and failures for 10, in line with the
      // 30-second re-resolution that poll threads perform.
      java.security.Security.setProperty("networkaddress.cache.ttl", "30");
      java.security.Security.setProperty("networkaddress.cache.negative.ttl", "10");

      // Connect and read timeouts of 35 seconds become the default for URL connections;
      // PollThread.run also sets the same values on each connection.
      System.setProperty("sun.net.client.defaultConnectTimeout", "35000");
      System.setProperty("sun.net.client.defaultReadTimeout", "35000");
      // Keep-alive with at most two connections per destination lets HTTP polls reuse a socket,
      // which HttpClientSocketTracker in PollThread.run watches for.
      System.setProperty("http.agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-GB; rv:1.8.1.16) Gecko/20080702 Firefox/2.0.0.16");
      System.setProperty("http.keepAlive", "true");
      System.setProperty("http.maxConnections", "2");

      // Native libraries are loaded before NativeEventUtil is asked to register the listener.
      loadNativeLibraries();
      registerNativeEventListener();

      // Writes version.txt into the working directory; failures are ignored.
      writeVersionTxtFile();

      SecureMessenger.compressAllSends(true);
      // Drawn once per process from a secure random source and appended to each ID claim.
      sgTransientId = BCUtil.getSecureRandom().nextLong();

      try
      {
         // Tests and simulation skip the port lock and control socket, so no ExitThread listens in
         // those modes.
         if (!JWTesting.amTesting() && !SIMULATE_MULTIPLE_MACHINES)
         {
            File sgportFile = SGPortUtil.getSGPortFile(true);

            System.out.println("[SimpleGatewayService] Got port file " + sgportFile + " (exists=" + sgportFile.exists() + ")");

            // Retries for up to 60 seconds; a null result throws, which lands in the outer catch,
            // records result 2 and exits with status 1.
            lockForSGPort = SGPortUtil.getLockForSGPortOrTimeout(sgportFile, 60000);

            if (lockForSGPort == null)
            {
               System.out.println("************************************************************************************");
               System.out.println("* [Error] The service was unable to lock the lock file. After trying for 60 seconds it is giving up.");
               System.out.println("************************************************************************************");
               throw new IOException("Service was unable to lock lock file for " + sgportFile.getAbsolutePath());
            }

            System.out.println("[SimpleGatewayService] Got lock file " + lockForSGPort.lockFile.getAbsolutePath() + " (exists=" + lockForSGPort.lockFile.exists() + ")");

            // try two ports offset by the current directory, otherwise
            // use a random free port
            ServerSocket ssock = null;

            // Tries the directory-derived port, then a second range offset by the same value, and
            // only then lets the OS pick a free port. Each socket is bound to localhost only, so
            // only local processes can connect.
            try
            {
               if (ssock == null)
               {
                  ssock = new ServerSocket(5653 + modCurrentDirToValue5000(), 0, InetAddress.getByName("localhost"));
               }
            }
            catch (Exception x)
            {
            }

            try
            {
               if (ssock == null)
               {
                  ssock = new ServerSocket(56563 + modCurrentDirToValue5000(), 0, InetAddress.getByName("localhost"));
               }
            }
            catch (Exception x)
            {
            }

            if (ssock == null)
            {
               ssock = new ServerSocket(0, 0, InetAddress.getByName("localhost"));
            }

            // The actual bound port, which differs from the tried values when the OS picked one.
            int port = ssock.getLocalPort();

            System.out.println("[SimpleGatewayService] SG Port file writing  (file access). Bound to port " + port);

            // The port is written only after the port-file lock is held, as plain UTF-8 digits.
            FileOutputStream fout = new FileOutputStream(sgportFile);
            fout.write(("" + port).getBytes("UTF8"));
            fout.flush();
            fout.close();

            // Makes the working directory readable for all users on macOS only, unless disabled
            // for debugging.
            if (!DEBUG_NO_CHMOD)
               ChModUtil.chmodReadForAllMacOnly(new File("."));

            new ExitThread(ssock).start();
         }

         // Initialised before any poll thread exists, since PollThread creates its transports and
         // messengers from this client.
         lossyclient = new LossyClient();
         lossyclient.init(new LossyClientSgListener(), BCUtil.getSecureRandom());

         // Loads the stored master ID or creates a new one; isNew is consulted below to decide
         // whether stored secure messengers are still usable.
         SimpleGatewayID masterid = SimpleGatewayID.loadOrCreate(SIMULATE_MULTIPLE_MACHINES);

         masteridStatic = masterid;

         if (OS.isWindows())
         {
            // The liveness file is touched every ten seconds only on Windows.
            livenessUpdater = new LivenessUpdater();
         }

         File configFile = SimpleGatewayConfig.getConfigLocation();

         System.out.println("[SimpleGatewayService] Loading config from " + configFile);

         // reloadConfig also updates the monitoring app and asks poll threads to resend basic
         // info; at this point there are none, so that part does nothing.
         try
         {
            reloadConfig();
         }
         catch (Exception x)
         {
            // A missing or unreadable config is replaced by a new one with monitoring, recovery
            // and scripting all allowed, which is saved straight away.
            System.out.println("[SimpleGatewayService] No config file found (serviceconfig.xml), creating empty config");
            config = new SimpleGatewayConfig();
            config.subsituteMacros();
            config.allowMonitoring = true;
            config.allowRecovery = true;
            config.allowScripting = true;
            resaveConfig();
         }

         String deferTestControlHost = null;

         if (Testing.amTesting())
         {
            System.out.println("[RA Testing] Creating fake config");

            String serverURL = JWLaunchProperties.getProperty("INFO_SG_URL");
            String myname = JWLaunchProperties.getProperty("INFO_SG_NAME");
            String mygroup = JWLaunchProperties.getProperty("INFO_SG_GROUP");
            deferTestControlHost = JWLaunchProperties.getPropertyPossiblyNull("INFO_SG_DEFER");

            System.out.println("[RA Testing] Will run against " + serverURL);
            System.out.println("[RA Testing] Will be named " + myname + " inside " + mygroup);

            // Tests point the service at the URL and name from the launch properties, overriding
            // whatever the config held, and save them.
            config.setURLs(new String[] { serverURL });
            config.setName(mygroup + myname);

            System.out.println("[RA Testing] using fake config folder " + JWSystem.getAllAppVersionsSharedFolder());

            resaveConfig();
         }

         System.out.println("[SimpleGatewayService] Setting proxy from config file");

         // Applies the config's proxy settings to Java's URL handling before any poll thread
         // connects.
         SimpleGatewayConfig.setJavaUrlProxyFromConfig(config);

         if (!DEBUG_NO_CHMOD)
            ChModUtil.chmodReadForAllMacOnly(new File("."));

         // The config file is made fully open on macOS only.
         if (!DEBUG_NO_CHMOD)
            ChModUtil.chmodFreeForAllMacOnly(configFile);

         if (CentralDebugging.DDEBUG_ON)
            DDLog.setProcess("Remote Access Service");

         if (CentralDebugging.DDEBUG_ON)
            DDLog.aliasMaster(config.getName(), masterid.getID());

         if (CentralDebugging.DDEBUG_ON)
            DDLog.alias(config.getName(), "" + masterid.id);

         if (CentralDebugging.DDEBUG_ON)
            DDLog.alias(config.getName(), config);

         if (CentralDebugging.DDEBUG_ON)
            DDLog.log(config, "Loading all Secure Messengers");

         System.out.println("[SimpleGatewayService] Picking up Secure Messengers DB");
         // Secure messengers are persisted under secmsg in the shared folder.
         SecureMessengerDB.setDatabaseFolder(new File(JWSystem.getAllAppVersionsSharedFolder(), "secmsg"), null, 1000);

         // A newly created master ID cannot use messengers negotiated before it existed, so all
         // stored ones are cleared and each server will negotiate afresh.
         if (masterid.isNew())
         {
            System.out.println("[SimpleGatewayService] New ID, removing all SecMsgs");
            if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
               DDLog.log(config, "Master ID is new, removing all Secure Messengers");
            SecureMessengerDB.clearAllSecureMessengers();
         }

         if (TRACK_SESSIONS_AND_EXIT_ON_ZERO)
         {
            System.out.println("[SimpleGatewayService] Will exit on zero sessions (after " + TRACK_SESSIONS_AND_EXIT_MIN_ZERO_TIME + "ms)");
         }
         
         System.out.println("[SimpleGatewayService] Writing success");

         if (!SIMULATE_MULTIPLE_MACHINES)
         {
            try
            {
               // Reports launch success as result 1; the catch blocks below report failure as
               // result 2.
               JWLogging.writeProcessResult(1);
            }
            catch (Throwable t)
            {
            }
         }
         if (OS.isWindows())
         {
            // Firewall rules are added only after startup has gone this far.
            addToWindowsFirewall();
         }
         if (deferTestControlHost != null)
         {
            // When deferred to a test controller, its commands are served by SGTestInstance over
            // the test control port.
            JWTestControl.shareJWT(new SGTestInstance(), deferTestControlHost, TestUtils.TESTCONTROL_PORT);

            JWTesting.reportSuccess("Remote Access Service Launch");
         }

         // Starts true so the first pass always builds the poll threads.
         boolean checkPolling = true;

         // Each pass runs under config_LOCK, so handlers that edit the config wait until
         // reconciliation is done; the wait at the end of the pass is outside that lock and can be
         // cut short by any notify on SERVICE_SLEEP_LOCK.
         while (true)
         {
            synchronized (config_LOCK)
            {
               // reloadConfigIfRequired comes first in the OR so it runs on every pass; with the
               // operands reversed, short-circuiting would skip the reload whenever checkPolling
               // was already true.
               checkPolling = reloadConfigIfRequired(configFile) || checkPolling;

               // While awake, nothing else in the pass runs until this process holds the
               // uniqueness lock, including the stuck-thread check below.
               if (!perUserServiceIsAsleep && !tryGrabUniquenessLock())
               {
                  synchronized (SERVICE_SLEEP_LOCK)
                  {
                     SERVICE_SLEEP_LOCK.wait(5000);
                  }
                  continue;
               }

               // Rebuilds the poll threads when the config changed or the service slept or woke.
               if (checkPolling || sleepStatusChanged)
               {
                  System.out.println("[SimpleGatewayService] Checking polling status");

                  sleepStatusChanged = false;

                  HashMap<String, String> requiredURLsMap = new HashMap<String, String>();

                  String[] urls;
                  // A sleeping service requires no URLs, so every existing thread is marked
                  // obsolete.
                  if (perUserServiceIsAsleep)
                  {
                     urls = new String[0];
                  }
                  else
                  {
                     urls = config.getSafeURLs();
                  }

                  // Using a map removes duplicate URLs, so a URL listed twice still gets one
                  // thread.
                  for (int i = 0; i < urls.length; i++)
                  {
                     requiredURLsMap.put(urls[i], urls[i]);
                     System.out.println("[SimpleGatewayService] Required URL: " + urls[i]);
                  }

                  ArrayList<PollThread> newthreads = new ArrayList<PollThread>();

                  // Keeps threads whose URL is still required and flags the rest; for example,
                  // threads for [A, B] with a new list [B, C] retire A, keep B and start C.
                  // Flagged threads are not interrupted: each finishes its current cycle and then
                  // leaves its loop.
                  for (PollThread pt : pollThreads)
                  {
                     if (!requiredURLsMap.containsKey(pt.udpOrHttpServerURL))
                     {
                        System.out.println("[SimpleGatewayService] Thread for URL " + pt.udpOrHttpServerURL + " no longer required");
                        pt.iAmObsolete = true;
                     }
                     else
                     {
                        System.out.println("[SimpleGatewayService] Thread for URL " + pt.udpOrHttpServerURL + " still required");
                        requiredURLsMap.remove(pt.udpOrHttpServerURL);
                        newthreads.add(pt);
                     }
                  }

                  // Whatever is left in the map has no thread yet, so a new one is started for
                  // each.
                  for (String uncateredForURL : requiredURLsMap.keySet())
                  {
                     System.out.println("[SimpleGatewayService] Thread for URL " + uncateredForURL + " now required");
                     newthreads.add(poll(uncateredForURL, masterid));
                  }

                  // Other threads see the new list from here on; flagged threads are no longer in
                  // it, so broadcasts and notifications stop reaching them.
                  pollThreads = newthreads;

                  // The threads kept may already know their server version, so the launcher update
                  // URL is re-chosen across the new set.
                  recheckAllPollThreadServerVersions();

                  System.out.println("[SimpleGatewayService] Loading monitoring state");
                  // Reloads the saved monitoring flag and applies it, on each rebuild.
                  loadMonitoringState();

                  checkPolling = false;
               }

               // A thread whose lastExecutedPoll is more than seven minutes old is treated as
               // stuck.
               long stuckMins = 7;
               long stuckPoller = System.currentTimeMillis() - stuckMins * 60000L;

               for (PollThread pt : pollThreads)
               {
                  if (pt.lastExecutedPoll < stuckPoller)
                  {
                     System.out.println("[SimpleGatewayService] Poll thread for " + pt.serverAddress + " appears to be stuck (done nothing for " + stuckMins + " mins), will try to wake up");
                     // The timestamp is reset before interrupting, so the same thread is not
                     // interrupted again on every five-second pass; a thread last active eight
                     // minutes ago is interrupted once and then given another seven minutes.
                     pt.lastExecutedPoll = System.currentTimeMillis(); // reset
                     // Interrupting breaks a thread out of its sleeps and waits; PollThread.run
                     // swallows the resulting exception and carries on. Tests skip this.
                     if (!Testing.amTesting())
                        pt.interrupt();
                  }
               }
            }

            // Sleeps five seconds unless a config push, sleep or wake, or resendBasicInfo caller
            // notifies earlier.
            synchronized (SERVICE_SLEEP_LOCK)
            {
               SERVICE_SLEEP_LOCK.wait(5000);
            }
         }

      }
      catch (BindException t)
      {
         // Only the port-0 bind can throw this here, since failures on the two preferred ports are
         // caught and skipped.
         JWLogging.appendProcessTrace(t);
         JWLogging.writeProcessResult(2);
         System.out.println("An instance of the SimpleGateway Service is already running (" + SGPORT + ")");
         System.out.println("Exit in 5 seconds...");
         Thread.sleep(5000);
         System.exit(1);

      }
      catch (Throwable t)
      {
         // Any other startup or loop failure records result 2 and exits after five seconds.
         JWLogging.appendProcessTrace(t);
         JWLogging.writeProcessResult(2);

         t.printStackTrace();
         Thread.sleep(5000);
         System.exit(1);
      }
   }

   /**
    * Compares the file's modification time with the time stored in the loaded config and reloads
    * only when they differ; returns true so the caller rebuilds poll threads.
    */
   private static boolean reloadConfigIfRequired(File configFile)
   {
      if (configFile.lastModified() != config.getLastModified())
      {
         try
         {
            System.out.println("[SimpleGatewayService] Re-reading config file");

            reloadConfig();

            if (CentralDebugging.DDEBUG_ON)
               DDLog.alias(config.getName(), config);

            if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
               DDLog.log(config, "Config reloaded");

            SimpleGatewayConfig.setJavaUrlProxyFromConfig(config);

            return true;
         }
         catch (Exception x)
         {
            // A failed read, perhaps caught mid-save, is retried on a later pass; the 15-second
            // sleep spaces out those attempts and false tells the caller nothing changed.
            x.printStackTrace();
            // don't crash, just wait 15 seconds then re-read it (as we might
            // have been caught while resaving)
            try
            {
               Thread.sleep(15000);
               return false;
            }
            catch (InterruptedException e)
            {
               e.printStackTrace();
               return false;
            }
         }
      }

      return false;
   }

   /**
    * config_LOCK is re-entrant, so callers already holding it, such as reloadConfig, can save
    * through here.
    */
   private static void resaveConfig()
         throws Exception
   {
      synchronized (config_LOCK)
      {
         System.out.println("[SimpleGatewayService] Saving config.");
         File configFile = SimpleGatewayConfig.getConfigLocation();
         config.save(configFile, true);
      }
   }

   /**
    * Flags every current poll thread to send monitoring settings and basic info with its next
    * accepted claim, then wakes it so that claim comes sooner. A failure for one thread does not
    * stop the others.
    */
   private static void resendBasicInfo()
   {
      try
      {
         String configName = getNameFromConfigWithLock();

         for (int i = 0; i < pollThreads.size(); i++)
         {
            try
            {
               PollThread pt = pollThreads.get(i);

               // The name is read once before the loop and only passed along; with sendNowToo
               // false nothing is sent immediately.
               pt.sendMonitoringSettingsOnNextValidate();
               pt.sendBasicInfoOnNextValidate(false, configName);

               // Only an HTTP thread waits on PING_SLEEP_LOCK; a UDP thread's wait uses the same
               // lock and is also cut short.
               pt.wakeUpAndPingNow();
            }
            catch (Exception x)
            {
               x.printStackTrace();
            }
         }
      }
      catch (Exception x)
      {
         x.printStackTrace();
      }
   }

   /**
    * Wakes the main loop so reloadConfigIfRequired runs now instead of after up to five seconds;
    * it reloads only if the file's modification time changed.
    */
   private static void promptConfigReload()
   {
      synchronized (SERVICE_SLEEP_LOCK)
      {
         SERVICE_SLEEP_LOCK.notify();
      }
   }
  
  /**
   * Builds a new config object from disk under the lock, saving it back if macros were resolved;
   * the monitoring update and basic-info resend run after the lock is released.
   */
  private static void reloadConfig() throws Exception
  {
      synchronized(config_LOCK)
      {
          System.out.println("[SimpleGatewayService] Reloading config.");
          
          File configFile=SimpleGatewayConfig.getConfigLocation();          
          // Throws if the file is missing or unreadable; main relies on that to create a default
          // config.
          config=new SimpleGatewayConfig(configFile);
          if (config.subsituteMacros())
          {
              System.out.println("[SimpleGatewayService] Macros resolved. Resaving.");
              resaveConfig();
          }
      }
      // The monitoring app follows the new config's name and the current monitoring state.
      updateMonitoringAppStatus();
      resendBasicInfo();
  }
  
  /**
   * Failure is logged and startup carries on without native support.
   */
  private static void loadNativeLibraries()
  {
      try
      {
          NativeLibraryLoader.loadLibrary(JWSystem.getAppFolder());
      } catch (Throwable t)
      {
          System.out.println("[SimpleGatewayService] Unable to load native libraries.");
          t.printStackTrace();
      }
  }
  
  /**
   * Scans all poll threads that have reported a version; whenever
   * VersionUtil.isLaterThan(candidate, thread version) holds, that thread's version and server
   * become the candidate. The chosen server's address is turned into a launcher update URL. No
   * reported versions means no change.
   */
  private static void recheckAllPollThreadServerVersions() 
  {
      String max=null;
      String address=null;
      
      for (int i=0;i<pollThreads.size();i++)
      {
          PollThread thread=pollThreads.get(i);
          if (thread==null) continue;
          
          if (thread.serverVersion!=null && (max==null || VersionUtil.isLaterThan(max, thread.serverVersion)))
          {
              max=thread.serverVersion;
              address=thread.getServerURL();
          }
      }
      
      // Nothing is overridden until at least one server has reported its version.
      if (max==null || address==null) return;
      
      try
      {
          // Errors building or applying the URL are logged; the previous override stays in force.
          setLatestServerURL(SimpleGatewayServiceConfigure.getUpdateUrlFromShUrl(address));
      } catch (Throwable t)
      {
          t.printStackTrace();
      }
  }
  
  /**
   * Writes the version string using the platform's default charset; any failure is ignored.
   */
  private static void writeVersionTxtFile() 
  {
      try
      {
          System.out.println("[SimpleGatewayService] Version file saving (file access)");
          FileOutputStream fout=new FileOutputStream("version.txt");
          fout.write(VersionUtil.getVersion().getBytes());
          fout.close();
          System.out.println("[SimpleGatewayService] SimpleGateway Service v"+VersionUtil.getVersion());
      } catch (Throwable e)
      { }
  }

  /**
   * Only macOS and Windows get the listener; on other systems session and power events are not
   * handled.
   */
  private static void registerNativeEventListener() 
  {
      try
      {
          if (OS.isMacOS() || OS.isWindows()) NativeEventUtil.getInstance().addEventListener(nativeEventListener);
      } catch (Throwable t)
      {
          System.out.println("[SimpleGatewayService] Unable to register native listener.");
          t.printStackTrace();
      }
  }

  /**
   * A daemon thread, so it never keeps the process alive.
   */
  static class VappCheckThread extends Thread
  {
      public VappCheckThread()
      {
          setDaemon(true);
          setName("VappCheckThread");
      }
      
      /**
       * Checks every 30 seconds, and only while the testing token file exists in the shared
       * folder. On a mismatch it reports once and the thread ends, so later changes are not
       * reported again.
       */
      public void run()
      {
          for (;;)
          {
              File shared=JWSystem.getAllAppVersionsSharedFolder();
              File testing=new File(shared,"sh_testing_token");
              if (testing.exists())
              {
                  System.out.println("[SimpleGatewayService] Checking virtual app is correct...");
                  
                  String tmp=JWLaunchProperties.getProperty("gu_virt_app");
                  if (!tmp.equals("Remote Access Service")) 
                  {
                      System.out.println("***WARNING RA SERVICE VAPP CHANGED: "+JWLaunchProperties.getAsString());
                      
                      ShNotificationUtil util=new ShNotificationUtil("SG Service");
                      try
                      {
                          util.reportDefined("RA Service Vapp Changed","RA Service vapp changed to "+tmp);
                      } catch (Exception x)
                      {x.printStackTrace();}
                      
                      return;
                  }
              }
              
              try
              {
                  Thread.sleep(30000L);
              } catch (Exception e)
              { }
          }
      }
  }
  
  /**
   * Guards SessionsTracker's read of the lock file and the decision to exit.
   */
  static Object sessionTracking_LOCK=new Object();
  
  /**
   * Keeps pushing exitAt forward while the session tracker lock file is held; once it has been
   * free past exitAt, the OS service is removed and the process exits. With the two-minute
   * default, checks ten seconds apart exit about 130 seconds after the last check that found the
   * file locked.
   */
  static class SessionsTracker extends Thread
  {
      /**
       * Counts from construction, so a session that never takes the lock still leads to exit after
       * the minimum time.
       */
      long exitAt=System.currentTimeMillis()+TRACK_SESSIONS_AND_EXIT_MIN_ZERO_TIME;
      
      public void run()
      {
          for (;;)
          {
              try
              {
                  Thread.sleep(10000L);
              } catch (Exception e)
              { }
              
              synchronized(sessionTracking_LOCK)
              {
                  if (FileLockUtil.isFileCurrentlyLocked(AutomaticCustomer.getSessionTrackerLockFile()))
                  {
                      exitAt=System.currentTimeMillis()+TRACK_SESSIONS_AND_EXIT_MIN_ZERO_TIME;
                  } else
                  {
                      if (System.currentTimeMillis()>exitAt)
                      {
                          System.out.println("[SessionsTracker] Zero sessions for minimum wait period, stopping service and exiting...");
                          // The service is removed before exiting, so the OS does not start the
                          // process again.
                          removeOSService();
                          
                          try
                          {
                              Thread.sleep(3000L);
                          } catch (Exception e)
                          { }
                          
                          System.exit(0);
                      }
                  }
              }
          }
      }
      
      /**
       * Builds the start and stop launcher paths under the shared SimpleGatewayService folder and
       * asks the configure helper to remove the service; any failure is logged and the process
       * still exits.
       */
      private void removeOSService()
      {
          try
          {
              File parentDirectory=JWSystem.getAllAppVersionsSharedFolder();
              File targetDirectory=new File(parentDirectory,"SimpleGatewayService");

              File starter=JWSystem.getLauncherLocationForVirtualApp(targetDirectory,"SimpleGatewayService");
              File stopper=JWSystem.getLauncherLocationForVirtualApp(targetDirectory,"StopSimpleGatewayService");

              Properties lprops=new Properties();
              lprops.setProperty(ManageRemoteAccessService.PROPERTY_START_LAUNCHER_PATH,starter.getCanonicalPath());
              lprops.setProperty(ManageRemoteAccessService.PROPERTY_STOP_LAUNCHER_PATH,stopper.getCanonicalPath());

              SimpleGatewayServiceConfigure.initManageServiceVirtualApp(lprops, ManageRemoteAccessService.VALUE_ACTION_REMOVE,null);
          } catch (Throwable t)
          {
              System.out.println("[SessionsTracker] Unable to stop service ("+t+")");
              t.printStackTrace();
          }
      }
  }
  
  /**
   * Returns null when the shortcut folder, the start launcher or, on macOS, its parameter file is
   * missing, and on any error.
   */
  public static Properties sessionGetAccessServiceLaunchPropsOrNull(boolean useInheritedSourceLauncher) 
  {
      try
      {
          File parentDirectory=JWSystem.getAllAppVersionsSharedFolder();
          File targetDirectory=new File(parentDirectory,"SimpleGatewayService");
          
          if (!targetDirectory.exists())
          {
              System.out.println("[SimpleGatewayService] SimpleGatewayService shortcut folder does not exist yet");
              return null;
          }
          
          File starter=JWSystem.getLauncherLocationForVirtualApp(targetDirectory,"SimpleGatewayService");

          File target=starter;
          System.out.println("[SimpleGatewayService] Identifying RA start launcher as "+target);
          if (!starter.exists())
          {
              System.out.println("[SimpleGatewayService] SG shortcut does not exist yet");
              return null;
          }
          
          // On macOS the launch parameters live in a separate parameterisation file, which must
          // exist too.
          if (OS.isMacOS())
          {
              target=JWMacOS.getParameterisationFile(target);
              
              if (!target.exists())
              {
                  System.out.println("[SimpleGatewayService] SG shortcut does not exist yet");
                  return null;
              }
              System.out.println("[SimpleGatewayService] MacOS, so getting dynprops file as "+target);
          }

          JWParameteriser jwp=new JWParameteriser();
          Properties props=jwp.getParameters(target);          
          System.out.println("[SimpleGatewayService] Loaded clean RA launch props as: "+props);
          

          // launched_from_dynprops takes either this process's own value or the start launcher's
          // canonical path, depending on the flag.
          if (useInheritedSourceLauncher) props.setProperty("launched_from_dynprops",JWLaunchProperties.getProperty("launched_from_dynprops"));
          else props.setProperty("launched_from_dynprops",starter.getCanonicalPath());
          System.out.println("[SimpleGatewayService] Set launched from dynprop as "+props.getProperty("launched_from_dynprops"));
                  
          return props;
      } catch (IOException x)
      {x.printStackTrace();return null;}
      catch (Exception x)
      {x.printStackTrace();return null;}
  }
  
  /**
   * Owns the link to one server URL: it polls over UDP or HTTP depending on the URL, keeps a
   * SecureMessenger for that server, claims the master ID, and uploads changes in machine details.
   * It also receives the server's poll responses through handleMessage.
   */
  static class PollThread extends Thread implements UDPListener
  {
      /**
       * A pool per thread, so ServerBroadcast sends to one server queue separately from sends to
       * the others.
       */
      ThreadPool broadcastPool=new ThreadPool("PollBroadcast",2,3,5);
      SimpleGatewayService parent;
      SimpleGatewayID masterid;
      /**
       * Set by the main loop; run leaves its loop at the next check.
       */
      boolean iAmObsolete=false;
      private MachineInUseMonitor inUseMonitor;
      /**
       * The URL exactly as configured, udp or http(s). It keys the stored public key hash, the
       * recovery key, the alert registry and the secure messenger for this server.
       */
      private String udpOrHttpServerURL;
      /**
       * Created lazily by pingUDP and reused afterwards.
       */
      private UDPClient udpClient;
      /**
       * Non-null only for udp URLs; run uses it to pick the UDP loop over the HTTP one.
       */
      private String udpaddr;
      /**
       * The http(s) form of the URL, given a trailing slash by run.
       */
      private String serverAddress;
      /**
       * Host part of serverAddress; sent as the Host header when the request URL uses an IP
       * instead.
       */
      private String hostnameOfServerAddress;
      private boolean isHTTPS=false;
      /**
       * serverAddress with its host replaced by the resolved IP, for non-HTTPS servers only; null
       * when resolution failed or for HTTPS.
       */
      private String ipServerAddress;
      private String serverVersion=null;
      /**
       * Highest timestamp seen per message type, used by handleMessage to drop stale or repeated
       * poll responses.
       */
      HashMap<String,Long> timestamps=new HashMap<String,Long>();
    
      /**
       * Base pause between HTTP polls, reset to 5000 each pass, changed by two server response
       * types and floored at 2500 before use.
       */
      private long httpMillisSleep=5*1000L;
    
      /**
       * Set by a server response to skip the next sleep and uploads for one HTTP pass.
       */
      private boolean immediatePingNextTime=false;
      /**
       * Both flags are consumed by an accepted ID claim in verifySecureMessengerNow; the
       * constructor sets them so the first claim carries settings and basic info.
       */
      private boolean mustSendBasicInfo=false;
      private boolean mustUploadMonitoringSettings=false;
      /**
       * SafeClock time of the last monitoring settings upload; claims resend the settings when it
       * is more than two minutes old.
       */
      private long lastUploadMonitoringSettings=0;

      //values last uploaded, used to detect changes
      private String previousUsername=null;
      /**
       * Whole messages are kept and compared with equals, so the master ID fields inside them are
       * part of the comparison.
       */
      private Message previousHostname=null,previousOS=null;

      /**
       * Refreshed at several points in each poll cycle; the main loop interrupts the thread when
       * it stays older than seven minutes.
       */
      long lastExecutedPoll;
      /**
       * The transport used for secure messaging with this server, set once per thread by pingUDP
       * or the first HTTP pass.
       */
      LossyTransport serverLossyTransport;
      /**
       * Written by setup, load and verification from several threads; null until a messenger is
       * available, and upload methods skip sending while it is null.
       */
      SecureMessenger secmsg;
      
      /**
       * Last RDP session list uploaded, compared with Arrays.equals before sending again.
       */
      JWWindowsOS.RDPSessionInfo[] previousRDPSessions=null;
      
      public int totalAlerts() 
      {
          return alertsMap.size();
      }
      
      /**
       * IDs of the alerts held for this server; the secure message handler replaces the map after
       * each alert update.
       */
      private HashMap<String,String> alertsMap=new HashMap<String,String>();
    
      public boolean hasAlert(String ID)
      {return alertsMap.containsKey(ID);}

      public void sendMonitoringSettingsOnNextValidate() {
          mustUploadMonitoringSettings=true;
      }

      /**
       * The flag is what guarantees a resend, on the next accepted claim; with sendNowToo, an
       * immediate send is tried as well and its failure is only logged.
       */
      public void sendBasicInfoOnNextValidate(boolean sendNowToo,String nameFromConfig) 
      {
          mustSendBasicInfo=true;
          if (sendNowToo)
          {
              try 
              {
                  sendBasicInfo(nameFromConfig);
              } catch (Exception x)
              { x.printStackTrace(); }
          }
      }
    
      /**
       * Sends the name, build and bundle versions and the alert clock, then clears the remembered
       * username, hostname and OS so those three are uploaded again whatever their values.
       * previousRDPSessions is left alone, so RDP details go only if they changed.
       */
      private void sendBasicInfo(String nameFromConfig) {
    	  System.out.println("[SimpleGatewayService] Uploading basic info");
          // Message headers from createMessage carry the master ID and its two auth values ahead
          // of the payload.
          Message m=createMessage(1589706757,masterid); // basic info upload
          // A null name, as before config is loaded, is sent as Unknown.
          if (nameFromConfig==null) m.append("Unknown"); else m.append(nameFromConfig);
          m.append(Version.getSsuiteFullBuildVersion());
          m.append(JWSystem.getAppBundleVersion());
          // Reads the registry keyed by this thread's URL, loading it from disk on first use.
          m.append(getMyAlertRegistry().getClock().getCurrentClock());
          secmsg.secureSend(m);
          
          previousUsername=null;
          previousHostname=null;
          previousOS=null;
          
          //send all subsequent info
          sendUsernameIfChanged();
          sendNetworkIfChanged();
          sendRDPIfChanged();
          sendOSInfoIfChanged();
      }
      
      /**
       * Keyed by the configured URL, so UDP and HTTP URLs for the same host get separate
       * registries.
       */
      private AlertRegistry getMyAlertRegistry() {
          return getAlertRegistry(udpOrHttpServerURL);
      }
      /**
       * Skipped while no messenger exists; any failure is logged without its stack trace.
       */
      private void sendAlertClock(AlertRegistry areg)
      {
          try 
          {
              if (this.secmsg==null) return;
              
              long curClock = areg.getClock().getCurrentClock();
              Message m=createMessage(1589706778,masterid); // alert clock upload
              m.append(curClock); 
              System.out.println("[Alerts] Sending alert clock "+curClock);
              secmsg.secureSend(m);
          } catch (Throwable t)
          { System.out.println("[SimpleGatewayService] Unable to send alert clock: "+t.getMessage()+" ("+t.getClass()+")"); }
      }
      
      /**
       * The full message is built first and compared with the previous one, so any change in the
       * appended OS details triggers a send; previousOS is updated whether or not the message went
       * out.
       */
      private void sendOSInfoIfChanged() {
          try 
          {
              if (this.secmsg==null) return;

              Message m=createMessage(1589727236,masterid); // OS info upload
              MonitoringMessages.appendOSInfo(m);
              // The first call after sendBasicInfo always sends, because previousOS was cleared.
              boolean send=(previousOS==null || !m.equals(previousOS));
              if (send)
              {
            	  if (previousOS!=null) System.out.println("[SimpleGatewayService] OS has changed, uploading.");
            	  else System.out.println("[SimpleGatewayService] Uploading OS data.");
                  secmsg.secureSend(m);
              }
              previousOS=m;
          } catch (Throwable t)
          { System.out.println("[SimpleGatewayService] Unable to log new OS info: "+t.getMessage()+" ("+t.getClass()+")"); }            
      }
      
      /**
       * Same pattern as sendOSInfoIfChanged, applied to the hostname details.
       */
      private void sendNetworkIfChanged() {
          try 
          {
              if (this.secmsg==null) return;

              Message m=createMessage(1589727250,masterid); // network info upload
              MonitoringMessages.appendHostname(m);
              boolean send=(previousHostname==null || !m.equals(previousHostname));
              if (send)
              {
            	  if (previousHostname!=null) System.out.println("[SimpleGatewayService] Hostname has changed, uploading.");
            	  else System.out.println("[SimpleGatewayService] Uploading hostname data.");
                  secmsg.secureSend(m);
              }
              previousHostname=m;
          } catch (Throwable t)
          { System.out.println("[SimpleGatewayService] Unable to log new network info: "+t.getMessage()+" ("+t.getClass()+")"); }  
      }
      
      /**
       * Windows only. A null session list sends nothing but is remembered, so the next non-null
       * list is sent.
       */
      private void sendRDPIfChanged() {
          if (!OS.isWindows()) return;
          
          try
          {
              if (this.secmsg==null) return;                

              JWWindowsOS.RDPSessionInfo[] sessionInfo=JWWindowsOS.getWindowsInstance().getRDPSessionInfos();
              boolean send=sessionInfo!=null;
              // Arrays.equals compares element by element through RDPSessionInfo.equals.
              if (send && previousRDPSessions!=null) if (Arrays.equals(previousRDPSessions,sessionInfo)) send=false;
              
              if (send)
              {
                  Message m=createMessage(1589727252,masterid); // RDP session info upload
                  m.append(sessionInfo.length);
                  for (JWWindowsOS.RDPSessionInfo info:sessionInfo)
                      m.append(MachineInfo.rdpSessionInfoToMessage(info));

                  if (previousRDPSessions!=null) System.out.println("[SimpleGatewayService] RDP session information has changed, uploading.");
                  else System.out.println("[SimpleGatewayService] Uploading RDP session information");
                  secmsg.secureSend(m);
              }
              // Updated even when nothing was sent.
              previousRDPSessions=sessionInfo;              
          } catch (Throwable t)
          { System.out.println("[SimpleGatewayService] Unable to send RDP information: "+t.getMessage()+" ("+t.getClass()+")"); }  
      }
      
      /**
       * Unlike the message-based checks, this compares only the username string, and
       * previousUsername changes only after a successful send; a null username throws inside the
       * try and is just logged.
       */
      private void sendUsernameIfChanged() 
      {
          try 
          {
              if (this.secmsg==null) return;
              
              String newUsername=MonitoringMessages.getUsername();
              boolean send=previousUsername==null || !newUsername.equals(previousUsername);

              if (send)
              {
            	  if (previousUsername!=null) System.out.println("[SimpleGatewayService] Username has changed. Uploading.");
            	  else System.out.println("[SimpleGatewayService] Uploading username data.");
                Message m=createMessage(1589727233,masterid); // username upload
                MonitoringMessages.appendUsername(m);
                secmsg.secureSend(m);
                previousUsername=newUsername;
              }
          } catch (Throwable t)
          { System.out.println("[SimpleGatewayService] Unable to log new username: "+t.getMessage()+" ("+t.getClass()+")"); }                          
      }

        /**
         * Earliest SafeClock time at which a new secure messenger negotiation may start; 0 allows
         * one at once.
         */
        long nextSmSetup = 0;

        /**
         * Sent by the native listener and on shutdown; with no messenger the NullPointerException
         * is caught and logged.
         */
        private void sendShutdownNotify()
        {
            // Notify the main server we are shutting down
            try
            {
                Message m = createMessage(1589727251, masterid);
                secmsg.secureSend(m);
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }            
        }
        
        /**
         * Stores the recovery key received for this server, if it has changed
         * @param recKey the new recovery key, or null if none
         */
        private void updateRecoveryKey(String recKey)
        {
            // Saves only when the key differs from the stored one: stored null and new "k" stores
            // "k", stored "k" and new null clears it, and matching values or two nulls return
            // early.
            try
            {
                synchronized (config_LOCK)
                {
                    String recoveryKey = config.getUrlRecoveryKey(udpOrHttpServerURL);
                    if (recoveryKey != null)
                    {
                        if (recKey != null && recKey.equals(recoveryKey))
                        {
                            return; // already got
                        }
                    }
                    else
                    {
                        if (recKey == null)
                        {
                            return; // already not set
                        }
                    }
                    System.out.println("[SecMsg] Storing recovery key for " + udpOrHttpServerURL + " = " + (recKey != null ? "<set>" : "null"));
                    config.setUrlRecoveryKey(udpOrHttpServerURL, recKey);
                }
                // Saved after leaving the synchronized block; resaveConfig takes config_LOCK
                // itself.
                resaveConfig();
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }

        /**
         * Runs one negotiation on its own thread so the poll loop is not held up; started only
         * after canSetupSecureMessengerNow has allowed it.
         */
        class SecureMessengerSetup extends Thread
        {

            String mySgMachineID;
            String serverID;
            LossyTransport server;
            SimpleGatewayID masterid;

            public SecureMessengerSetup(String mySgMachineID, String serverID, LossyTransport server, SimpleGatewayID masterid)
            {
                this.mySgMachineID = mySgMachineID;
                this.serverID = serverID;
                this.server = server;
                this.masterid = masterid;

                // In simulation every setup gets a random suffix, so each negotiation uses a
                // server ID never seen before.
                if (SIMULATE_MULTIPLE_MACHINES)
                {
                    this.serverID = serverID + "_" + (int) (Math.random() * 1000000);
                }
            }

            /**
             * First tries the messenger stored for this server ID; only when none loads does it
             * negotiate a new one. Either way it then verifies by claiming the ID and, if a
             * messenger is available, uploads basic info, network, OS and alert clock.
             */
            public void run()
            {
                // Establish a secure messenger (load an existing one, or negotiate a new one)
                secmsg = SecureMessengerDB.loadSecureMessenger(serverID, lossyclient, server, new SecureMessengerHandler(masterid, PollThread.this));

                // The result replaces this poll thread's messenger, so the thread sees it from
                // here on.
                if (secmsg == null)
                { // no SecMsg recognised for this server, create it

                    System.out.println("[SecMsg] Creating new SecMsg for " + serverID + " since none found");
                    if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
                    {
                        DDLog.log(udpOrHttpServerURL, "Creating a new Secure Messenger");
                    }

                    // See if this server has been contacted before...
                    String pkhash;
                    // The stored public key hash shows whether this server has been contacted
                    // before.
                    synchronized (config_LOCK)
                    {
                        pkhash = config.getUrlPublicKeyHash(udpOrHttpServerURL);
                        System.out.println("[SecMsg] Pkhash (" + udpOrHttpServerURL + ") " + pkhash);
                    }

                    // The recovery key is looked up using the same URL as the pkhash
                    String recKey;
                    synchronized (config_LOCK)
                    {
                        recKey = config.getUrlRecoveryKey(udpOrHttpServerURL);
                        System.out.println("[SecMsg] Reckey (" + udpOrHttpServerURL + ") " + (recKey != null ? "<set>" : "null"));
                    }

                    // The key pair hash is set only for a server seen before: with the stored
                    // recovery key and master ID when recovery is allowed, without them when not.
                    // A first contact sets neither.
                    BCUtil bcu = new BCUtil();
                    if (pkhash != null)
                    {
                        // Previously contacted this server...
                        if (recKey != null) // if recovery not authorised, will be null
                        {
                            System.out.println("[SecMsg] Recovery allowed");
                            bcu.setClientRsaKeyPairHash(pkhash, masterid.getID(), recKey);
                        }
                        else
                        {
                            System.out.println("[SecMsg] Recovery not allowed");
                            bcu.setClientRsaKeyPairHashNoRecovery(pkhash);
                        }
                    }

                    // Negotiate new keys with the server
                    try
                    {
                        secmsg = SecureMessenger.createSecureMessengerAsClient(bcu, lossyclient, server, serverID, new SecureMessengerHandler(masterid, PollThread.this), mySgMachineID);
                        if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
                        {
                            DDLog.log(udpOrHttpServerURL, "Created Secure Messenger OK");
                        }
                        
                        // Stores the key hash on first contact, or when BCUtil ends up with a
                        // different hash from the stored one; if BCUtil has no hash to save, the
                        // stored one is kept.
                        boolean savePkhash = false;
                        
                        if (pkhash == null)
                        {
                            savePkhash = true; // no hash previously set
                            System.out.println("[SecMsg] Saving new pkhash (none stored)");
                        }
                        else
                        {
                            if (bcu.getSavedPublicKeyAuthHash() == null)
                            {
                                savePkhash = false;
                                System.out.println("[SecMsg] No pubkey hash to save");
                            }
                            else if (!pkhash.equals(bcu.getSavedPublicKeyAuthHash()))
                            {
                                savePkhash = true; // previous information outdated
                                System.out.println("[SecMsg] Saving new pkhash (recovered)");
                            }
                        }
                        // Saved under config_LOCK; a failed save is logged and the negotiated
                        // messenger is still used.
                        if (savePkhash)
                        {
                            pkhash = bcu.getSavedPublicKeyAuthHash();
                            if (pkhash != null)
                            {
                                synchronized (config_LOCK)
                                {
                                    try
                                    {
                                        System.out.println("[SecMsg] Storing pk hash for " + serverID + " (" + pkhash + ")");
                                        config.setUrlPublicKeyHash(udpOrHttpServerURL, pkhash);
                                        if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
                                        {
                                            DDLog.log(udpOrHttpServerURL, "Storing PKHASH for " + udpOrHttpServerURL);
                                        }
                                        resaveConfig();
                                    }
                                    catch (Exception x)
                                    {
                                        x.printStackTrace();
                                    }
                                }
                            }

                        }
                        System.out.println("[SecMsg] SecMsg successfully negotiated for " + serverID + ", will claim or verify ID on this server (" + secmsg + ")");

                        // Notify multi-server tester
                        synchronized (tracking_LOCK)
                        {
                            // Counted under tracking_LOCK because several setup threads can finish
                            // at once.
                            tracking_secMsgSetups++;
                        }

                        // Progress for the multi-machine tester, shown only when TRACK_MULTI_UI
                        // selects secure messenger setups.
                        if (TRACK_MULTI_UI == TRACK_SECMSG && multi_ui != null)
                        {
                            multi_ui.setProgress(tracking_secMsgSetups, multi_count);
                            System.out.println("Simulated " + tracking_secMsgSetups + " SecMsg setups...");
                        }

                    }
                    catch (ServerNotRespondingException x)
                    {
                        // With no response, secmsg stays null and the verification below fails, so
                        // a later claim thread tries again when the setup window allows.
                        System.out.println("[SecMsg] Unable to negotiate new SecMsg with server " + serverID + " - server would not respond, may be too old");
                    }
                    catch (Exception x)
                    {
                        System.out.println("[SecMsg] Unable to negotiate new SecMsg with server " + serverID + " - " + x);
                        x.printStackTrace();
                    }
                }
                else
                {
                    // Secure Messenger already negotiated
                    System.out.println("[SecMsg] Existing SecMsg found for " + serverID);
                    if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
                    {
                        DDLog.log(udpOrHttpServerURL, "Existing Secure Messenger found, will verify");
                    } 
                }

                // Ensure we can connect to the server and claim our ID on it
                System.out.println("[SimpleGatewayService] Trying to claim ID " + masterid.id + " on " + serverID + "...");
                // Runs whether or not negotiation succeeded; verification may clear the messenger
                // again, for example when the server rejects the claim.
                verifySecureMessengerNow(serverID, "post sm-setup");
                
                // Uploads go out only when a messenger exists after verification.
                if (PollThread.this.secmsg != null)
                {
                    // Secure messenger available, send basic info immediately
                    if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
                    {
                        DDLog.log(udpOrHttpServerURL, "Sending Basic Info now immediately after new successful Secure Messenger setup");
                    }
                    
                    PollThread.this.sendBasicInfo(getNameFromConfigWithLock());
                    PollThread.this.sendNetworkIfChanged();
                    PollThread.this.sendOSInfoIfChanged();
                    PollThread.this.sendAlertClock(getMyAlertRegistry());
                }
                
            }
        }

        /**
         * Makes verification try to load a stored messenger from disk only once per thread; after
         * that it relies on the in-memory database.
         */
        boolean triedToLoad = false;

        /**
         * Claims the master ID over the server's messenger and decides from the response whether a
         * new messenger is needed. Returns false only when one must be created; in some of those
         * cases the existing one is also cleared. Callers start a SecureMessengerSetup on false,
         * subject to the setup window.
         */
        private boolean verifySecureMessengerNow(String serverID, String source)
        {

            if (CentralDebugging.SECMSG_TRACE_VERIFY_REQUESTS)
            {
                new Exception("SecureMessenger verification requested").printStackTrace();
            }

            boolean mustCreateSecMsg;
            boolean mustClearSecMsg;
            String clearReason;

            try
            {
                // Don't create a new SecureMessenger for the server until any existing one in the process
                // of being created has completed creation and hence been cached
                SecureMessengerDB.waitForAnyExistingSetup(serverID);

                // Blocks until any setup in progress for this server has finished and been cached,
                // so a messenger being built is not mistaken for a missing one.
                SecureMessenger fetchedSecmsg = SecureMessengerDB.fetchSecureMessenger(serverID);

                // On initialisation, force load...
                if (fetchedSecmsg == null && !triedToLoad)
                {
                    // Done once, so a messenger stored on disk is picked up before the first claim
                    // without reloading on every cycle.
                    triedToLoad = true;
                    System.out.println("[SimpleGatewayService] Trying to load SecMsg for " + serverID + " (" + source + ")");
                    fetchedSecmsg = SecureMessengerDB.loadSecureMessenger(serverID, lossyclient, serverLossyTransport, new SecureMessengerHandler(masterid, this));
                    if (fetchedSecmsg != null)
                    {
                        System.out.println("[SimpleGatewayService] Loaded SecMsg for " + serverID + " OK");
                    }
                    else
                    {
                        System.out.println("[SimpleGatewayService] Unable to load SecMsg for " + serverID);
                    }

                }

                if (fetchedSecmsg == null)
                { // no fully negotiated SecMsg available, one must be created

                    if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
                    {
                        DDLog.log(udpOrHttpServerURL, "No existing Secure Messenger was found (null) for server " + serverID);
                    }

                    System.out.println("[SimpleGatewayService] Unable to claim ID " + masterid.id + " - no existing fully negotiated SecMsg was found for server " + serverID);

                    // No messenger means one must be created, but nothing is cleared, since a
                    // setup may still be under way.
                    clearReason = "tried to send a message, no SecMsg found (but will not clear...)";
                    mustCreateSecMsg = true;
                    mustClearSecMsg = false;

                }
                else
                {
                    // Secure Messenger found
                    secmsg = fetchedSecmsg;

                    System.out.println("[SimpleGatewayService] Claiming ID " + masterid.getID() + " on " + udpOrHttpServerURL + " with " + secmsg);

                    if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
                    {
                        DDLog.log(udpOrHttpServerURL, "Fetched Secure Messenger, will claim ID");
                    }

                    // The claim carries the usual header plus this process's transient ID, and
                    // sometimes a nested settings message.
                    Message claim = createMessage(1589706771, masterid);

                    // Include our transient ID with the claim
                    claim.append(sgTransientId);

                    // Refresh monitoring settings every two minutes even if unchanged
                    boolean mustRefreshMonitoringSettings = false;
                    // Settings are refreshed at least every two minutes: a last upload 150 seconds
                    // ago adds them to this claim even when no change was flagged.
                    long tnow = SafeClock.currentTimeMillis();
                    if (tnow - lastUploadMonitoringSettings > 2 * 60 * 1000)
                    {
                        mustRefreshMonitoringSettings = true;
                    }
                    
                    // Notify the server of the latest monitoring settings
                    if (mustUploadMonitoringSettings || mustRefreshMonitoringSettings)
                    {
                        if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
                        {
                            DDLog.log(udpOrHttpServerURL, "Will upload monitoring settings along with ID claim");
                        }
                        // The nested settings hold the monitoring state and the allowMonitoring
                        // and allowScripting permissions from config.
                        Message msettings = new Message(1589706759);
                        msettings.append(isMonitoring);
                        msettings.append(config.allowMonitoring);
                        msettings.append(config.allowScripting);
                        claim.append(msettings);
                        // Recorded as sent now, even though whether the server takes them is only
                        // known from the response.
                        lastUploadMonitoringSettings = SafeClock.currentTimeMillis();
                    }

                    // A null response means the server did not answer; only a non-null one is
                    // checked for its type.
                    Message resp = secmsg.transactSecure(claim);

                    if (resp != null)
                    {
                        // Message(s) received back from server, switch back to normal retries on failure
                        LossyTransport transport = secmsg.getUnderlyingTransport();
                        // Any answer resets the UDP transport's missed-response count, which the
                        // no-response branch below increases.
                        if (transport instanceof UdpClientLossyTransport)
                        {
                            ((UdpClientLossyTransport) transport).resetNonResponseCounter();
                        }

                        int type = resp.getType();
                        // Response types are matched as numbers; this one is the case the code
                        // logs as a successful claim.
                        if (type == 1589706755)
                        {
                            // ID claim accepted
                            mustUploadMonitoringSettings = false;
                            // Settings were delivered with this claim, so the pending flag is
                            // cleared.
                            System.out.println("[SimpleGatewayService] Claimed our ID " + masterid.id + " OK");

                            clearReason = "claimed our ID ok (will not clear)";
                            mustCreateSecMsg = false;
                            mustClearSecMsg = false;

                            if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
                            {
                                DDLog.log(udpOrHttpServerURL, "Claimed our ID OK");
                            }

                            // Each extra element is a nested message: one type stores a recovery
                            // key, one clears it, one reports the server's clock, and unknown
                            // types are logged. A failure in one element does not stop the others.
                            if (resp.length() > 0)
                            {
                                System.out.println("[SimpleGatewayService] ID claim has " + resp.length() + " additional properties");
                                for (int i = 0; i < resp.length(); i++)
                                {
                                    try
                                    {
                                        Message sub = resp.getAsMessage(i);
                                        System.out.println("[SimpleGatewayService] Prop " + sub.getType() + " / " + Integer.toHexString(sub.getType()));
                                        if (sub.getType() == 1589706774)
                                        {
                                            String myUrlRecoveryKey = sub.getAsString(0);
                                            updateRecoveryKey(myUrlRecoveryKey);

                                        }
                                        else if (sub.getType() == 1589706775)
                                        {
                                            updateRecoveryKey(null);

                                        }
                                        else if (sub.getType() == 1589706782)
                                        {
                                            
                                            long time = sub.getNextLong();
                                            
                                            System.out.println("[SimpleGatewayService] Server " + udpOrHttpServerURL + " centralised time is " + OneClock.translate(time));
                                            
                                        }
                                        else
                                        {
                                            System.out.println("[SimpleGatewayService] Prop " + sub.getType() + " / " + Integer.toHexString(sub.getType()) + " not recognised, message too new?");
                                        }
                                    }
                                    catch (Exception x)
                                    {
                                        System.out.println("Unable to process additional property on ID claim: " + x);
                                    }
                                }
                            }

                            // Basic info waits for a successful claim, so it is not sent to a
                            // server that does not accept the ID.
                            if (mustSendBasicInfo)
                            {
                                if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
                                {
                                    DDLog.log(udpOrHttpServerURL, "Will upload basic info ID claim");
                                }
                                mustSendBasicInfo = false;
                                sendBasicInfo(getNameFromConfigWithLock());
                            }
                        }
                        else if (type == 1589706773)
                        {

                            // Another install is using the same ID, so this one switches to a new
                            // ID, blocks incoming-failure renegotiation for ten minutes, drops
                            // every stored messenger, reopens the setup window and flags settings
                            // for upload. Messengers for every server are cleared because they
                            // were built for the old ID.
                            System.out.println("[SimpleGatewayService] Asked to split and secure a new ID " + masterid.id + " - this ID is apparently in use on another (duplicated) service");
                            masterid.resetToNewID();

                            disallowRenegotiationsDueToIncomingMessagFail();
                            SecureMessengerDB.clearAllSecureMessengers();
                            resetNextSmSetup();

                            mustUploadMonitoringSettings = true;
                            
                            clearReason = "asked to split our ID";
                            mustCreateSecMsg = true;
                            mustClearSecMsg = true;

                        }
                        else if (type == 1589706754)
                        {
                            // Might already be in use on another machine...
                            System.out.println("[SimpleGatewayService] Unable to claim ID " + masterid.id + " - is this ID in use with some other machine?");

                            if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
                            {
                                DDLog.log(udpOrHttpServerURL, "SPOOFING - ID is in use on another machine (collision?)");
                            }

                            // Nothing is cleared or recreated on this response; the claim is
                            // simply tried again next cycle.
                            clearReason = "told we were spoofing, ID collision? (will not clear)";
                            mustCreateSecMsg = false;
                            mustClearSecMsg = false;

                        }
                        else if (type == 274596505)
                        {
                            // Server asked for renegotiation
                            clearReason = "server asked us to renegotiate";
                            // The same type that LossyClientSgListener treats as a renegotiation
                            // request; here it clears the messenger and asks for a new one.
                            mustCreateSecMsg = true;
                            mustClearSecMsg = true;

                        }
                        else
                        {
                            System.out.println("[SimpleGatewayService] Unrecognised response to ID claim " + type);
                            clearReason = "received an unrecognised response to an ID claim (" + type + ") (will not clear)";
                            mustCreateSecMsg = false;
                            mustClearSecMsg = false;

                        }
                    }
                    else
                    {
                        // Failed...
                        System.out.println("[SimpleGatewayService] Unable to claim ID " + masterid.id + " - the server did not respond?");

                        // Count the missing response
                        LossyTransport transport = secmsg.getUnderlyingTransport();
                        // Counts the missed answer on a UDP transport; the reset above undoes it
                        // once the server replies again.
                        if (transport instanceof UdpClientLossyTransport)
                        {
                            ((UdpClientLossyTransport) transport).incrementNonResponseCounter();
                        }

                        if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
                        {
                            DDLog.log(udpOrHttpServerURL, "Server did not respond to my Claim ID request");
                        }

                        clearReason = "server did not respond to our ID claim (will not clear)";
                        mustCreateSecMsg = false;
                        mustClearSecMsg = false;

                        // Basic info and monitoring settings are resent once a later claim
                        // succeeds.
                        sendBasicInfoOnNextValidate(false, getNameFromConfigWithLock()); // don't send now
                        mustUploadMonitoringSettings = true;
                    }
                }


            }
            catch (SecMsgDecryptionError t)
            {
                // A message that fails to decrypt means the keys no longer match, so the messenger
                // is cleared and a new one requested.
                System.out.println("[SimpleGatewayService] Unable to claim ID " + masterid.id + " - an unexpected issue occurred with secure comms (DECR), will request renegotiation");
                clearReason = "decryption error in ID claim";
                mustCreateSecMsg = true;
                mustClearSecMsg = true;
            }
            catch (NegativeArraySizeException t)
            {
                // These failures keep the current messenger and wait for the next cycle to try
                // again.
                System.out.println("[SimpleGatewayService] Unable to claim ID " + masterid.id + " - an unexpected issue occurred with secure comms (NASE)");
                clearReason = "error in comms (NASE)";
                mustCreateSecMsg = false;
                mustClearSecMsg = false;
            }
            catch (OutOfMemoryError t)
            {
                System.out.println("[SimpleGatewayService] Unable to claim ID " + masterid.id + " - an unexpected issue occurred with secure comms (OOM)");
                clearReason = "error in comms (OOM)";
                mustCreateSecMsg = false;
                mustClearSecMsg = false;
            }
            catch (Throwable t)
            {
                // Any other failure also leaves the messenger in place; only decryption errors and
                // certain responses trigger renegotiation.
                System.out.println("[SimpleGatewayService] Unable to claim ID " + masterid.id + " - an unexpected issue occurred with secure comms " + t);
                t.printStackTrace();
                clearReason = "error in comms (" + t + ")";
                mustCreateSecMsg = false;
                mustClearSecMsg = false;
            }

            // TESTING
            if (CentralDebugging.SG_TEST_RENEGOTIATE_SECMSG_EVERY_TIME)
            {
                // Debug only: forces a renegotiation after every claim and reopens the setup
                // window.
                System.out.println("***TESTING: CLEARING SECMSG TO TEST RENEGOTIATION");
                clearReason = "testing, clearing secmsg to test renegotiation";
                mustCreateSecMsg = true;
                mustClearSecMsg = true;
                nextSmSetup = 0;
            }

            // The messenger is dropped only when both flags are set; a create-only result leaves
            // any existing or in-progress setup in place.
            if (mustCreateSecMsg)
            {
                if (mustClearSecMsg)
                {
                    System.out.println("[SimpleGatewayService] SecMsg verification failed, clearing SecMsg for " + serverID);
                    SecureMessengerDB.clearSecureMessenger(serverID, clearReason);
                }
                else
                {
                    System.out.println("[SimpleGatewayService] SecMsg verification failed for " + serverID + ", must create or wait for existing secmsg setup");
                }
            }

            return !mustCreateSecMsg;
        }
        
        /**
         * The secure messenger ID for this server is the configured URL.
         */
        public String getServerSecMsgID() {
            return udpOrHttpServerURL;
        }
        /**
         * Transports are compared by reference, so only the thread that owns the failing transport
         * clears its messenger and, if the setup window allows, starts a new negotiation.
         */
        private void transportRequiresSecurityRenegotiation(LossyTransport transport) {
            if(transport == this.serverLossyTransport) {
                SecureMessengerDB.clearSecureMessenger(udpOrHttpServerURL,"transport requested security renegotiation");
                if(canSetupSecureMessengerNow("Server requested renegotiation")) {
                    new SecureMessengerSetup(masterid.getID(), udpOrHttpServerURL, serverLossyTransport,masterid).start(); 
                }
            }
        }
        /**
         * Installing a transport starts a claim thread at once, so the first claim follows the
         * first transport without waiting for a poll cycle.
         */
        private void setServerLossyTransport(LossyTransport transport) {
            serverLossyTransport = transport;
            verifyOrSetupSecureMessenger();
        }
        
        /**
         * Negotiations are spaced by 120 seconds plus up to 120 random seconds; latestRTT starts
         * at 500 ms until handleMessage measures one.
         */
        long SM_SETUP_STDWAIT = 1000*120; //120s
        long SM_SETUP_RANDOM = 1000*120;
        boolean rttMeasured = false;
        long latestRTT = 500;
        Object secMsgSetup_LOCK = new Object();
        private void resetNextSmSetup() {
            nextSmSetup = 0;
        }
        /**
         * Debug modes use a fixed ten-second gap; otherwise the next setup may start between now +
         * t and now + t + 120 seconds, so the standard wait gives a gap of 120 to 240 seconds.
         */
        private void noSecMsgSetupFor(long t) {
            if(CentralDebugging.DDEBUG_ON || CentralDebugging.SECMSG_NO_BUSY_WAIT){
                nextSmSetup = SafeClock.currentTimeMillis() + 1000*10;
            }
            else {
                nextSmSetup = SafeClock.currentTimeMillis() + t + (int)(SM_SETUP_RANDOM*Math.random());
            }
        }
        /**
         * The check and the arming of the next window happen together under secMsgSetup_LOCK, so
         * claim threads and renegotiation requests racing here get at most one true per window.
         */
        private boolean canSetupSecureMessengerNow(String reason) {
            synchronized(this.secMsgSetup_LOCK) {
                long Twait = (nextSmSetup - SafeClock.currentTimeMillis()) / 1000;
                if(SafeClock.currentTimeMillis() > nextSmSetup) {
                    noSecMsgSetupFor(SM_SETUP_STDWAIT);
                    return true;
                }
                System.out.println("[SecMsg] Will not renegotiate security ("+reason+") for "+udpOrHttpServerURL+" yet, too soon since last time, "+Twait+"s...");
                if(CentralDebugging.RENEGOTIATION_TRACING) {
                    new Exception("[SecMsg] Will not renegotiate security ("+reason+") for "+udpOrHttpServerURL+" yet, too soon since last time, "+Twait+"s...").printStackTrace();
                }
                return false;
            }
        }
        
        private void verifyOrSetupSecureMessenger() {
            synchronized(claims_LOCK) {
                // More than ten live claim threads suggests they are blocked; each is logged with
                // a few of its top stack frames and interrupted, and no new claim starts this
                // time.
                if(claims.size() > 10) {
                    System.out.println("[SecMsg] ***WARNING Claim threads stacking, N="+claims.size()+", will try to clear all and skip current claim");
                    for(ClaimThread ct : claims) {
                        try {
                            StackTraceElement[] elems = ct.getStackTrace();
                            // Prints at most five frames, and one fewer than the stack depth when
                            // the stack is shorter.
                            for(int i=0;i<Math.min(5,elems.length-1);i++) {
                                System.out.println("[ClaimThreadStack] "+ct.getName()+", "+elems[i].getClassName()+"."+elems[i].getMethodName()+" ("+elems[i].getFileName()+":"+elems[i].getLineNumber()+")");
                            }
                        }catch(Throwable e) {
                            
                        }
                        try {
                            ct.interrupt();
                        }catch(Throwable e) {
                            
                        }
                    }
                    return;
                }
                // Each call starts a new claim thread, so the poll loop never waits on a claim.
                ClaimThread ct = new ClaimThread();
                claims.add(ct);
                ct.start();
                return;    
            }
            
        }
        
        Object claims_LOCK = new Object();
        ArrayList<ClaimThread> claims = new ArrayList<ClaimThread>();
        /**
         * Runs one verification and, when it fails and the setup window is open, starts a
         * SecureMessengerSetup.
         */
        class ClaimThread extends Thread {
            public void run() {
                try {
                if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) {
                    DDLog.log(udpOrHttpServerURL,"Verifying Secure Messaging is set up");
                }
                if(!verifySecureMessengerNow(udpOrHttpServerURL,"claim thread")) {
                    if(canSetupSecureMessengerNow("SecMsg verification failed")) {
                        if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) {
                            DDLog.log(udpOrHttpServerURL,"Secure Messaging is NOT set up, will set up now");
                        }
                        System.out.println("[SimpleGatewayService] Renegotiating security for "+udpOrHttpServerURL);
                        new SecureMessengerSetup(masterid.getID(), udpOrHttpServerURL, serverLossyTransport,masterid).start();
                    }
                }
                }
                finally {
                    // Removing itself in finally keeps the claims count matched to threads still
                    // running, even after an exception.
                    synchronized(claims_LOCK) {
                        claims.remove(this);
                    }
                }
            }
        }
        
        /**
         * The pending flags are set before anything else, so the first accepted claim always
         * carries settings and basic info.
         */
        public PollThread(String addr,SimpleGatewayID masterid)
        {
            super("PollThread");
            System.out.println("[PollThread] Polling "+addr+" "+masterid);
            if(!JWTesting.amTesting()) {
                // The monitor is not created in testing; getInUse returns before touching it in
                // that case.
                inUseMonitor = new MachineInUseMonitor(30000);
            }
            
            sendMonitoringSettingsOnNextValidate();
            sendBasicInfoOnNextValidate(false,getNameFromConfigWithLock());
            this.masterid = masterid;
            udpOrHttpServerURL = addr;
            // A udp URL keeps its original form in udpaddr, and its first three characters are
            // swapped for http to form serverAddress, so UDP and HTTP share the same host and port
            // parsing.
            if(addr.toLowerCase().startsWith("udp"))
            {
                udpaddr = addr;
                System.out.println("[PollThread] UDP Address: "+udpaddr);
                addr = "http"+addr.substring(3);
            }
            // Decided after the udp conversion, so a udp URL always counts as plain http here.
            isHTTPS = addr.toLowerCase().startsWith("https");
            System.out.println("[PollThread] HTTP Address: "+addr);
            serverAddress = addr;
            lastExecutedPoll = System.currentTimeMillis();
            // Builds the owned alert set from this server's registry, which loads it from disk if
            // this is its first use.
            alertsMap = getOwnedAlertsForRegistry(getMyAlertRegistry().getAll()); 
        }
        
        public String getServerURL() {
            return serverAddress;
        }

        /**
         * Entry point for UDP packets without reply details; forwards to the full handler.
         */
        public void handleMessage(byte[] dat) {
            handleMessage(dat,null,null,null);
        }
        
        /**
         * Decodes a poll response, passes any lossy payload to the shared LossyClient, then reads
         * the timestamp and server version, drops anything not newer than the last of its type,
         * and acts on the type. Lossy responses are handed on whole and return before the
         * timestamp check.
         */
        public void handleMessage(byte[] dat, Object uid, UDPResponder respond, String remoteSocketIPAddress) {
            int index;
            // UDP packets and HTTP response bodies both arrive here as raw message bytes.
            Message m = MessageUtils.bytesToMessage(dat);

            if(CentralDebugging.SG_ALL_INCOMING_MESSAGES) {
                System.out.println("[SG] Incoming message "+m);
            }
            // A lossy response wraps one message for the LossyClient and carries no timestamp, so
            // it returns here.
            if(m.getType()==PC.UDP_LOSSY_RESPONSE)
            {
                Message lossy = (Message)m.pop();
                lossyclient.lossyMessageReceived(serverLossyTransport, lossy);
                return;
            }
            
            // A leading nested message of the batch type is popped and each element is given to
            // the LossyClient; popping it means the reads below start after it.
            Object peek = m.peek();
            if(peek instanceof utils.message.Message) {
                Message msg = (Message)m.pop();
                if(msg.getType()==PC.LOSSY_MULTIPLE_BATCH) {
                    for(int i=0;i<msg.length();i++) {
                        Message sub = (Message)msg.get(i);
                        if(CentralDebugging.DEBUG_SECMSG_INITIAL_CHAT) {
                            System.out.println("[SecmsgInitial] Incoming message from ping-return "+sub);
                        }
                        lossyclient.lossyMessageReceived(serverLossyTransport,sub);
                    }
                }
            }

            index = 0;
            // After any batch is popped, element 0 is the timestamp in every type handled below.
            long timestamp = m.getAsLong(index++);
            // For this type the layout is [timestamp, ID, short version, build, app version,
            // primary server], so the version is read one slot ahead while index stays on the ID.
            if( m.getType()==55430001)
            {
                // server version follows the ID here, so the index is not advanced
                setServerVersion(m.getAsString(index+1));
            }
            else
            {
                // For other types the version comes straight after the timestamp and index moves
                // past it.
                setServerVersion(m.getAsString(index++));
            }

            // Timestamps are tracked per message type, keyed by the type written in decimal, so a
            // response of one type never blocks another.
            String messagingThreadKey = new StringBuilder().append(m.getType()).toString();
            Long latestMessageReceived = timestamps.get(messagingThreadKey);
            if (latestMessageReceived == null)
            {
                // Before a type has been seen, -99 lets its first message through. If the last
                // value for a type was 1000, another 1000 is dropped and 1001 is kept and
                // recorded.
                latestMessageReceived = new Long(-99);
            }

            // Skip any message whose timestamp is not newer than the
            // last one seen for this message type.
            if (timestamp <= latestMessageReceived.longValue())
            {
                return; // IGNORE possible replay attack message           
            }
            else    
            {
                timestamps.put(messagingThreadKey, new Long(timestamp));
            }

            switch(m.getType())
            {
            case 55430001:
            {
                // A failing read of an optional field leaves it empty, so older servers that send
                // fewer fields still work.
                String MyID = (String)m.get(index++);
                String ServerShortVersion ="";
                try{
                    ServerShortVersion = (String)m.get(index++);
                }catch(Exception x){
                }
                String ServerBuild ="";
                try{
                    ServerBuild = (String)m.get(index++);
                }catch(Exception x){
                }
                String JwRaVersion ="";
                try{
                    JwRaVersion = (String)m.get(index++);
                }catch(Exception x){
                }
                String primaryServer ="";
                try{
                    primaryServer = (String)m.get(index++);
                }catch(Exception x){
                    
                }
                
                String requestedSessionID = null;
                // An ID of the form "X:::7" splits into the ID X and requested session 7; an ID
                // without the separator requests no particular session.
                if(MyID.contains(":::")){
                    int index2 = MyID.indexOf(":::");
                    if(index2 != -1){
                        requestedSessionID = MyID.substring(index2 + (":::".length())); 
                        MyID = MyID.substring(0, index2);                        
                    }
                    System.out.println("[PollThread] Connection required with ID: "+MyID+" ("+requestedSessionID+")");
                }
                else{
                    System.out.println("[PollThread] Connection required with ID: "+MyID);
                }

                try
                {
                    System.out.println("[PollThread] Server version is "+ServerShortVersion+" / "+ServerBuild);
                    // The stored key hash is passed along, and any failure starting the session is
                    // logged without affecting the poll thread.
                    handleConnectRequest(MyID, config.getUrlPublicKeyHash(udpOrHttpServerURL), requestedSessionID, ServerBuild, JwRaVersion, primaryServer,this.secmsg);
                }
                catch(Exception x)
                {
                    x.printStackTrace();
                }
                break;
            }
            case 55430002:
                // The server asks for a UDP ping; on an HTTP thread this creates a UDP client to
                // the same host and port.
                pingUDP();
                break;
            case 55430006:
                // Both of these types set the HTTP poll interval from the next field; run floors
                // it at 2500 ms.
                httpMillisSleep = m.getAsLong(index++);
                break;
            case 55430007:
                httpMillisSleep = m.getAsLong(index++);
                break;
            case 55430008:
                // Older servers send no ping time, so the field is read only when present.
                if(m.length() > index){
                    // old clients don't return pingTime
                    long pingTime = m.getAsLong(index);
                    // Round-trip time from a returned millisecond timestamp; only values between 0
                    // and 10000 ms are used.
                    long rtt = System.currentTimeMillis() - pingTime;
                    if(rtt > 0 && rtt < 10000){
                        // weighted average
                        if(!rttMeasured) {
                            rttMeasured = true;
                            latestRTT = rtt;
                        }
                        else {
                            // Moving average giving 40% weight to the new value: a current 500 ms
                            // and a new 1000 ms give 700 ms.
                            latestRTT = (long)(latestRTT*0.6 + rtt*0.4);
                        }
                    }
                }
                break;
            case 55430009:
                // Makes the next HTTP pass skip its sleep and uploads.
                immediatePingNextTime = true;
                break;
            default:
                System.out.println("[PollThread] WARNING: Unknown message of type ("+m.getType()+")");
                break;
            }
        }
        /**
         * Only a changed version causes a recheck, which scans every poll thread to choose the
         * launcher update URL.
         */
        private void setServerVersion(String newVersion){
            if(serverVersion == null || !serverVersion.equals(newVersion)){
                serverVersion = newVersion;
                recheckAllPollThreadServerVersions();
            }
        }
        /**
         * Sends only the last 16 characters of the stored key hash: a 64-character hash is cut to
         * its final 16, while a hash of 16 or fewer characters, or null, is returned unchanged.
         */
        private String getPKHashPortion(){
            String pkhashPortion = null;
            // Read the config under its lock
            synchronized(config_LOCK)
            {
                pkhashPortion = config.getUrlPublicKeyHash(udpOrHttpServerURL);
            }
            if(pkhashPortion != null && pkhashPortion.length() > 16){
                pkhashPortion = pkhashPortion.substring(pkhashPortion.length()-16,pkhashPortion.length());
            }else{
                if(CentralDebugging.PKHASH_PORTION_DEBUGGING) {
                    System.out.println("[SimpleGatewayService] pkhashPortion is incorrect or null (null="+(pkhashPortion == null)+")");                            
                }
            }
            return pkhashPortion;
        }
        long lastResolutionTime = 0;
        Object udpPing_LOCK = new Object();
        /**
         * Sends one ping to the server over UDP, creating the client and transport on first use
         * and, on later calls, re-resolving the host at most every 30 seconds. udpPing_LOCK
         * serialises callers: the poll loop, the server-requested ping in handleMessage, and
         * simulateMachines.
         */
        public void pingUDP()
        {
            if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) {
                DDLog.log(config,"Doing UDP Ping");
            }
            synchronized(udpPing_LOCK) {
                try
                {
                    // On first use, a URL with no explicit port uses 80.
                    if(udpClient == null)
                    {
                        URL url = new URL(serverAddress);
                        String host = url.getHost();
                        int port = url.getPort();
                        if(port == -1) port = 80;
                        udpClient = new UDPClient(host,port,this);
                        if(CentralDebugging.UDP_VERBOSE) System.out.println("[PollThread] Created UDP client to "+host+":"+port);
                        UdpClientLossyTransport temp = new UdpClientLossyTransport(lossyclient);
                        temp.init(udpClient);
                        // Installing the transport starts a claim thread, so the first claim may
                        // run before this first ping is sent.
                        setServerLossyTransport(temp);
                        lastResolutionTime = System.currentTimeMillis();
                    }
                    else
                    {
                        // Re-resolution is spaced at least 30 seconds apart, matching the DNS
                        // cache lifetime set in main.
                        if(System.currentTimeMillis() - lastResolutionTime > 30000){
                            String oldAddress = null;
                            
                            try {
                                oldAddress = udpClient.getHostFor(null);
                            }catch(Throwable t) {
                                
                            }
                            int oldPort = udpClient.getPortFor(null);
                            
                            if(CentralDebugging.SG_DNS_RESOLUTION_DEBUG){
                                System.out.println("[PollThread] [UDP] Rechecking DNS mapping. Old address is "+oldAddress+".");
                            }
    
                            URL url = new URL(serverAddress);
                            String host = url.getHost();
                            int port = url.getPort();
                            if(port == -1) port = 80;
                            udpClient.setTargetAddress(host,port);
                            if(CentralDebugging.SG_DNS_RESOLUTION_DEBUG){
                                System.out.println("[PollThread] [UDP] Rechecking DNS mapping. Updated UDPClient with "+host+".");
                            }
    
                            String newAddress = null;
                            
                            try {
                                newAddress = udpClient.getHostFor(null);
                            }catch(Throwable t) {
                                
                            }
                            int newPort = udpClient.getPortFor(null);
                            
                            // Logs a change when either lookup failed or the host or port differs.
                            if(oldAddress == null || newAddress == null || oldPort != newPort || !(oldAddress.equals(newAddress))){
                                System.out.println("[PollThread] [UDP] Client has detected a host DNS change ("+oldAddress+" -> "+newAddress+")");                                
                            }
                            
                            lastResolutionTime = System.currentTimeMillis();
                        }                    
                    }
                    
                    // Every ping carries the shortened key hash; HTTP-1.0 marking is never set
                    // over UDP.
                    byte[] dat = MessageUtils.messageToBytes(getPingMessage(getPKHashPortion(),false));
                    udpClient.send(dat);
                }
                catch(IOException x)
                {
                    System.out.println("[SimpleGatewayService] Unable to ping "+udpClient+" "+x);
                }
                catch(Exception x)
                {
                    System.out.println("[SimpleGatewayService] Unable to ping "+udpClient+" "+x);
                    x.printStackTrace();
                }
            }
        }

        /**
         * Returns a code string: "2" in simulation and testing, "3" when headless, "1" or "2" when
         * the monitor is available (in use or not), and "0" when it is not.
         */
        private String getInUse()
        {
            if(SIMULATE_MULTIPLE_MACHINES)
            {
                return "2"; // NOT available;
            }
            if(Testing.amTesting()) {
                return "2"; // NOT AVAILABLE
            }
            if(inUseMonitor.checkIfHeadless())
            {
                return "3";
            }
            if(inUseMonitor.isAvailable())
            {
                if(inUseMonitor.isInUse())
                {
                    return "1";
                }
                else
                {
                    return "2";
                }
            }
            else
            {
                return "0";
            }
        }


        /** returns 55430000 message */
        private Message getPingMessage(String pkhashPortion,boolean http10)
        {
        	if(CentralDebugging.PKHASH_PORTION_DEBUGGING) {
                System.out.println("[SimpleGatewayService] Pinging with pkhashPortion='"+pkhashPortion+"'");
            }
            // Layout: [ID or simulated name, in-use code, "4.3", false, current time in ms, build
            // version, key hash portion, state flags].
            Message message = new Message(55430000);
            if(SIMULATE_MULTIPLE_MACHINES)
            {
                message.append(multi_name_override);
            }
            else
            {
                // Read the config under its lock
                synchronized(config_LOCK)
                {
                    // The ID is read under config_LOCK.
                    message.append(masterid.getID());
                }
            }
            message.append(getInUse());
            message.append("4.3");
            message.append(false);
            // The current time in milliseconds, the same units handleMessage uses when computing
            // the round trip.
            message.append(System.currentTimeMillis());
            message.append(Version.getSsuiteFullBuildVersion());
            message.append(pkhashPortion);
            
            // Bit 0x01 of the flags byte is set when the HTTP loop suspects HTTP 1.0; other bits
            // stay clear.
            byte state = 0;
            if(http10) {
                state = (byte)(state | 0x01);
            }
            message.append(state);// state flags byte            
            
            return message;
        }

        private String ripOutHostname(String address){
            // Strip protocol, if present
            int doubleSlash = address.indexOf("://");
            if(doubleSlash != -1){
                address = address.substring(doubleSlash + 3);
            }
            // Strip trailing slash
            if(address.endsWith("/")){
                address = address.substring(0, address.length() - 1);
            }
            // Strip any following slashes
            int nextSlash = address.indexOf('/');
            if(nextSlash != -1){
                address = address.substring(0, nextSlash);
            }
            // Remove the port, if present
            int colon = address.indexOf(':');
            if(colon == -1){
                return address;
            }else{
                return address.substring(0, colon);
            }
        }
        
        
        /**
         * Debug only: starts a lossy transport test thread against this server.
         */
        private void lossyTest() {
            if(LossyTestThread.DEBUG) {
                new LossyTestThread(lossyclient, this.serverLossyTransport,masterid.getID());
            }
        }

        /**
         * Set by the test command; the next HTTP pass disconnects its connection and clears the
         * flag.
         */
        boolean testKillHttpOnce = false;
        public void testKillHttpSocket(){
            testKillHttpOnce = true;
        }
        
        /**
         * Poll sleeps wait on this monitor, so wakeUpAndPingNow can cut them short.
         */
        private Object PING_SLEEP_LOCK = new Object();

		/**
		 * Sets up the host and DNS details, then loops until iAmObsolete: udp URLs ping over UDP
		 * every 17.5 to 20.5 seconds, others send the ping as an HTTP GET and read the response,
		 * tracking socket reuse to detect links that cannot keep connections open.
		 */
		@Override
		public void run() {

			// The trailing slash lets "machine-<ms>" be appended as a path segment.
			if (!serverAddress.endsWith("/")) {
				serverAddress += "/";
			}

			// Falls back to manual parsing when the URL does not parse.
			try {
				URL testURL = new URL(serverAddress);
				hostnameOfServerAddress = testURL.getHost();
			} catch (Throwable t) {
				// fallback
				hostnameOfServerAddress = ripOutHostname(serverAddress);
			}

			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) {
				DDLog.log(config, "Server address is " + serverAddress + ", server hostname is " + hostnameOfServerAddress);
			}
			System.out.println("[PollThread] From " + serverAddress + " we got a hostname of " + hostnameOfServerAddress);

			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(config, "Updating DNS lookup");
			// Resolves the server's IP before the first HTTP request.
			updateDNSLookup();

			// Counters for connection health: major_failures counts bad 15-minute windows,
			// newSockets counts fresh connections in the current window, and newSocketsTime marks
			// when that window began.
			int major_failures = 0;
			HttpClientSocketTracker sockTracker = new HttpClientSocketTracker("Poll");
			int newSockets = 0;
			long newSocketsTime = System.currentTimeMillis();

			// The first UDP ping is followed by a second one about a second later.
			boolean firstUdpPing = true;

			boolean sslFailing = false;

			if (SimpleGatewayService.SIMULATE_MULTIPLE_MACHINES) {
				multi_ui.waitForGo();
			}

			// Checked once per pass, so an obsolete thread finishes its current sleep and request
			// first.
			while (!iAmObsolete) {

				if (Testing.amTesting()) {
					checkTestPollWait();
				}

				lastExecutedPoll = System.currentTimeMillis();

				// UDP mode: ping, upload changed details, start a claim, then wait; nothing is
				// read here because replies arrive through handleMessage.
				if (udpaddr != null) {

					if (SimpleGatewayService.SIMULATE_MULTIPLE_MACHINES) {
						simulateMachines();
						continue;
					}

					// The pause between the first two pings is 900 to 1100 ms.
					if (firstUdpPing) {
						pingUDP();
						firstUdpPing = false;
						// short randomised pause after the first ping
						try {
							Thread.sleep(900 + (int) (200 * Math.random()));
						} catch (Exception x) {}
					}

					pingUDP();

					lossyTest();

					sendUsernameIfChanged();
					sendNetworkIfChanged();
					sendRDPIfChanged();
					try {
						lastExecutedPoll = System.currentTimeMillis();

						verifyOrSetupSecureMessenger();

						synchronized (PING_SLEEP_LOCK) {
							// Waits 17.5 to 20.5 seconds, ending early if wakeUpAndPingNow
							// notifies.
							PING_SLEEP_LOCK.wait(17500 + (int) (3000 * Math.random()));
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				} else {

					// Re-resolves at most every 30 seconds before each request.
					updateDNSLookup();

					String httpAddress;
					// The path ends in the current time in ms, so each request URL is unique; with
					// caching turned off, no cached reply can be reused.
					if (ipServerAddress == null) {
						httpAddress = serverAddress + "machine-" + System.currentTimeMillis();
					} else {
						httpAddress = ipServerAddress + "machine-" + System.currentTimeMillis();
					}

					if (CentralDebugging.SG_DNS_RESOLUTION_DEBUG) {
						if (ipServerAddress == null) {
							System.out.println("[PollThread] [HTTP] ipServerAddress is null. Using hostname to form address " + httpAddress);
						} else {
							System.out.println("[PollThread] [HTTP] ipServerAddress is " + ipServerAddress + ". Using it to form address " + httpAddress);
						}
					}

					// Marked as probable HTTP 1.0 once any bad window has been recorded or six new
					// sockets have been opened in the current window.
					boolean isProbablyHTTP10 = major_failures > 0 || newSockets >= 6;
					Message pingMessage = getPingMessage(getPKHashPortion(), isProbablyHTTP10);

					// The binary ping is sent hex-encoded in the query string.
					String hexPingMessage = HexData.byteArrayToHexString(MessageUtils.messageToBytes(pingMessage));

					httpAddress += "?ping=" + hexPingMessage;

					// Reset each pass, so a server-set interval applies only to the response that
					// set it.
					httpMillisSleep = 5000;

					long T_httpQuery = 0;

					URLConnection conn = null;
					InputStream in = null;
					try {

						// Every seventh new socket closes a window: if it took 15 minutes or less,
						// a major failure is recorded and reportFailure pauses this thread for
						// hours; a slower window clears the failures. For example, seven new
						// sockets within 10 minutes on the first occasion gives one failure and a
						// one-hour sleep.
						if (newSockets >= 7) {
							long diff = System.currentTimeMillis() - newSocketsTime;

							if (diff <= 15 * 60 * 1000) {
								major_failures++;
								reportFailure(major_failures, sslFailing);
							} else {
								major_failures = 0;
							}

							newSockets = 0;
							newSocketsTime = System.currentTimeMillis();

						}

						// The HTTP transport is created once, from the first pass's URL, and
						// installing it starts a claim thread.
						if (serverLossyTransport == null) {
							setServerLossyTransport(new HttpClientLossyTransport(httpAddress, masterid.getID()));
						}

						URL url = new URL(httpAddress);
						conn = url.openConnection();

						// With an IP in the URL, the Host header is set back to the hostname so
						// the request still names the original host.
						if (ipServerAddress != null) {
							if (CentralDebugging.SG_DNS_RESOLUTION_DEBUG) {
								System.out.println("[PollThread] [HTTP] Overwriting Host header request property with " + hostnameOfServerAddress);
							}
							try {
								((HttpURLConnection) conn).setRequestProperty("Host", hostnameOfServerAddress);
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}

						long T_tmp = System.currentTimeMillis();

						if (CentralDebugging.SG_VERBOSE_HTTP_READ) {
							System.out.println("[SG][HTTP] Connecting HTTP");
						}

						// Timeouts are set on each connection as well as through the system
						// defaults.
						conn.setConnectTimeout(35000);
						conn.setReadTimeout(35000);

						conn.setUseCaches(false);

						conn.connect();

						if (CentralDebugging.SG_VERBOSE_HTTP_READ) {
							System.out.println("[SG][HTTP] Connected HTTP");
						}

						// responses with these codes are not treated as coming
						// from a SimpleHelp server, so socket reuse is not tracked

						int responseCode = 200;
						// Non-HTTP connections count as status 200.
						if (conn instanceof HttpURLConnection) {
							responseCode = ((HttpURLConnection) conn).getResponseCode();
						}

						// Error statuses from the list skip the socket check, so they neither
						// count as new sockets nor clear the counters.
						boolean skipSHCheck = ArrayUtils.contains(HTTP_RESPONSE_CODES_NOT_SH, responseCode);

						if (skipSHCheck) {
							System.out.println("[PollThread] HTTP request for " + url + " has a response code of " + responseCode
									+ ". This is not a SimpleHelp server. Not checking for new socket.");
						} else {
							try {
								// A new socket moves the count towards the seven-socket threshold;
								// a reused one proves connections are being kept, so the failure
								// and socket counters all start again.
								if (sockTracker.checkForNewSocket(conn)) {
									newSockets++;
									System.out.println("[PollThread] New HTTP client (ns=" + newSockets + ") (mf=" + major_failures + ") for " + url);
								} else {
									major_failures = 0;
									newSockets = 0;
									newSocketsTime = System.currentTimeMillis();
								}
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}

						in = new BufferedInputStream(conn.getInputStream());

						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						int count = 0;

						if (CentralDebugging.SG_VERBOSE_HTTP_READ) {
							System.out.println("[SG][HTTP] Reading HTTP...");
						}

						// Reads byte by byte through the buffered stream, so the size limit is
						// checked after every byte.
						for (int n = in.read(); n != -1; n = in.read()) {
							bout.write(n);

							++count;

							// Exceeding the limit throws into the catch below, which logs it; the
							// response is not processed.
							if (count > MAX_HTTP_RETURNED_DATA_SIZE) {
								throw new Exception("Data returned exceeded maximum length limit (" + MAX_HTTP_RETURNED_DATA_SIZE + ")");
							}
						}

						if (CentralDebugging.SG_VERBOSE_HTTP_READ) {
							System.out.println("[SG][HTTP] Read all HTTP " + bout.size());
						}

						T_httpQuery = System.currentTimeMillis() - T_tmp;

						// The response is processed on this thread before the sleep.
						handleMessage(bout.toByteArray(), null, null, null);

						// testing: drop the connection to simulate HTTP 1.0
						if (SimpleGatewayService.DEBUG_TEST_HTTP_1_0 || testKillHttpOnce) {

							// Disconnecting makes the next request open a new socket, imitating an
							// HTTP 1.0 link for tests.
							testKillHttpOnce = false;

							((HttpURLConnection) conn).disconnect();
						}

					} catch (Throwable t) {
						t.printStackTrace();

						// An SSL failure counts as a new socket and marks SSL as failing, so
						// repeated SSL errors reach the seven-socket threshold and reportFailure
						// uses the certificate wording. Any other failure clears the SSL mark.
						if (t instanceof SSLException) {
							sslFailing = true;
							newSockets++;
						} else {
							sslFailing = false;
						}

						// Reading and closing the error stream after an I/O error lets
						// HttpURLConnection reuse the connection.
						if (t instanceof IOException && conn != null) {
							// drain and close the error stream
							try {
								InputStream es = ((HttpURLConnection) conn).getErrorStream();

								if (es != null) {
									StreamUtils.readAllAndDispose(es);
									es.close();
								}
							} catch (NullPointerException x) {
								// ignore
							} catch (IOException x) {
								// ignore
							}
						}

						// A refused connection starts a new window, so an unreachable server is
						// not counted as a link failing to keep sockets.
						if (t instanceof ConnectException) {
							newSockets = 0;
							newSocketsTime = System.currentTimeMillis();
						}

						System.out.println("[PollThread] " + t + " (URL=" + httpAddress + ")");
					}

					// in is still null when the request failed before the stream opened; that
					// exception is swallowed here.
					try {
						in.close();
					} catch (Throwable t) {
					}

					lossyTest();

					try {

						// Floors the interval at 2500 ms, whatever the server asked for.
						if (httpMillisSleep < 2500) {
							// sanity check
							httpMillisSleep = 2500;
						}

						lastExecutedPoll = System.currentTimeMillis();

						// An immediate-ping request skips uploads, the sleep and the claim for one
						// pass.
						if (immediatePingNextTime) {
							immediatePingNextTime = false;
						} else {

							sendUsernameIfChanged();
							sendNetworkIfChanged();
							sendRDPIfChanged();

							// No sleep after a request that took more than six seconds; the time
							// already spent serves as the pause.
							if (T_httpQuery <= 6000) {
								// if this took a while, we don't need to sleep
								// extra
								if (httpMillisSleep > 5000) {
									// Intervals above 5000 ms sleep from the interval minus 2.5 s
									// up to the interval plus 0.5 s, so 10000 gives 7500 to 10500
									// ms.
									long actualSleep = httpMillisSleep - 2500 + (int) (3000 * Math.random());
									synchronized (PING_SLEEP_LOCK) {
										PING_SLEEP_LOCK.wait(actualSleep);
									}
								} else if (httpMillisSleep >= 2500) {
									// Intervals from 2500 to 5000 ms sleep from the interval minus
									// 1 s up to the interval plus 0.5 s, so 5000 gives 4000 to
									// 5500 ms.
									long actualSleep = httpMillisSleep - 1000 + (int) (1500 * Math.random());
									synchronized (PING_SLEEP_LOCK) {
										PING_SLEEP_LOCK.wait(actualSleep);
									}
								} else {
									synchronized (PING_SLEEP_LOCK) {
										PING_SLEEP_LOCK.wait(httpMillisSleep);
									}
								}
							}

							// A claim thread starts after each sleep, keeping the ID and messenger
							// checked every cycle.
							verifyOrSetupSecureMessenger();
						}

						// Debug only: sleeps until interrupted; the main loop's stuck-thread check
						// supplies that interrupt after seven minutes and the flag is then
						// cleared.
						if (CentralDebugging.SG_SERVICE_SIMULATE_STUCK) {
							System.out.println("Simulating stuck service (will sleep until woken)");
							try {
								Thread.sleep(999999999);
							} catch (Exception x) {
								System.out.println("Somebody woke me! " + x);

								CentralDebugging.SG_SERVICE_SIMULATE_STUCK = false;
							}
						}

					} catch (Throwable t) {
					}

				}
			}
		}

		/**
		 * Only this thread's run loop waits on PING_SLEEP_LOCK, so a single notify is enough to
		 * wake it.
		 */
		public void wakeUpAndPingNow() {
			synchronized (PING_SLEEP_LOCK) {
				PING_SLEEP_LOCK.notify();
			}
		}

		long lastDNSLookup = 0;

		/**
		 * Rate-limited to once every 30 seconds; HTTPS servers keep their hostname in the URL,
		 * since certificate checking matches the name in the URL.
		 */
		private void updateDNSLookup() {
			if (System.currentTimeMillis() - lastDNSLookup < 30000) {
				// at most once every 30 seconds
				return;
			}

			if (isHTTPS) {
				// no IP override for HTTPS
				return;
			}

			if (CentralDebugging.SG_DNS_RESOLUTION_DEBUG) {
				System.out.println("[PollThread] [HTTP] Updating DNS mapping...");
			}

			// Kept only to log a change of IP.
			String previousIPAddress = ipServerAddress;

			try {
				String ipOfServerAddress = InetAddress.getByName(hostnameOfServerAddress).getHostAddress();

				if (CentralDebugging.SG_DNS_RESOLUTION_DEBUG) {
					System.out.println("[PollThread] [HTTP] Resolved " + hostnameOfServerAddress + " -> " + ipOfServerAddress);
				}

				// Replaces the hostname text in serverAddress with the IP; a failed lookup sets
				// null so the next request uses the hostname.
				ipServerAddress = serverAddress.replace(hostnameOfServerAddress, ipOfServerAddress);

				if (CentralDebugging.SG_DNS_RESOLUTION_DEBUG) {
					System.out.println("[PollThread] [HTTP] Created new IP address: " + ipServerAddress);
				}

			} catch (Throwable t) {
				ipServerAddress = null;
				t.printStackTrace();
			}

			if (previousIPAddress != null) {
				if (ipServerAddress != null) {
					if (!previousIPAddress.equals(ipServerAddress)) {
						System.out.println("[PollThread] HTTP client has detected a host IP change (" + previousIPAddress + " -> " + ipServerAddress + ")");
					}
				}

			}

			// Updated on failure too, so a failed lookup is retried 30 seconds later, not on every
			// pass.
			lastDNSLookup = System.currentTimeMillis();
		}

		/**
		 * Sleeps this poll thread according to how many bad windows there have been: one hour for
		 * the first, two for the second, three for the third, and 12 hours from the fourth on,
		 * logging the reason to problems.txt each time.
		 */
		private void reportFailure(int major_failures, boolean sslFailing) throws InterruptedException {

			Date date = new Date();
			// From the fourth failure on, the thread stalls for 12 hours and then returns to try
			// again, with the counter still set, so one more bad window stalls it again.
			if (major_failures >= 4) {

				long retryOnceHours = 12;

				if (sslFailing) {
					logProblem(
							"[" + date + "] SSL connections are failing to connect, possibly because your server does not have a valid certificate.  Further connection attempts would be detrimental to the server, stalling for "
									+ retryOnceHours + " hours...");
					System.out.println(
							"[" + date + "] WARNING! SSL connections are failing to connect, possibly because your server does not have a valid certificate.  Further connection attempts would be detrimental to the server, stalling for "
									+ retryOnceHours + " hours...");
				} else {
					logProblem(
							"[" + date + "] HTTP 1.1 (TCP) sockets are not being maintained through to the server, possibly a proxy or network device is forcing the use of HTTP 1.0 which is not efficient enough to run SimpleGateway, stalling for "
									+ retryOnceHours + " hours...");
					System.out.println(
							"[" + date + "] WARNING! Sockets are not being maintained through to the server, possibly a proxy or network device is forcing the use of HTTP 1.0 which is not efficient enough to run SimpleGateway, stalling for "
									+ retryOnceHours + " hours...");
				}

				long retryOnce = System.currentTimeMillis() + ONE_HOUR * retryOnceHours;

				// Waits in ten-minute steps until the 12 hours are up.
				while (true) {
					if (System.currentTimeMillis() > retryOnce) {
						break;
					}

					Thread.sleep(10 * 60 * 1000);
					System.out.println(
							"WARNING! Sockets are not being maintained to the server, possibly a proxy or network device is forcing the use of HTTP 1.0 which is not efficient enough to run SimpleGateway, exiting...");
				}

				logProblem("[" + date + "] Will retry again now and fail fast if issues are detected");
				System.out.println("[" + date + "] Will retry again now and fail fast if issues are detected");

				return;
			}

			// A local int hour shadows the static long; three failures give 10,800,000 ms, well
			// inside int range.
			int ONE_HOUR = 3600000;

			int sleepTime = major_failures * ONE_HOUR;

			if (sslFailing) {
				logProblem(
						"[" + date + "] SSL connections are failing to connect, possibly because your server does not have a valid certificate, temporarily shutting down to avoid harming server...");
				System.out.println("**************************************************************");
				System.out.println("**************************************************************");
				System.out.println(
						"[" + date + "] WARNING! SSL connections are failing to connect, possibly because your server does not have a valid certificate, temporarily shutting down to avoid harming server...");
				System.out.println("**************************************************************");
				System.out.println("**************************************************************");
			} else {
				logProblem(
						"[" + date + "] Consistently failing to maintain TCP connections for HTTP 1.1 queries, temporarily shutting down to avoid harming server...");
				System.out.println("**************************************************************");
				System.out.println("**************************************************************");
				System.out.println("[" + date + "] WARNING! Consistently failing to maintain TCP connections for HTTP 1.1 queries, sleeping for " + major_failures + " hours and retrying...");
				System.out.println("**************************************************************");
				System.out.println("**************************************************************");
			}
			Thread.sleep(sleepTime);
		}

		/**
		 * Pings over UDP under made-up names, one per country in turn, until multi_count pings
		 * have gone out, then starts a claim and sleeps multi_wait. Names look like
		 * "Country/Region r/Computer n" with r = 1 + n % 100: the first is Region 1/Computer 1 and
		 * the 151st is Region 51/Computer 151.
		 */
		private void simulateMachines() {
			long T = System.currentTimeMillis();

			// Built once and shared by all simulating threads, turning country codes into English
			// country names.
			if (multi_countries == null) {
				multi_countries = Locale.getISOCountries();
				// convert to country names
				for (int i = 0; i < multi_countries.length; i++) {
					multi_countries[i] = (new Locale("en", multi_countries[i])).getDisplayCountry();
				}

				System.out.println("[PollThread] Simulating machines from " + multi_countries.length + " countries");
			}

			int COMP = 0;

			// The inner loop also breaks at multi_count, so the total stops at exactly multi_count
			// even mid-way through the country list.
			while (COMP < multi_count) {
				for (int i = 0; i < multi_countries.length; i++) {
					multi_name_override = multi_countries[i] + "/Region " + (1 + (COMP % 100)) + "/Computer " + (COMP + 1);
					pingUDP();
					COMP++;

					try {
						// With no per-ping wait, it sleeps 1 ms after every second ping.
						if (multi_wait_each == 0) {
							if (COMP % 2 == 0) {
								Thread.sleep(1);
							}
						} else {
							Thread.sleep(multi_wait_each);
						}
					} catch (Throwable t) {
					}

					if (COMP >= multi_count) {
						break;
					}

					// Progress is reported after each ping, and a log line every 10,000 pings.
					if (TRACK_MULTI_UI == TRACK_SERVICES) {
						if (multi_ui != null) {
							multi_ui.setProgress(COMP, multi_count);
						}

						if ((COMP % 10000) == 0) {
							System.out.println("Simulated " + COMP + " of " + multi_count + " machines...");
						}
					}
				}
			}

			if (TRACK_MULTI_UI == TRACK_SERVICES) {
				if (multi_ui != null) {
					multi_ui.setProgress(multi_count, multi_count);
				}
			}

			T = System.currentTimeMillis() - T;

			System.out.println("[PollThread] Simulated " + multi_count + " machines in " + (T / 1000) + " seconds");

			// After the batch, one claim runs for the thread's own server.
			verifyOrSetupSecureMessenger();

			try {
				Thread.sleep(multi_wait);
			} catch (Throwable t) {
			}
		}

	    /**
	     * Starts the remote session app in response to a server's connect request: it picks the
	     * target server, builds launch properties, drops a prepared copy whose version is wrong,
	     * forks the session app, optionally tells the server an update is needed, then schedules a
	     * new prepared copy.
	     */
	    private void handleConnectRequest(String MyID, String pkhash, String requestedSessionID, String serverBuild, String JwRaVersion, String primaryServerURL, SecureMessenger secmsg) throws Exception {
	    	String targetServerAddress=serverAddress;
	        
	        // A non-empty primary server from the server overrides this thread's own address.
	        if (primaryServerURL.length()>0) {
	            targetServerAddress=primaryServerURL;
	        }

		    URL url=new URL(targetServerAddress);
		    String host=url.getHost();
		    int port=url.getPort();
		    // With no port in the URL, https uses 443 and anything else 80.
		    if (port==-1) {
		        if (targetServerAddress.toLowerCase().startsWith("https")) {
		            port=443;
		        } else {
		            port=80;
		        }
		    }
		    
		    Properties props=new Properties();
		    props.setProperty("update_url", targetServerAddress);
		    if (targetServerAddress.toLowerCase().startsWith("https")) {
                props.setProperty("update_url", "https://"+host+":"+port+"/access");
            } else {
                props.setProperty("update_url", "http://"+host+":"+port+"/access");    
            }
		    props.setProperty("match_versions", "true");
		    // The special ID ACTIVITY_RESTART_SERVICE never launches in a user session.
		    boolean isAutoRestart=(MyID!=null) && ("ACTIVITY_RESTART_SERVICE".equals(MyID));
		    
		    props.setProperty("launch_in_session", "false");
		    props.setProperty("launch_in_specific_session", "false");
            
		    // Vista and later launch into a user session; the switch extends this to every Windows
		    // version. A requested session ID targets that session, otherwise the current one is
		    // used.
		    boolean launchInSession=OS.isWindowsVistaOrAbove() && (!isAutoRestart);
		    if (Switches.SH_1509_XP_RDP_SUPPORT) {
		        launchInSession=OS.isWindows() && (!isAutoRestart);
		    }
		    
		    if (launchInSession) {
		        if (requestedSessionID!=null) {
		            props.setProperty("launch_in_specific_session", requestedSessionID);
		        } else {
		            props.setProperty("launch_in_session", "true");
		        }
		    }
		    
		    props.setProperty("AutomaticCustomerHost", host);
		    props.setProperty("AutomaticCustomerPort", ""+port);
		    props.setProperty("AutomaticCustomerID", MyID);
		    // Sessions need the user's permission when the config says so.
		    if (SimpleGatewayService.config.sessionsRequirePermission) {
		        props.setProperty("AutomaticCustomerRequest", ""+true);
		    }
		    // With no stored key hash, an empty string is passed.
		    if (pkhash==null) {
		    	props.setProperty("shpkhash", "");
		    } else {
		    	props.setProperty("shpkhash", pkhash);
		    }

		    props.setProperty("force_spawn", "true");
		    
		    if (serverBuild==null) {
		        serverBuild="";
		    }
		    
		    // The prepared copy is used only if it was built for exactly the version the server
		    // asked for; an empty or different version clears it so the fork starts fresh.
		    String prelaunchedVersion="";
		    try {
			    Properties preps=JWSystem.getPreparedForkProperties();
			    if (preps!=null) {
			        prelaunchedVersion=preps.getProperty("launch_expect_appversion");
			    }
		    } catch (Exception x) {
		        x.printStackTrace();
		    }
		    System.out.println("[SGPreload] Recent preload verison is ["+prelaunchedVersion+"] vs required ["+JwRaVersion+"]");
		    if (prelaunchedVersion.equals("") || !prelaunchedVersion.equals(JwRaVersion)) {
			    System.out.println("[SGPreload] Unable to use preload (version "+prelaunchedVersion+" != required "+JwRaVersion+"), must start from new");
			    JWSystem.clearPreparedFork();
			}

			// An update is assumed needed when no folder exists for the requested version.
			boolean updateRequired=false; // basic, see if the named jwra version is present, if so, no update.  if not present, then it is an update.
		    if (JWSystem.getSpecificVersionAppFolder(JwRaVersion)==null) {
		        System.out.println("[SGLaunch] Specified version "+JwRaVersion+" does not exist, will need to update");
		        updateRequired=true; 
            } else {
                System.out.println("[SGLaunch] Specified version "+JwRaVersion+" Exists, no need to update");
                updateRequired=false;
            }

		    JWSystem.forkVirtualApp("Remote Access Session", "D", props, new String[0], false, true);
		    
		    // When the switch is on and an update is needed, the server is told on a separate
		    // thread so the fork path is not held up.
		    if (Switches.SH_XXXX_tellServerIfUpdateOnSgSession) {
		        if (updateRequired) {
		            TellServerUpdating tsu=new TellServerUpdating(secmsg);
		            tsu.start();
		        }
		    }
		    
		    // The two-second pause comes before preparing the next copy.
		    try {
		        Thread.sleep(2000);
		    } catch (Exception x) { }

		    // now, trigger a preload shortly for the next session
            int[] preloadMS=new int[]{5000-1000};
		    // The next prepared copy starts about four seconds later, unless an update was needed
		    // and that switch suppresses preloading.
		    if (updateRequired && Switches.SH_XXXX_noPreloadIfUpdateOnSgSession) {
		        System.out.println("[SGPreload] Update required, will not launch preloaded copy");
		    } else {
		        System.out.println("[SGPreload] No update required, will launch preloaded copy shortly");
                WaitThenPreload preloader=new WaitThenPreload(preloadMS,JwRaVersion, serverBuild, "Remote Access Session", "D", props, new String[0], false, true);
                preloader.start();
            }
	    }
  }
  
  /**
   * Every authenticated message begins with the type followed by the master ID and its two auth
   * values; payloads are appended after these three.
   */
  private static Message createMessage(int type,SimpleGatewayID masterid)
  {
      Message m=new Message(type);
      m.append(masterid.id);
      m.append(masterid.auth1);
      m.append(masterid.auth2);
      return m;
  }
  
  /**
   * Counts completed secure messenger setups for the multi-machine progress display.
   */
  static int tracking_secMsgSetups=0;
  static Object tracking_LOCK=new Object();
	/**
	 * Guards changes to isMonitoring together with the monitoring app update that follows them;
	 * monitoringStateVER is written first in the saved state file.
	 */
	static Object monitoringSwitch_LOCK=new Object();
  static int monitoringStateVER = 1;
  static boolean isMonitoring=false;
  
  /**
   * SafeClock deadline until which the monitoring app is kept running even with monitoring off.
   */
  static long forceSubProcessUntil = 0;
  public static void forceMonitoringOnForRun() {forceMonitoringOnFor(5);}
  /**
   * Sets the deadline that many minutes from now, replacing any previous one: five minutes from a
   * run request keeps the app running for the next 300 seconds.
   */
  public static void forceMonitoringOnFor(int minutes) {
      forceSubProcessUntil = SafeClock.currentTimeMillis()+(minutes*60000);
  }
  /**
   * True when monitoring is on, any registry holds an alert, or the forced window is still open.
   */
  private static boolean amMonitoringOrAlerting() {
      boolean anyAlerts = false;
      synchronized (alertRegs_LOCK) {
          for (Object key : alertRegs.keySet().toArray()) {
              AlertRegistry reg = alertRegs.get(key);
              if (reg.size()>0) anyAlerts = true;
          }
      }
      return isMonitoring || anyAlerts || SafeClock.currentTimeMillis()<forceSubProcessUntil;
  }
  /**
   * After a failed launch, no new attempt is made for 60 seconds.
   */
  static long nextMonitoringLaunchAllowed = 0;
  /**
   * Launches the monitoring app when monitoring, alerts or a forced window need it, and closes it
   * when none do. Only launching is rate-limited after failure.
   */
  private static void updateMonitoringAppStatus()
  {
      if (amMonitoringOrAlerting()) {
          if (!monitoring.isOn())
          {
              System.out.println("[Monitoring] Launching monitoring app");
              // A launch inside the 60-second backoff only logs and returns; the next call tries
              // again.
              if (System.currentTimeMillis()<nextMonitoringLaunchAllowed) System.out.println("[Monitoring] ***WARNING Monitoring app failed to launch too recently, must wait");
              else
              {
                  try
                  {
                      monitoring.setOn(config.getName(),true,broadcast);
                      System.out.println("[Monitoring] Monitoring app launched OK");
                  } catch (Exception x)
                  {
                      System.out.println("[Monitoring] Unable to launch monitoring app, will not re-attempt for 60s");
                      x.printStackTrace();

                      nextMonitoringLaunchAllowed = System.currentTimeMillis()+60000;
                  }
              }                            
          }
      } else {
          if (monitoring.isOn()) 
          {
              System.out.println("[Monitoring] Closing monitoring app (not required)");
              try {
                  monitoring.setOn(config.getName(), false, broadcast);
                  System.out.println("[Monitoring] Monitoring app closed OK");
              } catch (Exception x) {
                  System.out.println("[Monitoring] Unable to launch monitoring app");
                  x.printStackTrace();
              }
          }
      }
  }
  
  /**
   * Falls back to a path relative to the working directory when no shared folder is available.
   */
  private static File getMonitoringStateFile (){
      File parent=JWSystem.getAllAppVersionsSharedFolder();
      if (parent==null) return new File("monitoring.settings");      
      return new File(parent,"monitoring.settings");
  }
  
  /**
   * Writes [version, isMonitoring]; a write failure is logged and the in-memory state is
   * unchanged.
   */
  private static void saveMonitoringState (){
       Message msg = new Message();
       msg.append(monitoringStateVER);
       msg.append(isMonitoring);
       
       System.out.println("[SimpleGatewayService] Saving monitoring state  (file access)");
       try {
           OutputStream out = new FileOutputStream (getMonitoringStateFile());
           MessageUtils.writeMessage(out, msg);
           out.close();
       } catch (Exception x){
           x.printStackTrace();
       }
  }
  
  /**
   * A missing file leaves monitoring off; other read errors are logged and also give off. The
   * result is applied under monitoringSwitch_LOCK, followed by a refresh of the monitoring app and
   * alerts.
   */
  private static void loadMonitoringState (){
       boolean savedMonitoring = false;
       try {
           System.out.println("[SimpleGatewayService] Loading monitoring state (file access)");
           InputStream in = new FileInputStream (getMonitoringStateFile());
           Message msg;
           try {
               msg = MessageUtils.readMessage(in);
           } finally {
               in.close();
           }
           
           // The version is read only to move past it to the flag.
           int version = msg.getNextInt();
           savedMonitoring = msg.getNextBoolean(); 
       } catch (FileNotFoundException f){
           //no saved state yet, monitoring stays off
       } catch (Exception x){
           x.printStackTrace();
       }

       System.out.println("[SimpleGatewayService] Monitoring state is "+(savedMonitoring?"On":"Off"));
       synchronized (monitoringSwitch_LOCK)
       {
           if (savedMonitoring != isMonitoring){
               isMonitoring = savedMonitoring;               
           }
           try 
           {
               updateMonitoringAppStatus();
               updateGlobalEvents();
           } catch (Exception x)
           {x.printStackTrace();}
       }
  }

	/**
	 * Tells the server that the session being launched needs an update; a null messenger or a
	 * failed send is only logged.
	 */
	static class TellServerUpdating extends Thread {
	    SecureMessenger secmsg;
	    public TellServerUpdating(SecureMessenger secmsg) {
	        this.secmsg=secmsg;
	    }
	    public void run() {
	        if (secmsg!=null) {
                System.out.println("[SGLaunch] Messaging server to let it know we are updating");
                try {
                    Message m=createMessage(1589706783,masteridStatic);
                    secmsg.secureSend(m);
                } catch (Throwable t) {
                    System.out.println("[SGLaunch] Unable to message server to let it know we are updating ("+t+")");
                    t.printStackTrace();
                }
	        } else {
	            System.out.println("[SGLaunch] Unable to message server to let it know we are updating (secmsg is null)");
	        }
        }
	}

    /**
     * Prepares a copy of the session app after a delay so the next connect request can use it.
     */
    static class WaitThenPreload extends Thread {
        int[] ms;
        String vapp;
        String staticUpdateURL;
        Properties props;
        String[] cmdlineArgs;
        boolean elevate;
        boolean checkUpdate;
        String serverBuild;
        String jwRaVersion;
        public WaitThenPreload(int[] ms, String jwRaVersion, String serverBuild, String vapp, String staticUpdateURL, Properties props, String[] cmdlineArgs, boolean elevate, boolean checkUpdate) {
            this.ms=ms;
            this.serverBuild=serverBuild;
            this.jwRaVersion=jwRaVersion;
            this.vapp=vapp;
            this.staticUpdateURL=staticUpdateURL;
            this.props=props;
            this.cmdlineArgs=cmdlineArgs;
            this.elevate=elevate;
            this.checkUpdate=checkUpdate;
        }

        public void run() {
            try {
                // With the switch on, sessions whose ID starts with ACTIVITY_ are never preloaded.
                if (Switches.SH_1568_noPreloadActivityRestartSessions) {
                    System.out.println("[SGPreload] Checking app properties are for a standard remote session...");
                    String sessionID=(String) props.get("AutomaticCustomerID");
                    if (sessionID!=null) {
	                    if (sessionID.startsWith("ACTIVITY_")) {
	                        System.out.println("[SGPreload] This is an activity session, will not preload"); 
	                        return;
	                    }
	                }
                }
            	System.out.println("[SGPreload] Will wait "+ms[0]+" before starting preload");
                Thread.sleep(ms[0]);
                
                // Records the expected app and version on the props object already used by the
                // fork; handleConnectRequest later compares that version with what the server
                // requests.
                props.setProperty("launch_expect_appname", "Remote Access Session");
                props.setProperty("launch_expect_appversion", jwRaVersion);
                
                JWSystem.prepareForkVirtualApp("Remote Access Session", "D", props, new String[0], false, true);
            	System.out.println("[SGPreload] Updated preload version is "+jwRaVersion);
            	
            } catch (Throwable t) {
                // Any failure, including an interrupted sleep, clears the prepared copy so a
                // half-made one is never used.
                JWSystem.clearPreparedFork();
            }
        }
    }

	/**
	 * Sends one message to one server's current messenger, looked up at send time; nothing is sent
	 * if none exists.
	 */
	static class ServerBroadcast implements Runnable {
		PollThread pt;
		Message authed;
		public ServerBroadcast(PollThread pt, Message authed) {
			this.pt=pt;
			this.authed=authed;
		}
		public void run() {
			String secmsg=pt.getServerSecMsgID();
			if (secmsg!=null) {
				SecureMessenger sm=SecureMessengerDB.fetchSecureMessenger(secmsg);
				if (sm!=null) {
					sm.secureSend(authed);
				}
			}
		}
	}
	
	/**
	 * Forwards messages from the monitoring app to servers. A run response is addressed to a
	 * single messenger; everything else is checked against config permissions and sent through
	 * each poll thread's pool.
	 */
	static class MonitoringBroadcast implements MonitoringBroadcastListener {
		public void broadcast(Message msg) {
			try {
				// For a run response, the popped first element is the messenger ID and the rest of
				// the message is nested whole inside the authenticated one; a missing messenger
				// throws a NullPointerException that the catch logs.
				if (msg.getType()==1589706781) {
					String messengerID=(String) msg.pop();
			        
					Message authed=createMessage(msg.getType(),masteridStatic);
					authed.append(msg);
					
				    System.out.println("[Monitoring] Broadcasting run response to "+messengerID+", "+msg.toPretty(PC.REFS));
					SecureMessenger sm=SecureMessengerDB.fetchSecureMessenger(messengerID);
					sm.secureSend(authed);
				} else {
					// Other messages have their elements copied flat after the header.
					Message authed=createMessage(msg.getType(),masteridStatic);
			        authed.appendAll(msg);
			        if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(config, "Broadcasting monitored info "+msg);
			        System.out.println("[Monitoring] Broadcasting monitored info "+msg.toPretty(PC.REFS));
			        
			        String alertID=null;
			        boolean mute=false;
			        // Types in this range, and the two types carrying an alert ID as their first
			        // element, count as alert messages; those need allowScripting, and every other
			        // message needs allowMonitoring.
			        boolean isAlertMessage=msg.getType()>=1589731348 && msg.getType()<=1589732608;
			        if (msg.getType()==1589731350 || msg.getType()==1589731351) {
			        	alertID=msg.getAsString(0);
			        	isAlertMessage=true;
			        }
			        
					if (isAlertMessage) {
						if (!config.allowScripting) {
							System.out.println("[Monitoring] Muting (dropping) broadcast alert info due to scripting permissions "+msg);
							mute=true;
						}
					} else {
						if (!config.allowMonitoring) {
							System.out.println("[Monitoring] Muting (dropping) broadcast monitoring info due to monitoring permissions "+msg);
							mute=true;
						}
					}
			        
			        if (!mute) {
				        for (int i=0;i<pollThreads.size();i++) {
				        	PollThread pt=pollThreads.get(i);
				        	boolean alertMatched=false;
				        	// Messages with no alert ID go to every poll thread; an alert-specific
				        	// one goes only to threads whose server holds that alert.
				        	if (alertID==null) {
				        		alertMatched=true; // passing through to non-alert-specific pt
				        	} else {
				        		if (pt.hasAlert(alertID)) {
				        			alertMatched=true;
				        		}
				        	}
				        	if (alertMatched) {
				        		// Sends run on the thread's own pool, so a slow server does not
				        		// hold up this listener.
				        		pt.broadcastPool.runAsync(new ServerBroadcast(pt,authed));
				        	}
				        }
			        }
				}
			} catch (Exception x) {
				if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(masteridStatic, "Failed to broadcast monitored info "+x);
				x.printStackTrace();
			}
		}
	}

	/**
	 * Appends one timestamped line to problems.txt in the shared logging folder; callers are
	 * serialised by problem_LOCK and any error is ignored.
	 */
	static Object problem_LOCK=new Object();
	private static void logProblem(String s) {
		synchronized (problem_LOCK) {
		    try {
    			System.out.println("[SimpleGatewayService] ***WARNING Logging problem (file access)");
		        File parent=JWSystem.getAllAppLoggingFolder();
		        File logFile=new File(parent,"problems.txt");
		        PrintStream pout=new PrintStream(new FileOutputStream(logFile,true)); // append
		        pout.println(new Date()+": "+s);
		        pout.flush();
		        pout.close();
		    } catch (Throwable e) {
		        // do nothing, at least it wont blow up
		    }
		}
	}

	/**
	 * Testing replaces the five-second batching period with five minutes in the static block
	 * below.
	 */
	private static BatchingTimedThreadLock glolock=new BatchingTimedThreadLock(5000);
	/**
	 * renegotiation_running lets only one SecurityRenegotiationThread do work at a time;
	 * nextIncomingFailReneg is the earliest time at which a decryption failure may start a
	 * renegotiation again.
	 */
	static boolean renegotiation_running=false;
	static Object renegotiate_LOCK=new Object();
	static long nextIncomingFailReneg=0;
	static {
		if (Testing.amTesting()) {
			glolock=new BatchingTimedThreadLock(5*60*1000);
		}
	}
	
	/**
	 * Testing defers the update through BatchingTimedThread with glolock; otherwise it runs on the
	 * caller's thread.
	 */
	static void updateGlobalEvents() {
		if (Testing.amTesting()) {
			BatchingTimedThread tester=new BatchingTimedThread(glolock) {
				public void runNow() {
					SimpleGatewayService.doUpdateGlobalEvents();
				}
			};
			tester.startIfNecessary();
		} else {
			doUpdateGlobalEvents();
		}
	}
	
	/**
	 * Collects the alerts from every server's registry under alertRegs_LOCK, then, outside the
	 * lock, refreshes the monitoring app and hands it the list if it is running and scripting is
	 * allowed. An empty list sends nothing.
	 */
	static void doUpdateGlobalEvents() {
		ArrayList<Alert> glo=new ArrayList<Alert>();
		ArrayList<LocatedAlert> all=new ArrayList<LocatedAlert>();
		synchronized (alertRegs_LOCK) {
			if (CentralDebugging.SG_ALERTS) System.out.println("[Alerts] Updating GlobalEvents");
    		Object[] servers=alertRegs.keySet().toArray();
    		for (Object server : servers) {
    			ArrayList<ResourceContainer> areg=alertRegs.get(server).getAll();
    			if (CentralDebugging.SG_ALERTS) System.out.println("[Alerts] Server "+server+" has "+areg.size()+" alerts");
    			for (ResourceContainer rc : areg) {
    				if (rc instanceof LocatedAlert) {
    					all.add((LocatedAlert)rc);
    				}
    			}
    		}
		}

		// The flattened list may hold the same alert more than once when several servers send it.
		for (LocatedAlert la : all) {
			if (CentralDebugging.SG_ALERTS) System.out.println("[Alerts] -- "+la.getName());
			glo.add(la.getAlert());
		}
		if (CentralDebugging.SG_ALERTS) System.out.println("[Alerts] "+glo.size()+" total alerts");
		updateMonitoringAppStatus();
		// Alerts reach the monitoring app only when it is running and scripting is allowed;
		// otherwise they are only logged in alert debugging.
		if (glo.size()>0) {
			if (monitoring.isOn()) {
				if (!config.allowScripting) {
					if (CentralDebugging.SG_ALERTS) System.out.println("[Alerts] Refusing to send alerts to monitoring app (permission denied)");
				} else {
					if (CentralDebugging.SG_ALERTS) System.out.println("[Alerts] Sending alerts to monitoring app");
					monitoring.sendAlerts(glo);
				}
			} else {
				if (CentralDebugging.SG_ALERTS) System.out.println("[Alerts] Monitoring app is not up, alerts will not be passed on");
			}
		}
	}
	
	/********************* START SECURE MESSENGER HANDLER *********************/
	static class SecureMessengerHandler implements SecureMessengerListener
	{
		/**
		 * The poll thread whose server this handler serves: alert updates replace its alertsMap,
		 * and run requests take its server address.
		 */
		SimpleGatewayID masterid;
		PollThread pt;
		
		public SecureMessengerHandler(SimpleGatewayID masterid, PollThread pt)
		{
			this.masterid = masterid;
			this.pt = pt;
		}
		
		/**
		 * Answers a server's secure requests by type: basic info, logs, config store and fetch,
		 * rename, migration, monitoring on or off, wake-on-LAN, alert updates, remote file access,
		 * and forwarding to the monitoring app. Replies go through the messenger fetched for
		 * messengerID.
		 */
		@Override
		public void incomingSecureMessage(SecureMessenger incomingSecmsg, String messengerID, Message message, Long respondConv)
		{
			// A mismatch with the incoming messenger is only logged; replies still use the fetched
			// one.
			SecureMessenger secresp = SecureMessengerDB.fetchSecureMessenger(messengerID);
			if(secresp != incomingSecmsg)
			{
				System.out.println("***WARNING responding secmsg is not same as incoming for " + messengerID);
			}
			
			if(CentralDebugging.SG_ALL_INCOMING_MESSAGES)
				System.out.println("[SG] Incoming secmsg " + message.toPretty(PC.REFS));
			int type = message.getType();
			// Unlike sendBasicInfo, this reply carries no alert clock, and it is sent without
			// blocking.
			if(type == 1589706756)
			{
				System.out.println("[Metadata Upload] Basic info requested from " + messengerID);
				if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
					DDLog.log(messengerID, "Basic info requested from " + messengerID + ", sending now");
				/* type, name, versions */
				Message m = createMessage(1589706757, masterid);
				m.append(config.getName());
				m.append(Version.getSsuiteFullBuildVersion());
				m.append(JWSystem.getAppBundleVersion());
				
				secresp.secureSendNoBlock(m);
			}
			else if(type == 1589706772)
			{
				/* type | password */
				Message response;
				// Access is refused when a password is configured and the request gives none or a
				// different one; with no configured password, every request passes.
				String password = message.getNextString();
				boolean passwordRequired = false;
				if(password == null && config.getPassword() != null)
					passwordRequired = true;
				if(password != null && config.getPassword() != null && !password.equals(config.getPassword()))
					passwordRequired = true;
				
				if(passwordRequired)
				{
					response = new Message(1589706772);
					response.append(true); // error
				}
				else
				{
					File logsFolder = JWSystem.getAllAppLoggingFolder();
					try {
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						ZipOutputStream out = new ZipOutputStream(bout);
						// If the folder cannot be listed, the resulting NullPointerException is
						// caught below and an error-type reply goes back.
						File[] files = logsFolder.listFiles();
						System.out.println("[GetLogs] Logs folder has " + files.length + " files");
						for(File file : files)
						{
							System.out.println("[GetLogs] Processing " + file.getName());
							if(file.getName().endsWith(".log") ||
							   file.getName().endsWith(".txt"))
							{
								long length = file.length();
								long skipBytes = 0;
								// Only the last 200,000 bytes of each .log or .txt file are kept:
								// a 350,000-byte file skips its first 150,000.
								if(length > 200000l)
									skipBytes = length - 200000l; /* last 200k bytes */
								System.out.println("[SimpleGatewayService] Request to fetch logs (file access)");
								
								BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
								try {
									in.skip(skipBytes);
									ZipEntry zipEntry = new ZipEntry(file.getName());
									out.putNextEntry(zipEntry);
									StreamPiper.pipe(in, out, false, false, false);
									out.flush();
									out.closeEntry();
								} finally {
									in.close();
								}
							}
						}
						out.close();
						System.out.println("[GetLogs] Returning " + bout.size() + " bytes of data");
						// The reply is [false, zip bytes]; a password refusal is [true] under the
						// same type.
						response = new Message(1589706772);
						response.append(false); // no error
						response.append(bout.toByteArray());
					} catch (Throwable t)
					{
						t.printStackTrace();
						// Any failure replies with the error type and nothing else.
						response = new Message(-286392320);
					}
				}
				
				System.out.println("[GetLogs] Responding with logs message " + response);
				secresp.secureSendNoBlock(response, respondConv);
			}
			else if(type == 1589706761)
			{
				/* type | password | config bytes */
				Message response = new Message(1589706761);
				// Same password rule as the log request; the config bytes are read before the
				// check.
				String password = message.getNextString();
				boolean passwordRequired = false;
				if(password == null && config.getPassword() != null)
					passwordRequired = true;
				if(password != null && config.getPassword() != null && !password.equals(config.getPassword()))
					passwordRequired = true;
				byte[] data = message.getNextByteArray();
				
				if(passwordRequired)
				{
					response.append(true);
				}else{
					response.append(false); // no error
					
					System.out.println("[SimpleGatewayService] Request from server to store config (file access)");
					File configFile = SimpleGatewayConfig.getConfigLocation();
					// The raw bytes replace the config file under config_LOCK, so the main loop
					// cannot reload it halfway through.
					synchronized(config_LOCK)
					{
						try {
							FileOutputStream fout = new FileOutputStream(configFile);
							try{
								fout.write(data);
								fout.flush();
							}finally{
								try{fout.close();}catch(Exception x){};
							}
						} catch (Throwable t) {
							// A write failure replaces the reply with the error type and the
							// exception's message.
							response = new Message(-286392320);
							response.append(t.getMessage());
							t.printStackTrace();
						}
						
						// The reload is prompted even after a failed write; the main loop reloads
						// only when the file's modification time changed.
						promptConfigReload();
					}
				}
				secresp.secureSendNoBlock(response, respondConv);
			}
			else if(type == 1589706770)
			{
				/* type | machine name */
				MachineName name = MachineName.fromMessage(message);
				// Renames under config_LOCK and saves; no reply is sent.
				synchronized(config_LOCK) {
				config.setName(name.toString());
				
				File configFile = SimpleGatewayConfig.getConfigLocation();
				try {
					config.save(configFile, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				}
			}
			else if(type == 1589706776)
			{
				System.out.println("[SimpleGatewayService] Asked to migrate");
				/* type | add messenger | removal messenger */
				Message madd = message.getNextMessage();
				// Both parts are nested messages: the add part holds [URL, key hash] and the
				// remove part holds [URL]; an empty part changes nothing.
				Message mremove = message.getNextMessage();
				
				// The acknowledgement goes out before the config is changed.
				Message response = new Message(1589706776);
				secresp.secureSendNoBlock(response, respondConv);
				
				String removeURL = "";
				String addURL = "";
				String publicKeyHash = null;
				if(madd.length() > 0)
				{
					/* url | public key hash */
					addURL = madd.getNextString();
					if(addURL.length() > 0)
					{
						publicKeyHash = madd.getNextString();
						System.out.println("[SimpleGatewayService] Migrating to URL [" + addURL + "] (" + publicKeyHash + ")");
					}
				}
				if(mremove.length() > 0)
				{
					removeURL = mremove.getNextString();
					if(removeURL.length() > 0)
						System.out.println("[SimpleGatewayService] Migrating from URL [" + removeURL + "]");
				}
				
				synchronized(config_LOCK) {
				// Rebuilds the URL list: everything except the removed URL is kept, and the
				// removed one loses its messenger and stored hashes. For [A, B], removing A and
				// adding C with hash h gives [B, C] with h stored for C.
				String[] rawURLs = config.getRawURLs();
				
				ArrayList<String> newURLs = new ArrayList<String>();
				boolean removed = false;
				boolean added = false;
				boolean existsAlready = false;
				for(String url : rawURLs)
				{
					if(url != null && removeURL != null)
					{
						// Noting whether the new URL is already listed keeps it from being added
						// twice; when it is, its stored hash is left unchanged.
						if(!url.equals(removeURL))
						{
							System.out.println("[SimpleGatewayService] Keeping existing URL " + url);
							newURLs.add(url);
							if(addURL != null && url.equals(addURL))
								existsAlready = true;
						}else{
							System.out.println("[SimpleGatewayService] Removing existing URL " + url);
							SecureMessengerDB.clearSecureMessenger(url, "cleared any secmsg for newly added URL");
							removed = true;
							config.removeUrlHashes(url);
						}
					}
				}
				// A new URL starts with any old messenger cleared and the given key hash stored
				// for it.
				if(addURL != null && !existsAlready && addURL.length() > 0)
				{
					System.out.println("[SimpleGatewayService] Adding new URL " + addURL);
					SecureMessengerDB.clearSecureMessenger(addURL, "cleared any secmsg for newly added URL");
					newURLs.add(addURL);
					
					config.setUrlPublicKeyHash(addURL, publicKeyHash);
				}else{
					System.out.println("[SimpleGatewayService] No need to add new URL " + addURL + " since it is already in the list");
				}
				
				String[] tmp = newURLs.toArray(new String[0]);
				// Poll threads are not changed here; the main loop reconciles them against the
				// saved URL list.
				config.setURLs(tmp);
				
				System.out.println("[SimpleGatewayService] Saving migrated config");
				File configFile = SimpleGatewayConfig.getConfigLocation();
				try {
					config.save(configFile, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				}
			}else if(type == 1589706760)
			{
				/* type | password */
				Message response = new Message(1589706760);
				// Same password rule; the reply is [false, saved config] on success and [true] on
				// refusal.
				String password = message.getNextString();
				boolean passwordRequired = false;
				if(password == null && config.getPassword() != null)
					passwordRequired = true;
				if(password != null && config.getPassword() != null && !password.equals(config.getPassword()))
					passwordRequired = true;
				if(passwordRequired)
				{
					response.append(true);
				}else{
					response.append(false); // no error
					try {
						// If saving to a value fails, the reply holds only the false flag.
						response.append(config.save(false));
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				secresp.secureSendNoBlock(response, respondConv);
			}
			else if(type == 1589706758)
			{
				/* type | on */
				boolean on = message.getNextBoolean();
				
				// The switch is applied, the app updated and the state saved as one step under
				// monitoringSwitch_LOCK; alerts are refreshed after leaving it.
				if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
				{
					if(on)
						DDLog.log(messengerID, "Monitoring requested to be turned ON");
					else
						DDLog.log(messengerID, "Monitoring requested to be turned OFF");
				}
				
				try {
					synchronized(monitoringSwitch_LOCK)
					{
						System.out.println("[Monitoring] Monitoring requested to be switched " + (on ? "On" : "Off"));
						isMonitoring = on;
						updateMonitoringAppStatus();
						System.out.println("[Monitoring] Monitoring state switched " + (isMonitoring ? "On" : "Off"));
						System.out.println("[Monitoring] Monitoring allowed? " + config.allowMonitoring);
						saveMonitoringState();
					}
					updateGlobalEvents();
				}catch(Exception x)
				{
					System.out.println("[Metadata Upload] Failed to set monitoring to " + on);
					x.printStackTrace();
				}
			}
			else if(type == 1589706769)
			{
				/* type | [ip | mac] */
				DatagramSocket ds = null;
				try {
					ds = new DatagramSocket();
					// The message is read as pairs of byte arrays [ip, mac], one wake-on-LAN
					// packet per pair: six elements give three packets. A failure for one pair
					// does not stop the rest.
					for(int i = 0; i < message.length(); i += 2)
					{
						byte[] ip = message.getNextByteArray();
						byte[] mac = message.getNextByteArray();
						
						try {
							WakeOnLan.doWOL(ds, ip, mac);
						}catch(Throwable x)
						{
							x.printStackTrace();
						}
					}
				}catch(Throwable t)
				{
					t.printStackTrace();
				}finally{
					try{if(ds != null) ds.close();}catch(Exception x){}
				}
			}
			else if(type == 1589706777)
			{
				/* type | full list | clock | hash | [alert messages] */
				boolean fullList = message.getNextBoolean();
				// Layout: [full-list flag, clock, hash, one skipped nested message, then alert
				// messages].
				long alertsModClock = message.getNextLong();
				long alertsHash = message.getNextLong();
				// This nested message is read only to move past it.
				message.getNextMessage();
				
				if(CentralDebugging.SG_ALERTS)
					System.out.println("[Alerts] Received update from " + messengerID +
									   ": " + fullList + ", " + alertsModClock + ", " + alertsHash + " " + message.length());
				
				AlertRegistry alertRegistry = getAlertRegistry(messengerID);
				
				ArrayList<ResourceContainer> all;
				// Updates run under the registry's map lock: a full list clears it first, each
				// alert is added for all machines, the global clock is set, and the poll thread's
				// owned set is rebuilt.
				synchronized(alertRegistry.getMapLOCK())
				{
					if(fullList)
						alertRegistry.clearAll();
					
					while(message.hasNext())
					{
						try {
							// A malformed alert is logged and skipped; the others are still added.
							Alert alert = ResourceSerialiser.alertFromMessage(message.getNextMessage());
							if(CentralDebugging.SG_ALERTS)
								System.out.println("[Alerts] Updating alert " + alert.getName());
							alertRegistry.add(new LocatedAlert(alert, new AllMachinesAloc()));
						} catch (Exception x) {
							x.printStackTrace();
						}
					}
					
					alertRegistry.getClock().setGlobalClock(alertsModClock);
					
					all = alertRegistry.getAll();
					if(CentralDebugging.SG_ALERTS)
						System.out.println("[Alerts] " + all.size() + " total alerts");
					
					pt.alertsMap = getOwnedAlertsForRegistry(all);
				}
				
				// Verify the registry against the hash sent by the server
				{
					if(CentralDebugging.SG_ALERTS)
						System.out.println("[Alerts] AlertRegistry clock is " + alertRegistry.getClock().getCurrentClock());
					
					// The check value is the sum of a partial SHA-256 of each alert ID's ASCII
					// bytes, wrapping on overflow like any long; IDs hashing to 5 and 7 give 12.
					// Addition ignores order, so sorting does not change the sum.
					long hash = 0;
					
					Collections.sort(all, new ResourceContainerComparator());
					
					for(ResourceContainer rc : all)
					{
						if(rc instanceof LocatedAlert)
						{
							LocatedAlert la = (LocatedAlert)rc;
							try {
								if(CentralDebugging.SG_ALERTS)
									System.out.println("[Alerts] Hashing: " + la.getAlert().getID());
								long cur = BCUtil.getPartialSha256of(la.getAlert().getID().getBytes("ASCII"));
								if(CentralDebugging.SG_ALERTS)
									System.out.println("[Alerts] " + la.getAlert() + " hashed to " + cur);
								hash = hash + cur;
								if(CentralDebugging.SG_ALERTS)
									System.out.println("[Alerts] Registry hash is now " + hash);
							} catch (UnsupportedEncodingException x) {
								x.printStackTrace();
							}
						}
					}
					
					// A mismatch sets the global clock to zero; a full list that still fails to
					// match also logs a warning.
					if(hash != alertsHash)
					{
						if(fullList)
							System.out.println("[Alerts] ***Warning: received full alert list but hash did not match");
						
						if(CentralDebugging.SG_ALERTS)
							System.out.println("[Alerts] List doesn't match up with serfver, will request full list and set AlertRegistry global clock to zero");
						alertRegistry.getClock().setGlobalClock(0);
					}else{
						if(CentralDebugging.SG_ALERTS)
							System.out.println("[Alerts] Alert list verified OK");
						
					}
				}
				{
					if(CentralDebugging.SG_ALERTS)
						System.out.println("[Alerts] Marking AlertRegistry for saving");
					// Saving is scheduled for ten seconds later, not done on this thread.
					alertRegistry.scheduleSaveInTenSeconds();
				}
				
				// The reply carries the registry's current clock after any reset.
				Message clock = createMessage(1589706778, masterid);
				clock.append(alertRegistry.getClock().getCurrentClock());
				
				secresp.secureSendNoBlock(clock, respondConv);
				
				// The monitoring app gets the updated alert set.
				updateGlobalEvents();
			}
			else if(type > 1589723136 && type < 1589727231)
			{
				// Both range bounds are exclusive; a null response from the file handler means no
				// reply.
				Message response = remoteFSMessageHandler.handle(message);
				if(response != null)
					secresp.secureSendNoBlock(response, respondConv);
			}
			else if(type == 1589706780)
			{
				// Messenger ID and server address are added to the end of the request before it
				// goes to the monitoring app.
				message.append(messengerID);
				message.append(pt.serverAddress); // put on server address at end too
				
				// Forces the monitoring app on for five minutes so the run request is served even
				// with monitoring off.
				forceMonitoringOnForRun();
				updateMonitoringAppStatus();
				
				if(CentralDebugging.MONAPI_SHOW_FORWARDING)
					System.out.println("[Metadata Upload] Forwarding run-respond " + message.toPretty(PC.REFS));
				monitoring.forwardRequest(message);
			}
			else if(type > 1589727232 && type < 1589735424)
			{
				// Monitoring-range requests are passed on only while monitoring is on, restarting
				// the app first if it is down; otherwise they are dropped.
				if(isMonitoring)
				{
					if(!monitoring.isOn())
					{
						synchronized(monitoringSwitch_LOCK)
						{
							updateMonitoringAppStatus();
						}
						updateGlobalEvents();
					}
					
					if(monitoring.isOn())
					{
						if(CentralDebugging.MONAPI_SHOW_FORWARDING)
							System.out.println("[Metadata Upload] Forwarding " + message.toPretty(PC.REFS));
						monitoring.forwardRequest(message);
					}
				}else{
					System.out.println("[Metadata Upload] Discarding request to forward monitoring message");
				}
			}
		}
	}
	
	/**
	 * Blocks decryption-failure renegotiations for ten minutes, using the same deadline
	 * renegotiateSecurityFromIncomingMessageFail checks.
	 */
	private static void disallowRenegotiationsDueToIncomingMessagFail()
	{
		nextIncomingFailReneg = System.currentTimeMillis() + (1000l * 60l * 10l);
	}
	
	
	/**
	 * Asks every poll thread to renegotiate for the given transport; only the thread owning it
	 * acts.
	 */
	static class SecurityRenegotiationThread extends Thread
	{
		LossyTransport problemSource;
		public SecurityRenegotiationThread(LossyTransport problemSource)
		{
			this.problemSource = problemSource;
		}
		
		public void run()
		{
			// A request arriving while another is running returns at once and is lost.
			synchronized(renegotiate_LOCK)
			{
				if(renegotiation_running)
					return;
				renegotiation_running = true;
			}
			// An exception from any thread restarts the pass over all threads after two seconds,
			// up to ten passes; a clean pass stops the loop.
			int i;
			// retry up to 10 times, pausing between failed attempts
			for(i = 0; i < 10; i++)
			{
				try{
					for(int z = 0; z < pollThreads.size(); z++)
					{
						PollThread pt = pollThreads.get(z);
						
						pt.transportRequiresSecurityRenegotiation(problemSource);
					}
					break;
				}catch(Exception x)
				{
					x.printStackTrace();
					try{Thread.sleep(2000);}catch(Exception y){}
				}
			}
			synchronized(renegotiate_LOCK)
			{
				renegotiation_running = false;
			}
		}
	}
   
   // Handles incoming lossy messages: secure messages, renegotiation requests and lossy/guaranteed echo tests.
   static class LossyClientSgListener implements LossyMessageHandler {
      /**
       * Decodes an incoming lossy message and acts only on the current protocol: secure messages
       * go to SecureMessenger, a renegotiation request starts one unconditionally, and two echo
       * types reply for testing.
       */
      public void handleAsyncMessage(byte[] data, LossyTransport respond, Long respondConversation) {
         Message message = MessageUtils.bytesToMessage(data);
         if(message == null) {
            System.out.println("Dropped invalid message from " + respond.getUnderlyingProtocolDescription() + "/" + respondConversation);
            return;
         }
         
         // 0. Check Current Protocol.
         int msgType = message.getType();
         // Messages from another protocol version are dropped without a log line.
         if(!LossyUtils.isCurrentProtocol(msgType))
            return;
         
         // 1. Handle message.
         switch(msgType) {
         // SecureMessenger related.
         case 274596444:
         case 274596432:
            try { 
               // A decryption failure triggers a renegotiation, limited to one every ten minutes;
               // other I/O errors are only logged.
               SecureMessenger.handleIncomingSecureMessage(data, respond, respondConversation, false); 
            } catch (SecMsgDecryptionError x) {
               System.out.println("[SecMsg] Unable to process incoming message - " + x.getMessage());
               renegotiateSecurityFromIncomingMessageFail(respond);
            } catch (IOException x) {
               x.printStackTrace();
            }
            break;
            
         case 274596505: 
            renegotiateSecurity(respond);
            break;  
            
         // Test related.
         case PC.UDP_LOSSY_ECHO: 
            System.out.println("[LossyMessageTest] Message " + message + ", appending and echoing");
            // The echo reply has the type plus one and an extra string.
            message.setType(message.getType() + 1);
            message.append("(machine response)");
            lossyclient.sendLossy(respond, MessageUtils.messageToBytes(message), respondConversation);
            break;
            
         case PC.UDP_GUARANTEED_ECHO: 
            // About half of guaranteed echoes are dropped on purpose, exercising the guaranteed
            // path's resends.
            if(Math.random() < 0.50) {
               System.out.println("[LossyMessageTest] G-Message " + message + ", dropping");
            } else {
               System.out.println("[LossyMessageTest] G-Message " + message + ", appending and echoing");
               message.setType(message.getType() + 1);
               message.append("(machine response)");
               lossyclient.sendGuaranteed(respond, MessageUtils.messageToBytes(message), respondConversation);
            }
            break;
         }
      }
   }
   
   /**
    * Starts at most one renegotiation per ten minutes for decryption failures, sharing the
    * deadline set when the server asks to split the ID.
    */
   private static void renegotiateSecurityFromIncomingMessageFail(LossyTransport problemSource) {
      long now = System.currentTimeMillis();
      if(now > nextIncomingFailReneg) {
         nextIncomingFailReneg = now + (10L * 60L * 1000L);
         if(CentralDebugging.RENEGOTIATION_TRACING)
            new Exception("Renegotiate Security (incoming message fail)").printStackTrace();
         new SecurityRenegotiationThread(problemSource).start(); 
      }
   }
   
   /**
    * No rate limit here; the server-requested path always starts a thread, though the running flag
    * in that thread still stops overlaps.
    */
   private static void renegotiateSecurity(LossyTransport problemSource) {
      if(CentralDebugging.RENEGOTIATION_TRACING)
         new Exception("Renegotiate Security").printStackTrace();
      new SecurityRenegotiationThread(problemSource).start(); 
   }
   
   // TESTING
   private static void testStartPolling() {
      // The flag is set before notifyAll, so a waiter in checkTestPollWait sees it when it
      // rechecks.
      test_POLLING = true;
      synchronized(test_BEGIN) {
         test_BEGIN.notifyAll();
      }
   }
   
   /**
    * Running poll threads block at their next checkTestPollWait call.
    */
   private static void testStopPolling() {
      test_POLLING = false;
   }
   
   /**
    * With every messenger cleared, the next claim finds none and sets one up when the setup window
    * allows.
    */
   private static void testRenegotiate() {
      SecureMessengerDB.clearAllSecureMessengers();
   }
   
   private static void testKillHttpSocket() {
      for(PollThread pt : pollThreads) {
         pt.testKillHttpSocket();
      }
   }
   
   /**
    * Maps test controller commands to the same hooks as the IPC commands; unknown commands are
    * ignored.
    */
   static class SGTestInstance implements JWTestable {
      public String getTestableAppName() {
         return TestUtils.APP_RA_SERVICE;
      }
      
      public void call(String str, Message m) throws IOException {
         if(str.equals(TestUtils.RA_CMD_startPolling)) {
            testStartPolling();
         } else if(str.equals(TestUtils.RA_CMD_stopPolling)) {
            testStopPolling();
         } else if(str.equals(TestUtils.RA_CMD_renegotiate)) {
            testRenegotiate();
         } else if(str.equals(TestUtils.RA_CMD_killHttpSocket)) {
            testKillHttpSocket();
         }
      }
      
      /**
       * Losing the controller reports a failure and ends the process with status 1.
       */
      public void testControlConnectionFailed() {
         System.out.println("[Testing] JWTestControl connection failed, exiting");
         try {
            JWTesting.reportFail("JWTestControl connection failed to SimpleGatewayService", "");
         } catch(Throwable t) {
            t.printStackTrace();
         }
         System.exit(1);
      }
   }
}
