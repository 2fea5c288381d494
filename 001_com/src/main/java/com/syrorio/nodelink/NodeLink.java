/*
 * Carries a two-way byte stream between two Nodes over four packet conversations: data, keepalive,
 * ack and resend. A handshake agrees on protocol version, buffer limits and conversation keys,
 * then startStreams runs a reader and writer thread for each conversation plus a PacketResender.
 * Outgoing bytes flow from bufout through PacketWriter into offset-tagged packets, which the
 * peer's PacketReader resequences into bufin and acknowledges. Acks release the write semaphore
 * and trim the history buffer, which resend requests replay. The shared counters written,
 * writtenAcked, writtenValid and received tie the threads together, and the dead flag, set once by
 * channelDied, ends every loop.
 */
package com.syrorio.nodelink;

import com.syrorio.nodelink.fec.ParityReader;
import com.syrorio.nodelink.fec.ParityWriter;
import com.syrorio.nodelink.fec.ShardDataTooLongException;
import com.syrorio.nodelink.utils.BlockingObjectInputStream;
import com.syrorio.nodelink.utils.ByteArrayUtils;
import com.syrorio.nodelink.utils.Cache;
import com.syrorio.nodelink.utils.ContinuousByteOutputStream;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.nodelink.utils.ForwardCheck;
import com.syrorio.nodelink.utils.HeadlessByteVisualiserInterface;
import com.syrorio.nodelink.utils.HistoryBuffer;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.nodelink.utils.UnqueuedSemaphore;
import com.syrorio.nodelink.vis.NLInfoFeed;
import com.syrorio.nodelink.vis.NLOptimisationFeed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import utils.switches.Switches;

/**
 * NodeLink: Transfer data between nodes.
 * 
 *         All data is read/write using the normal InputStream / OutputStream
 *         classes.
 * 
 *         The link can run with or without flow control. Without flow control
 *         it uses simple TCP-like patterns of packet flow. With flow control
 *         packet transmission is adjusted to the connection conditions, which
 *         suits UDP where packet loss and abrupt bandwidth changes are likely.
 * 
 *         Features automatic reconnection of dropped channels.
 * 
 *         Fully asynchronous send and receive.
 * 
 *         Implemented purely atop the node system.
 * 
 *         Can exchange out of band messages.
 */
public class NodeLink implements TransportStatusListener, NodeOutOfBandListener {

	// ================ Raw Input/Output streams for the outside world =======

	/*
	 * Data input/output. Read/write as normal using InputStream/OutputStream
	 * they will automatically get rerouted to the right place even if the
	 * connection is renegotiated.
	 */
	public InputStream getInputStream() {
		// Returns the current HoleyBigBuffer. The client handshake may replace it, but only inside
		// the constructor, so a stream taken after construction stays the live one.
		return bufin;
	}

	/*
	 * Data output stream.
	 */
	public OutputStream getOutputStream() {
		// Returns the current output buffer, which PacketWriter drains into packets. Like bufin,
		// it is only replaced during the client handshake.
		return bufout;
	}
	
	
	// ================ Connection Quality Information ========================
	/*
	 * INFO_FEED and setOptimisationFeed()
	 * 
	 * You can set these feeds to get information about the performance of the
	 * NodeLink connection. These feeds maintain performance information that
	 * could be plugged into User Interfaces or otherwise displayed.
	 */
	public static NLInfoFeed INFO_FEED = null;
	/**
	 * With flow control on, the feed is attached to the input buffer and reset; with it off, the
	 * feed is only told that fresh data is arriving. Any failure, including a null feed, is
	 * printed and swallowed.
	 */
	public void setOptimisationFeed(NLOptimisationFeed feed) {
		try {
			if (isUsingFlowControl()) {
				bufin.setOptimisationFeed(feed);
				feed.resetOptimisation();
			} else {
				feed.receivingFreshData();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Intervals in milliseconds used by KeepaliveWriter: the keepalive period without flow
	 * control, the delay after the last data packet before an FYI is sent, and the keepalive
	 * period with flow control.
	 */
	public static int KEEPALIVE_WRITE_EVERY = 1500;
	public static int FYI_WRITE_EVERY = 500;
	public static int FLOW_RTT_ECHO_WRITE_EVERY = 750;

	// ===================== Debug options ==========================
	/*
	 * Set different options to true to get more feedback on how the NodeLink
	 * connection is running.
	 */
	public static final boolean VERBOSE_BEF_FLOWRATE = true;
	public static final boolean VERBOSE_BEF_READRATES = true;
	public static final boolean VERBOSE_HOLE_FILLING = false;
	public static final boolean VERBOSE_PACKET_OVERHEAD = false;
	public static final boolean VERBOSE_CONVERSATION = false;
	public static final boolean VERBOSE_WRITE_RESTRICTOR_CHOKING = true;
	public static final boolean VERBOSE_UITHREAD = false;
	public static final boolean VERBOSE_WRITE_TRACING = false;
	/**
	 * Per instance, unlike the flags above. When true, channelDied prints no trace and no listener
	 * logging; patchTransportsAndCloseNL sets it before stopping both links.
	 */
	boolean SILENT_CLOSE = false;
	public static boolean DISABLE_NAGLE = true;
	/**
	 * When false, sent data is not kept in histy, so resend requests find nothing new to replay.
	 */
	public static boolean USE_HISTORY_BUFFER = true;
	/**
	 * Chooses which controller createFlowController builds: the bandwidth edge finding controller
	 * when true, the latency/loss controller otherwise.
	 */
	public static boolean USE_BANDWIDTH_EDGE_FINDING = true;
	public static boolean VERBOSE_POSTFIX_ID = true;
	public static final boolean DUMP_ALL_DATA_TO_BYTE_VISUALISER = false;
	public static boolean VERBOSE_PACKET_SEND_RESEND = false;
	public static boolean VERBOSE_PACKET_SEND_NORMAL = false;
	public static boolean VERBOSE_PACKET_READ = false;
	public static boolean VERBOSE_HOLEY_BIG_BUFFER = false;
	public static boolean VERBOSE_OOOP = false;
	public static boolean VERBOSE_RESEND = false;
	public static boolean VERBOSE_PG_MANAGEMENT = false;
	public static boolean VERBOSE_FLOW_RATE = true;
	public static boolean VERBOSE_RTT = false;
	public static boolean VERBOSE_ACKS = false;
	public static boolean VERBOSE_BUFFERS = true;
	public static boolean VERBOSE_KEEPALIVE = false;
	public static boolean VERBOSE_CLOCK_SKEW = false;
	public static boolean VERBOSE_UNACKED_HISTORY = false;
	public static boolean VERBOSE_SOCKETS = false;
	public static boolean VERBOSE_FYI = false;
	/**
	 * A nonzero value overrides the length of the packet loss test, in seconds, for every link
	 * that runs the test afterwards.
	 */
	public static int PACKET_LOSS_DEBUG_TIME_SECS = 0;
	/**
	 * Makes checkPacketLoss send only its first probe, so the test fails.
	 */
	public static boolean PACKET_LOSS_SIMULATE_FAILURE = false;

	/**
	 * Enables clock-jump handling in KeepaliveWriter and the RTT sanity bounds in rttMeasured.
	 */
	public static boolean FIX_SYSTEM_CLOCK_CHANGES = true;
	
	public static void setDebugPacketLoss(int secs) {
		PACKET_LOSS_DEBUG_TIME_SECS = secs;
	}
	
	/**
	 * When set, channelDied prints a short trace instead of a full stack trace. stopSymbiotic and
	 * transport replacement set it.
	 */
	private boolean suppressErrorPrintouts = false;

	// Parity (forward error correction) reader and writer
	ParityReader parr = new ParityReader();
	/**
	 * Used only while flow control is on: parw wraps each data packet and adds parity shards, and
	 * parr decodes incoming shards. parw's retention count also sizes each HoleyBigBuffer.
	 */
	ParityWriter parw = new ParityWriter();

	// Settings in terms of bytes buffered / retained
	public static int DEFAULT_MAX_UNACKED_DATA           = 2500000;               // ~2500kb
	/**
	 * Byte limits. The unacked limit sizes the write semaphore, the per-write limit caps each
	 * packet without flow control, and the buffer size sizes bufin.
	 */
	public static int MAX_DATA_PER_WRITE_LIMIT           = 200000;                // 200kb
	public static int DEFAULT_MAX_DATA_PER_WRITE         = MAX_DATA_PER_WRITE_LIMIT;
	public static int DEFAULT_BUFFER_SIZE                = 2*1000;

	// Flow controlled connections use resend and other features,.
	// This sets the largest packet used over flow controlled connections.
	// To stop fragmentation you may need to reduce this lower than the default.
	// To negotiate large MTUs you may wish to increase this.
	public static int DEFAULT_MAX_FLOW_CONTROLLED_PACKET_SIZE = 420;
	/**
	 * Stores the value as the whole unacked limit after clamping it to at least 512, and sets the
	 * per-write size to a fifth of it, capped at MAX_DATA_PER_WRITE_LIMIT. For example, 1,000,000
	 * gives 200,000, 500,000 gives 100,000, and 100 becomes 512 and gives 102. Only links created
	 * later pick this up, since instances copy the defaults when built and servers advertise these
	 * defaults in the handshake.
	 */
	public static void setMaxUnacknowlegedDataHalf(int bytes) {
		if (bytes < 512)
			bytes = 512;
		System.out.println("[NodeLink] Set max unacked data half "+ bytes);
		DEFAULT_MAX_UNACKED_DATA = bytes;
		System.out.println("[NodeLink] Max unacked data "+ bytes);
		DEFAULT_MAX_DATA_PER_WRITE = Math.min(bytes / 5, MAX_DATA_PER_WRITE_LIMIT);
		System.out.println("[NodeLink] Max data per write " + DEFAULT_MAX_DATA_PER_WRITE + " (limit=" + MAX_DATA_PER_WRITE_LIMIT + ")");
	}

	public static int DEFAULT_INITIAL_TIMEOUT = 10000; // 10 seconds
	public static int DEFAULT_RECONNECT_TIMEOUT = 180000; // 3 minutes
	public static int DEFAULT_ERROR_TIMEOUT = 300000; // Five minutes
	/**
	 * Zero means no timeout. The server constructor swaps in DEFAULT_INITIAL_TIMEOUT for its
	 * handshake sends and waits when given this value.
	 */
	public static int INFINITE_TIMEOUT = 0; // 0 is never
	public static long INFINITE_RECONNECT_TIMEOUT = 1000000000000L;
	/**
	 * Default group conversation on which clients send connection requests and servers listen.
	 */
	public static int NEW_CHANNEL_GROUP = -1000000000; // Channel to signify
														// new connection
	boolean reconnecting = false;
	/**
	 * Set by channelDied: true for local stops and for a FINISHED from the remote end, false for
	 * timeouts and failures.
	 */
	boolean gracefullyTerminated = false;

	// Node
	Node me;
	Node target;

	/**
	 * Serialises writeDataPacket between PacketWriter and PacketResender. This keeps a packet, its
	 * extra flow packets and its parity shards together, and protects updates to written and
	 * histy.
	 */
	Object write_LOCK = new Object();
	Object history_LOCK = new Object();

	/*
	 * Conversations are used for normal send/receive, and what I call "Ack
	 * conversations", which handle ACK and the like. Ack conversations
	 * unconditionally pull everything they receive.
	 */

	// The main data conversation
	NodeLinkConversation conversation = null;
	/**
	 * Keepalive, ack and resend conversations use the session key plus one, two and three. They
	 * stay null for remotes below protocol 3.
	 */
	NodeLinkConversation conversationKeepalive = null;

	// ACK receiver
	// WILL NOT RECEIVE OTHER MESSAGES
	NodeLinkConversation conversationAck = null;

	// Resend receiver
	// WILL NOT RECEIVE OTHER MESSAGES
	NodeLinkConversation conversationResend = null;

	/**
	 * timeoutInitial bounds the handshake. timeout is how long KeepaliveReader waits before
	 * declaring the link dead, while the other readers and senders wait timeout /
	 * retriesBeforeTimeout, e.g. 180000 / 5 = 36000 ms.
	 */
	long timeoutInitial = DEFAULT_INITIAL_TIMEOUT;
	long timeout = DEFAULT_RECONNECT_TIMEOUT;
	int retriesBeforeTimeout = 5;

	/*
	 * NON CONSTANT PER NodeLink
	 */
	int maxDataPerWrite = DEFAULT_MAX_DATA_PER_WRITE;
	int maxUnackedData = DEFAULT_MAX_UNACKED_DATA;
	int bufferSize = DEFAULT_BUFFER_SIZE;

	// Calculated variables for working with the high level NodeLink system.
	int unackedSpace = maxUnackedData;
	/**
	 * Counting semaphore of unacknowledged bytes. PacketWriter takes permits for each new packet
	 * and AckReader returns them as acks advance, so at most maxUnackedData bytes are in flight.
	 */
	private UnqueuedSemaphore writeRestrictor = new UnqueuedSemaphore(maxUnackedData);

	// Vars for transmitting
	long written = 0;
	long writtenAcked = 0;
	long writtenValid = 0;
	long historyAcked = 0;

	// Vars for receiving
	long received = 0;
	long receivedValid = 0;
	long lastAck = 0;

	// Storage for previous data
	Object resend_WAIT = new Object();
	Object normal_WAIT = new Object();
	HistoryBuffer histy = new HistoryBuffer();
	HistoryBuffer.HistoryInputStream resendFirst = null;

	// Input output streams
	private HoleyBigBuffer bufin; // Gets resequenced input data
	private ContinuousByteOutputStream bufout = new ContinuousByteOutputStream(DEFAULT_BUFFER_SIZE); // Outputs data

	// Flow control maintained by this flag and these objects.
	private NodeLinkFlowController benchedFlow;
	private NodeLinkFlowController flow;
	NodeLinkStats stats = new NodeLinkStats();

	// Things to do with time elapsed since incoming
	
	long getReconnectTimeoutMs() {
		return timeout;
	}
	
	/*
	 * Returns how long it has been since we heard from the target.
	 */
	long getTimeSinceIncomingData() {
		// Takes the most recent sighting across all four conversations, so traffic on any of them
		// counts as hearing from the target.
		long max1 = Math.max(QuietManager.get().lastSeen(conversation), QuietManager.get().lastSeen(conversationKeepalive));
		long max2 = Math.max(QuietManager.get().lastSeen(conversationAck), QuietManager.get().lastSeen(conversationResend));
		long max = Math.max(max1, max2);
		return SafeClock.currentTimeMillis() - max;
	}
	
	/**
	 * Drops this link's four conversations from QuietManager's last-seen records.
	 */
	public void removeFromQuietManager() {
		QuietManager.get().clearSeen(conversation);
		QuietManager.get().clearSeen(conversationKeepalive);
		QuietManager.get().clearSeen(conversationAck);
		QuietManager.get().clearSeen(conversationResend);
	}
	
	// Clear read rate
	public void clearReadRate() {
		bufin.clearMaxReadRate();
	}
	
	// Statistics
	public NodeLinkStats getStats() {
		// Fills and returns the same stats object on each call, so callers holding it see later
		// updates until a transport replacement swaps it.
		stats.sent = written;
		stats.received = received;	
		stats.currentTime = System.currentTimeMillis();
		if (bufin != null) {
			stats.maxReadRateKB =  bufin.getMaxReadRate();
		}
		return stats;
	}

	/**
	 * Rebuilds the buffers using the sizes the remote end specified during
	 * the handshake.
	 */
	private void recreateBuffersFromRemoteSpecification() {
		// Closes the old input buffer, ignoring failures, then builds a new semaphore, input
		// buffer and output buffer from the negotiated sizes. It must run before startStreams,
		// because AckReader and PacketWriter copy the writeRestrictor reference when they are
		// constructed.
		if (VERBOSE_BUFFERS) {
			System.out.println("[NodeLink] Recreating buffers from remote spec [mxua="+ maxUnackedData +"] mxwr="
					+ maxDataPerWrite + " bfsz=" + bufferSize);
		}
		try {
			bufin.setClosed();
		} catch (Exception e) {
		}
		writeRestrictor = null;
		bufin = null;
		bufout = null;
		writeRestrictor = new UnqueuedSemaphore(maxUnackedData);
		bufin = new HoleyBigBuffer(this, parw.getMinPacketsToRetain(), bufferSize, postfix);
		bufout = new ContinuousByteOutputStream(maxDataPerWrite);
	}

	/**
	 * Substitutes the fallback for zero or negative handshake values, e.g. positiveOr(0, 2000) and
	 * positiveOr(-1, 2000) both give 2000.
	 */
	private static int positiveOr(int value, int fallback) {
		return value > 0 ? value : fallback;
	}

	// Debug
	String postfixMain = "NL" + System.currentTimeMillis() % 1000000;
	String postfix = postfixMain + " <>";

	public String getSimpleID() {
		return postfixMain;
	}

	/**
	 * Only later uses of postfix see the new name. Threads and the input buffer created earlier
	 * keep the old one.
	 */
	public void setFriendlyName(String name) {
		postfix = postfixMain + " <" + name + ">";
		if (VERBOSE_POSTFIX_ID) {
			System.out.println("[NodeLink] NL renamed " + postfix);
		}
	}

	/**
	 * dead is set once, under dead_LOCK, by channelDied, and every worker loop checks it. amclient
	 * is true only on the connecting side and only changes the arrow in toString.
	 */
	Object dead_LOCK = new Object();
	boolean dead = false;
	boolean amclient = false;

	/*
	 * Acks are special! They tell the sender what was last received and how
	 * much has been validated.
	 * 
	 * Acks also give a timestamp so we can compute the round trip time.
	 */
	BlockingObjectInputStream acks = new BlockingObjectInputStream();
	BlockingObjectInputStream infos = new BlockingObjectInputStream();
	BlockingObjectInputStream resends = new BlockingObjectInputStream();
	/**
	 * Local time minus the remote time sent in the handshake, which includes the one-way delay. It
	 * is only logged here.
	 */
	long clock_skew = 0;

	// Creates a special packet to keep the UDP connection open.
	byte[] empty_packet = new byte[8];

	/**
	 * Assumed current until the handshake reply. It becomes 1 on an empty reply, and out-of-band
	 * sends need at least 2.
	 */
	int REMOTE_PROTOCOL_VERSION = 5;
	public static int MACHID;
	static Object keys_LOCK;
	static int keys;
	static int trkeys;

	public static int peekNextSessionKey() {
		return keys;
	}

	/**
	 * Keys advance in steps of 10 from MACHID, a multiple of 10000, so every session key ends in 0
	 * and its keepalive key (key + 1) ends in 1, which the orphan listener relies on. For example,
	 * 12340000 is returned and 12340010 becomes the next key; above 2,000,000,000 the counter
	 * wraps to 0.
	 */
	private static int nextSessionKey() {
		synchronized (keys_LOCK) {
			final int next = keys;
			keys += 10;
			if (keys > 2000000000) {
				keys = 0;
			}
			return next;
		}
	}

	public int getConversation() {
		return conversation.key;
	}

	/**
	 * Temp keys start at (ms % 1000000) * 100 + 9 and step by 10, so they end in 9 until the
	 * counter wraps to zero past 2,000,000,000. That keeps them off the digits 0 to 3 used by
	 * session keys.
	 */
	private static int nextTempResponseKey() {
		synchronized (keys_LOCK) {
			final int next = trkeys;
			trkeys += 10;
			if (trkeys > 2000000000) {
				trkeys = 0;
			}
			return next;
		}
	}

	// Used for debugging transport type information
	public String getTransportInfo() {
		// Any exception, including one from the identifier lookup, yields "UnknownTransport".
		try {
			final Transport t = me.getTransportForNode(target);
			if (t == null)
				return "NoTransport";
			return t.getClass().getName() + " / " + getHumanReadableTransportSpecificRemoteIdentifier();
		} catch (final Exception x) {
			return "UnknownTransport";
		}
	}

	/**
	 * Removes a leading "/" from the transport's identifier for display.
	 */
	public String getHumanReadableTransportSpecificRemoteIdentifier() throws Exception {
		final Transport t = me.getTransportForNode(target);
		String ipAddress = t.getHumanReadableTransportIdentifierFor(target);
		if (ipAddress != null && ipAddress.startsWith("/")) {
			ipAddress = ipAddress.substring(1);
		}
		return ipAddress;
	}

	public Node getTargetNode() {
		return target;
	}

	public Node getMyNode() {
		return me;
	}

	NodeLink terminateInTandem;

	/**
	 * Links the two both ways. When either dies, channelDied calls stopSymbiotic on the other,
	 * whose own callback back finds this link already dead and returns.
	 */
	public void terminateInTandem(NodeLink nl) {
		if (nl == null)
			return;
		nl.terminateInTandem = this;
		terminateInTandem = nl;
	}

	public NodeLink getNodeLinkToTerminateInTandem() {
		return terminateInTandem;
	}

	// Flow methods (deliberately hacky!)
	Object flowChange_LOCK = new Object();

	/**
	 * Moves the same controller between flow and benchedFlow under flowChange_LOCK. Workers copy
	 * flow into a local before use, since it can become null between a check and a call.
	 */
	public void setUseFlowControl(boolean b) {
		synchronized (flowChange_LOCK) {
			if (b) {
				if (flow == null) {
					flow = benchedFlow;
					benchedFlow = null;
				}
			} else if (flow != null) {
				benchedFlow = flow;
				flow = null;
			}
		}
	}

	public boolean isUsingFlowControl() {
		if (flow != null) {
			return true;
		}
		return false;
	}

	/**
	 * Does nothing while flow control is off.
	 */
	public void setLowLatencyRequired(boolean b) {
		if (flow != null) {
			flow.setLowLatencyRequired(b);
		}
	}

	/**
	 * These three need flow control on, since they call flow directly and flow is null otherwise.
	 */
	public double getCurrentFlowRateKB() {
		return flow.getRateKbPerSec();
	}

	public void setFlexibleBandwidth() {
		flow.setFlexibleFlowRate();
	}

	public void setFixedBandwidth(double kbps) {
		flow.setFixedFlowRate(kbps);
	}

	// ============= Swapping out Transport ==============
	/**
	 * Takes over the transport of the given NodeLink, which is stopped in the
	 * process, synchronising with the remote end over tin/tout. The last
	 * argument allows this connection to be flow controlled.
	 * 
	 * Blocks - note that it is advisable to run this method in a background
	 * thread, to prevent deadlock.
	 * 
	 * Returns true if succesful, false otherwise
	 */
	public boolean replaceTransportWithTransportFrom(final NodeLink nl, InputStream tin, OutputStream tout, int fwdID,
			boolean useFlowControl) {
		// Orphan handling is switched off on both nodes during the swap so stray packets on
		// closing conversations get no FINISHED reply. It is restored on this node on normal
		// return and on IO failure.
		this.me.setOrphanPacketListener(null);
		nl.getMyNode().setOrphanPacketListener(null);
		try {
			// Initial sync
			System.out.println("[NL Transport Replace] Synchronising...");
			System.out.println("[NL Transport Replace] NL to keep is "+ this);
			System.out.println("[NL Transport Replace] Pulling transport from "+ nl);

			System.out.println("[NL Transport Replace] Initial Sync");
			// First of three lock-step exchanges over tin/tout. Each side writes an int and reads
			// the other's, whose value is ignored, so both ends must run this method together.
			DataUtils.writeInt(tout, 0);
			tout.flush();
			DataUtils.readInt(tin);
			boolean success;
			try {
				// Actual processing here
				System.out.println("[NL Transport Replace] Replacing transport");

				// Ideally would lower the timeout for doomed NLs
				// in QuietManager and QuietListener
				// during the transfer...
				if (Switches.SH_1468_nlQuietManagerDisableOnSwitch) {
					System.out.println("[NL Transport Replace] Disabling QuietManager temporarily");
					// A global switch chooses whether quiet detection is paused for 45 seconds
					// while the transport moves.
					QuietManager.disableGloballyFor(45000);
				} else {
					System.out.println("[NL Transport Replace] Leaving QuietManager live during switch");
				}
				// Home and target are captured before clearNodeAndStop gives nl a fresh Node.
				Node copyhome = nl.getMyNode();
				Node copytarget = nl.getTargetNode();
				System.out.println("[NL Transport Replace] Clearing");
				try {
					// Stopping immediately sends no FINISHED, and because nl.me is replaced first,
					// nl's teardown closes conversations on the fresh Node rather than on
					// copyhome.
					nl.clearNodeAndStop();
				} catch (final Throwable t) {
					t.printStackTrace();
				}
				copyhome.waitUntilNoPacketsFor(600, null, 120000);

				// Cross-node sync
				DataUtils.writeInt(tout, 0);
				tout.flush();
				DataUtils.readInt(tin);
				System.out.println("[NL Transport Replace] Pre Switch Sync");
				// Use new NL
				setUseFlowControl(useFlowControl);
				if (useFlowControl) {
					setLowLatencyRequired(true);
				}
				this.getMyNode().swapTransportForNode(this.getTargetNode(), copyhome, copytarget, fwdID);
				System.out.println("[NL Transport Replace] Post Switch");
				System.out.println("[NL Transport Replace] Replaced, shutting down old");

				// Take over the old NL's statistics
				this.stats = nl.stats;
				if (Switches.SH_1468_clearOldNlStatsOnTransportSwitch) {
					nl.stats = new NodeLinkStats();
				}
				if (Switches.SH_1468_suppressTemporaryShellNlFailurePrintouts) {
					nl.suppressErrorPrintouts = true;
				}
				success = true;
			} catch (final Exception x) {
				x.printStackTrace();
				success = false;
			}

			// Resync at end
			System.out.println("[NL Transport Replace] Resynchronising...");

			// The final sync runs whether or not the swap worked, so the remote end is never left
			// waiting.
			DataUtils.writeInt(tout, 1);
			tout.flush();
			DataUtils.readInt(tin);
			System.out.println("[NL Transport Replace] Done ("+ (success ? "Successful" : "Failed") + ")");

			this.me.setOrphanPacketListener(ORPHANS);
			return success;
		} catch (final IOException x) {
			x.printStackTrace();
			this.me.setOrphanPacketListener(ORPHANS);
			return false;
		}
	}

	/**
	 * Repeats the same handshake request every 150 ms until die() is called, ignoring send
	 * failures.
	 */
	class ContinuousConnectThread extends Thread {
		boolean die = false;
		ByteArrayOutputStream bout;
		Node remote;
		NodeLinkConversation GROUP_NEW_CONV;

		public ContinuousConnectThread(ByteArrayOutputStream bout, Node remote, NodeLinkConversation GROUP_NEW_CONV) {
			this.bout = bout;
			this.remote = remote;
			this.GROUP_NEW_CONV = GROUP_NEW_CONV;
		}

		public void die() {
			this.die = true;
		}

		public void run() {
			while (!this.die) {
				try {
					NodeLink.this.me.sendToSpecific(this.bout.toByteArray(), this.remote, this.GROUP_NEW_CONV,
							timeoutInitial);
				} catch (final Exception e) {
				}
				try {
					Thread.sleep(150);
				} catch (final Exception e) {
				}
			}
		}
	}

	/**
	 * Chooses the controller type from USE_BANDWIDTH_EDGE_FINDING.
	 */
	private NodeLinkFlowController createFlowController() {
		if (USE_BANDWIDTH_EDGE_FINDING) {
			return new NodeLinkBEFController();
		}
		return new NodeLinkLatencyLossController();
	}

	/**
	 * Creates a NodeLink to the remote node. The NodeLink is not currently
	 * flow-controlled. This method blocks until the node link is formed, shortly after
	 * which the channel is ready for IO.
	 */
	public NodeLink(Node home, Node remote) throws Exception {
		this(home, remote, false, false);
	}

	/**
	 * Flow controlled version. Using flow control enables you to move large
	 * amounts of data over UDP or other similar connections. Are further
	 * requirement is that you are happy/willing to adjust your bits per second
	 * usage to match current bandwidth conditions.
	 * 
	 * flowControlled must be true for this functionality to be switched on.
	 * 
	 * setLowLatencyRequired(false) will increase your bits per second
	 * throughput but may cause network problems if done carelessly.
	 */
	public NodeLink(Node home, Node remote, boolean flowControlled, boolean verifyConnection) throws Exception {
		this(home, remote, NEW_CHANNEL_GROUP, DEFAULT_INITIAL_TIMEOUT, DEFAULT_RECONNECT_TIMEOUT, flowControlled,
				verifyConnection);
	}

	/**
	 * Creates a NodeLink to the remote node. The NodeLink is not currently
	 * flow-controlled. This method blocks until the node link is formed.
	 */
	public NodeLink(Node home, Node remote, int initialTimeout, long reconnectTimeout) throws Exception {
		this(home, remote, initialTimeout, reconnectTimeout, false, false);
	}

	/**
	 * Creates a NodeLink to the remote node. This method blocks until the node
	 * link is formed. Note the NodeLink must receive a response within
	 * initialTimeout milliseconds.
	 *
	 * If both flowControlled and verifyConnection are set, packet loss on the
	 * connection is checked before the link is established.
	 */
	public NodeLink(Node home, Node remote, int initialTimeout, long reconnectTimeout, boolean flowControlled,
			boolean verifyConnection) throws Exception {
		this(home, remote, NEW_CHANNEL_GROUP, initialTimeout, reconnectTimeout, flowControlled, verifyConnection);
	}

	/**
	 * Continues trying to send to the target until a response is received.
	 * returns once a response is received or nextPacketFromSpecific times out.
	 */
	public NodeLink(Node home, Node remote, int initialTimeout, long reconnectTimeout, boolean flowControlled,
			boolean verifyConnection, boolean sendContinuousConnectRequest) throws Exception {
		this(home, remote, NEW_CHANNEL_GROUP, initialTimeout, reconnectTimeout, flowControlled, verifyConnection,
				sendContinuousConnectRequest);
	}

	/**
	 * Connects to a remote node advertising a service on generalGroup. (see
	 * Node.serve())
	 * 
	 * generalGroup can be any random number.
	 */
	public NodeLink(Node home, Node remote, int generalGroup, int initialTimeout, long reconnectTimeout)
			throws Exception {
		this(home, remote, generalGroup, initialTimeout, reconnectTimeout, false, false);
	}

	/**
	 * Connects to a remote node advertising a service on generalGroup. (see
	 * Node.serve())
	 * 
	 * generalGroup can be any random number
	 */
	public NodeLink(Node home, Node remote, int generalGroup, int initialTimeout, long reconnectTimeout,
			boolean flowControlled, boolean verifyConnection) throws Exception {
		this(home, remote, generalGroup, initialTimeout, reconnectTimeout, flowControlled, verifyConnection, false);
	}

	/**
	 * Contacts a remote node on the generalGroup channel until it gets a
	 * response. Allows creation of many NodeLinks to a target.
	 */
	public NodeLink(Node home, Node remote, int generalGroup, int initialTimeout, long reconnectTimeout,
			boolean flowControlled, boolean verifyConnection, boolean sendContinuousConnectRequest) throws Exception {
		// Client side. It sends a request to the group conversation, waits for the server's reply
		// on a temp key, adopts the server's limits and session keys, confirms with OK_READY,
		// optionally tests packet loss, then starts the worker threads.
		if (VERBOSE_POSTFIX_ID) {
			System.out.println("[NodeLink] new connection " + postfix);
		}

		home.setNoRetryOnBrokenTransport(false);

		// A controller is always built and then benched if flow control is off, so
		// setUseFlowControl(true) later has one to restore.
		flow = createFlowController();
		setUseFlowControl(flowControlled);
		// Provisional input buffer with default sizes; for protocol 3 and above it is rebuilt from
		// the server's reply.
		bufin = new HoleyBigBuffer(this, parw.getMinPacketsToRetain(), DEFAULT_BUFFER_SIZE, postfix);

		timeoutInitial = initialTimeout;
		timeout = reconnectTimeout;
		amclient = true;
		me = home;
		me.setOrphanPacketListener(ORPHANS);

		// Here we will work out what the remote end is capable of
		final NodeLinkConversation tempConversation = new NodeLinkConversation(nextTempResponseKey());
		// With remotes below protocol 3 no session keys arrive, so this temp conversation stays
		// the data conversation.
		this.conversation = tempConversation;

		// Request layout, read back in the same order by the server constructor: UID string, temp
		// reply key, protocol version, local time.
		final ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataUtils.writeString(bout, home.getUID());
		DataUtils.writeInt(bout, tempConversation.key);
		DataUtils.writeInt(bout, PROTOCOL_VERSION);
		DataUtils.writeLong(bout, System.currentTimeMillis());
		home.setConversationOpen(tempConversation);

		final NodeLinkConversation GROUP_NEW_CONV = new NodeLinkConversation(generalGroup);
		byte[] p;
		ContinuousConnectThread cct = null;
		// In continuous mode the request is resent every 150 ms until a reply arrives; otherwise
		// it is sent once.
		if (sendContinuousConnectRequest) {
			cct = new ContinuousConnectThread(bout, remote, GROUP_NEW_CONV);
			cct.start();
		} else {
			home.sendToSpecific(bout.toByteArray(), remote, GROUP_NEW_CONV, this.timeoutInitial);
		}
		try {
			// The finally block stops the repeating thread whether the wait returns or throws.
			p = home.nextPacketFromSpecific(tempConversation, this.timeoutInitial, null);
		} finally {
			if (sendContinuousConnectRequest) {
				cct.die();
			}
		}
		// No reply within timeoutInitial: the buffer and temp conversation are released and
		// NoResponseException is thrown.
		if (p == null) {
			try {
				this.bufin.setClosed();
			} catch (final Throwable e) {
			}
			try {
				home.setConversationClosed(tempConversation);
			} catch (final Throwable e) {
			}
			throw new NoResponseException("No one is responding");
		}
		// An empty reply marks a protocol 1 peer, which gets no clock skew and keeps default
		// buffers.
		if (p.length == 0) {
			// Old protocol version
			REMOTE_PROTOCOL_VERSION = 1;
			clock_skew = 0;
		} else {
			final ByteArrayInputStream bin = new ByteArrayInputStream(p);
			REMOTE_PROTOCOL_VERSION = DataUtils.readInt(bin);
			setRemoteClock(DataUtils.readLong(bin));
			if (REMOTE_PROTOCOL_VERSION >= 3) {
				// Set buffer parameters from the remote end
				maxUnackedData = Math.max(512, positiveOr(DataUtils.readInt(bin), DEFAULT_MAX_UNACKED_DATA));
				DataUtils.readInt(bin); // Client receiver does not set this
				maxDataPerWrite = Math.min(positiveOr(DataUtils.readInt(bin), DEFAULT_MAX_DATA_PER_WRITE),
						MAX_DATA_PER_WRITE_LIMIT);
				bufferSize = Math.min(positiveOr(DataUtils.readInt(bin), DEFAULT_BUFFER_SIZE), maxUnackedData);
				recreateBuffersFromRemoteSpecification();
				this.conversation = new NodeLinkConversation(DataUtils.readInt(bin));
				this.conversationKeepalive = new NodeLinkConversation(DataUtils.readInt(bin));
				this.conversationAck = new NodeLinkConversation(DataUtils.readInt(bin));
				this.conversationResend = new NodeLinkConversation(DataUtils.readInt(bin));
				home.setConversationOpen(conversation);
				home.setConversationOpen(conversationKeepalive);
				home.setConversationOpen(conversationAck);
				home.setConversationOpen(conversationResend);

				// The confirmation goes back on the temp key the server waits on. With flow
				// control it is sent four times, 150 ms apart, so one lost datagram does not stall
				// the server.
				final byte[] b = new byte[4];
				ByteArrayUtils.writeInt(b, 0, OK_READY);
				if (flowControlled) {
					home.sendToSpecific(b, remote, tempConversation, this.timeoutInitial);
					Thread.sleep(150);
					home.sendToSpecific(b, remote, tempConversation, this.timeoutInitial);
					Thread.sleep(150);
					home.sendToSpecific(b, remote, tempConversation, this.timeoutInitial);
					Thread.sleep(150);
					home.sendToSpecific(b, remote, tempConversation, this.timeoutInitial);
				} else {
					home.sendToSpecific(b, remote, tempConversation, this.timeoutInitial);
				}
			}
		}
		home.setConversationClosed(tempConversation);
		target = remote;

		// Verify the connection by measuring packet loss; throws if too high.
		if (flowControlled) {
			if (verifyConnection) {
				checkPacketLoss();
			}
		}

		stats.sessionStarted = System.currentTimeMillis();
		startStreams();
	}

	/**
	 * Sends numbered 5-byte probes at an even pace on the data conversation while
	 * PacketLossTestThread counts arrivals, then throws if fewer than half were counted. By
	 * default 15000 ms at 10 per second gives 150 probes, one every 100 ms, and at least 75 must
	 * be counted.
	 */
	private void checkPacketLoss() throws Exception {
		System.out.println("[NodeLink] Checking packet loss on UDP connection");

		if (PACKET_LOSS_DEBUG_TIME_SECS != 0) { // custom packet loss test
			// The debug override replaces this instance's test length for good.
			packet_loss_time = PACKET_LOSS_DEBUG_TIME_SECS * 1000;
		}
		final int packet_loss_packets = (packet_loss_time / 1000) * packet_loss_packets_per_sec;

		System.out.println("[NodeLink] Checking packet loss, will run for " + packet_loss_time + "ms, covering "
				+ packet_loss_packets + " packets");

		final byte[] dat = new byte[5];
		final int packets = packet_loss_packets;
		final long total_T = packet_loss_time;
		final long packet_T = total_T / packets;
		final PacketLossTestThread plt = new PacketLossTestThread(packet_loss_packets);
		plt.start();

		for (int i = 0; i < packets; i++) {
			ByteArrayUtils.writeInt(dat, 0, i);
			// Probes use a 1 ms send timeout; a probe that cannot go at once is simply lost.
			me.sendToSpecific(dat, target, conversation, 1);
			if (PACKET_LOSS_SIMULATE_FAILURE) {
				break;
			}
			try {
				Thread.sleep(packet_T);
			} catch (final Throwable e) {

			}
		}

		plt.join();

		if (plt.received < packet_loss_packets / 2) {
			throw new HighPacketLossException("[NodeLink] Too much packet loss in network connection (likely firewall blocking)");
		}
	}

	int packet_loss_time = 15000; // 15 seconds
	int packet_loss_packets_per_sec = 10;

	/**
	 * Listens for the test length plus 3000 ms, in waits of at most 4000 ms, and stops early once
	 * every expected probe is counted. Only a probe matching the next expected index counts as
	 * received. After 0, 1, 3, 4 arrive, 2 is missed, 3 only moves the expectation to 4, and
	 * received is 3.
	 */
	class PacketLossTestThread extends Thread {
		int expected_packets;

		public PacketLossTestThread(int expected_packets) {
			this.expected_packets = expected_packets;
		}

		int outOfSeq = 0;
		int missed = 0;
		int received = 0;
		int expected = 0;

		public void run() {
			final long overall = packet_loss_time + 3000;
			final long T = System.currentTimeMillis() + overall;
			while (System.currentTimeMillis() < T) {
				final byte[] dat = me.nextPacketFromSpecific(conversation, Math.min(T - System.currentTimeMillis(), 4000));
				if (dat == null) {
					System.out.println("[NodeLink] MISSING packet on loss test (timed out)");
				} else {
					// Only 5-byte packets are probes; anything else is logged and skipped.
					if (dat.length != 5) {
						System.out.println("[NodeLink] BAD packet on loss test: len=" + dat.length);
						continue;
					}
					final int packet = ByteArrayUtils.readInt(dat, 0);
					System.out.println("[NodeLink] loss test packet: " + packet);
					if (packet < expected) {
						outOfSeq++;
					} else if (packet == expected) {
						received++;
					} else if (packet > expected) {
						missed += packet - expected;
					}
					expected = packet + 1;
				}
				if (received == expected_packets) {
					break;
				}
			}
			System.out.println("[NodeLink] Packet loss report:");
			System.out.println("[NodeLink] -- received: "+   received + "/" + expected_packets);
			System.out.println("[NodeLink] -- missed: "+   missed);
			System.out.println("[NodeLink] -- out of sequence (old): "+   outOfSeq);
		}
	}

	/**
	 * Creates a NodeLink from the remote node.
	 */
	public NodeLink(Node home) throws Exception {
		this(home, false, false);
	}

	/**
	 * Waits for new connections from clients, optionally flow controlled
	 */
	public NodeLink(Node home, boolean flowControlled, boolean verifyConnection) throws Exception {
		this(home, NEW_CHANNEL_GROUP, DEFAULT_INITIAL_TIMEOUT, DEFAULT_RECONNECT_TIMEOUT, flowControlled,
				verifyConnection);
	}

	/**
	 * Creates a NodeLink from client nodes. Blocks until the first connection
	 * is made.
	 */
	public NodeLink(Node home, int initialTimeout, long reconnectTimeout) throws Exception {
		this(home, initialTimeout, reconnectTimeout, false, false);
	}

	/**
	 * Creates a NodeLink from client nodes. Blocks until the first connection
	 * is made.
	 */
	public NodeLink(Node home, int initialTimeout, long reconnectTimeout, boolean flowControlled, boolean verifyConnection)
			throws Exception {
		this(home, NEW_CHANNEL_GROUP, initialTimeout, reconnectTimeout, flowControlled, verifyConnection);
	}

	/**
	 * Listens on all channels in generalGroup to set up NodeLinks.
	 */
	public NodeLink(Node home, int generalGroup, int initialTimeout, long reconnectTimeout, boolean flowControlled,
			boolean verifyConnection) throws Exception {
		// Server side. It waits for one request on the group conversation, allocates four session
		// keys, replies with its limits and keys, waits for the client's confirmation, optionally
		// tests packet loss, then starts the worker threads.
		home.setNoRetryOnBrokenTransport(false);

		flow = createFlowController();
		setUseFlowControl(flowControlled);

		timeoutInitial = initialTimeout;
		timeout = reconnectTimeout;

		me = home;
		me.setOrphanPacketListener(ORPHANS);

		// A null result means no request arrived, and NoResponseException is thrown before any
		// buffer is built.
		byte[] p = home.nextSinglePacketFromSpecific(new NodeLinkConversation(generalGroup), timeoutInitial,
				timeoutInitial + 5000, null);
		if (p == null) {
			throw new NoResponseException("No one is responding");
		}
		// The server never rebuilds its buffers; it keeps defaults and advertises those same
		// defaults to the client.
		bufin = new HoleyBigBuffer(this, parw.getMinPacketsToRetain(), DEFAULT_BUFFER_SIZE, postfix);
		if (VERBOSE_POSTFIX_ID) {
			System.out.println("[NodeLink] new connection " + postfix);
		}
		// Convert packet to target, id and remote protocol version.
		final ByteArrayInputStream bin = new ByteArrayInputStream(p);
		// Parses the client's request: UID, limited to 100000 characters, then the key to answer
		// on and the protocol version; the time field exists only from protocol 2.
		target = new Node(DataUtils.readNString(bin, 100000));
		System.out.println("[NodeLink] NL Server response target is " + target);
		final NodeLinkConversation respondOnConversation = new NodeLinkConversation(DataUtils.readInt(bin));
		REMOTE_PROTOCOL_VERSION = DataUtils.readInt(bin);

		if (REMOTE_PROTOCOL_VERSION >= 2) {
			setRemoteClock(DataUtils.readLong(bin));
		}

		// Allocate the session conversations
		this.conversation = new NodeLinkConversation(nextSessionKey());
		this.conversationKeepalive = new NodeLinkConversation(conversation.key + 1);
		this.conversationAck = new NodeLinkConversation(conversation.key + 2);
		this.conversationResend = new NodeLinkConversation(conversation.key + 3);
		home.setConversationOpen(conversation);
		home.setConversationOpen(conversationKeepalive);
		home.setConversationOpen(conversationAck);
		home.setConversationOpen(conversationResend);

		final ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataUtils.writeInt(bout, PROTOCOL_VERSION);
		DataUtils.writeLong(bout, System.currentTimeMillis());
		// Advertised limits in the order the client reads them; the -1 slot is read and ignored by
		// the client.
		DataUtils.writeInt(bout, DEFAULT_MAX_UNACKED_DATA);
		// maxUnackedSeenByRemoteEnd
		DataUtils.writeInt(bout, -1);
		DataUtils.writeInt(bout, DEFAULT_MAX_DATA_PER_WRITE);
		DataUtils.writeInt(bout, DEFAULT_BUFFER_SIZE);
		DataUtils.writeInt(bout, conversation.key);
		DataUtils.writeInt(bout, conversationKeepalive.key);
		DataUtils.writeInt(bout, conversationAck.key);
		DataUtils.writeInt(bout, conversationResend.key);

		// Keep this conversation for later use
		home.setConversationOpen(respondOnConversation, System.currentTimeMillis() + 15000);

		// With flow control the reply is sent four times, 150 ms apart, to survive datagram loss.
		if (flowControlled) {
			home.sendToSpecific(bout.toByteArray(), target, respondOnConversation,
					timeoutInitial == INFINITE_TIMEOUT ? DEFAULT_INITIAL_TIMEOUT : timeoutInitial);
			Thread.sleep(150);
			home.sendToSpecific(bout.toByteArray(), target, respondOnConversation,
					timeoutInitial == INFINITE_TIMEOUT ? DEFAULT_INITIAL_TIMEOUT : timeoutInitial);
			Thread.sleep(150);
			home.sendToSpecific(bout.toByteArray(), target, respondOnConversation,
					timeoutInitial == INFINITE_TIMEOUT ? DEFAULT_INITIAL_TIMEOUT : timeoutInitial);
			Thread.sleep(150);
			home.sendToSpecific(bout.toByteArray(), target, respondOnConversation,
					timeoutInitial == INFINITE_TIMEOUT ? DEFAULT_INITIAL_TIMEOUT : timeoutInitial);
		} else {
			home.sendToSpecific(bout.toByteArray(), target, respondOnConversation,
					timeoutInitial == INFINITE_TIMEOUT ? DEFAULT_INITIAL_TIMEOUT : timeoutInitial);
		}
		// Waits for the client's OK_READY but does not check the result, so a missing confirmation
		// only costs the wait.
		home.nextPacketFromSpecific(respondOnConversation,
				timeoutInitial == INFINITE_TIMEOUT ? DEFAULT_INITIAL_TIMEOUT : timeoutInitial, null);
		home.setConversationClosed(respondOnConversation);

		// Verify the connection by measuring packet loss; throws if too high.
		if (flowControlled) {
			if (verifyConnection) {
				checkPacketLoss();
			}
		}

		stats.sessionStarted = System.currentTimeMillis();
		startStreams();
	}

	/**
	 * Positive skew means the local clock reads ahead, e.g. local 1000500 against remote 1000000
	 * gives 500.
	 */
	private void setRemoteClock(long theirtime) {
		clock_skew = System.currentTimeMillis() - theirtime;
		if (VERBOSE_CLOCK_SKEW) {
			System.out.println("Clock skew is "+ clock_skew + "ms");
		}
	}

	private byte[] getTimeBytes(long t) {
		final byte[] nowdat = new byte[8];
		ByteArrayUtils.writeLong(nowdat, 0, t);
		return nowdat;
	}

	/**
	 * Pass-through helpers. The no-argument forms return null, so ordinary packets carry no
	 * out-of-band data, and the others return their argument unchanged.
	 */
	private String[] getStandardOobNames() {
		return getStandardOobNames(null);
	}

	private String[] getStandardOobNames(final String[] oobs) {
		return oobs;
	}

	private byte[][] getStandardOobDatas() {
		return getStandardOobDatas(null);
	}

	private byte[][] getStandardOobDatas(final byte[][] oobs) {
		return oobs;
	}

	Object ooblisteners_LOCK = new Object();
	ArrayList ooblisteners = new ArrayList();

	// ================ Out of Band Data ==============

	PacketWriter pw;
	PacketReader pr;
	KeepaliveReader kr;
	KeepaliveWriter kw;
	AckReader ar;
	AckWriter aw;
	ResendReader rr;
	ResendWriter rw;
	PacketResender rp;

	public void addOutOfBandListener(final NodelinkOutOfBandListener l) {
		synchronized (ooblisteners_LOCK) {
			ooblisteners.add(l);
		}
	}

	public void removeOutOfBandListener(final NodelinkOutOfBandListener l) {
		synchronized (ooblisteners_LOCK) {
			ooblisteners.remove(l);
		}
	}

	/**
	 * Dispatches in registration order under the listener lock. An exception from one listener
	 * ends dispatch for those after it and is swallowed.
	 */
	@Override
	public void outOfBandData(final String key, final byte[] data) {
		synchronized (ooblisteners_LOCK) {
			try {
				for (int i = 0; i < ooblisteners.size(); i++) {
					final NodelinkOutOfBandListener listener = (NodelinkOutOfBandListener) ooblisteners.get(i);
					listener.outOfBandData(key, data);
				}
			} catch (final Exception e) {
			}
		}
	}

	/**
	 * Allows you to send out of band data of the form name/value pair. Can be
	 * useful for key exchanges, identification and such.
	 *
	 * Tries once; failures are ignored.
	 */
	public void sendOutOfBandData_UnecryptedAsync(final String name, final byte[] data) throws Exception {
		try {
			me.sendToSpecific(null, target, conversation, timeout / retriesBeforeTimeout, this, getStandardOobNames(new String[] {name}),
					getStandardOobDatas(new byte[][] {data}));
		} catch (final Exception e) {
		}
	}

	/**
	 * Allows you to send out of band data of the form name/value pair. Can be
	 * useful for key exchanges, identification and such.
	 *
	 * Will continuously try until success.
	 */
	public void sendOutOfBandData_Unecrypted(final String name, final byte[] data) throws Exception {
		// Retries until a send succeeds or the link dies. With a remote below protocol 2 it
		// returns without sending.
		if (REMOTE_PROTOCOL_VERSION >= 2) {
			final InfiniteLoop il2 = new InfiniteLoop();
			while (!dead) {
				il2.LOOP();
				try {
					me.sendToSpecific(null, target, conversation, timeout / retriesBeforeTimeout, this,
							getStandardOobNames(new String[] {name}), getStandardOobDatas(new byte[][] {data}));
					return;
				} catch (final Exception e) {
				}
			}
		}
	}

	/**
	 * Starts the nine worker threads at maximum priority, then registers the link for quiet
	 * detection. With QuietManager, all four conversations are first marked as seen now so the
	 * quiet timer starts from stream start.
	 */
	private void startStreams() {
		pr = new PacketReader(postfix);
		pr.setPriority(Thread.MAX_PRIORITY);
		pr.start();
		pw = new PacketWriter(postfix);
		pw.setPriority(Thread.MAX_PRIORITY);
		pw.start();

		kr = new KeepaliveReader(postfix);
		kr.setPriority(Thread.MAX_PRIORITY);
		kr.start();
		kw = new KeepaliveWriter(postfix);
		kw.setPriority(Thread.MAX_PRIORITY);
		kw.start();

		ar = new AckReader(postfix);
		ar.setPriority(Thread.MAX_PRIORITY);
		ar.start();
		aw = new AckWriter(postfix);
		aw.setPriority(Thread.MAX_PRIORITY);
		aw.start();

		rr = new ResendReader(postfix);
		rr.setPriority(Thread.MAX_PRIORITY);
		rr.start();
		rw = new ResendWriter(postfix);
		rw.setPriority(Thread.MAX_PRIORITY);
		rw.start();

		rp = new PacketResender(postfix);
		rp.setPriority(Thread.MAX_PRIORITY);
		rp.start();

		// Either the QuietManager or the QuietListener watches this link
		if (Switches.SH_1468_nlUseQuietManager) {
			QuietManager.get().seen(conversation);
			QuietManager.get().seen(conversationKeepalive);
			QuietManager.get().seen(conversationResend);
			QuietManager.get().seen(conversationAck);
			QuietManager.get().registerNodeLink(this);
		} else {
			QuietListener.get().registerNodeLink(this, me);
		}
	}

	/*
	 * There is a "linkstatus" which is monitored by NodeLinkStatusListeners.
	 * The reader threads keep notifying these listeners that the link is okay
	 * or the link is down.
	 */

	boolean requestResend = false;
	/**
	 * linkOK starts true. requestResend is raised by linkOK on recovery and consumed by
	 * PacketReader; linkLastDown records when the link last went down.
	 */
	Object linkstatus_LOCK = new Object();
	boolean linkOK = true;
	long linkLastDown = 0;
	ArrayList linkListeners = new ArrayList();

	/**
	 * Copies all of NL's link listeners to this NL.
	 * Useful when replacing network transports.
	 */
	public void addAllLinkStatusListenersFrom(NodeLink nl) {
		ArrayList copy = new ArrayList();
		synchronized (nl.linkstatus_LOCK) {
			copy.addAll(nl.linkListeners);
		}
		synchronized (linkstatus_LOCK) {
			for (int i = 0; i < copy.size(); i++) {
				NodeLinkStatusListener listener = (NodeLinkStatusListener)copy.get(i);
				if (!linkListeners.contains(listener)) {
					linkListeners.add(listener);
				}
			}
		}
	}
	
	/**
	 * The new listener is told the current state at once: dead, OK or down. Exceptions from it are
	 * ignored. Duplicates are not checked here.
	 */
	public void addLinkStatusListener(final NodeLinkStatusListener l) {
		synchronized (linkstatus_LOCK) {
			linkListeners.add(l);
			// Report the current status to the new listener
			try {
				if (dead) {
					l.linkDead(this, "Setting initial status");
				} else if (linkOK) {
					l.linkOK(this);
				} else {
					l.linkDown(this, new Throwable("Setting initial status"));
				}
			} catch (final Throwable e) {
			}
		}
	}
	
	public void removeAllLinkStatusListeners() {
		synchronized (linkstatus_LOCK) {
			linkListeners = new ArrayList();
		}
	}

	public void removeLinkStatusListener(final NodeLinkStatusListener l) {
		synchronized (linkstatus_LOCK) {
			linkListeners.remove(l);
		}
	}

	/**
	 * Transport callbacks. Down is passed to linkDown; OK is left to the readers, which call
	 * linkOK when packets actually arrive.
	 */
	public void transportLinkDown(final Throwable reason) {
		linkDown(reason);
	}

	public void transportLinkOK() {
		// nothing to do!
	}

	/**
	 * Acts only on the change from OK to down: counts it in stats, stamps linkLastDown and, unless
	 * the link is dead, notifies listeners. IOException reasons are not stack-traced.
	 */
	public void linkDown(final Throwable reason) {
		synchronized (linkstatus_LOCK) {
			if (linkOK) {
				linkOK = false;
				System.out.println("LINK WENT DOWN "+ this +" ("+ reason +") (dead="+   dead +") (ll="+   linkListeners.size()+")");
				stats.diedTimes++;
				if (reason != null && !(reason instanceof IOException)) {
					reason.printStackTrace();
				}
				linkLastDown = System.currentTimeMillis();
				if (!dead) {
					for (int i = 0; i < linkListeners.size(); i++) {
						final NodeLinkStatusListener l = (NodeLinkStatusListener) linkListeners.get(i);
						System.out.println("[NodeLink] Notifying "+ i +" of "+   linkListeners.size()+" = "+   l);
						l.linkDown(this, reason);
					}
				}
			}
		}
	}

	/**
	 * Acts only on the change from down to OK. It raises requestResend so PacketReader asks for
	 * data from received onward, covering a tail that went missing while the link was down.
	 */
	public void linkOK() {
		synchronized (linkstatus_LOCK) {
			if (!linkOK) {
				linkOK = true;
				System.out.println("LINK OK "+ this);
				requestResend = true;
				if (!dead) {
					for (int i = 0; i < linkListeners.size(); i++) {
						final NodeLinkStatusListener l = (NodeLinkStatusListener) linkListeners.get(i);
						l.linkOK(this);
					}
				}
			}
		}
	}

	/*
	 * The keepalive reader dies the channel if nothing arrives within the
	 * timeout, handles a graceful termination from the remote side, echoes the
	 * RTT timestamp and passes the FYI value on to the input buffer.
	 */
	class KeepaliveReader extends Thread {
		public KeepaliveReader(String postfix) {
			this.setName("KeepaliveReader-" + postfix);
		}

		@Override
		public void run() {
			final InfiniteLoop il = new InfiniteLoop();
			try {
				while (!dead) {
					il.LOOP();

					if (VERBOSE_KEEPALIVE) {
						System.out.println("Keepalive received");
					}
					final byte[] p = me.nextPacketFromSpecific(conversationKeepalive, timeout, NodeLink.this);
					if (p == null) {
						// Timeout
						channelDied();
					} else {
						if (p.length > 0) {
							try {
								final long status = ByteArrayUtils.readLong(p, 0);
								if (status == FINISHED) {
									channelDied("Gracefully terminated from the remote side", true);
								} else {
									final long rttEchoTime = ByteArrayUtils.readLong(p, 8);
									final byte[] packet = new byte[10];
									ByteArrayUtils.writeShort(packet, 0, RTT_ECHO);
									ByteArrayUtils.writeLong(packet, 2, rttEchoTime);
									acks.add(packet);

									if (VERBOSE_FYI) {
										System.out.println("[NL Keepalive] FYI received for " + status);
									}
									bufin.fyi(status);
								}
							} catch (final Exception e) {
							}
						}
					}
				}
			} catch (final Throwable t) {
				t.printStackTrace();
				channelDied("KeepaliveReader thread died "+ t, true);
			}
		}
	}

	/**
	 * Wakes every 250 ms. It sends on schedule, or early when unvalidated data exists, no resend
	 * is running and 500 ms have passed since the last data packet. For example, with written
	 * 10000, writtenValid 8000 and the last packet 600 ms ago, it sends FYI 10000 ahead of the
	 * periodic slot so the receiver can spot a lost tail.
	 */
	class KeepaliveWriter extends Thread {
		public KeepaliveWriter(String postfix) {
			setName("KeepaliveWriter-" + postfix);
		}

		/**
		 * Reused for every keepalive; only this thread writes it.
		 */
		byte[] empty = new byte[16];

		public void run() {
			// Starting 100 ms in the past makes the first keepalive go out on the first pass.
			long nextKeepalive = System.currentTimeMillis() - 100;
			final InfiniteLoop il = new InfiniteLoop();
			while (!dead) {
				il.LOOP();
				try {
					final long notvalidated = written - writtenValid;
					long T = System.currentTimeMillis();
					if (VERBOSE_KEEPALIVE) {
						System.out.println("Checking for keepalive ("+ T +" > "+   nextKeepalive +")");
					}
					if (T > nextKeepalive || (!amResending && notvalidated > 0 && T > (lastDataWritten + FYI_WRITE_EVERY))) {
						if (VERBOSE_KEEPALIVE) {
							System.out.println("Keepalive sent");
						}
						if (amResending || notvalidated <= 0) {
							// Send keepalive only if we are resending, or fully
							// valid
							if (VERBOSE_FYI) {
								System.out.println("[NL Keepalive] FYI sent for keepalive only (rs="+ amResending +") nv="+   notvalidated);
							}
							ByteArrayUtils.writeLong(empty, 0, 0);
						} else {
							// We are not resending, so we send the written
							// value to reflect what we are validating and also
							// keepalive...
							if (VERBOSE_FYI) {
								System.out.println("[NL Keepalive] FYI sent for "+ written +" nv="+   notvalidated);
							}
							ByteArrayUtils.writeLong(empty, 0, written);
						}
						ByteArrayUtils.writeLong(empty, 8, System.currentTimeMillis());
						me.sendToSpecific(empty, target, conversationKeepalive, timeout, NodeLink.this, getStandardOobNames(),
								getStandardOobDatas(), true);
					}
					T = System.currentTimeMillis();
					// Keepalives go every 750 ms with flow control, 1500 ms without.
					if (T > nextKeepalive) {
						if (isUsingFlowControl()) {
							nextKeepalive = T + FLOW_RTT_ECHO_WRITE_EVERY;
						} else {
							nextKeepalive = T + KEEPALIVE_WRITE_EVERY;
						}
					}

					// If system clock changes, try to compensate
					if (FIX_SYSTEM_CLOCK_CHANGES) {
						// A gap of more than 1500 ms between now and the next due time, in either
						// direction, is treated as a clock jump and the schedule is reset. For
						// example, a clock set back 10 s makes the keepalive go at once rather
						// than 10 s late.
						if (Math.abs(T - nextKeepalive) > KEEPALIVE_WRITE_EVERY) {
							nextKeepalive = T;
							System.out.println("System clock change, sending keepalive now");
						}
						if (T < lastDataWritten) {
							lastDataWritten = T;
							System.out.println("System clock change, sending FYI now");
						}
					}

					// Wait some time for next keepalive
					Thread.sleep(250);
				} catch (final Exception e) {
					// Any failure here, including a failed send, kills the link.
					channelDied();
				}
			}
		}
	}

	/**
	 * True while PacketResender replays history. PacketWriter waits, keepalives carry status 0,
	 * and ResendReader reports loss as loss during resend.
	 */
	boolean amResending = false;
	long blockAllSendsUntilAckedBeyond = -1;

	/**
	 * Each request is 32 bytes: the requester's clock, start, end (-1 for a restart) and the FYI
	 * hole size. A start of -1 means slowdown only. Clocks seen among the last 500 are dropped as
	 * repeats. An accepted request repoints resendFirst at history from start, replacing any
	 * replay in progress; end is only logged.
	 */
	class ResendReader extends Thread {
		Cache seen = new Cache("NodeLink", 500);
		public ResendReader(String postfix) {
			setName("ResendReader-" + postfix);
		}

		public void run() {
			try {
			final InfiniteLoop il = new InfiniteLoop();
			while (!dead) {
				il.LOOP();
				final byte[] p = me.nextPacketFromSpecific(conversationResend, timeout / retriesBeforeTimeout, NodeLink.this);
				if (p != null) {
					linkOK();
					final Long clock = new Long(ByteArrayUtils.readLong(p, 0));
					final long start = ByteArrayUtils.readLong(p, 8);
					// Slowdown request
					if (start == -1) {
						NodeLinkFlowController myflow = flow;
						if (myflow != null) {
							 myflow.packetLossDetected(-1, -1);
						}
						continue;
					}
					if (seen.getFromCache(clock) != null) {
						if (VERBOSE_RESEND) {
							System.out.println("[NL Resend Reader] Disregarding resend request for "+ start+ " since seen "+ clock+ " before");
						}
						continue;
					}
					if (VERBOSE_RESEND) {
						System.out.println("[NL Resend Reader] Accepting new resend request for "+ start + " c="+ clock);
					}
					seen.addToCache(clock, clock);
					final long end = ByteArrayUtils.readLong(p, 16);

					// fyiHoleSize is how big the hole was we were informed of,
					// according to last FYI. This is measured for flow control
					// statistics.
					final long fyiHoleSize = ByteArrayUtils.readLong(p, 24);
					NodeLinkFlowController myflow = flow;
					if (myflow != null) {
						if (amResending) {
							myflow.packetLossDuringResendDetected(start, fyiHoleSize);
						} else {
							myflow.packetLossDetected(start, fyiHoleSize);
						}
					}

					if (VERBOSE_RESEND) {
						System.out.println("[NL Resend Reader] Trying to configure new resend for "+   start + " -> "+   end + " (c="+   clock
								+ ") (n="+   (end - start)+ ")");
					}
					synchronized (resend_WAIT) {
						resendFirst = histy.getArrayFrom(start);
						resend_WAIT.notifyAll();
					}
				}
			}
			} catch(OutOfMemoryError x) {
				System.out.println("NL out of memory in RReader");
			}
		}
	}

	/**
	 * Sends each queued resend request, retrying without delay until it goes through or the link
	 * dies.
	 */
	class ResendWriter extends Thread {
		public ResendWriter(String postfix) {
			this.setName("ResendWriter-" + postfix);
		}

		public void run() {
			final InfiniteLoop il = new InfiniteLoop();
			while (!dead) {
				il.LOOP();

				byte[] pdat = null;
				try {
					pdat = (byte[]) resends.next();
				} catch (final InterruptedException e) {
				} catch (final IOException e) {
				}

				if (pdat != null) {
					final InfiniteLoop il2 = new InfiniteLoop();
					while (!dead) {
						il2.LOOP();
						try {
							me.sendToSpecific(pdat, target, conversationResend, timeout / retriesBeforeTimeout, NodeLink.this,
									getStandardOobNames(), getStandardOobDatas());
							break;
						} catch (final Exception e) {
						}
					}
				}
			}
		}
	}

	/**
	 * Read-rate reports in infos go before acks. After each send a 20 ms pause limits the ack
	 * rate, and failed sends retry every 250 ms until sent or dead.
	 */
	class AckWriter extends Thread {
		public AckWriter(String postfix) {
			this.setName("AckWriter-" + postfix);
			this.setPriority(Thread.MAX_PRIORITY);
		}

		public void run() {
			final InfiniteLoop il = new InfiniteLoop();
			while (!dead) {
				byte[] pdat = null;
				try {
					if (infos.size() > 0) {
						pdat = (byte[]) infos.next();
					} else {
						pdat = (byte[]) acks.next();
					}
				} catch (final InterruptedException e) {
				} catch (final IOException e) {
				} catch (final IndexOutOfBoundsException e) {
				}

				if (pdat != null) {
					final InfiniteLoop il2 = new InfiniteLoop();
					while (!dead) {
						il2.LOOP();
						try {
							if (VERBOSE_ACKS) {
								System.out.println("Sending ACK");
							}
							me.sendToSpecific(pdat, target, conversationAck, timeout / retriesBeforeTimeout, NodeLink.this,
									getStandardOobNames(), getStandardOobDatas());
							break;
						} catch (final Exception e) {
							System.out.println("ACK FAILED! retrying...");
							try {
								Thread.sleep(250);
							} catch (final Throwable e1) {
							}
						}
					}
					try {
						Thread.sleep(20);
					} catch (final Throwable e) {
					}
				}
			}
		}
	}

	/**
	 * Raw latest sample, overwritten by both RTT echoes and data acks.
	 */
	long latestRTT = 100; // 100 is a good default guess
	
	public long getLatestRTT() {
		return latestRTT;
	}
	
	public long getSmoothedRTT() {
		return lastRTTsmooth;
	}
	
	Object rtt_LOCK = new Object();
	long lastRTTsmooth = -1;
	long count = 0;
	/**
	 * Exponential smoothing: the first sample seeds the value, then each new one weighs 10
	 * percent, e.g. 100 smoothed and a 200 sample give 110. With clock-change handling on, samples
	 * below 0 or above 30000 ms are ignored.
	 */
	public void rttMeasured(long rtt) {
		synchronized (rtt_LOCK) {
			if (FIX_SYSTEM_CLOCK_CHANGES) {
				if (rtt < 0) {
					System.out.println("[NL] System clock changed produced erroneous RTT, ignoring");
					return;
				}
				if (rtt > 30000) {
					System.out.println("[NL] System clock changed produced erroneous RTT, ignoring");
					return;
				}
			}
			if (lastRTTsmooth == -1) {
				lastRTTsmooth = rtt;
			} else {
				lastRTTsmooth = (long)((lastRTTsmooth*0.9) + (rtt*0.1));
			}
			stats.rttMeasured(lastRTTsmooth);
		}
	}
	
	/**
	 * Handles three packet kinds on the ack conversation: RTT echoes of this side's keepalive
	 * time, read-rate reports for the flow controller, and 26-byte data acks carrying received,
	 * receivedValid and the packet's send time. The semaphore reference is kept from construction,
	 * so releases still reach the same semaphore after channelDied clears the field.
	 */
	class AckReader extends Thread {
		UnqueuedSemaphore writeRestrictor;

		public AckReader(String postfix) {
			writeRestrictor = NodeLink.this.writeRestrictor;
			this.setName("AckReader-" + postfix);
			this.setPriority(Thread.MAX_PRIORITY);
		}

		public void run() {
			final InfiniteLoop il = new InfiniteLoop();
			while (!dead) {
				final byte[] p = me.nextPacketFromSpecific(conversationAck, timeout / retriesBeforeTimeout, NodeLink.this);
				if (p != null) {
					linkOK();
					final short type = ByteArrayUtils.readShort(p, 0);
					if (type == RTT_ECHO) {
						// RTT echo
						final long mytime = ByteArrayUtils.readLong(p, 2);
						final long newRTT = System.currentTimeMillis() - mytime;
						if (VERBOSE_RTT) {
							System.out.println("[NL RTT Echo] RTT="+   latestRTT +" >> "+   newRTT+" (side="+   hashCode()+")");
						}
						latestRTT = newRTT;
						continue;
					}

					if (type == READ_RATE) {
						// Pull out the read rate from the packet
						final long packetsPerSecond = ByteArrayUtils.readLong(p, 2);
						NodeLinkFlowController myflow = flow;
						if (myflow != null) {
							myflow.readRateMeasured(packetsPerSecond);
						}
						continue;
					}


					final long ack = ByteArrayUtils.readLong(p, 2);
					final long ackHistory = ByteArrayUtils.readLong(p, 10);
					final long time = ByteArrayUtils.readLong(p, 18);
					final long rtt = System.currentTimeMillis() - time;
					latestRTT = rtt;
					NodeLinkFlowController myflow = flow;
					if (myflow != null) {
						myflow.ackReceived(time);
					}

					long showRtt = myflow == null ? rtt : myflow.rttMeasured(rtt);	// HACK for RTT informing
					
					rttMeasured(rtt);	// Generic RTT measure

					// Only forward progress releases permits, so stale or reordered acks change
					// nothing. For example, writtenAcked 4000 and ack 6000 return 2000 bytes of
					// permits.
					if (ack > writtenAcked) {
						if (VERBOSE_PACKET_SEND_NORMAL) {
							System.out.println("[NL Write Restrictor] Write restrictor releasing "+   (int)(ack - writtenAcked)+ " ("+
									 maxUnackedData + ")... unclaimed="+ writeRestrictor.getCurrent());
						}
						this.writeRestrictor.release((int) (ack - writtenAcked));
						writtenAcked = ack;
						// History the remote holds contiguously is dropped, e.g. writtenValid 3000
						// and ackHistory 5000 skip 2000 bytes. -1 means the ack carries no history
						// value.
						if (ackHistory != -1 && USE_HISTORY_BUFFER) {
							if (ackHistory > writtenValid) {
								histy.skip(ackHistory - writtenValid);
							}
							writtenValid = Math.max(writtenValid, ackHistory);
						}
					}

					// Inform the info feed
					if (INFO_FEED != null) {
						// Permits currently held equal bytes sent but not yet acked.
						final long notacked = maxUnackedData - writeRestrictor.getCurrent();
						final long notvalidated = written - writtenValid;
						INFO_FEED.updateBytesWrittenButUnacked(notacked);
						INFO_FEED.updateBytesWrittenButNotContinuouslyValid(Math.max(0, notvalidated - notacked));
						INFO_FEED.updateRTT(showRtt);
						INFO_FEED.updateHoleyBufferSize(Double.NaN);
						INFO_FEED.updateFlowRate(Double.NaN);
						INFO_FEED.addMarker(Double.NaN);
						myflow = flow;
						if (myflow != null) {
							if (myflow instanceof NodeLinkLatencyLossController) {
								INFO_FEED.updateLatencyIncreases(((NodeLinkLatencyLossController) myflow).nlinfoGetLatencyIncreases());
								INFO_FEED.updateLatencyDecreases(((NodeLinkLatencyLossController) myflow).nlinfoGetLatencyDecreases());
							} else {
								INFO_FEED.updateLatencyIncreases(0);
								INFO_FEED.updateLatencyDecreases(0);
							}
						} else {
							INFO_FEED.updateLatencyIncreases(0);
							INFO_FEED.updateLatencyDecreases(0);
						}
					}
				}
			}
		}
	}

	/**
	 * Asks the parity reader to recreate the packet starting at start,
	 * reporting the failure.
	 */
	void dumpRecreatedPacketFail(final long start) {
		parr.recreate(start, true);
	}

	/**
	 * Strips the 16-byte offset and time header from a packet rebuilt by the parity reader;
	 * returns null when it cannot be rebuilt.
	 */
	byte[] getRecreatedPacket(final long start) {
		final byte[] recreated = parr.recreate(start);
		if (recreated != null) {
			final byte[] tmp = new byte[recreated.length - 16];
			System.arraycopy(recreated, 16, tmp, 0, tmp.length);
			return tmp;
		}
		return null;
	}

	/*
	 * Reads data packets from the NL data stream partner, acks them and
	 * measures the read rate when the partner requests a measurement.
	 */
	class PacketReader extends Thread {
		long sliceStart = 0;
		long sliceEnd = 0;
		long sliceLastReceived = 0;
		long slicePackets = 0;
		boolean rateSent = false;
		/**
		 * Increments with each restart request so the far side's ResendReader does not drop a new
		 * request as a repeat.
		 */
		long restart_clock = 10000000000L;

		public PacketReader(String postfix) {
			this.setName("PacketReader-" + postfix);
		}

		public void run() {
			while (!dead) {
				byte[] p = me.nextPacketFromSpecific(conversation, timeout / retriesBeforeTimeout, NodeLink.this);
				long Tnow = SafeClock.currentTimeMillis();

				if (VERBOSE_BEF_READRATES) {
					if (Tnow > sliceEnd && !rateSent && Tnow < sliceEnd + 10) {
						final long sliceDuration = sliceEnd - sliceStart;
						final long sliceTimed = sliceLastReceived - sliceStart;
						System.out.println("Read rate duration: "+   sliceDuration + " vs "+   sliceTimed);
						final long minDuration = Math.min(sliceDuration, sliceTimed);
						// Slices shorter than 10 ms are not reported, which keeps the division
						// meaningful.
						if (minDuration >= 10) {
							final long slicePacketsPerSecond = slicePackets * 1000 / minDuration;
							rateSent = true;
							final byte[] ack = new byte[10];
							ByteArrayUtils.writeShort(ack, 0, READ_RATE);
							ByteArrayUtils.writeLong(ack, 2, slicePacketsPerSecond);

							final double kbps = (slicePacketsPerSecond * 512.0) / 1024d;
							System.out.println("[NL BEF] Receive rate is "+   slicePacketsPerSecond + " packets/s ("+   (Tnow - sliceStart)
									+ "), approx "+   (int) kbps+ " k/s");
							infos.add(ack);
						}
						Tnow = SafeClock.currentTimeMillis();
					}
					sliceLastReceived = Tnow;
					slicePackets++;

					if (p != null) {
						// Every packet's first six bytes are read as command and length, but only
						// a MEASURE_READ_RATE packet is consumed here.
						final short command = ByteArrayUtils.readShort(p, 0);
						final int ms = ByteArrayUtils.readInt(p, 2);
						if (command == MEASURE_READ_RATE) {
							// A new slice starts only when the previous one ended more than 800 ms
							// ago; otherwise the request is dropped.
							if (Tnow > sliceEnd + 800) {
								slicePackets = 0;
								sliceStart = Tnow;
								sliceEnd = Tnow + ms;
								sliceLastReceived = Tnow + ms;
								rateSent = false;
							}
							continue;
						}
					}
				}

				// The flag is read and cleared under the lock so one recovery yields one restart
				// request.
				boolean doResend = false;
				synchronized (linkstatus_LOCK) {
					doResend = requestResend;
					requestResend = false;
				}
				// Request resend!
				if (doResend) {
					requestRestart("New link, requesting resend in case all data was sent but we are missing end of data",
							restart_clock++, received, 0);
				}

				try {
					if (p != null && isUsingFlowControl()) {
						// A null result from shard decoding skips the packet, so nothing is acked
						// for it.
						p = parr.decodeShard(p);
					}

					if (p != null) {
						linkOK();
						final long begins = ByteArrayUtils.readLong(p, 0);
						final long time = ByteArrayUtils.readLong(p, 8);
						final byte[] dat = new byte[p.length - 16];
						System.arraycopy(p, 16, dat, 0, dat.length);
	
						if (VERBOSE_PACKET_READ) {
							System.out.println("[NL PacketReader] Reading packet @"+   begins + " ("+   p.length + "b)");
						}
		
						// The buffer resequences the payload at its offset and returns the
						// contiguous offset, which becomes the ack's validity field.
						final long ackValid = bufin.addData(dat, begins);
						if (INFO_FEED != null) {
							INFO_FEED.updateBytesWrittenButUnacked(Double.NaN);
							INFO_FEED.updateBytesWrittenButNotContinuouslyValid(Double.NaN);
							INFO_FEED.updateRTT(Double.NaN);
							INFO_FEED.updateHoleyBufferSize(bufin.getSize());
							INFO_FEED.updateFlowRate(Double.NaN);
							INFO_FEED.addMarker(Double.NaN);
							NodeLinkFlowController myflow = flow;
							if (myflow != null) {
								if (myflow instanceof NodeLinkLatencyLossController) {
									INFO_FEED.updateLatencyIncreases(((NodeLinkLatencyLossController) myflow).nlinfoGetLatencyIncreases());
									INFO_FEED.updateLatencyDecreases(((NodeLinkLatencyLossController) myflow).nlinfoGetLatencyDecreases());
								} else {
									INFO_FEED.updateLatencyIncreases(0);
									INFO_FEED.updateLatencyDecreases(0);
								}
							} else {
								INFO_FEED.updateLatencyIncreases(0);
								INFO_FEED.updateLatencyDecreases(0);
							}
						}
		
						/*
						 * Every data packet is ACKed.
						 */
						received = Math.max(received, begins + dat.length);
						receivedValid = Math.max(receivedValid, ackValid);
		
						byte[] ack;
		
						// The timestamp can be used to calc RTT.
						ack = new byte[26];
						ByteArrayUtils.writeShort(ack, 0, ACK_DATA);
						ByteArrayUtils.writeLong(ack, 2, received);
						ByteArrayUtils.writeLong(ack, 10, receivedValid);
						ByteArrayUtils.writeLong(ack, 18, time);
						if (VERBOSE_ACKS) {
							System.out.println("[NL Packet Reader] Sending ACK for recv="+   received + " / valid="+   receivedValid);
						}
						// Acks are cumulative, so a backlog is replaced by the newest; any RTT
						// echo waiting in the queue goes with it.
						if (acks.size() > 0) { // Purge old if this is a backlog
							acks.clear();
						}
						acks.add(ack);
						lastAck = received;
					}
				} catch (final ArrayIndexOutOfBoundsException x) {
					System.out.println("[NL Packet Reader] Bad NL packet: "+   x);
					// Ignore
				}
			}
		}
	}

	/**
	 * Under a global switch, drops the oldest queued requests until at most five remain.
	 */
	void trimResends() {
		if (Switches.SH_1582_trimNlResendsList) {
			while (resends.size() > 5) {
				try {
					resends.next();
				} catch (final Exception e) {
				}
			}
		}
	}

	/*
	 * Asks the remote end to resend everything from fromHere onwards.
	 */
	void requestRestart(final String reason, final long clock, final long fromHere, final long fyiHoleSize) {
		final byte[] from = new byte[32];
		ByteArrayUtils.writeLong(from, 0, clock);
		ByteArrayUtils.writeLong(from, 8, fromHere);
		ByteArrayUtils.writeLong(from, 16, -1);
		ByteArrayUtils.writeLong(from, 24, fyiHoleSize);
		if (VERBOSE_RESEND) {
			System.out.println("[NL Resend Writer] Requesting restart from "+   fromHere + " c="+   clock + " ("+   reason + ")");
		}
		resends.add(from);
		trimResends();
	}

	/**
	 * All fields -1; the receiving ResendReader sees start -1 and only reports loss to its flow
	 * controller.
	 */
	void requestSlowdown(final String reason) {
		final byte[] from = new byte[32];
		ByteArrayUtils.writeLong(from, 0, -1);
		ByteArrayUtils.writeLong(from, 8, -1);
		ByteArrayUtils.writeLong(from, 16, -1);
		ByteArrayUtils.writeLong(from, 24, -1);
		if (VERBOSE_RESEND) {
			System.out.println("[NL Resend Writer] Requesting slowdown ("+   reason + ")");
		}
		resends.add(from);
		trimResends();
	}

	/**
	 * The hole size field stays 0 here.
	 */
	void requestHolePatch(final long clock, final long start, final long end) {
		final byte[] from = new byte[32];
		ByteArrayUtils.writeLong(from, 0, clock);
		ByteArrayUtils.writeLong(from, 8, start);
		ByteArrayUtils.writeLong(from, 16, end);
		resends.add(from);
		trimResends();
	}

	/**
	 * Updated by each data send; KeepaliveWriter uses it to time FYIs.
	 */
	long lastDataWritten = System.currentTimeMillis();
	HeadlessByteVisualiserInterface hbv;


	/**
	 * Waits in 10 s slices for resendFirst, then reads up to one packet's worth from the history
	 * position and sends it. Resends take no permits and leave histy and written alone. When
	 * history runs out it clears resendFirst and amResending and wakes PacketWriter.
	 */
	class PacketResender extends Thread {
		public PacketResender(String postfix) {
			this.setName("PacketResender-" + postfix);
		}

		public void run() {
			final InfiniteLoop il = new InfiniteLoop();
			while (!dead) {
				il.LOOP();

				try {
					while (resendFirst == null) {
						try {
							synchronized (resend_WAIT) {
								resend_WAIT.wait(10000);
							}
						} catch (final Throwable e) {
						}
						if (dead) {
							break;
						}
					}
	
					if (VERBOSE_PACKET_SEND_NORMAL) {
						System.out.println("[NL PacketResender] Waiting for bytes");
					}
	
					int maxBytes;
					final NodeLinkFlowController myflow = flow;
					if (myflow != null) {
						// Flow-controlled packets are capped at the smaller of
						// DEFAULT_MAX_FLOW_CONTROLLED_PACKET_SIZE and the controller's size.
						maxBytes = Math.min(DEFAULT_MAX_FLOW_CONTROLLED_PACKET_SIZE, myflow.getMaxDataPerWrite());
					} else {
						maxBytes = maxDataPerWrite;
					}
		
					long packetStart = written;
					if (resendFirst != null) {
						// The offset comes from the history stream so the receiver places the
						// replayed bytes correctly.
						packetStart = resendFirst.getNextReadStartPoint();
						if (!amResending && VERBOSE_RESEND) {
							System.out.println("[NL Resend] Resending packets from "+   packetStart + " ("+   (written - packetStart)+ ")");
						}
						amResending = true;
						byte[] buf = new byte[maxBytes], p;
						int N = resendFirst.read(buf);
						if (N == -1) {
							resendFirst = null;
							p = null;
							if (VERBOSE_RESEND) {
								System.out.println("[NL Resend] Done resending, sending normal packets again");
							}
						} else if (N < buf.length) {
							final byte[] tmp = new byte[N];
							System.arraycopy(buf, 0, tmp, 0, N);
							p = tmp;
						} else {
							p = buf;
						}
						if (resendFirst == null) {
							amResending = false;
							synchronized (normal_WAIT) {
								normal_WAIT.notifyAll();
							}
						} else {
							writeDataPacket(p, packetStart, false, true);
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Stamps the current time at offset 8 just before each send attempt, so an ack's RTT reflects
	 * that attempt. It also records the send for KeepaliveWriter and the flow controller.
	 */
	private void updateTimeInPacket(final byte[] tagged) {
		lastDataWritten = System.currentTimeMillis();
		final long time = System.currentTimeMillis();
		NodeLinkFlowController myflow = flow;
		if (myflow != null) {
			myflow.packetSent(time);
		}
		ByteArrayUtils.writeLong(tagged, 8, time);
	}

	/**
	 * Builds [8-byte offset][8-byte time][data]. For new data (mustAcquire) it takes permits, adds
	 * the bytes to histy and advances written, e.g. 420 bytes at 8400 go out as 436 and move
	 * written to 8820. Sending happens under write_LOCK, with pacing, parity wrapping, the
	 * controller's extra packets and parity shards when flow control is on. A failed send calls
	 * channelDied, which sets dead and ends the retry loop.
	 */
	private void writeDataPacket(byte[] p, long packetStart, boolean mustAcquire, boolean slowFlow) throws InterruptedException {
		if (VERBOSE_PACKET_SEND_NORMAL) {
			System.out.println("[NL PacketWriter] Asked to write data packet " + p.length);
		}
		// Take from write restrictor
		long t = System.currentTimeMillis();

		// A true result from acquire is reported to the controller as a restricted write and
		// timed.
		if (mustAcquire && writeRestrictor.acquire(p.length, false)) {
			NodeLinkFlowController myflow = flow;
			if (myflow != null) {
				myflow.writeWasRestricted();
			}
			t = System.currentTimeMillis() - t;
			if (t > 20 && VERBOSE_WRITE_RESTRICTOR_CHOKING) {
				System.out.println("[NL Write] choked for "+   t + "ms ");
			}
		}

		final byte[] tagged = new byte[p.length + 16];
		System.arraycopy(p, 0, tagged, 16, p.length);
		ByteArrayUtils.writeLong(tagged, 0, packetStart);

		// Write data, retrying until sent or the link is dead
		synchronized (write_LOCK) {
			final InfiniteLoop il2 = new InfiniteLoop();
			while (!dead) {
				il2.LOOP();
				try {
					NodeLinkFlowController myflow = flow;
					if (myflow != null) {
						long Tflow = SafeClock.currentTimeMillis();
						if (VERBOSE_PACKET_SEND_NORMAL) {
							System.out.println("[NL PacketWriter] In flow control");
						}
						myflow.flowControl(tagged.length, !slowFlow);
						if (VERBOSE_PACKET_SEND_NORMAL) {
							System.out.println("[NL PacketWriter] Flow control done");
						}

						Tflow = SafeClock.currentTimeMillis() - Tflow;
						// Resends also sleep for half the time flow control held them, at least 1
						// ms, when the controller allows it.
						if (slowFlow && myflow.maySlowFlow()) {
							Thread.sleep(Math.max(1, Tflow / 2));
						}
					}
					updateTimeInPacket(tagged);
					if (VERBOSE_PACKET_SEND_NORMAL) {
						System.out.println("[NL PacketWriter] Sending (Normal) @"+   ByteArrayUtils.readLong(tagged, 0)+ " ("+   tagged.length + " b)...");
					}
					myflow = flow;
					try {
						// Flow controlled data goes through the parity writer
						byte[] tosend;
						if (myflow != null) {
							tosend = parw.willWriteData(tagged, packetStart, p.length);
						} else {
							tosend = tagged;
						}
						me.sendToSpecific(tosend, target, conversation, timeout / retriesBeforeTimeout, NodeLink.this,
								getStandardOobNames(), getStandardOobDatas());

						if (myflow != null) {
							byte[] next = myflow.nextRequiredPacket();
							while (next != null) {
								myflow.flowControl(next.length, !slowFlow);
								me.sendToSpecific(next, target, conversation, timeout / retriesBeforeTimeout, NodeLink.this,
										getStandardOobNames(), getStandardOobDatas());
								next = myflow.nextRequiredPacket();
							}
							// Send parity packets
							ArrayList<byte[]> paritys = parw.getParityShardsIfAny();
							if (paritys != null) {
								for (byte[] parityShard : paritys) {
									myflow.flowControl(parityShard.length, !slowFlow);
									me.sendToSpecific(parityShard, target, conversation, timeout / retriesBeforeTimeout,
											NodeLink.this, getStandardOobNames(), getStandardOobDatas());
								}
							}
						}
						if (VERBOSE_PACKET_SEND_NORMAL) {
							System.out.println("[NL PacketWriter] Sent (Normal) @"+   ByteArrayUtils.readLong(tagged, 0)+ " ("+   tagged.length + " b)...");
						}
						if (INFO_FEED != null) {
							final long notacked = maxUnackedData - writeRestrictor.getCurrent();
							final long notvalidated = written - writtenValid;
							INFO_FEED.updateBytesWrittenButUnacked(notacked);
							INFO_FEED.updateBytesWrittenButNotContinuouslyValid(Math.max(0, notvalidated - notacked));
							INFO_FEED.updateRTT(Double.NaN);
							INFO_FEED.updateHoleyBufferSize(Double.NaN);
							if (myflow != null) {
								INFO_FEED.updateFlowRate(myflow.getRateKbPerSec());
							} else {
								INFO_FEED.updateFlowRate(Double.NaN);
							}
							INFO_FEED.addMarker(Double.NaN);
							if (myflow != null) {
								if (myflow instanceof NodeLinkLatencyLossController) {
									INFO_FEED.updateLatencyIncreases(((NodeLinkLatencyLossController) myflow).nlinfoGetLatencyIncreases());
									INFO_FEED.updateLatencyDecreases(((NodeLinkLatencyLossController) myflow).nlinfoGetLatencyDecreases());
								} else {
									INFO_FEED.updateLatencyIncreases(0);
									INFO_FEED.updateLatencyDecreases(0);
								}
							} else {
								INFO_FEED.updateLatencyIncreases(0);
								INFO_FEED.updateLatencyDecreases(0);
							}
						}
					} catch (ShardDataTooLongException x) {
						// Shard too large (happens on transport switch);
						// the packet is skipped
						System.out.println("[NL PacketWriter] Shard issue (transport switch?) skipped");
					}
					break;
				} catch (final Exception e) {
					e.printStackTrace();
					channelDied();
				}
			}

			// Add data to history buffer
			if (USE_HISTORY_BUFFER && mustAcquire) {
				histy.add(p);
			}
			
			if (mustAcquire) {
				written += p.length;
			}
		}

	}

	/**
	 * Reads in a regular sized packet and sends it out to the remote NodeLink
	 * the method blocks only locally on the next(), but it takes an indeterminate 
	 * interruptable and variable amount of time to do the actual write, for example
	 * if flow control requires it.
	 */
	class PacketWriter extends Thread {
		long waitingSince = SafeClock.currentTimeMillis();
		UnqueuedSemaphore writeRestrictor;

		public PacketWriter(String postfix) {
			writeRestrictor = NodeLink.this.writeRestrictor;
			this.setName("PacketWriter-" + postfix);
		}

		public void run() {
			final InfiniteLoop il = new InfiniteLoop();
			while (!dead) {
				il.LOOP();

				try {
					while (amResending) {
						synchronized (normal_WAIT) {
							normal_WAIT.wait(10000);
						}
						if (dead) {
							break;
						}
					}
					if (VERBOSE_PACKET_SEND_NORMAL) {
						System.out.println("[NL PacketWriter] Waiting for bytes");
					}
					waitingSince = SafeClock.currentTimeMillis();
		
					int maxBytes;
					final NodeLinkFlowController myflow = flow;
					if (myflow != null) {
						maxBytes = Math.min(DEFAULT_MAX_FLOW_CONTROLLED_PACKET_SIZE, myflow.getMaxDataPerWrite());
					} else {
						maxBytes = maxDataPerWrite;
					}
	
					final long packetStart = written;
					final byte[] p = bufout.fetchBytes(maxBytes);
					if (InfiniteLoop.BROKEN) {
						System.out.println("DELETEME - p "+ p);
						System.out.println("DELETEME - plen "+ p.length);
						System.out.println("DELETEME - bufout "+ bufout);
					}
					// Exceptions are swallowed and the loop continues until the link is dead.
					writeDataPacket(p, packetStart, true, false);
				} catch (Exception e) {
				}
			}
		}
	}

	public boolean wasGracefullyTerminated() {
		return gracefullyTerminated;
	}

	/**
	 * Entry point for the quiet watchers when a link has been silent too long.
	 */
	void channelDiedDueToQuiet() {
		channelDied("The channel stopped receiving data and could not reconnect in the allotted time", false);
	}

	private void channelDied() {
		channelDied("The channel died and could not reconnect in the allotted time", false);
	}

	private void channelDied(final String msg, final boolean terminatedGracefully) {
		channelDied(msg, terminatedGracefully, false);
	}

	/**
	 * Only the first call proceeds. Unless immediate, it sends FINISHED on the keepalive
	 * conversation with a 1 ms timeout. It then records a trace, closes both buffers, interrupts
	 * the workers, drops history and the semaphore, closes the four conversations, stops any
	 * tandem partner and tells every listener the link is dead. A single-use node is shut down 6 s
	 * later.
	 */
	private void channelDied(final String msg, final boolean terminatedGracefully, final boolean immediate) {
		synchronized (dead_LOCK) {
			if (dead) {
				System.out.println("[NodeLink] "+   this +" is already stopped");
				return;
			}
			System.out.println("[NodeLink] "+   this+" stopping now ("+ immediate +")");
			dead = true;
		}
		// Set after the dead check, so a later call cannot change the recorded cause.
		gracefullyTerminated = terminatedGracefully;
		if (!immediate) {
			try {
				try {
					Thread.sleep(10);
				} catch (final Exception e) {
				}

				// TRY to gracefully terminate
				final byte[] dat = new byte[8];
				ByteArrayUtils.writeLong(dat, 0, FINISHED);
	
				me.sendToSpecific(dat, target, conversationKeepalive, 1, NodeLink.this, getStandardOobNames(), getStandardOobDatas());
			} catch (final Throwable e) {
				// Ignore!
			}
		}

		System.out.println("[NodeLink] Stopping - Tracing");
		ConnectionTrace trace;
		if (terminatedGracefully) {
			trace = new ConnectionTrace(terminatedGracefully, postfix + " " + me + "<=>"+   target+ " ("+   conversation.key + ")"
					+ " stopped ("+   msg + ")");
		} else {
			trace = new ConnectionTrace(terminatedGracefully, postfix + " " + me + "<=>"+   target+ " (conv "+   conversation.key
					+ ") DIED ("+   msg + ")");
		}
		if (!SILENT_CLOSE) {
			if (suppressErrorPrintouts) {
				trace.printShort(System.out);
			} else {
				trace.printStackTrace(System.out);
			}
		}

		System.out.println("[NodeLink] Stopping - Closing bufs");
		bufin.setClosed(trace);
		bufout.setClosed(trace);
		System.out.println("[NodeLink] Stopping - Interrupting");
		try { pr.interrupt(); } catch (final Throwable e) {}
		try { pw.interrupt(); } catch (final Throwable e) {}
		try { kw.interrupt(); } catch (final Throwable e) {}
		try { kr.interrupt(); } catch (final Throwable e) {}
		try { ar.interrupt(); } catch (final Throwable e) {}
		try { aw.interrupt(); } catch (final Throwable e) {}
		try { rr.interrupt(); } catch (final Throwable e) {}
		try { rw.interrupt(); } catch (final Throwable e) {}
		try {
			if (USE_HISTORY_BUFFER) {
				// Replacing the history releases all retained sent data.
				histy = new HistoryBuffer();
			}
			writeRestrictor = null;
		} catch (final Throwable e) {
		}

		System.out.println("[NodeLink] Stopping - Clearing conversations");
		try {
			me.setConversationClosed(conversation);
		} catch (final Throwable t) {
			if (immediate) {
				System.out.println("[NodeLink] Closed main: "+   t.getMessage());
			}
		}
		try {
			me.setConversationClosed(conversationKeepalive);
		} catch (final Throwable t) {
			if (immediate) {
				System.out.println("[NodeLink] Closed keepalive: "+   t.getMessage());
			}
		}
		try {
			me.setConversationClosed(conversationAck);
		} catch (final Throwable t) {
			if (immediate) {
				System.out.println("[NodeLink] Closed acks: "+   t.getMessage());
			}
		}
		try {
			me.setConversationClosed(conversationResend);
		} catch (final Throwable t) {
			if (immediate) {
				System.out.println("[NodeLink] Closed resends: "+   t.getMessage());
			}
		}

		System.out.println("[NodeLink] Stopping - waiting for linkstatus lock");
		synchronized (linkstatus_LOCK) {
			try {
				if (terminateInTandem != null) {
					if (!SILENT_CLOSE) {
						System.out.println("[NodeLink] "+   this +" terminating symbiotic connection "+   terminateInTandem);
					}
					// The partner's own call back here finds this link dead and returns at once.
					terminateInTandem.stopSymbiotic(this);
				}
			} catch (final Exception e) {
			}
			if (!SILENT_CLOSE) {
				System.out.println("[NodeLink] "+   this +" Notifying "+   linkListeners.size()+" listeners for "+   this);
			}
			if (immediate) {
				System.out.println("[NodeLink] Stopping - Notifying link listeners");
			}
			// Listeners are told of death even with SILENT_CLOSE and whatever the linkOK state.
			for (int i = 0; i < linkListeners.size(); i++) {
				final NodeLinkStatusListener l = (NodeLinkStatusListener) linkListeners.get(i);
				if (!SILENT_CLOSE) {
					System.out.println("[NodeLink] "+   this +" Notifying NL listener "+   l.getClass() + "::"+   l);
				}
				l.linkDead(this, msg);
			}
		}

		if (me.isSingleUse()) {
			System.out.println("[NodeLink] Stopping - Starting shutdown thread");
			new ShutdownSoonThread(me).start();
		}
		System.out.println("[NodeLink] Stopping - done for " + this);
	}

	class ShutdownSoonThread extends Thread {
		Node node;

		public ShutdownSoonThread(final Node node) {
			this.node = node;
		}

		public void run() {
			try {
				Thread.sleep(6000);
			} catch (final Exception e) {
			}
			node.shutdownTransports();
		}
	}

	public boolean isAlive() {
		return !dead;
	}

	public boolean isDown() {
		return !linkOK;
	}

	/**
	 * Splices two links into one path: each home node forwards packets under its forward id to the
	 * other link's transport and endpoint. The group conversation and ten keys from each
	 * conversation base (k to k+9, covering all four session keys) are opened on the homes. The
	 * links get fresh Nodes before their silent immediate stop, so teardown does not close those
	 * conversations on the homes.
	 */
	public static void patchTransportsAndCloseNL(final NodeLink nlA, final int convA, final int fwdA, final NodeLink nlB,
			final int convB, final int fwdB, final ForwardCheck fcheck) throws Exception {
		final Node ahome = nlA.getMyNode();
		final Node bhome = nlB.getMyNode();
		final Node atarget = nlA.getTargetNode();
		final Node btarget = nlB.getTargetNode();

		final Transport atrans = ahome.getTransportForNode(atarget);
		final Endpoint aep = ahome.getEndpointForNode(atarget);
		final Transport btrans = bhome.getTransportForNode(btarget);
		final Endpoint bep = bhome.getEndpointForNode(btarget);

		System.out.println("Patching "+   ahome + " to "+   btarget + " "+   bep + " "+   btrans + " fwd="+   fwdA);
		System.out.println("Patching "+   bhome + " to "+   atarget + " "+   aep + " "+   atrans + " fwd="+   fwdB);

		ahome.setConversationOpen(new NodeLinkConversation(NodeLink.NEW_CHANNEL_GROUP));
		bhome.setConversationOpen(new NodeLinkConversation(NodeLink.NEW_CHANNEL_GROUP));

		for (int N = 0; N < 10; N++) {
			ahome.setConversationOpen(new NodeLinkConversation(convA + N));
			ahome.setConversationOpen(new NodeLinkConversation(convA + N));
			bhome.setConversationOpen(new NodeLinkConversation(convB + N));
			bhome.setConversationOpen(new NodeLinkConversation(convB + N));
		}

		System.out.println("Patch "+   ahome + "/"+   bhome + " forwarding packets (fwd:"+   fwdA + ", fwd:"+   fwdB + ")");

		ahome.forwardPacketsTo(fwdA, btrans, atarget, btarget, bep);
		bhome.forwardPacketsTo(fwdB, atrans, btarget, atarget, aep);

		System.out.println("Patch "+   ahome + "/"+   bhome + " adding fchecks");

		fcheck.add(ahome, fwdA);
		fcheck.add(bhome, fwdB);

		System.out.println("Patch "+   ahome + "/"+   bhome + " creating Nodes");

		nlA.me = new Node();
		nlB.me = new Node();

		System.out.println("Patch "+   ahome + "/"+   bhome + " stopping NLs");

		nlA.SILENT_CLOSE = true;
		nlB.SILENT_CLOSE = true;
		try {
			nlA.stopImmediate();
		} catch (final Throwable e) {
		}
		try {
			nlB.stopImmediate();
		} catch (final Throwable e) {
		}

		System.out.println("Patch "+   ahome + "/"+   bhome + " returning");

	}

	/**
	 * Replacing me first makes the immediate stop close conversations on a fresh Node instead of
	 * the shared one.
	 */
	public void clearNodeAndStop() {
		me = new Node();
		stopImmediate();
	}

	/**
	 * Graceful and quiet: the partner's death ends this link with a short trace.
	 */
	private void stopSymbiotic(final NodeLink pair) {
		suppressErrorPrintouts = true;
		channelDied("The channel was terminated from this side as a result of " + pair + " being terminated", true);
	}

	/**
	 * stop sends FINISHED to the remote side; stopImmediate skips it.
	 */
	public void stop() {
		channelDied("The channel was terminated from this side", true);
	}

	public void stopImmediate() {
		channelDied("The channel was terminated from this side", true, true);
	}

	/**
	 * The arrow shows the side: "->-" for the connecting end, "-<-" for the accepting end.
	 */
	public String toString() {
		if (amclient) {
			return "NodeLink "+   postfix + " (" +   me + "->-" + target + " / "+   conversation + " / "+   getTransportInfo() + ")";
		} else {
			return "NodeLink "+   postfix + " (" +   me + "-<-" + target + " / "+   conversation + " / "+   getTransportInfo() + ")";
		}
	}

	/**
	 * Answers packets for conversations nobody has open. Keys ending in 1 are keepalive keys,
	 * since session keys are allocated in tens, so the sender gets FINISHED and its
	 * KeepaliveReader shuts that link down gracefully.
	 */
	static class NodeLinkOrphanPacketListener implements OrphanPacketListener {
		public void processOrphanPacket(final byte[] pdat, final int conv, final Node fromNode, final Node receivedBy) {
			// Orphaned keepalive conversations (key ending in 1) are told the link is FINISHED
			final NodeLinkConversation conversation = new NodeLinkConversation(conv);
			if (conversation.key % 10 == 1) {
				System.out.println(receivedBy + " responding to orhpaned conversation "+   fromNode + " ("+   conversation.OBJKEY + ") with FINISHED");
				final byte[] dat = new byte[8];
				ByteArrayUtils.writeLong(dat, 0, FINISHED);
				try {
					receivedBy.sendToSpecific(dat, fromNode, conversation, 1);
				} catch (final Exception e) {
				}
			}
		}

		public long getMaxRegularityInMs() {
			return 1000;
		}
	}

	/**
	 * Sent in both handshake directions and compared only through REMOTE_PROTOCOL_VERSION
	 * thresholds.
	 */
	private static final int PROTOCOL_VERSION = 5;
	/**
	 * Sentinel in the keepalive status field; FYI offsets are never negative, so it cannot clash
	 * with them.
	 */
	private static final long FINISHED = -1111111111L;
	/**
	 * Type tags in the first two bytes of ack-conversation packets; MEASURE_READ_RATE tags a
	 * data-conversation command.
	 */
	private static final short RTT_ECHO = 22391;
	private static final short ACK_DATA = 17476;
	private static final short READ_RATE = 17477;
	static final short MEASURE_READ_RATE = 17478;
	/**
	 * The client's confirmation value; the server waits for a packet but does not check it.
	 */
	private static final int OK_READY = 50674385;

	static {
		// Keep the DNS cache short: no negative caching, five seconds otherwise.
		java.security.Security.setProperty("networkaddress.cache.negative.ttl", "0");
		java.security.Security.setProperty("networkaddress.cache.ttl", "5");

		// Initialise safe clock
		SafeClock.currentTimeMillis();

		// Machine ID seeds the session keys
		MACHID = (int) (System.currentTimeMillis() % 10000) * 10000;
		System.out.println("[NL MachID] " + MACHID);
		keys_LOCK = new Object();
		keys = MACHID;
		trkeys = (int) (System.currentTimeMillis() % 1000000);
		trkeys *= 100;
		trkeys += 9;
	}

	/**
	 * One shared instance, installed on each node a link uses and reinstalled after transport
	 * replacement.
	 */
	private static final OrphanPacketListener ORPHANS = new NodeLinkOrphanPacketListener();

	/**
	 * Bytes still queued in the output buffer, not yet taken by PacketWriter.
	 */
	public int estimatedBufferSize() {
		return bufout.size();
	}
	
	/**
	 * Waits, up to the timeout, for the output buffer to report itself cleared; this covers only
	 * hand-off to PacketWriter, not acknowledgement by the remote end.
	 */
	public void flushAllBuffers(int timeoutMS) throws InterruptedException {
		bufout.waitUntilCleared(timeoutMS);
	}
}
