package com.syrorio.nodelink;

import com.syrorio.nodelink.http.BasicHttpTransport;
import com.syrorio.nodelink.http.FullDuplexHttpTransport;
import com.syrorio.nodelink.http.OldHttpTransport;
import com.syrorio.nodelink.utils.BlockingByteInputStreamHashMap;
import com.syrorio.nodelink.utils.ByteArrayUtils;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.nodelink.utils.SafeClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

import utils.switches.Switches;

/**
 * Main NodeLink class. A target for data from NodeLinkChannels, Node
 * is responsible for routing incoming packets to interested listeners.
 *
 * A NodeLink packet starts with a 4 byte forwarding ID, followed by the
 * conversation key (see NodeLinkConversation) and a 4 byte int giving
 * the length of the payload that follows. Any bytes after the payload
 * carry out of band data. This way different conversations can
 * interleave packets.
 *
 * Packets arriving at the Node are looked up by conversation key and
 * queued for the interested channels, which pull them with the
 * nextPacketFromSpecific methods. Packets with a known forwarding ID
 * are passed on to the forwarding target instead.
 *
 * */
public class Node {
	private static final boolean VERBOSE = false;

	public boolean TRACE_ALL_NODE_CREATES = false;
	public boolean DEBUG_SHOW_ALL_PACKETS = false;
	public boolean DEBUG_SHOW_ALL_PACKETS_TRACE = false;
	
	/**
	 * 300000 ms, five minutes without use.
	 */
	private static long UNUSED_TIMEOUT = 5*60*1000;							// used for ReachableEndpoints and fwds and Conv's
	
	/**
	 * maximum messages per channel that can be buffered within Node before processing of incoming packets is paused
	 */
	public static int MAX_BUFFERED_MESSAGES_PER_CHANNEL = Switches.SH_1468_bufferMoreInNode? 4000 : 2000;
	

	
	public static final Object UID_LOCK = new Object();
	public static final Random rand = new Random(System.currentTimeMillis());
	public static int count = 0;
	/**
	 * Static initializers run in textual order, so UID_LOCK, rand and count must stay declared
	 * above this line. The constructor called here uses them through newUID, and moving this field
	 * higher would run it with a null lock.
	 */
	public final static Node CURRENT_JVM = new Node();
	
	/**
	 * default NodeLink timeout if, for instance a packet is buffered but cannot be sent
	 */
	public static long DEFAULT_SEND_TIMEOUT = 3*60*1000L;
	/**
	 * amount of time during a DEFAULT_SEND_TIMEOUT that failed packets are retried every second
	 */
	public static long REESTABLISH_FAST_UNTIL = 90000L;
	/**
	 * maximum sleep time between reestablishes
	 */
	public static long MAX_REESTABLISH_WAIT = 5000L;
	/**
	 * 10000 ms with the defaults, counted from machineIsContactable.
	 */
	public static long STOP_REESTABLISH_CONTACTABLE_NODE = MAX_REESTABLISH_WAIT*2;

	public static final int CONV_ANYONE = -1;		// group.key for global accepting conversation etc

	OrphanPacketListener orphans;
	
	BlockingByteInputStreamHashMap 	incoming = new BlockingByteInputStreamHashMap();		// holds incoming packets from NodeLinkChannels
	
	void markEndpointUsed(Node c) {
		if (Switches.SH_1582_nodeEndpointsTimeOutAfterNlErrorDefault) {
			ReachableEndpoint re = getEndpoint(c);
			if (re!=null) {
				re.updateLastUsed();
			}
		}
	}
	void markConversationUsed(NodeLinkConversation conversation) {
		if (Switches.SH_1582_nodeConversationsTimeOutAfterNlErrorDefault) {
			synchronized (open_LOCK) {
				Conversation conv = open.get(conversation.OBJKEY);
				if (conv!=null) {
					conv.updateLastUsed();
				}
			}
		}
	}
	
	Object endpoints_LOCK = new Object();
	HashMap<String,ReachableEndpoint> endpoints = new HashMap<String,ReachableEndpoint>();	// for outlinks, maps each known remote Node to a Endpoint that can be used to contact it, and a transport
	
	String uid;
	Throwable creator;
	
	public ReachableEndpoint getEndpoint(Node c) {
		// Endpoints are keyed by the node's uid through toString, so after setNewUID, entries
		// stored under the old uid are no longer found for that node.
		return getEndpoint(c.toString());
	}
	public ReachableEndpoint getEndpoint(String nodeID) {
		ReachableEndpoint re;
		synchronized (endpoints_LOCK) {
			re = endpoints.get(nodeID);
		}
		if (re!=null) {
			re.updateLastUsed();
		}
		return re;
	}
	public void setEndpoint(Node c, ReachableEndpoint re) {
		setEndpoint(c.toString(), re);
	}
	public void setEndpoint(String nodeID, ReachableEndpoint re) {
		if (re!=null) {
			re.updateLastUsed();
		}
		synchronized (endpoints_LOCK) {
			endpoints.put(nodeID, re);
			
			if (Switches.SH_1582_nodeEndpointsTimeOutAfterNlErrorDefault) {
				// Keys are snapshotted so entries can be removed while scanning. The entry just
				// stored has a fresh lastUsed and survives the pass; with the switch off, isValid
				// is always true and nothing is removed.
				Object keys[] = endpoints.keySet().toArray();
				for (int k=0; k<keys.length; k++) {
					String key = (String)keys[k];
					ReachableEndpoint tmpre = endpoints.get(key);
					if (!tmpre.isValid()) {
						System.out.println("[NL Endpoints] Removing endpoint:" + tmpre.e.toString() + " / " + tmpre.t.toString());
						endpoints.remove(key);
					}
				}
			}
		}
	}
	
	
	int fwdID = 0;
	boolean noRetryOnBrokenTransport = false;
	public void setNoRetryOnBrokenTransport(boolean b) {
		noRetryOnBrokenTransport = b;
	}
	
	class Conversation {
		long until;
		/**
		 * Number of opens not yet closed.
		 */
		int count;
		
		private long lastUsed = SafeClock.currentTimeMillis();
		
		public void updateLastUsed() {
			lastUsed = SafeClock.currentTimeMillis();
		}
		public boolean isValid() {
			if (!Switches.SH_1582_nodeConversationsTimeOutAfterNlErrorDefault || until >= System.currentTimeMillis()) {	// only expired conversations time out, and only when the 1582 switch is on
				return true;
			}
			if (SafeClock.currentTimeMillis() - lastUsed < UNUSED_TIMEOUT) {
				return true;
			}
			return false;
		}
	}
	
	boolean singleUse = false;				// used to tell NodeLink threads to shutdown when they are done
	public void setSingleUse(boolean singleUse) {
		this.singleUse = singleUse;
	}
	public boolean isSingleUse() {
		return singleUse;
	}
	
	public void shutdownTransports() {										// close all transports for this node and cleanup
		// The map is emptied under the lock, but transports are cleaned outside it. A failing
		// transport does not stop the rest.
		Object eps[];
		synchronized (endpoints_LOCK) {
			eps = endpoints.values().toArray();
			endpoints.clear();
		}
		
		for (int i=0; i<eps.length; i++) {
			try {
				((ReachableEndpoint) eps[i]).t.cleanupAllConnections();
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
	}
	
	Object open_LOCK = new Object();
	HashMap<String,Conversation> open = new HashMap<String, Conversation>();
	ArrayList<String> open_perm = new ArrayList<String>();
	
	long lastPrintout = 0;			// rate limits the handling of orphan packets
	/**
	 * One timestamp is shared by all dropped packets; the first call after the wait returns true
	 * and restarts it.
	 */
	private boolean canRespond() {
		long wait = 1000;
		if (orphans!=null) {
			wait = orphans.getMaxRegularityInMs();
		}
		if (SafeClock.currentTimeMillis() - lastPrintout > wait) {
			lastPrintout = SafeClock.currentTimeMillis();
			return true;
		}
		return false;
	}
	
	private String newUID() {
		synchronized (UID_LOCK) {
			// Under UID_LOCK because rand and count are static and shared by every Node; count
			// changes on every call. Also assigns the uid field.
			uid = "@"+(NodeLink.MACHID + Math.abs(rand.nextInt(100000))) + count;
			count++;
		}
		return uid;
	}
	
	private void setupPermanents() {
		
		incoming.setUseTimeout(5, 1);
		
		keepConversationOpenForever(new NodeLinkConversation(CONV_ANYONE));
		keepConversationOpenForever(new NodeLinkConversation(NodeLink.NEW_CHANNEL_GROUP));
	}

	public Node() {
		uid = newUID();
		
		setupPermanents();
		
		creator = new Throwable("Node Creator..." + uid);
		if (TRACE_ALL_NODE_CREATES) {
			creator.printStackTrace(System.out);
		}
	}
	
	public Node(boolean singleUse) {
		uid = newUID();
		
		setupPermanents();
		
		creator = new Throwable("Node Creator..." + uid);
		setSingleUse(singleUse);
		if (TRACE_ALL_NODE_CREATES) {
			creator.printStackTrace(System.out);
		}
	}
	
	public Node(String name) {
		uid = name;
		
		setupPermanents();
		
		creator = new Throwable("Node Creator..." + uid);
		if (TRACE_ALL_NODE_CREATES) {
			creator.printStackTrace(System.out);
		}
	}
	
	public String	getUID() {
		return uid;
	}
	public void		setNewUID(String newUID) {
		uid = newUID;
	}
	public void		setNewUID() {
		uid = newUID();
	}
	
	
	/**
	 * set an orphan packet listener which receives all non-Node or otherwise unroutable packets
	 * @param op
	 */
	public void setOrphanPacketListener(OrphanPacketListener op) {
		if (orphans != op)
			orphans = op;
	}
	
	/**
	 * keep this conversation open permanently, it is never removed when conversations expire
	 * @param conversation
	 */
	public void keepConversationOpenForever(NodeLinkConversation conversation) {
		incoming.keepOpen(conversation.OBJKEY);
		synchronized (open_LOCK) {
			open_perm.add(conversation.OBJKEY);
		}
	}
	public void setConversationOpen(NodeLinkConversation conversation) {
		setConversationOpen(conversation, Long.MAX_VALUE);
	}
	
	public void setConversationOpen(NodeLinkConversation conversation, long until) {
		synchronized (open_LOCK) {
			Conversation conv = open.get(conversation.OBJKEY);
			if (conv==null) {
				conv = new Conversation();
				conv.until = until;
				conv.count = 0;
				open.put(conversation.OBJKEY, conv);
				
				
				if (Switches.SH_1582_nodeConversationsTimeOutAfterNlErrorDefault) {
					Object keys[] = open.keySet().toArray();
					for (int k=0; k<keys.length; k++) {
						String key = (String)keys[k];
						Conversation tmpconv = open.get(key);
						if (!tmpconv.isValid()) {
							if (open_perm.indexOf(key) == -1) {					// must not remove those that were added using keepConversationOpenForever
								System.out.println("[NL Conv] Removing conversation:" + tmpconv);
								open.remove(key);
							}
						}
					}
				}
				
				
			}
			// Long.MAX_VALUE means the conversation never expires, since processPacket skips the
			// expiry check for it.
			conv.until = Math.max(conv.until, until);				// only ever extends the expiry
			conv.count++;
		}
	}
	public void setConversationExpiryDate(NodeLinkConversation conversation, long until, boolean overwrite) {	// make sure the conversation gets unblocked
		synchronized (open_LOCK) {
			Conversation conv = open.get(conversation.OBJKEY);
			if (conv!=null) {
				if (overwrite) {
					// Overwrite may shorten the expiry; without it, the expiry only grows. Keys
					// that are not open are ignored.
					conv.until = until;
				} else {
					conv.until = Math.max(until, conv.until);
				}
			}
		}
	}
	public void setConversationClosed(NodeLinkConversation conversation) {					// close conversation - also removes any leftover channel data and exceptions
		synchronized (open_LOCK) {
			Conversation conv = open.get(conversation.OBJKEY);
			// Opens are counted, so each setConversationOpen needs exactly one matching close;
			// closing a key that is not open throws Error.
			if (conv==null) throw new Error("Error: conversation closed too many times");
			conv.count--;
			if (conv.count==0) {
				open.remove(conversation.OBJKEY);

				// Runs only on the last close, so queued packets are kept while other opens still
				// hold the conversation.
				clearConversation(conversation);
			}
		}
	}
	private void clearConversation(NodeLinkConversation conversation) {		// clears data left in the channel (timeouts, exceptions, etc..)
		try {
			InfiniteLoop il = new InfiniteLoop();
			// The loop ends only when the timed get throws InterruptedException; everything
			// fetched before that is discarded.
			while (true) {
				il.LOOP();
				incoming.get(conversation.OBJKEY, 1);
			}
		} catch (InterruptedException x) {
		}
	}
	

	byte empty[] = new byte[0];

	long expectReconnectBy = -1;
	/**
	 * Arms the deadline only once; sendToSpecific clears it on the first failure of each send.
	 */
	public void machineIsContactable() {				// sets the deadline after which failed sends give up
		if (expectReconnectBy == -1) {
			expectReconnectBy = SafeClock.currentTimeMillis() + STOP_REESTABLISH_CONTACTABLE_NODE;
		}
	}


	public Transport getTransportForNode(Node c) throws Exception {				// gets transport most likely to be able to reach that node directly
		// check our stored transports
		ReachableEndpoint re = getEndpoint(c);
		return re.t;
	}

	public Endpoint getEndpointForNode(Node c) throws Exception {				// gets transport most likely to be able to reach that node directly
		// check our stored transports
		ReachableEndpoint re = getEndpoint(c);
		return re.e;
	}
	
	private ReachableEndpoint getReachableEndpointForNode(Node c) throws Exception {			// gets transport most likely to be able to reach that node directly
		// check our stored transports
		return getEndpoint(c);
	}

	public void replaceTransportForNode(Node target, Node fromNode, Node fromTarget) throws Exception {			// replace our endpoint and nuke the old one

		// The old entry is read before replacing it, so its transport can be cleaned up
		// afterwards.
		ReachableEndpoint re = getEndpoint(target);
		setEndpoint(target, fromNode.getReachableEndpointForNode(fromTarget));
		re.t.cleanupAllConnections();
	}

	// source node has our name and will bounce packets to us
	public void swapTransportForNode(Node cVia, Node from, Node fTarget, int fwdID) throws Exception {				// replace our endpoint and nuke the old one

		synchronized (endpoints_LOCK) {
			synchronized (from.endpoints_LOCK) {

				System.out.println("[Node] Swapping NL transports");
				
				// Both nodes' endpoint locks are held through the whole swap, this node's first.
				// Packets are dropped on both transports, and each node waits for 600 quiet ms (up
				// to 120 s) before targets are moved.
				ReachableEndpoint mere = getReachableEndpointForNode(cVia);
				ReachableEndpoint fre = from.getReachableEndpointForNode(fTarget);
				mere.t.dropAllPackets();
				fre.t.dropAllPackets();
				waitUntilNoPacketsFor(600, null, 120000);
				from.waitUntilNoPacketsFor(600, null, 120000);



				System.out.println("[Node] Will use fwd ID " + fwdID);
				useForwardingID(fwdID);						// my new ID to reply straight over to the Node being taken over
				
				System.out.println("[Node] Pulling target into " + mere.t + " from " + fre.t);
				// swap TARGET ids from my new forward link to me, allowing me to send him messages
				mere.t.swapTargetsWith(cVia, fre.t, mere.e, fTarget);
				
				System.out.println("[Node] Swapped targets");
				
				// update transport myNode
				fre.t.copyTransportData(fTarget, cVia, fre.e);				// copy across any important data
				
				// setEndpoint takes endpoints_LOCK again; Java monitors are reentrant, so this
				// does not block.
				setEndpoint(cVia , fre);
				
				fre.t.setMyNode(this, fre.e);
				fre.t.stopDroppingAllPackets();
				
				
				// upgrade NodeLink so that if we need to connect, it can
				if (fre.t instanceof OldHttpTransport) {
					((BasicHttpTransport)fre.t).addFetchTarget(from);
				}
				if (fre.t instanceof BasicHttpTransport) {
					((BasicHttpTransport)fre.t).addFetchTarget(from);
				}
				if (fre.t instanceof FullDuplexHttpTransport) {
					((FullDuplexHttpTransport)fre.t).addFetchTarget(from);
				}

				// Cleared directly because from.endpoints_LOCK is already held.
				from.endpoints.clear();

				mere.t.setMyNode(from, mere.e);
				
				// The old transport is now attached to from. It is cleaned up after a 10 second
				// delay on its own thread, outside the locks.
				new CleanupThread(mere.t).start();
			}
		}
	}
	class CleanupThread extends Thread {
		Transport t;
		public CleanupThread(Transport t) {
			this.t = t;
		}
		public void run() {
			try {
				Thread.sleep(10000);
			} catch (Exception x) {
			}
			try {
				t.cleanupAllConnections();
			} catch (Exception x) {
			}
		}
	}

	public void sendToSpecific(byte packet[], Node c, NodeLinkConversation conv) throws Exception { sendToSpecific(packet,c,conv, DEFAULT_SEND_TIMEOUT, null, null, null); }
	public void sendToSpecific(byte packet[], Node c, NodeLinkConversation conv, long retryTimeout) throws Exception { sendToSpecific(packet,c,conv, retryTimeout, null, null, null); }
	public void sendToSpecific(byte packet[], Node c, NodeLinkConversation conv, long retryTimeout, boolean noForwardingID) throws Exception { sendToSpecific(packet,c,conv, retryTimeout, null, null, null, false, noForwardingID); }
	public void sendToSpecific(byte packet[], Node c, NodeLinkConversation conv, long retryTimeout, TransportStatusListener l) throws Exception { sendToSpecific(packet,c,conv, retryTimeout, l, null, null); }
	public void sendToSpecific(byte packet[], Node c, NodeLinkConversation conv, long retryTimeout, TransportStatusListener l, String oobNames[], byte oobDatas[][]) throws Exception { sendToSpecific(packet, c, conv, retryTimeout, l, oobNames, oobDatas, false); }
	public void sendToSpecific(byte packet[], Node c, NodeLinkConversation conv, long retryTimeout, TransportStatusListener l, String oobNames[], byte oobDatas[][], boolean rarelyVerifyTransportOkLive) throws Exception { sendToSpecific(packet,c,conv, retryTimeout, l, oobNames, oobDatas, rarelyVerifyTransportOkLive, false); }
	/**
	 * sends packet to conversation pointed at by the NodeLinkChannel.
	 * @param packet
	 * @param c
	 * @throws Exception
	 */
	public void sendToSpecific(byte packet[], Node c, NodeLinkConversation conv, long retryTimeout, TransportStatusListener l, String oobNames[], byte oobDatas[][], boolean rarelyVerifyTransportOkLive, boolean noForwardingID) throws Exception {
		boolean ignoreMain = false;
		// A null packet is only allowed with out of band data. It goes out as an empty payload
		// flagged ignoreMain, so readers report the out of band entries and keep waiting instead
		// of returning an empty array.
		if (packet==null) {
			if (oobNames==null) throw new Exception("Main packet data and out of band data cannot both be null");
			packet = empty;
			ignoreMain = true;
		}

		long started = SafeClock.currentTimeMillis();
		int errors = 0;

		while (true) {
			try {

				// Rebuilt on each attempt. Layout: 4 byte forwarding ID, conversation key, 4 byte
				// payload length, payload, then an optional out of band block. With noForwardingID
				// the first 4 bytes stay 0, which the receiver treats as no forwarding.
				byte ndat[] = new byte[4+conv.length+4+packet.length];
				if (!noForwardingID) {
					ByteArrayUtils.writeInt(ndat, 0, fwdID);
				}
				System.arraycopy(conv.data, 0, ndat, 4, conv.length);
				ByteArrayUtils.writeInt(ndat, 4+conv.length, packet.length);
				System.arraycopy(packet, 0, ndat, 4+conv.length+4, packet.length);

				if (oobNames!=null) {
					int oobs = oobNames.length;
					ByteArrayOutputStream oobout = new ByteArrayOutputStream();
					DataUtils.writeBoolean(oobout, ignoreMain);
					DataUtils.writeInt(oobout, oobs);
					for (int i=0; i<oobNames.length; i++) {
						DataUtils.writeStringASCII(oobout, oobNames[i]);
						DataUtils.writeBytes(oobout, oobDatas[i]);
					}
					byte oobdat[] = oobout.toByteArray();
					byte tmp[] = new byte[ndat.length + oobdat.length];
					System.arraycopy(ndat, 0, tmp, 0, ndat.length);
					System.arraycopy(oobdat, 0, tmp, ndat.length, oobdat.length);
					ndat = tmp;
				}

				markEndpointUsed(c);
				markConversationUsed(conv);

				Endpoint e;
				Transport t;
				synchronized (endpoints_LOCK) {
					ReachableEndpoint re = getEndpoint(c);

					if (re==null) {
						throw new NoEndpointException("Unable to send packet to " + c + ", no Endpoint address");
					}
					e = re.e;
					t = re.t;
				}

				if (DEBUG_SHOW_ALL_PACKETS) {
					System.out.println("[Node] Packet going OUT to " + conv + " from " + c + " (" + ndat.length + ")");
					if (DEBUG_SHOW_ALL_PACKETS_TRACE) {
						new Exception("Packet Sent From...").printStackTrace();
					}
				}
				t.sendPacketTo(c,e, ndat, rarelyVerifyTransportOkLive);

				if (l!=null) l.transportLinkOK();
				
				break;

  		} catch (Exception tx) {
				// Rethrows before the listener is told, so no transportLinkDown is reported in
				// this mode.
				if (noRetryOnBrokenTransport) {
					throw tx;
				}
				if (l!=null) l.transportLinkDown(tx);

				// The errors>0 test means the first failure is always retried at least once,
				// whatever retryTimeout is. Later failures give up once retryTimeout ms have
				// passed since the first attempt, sleeps included.
				if (errors > 0 && SafeClock.currentTimeMillis()-started > retryTimeout)  {
					throw tx;
				}
				
				if (errors < 100) {
					errors++;
				}

				try  {
					// With REESTABLISH_FAST_UNTIL at 90000 this is errors below 90, so about the
					// first 89 failures wait 1 second each and later ones wait
					// MAX_REESTABLISH_WAIT. errors stops growing at 100.
					if (errors < REESTABLISH_FAST_UNTIL/1000) {
						Thread.sleep(1000);
					} else {
						Thread.sleep(MAX_REESTABLISH_WAIT);
					}
				} catch (Exception x) { }

				// The first failure of each send clears the deadline, so machineIsContactable must
				// be called after that failure for the check below to apply. It then allows
				// STOP_REESTABLISH_CONTACTABLE_NODE, 10000 ms by default, from that call.
				if (errors==1) {
					expectReconnectBy = -1;
				}

				if (expectReconnectBy != -1 && SafeClock.currentTimeMillis() > expectReconnectBy) {
					(new Exception("Trying to close NL")).printStackTrace();
					ContactableMachineUnavailableException ex = new ContactableMachineUnavailableException();
					ex.initCause(tx);
					throw ex;
				}
			}

		}
	}

	public byte[] nextSinglePacketFromSpecific(NodeLinkConversation key) {
		return nextSinglePacketFromSpecific(key, null);
	}
	
	public byte[] nextSinglePacketFromSpecific(NodeLinkConversation key, NodeOutOfBandListener oob) {
		setConversationOpen(key);
		byte dat[] = nextPacketFromSpecific(key, oob);
		setConversationClosed(key);
		return dat;
	}
	
	public byte[] nextSinglePacketFromSpecific(NodeLinkConversation key, long timeout, long keepopen) {		// blocked read with timeout
		return nextSinglePacketFromSpecific(key, timeout, keepopen, null);
	}
	
	public byte[] nextSinglePacketFromSpecific(NodeLinkConversation key, long timeout, long keepopen, NodeOutOfBandListener oob) {		// blocked read with timeout
		setConversationOpen(key);
		byte dat[] = nextPacketFromSpecific(key, timeout, oob);
		// The conversation is not closed and its open count is not decremented. Its expiry is
		// overwritten to now plus keepopen, so packets arriving in that window are still queued
		// and later ones go to the orphan handler.
		setConversationExpiryDate(key, System.currentTimeMillis()+keepopen, true);
		return dat;
	}
	
	public byte[] nextPacketFromSpecific(NodeLinkConversation key) {
		return nextPacketFromSpecific(key, null);
	}
	
	public byte[] nextPacketFromSpecific(NodeLinkConversation key, NodeOutOfBandListener oob) {
		try {
			while(true) {
				Object o = incoming.get(key.OBJKEY);
				// The queue holds either a plain byte array or OutOfBandData, and the cast tells
				// them apart. An entry flagged ignoreMain is reported to oob and then skipped, so
				// the loop waits for the next entry. Interruption returns null.
				try {
			 		return (byte[])o;
		   		} catch (ClassCastException x) {
		   			OutOfBandData oobdata = (OutOfBandData) o;
		   			if (oob!=null) {
		   				for (int i=0; i<oobdata.names.length; i++) {
		   					oob.outOfBandData(oobdata.names[i], oobdata.datas[i]);
		   				}
		   			}
		    		if (!oobdata.ignoreMain) {
		    			return oobdata.maindata;
		    		}
		    	} 
			}
		} catch (InterruptedException x) {
			return null;
		}
	}
	
	public byte[] nextPacketFromSpecific(NodeLinkConversation key, long timeout) {		// blocked read with timeout
		return nextPacketFromSpecific(key, timeout, null);
	}
	
	public byte[] nextPacketFromSpecific(NodeLinkConversation key, long timeout, NodeOutOfBandListener oob) {		// blocked read with timeout
		try {
			while (true) {
				Object o = incoming.get(key.OBJKEY, timeout);
				
				// Same handling as the untimed read; an InterruptedException from the timed get
				// returns null.
				try {
			 		return (byte[])o;
		   		} catch (ClassCastException x) {
		   			OutOfBandData oobdata = (OutOfBandData) o;
		   			if (oob!=null) {
		   				for (int i=0; i<oobdata.names.length; i++) {
		   					oob.outOfBandData(oobdata.names[i], oobdata.datas[i]);
		   				}
		   			}
		    		if (!oobdata.ignoreMain) {
				  		return oobdata.maindata;
				  	}
		    	} 
			}
		} catch (InterruptedException x) {
			return null;
		}
	}

	

	/**
	 * return the string uid as an identifier for testing and debugging
	 * @return uid
	 */
	public String toString() {
		return uid;
	}

	public void importRemoteNodeAddress(Node home, Node homeTarget, Node newTarget) {				// copies home address for homeTarget into newTarget
		ReachableEndpoint re = home.getEndpoint(homeTarget);
		ReachableEndpoint myre;
		// Shares home's Transport instance rather than creating a new one.
		myre = new ReachableEndpoint(re.e, re.t);											// use the same transport
		
		setEndpoint(newTarget , myre);
	}

	public void setRemoteNodeAddress(Node n, Endpoint e) {
		// Each call creates a new transport through the endpoint.
		ReachableEndpoint re = new ReachableEndpoint(e, e.newTransport(this));
		setEndpoint(n , re);
	}

	public void setRemoteNodeAddress(Node n, Endpoint e, Transport t) {
		ReachableEndpoint re = new ReachableEndpoint(e, t);
		setEndpoint(n , re);
	}

	/**
	 * start accepting incoming connections for this node. technically, only one node should be accepting on each endpoint....
	 * @param e
	 * @throws Exception
	 */
	public Transport acceptIncomingOn(Endpoint e) throws Exception {				// sets up myself to accept connections of type e from machines
		Transport t = e.newTransport(this);
		t.ensureAcceptingOn(e);
		return t;
	}

	
	public void useForwardingID(int ID) {
		fwdID = ID;
	}
	public int getForwardingID() {
		return fwdID;
	}
	
	Object forwards_LOCK = new Object();
	HashMap forwards = new HashMap();
	class ForwardTarget {
		Transport fwdTransport;		// transport of node connection that the conversation is interested in

		Node fakeFrom, fwdNode;		// fakeFrom is the node that the target node should THINK sent this message, fwdNode is the node actually connected to
		Endpoint fwdEndpoint;		// endpoint address for the node we are going to send to
		Integer myFWD;				// the fwdID that makes sense to us and to forwarding listeners

		private long lastUsed = SafeClock.currentTimeMillis();
		public void updateLastUsed() {
			lastUsed = SafeClock.currentTimeMillis();
		}
		public boolean isValid() {
			if (SafeClock.currentTimeMillis() - lastUsed < UNUSED_TIMEOUT) {
				return true;
			}
			return false;
		}
		
		public ForwardTarget(Transport fwdTransport, Node fakeFrom, Node fwdNode, Endpoint fwdEndpoint, Integer myFWD) {
			this.fwdTransport = fwdTransport;
			this.fakeFrom = fakeFrom;
			this.fwdNode = fwdNode;
			this.fwdEndpoint = fwdEndpoint;
			this.myFWD = myFWD;
		}
	}
	public void cancelForwarding(int fwdID) {
		synchronized (forwards_LOCK) {
			ForwardTarget target = (ForwardTarget) forwards.remove(new Integer(fwdID));
		}
	}
	public boolean isFwdValid(int fwdID) {
		synchronized (forwards_LOCK) {
			ForwardTarget ft = (ForwardTarget) forwards.get(fwdID);
			if (ft==null) return false;
			return ft.isValid();
		}
	}
	
	public void forwardPacketsTo(int fwdID, Transport transport, Node fakefrom, Node target, Endpoint ep) throws Exception {			// associate
		Integer FWD = new Integer(fwdID);
		synchronized (forwards_LOCK) {
			// Putting the same ID again replaces the earlier rule. Stale rules are pruned only
			// here, when a rule is added; the new rule has a fresh lastUsed, so it is kept.
			forwards.put(FWD, new ForwardTarget(transport, fakefrom, target, ep, FWD));
			System.out.println("[NL Forwarding] Created NL forwarding rule fwd:" + FWD);
			Object vals[] = forwards.values().toArray();
			for (int k=0; k<vals.length; k++) {
				ForwardTarget ft = (ForwardTarget)vals[k];
				if (!ft.isValid()) {
					System.out.println("[NL Forwarding] Removing NL forward fwd:" + ft.myFWD);
					forwards.remove(ft.myFWD);
				}
			}
		}
	}
	
	public void waitUntilNoPacketsFor(int ms, CloseSignal controller, long timeout) throws IOException {				// capture off end of packets, wait for a while
		waitUntilNoPacketsFor(ms, 50, controller, timeout);
		
	}
	public void waitUntilNoPacketsFor(int ms, int granularity, CloseSignal controller, long timeout) throws IOException {				// capture off end of packets, wait for a while
		if (controller != null) {
			if (controller.closed) return;
		}
		long startat = SafeClock.currentTimeMillis();
		long dieat = startat + timeout;
		System.out.println("[Node] Waiting for end of packets");

		// Returns once ms have passed since the last processed packet, polling every granularity
		// ms. For example, with 600 and 50 it returns within about 50 ms after 600 quiet ms.
		// Throws IOException only if timeout passes first; a closed controller returns without
		// error.
		long delta = SafeClock.currentTimeMillis() - lastPacket;
		do {
			if (delta >= ms) {
				System.out.println("[Node] End of packets (" + delta + ")");
				return;
			}

			try {
				Thread.sleep(granularity);
			} catch (Exception x) { }
			
			delta = SafeClock.currentTimeMillis() - lastPacket;
			
			if (controller != null) {
				if (controller.closed) return;
			}
		} while (SafeClock.currentTimeMillis() <= dieat);
		throw new IOException("Failed to wait for packets");
	}
	public void waitUntilPackets(CloseSignal controller, long timeout) throws IOException {				// wait until packets start arriving
		if (controller != null) {
			if (controller.closed) return;
		}
		long startat = SafeClock.currentTimeMillis();
		long dieat = startat + timeout;

		try {
			// The first second is skipped. After that, a packet within the last 1000 ms counts as
			// traffic started, checked every 800 ms.
			Thread.sleep(1000);
		} catch (Exception x) { }

		System.out.println("[Node] Waiting for packets");
		
		long delta = SafeClock.currentTimeMillis() - lastPacket;
		do {
			if (delta <= 1000) {
				System.out.println("[Node] Start of packets (" + delta + ")");
				return;
			}

			try {
				Thread.sleep(800);
			} catch (Exception x) { }

			delta = SafeClock.currentTimeMillis() - lastPacket;

			if (controller != null) {
				if (controller.closed) return;
			}
		} while (SafeClock.currentTimeMillis() <= dieat);
		throw new IOException("Failed to wait for packets");
	}
	long lastPacket = SafeClock.currentTimeMillis();
	
	
	/**
	 * process a packet that is at this node
	 * @param chunk
	 * @param transportid
	 */
	public void processPacket(byte chunk[], String transportid) {

		// Stamped before parsing, so malformed and forwarded packets also count as traffic for the
		// wait methods.
		lastPacket = SafeClock.currentTimeMillis();

		try {

			int fwdTargetID = ByteArrayUtils.readInt(chunk, 0);
			NodeLinkConversation nlkey = new NodeLinkConversation(ByteArrayUtils.readInt(chunk, 4), false);
			
			markConversationUsed(nlkey);
			if (Switches.SH_1468_nlUseQuietManager) {
				QuietManager.get().seen(nlkey);
			}
	
	
	
			if (DEBUG_SHOW_ALL_PACKETS) {
				System.out.println("[Node] Packet IN on " + nlkey + " from " + transportid + " (" + chunk.length + ") (fid " + fwdTargetID + ")");
			}
			
			// handle forward rules
			if (fwdTargetID != 0) {
				// this is connected to a conversation on a node that passes us on
				Integer FWD = new Integer(fwdTargetID);
				// A non-zero forwarding ID with a rule sends the whole chunk on unchanged,
				// forwarding ID included, and skips local delivery. An ID of 0, or one without a
				// rule, falls through to the local conversation lookup. Forwarding send failures
				// are swallowed here.
				ForwardTarget ft;
				synchronized (forwards_LOCK) {
					ft = (ForwardTarget) forwards.get(FWD);
					if (ft!=null) {
						ft.updateLastUsed();
					}
				}
				
				if (ft!=null) {
					if (DEBUG_SHOW_ALL_PACKETS) {
						System.out.println("[NL Forwarding] Forwarding to " + ft.fwdNode + " (from " + ft.fakeFrom + ") on " + nlkey.key + " (fid " + FWD + ")");
					}
					
					try {
						ft.fwdTransport.sendPacketTo(ft.fakeFrom, ft.fwdNode, ft.fwdEndpoint, chunk, false);
						if (DEBUG_SHOW_ALL_PACKETS) {
							System.out.println("[NL Forwarding] Sent to " + ft.fwdNode + " (from " + ft.fakeFrom + ") on " + nlkey.key + " (fid " + FWD + ")");
						}
					} catch (Exception x) {
						if (DEBUG_SHOW_ALL_PACKETS) {
							System.out.println("[NL Forwarding] Unable to send to " + ft.fwdNode + " (from " + ft.fakeFrom + ") on " + nlkey.key + " (fid " + FWD + ") " + x);
						}
					}
					return;
				}
			}
			
			int plen = ByteArrayUtils.readInt(chunk, 4+nlkey.length);
			// Rejects a length that overruns the chunk. With a 4 byte key the header is 12 bytes,
			// so a 20 byte chunk allows a payload of 0 to 8 bytes; anything left after the payload
			// is read as out of band data.
			if (plen < 0 || plen > chunk.length - (4+nlkey.length+4)) {
				throw new IOException("Invalid payload length " + plen + " for packet of " + chunk.length + " bytes");
			}
	
			byte pdat[] = new byte[plen];
			System.arraycopy(chunk, 4+nlkey.length+4, pdat, 0, plen);
	
			
			// any bytes after the payload are out of band data
			int expectedLen = 4+nlkey.length+4+plen;
			OutOfBandData oob = null;
			if (chunk.length > expectedLen) {
				ByteArrayInputStream oobin = new ByteArrayInputStream(chunk, expectedLen, chunk.length-expectedLen);
	
				oob = new OutOfBandData();
				oob.ignoreMain = DataUtils.readBoolean(oobin);
	
				int count = DataUtils.readInt(oobin);
				// Caps the entry count by the bytes left, so a corrupt count cannot size the name
				// and data arrays before the reads fail.
				if (count < 0 || count > oobin.available()) {
					throw new IOException("Invalid out of band entry count " + count);
				}
				oob.maindata = pdat;
				oob.names = new String[count];
				oob.datas = new byte[count][];
				for (int i=0; i<count; i++) {
					oob.names[i] = DataUtils.readNStringASCII(oobin, 100000);
					oob.datas[i] = DataUtils.readNBytes(oobin, 10000000);
				}
			}
			boolean skip = false;
			String reason = "";
			synchronized (open_LOCK) {
				Conversation conv = open.get(nlkey.OBJKEY);
				// A missing or expired conversation always drops the packet. canRespond only
				// limits how often an OrphanPacketHandler is started: at most one per
				// getMaxRegularityInMs, or per 1000 ms without a listener.
				if (conv==null) {
					if (canRespond()) {
						// The listener runs on its own thread, so it does not hold open_LOCK or
						// stall packet processing.
						new OrphanPacketHandler(pdat, nlkey, transportid).start();
					}
					skip = true;
					reason = "not found";
				} else {
					if (conv.until != Long.MAX_VALUE) {
						if (conv.until < System.currentTimeMillis()) {
							if (canRespond()) {
								new OrphanPacketHandler(pdat, nlkey, transportid).start();
							}
							skip = true;
							reason = "converstation expired";
						} else {
							if (Switches.SH_1582_nodeConversationsTimeOutAfterNlErrorDefault) {				// not timing out after 1582 fix is implemented
								conv.updateLastUsed();
							}
						}
					}
				}
			}
		   	if (!skip) {
		    	long plhash;
		    	if (oob!=null) {
		    		plhash = incoming.put(nlkey.OBJKEY, oob);
		    	} else {
		    		plhash = incoming.put(nlkey.OBJKEY, pdat);
		    	}
		    	
		    	// put returns the count buffered under this key. Past the limit, the calling
		    	// transport thread stalls here until the reader drains the queue below the limit
		    	// minus 5 (1995 with a limit of 2000). lastPacket is refreshed while stalled, so
		    	// waitUntilNoPacketsFor does not mistake the pause for the end of traffic.
		    	if (plhash >= MAX_BUFFERED_MESSAGES_PER_CHANNEL) {
		    		System.out.println("***WARNING*** "+plhash+" Node messages buffered under " + nlkey.OBJKEY + " from " + transportid + ", unable to cope with incoming message rate");
		    		// block this incoming thread until the channel has drained
		    		while ((plhash = incoming.getBuffered(nlkey.OBJKEY)) > Math.max(0, MAX_BUFFERED_MESSAGES_PER_CHANNEL-5)) {
		    			try {
		    				Thread.sleep(50);
		    			} catch (Exception x) {
		    			}

			    		lastPacket = SafeClock.currentTimeMillis();
		    		}
		    		System.out.println("***WARNING*** "+plhash+" Node messages buffered under " + nlkey.OBJKEY + ", resuming processing");
		    	}
		  	}
		} catch (Throwable t) {
			// Any failure, including a malformed packet, is printed and the packet dropped;
			// nothing propagates to the caller.
			t.printStackTrace();
		}
	}
	
	class OrphanPacketHandler extends Thread {
		byte pdat[];
		NodeLinkConversation key;
		String fromnode;
		public OrphanPacketHandler(byte pdat[], NodeLinkConversation key, String fromnode) {
			setName("OrphanPacketHandler");
			this.pdat = pdat;
			this.key = key;
			this.fromnode = fromnode;
		}
		public void run() {
			try {
				if (orphans != null) {
			  		// The transport id becomes the name of a new Node passed as the source.
			  		// Exceptions from the listener are swallowed.
			  		orphans.processOrphanPacket(pdat, key.key, new Node(fromnode), Node.this);
			  	}
			} catch (Exception x) {
	    	}
		}
	}
	
	class ReachableEndpoint extends Object {
		Endpoint e;
		Transport t;
		public ReachableEndpoint(Endpoint e, Transport t) {
			this.e = e;
			this.t = t;
		}

		private long lastUsed = SafeClock.currentTimeMillis();
		public void updateLastUsed() {
			lastUsed = SafeClock.currentTimeMillis();
		}
		public boolean isValid() {
			if (!Switches.SH_1582_nodeEndpointsTimeOutAfterNlErrorDefault) {				// endpoints only time out when the 1582 switch is on
				return true;
			}

			if (SafeClock.currentTimeMillis() - lastUsed < UNUSED_TIMEOUT) {
				return true;
			}
			return false;
		}
	}
	public long getTimeSinceLastPacket() {
		return SafeClock.currentTimeMillis() - lastPacket;
	}
	
	private LinkedList<WeakReference<NodeLink>> associatedNodeLinks = new LinkedList<WeakReference<NodeLink>>();
	public void addNodeLinkListener(NodeLink nodelink) {
		synchronized (associatedNodeLinks) {
			// Weak references let NodeLinks be collected; cleared entries are removed during later
			// notifications.
			associatedNodeLinks.add(new WeakReference(nodelink));
		}
	}
	public void removeNodeLinkListener(NodeLink nodelink) {
		synchronized (associatedNodeLinks) {
			Iterator<WeakReference<NodeLink>> it = associatedNodeLinks.iterator();
			while(it.hasNext()) {
				WeakReference<NodeLink> ref = it.next();
				NodeLink nl = ref.get();
				if (nl == null || nl.equals(nodelink)) {
					it.remove();
				}
			}
		}
	}
	public void notifyNodeLinkListenerLinkOK() {
		// Reset before notifying, so didNotifyLinkDown reports only downs since the last OK.
		lastNotifiedLinkDown = false;
		synchronized (associatedNodeLinks) {
			Iterator<WeakReference<NodeLink>> it = associatedNodeLinks.iterator();
			while(it.hasNext()) {
				WeakReference<NodeLink> ref = it.next();
				NodeLink nl = ref.get();
				if (nl == null) {
					it.remove();
				} else {
					if (nl.isAlive()) {
						nl.linkOK();
					}
				}
			}
		}
	}

	boolean lastNotifiedLinkDown = false;
	public boolean didNotifyLinkDown() {
		return lastNotifiedLinkDown;
	}
	
	public void notifyNodeLinkListenerLinkDown(Throwable t, boolean udponly) {
		synchronized (associatedNodeLinks) {
			Iterator<WeakReference<NodeLink>> it = associatedNodeLinks.iterator();
			while(it.hasNext()) {
				WeakReference<NodeLink> ref = it.next();
				NodeLink nl = ref.get();
				if (nl == null) {
					it.remove();
				} else {
					if (nl.isAlive()) {
						boolean isUDP = nl.isUsingFlowControl();
						
						if (udponly && !isUDP) {
							continue;
						}
						
						// Set only when a live listener is actually notified. With udponly, links
						// not using flow control are skipped.
						lastNotifiedLinkDown = true;
						
						nl.linkDown(t);
					}
				}
			}
		}
	}
}
