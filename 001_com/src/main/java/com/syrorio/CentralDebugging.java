/*
 * Keeps process-wide debug switches as public static fields, a small store of timers, counters and
 * metrics guarded by one lock, and the background threads that apply debug settings at runtime.
 * loadDebugSettings or preloadDebugSettings starts a CheckThread that polls for a debug.txt file
 * in the working directory, two levels up, or an optional directory. On each change it loads the
 * file as Properties, acts on a set of special keys, sets any public static field whose name
 * matches a key, and then pushes the NodeLink and UdpTransport flags through applyDebugSettings.
 * The first pass that finds the file redirects System.out and System.err through a DualPrintstream
 * into a log file whose path becomes logPath. MemTracker and ThreadTracker threads print memory
 * and thread statistics and write heap and stack dumps next to that log.
 */
package com.syrorio;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.udp.UdpTransport;
import com.syrorio.shelp.util.OneClock;
import com.syrorio.shelp.util.TaggedPrintStream;
import com.syrorio.utils.DualPrintstream;
import com.syrorio.utils.os.SystemInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jwrapper.jwutils.JWSystem;
import jwrapper.updater.JWLaunchProperties;

import utils.files.ZipUtils;
import utils.ostools.OS;
import utils.ostools.debug.ThreadCountPrinter;
import utils.progtools.CheapTimingPrintStream;
import utils.progtools.Counter;
import utils.progtools.MapOfLists;
import utils.progtools.UIDeadlockDetector;
import utils.progtools.resume.TccMap;
import utils.progtools.time.TimeHierarchy;
import utils.switches.Switches;
import utils.udp.bidirectional.UDPReader;

public class CentralDebugging {
	
	/**
	 * Monitor taken by timerStart, timerStop, setMetric and all four counter methods around their
	 * reads and writes of timers, cumulates and metrics.
	 */
	static Object LOCK = new Object();
	
	/**
	 * Raw map from prefixed keys, "Counter: name" or "Metric: name", to Double values;
	 * getMetricsSnapshot hands out copies of it.
	 */
	static HashMap metrics = new HashMap();
	/**
	 * Named timers fed by timerStart and timerStop and reported as text by getTimerSummary rather
	 * than through the metrics map.
	 */
	static TimeHierarchy timers = new TimeHierarchy();
	/**
	 * Running totals per counter name; the counterFinish variants move a total into metrics and
	 * reset it to zero.
	 */
	static HashMap<String, Double> cumulates = new HashMap();

	/**
	 * Combined stream that stdout and stderr are routed through after the first redirect; stays
	 * null until then, and the debugger launch threads add their own print streams to it.
	 */
	static DualPrintstream dp;
	/**
	 * Path of the redirect log file; null until CheckThread redirects output.
	 */
	static String logPath;
	
	/**
	 * Returns null until a CheckThread has redirected output into a log file.
	 */
	public static String getLogFilePath() {
		return logPath;
	}
	
	/**
	 * Resolution order is the directory holding the redirect log, then the JWrapper all-app
	 * logging folder when running under JWrapper, then the working directory; for example logPath
	 * "./debug_x.log" and name "a.txt" give the absolute form of "./a.txt".
	 */
	public static String getFilePathInSameDirAsLog(String name) {
		if (logPath != null) return new File(new File(logPath).getParent(), name).getAbsolutePath();
		if (JWLaunchProperties.isJWrapperSetup()) {
			File logsFolder = JWSystem.getAllAppLoggingFolder();
			if (logsFolder != null) {
				return new File(logsFolder, name).getAbsolutePath();
			}
		}
		
		return new File(name).getAbsolutePath();
	}
	
	/**
	 * No-op unless ALL_METRICS is true, as with every timer, counter and setMetric call below.
	 */
	public static void timerStart(String timer) {
		if (ALL_METRICS) {
			synchronized (LOCK) {
				timers.start(timer);
			}
		}
	}

	public static void timerStop(String timer) {
		if (ALL_METRICS) {
			synchronized (LOCK) {
				timers.stop(timer);
			}
		}
	}

	/**
	 * Resets the running total to zero and discards whatever had been added since the last finish.
	 */
	public static void counterStart(String counter) {
		if (ALL_METRICS) {
			synchronized (LOCK) {
				cumulates.put(counter, new Double(0));
			}
		}
	}

	/**
	 * An unknown counter starts at val, so counterAdd works without a prior counterStart; adding
	 * 2.5 and then 1.5 leaves a total of 4.0.
	 */
	public static void counterAdd(String counter, double val) {
		if (ALL_METRICS) {
			synchronized (LOCK) {
				Double tot = cumulates.get(counter);
				if (tot == null) {
					cumulates.put(counter, new Double(val));
				} else {
					cumulates.put(counter, new Double(val + tot.doubleValue()));
				}
			}
		}
	}

	/**
	 * Publishes the running total under "Counter: name", overwriting any earlier value, and resets
	 * it to zero; a second finish with no adds in between publishes 0.0, while a name that was
	 * never started or added leaves metrics untouched.
	 */
	public static void counterFinish(String counter) {
		if (ALL_METRICS) {
			synchronized (LOCK) {
				Double l = cumulates.get(counter);
				cumulates.put(counter, new Double(0));
				if (l != null) {
					metrics.put("Counter: " + counter, l);
				}
			}
		}
	}

	/**
	 * Publishes the total only when no value is stored yet or it beats the stored one; with 5.0
	 * stored, a total of 3.0 leaves 5.0 and a total of 7.0 replaces it, and the running total is
	 * reset either way.
	 */
	public static void counterFinishIfMax(String counter) {
		if (ALL_METRICS) {
			synchronized (LOCK) {
				Double l = cumulates.get(counter);
				cumulates.put(counter, new Double(0));
				if (l != null) {
					Number d = (Number) metrics.get("Counter: " + counter);
					if (d != null) {
						if (d.doubleValue() < l) {
							metrics.put("Counter: " + counter, l);
						}
					} else {
						metrics.put("Counter: " + counter, l);
					}
				}
			}
		}
	}
	/**
	 * Demo entry point: turns metrics on, times "test" once and "woot" ten times at roughly 100 ms
	 * each, then prints the metrics snapshot as key = value lines sorted by key.
	 */
	public static void main(String[] args) throws InterruptedException {
		ALL_METRICS = true;
		timerStart("test");
		Thread.sleep(100);
		timerStop("test");
		for (int i=0; i<10; i++) {
		timerStart("woot");
		Thread.sleep(100);
		timerStop("woot");
		}
		HashMap map = getMetricsSnapshot();
		Object [] keys = map.keySet().toArray();
		Arrays.sort(keys);
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<keys.length; i++) {
			sb.append(keys[i]+" = "+map.get(keys[i]));
			sb.append("\n");
		}
		System.out.println(sb);
	}
	/**
	 * Mirror of counterFinishIfMax that keeps the smallest published total; with 5.0 stored, 3.0
	 * replaces it and 7.0 does not.
	 */
	public static void counterFinishIfMin(String counter) {
		if (ALL_METRICS) {
			synchronized (LOCK) {
				Double l = cumulates.get(counter);
				cumulates.put(counter, new Double(0));
				if (l != null) {
					Number d = (Number) metrics.get("Counter: " + counter);
					if (d != null) {
						if (d.doubleValue() > l) {
							metrics.put("Counter: " + counter, l);
						}
					} else {
						metrics.put("Counter: " + counter, l);
					}
				}
			}
		}
	}

	/**
	 * Overwrites any earlier value under "Metric: name"; unlike counters there is no accumulation.
	 */
	public static void setMetric(String name, double val) {
		if (ALL_METRICS) {
			synchronized (LOCK) {
				metrics.put("Metric: " + name, new Double(val));
			}
		}
	}

	/**
	 * Swaps in a fresh map, so snapshots taken earlier keep the old entries.
	 */
	public static void clearAllMetrics() {
		metrics = new HashMap();
	}

	/**
	 * A shallow clone; since its values are Doubles, later counter or metric updates do not show
	 * up in a snapshot already taken.
	 */
	public static HashMap getMetricsSnapshot() {
		return (HashMap) metrics.clone();
	}

	public static String getTimerSummary() {
		return timers.dumpStats();
	}

	/**
	 * Set to true by CheckThread when it first redirects output into a log file.
	 */
	public static boolean DEBUGGING_ON = false;
	
	public static boolean VERY_LARGE_SCALE_SG = false;
	
	/**
	 * Read when a CheckThread starts, before that thread reads debug.txt; true starts a MemTracker
	 * in production mode.
	 */
	public static boolean HEAP_AND_THREAD_DEBUGGING_ALWAYS = true;
	
	/**
	 * Being final, a debug.txt key of this name makes the reflective set throw, and that loop
	 * swallows the exception, leaving the value unchanged.
	 */
	public static final boolean VERBOSE_UNPACKING = false;
	// CDBG
	public static boolean DDEBUG_ON = false;
	
	// CDBG
	public static boolean DDEBUG_PROXYSERVER_LIST_UPDATES = DDEBUG_ON;
	// CDBG
	public static boolean DDEBUG_PROXYSERVER_MONITORING = DDEBUG_ON;
	// CDBG
	public static boolean DDEBUG_PROXYSERVER_MESSAGING = DDEBUG_ON;
	// CDBG
	public static boolean DDEBUG_PROXYSERVER_SECMSG = DDEBUG_ON;
	// CDBG
	public static boolean DDEBUG_PROXYSERVER_LOSSY = false;
	// CDBG
	public static boolean DDEBUG_PROXYSERVER_LOSSY_LARGE = false;
	// CDBG
	public static boolean DDEBUG_PROXYSERVER_LOSSY_LARGE_OVERSLEEP = false;
	// CDBG
	public static boolean DDEBUG_PROXYSERVER_WOL = false;

	public static boolean DUMP_SESSION_PERFORMANCE_ALWAYS = true;

	// CDBG
	public static String SHOW_TRACE_FOR_STDOUT_FLAG = null;

	public static boolean USE_BCU_FOR_SESSION = true;
	
	public static boolean LIGHTWEIGHT_FILE_TRANSFER = false;
	/**
	 * An int field, so the reflective loop in CheckThread sets it only from a value that parses as
	 * an integer, such as "250".
	 */
	public static int SET_LIGHTWEIGHT_QUERY_MS = 0;
	
	// CDBG
	public static boolean SILENT = false;

	/**
	 * Package-private, so getFields does not return it and debug.txt cannot switch it; only code
	 * in this package, such as main, turns metrics on.
	 */
	static boolean ALL_METRICS = false;

	// CDBG
	public static boolean FS_JOURNALING_VERBOSE = false;
	// CDBG
	public static boolean FS_JOURNALING_CHANGES = false;

	// CDBG
	public static boolean SECMSG_HANDLING = false;
	
	public static boolean SECMSG_NO_BUSY_WAIT = false;
	
	// CDBG
	public static boolean SECMSG_LOOKUPS = false;
	
	public static boolean SECMSG_TRACE_VERIFY_REQUESTS = false;

	public static boolean SECMSG_SHOW_OVERLOAD = false;
	public static boolean SECMSG_SHOW_ALL_DROPPED = true;
	// CDBG
	public static boolean MUPLOAD_ALL = false;

	public static boolean MUPLOAD_WOL = true;

	public static boolean MUPLOAD_TCM_VERBOSE = false;

	public static boolean MUPLOAD_RUN_RESPONSE_VERBOSE_TC = false;
	public static boolean MUPLOAD_RUN_RESPONSE_VERBOSE_PX = false;

	public static boolean MONAPI_SHOW_FORWARDING = false;
	public static boolean MONAPI_SHOW_SENDS_AND_TRANS = false;

	public static boolean DEBUG_INPUT_BUFFERING_LAG = false;
	
	public static boolean SHOW_KEY_INPUT_CODES = false;
	public static boolean SHOW_KEY_OUTPUT_CODES = false;
	
	// CDBG
	public static boolean SHOW_ALL_INPUT_MESSAGES = false;
	
	// CDBG
	public static boolean VERBOSE_MOUSE_INPUT = false;
	
	public static boolean MMOVE_PRINT_ALL_COMMANDS = false;
	public static boolean FORCE_MMOVE_USE_ROBOT = false;

	// CDBG
	public static boolean UDP_VERBOSE = false;

	// CDBG
	public static boolean UDP_VERIFY_PACKET_LOSS_UNDER_DIRECT_UDP = false;

	// CDBG
	public static boolean MSG_VERBOSE = false;
	
	public static boolean MSG_VERBOSE_ALL = false;
	
	/**
	 * These connection switches are also read and written by loadCentralisedSwitchesFromProperties
	 * and saveCentralisedSwitchesToProperties, where a key's presence alone means on.
	 */
	public static boolean DISABLE_CONNECTION_HTTP = false;
	public static boolean DISABLE_CONNECTION_TCP = false;
	public static boolean DISABLE_CONNECTION_SSL = false;

	public static boolean DISABLE_CONNECTION_UDP_VIA_SERVER = false;

	public static boolean DISABLE_CONNECTION_UDP = false;

	public static boolean ALWAYS_ATTEMPT_FULL_UDP_DIRECT = false;

	public static boolean NEVER_STORE_UDP_ALLOW_PS = false;

	public static boolean LOSSY_SECURITY = false;

	public static boolean LOSSY_PRINT_USER_MESSAGES = false;
	public static boolean LOSSY_PRINT_ALL_MESSAGES = false;
	public static boolean LOSSY_PRINT_LARGE_MESSAGES = false;

	public static boolean CLUSTERING_MESSAGES = false;

	public static boolean REPORT_SESSION_RTTS_ON_SWITCH = true;
	
	public static boolean SESSION_STARTUP = true;
	
	public static boolean WALLPAPER_DISABLING = false;

	public static boolean KEEP_SERVICE_FILES = false;
	
	// CDBG
	public static boolean TECH_UI_VERBOSE_PAINT = false;

	// CDBG
	public static boolean TECH_UI_MACHINE_NOTIFICATIONS = false;

	// CDBG
	public static boolean TECH_CLIENT_SHOW_ALL_NOTIFICATIONS = false;

	// CDBG
	public static boolean TECH_RUN_COMMAND_TESTS_NOTIFICATION_PANEL = false;

	// shows stacktraces on *failed* connection attempts
	public static boolean PRINT_STACK_ON_CONNECTION_FAIL = true;

	public static boolean DEBUG_NORTHPANEL_LOCK = false;
	
	public static boolean FILE_TRANSFER = false;
	
	// CDBG
	public static boolean SEND_UNRECOGNISED_KEYS_AS_PASTE = false;
	
	// CDBG
	public static boolean KEYMAPPED_CHARACTERS_VERBOSE = false;
	
	// CDBG
	public static boolean TECH_CLIENT_HANDLING = false;
	
	// CDBG
	public static boolean MOBILE_REQUEST_HANDLING = false;
	
	// CDBG
	public static boolean MOBILE_PRINT_INPUT = false;
	
	// CDBG
	public static boolean SCREEN_NO_PROCESSING_READ_FROM_PIPE_ONLY = false;
	
	// CDBG
	public static boolean LOW_COLDEPTH_ON_DRAG = false;
	
	// CDBG
	public static boolean DRAGS_AS_TRANSLATIONS = false;
	public static boolean ALLOW_CHANGE_FILTERING_SIZE = false;
	
	// CDBG
	public static boolean CACHE_ALL_CHUNKS = true;
	
	// CDBG
	public static boolean CACHE_EXTERNAL_PROCESS = false;
	
	// CDBG
	public static boolean VISUALLY_SHOW_CACHING = false;
	
	public static boolean DEBUG_SCR_CACHING_VERBOSE = false;
	
	// CDBG
	public static boolean DEBUG_TRANSLATIONS_CROP_RIGHT = true;
	// CDBG
	public static boolean DETECT_DRAGS_ALWAYS = false;
	// CDBG
	public static boolean DEBUG_DRAG_TRANSLATIONS_VERBOSE = false;
	
	// CDBG
	public static boolean STORE_SCREEN_DEBUG_DUMPS = false;
	// CDBG
	public static boolean VISUALLY_SHOW_TRANSLATIONS = false;
	
	// CDBG
	public static boolean NO_MOUSE_DELAYS_FOR_DOUBLECLICK = false;
	public static boolean VERBOSE_DOUBLE_CLICK_SIMULATION = false;
	public static boolean SIMULATE_DOUBLE_CLICKS_IF_REQUIRED = true;
	
	// CDBG
	public static boolean SCR_ADAPTIVE_DELAY = false;
	
	// CDBG
	public static boolean SCREEN_DPI_TRANSLATION = false;
	
	// CDBG
	public static boolean SCR_TEST_SCREEN_COMPRESSION = false;
	
	// CDBG
	public static boolean SCR_VERBOSE_CHUNK_SEND = false;
	
	// CDBG
	public static boolean SCR_FORCE_SEND_ALL_CHUNKS = false;
	public static boolean SCR_FORCE_SEND_NO_CHUNKS = false;
	public static boolean SCR_FORCE_LARGE_CHUNKS = false;
	
	public static boolean SCR_NO_VISTAPLUS_CONTEXTUAL_NONNATIVE_GRABS = true;
	public static boolean SCR_VISTAPLUS_CONTEXTUAL_NONNATIVE_GRABS_EVERY_FRAME = false;
	public static boolean SCR_FORCE_NON_NATIVE_FILTERING = true;
	
	// CDBG
	public static boolean SCR_GRAB_VERBOSE = false;
	// CDBG
	public static boolean SCR_GRAB_DUMP_VERBOSE = false;
	
	public static boolean SCR_NO_BATCH_SCREEN_PACKETS = false;
	
	public static boolean SCR_NO_FLUSH_ALL_BUFFERS = false;
	
	public static boolean SCR_SEND_NOTHING_ON_NO_CHANGE = true;
	
	public static boolean SCR_SEND_THREAD_VERBOSE = false;
	public static boolean SCR_FORCE_NON_JNI_GRAB = false;

	public static boolean SCR_NO_CHECK_FOR_BLACK_SCREEN = false;
	public static boolean SCR_USE_MINIMAL_ENCODING = true;
	// CDBG
	public static boolean SCR_USE_COLOUR_RLE = true;
	
	// CDBG
	public static boolean SCR_GRAB_OPENGL_NATIVE = false;
	
	// CDBG
	public static boolean SCR_DISABLE_IMMEDIATE_SEND_AROUND_CURSOR = true;
	public static boolean SCR_FORCE_NON_NATIVE_GRAB = false;
	
	// CDBG
	public static boolean SCR_DECOMPRESS_NO_BUFFERS = false;
	
	public static boolean SCR_VERBOSE_SCALING = true;
	
	// ** RECORDING - CDBG
	
	public static boolean SCR_RECORD_SCREEN = false;
	public static boolean SCR_PLAYBACK_SCREEN = false;
	
	public static boolean SCR_SHOW_UPDATE_REGIONS = false;
	
	// ** NODELINK
	
	// CDBG
	public static boolean DISALLOW_UDP_SESSIONS = false;
	
	public static boolean ATTEMPT_UDP_DIRECT = true;
	
	public static boolean UDP_DURING_SDEMO = true;
	
	public static boolean ATTEMPT_UDP_TO_SERVER = false;
	
	public static boolean DEBUG_NL_PACKET_LOSS_LONG = false;
	public static boolean DEBUG_NL_PACKET_LOSS_VERY_LONG = false;
	
	/**
	 * When true, applyDebugSettings sets the TccMap status frequency to 10000; turning it false
	 * later does not reset that frequency.
	 */
	public static boolean TCC_MAP_PRINT_REGULARLY = false;
	
	public static boolean NL_FORCE_HTTP_ONLY = false;
	public static boolean NL_FORCE_HTTPS_IF_POSSIBLE = false;
	
	/**
	 * Copied into the matching UdpTransport statics on every applyDebugSettings call, including
	 * when they are false.
	 */
	public static boolean NL_UDP_TRANSPORT_VERBOSE_LIVENESS = false;
	public static boolean NL_UDP_TRANSPORT_VERBOSE_EVERY_PACKET_SENT = false;
	public static boolean NL_UDP_TRANSPORT_VERBOSE_UDP_PACKET_TIMING = false;
	public static boolean NL_UDP_TRANSPORT_VERBOSE_EVERY_PACKET_RECEIVED = false;
	
	public static boolean NL_VERBOSE_RESEND = true;
	
	public static boolean NL_VERBOSE_FLOW_RATE = false;
	
	public static boolean NL_VERBOSE_RTT = false;
	
	public static boolean NL_VERBOSE_ACKS = false;
	
	/**
	 * This group of NL_VERBOSE flags is copied into the matching NodeLink statics on every
	 * applyDebugSettings call.
	 */
	public static boolean NL_VERBOSE_PACKET_SEND_RESEND = false;
	public static boolean NL_VERBOSE_PACKET_SEND_NORMAL = false;
	public static boolean NL_VERBOSE_PACKET_READ = false;
	public static boolean NL_VERBOSE_HOLEY_BIG_BUFFER = false;
	public static boolean NL_VERBOSE_OOOP = false;
	public static boolean NL_VERBOSE_KEEPALIVE = false;
	public static boolean NL_VERBOSE_FYI = false;
	
	public static boolean NL_VERBOSE_CLOCK_SKEW = false;
	
	public static boolean NL_VERBOSE_UNACKED_HISTORY = false;
	
	public static boolean NL_VERBOSE_INCOMING_SOCKETS = false;
	
	/**
	 * Copied into NodeLink's default maximum only while NL_FORCE_WRITE_SMALL_PACKETS is true.
	 */
	public static int NL_FORCE_MAX_FLOW_CONTROLLED_PACKET_SIZE = 512;
	public static boolean NL_FORCE_WRITE_SMALL_PACKETS = false;
	
	// CDBG
	public static boolean WS_TIMED_REQUESTS = false;
	
	// CDBG
	public static boolean WS_VERBOSE_REQUESTS = false;
	
	// CDBG
	public static boolean WS_VERBOSE_CONNECTION_AND_REQUEST = false;
	
	// CDBG
	public static boolean WS_VERBOSE_REQUESTS_INCLUDING_SG_MACHINES = false;
	
	public static boolean WS_VERBOSE_JAVASCRIPT = false;
	
	// CDBG
	public static boolean LW_DEBUG_LIGHTWEIGHT_PRIMARY = false;
	
	public static boolean LW_DEBUG_MOBILE_ALL_REQUESTS = false;
	public static boolean LW_DEBUG_DEMO_ALL_REQUESTS = false;
	
	public static boolean DEBUG_WEBDOWNLOADSERVER_COUNT = false;
	
	public static boolean DEBUG_WDS_PING = false;
	
	public static boolean TCC_INS_OUTS = false;
	
	public static boolean ALERT_STATE_VERBOSE = false;
	public static boolean ALERT_TCP_VERBOSE = false;
	public static boolean ALERT_BASIC_ALERT = false;
		public static boolean ALERT_BASIC_ALERT_THRESHOLDS = false;
	public static boolean ALERT_BASIC_ALERT_INPUTS = false;
	public static boolean ALERT_BASIC_ALERT_LOGIC = false;
		public static boolean ALERT_REGISTRY = false;
		public static boolean ALERT_COROLLARY = false;
		
	
	public static boolean ALERT_DISK_HEALTH_DEBUG = false;
	
	public static boolean ALERT_FILE_MODIFIED_DEBUG = false;
	
	public static boolean ALERT_MEMORY_DEBUG = false;
	
	public static boolean ALERT_WINDOWS_EVENT_LOG = false;
	
	public static boolean ALERT_PROC_RUNNING_DEBUG = false;
	
	public static boolean PX_NOTIFY_SUPPORT = true;

	public static boolean PX_SHOW_DEMO_SESSIONS = true;
	
	public static boolean PX_MONITORING_INCOMING = false;
	
	public static boolean TERMINAL_VERBOSE = true;
	
	public static boolean PX_FORCE_SSL_UPDATE_URL = false;
	
	// CDBG
	public static boolean PX_SESSION_CLAIMS = false;
	
	public static boolean PX_ALERT_SENDING = false;
	
	public static boolean PX_ALERT_SAVING_LOADING = false;
	
	public static boolean PX_ALERT_ALLOCATIONS = false;
	
	public static boolean PX_TOOLBOX = true;
	
	public static boolean PX_ALERT_HASHES = false;
	
	public static boolean PX_ALERT_EVENTS = true;
	
	public static boolean PX_WS_THREADING = false;
	
	public static boolean PX_THREAD_CREATE_CALLBACK = false;
	
	public static boolean PX_SHOW_SOCKET_TIMEOUT_STACKTRACE = false;
	
	public static boolean PX_PROCESS_SG_POLLS_BY_WAITING_THREADS = false;
	
	public static boolean PX_LOW_LIMIT_UPDATES = false;
	public static boolean PX_MEDIUM_LIMIT_UPDATES = false;
	public static boolean PX_NO_LIMIT_UPDATES = false;
	
	public static boolean PX_FAIL_ALL_UPDATES = false;
	
	public static boolean PX_SERIALISE_SECMSG_SETUPS = false;
	public static boolean PX_LIMIT_SECMSG_SETUPS = false;
	
	public static boolean DEBUG_SECMSG_INITIAL_CHAT = true;
	
	// CDBG
	public static boolean PX_VERBOSE_WTOK = false;
	
	public static boolean PX_DEBUG_RENEGOTIATE = false;
	
	public static boolean PX_VERBOSE_RECOVERY_KEY = false;
	
	public static boolean PX_VERBOSE_MACHINE_POLLING = false;
	
	public static boolean PX_LOG_ACCESS = false;
	
	/**
	 * Blocks only the production-mode heap dump in MemTracker; the threshold dumps in debug-memory
	 * mode do not check it.
	 */
	public static boolean PX_PREVENT_HEAP_DUMPS = false;
	
	public static boolean PX_VERBOSE_RESTART_REQUESTS = false;
	
	public static boolean PX_VERBOSE_MACHINE_AUTO_UDPATES = false;
	
	public static boolean PX_VERBOSE_MACHINELIST_ON_NOT_FOUND = false;
	
	public static boolean PX_VERBOSE_CUSTOMERLIST_ON_NOT_FOUND = false;
	
	public static boolean PX_VERBOSE_SCREEN_PNGS = false;
	
	public static boolean PX_VERBOSE_UDP_NATHP_RULES = false;
	public static boolean PX_VERBOSE_UDP_NATHP_RULES_ALLPACKETS = false;
	
	public static boolean PX_PREVENT_UPLOAD_ON_UPDATES = false;
	
	// CDBG
	public static boolean PX_MONITOR_SOCKETS = false;
	
	public static boolean ASYNC_VERBOSE = false;
	public static boolean ASYNC_VERBOSE_RESPONSE = false;
	
	public static boolean VIDEO_RECORD_VERBOSE = false;
	public static boolean VIDEO_QUEUE_SIZE = false;
	
	public static boolean OOB_LINK_VERBOSE = false;
	
	public static boolean GLASS_DIALOGS_VERBOSE = false;

	public static boolean PRINT_SERVER_CONFIG_ON_SAVE = false;
	
	public static boolean LOGGING_ERRORS_VERBOSE = false;
	
	public static boolean PRINT_GROUP_CONCURRENCY_LIMITING = false;
	
	public static boolean DEBUG_WREG = false;
	
	public static boolean ALERT_ROUND_TRIPPING = false;

	public static boolean ENABLE_NATIVE_HOOKS = true;
	public static boolean TECH_UI_ACCESS_MODEL = false;
	public static boolean TOOLBOX_TECH = true;
	
	public static boolean ENABLE_AUDIO = false;
	public static boolean PRINT_AUDIO_DEBUG = false;
	
	public static boolean VNC_DEBUG_INPUT = false;
	
	// ** SERVERGATE

	public static boolean SG_ALERTS = true;
	public static boolean SG_ALERTS_HASHES = true;
	
	// CDBG
	public static boolean SG_VERBOSE_HTTP_READ = false;
	
	public static boolean SG_MONITORING_SOURCE = false;
	
	public static boolean SG_ALL_INCOMING_MESSAGES = false;
	
	public static boolean SG_SERVICE_SIMULATE_STUCK = false;
	
	public static boolean SG_DNS_RESOLUTION_DEBUG = false;
	
	public static boolean SG_TEST_RENEGOTIATE_SECMSG_EVERY_TIME = false;
	
	// CDBG
	public static boolean RENEGOTIATION_TRACING = false;
	
	public static boolean TOOLBOX_REPOSITORY = false;
	
	public static boolean CHAT_VERBOSE = false;
	
	public static boolean PKHASH_PORTION_DEBUGGING = true;
	
	public static boolean CREATE_SYNTHETIC_MACHINES = false;

	/**
	 * Copies the NL and UDP verbosity flags into NodeLink and UdpTransport every time it runs, so
	 * a flag switched off in debug.txt is switched off there too; the packet size and TccMap
	 * frequency are written only while their enabling flag is true. CheckThread calls this after
	 * each reflective load.
	 */
	public static void applyDebugSettings() {
		if (NL_FORCE_WRITE_SMALL_PACKETS) {
			System.out.println("[CDBG] Max flow controlled packet size is "+NL_FORCE_MAX_FLOW_CONTROLLED_PACKET_SIZE+" from "+NodeLink.DEFAULT_MAX_FLOW_CONTROLLED_PACKET_SIZE);
			NodeLink.DEFAULT_MAX_FLOW_CONTROLLED_PACKET_SIZE = NL_FORCE_MAX_FLOW_CONTROLLED_PACKET_SIZE;
		}
		NodeLink.VERBOSE_PACKET_SEND_RESEND = NL_VERBOSE_PACKET_SEND_RESEND;
		NodeLink.VERBOSE_PACKET_SEND_NORMAL = NL_VERBOSE_PACKET_SEND_NORMAL;
		NodeLink.VERBOSE_PACKET_READ = NL_VERBOSE_PACKET_READ;
		NodeLink.VERBOSE_HOLEY_BIG_BUFFER = NL_VERBOSE_HOLEY_BIG_BUFFER;
		NodeLink.VERBOSE_OOOP = NL_VERBOSE_OOOP;
		NodeLink.VERBOSE_RESEND = NL_VERBOSE_RESEND;
		NodeLink.VERBOSE_ACKS = NL_VERBOSE_ACKS;
		NodeLink.VERBOSE_RTT = NL_VERBOSE_RTT;
		NodeLink.VERBOSE_FLOW_RATE = NL_VERBOSE_FLOW_RATE;
		NodeLink.VERBOSE_KEEPALIVE = NL_VERBOSE_KEEPALIVE;
		NodeLink.VERBOSE_FYI = NL_VERBOSE_FYI;
		NodeLink.VERBOSE_CLOCK_SKEW = NL_VERBOSE_CLOCK_SKEW;
		NodeLink.VERBOSE_UNACKED_HISTORY = NL_VERBOSE_UNACKED_HISTORY;
		NodeLink.VERBOSE_SOCKETS = NL_VERBOSE_INCOMING_SOCKETS;
		// transport
		UdpTransport.VERBOSE_LIVENESS = NL_UDP_TRANSPORT_VERBOSE_LIVENESS;
		UdpTransport.VERBOSE_EVERY_PACKET_SENT = NL_UDP_TRANSPORT_VERBOSE_EVERY_PACKET_SENT;
		UdpTransport.VERBOSE_UDP_PACKET_TIMING = NL_UDP_TRANSPORT_VERBOSE_UDP_PACKET_TIMING;
		UdpTransport.VERBOSE_EVERY_PACKET_RECEIVED = NL_UDP_TRANSPORT_VERBOSE_EVERY_PACKET_RECEIVED;
		if (TCC_MAP_PRINT_REGULARLY) {
			TccMap.TCC_MAP_STATUS_FREQUENCY = 10000;
		}
	}

	/**
	 * Serialises creation of the preload thread and the main CheckThread so that each is created
	 * at most once.
	 */
	private static Object fcheck_LOCK = new Object();
	/**
	 * Preload CheckThread, stopped and joined by DebugLoader before the main one starts.
	 */
	private static CheckThread pct;
	/**
	 * Main CheckThread; launchDebuggingUI writes its fields directly, so it needs a DebugLoader to
	 * have created it first.
	 */
	private static CheckThread ct;
	/**
	 * Third place searched for debug.txt; a log for a file found there is written in this
	 * directory's parent.
	 */
	private static File optionalDir = null;
	public static void setOptionalDebugDir(File dir) {
		optionalDir = dir;
	}
	/**
	 * Only the first call starts a thread, because pct stays set afterwards; later calls just
	 * return. The printed directories are the first two places debugTxtExistsGetFile searches.
	 */
	public static void preloadDebugSettings(String whoami, boolean checkForUIDeadlock) {
		synchronized (fcheck_LOCK) {
			if (pct == null) {
				try {
					if (!SILENT) System.out.println("[CentralDebugging] PreLoading Debug Settings for " + whoami);
				} catch (Exception x){}
				try {
					if (!SILENT) System.out.println("[CentralDebugging] checking properties in " + new File(".").getAbsoluteFile().getCanonicalPath());
				} catch (Exception x2){}
				try {
					if (!SILENT) System.out.println("[CentralDebugging] checking properties in " + new File(".." + File.separator + ".." + File.separator).getAbsoluteFile().getCanonicalPath());
				} catch (Exception x3){}
	
				pct = new CheckThread(checkForUIDeadlock);
				pct.whoami = whoami;
				pct.start();
			}
		}
	}
	
	/**
	 * A key's presence alone turns a switch on, whatever its value, even "no"; absent keys never
	 * turn off a switch that is already on. Any Throwable is printed, not thrown.
	 */
	public static void loadCentralisedSwitchesFromProperties(Properties props) {
		try {
			if (props.getProperty("DISABLE_CONNECTION_HTTP") != null) {
				DISABLE_CONNECTION_HTTP = true;
				System.out.println("[CentralDebugging] Switching on DISABLE_CONNECTION_HTTP");
			}
			if (props.getProperty("DISABLE_CONNECTION_TCP") != null) {
				DISABLE_CONNECTION_TCP = true;
				System.out.println("[CentralDebugging] Switching on DISABLE_CONNECTION_TCP");
			}
			if (props.getProperty("DISABLE_CONNECTION_SSL") != null) {
				DISABLE_CONNECTION_SSL = true;
				System.out.println("[CentralDebugging] Switching on DISABLE_CONNECTION_SSL");
			}
			if (props.getProperty("DISABLE_CONNECTION_UDP_VIA_SERVER") != null) {
				DISABLE_CONNECTION_UDP_VIA_SERVER = true;
				System.out.println("[CentralDebugging] Switching on DISABLE_CONNECTION_UDP_VIA_SERVER");
			}
			if (props.getProperty("DISABLE_CONNECTION_UDP") != null) {
				DISABLE_CONNECTION_UDP = true;
				System.out.println("[CentralDebugging] Switching on DISABLE_CONNECTION_UDP");
			}
			if (props.getProperty("ALWAYS_ATTEMPT_FULL_UDP_DIRECT") != null) {
				ALWAYS_ATTEMPT_FULL_UDP_DIRECT = true;
				System.out.println("[CentralDebugging] Switching on ALWAYS_ATTEMPT_FULL_UDP_DIRECT");
			}
			if (props.getProperty("NEVER_STORE_UDP_ALLOW_PS") != null) {
				NEVER_STORE_UDP_ALLOW_PS = true;
				System.out.println("[CentralDebugging] Switching on NEVER_STORE_UDP_ALLOW_PS");
			}
			System.out.println("[NL Connect] HTTP connection: "+(DISABLE_CONNECTION_HTTP ? "disabled" : "allowed"));
			System.out.println("[NL Connect] TCP connection: "+(DISABLE_CONNECTION_TCP ? "disabled" : "allowed"));
			System.out.println("[NL Connect] SSL/HTTPS connection: "+(DISABLE_CONNECTION_SSL ? "disabled" : "allowed"));
			System.out.println("[NL Connect] UDP Proxied connection: "+(DISABLE_CONNECTION_UDP_VIA_SERVER ? "disabled" : "allowed"));
			System.out.println("[NL Connect] UDP Direct connection: "+(DISABLE_CONNECTION_UDP ? "disabled" : "allowed"));
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	/**
	 * Writes "yes" only for switches that are on; switches that are off write nothing and leave
	 * props as it was.
	 */
	public static void saveCentralisedSwitchesToProperties(Properties props) {
		if (DISABLE_CONNECTION_HTTP) props.setProperty("DISABLE_CONNECTION_HTTP", "yes");
		if (DISABLE_CONNECTION_TCP) props.setProperty("DISABLE_CONNECTION_TCP", "yes");
		if (DISABLE_CONNECTION_SSL) props.setProperty("DISABLE_CONNECTION_SSL", "yes");
		if (DISABLE_CONNECTION_UDP_VIA_SERVER) props.setProperty("DISABLE_CONNECTION_UDP_VIA_SERVER", "yes");
		if (DISABLE_CONNECTION_UDP) props.setProperty("DISABLE_CONNECTION_UDP", "yes");
		if (ALWAYS_ATTEMPT_FULL_UDP_DIRECT) props.setProperty("ALWAYS_ATTEMPT_FULL_UDP_DIRECT", "yes");
		if (NEVER_STORE_UDP_ALLOW_PS) props.setProperty("NEVER_STORE_UDP_ALLOW_PS", "yes");
	}
	
	/**
	 * Sets the JDK system property selecting the legacy merge sort for object sorts, then hands
	 * the thread handover to a DebugLoader thread so the caller does not wait on fcheck_LOCK or on
	 * joining pct.
	 */
	public static void loadDebugSettings(String whoami, boolean checkForUIDeadlock) {
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
		
		CdbgLauncher.loadListener();
		
		new DebugLoader(whoami, checkForUIDeadlock).start();
	}
	
	/**
	 * Thread that replaces the preload CheckThread with the main one under fcheck_LOCK.
	 */
	static class DebugLoader extends Thread {
		String whoami;
		private boolean checkForUIDeadlock;
		public DebugLoader(String who, boolean checkForUIDeadlock) {
			super("CentralDebugging-DebugLoader");
			whoami = who;
			this.checkForUIDeadlock = checkForUIDeadlock;
		}
		
		@Override
		public void run() {
			synchronized (fcheck_LOCK) {
				// Only the first DebugLoader to get here creates ct; pct is told to die and joined
				// first so that two CheckThreads never poll and apply debug.txt together. pct
				// checks its die flag every 25 ms while waiting, so the join normally returns
				// quickly.
				if (ct == null) {
					if (pct != null) {
						pct.die();
						try {
							pct.join();
						} catch (Throwable t) {
							t.printStackTrace();
							System.out.println("[CentralDebugging] Couldn't join PCT");
							// When the join fails no main CheckThread is created, and ct stays
							// null.
							return;
						}
					}
					
					try {
						if (!SILENT) System.out.println("[CentralDebugging] Loading Debug Settings for " + whoami);
					} catch (Exception x){}
					try {
						if (!SILENT) System.out.println("[CentralDebugging] checking properties in " + new File(".").getAbsoluteFile().getCanonicalPath());
					} catch (Exception x2){}
					try {
						if (!SILENT) System.out.println("[CentralDebugging] checking properties in " + new File(".." + File.separator + ".." + File.separator).getAbsoluteFile().getCanonicalPath());
					} catch (Exception x3){}
	
					ct = new CheckThread(checkForUIDeadlock);
					ct.whoami = whoami;
					ct.start();
				}
			}
		}
	}
	
	/**
	 * Thread that prints a condensed all-threads dump on a fixed period.
	 */
	static class ThreadTracker extends Thread {
		long dumpEveryMS;
		
		public ThreadTracker(long dumpMS) {
			super("CentralDebugging-ThreadTracker");
			dumpEveryMS = dumpMS;
		}
		
		public void run() {
			// nextDump starts at now, so the first dump comes about one second after start and
			// later ones every dumpEveryMS; with 120000 that is about every two minutes, checked
			// on one-second ticks.
			long nextDump = System.currentTimeMillis();
			while (true) {
				try {Thread.sleep(1000);} catch (Exception x){}
				try {
					if (System.currentTimeMillis() >= nextDump) {
						nextDump = System.currentTimeMillis()+dumpEveryMS;
						dumpCondensedCompleteThreadStacks(null);
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Groups threads by their formatted stack text, so threads parked in identical frames are
	 * printed once with a count and their names. The text is printed to stdout, written to save
	 * when that is non-null, and returned; any Throwable is printed and null is returned. For
	 * example, twelve pool threads waiting in the same frames appear as one block headed "12x
	 * threads with trace:".
	 */
	public static String dumpCondensedCompleteThreadStacks(File save) {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			PrintStream pout = new PrintStream(bout);
			// Thread.getAllStackTraces is looked up and invoked through reflection and yields a
			// map from each live thread to its stack.
			Method method = Thread.class.getMethod("getAllStackTraces");
			Map map = (Map)method.invoke(null);
			Object [] keys = map.keySet().toArray();
			
			pout.println("[AllThreadsTrace] Full Thread Trace Printout "+new Date());
			pout.println("[AllThreadsTrace] Total Threads: x"+keys.length);
			StringBuffer sb = new StringBuffer();
			HashMap byThread = new HashMap();

			// group threads sharing an identical stack trace
			MapOfLists byTrace = new MapOfLists(true);
			Counter sorter = new Counter();
			
			for (int i=0; i<keys.length; i++) {
				Thread th = (Thread)keys[i];
				StackTraceElement [] stack = (StackTraceElement [])map.get(th);
				Thread.State ts = th.getState();
				String name = th.getName();
				
				StringBuffer stacks = new StringBuffer();
				for (int z=0; z<stack.length; z++) {
					stacks.append("\tat "+stack[z]+"\n");
				}
				String tstak = stacks.toString();
				// The formatted stack string is the grouping key: byTrace collects the threads for
				// each distinct string and sorter counts them.
				byTrace.add(tstak, th);
				sorter.add(tstak, 1.0);
			}
			
			// dump
			keys = byTrace.keySet().toArray();
			// Traces are printed in the order Counter's sortByValue(false) gives to these counts.
			sorter.sortByValue(false);
			ArrayList keylist = sorter.getSortedKeys();
			for (int i=0; i<keylist.size(); i++) {
				String key = (String)keylist.get(i);
				String tstak  = key;
				List all = byTrace.get(key);
				pout.println();
				pout.println("[AllThreadsTrace] "+all.size()+"x threads with trace:");
				pout.println(tstak);
				pout.println("   Thread Names:");
				for (int k=0; k<all.size(); k++) {
					Thread th = (Thread)all.get(k);
					// Names wrap in rows of three: k = 0 opens the first indented row, and k = 3,
					// 6 and so on start a new one.
					if (k == 0) {
						pout.print("   ");
					} else {
						if ((k % 3) == 0) {
							pout.println();
							pout.print("   ");
						}
					}
					pout.print(th.getName()+" ("+th.getState()+"),");
				}
				pout.println();
			}
			
			pout.flush();
			// Converted with the platform default charset; the file, when requested, gets the raw
			// bytes.
			String text = new String(bout.toByteArray());
			
			System.out.println(text);
			
			if (save != null) {
				FileOutputStream fout = new FileOutputStream(save);
				fout.write(bout.toByteArray());
				fout.close();
			}
			
			return text;
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	/**
	 * Two modes selected by productionTracking: production samples each second, prints every five
	 * minutes and allows one heap dump above 90 percent, while debug mode samples every 500 ms,
	 * prints every five seconds and dumps the heap once at each threshold. The thread-count dump
	 * applies in both modes.
	 */
	static class MemTracker extends Thread {
		boolean SIMULATE_LEAK = false;
		
		boolean productionTracking = false;
		
		boolean productionDumped = false;
		
		/**
		 * Thread-count trigger: 500 at first, then raised by 250 after each dump, so dumps fire
		 * above 500, 750, 1000 and so on, each into ShThreadDump-<threshold>.txt before it is
		 * zipped.
		 */
		int nextThreadDump = 500;

		public MemTracker() {
			super("CentralDebugging-MemTracker");
		}
		
		/**
		 * Updated only on samples that are printed, so a peak between two prints is not recorded.
		 */
		double peakUsedPc = 0d;
		
		public void run() {
			ThreadMXBean bean = ManagementFactory.getThreadMXBean();
			
			DecimalFormat df = new DecimalFormat("###,###,###,###,##0");
			DecimalFormat df2 = new DecimalFormat("###,###,###,###,##0.0");
			Runtime rt = Runtime.getRuntime();
			
			ArrayList leak = new ArrayList();
			
			long nextPrint = System.currentTimeMillis();
			int step = 0;
			// step indexes the next threshold; at most one threshold is dumped per sample, so a
			// jump from 40 to 92 percent dumps at 50 first and reaches 80 and 90 on later samples.
			int [] thresholds = new int [] {50, 80, 90, 95, 98};
			
			int FREQ = 5000;
			
			while (true) {
				try {
					if (productionTracking) {
						Thread.sleep(1000);
						// Re-read on each pass, because CheckThread can switch a running tracker
						// from production to debug mode.
						FREQ = 300000;
					} else {
						Thread.sleep(500);
						FREQ = 5000;
					}
					if (SIMULATE_LEAK) {
						// Allocates 5,000,000 bytes per sample and keeps them reachable in leak,
						// so usage climbs steadily.
						leak.add(new byte[5000000]);
					}
					double total = rt.totalMemory();
					double free = rt.freeMemory();
					double max = rt.maxMemory();
					double used = total-free;
					// Percentage of the maximum heap in use; 256 MiB used of a 1024 MiB maximum
					// gives 25.0.
					double usedPc = 100d/max*used;
					double threads = bean.getThreadCount();
					
					if (System.currentTimeMillis() > nextPrint) {
						String peak = "";
						if (usedPc > peakUsedPc) {
							peakUsedPc = usedPc;
							peak = " (^NewPeak "+df2.format(peakUsedPc)+")";
						}
						System.out.println("[MemoryTracking2] Threads = "+(int)threads+", Used Memory = "+df.format(used)+" ("+df2.format(usedPc)+"% of "+df.format(max)+")"+peak);
						nextPrint = System.currentTimeMillis()+FREQ;
					}
					
					// threads is a sample of ThreadMXBean's live thread count.
					if (threads > nextThreadDump) {
						System.out.println("[MemoryTracking2] Threads = "+(int)threads+", Used Memory = "+df.format(used)+" ("+df2.format(usedPc)+"% of "+df.format(max)+")");
						System.out.println("[MemoryTracking2] ***IMPORTANT*** Breached production thread threshold, will dump threads now, please send this log file to ExampleSoft Support");
						File dump = new File(getFilePathInSameDirAsLog("ShThreadDump-"+nextThreadDump+".txt"));
						dumpCondensedCompleteThreadStacks(dump);
						ZipUtils.zipSingleFile(dump, true);
						nextThreadDump += 250;
					}
					
					if (productionTracking) {
						// productionDumped makes this a one-time dump for the life of the tracker,
						// and it is skipped when PX_PREVENT_HEAP_DUMPS is set or the OS is Linux.
						if (usedPc > 90 && !productionDumped && !PX_PREVENT_HEAP_DUMPS && !OS.isLinux()) {
							productionDumped = true;
							System.out.println("[MemoryTracking2] Threads = "+(int)threads+", Used Memory = "+df.format(used)+" ("+df2.format(usedPc)+"% of "+df.format(max)+")");
							System.out.println("[MemoryTracking2] ***IMPORTANT*** Breached production memory threshold, will dump heap now, please send the file ShHeapDump-PP in to ExampleSoft Support");
							String heapName = "ShHeapDump-PP";
							try {
								System.out.println("[MemoryTracking] Dumping heap to file ["+heapName+"] now");
								// HeapDumper is found and called by reflection and writes to a
								// temporary name; the old dump is deleted and the temporary file
								// renamed, so the final name appears only once a dump finishes,
								// and then it is zipped.
								Class.forName("utils.progtools.HeapDumper").getMethod("dumpHeap", new Class [] {String.class, boolean.class}).invoke(null, new Object [] {getFilePathInSameDirAsLog("temp_partial_hdump"), Boolean.TRUE});
								new File(getFilePathInSameDirAsLog(heapName)).delete();
								new File(getFilePathInSameDirAsLog("temp_partial_hdump")).renameTo(new File(getFilePathInSameDirAsLog(heapName)));
								ZipUtils.zipSingleFile(new File(getFilePathInSameDirAsLog(heapName)), true);
							} catch (Throwable t) {
								System.out.println("[MemoryTracking] Unable to dump heap "+heapName+": "+t);
								t.printStackTrace();
							}
						}
					} else {
						// Once step passes the last threshold, debug mode makes no more heap
						// dumps.
						if (step < thresholds.length) {
							int currentThreshold = thresholds[step];
							if (usedPc > currentThreshold) {
								System.out.println("[MemoryTracking2] ***IMPORTANT*** Breached memory threshold "+currentThreshold+"%, will dump heap now");
								String heapName = "ShHeapDump-"+currentThreshold;
								try {
									System.out.println("[MemoryTracking] Dumping heap to file ["+heapName+"] now");
									Class.forName("utils.progtools.HeapDumper").getMethod("dumpHeap", new Class [] {String.class, boolean.class}).invoke(null, new Object [] {getFilePathInSameDirAsLog("temp_partial_hdump"), Boolean.TRUE});
									new File(getFilePathInSameDirAsLog(heapName)).delete();
									new File(getFilePathInSameDirAsLog("temp_partial_hdump")).renameTo(new File(getFilePathInSameDirAsLog(heapName)));
									ZipUtils.zipSingleFile(new File(getFilePathInSameDirAsLog(heapName)), true);
								} catch (Throwable t) {
									System.out.println("[MemoryTracking] Unable to dump heap "+heapName+": "+t);
									t.printStackTrace();
								}
								// Advances even when the dump failed, so a failing threshold is
								// not retried.
								step++;
							}
						}
					}
				} catch (Exception x2) {}
			}
		}
	}

	/**
	 * Needs ct to exist. Resetting lastMod forces the next poll to re-read debug.txt even if it is
	 * unchanged, and checkNow ends the current wait within 25 ms. launchedDebugger still allows
	 * only one launch per CheckThread.
	 */
	public static void launchDebuggingUI(boolean consoleOnly) {
		if (consoleOnly) {
			ct.launchDebugConsole = true;
		} else {
			ct.launchDebuggerUI = true;
		}
		ct.lastMod = 0;
		ct.checkNow = true;
		
		File debug = debugTxtExistsGetFile();
		// CheckThread reads settings only from an existing debug.txt, so an empty one is created
		// in the working directory, or in optionalDir when that creation fails.
		if (debug == null) {
			System.out.println("[CentralDebugging] Trying to create debug file "+new File("debug.txt").getAbsolutePath()+" for debugger launch");
			boolean created = false;
			try {
				if (!(new File("debug.txt").createNewFile())) {
					System.out.println("[CentralDebugging] Unable to create debug file for debugger launch");
				} else {
					created = true;
				}
			} catch (IOException x) {
				System.out.println("[CentralDebugging] Failed to create debug file for debugger launch "+x);
			}
			
			if (!created && optionalDir != null) {
				try {
					if (!(new File(optionalDir, "debug.txt").createNewFile())) {
						System.out.println("[CentralDebugging] Unable to create debug file for debugger launch in "+optionalDir);
					}
				} catch (IOException x) {
					System.out.println("[CentralDebugging] Failed to create debug file for debugger launch in "+optionalDir+" because "+x);
				}
			}

		}
	}
	
	/**
	 * Search order is the working directory, two levels up, then optionalDir when set; the first
	 * file that exists wins, and null means none was found.
	 */
	static File debugTxtExistsGetFile() {
		File [] files = null;
		if (optionalDir != null)
			files = new File [3];
		else
			files = new File [2];
		files[0] = new File("."+File.separator+"debug.txt");
		files[1] = new File(".."+File.separator+".."+File.separator+"debug.txt");
		if (optionalDir != null)
			files[2] = new File(optionalDir, "debug.txt");
		for (int i=0; i<files.length; i++) {
			if (files[i].exists())
				return files[i];
		}
		
		return null;
	}
	/**
	 * Polls debug.txt about every 15 seconds and reloads it whenever its modification time
	 * changes.
	 */
	static class CheckThread extends Thread {
		String whoami;
		/**
		 * Modification time of the last file applied; 0 forces a reload.
		 */
		long lastMod = 0;
		/**
		 * Set on the first pass that finds debug.txt, so output is redirected at most once per
		 * thread.
		 */
		boolean redirectedStreams = false;
		/**
		 * Shared by the debugger UI and console launches, so whichever launches first blocks the
		 * other.
		 */
		boolean launchedDebugger = false;
		/**
		 * Chooses a timestamped log name at redirect time; changes after the redirect have no
		 * effect.
		 */
		boolean storeAllLogs = false;
		boolean cheapTiming = false;
		MemTracker memt;
		ThreadTracker tht;
		boolean launchDebugConsole = false;
		boolean launchDebuggerUI = false;
		boolean checkNow = false;
		boolean die = false;
		
		/**
		 * The UI deadlock detector is started only when asked for and
		 * ServerManagement.isServerJVM() is false.
		 */
		public CheckThread(boolean checkForUIDeadlock) {
			super("CentralDebugging-CheckThread");
			if (checkForUIDeadlock && !ServerManagement.isServerJVM()) {
				// start the UIDeadlockDetector - only for non-server processes
				UIDeadlockDetector.start(UIDeadlockDetector.STACKDUMP_ACTION);
			}
		}
		
		/**
		 * Observed within 25 ms by the wait loop at the end of each pass.
		 */
		public void die() {
			die = true;
		}

		public void run() {
			if (!SILENT) System.out.println("CentralDebugging check thread started");
			try {
				if (!SILENT) System.out.println(SystemInfo.getFullInfo());
			} catch (Throwable t) {
				t.printStackTrace();
			}
			
			if (HEAP_AND_THREAD_DEBUGGING_ALWAYS) {
				System.out.println("[CentralDebugging] Production ongoing memory tracking ON");
				memt = new MemTracker();
				memt.productionTracking = true;
				memt.start();
			} else {
				System.out.println("[CentralDebugging] Production ongoing memory tracking OFF");
			}

			while (!die) {
				checkNow = false;
				boolean debugTxtExists = debugTxtExistsGetFile() != null;
				FileInputStream fin = null;
				try {
					if (debugTxtExists) {
						File debug = debugTxtExistsGetFile();
						// The second lookup can return a different file than the existence check
						// if files appear in between; a file whose time matches lastMod is skipped
						// and only the redirect step below runs.
						if (debug.exists() && debug.lastModified() != lastMod) {
							lastMod = debug.lastModified();
							
							Properties props = new Properties();
							fin = new FileInputStream(debug);
							props.load(new BufferedInputStream(fin));
							System.out.println("[CentralDebugging]  applying properties");
							
							// Keys are sorted so the printout of the loaded properties is stable.
							ArrayList list = new ArrayList();
							list.addAll(props.keySet());
							Collections.sort(list);
							for (int i=0; i<list.size(); i++) {
								String key = (String)list.get(i);
								System.out.println("[CentralDebugging]  (property) "+key+"='"+props.getProperty(key)+"'");
							}
							
							// Only "yes", in any case, turns this on; any other value or a missing
							// key turns it off.
							String storeAllLogsProperty = props.getProperty("ALL_LOGS");
							if (storeAllLogsProperty != null) {
								if (storeAllLogsProperty.equalsIgnoreCase("yes")) {
									storeAllLogs = true;
								} else {
									storeAllLogs = false;
								}
							} else {
								storeAllLogs = false;
							}
							
							String newUDPReader = props.getProperty("USE_IMPROVED_UDP_READER");
							// Exact, case-sensitive "yes" or "on" clears the old-behaviour flag;
							// any other value sets it, and a missing key leaves it alone.
							if (newUDPReader != null) {
								boolean doIt = (newUDPReader.equals("yes") || newUDPReader.equals("on"));
								if (doIt) {
									UDPReader.v43_OLD_BEHAVIOUR = false;
								} else {
									UDPReader.v43_OLD_BEHAVIOUR = true;
								}
							}
							
							newUDPReader = props.getProperty("UDP_READER_PRINTOUTS");
							if (newUDPReader != null) {
								boolean doIt = (newUDPReader.equals("yes") || newUDPReader.equals("on"));
								if (doIt) {
									UDPReader.AGGREGATE_PRINTOUT = true;
								} else {
									UDPReader.AGGREGATE_PRINTOUT = false;
								}
							}
							
							// set by CDBG PX_MONITOR_SOCKETS
							String monitorThreads = props.getProperty("PX_MONITOR_SOCKETS");
							// PX_MONITOR_SOCKETS is also a public field, so the reflective loop
							// below sets that field from the same value.
							if (monitorThreads != null) {
								boolean doIt = (monitorThreads.equals("yes") || monitorThreads.equals("on"));
								if (doIt) {
									ThreadCountPrinter.countThreads(10000);
								} else {
									ThreadCountPrinter.die();
								}
							}
							
							// check cheap timing property - the redirection of stdout is only done once
							String cheapTimingProp = props.getProperty("CHEAP_TIMING_TO_STDOUT");
							// Read on every reload but used only by the first redirect, which
							// wraps stdout once.
							if (cheapTimingProp != null) {
								if (cheapTimingProp.equalsIgnoreCase("yes")) {
									cheapTiming = true;
								} else {
									cheapTiming = false;
								}
							} else {
								cheapTiming = false;
							}
							
							String launchdebugger = props.getProperty("LAUNCH_DEBUGGER");
							// Launches when launchDebuggerUI was set or the property is "yes";
							// when the flag is false the null check runs before equalsIgnoreCase.
							// launchedDebugger keeps this to a single launch.
							if ((launchDebuggerUI || launchdebugger != null) && (launchDebuggerUI || launchdebugger.equalsIgnoreCase("yes")) && !launchedDebugger) {
								launchedDebugger = true;
								
								// CentralDebugger is created by reflection with the canonical
								// directory holding debug.txt, whoami and false for the UI, and
								// its print stream is wrapped in a CheapTimingPrintStream and
								// added to dp so the program's output also reaches it.
								final File debugFile = debug;
								new Thread() {
									public void run() {
										// dp is only assigned in the stream redirect further down
										// this same pass, so a launch triggered by the property
										// waits 2 s to let that happen first. A launch requested
										// through launchDebuggingUI skips the wait only when dp
										// already exists.
										if (!launchDebuggerUI || dp == null) {
										try {Thread.sleep(2000);} catch (InterruptedException e) {
											e.printStackTrace();
										}
										}
										try {
											Constructor con = Class.forName("com.syrorio.CentralDebugger").getConstructor(new Class [] {String.class, String.class, boolean.class});
											Object obj = con.newInstance(new Object [] {debugFile.getAbsoluteFile().getCanonicalFile().getParentFile().getCanonicalPath(), whoami, Boolean.FALSE});
										
											PrintStream ps = (PrintStream)Class.forName("com.syrorio.CentralDebugger").getDeclaredMethod("getPrintStream").invoke(obj);
											CheapTimingPrintStream ctp = new CheapTimingPrintStream(ps);
											// The switch decides whether the wrapper stream uses a
											// OneClock provider.
											if (Switches.SH_1559_centralClockStdout) {
												ctp.setProvider(new OneClock());
											}
											dp.addThroughStream(ctp);
										} catch (Throwable t) {
											t.printStackTrace();
										}
									}
								}.start();
							}
							
							launchdebugger = props.getProperty("LAUNCH_CONSOLE");
							// Same launch as above with true as the third constructor argument,
							// the console form; it is skipped when the UI launch already set
							// launchedDebugger.
							if ((launchDebugConsole || launchdebugger != null) && (launchDebugConsole || launchdebugger.equalsIgnoreCase("yes")) && !launchedDebugger) {
								launchedDebugger = true;
								
								final File debugFile = debug;
								new Thread() {
									public void run() {
										if (!launchDebugConsole || dp == null) {
											try {Thread.sleep(2000);} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
										try {
											Constructor con = Class.forName("com.syrorio.CentralDebugger").getConstructor(new Class [] {String.class, String.class, boolean.class});
											Object obj = con.newInstance(new Object [] {debugFile.getAbsoluteFile().getCanonicalFile().getParentFile().getCanonicalPath(), whoami, Boolean.TRUE});
										
											PrintStream ps = (PrintStream)Class.forName("com.syrorio.CentralDebugger").getDeclaredMethod("getPrintStream").invoke(obj);
											CheapTimingPrintStream ctp = new CheapTimingPrintStream(ps);
											if (Switches.SH_1559_centralClockStdout) {
												ctp.setProvider(new OneClock());
											}
											dp.addThroughStream(ctp);
										} catch (Throwable t) {
											t.printStackTrace();
										}
									}
								}.start();
							}
							
							String debugmem = props.getProperty("PRINT_MEMORY_USAGE");
							// Any value other than "no" or "false" switches to debug memory
							// tracking, starting a tracker or moving an existing production
							// tracker into debug mode; nothing here switches it back.
							if (debugmem != null && !debugmem.equalsIgnoreCase("no") && !debugmem.equalsIgnoreCase("false")) {
								try {
									if (memt == null) {
										System.out.println("[CentralDebugging] Launching ongoing debug memory tracking, will dump heap on breaches (file: ShHeapDump)");
										memt = new MemTracker();
										memt.productionTracking = false;
										memt.start();
									} else {
										memt.productionTracking = false;
									}
								} catch (Throwable t) {
									t.printStackTrace();
								}
							}
							
							String debugthread = props.getProperty("PRINT_THREAD_USAGE");
							// Value in seconds: "30" gives 30000 ms, and a non-number prints its
							// exception and keeps the 120 s default. The product is an int, so
							// values above 2147483 wrap. A running tracker just takes the new
							// period.
							if (debugthread != null) {
								try {
									long dumpEveryMS = 120 * 1000;
									try {
										dumpEveryMS = Integer.parseInt(debugthread) * 1000;
									} catch (NumberFormatException x) {
										x.printStackTrace();
									}
									if (tht == null) {
										System.out.println("[CentralDebugging] Launching ongoing thread tracking");
										tht = new ThreadTracker(dumpEveryMS);
										tht.start();
									} else {
										tht.dumpEveryMS = dumpEveryMS;
									}
								} catch (Throwable t) {
									t.printStackTrace();
								}
							}
							
							String conntest = props.getProperty("DIAGNOSE_CONNECTION");
							// Value is host:port, such as "myhost:8080"; a missing colon makes
							// substring throw, which is printed. The diagnosis reruns on each
							// reload while the key remains.
							if (conntest != null) {
								try {
									Class c = Class.forName("com.syrorio.shelp.util.SHelpNodelinkConnector");
									Method m = c.getDeclaredMethod("diagnoseConnectionIssues", new Class [] {String.class, int.class, boolean.class});
									int index = conntest.indexOf(':');
									String host = conntest.substring(0, index);
									Integer port = new Integer(conntest.substring(index+1));
									System.out.println("[CentralDebugging]  --- Performing connection diagnosis ---");
									String output = (String)m.invoke(null, new Object [] {host, port, new Boolean(false)});
									System.out.println("[CentralDebugging]  --- BEGIN CONNECTION DIAGNOSIS ---");
									System.out.println(output);
									System.out.println("[CentralDebugging]  --- END CONNECTION DIAGNOSIS ---");
								} catch (Throwable t) {
									t.printStackTrace();
								}
							}
							// Same as above, with true passed for the extended diagnosis.
							conntest = props.getProperty("DIAGNOSE_CONNECTION_EXTENDED");
							if (conntest != null) {
								try {
									Class c = Class.forName("com.syrorio.shelp.util.SHelpNodelinkConnector");
									Method m = c.getDeclaredMethod("diagnoseConnectionIssues", new Class [] {String.class, int.class, boolean.class});
									int index = conntest.indexOf(':');
									String host = conntest.substring(0, index);
									Integer port = new Integer(conntest.substring(index+1));
									System.out.println("[CentralDebugging]  --- Performing extended connection diagnosis ---");
									String output = (String)m.invoke(null, new Object [] {host, port, new Boolean(true)});
									System.out.println("[CentralDebugging]  --- BEGIN CONNECTION DIAGNOSIS ---");
									System.out.println(output);
									System.out.println("[CentralDebugging]  --- END CONNECTION DIAGNOSIS ---");
								} catch (Throwable t) {
									t.printStackTrace();
								}
							}
							
							String dump = props.getProperty("STACKDUMP");
							// The full per-thread dump goes to stackdump_<whoami>_<millis>.txt
							// beside debug.txt, while the condensed grouping is only printed.
							if (dump != null && dump.equalsIgnoreCase("yes")) {
								File output = new File(debug.getAbsoluteFile().getCanonicalFile().getParentFile().getCanonicalPath(), "stackdump_"+whoami+"_"+System.currentTimeMillis()+".txt");
								StringBuffer sb = new StringBuffer();
								try {
									Method method = Thread.class.getMethod("getAllStackTraces");
									Map map = (Map)method.invoke(null);
									Object [] keys = map.keySet().toArray();
									for (int i=0; i<keys.length; i++) {
										Thread th = (Thread)keys[i];
										StackTraceElement [] stack = (StackTraceElement [])map.get(th);
										String name = th.getName();
										sb.append("(id "+getThreadID(th)+") "+name+"\n");
										for (int k=0; k<stack.length; k++) {
											sb.append("\tat "+stack[k]+"\n");
										}
										sb.append("\n");
									}
									System.out.println("[CentralDebugging]  --- BEGIN CONDENSED STACKDUMP ---");
									dumpCondensedCompleteThreadStacks(null);
									System.out.println("[CentralDebugging]  --- BEGIN STACKDUMP ---");
									System.out.println(sb.toString());
									System.out.println("[CentralDebugging]  --- END STACKDUMP ---");
									FileOutputStream fout = new FileOutputStream(output);
									fout.write(sb.toString().getBytes());
									fout.close();
									System.out.println("[CentralDebugging]  captured stackdump to "+output);
								} catch (NoSuchMethodException t) {
									System.out.println("[CentralDebugging]  unable to perform stackdump - JVM version must be 1.5 or above");
								} catch (Throwable t) {
									t.printStackTrace();
								}
							}
							
							// any property named like a public field of this class sets that field
							Field [] fields = CentralDebugging.class.getFields();
							for (int i=0; i<fields.length; i++) {
								try {
									String name = fields[i].getName();
									String value = props.getProperty(name);
									if (value != null) {
										// String fields take the raw value. Other values are tried
										// as int, then double, then "yes" for true and anything
										// else for false. A mismatch, such as "1" for a boolean
										// field, makes set throw; that is swallowed and the field
										// keeps its value.
										if (fields[i].getType() == String.class) {
											System.out.println("[CentralDebugging]  setting "+name+" to string "+value);
											fields[i].set(null, value);
										} else {
											// The integer message is printed before set, so it
											// appears even when set fails; the double message
											// comes after set and appears only on success.
											try {
												int N = Integer.parseInt(value);
												System.out.println("[CentralDebugging]  setting "+name+" to integer "+N);
												fields[i].set(null, new Integer(N));
											} catch (NumberFormatException x) {
												try {
													double D = Double.parseDouble(value);
													fields[i].set(null, new Double(D));
													System.out.println("[CentralDebugging]  setting "+name+" to double "+D);
												} catch (NumberFormatException xx) {
													if (value.trim().equalsIgnoreCase("yes")) {
														System.out.println("[CentralDebugging]  setting "+name+" ON");
														fields[i].set(null, Boolean.TRUE);
													} else {
														System.out.println("[CentralDebugging]  setting "+name+" OFF");
														fields[i].set(null, Boolean.FALSE);
													}
												}
											}
										}
									}
								} catch (Exception x) {}
							}
							// Runs after the reflective loop so NL flags changed in this pass
							// reach NodeLink and UdpTransport.
							applyDebugSettings();
						}
					}
					
					// Runs on the first pass that sees debug.txt, after any property reload in
					// that pass, so storeAllLogs and cheapTiming from the file are already set.
					if (!redirectedStreams && debugTxtExists) {
						try {
							redirectedStreams = true;
							DEBUGGING_ON = true;
							
							// With ALL_LOGS each run gets debug_<whoami>_<millis>.log; otherwise a
							// fixed name is reused with a numbered fallback.
							if (storeAllLogs) {
								if (new File("debug.txt").exists()) {
									logPath = "."+File.separator+"debug_"+whoami+"_"+System.currentTimeMillis()+".log";
								} else if (new File(".."+File.separator+".."+File.separator+"debug.txt").exists()) {
									logPath = ".."+File.separator+".."+File.separator+"debug_"+whoami+"_"+System.currentTimeMillis()+".log";
								} else if (optionalDir != null && new File(optionalDir, "debug.txt").exists()) {
									logPath = optionalDir.getCanonicalPath() + File.separator + ".." + File.separator + "debug_"+whoami+"_"+System.currentTimeMillis()+".log";
								}
							} else {
								if (new File("debug.txt").exists()) {
									logPath = "."+File.separator+"debug_"+whoami;
								} else if (new File(".."+File.separator+".."+File.separator+"debug.txt").exists()) {
									logPath = ".."+File.separator+".."+File.separator+"debug_"+whoami;
								} else if (optionalDir != null && new File(optionalDir, "debug.txt").exists()) {
									logPath = optionalDir.getCanonicalPath() + File.separator + ".." + File.separator + "debug_"+whoami;
								}
								// Tries base.log, then base_1.log, base_2.log and so on while
								// canWrite fails; once count reaches 100 a timestamped name is
								// used instead, so with base.log and base_1.log unwritable the log
								// becomes base_2.log.
								String newPath = logPath+".log";
								int count = 1;
								while (!canWrite(newPath) && count < 100) {
									newPath = logPath + "_"+count+".log";
									count++;
								}
								if (count == 100) {
									newPath = logPath+"_"+System.currentTimeMillis()+".log";
								}
								logPath = newPath;
							}
							
							// logPath stays as it was when none of the three locations still holds
							// debug.txt.
							if (logPath != null) {
								if (!SILENT) System.out.println("CentralDebugging redirecting all output to "+new File(logPath).getAbsoluteFile().getCanonicalPath());
								
								// FileOutputStream truncates an existing file of the same name.
								PrintStream pout = new PrintStream(new BufferedOutputStream(new FileOutputStream(logPath)));
								
								// Wraps the original stdout in cheap timing only once per JVM,
								// tracked by the static usedForStdout flag, and never wraps a
								// stdout that already is such a stream.
								if (cheapTiming && !CheapTimingPrintStream.usedForStdout && !(System.out instanceof CheapTimingPrintStream)) {
									CheapTimingPrintStream.usedForStdout = true;
									dp = new DualPrintstream();
									dp.addThroughStream(new CheapTimingPrintStream(System.out));
									// The log file is added with addDateStream and the console
									// stream with addThroughStream.
									dp.addDateStream(pout);
								} else {
									dp = new DualPrintstream();
									dp.addThroughStream(System.out);
									dp.addDateStream(pout);
								}
								
								// Tagged streams from an earlier redirect are disabled before new
								// ones replace System.out and System.err; each gets its own output
								// stream from dp.
								synchronized(PRINTSTREAM_LOCK) {
									if (currentTaggedOutputStream != null) {
										currentTaggedOutputStream.setEnabled(false);
									}
									if (currentTaggedErrorStream != null) {
										currentTaggedErrorStream.setEnabled(false);
									}

									currentTaggedOutputStream = new TaggedPrintStream(dp.addOutputStream());
									currentTaggedErrorStream = new TaggedPrintStream(dp.addOutputStream());
									System.setOut(currentTaggedOutputStream);
									System.setErr(currentTaggedErrorStream);
								}
							}
						} catch (Exception xx) {xx.printStackTrace();}
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}

				// fin is null on passes that did not reload; the catch absorbs the resulting
				// exception.
				try {fin.close();} catch (Throwable t) {}
				
				try {
					// wait before re-checking debug.txt, unless a check is requested sooner
					long loadingDelay = 15000;
					// Sleeps in 25 ms steps, up to 600 of them for the 15 s delay, so checkNow
					// cuts the wait short and die ends the thread within one step.
					for (long T=0; T<loadingDelay && !checkNow; T+=25) {
						Thread.sleep(25);
						if (die) return;
					}
				} catch (Exception x){}
			}
		}
		/**
		 * Truncates the file and writes a newline as a side effect; any exception or a zero-length
		 * result means not writable.
		 */
		private boolean canWrite(String newPath) {
			try {
				File targetFile = new File(newPath);
				FileOutputStream fout = new FileOutputStream(targetFile);
				fout.write(new String("\n").getBytes());
				fout.flush();
				fout.close(); 
				if (targetFile.length() == 0) return false;
				return true;
			} catch (Throwable t) {
				return false;
			}
		}
	}
	
	/**
	 * Guards the swap of the tagged stdout and stderr streams during a redirect.
	 */
	private static Object PRINTSTREAM_LOCK = new Object();
	private static TaggedPrintStream currentTaggedOutputStream;
	private static TaggedPrintStream currentTaggedErrorStream;

	/**
	 * Calls getId by reflection and returns its value as text, or "Unknown" if the call fails.
	 */
	public static String getThreadID(Thread thread) {
		try {
			Method method = thread.getClass().getMethod("getId");
			Object result = method.invoke(thread);
			return String.valueOf(result);
		} catch (Throwable t) {}
		return "Unknown";
	}
}
