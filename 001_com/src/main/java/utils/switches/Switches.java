package utils.switches;

/**
 * Feature switches named after the change that brought them in. Each is set so the code takes its ordinary
 * path: the fixes and features are on; switches that only add debugging output, trace or test behaviour,
 * experimental ("XXXX") changes, developer code, and the ones that take a transport away or reorder them are off.
 */
public class Switches {

	public static boolean SH_1446_debugging = false;
	public static boolean SH_1446_showUptimeInUI = true;

	public static boolean SH_1468_beepOnHttpShutdown = false;
	public static boolean SH_1468_bufferMoreInNode = true;
	public static boolean SH_1468_clearHttpBuffersOnTimeouts = true;
	public static boolean SH_1468_clearOldNlStatsOnTransportSwitch = true;
	public static boolean SH_1468_debugging = false;
	public static boolean SH_1468_fullDuplexPacketWaitTimeout = true;
	public static boolean SH_1468_fullDuplexSpaceWaitTimeout = true;
	public static boolean SH_1468_liveTestsQuitAfterNlErrorTimeout = true;
	public static boolean SH_1468_nlCloseShellNlOnSwitchFail = true;
	public static boolean SH_1468_nlQuietManagerDetectClearBug = false;
	public static boolean SH_1468_nlQuietManagerDieOnQuiet = true;
	public static boolean SH_1468_nlQuietManagerDisableOnSwitch = true;
	public static boolean SH_1468_nlQuietManagerDownOnQuiet = true;
	public static boolean SH_1468_nlUseQuietManager = true;
	public static boolean SH_1468_quietManagerNotKillAlreadyDead = true;
	public static boolean SH_1468_sslToTcpSocketTimeout = true;
	public static boolean SH_1468_suppressTemporaryShellNlFailurePrintouts = true;
	public static boolean SH_1468_updateUdpFwdRuleFromIncomingPacket = true;

	public static boolean SH_1501_debugging = false;
	public static boolean SH_1501_debuggingServerUdpSocketTraces = false;
	public static boolean SH_1501_debuggingTechSizes = false;
	public static boolean SH_1501_thumbnailThreadUnique = true;

	public static boolean SH_1509_XP_RDP_SUPPORT = true;

	public static boolean SH_1531_ALERT_ID_DUPLICATES_FIX = true;

	public static boolean SH_1555_nlBefAdjustUp100 = true;
	public static boolean SH_1555_nlBefLongerAdjustPeriods = true;
	public static boolean SH_1555_performanceMeasurementsOnInput = true;
	public static boolean SH_1555_performanceMeasurementsPeriodically = true;

	public static boolean SH_1559_centralClock = true;
	public static boolean SH_1559_centralClockStdout = false;

	public static boolean SH_1566_disableSslTransport = false;
	public static boolean SH_1566_prioritiseTransportHttpOverSsl = false;

	public static boolean SH_1568_noPreloadActivityRestartSessions = true;

	public static boolean SH_1569_sgConfigureUpdateUrlFromServiceLauncher = true;

	public static boolean SH_1575_bigScreensAsap = true;

	public static boolean SH_1577_noScreenServerMinSleep = true;

	public static boolean SH_1582_blockingByteInputStreamHashMapCleanup = true;
	public static boolean SH_1582_blockingByteInputStreamHashMapCleanupDebugging = false;
	public static boolean SH_1582_nodeConversationsTimeOutAfterNlErrorDefault = true;
	public static boolean SH_1582_nodeEndpointsTimeOutAfterNlErrorDefault = true;
	public static boolean SH_1582_trimNlResendsList = true;
	public static boolean SH_1582_useWebTransactorInsteadOfNodeTransactor = true;

	public static boolean SH_1595_largeTccMapPool = true;
	public static boolean SH_1595_nolimitTccMapPool = false;

	public static boolean SH_XXXX_limitedTcpFlushing = false;
	public static boolean SH_XXXX_noPreloadIfUpdateOnSgSession = false;
	public static boolean SH_XXXX_tellServerIfUpdateOnSgSession = false;

	public static boolean SH_expose_as_a_service_dev_code = false;
	public static boolean SH_internalProxyServerStateTracking = false;

	public static boolean TECH_NOTIFY_ACTION = true;
	public static boolean TECH_RUN_TOOL_ACTION = true;
}
