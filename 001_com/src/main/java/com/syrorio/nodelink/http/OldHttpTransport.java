/*
 * Carries node packets over plain HTTP request and response pairs, acting as both client and
 * server. Outgoing packets are posted with sender and fetch-target UIDs, and each reply returns
 * packets the server queued for them; after a first successful post, background pollers keep
 * blocking requests open so the server can push data. Incoming requests are decoded, delivered to
 * the node or forwarder, and answered from per-node queues, and the dead flag set by cleanup stops
 * pollers and new requests.
 */
package com.syrorio.nodelink.http;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.Robustness;
import com.syrorio.nodelink.Transport;
import com.syrorio.nodelink.http.extend.HttpRequestPoster;
import com.syrorio.nodelink.http.extend.HttpRequestProcessor;
import com.syrorio.nodelink.utils.Cache;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.nodelink.utils.SslToTcp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class OldHttpTransport implements Transport, HttpRequestProcessor {
	static boolean DEBUG = false;
	static boolean VERBOSE = false;

	public static int POLLER_COUNT = 2;
	boolean dead = false;
	HttpEndpoint server;
	Node mynode;
	Node alsoFetch;
	Object pollers_LOCK = new Object();
	/**
	 * Maps endpoint URL text to its poller array, so each endpoint gets one set of pollers;
	 * guarded by pollers_LOCK.
	 */
	HashMap pollers = new HashMap();
	Object responses_LOCK = new Object();
	/**
	 * Maps node UID text to a list of alternating Node and byte[] entries awaiting the next HTTP
	 * reply to that node; guarded by responses_LOCK.
	 */
	HashMap responses = new HashMap();
	InetAddress from;

	public String getHumanReadableTransportIdentifierFor(Node target) throws Exception {
		// Address recorded by processHttpRequest for this node's text; a node with no recorded
		// address reports loopback text.
		InetAddress addr = (InetAddress) fromAddresses.getFromCache(target.toString());
		if (addr == null) {
			return "127.0.0.1";
		}
		return addr.getHostAddress();
	}

	public OldHttpTransport(Node node) {
		mynode = node;
	}

	/**
	 * Creates the marker endpoint that sendPacketTo compares by identity, then registers this
	 * transport through the server factory as the handler for requests to the endpoint's URL.
	 */
	public void ensureAcceptingOn(Endpoint ee) throws Exception {
		HttpEndpoint e = (HttpEndpoint) ee;

		/* Marker endpoint: packets sent to it are queued for the HTTP responses */

		server = new HttpEndpoint(new URL("http://SERVER/"));

		if (Robustness.ALL_HTTP_BINDS_FAIL) {
			throw new Exception("Robustness forcing all HTTP binds (server creates) to fail");
		}
		e.factory.redirectUrlRequests(e.url, this);
	}

	public void sendPacketTo(Node target, Endpoint ep, byte[] data, boolean rarelyVerifyLiveness) throws Exception {
		sendPacketTo(mynode, target, ep, data, rarelyVerifyLiveness);
	}

	public void sendPacketTo(Node sentFrom, Node target, Endpoint ep, byte[] data, boolean rarelyVerifyLiveness)
			throws Exception {

		if (dropAll)
			return;

		// A packet to the marker endpoint is queued for the target's next reply only if a list
		// exists under the target's text, which processHttpRequest creates for requesting nodes;
		// otherwise control falls through to a direct HTTP post.
		if (ep == server) {
			synchronized (responses_LOCK) {
				/* Just put the packet on the response queue */
				ArrayList list = (ArrayList) responses.get(target.toString());
				if (list != null) {
					list.add(sentFrom);
					list.add(data);
					return;
				}
			}
		}

		HttpEndpoint e = (HttpEndpoint) ep;

		makeHttpRequest(sentFrom, e, data, target, false);
	}

	/**
	 * Posts one request, handles the reply, and returns whether the reply held any entries. The
	 * body is sender UID, fetch UID (the added fetch target, or the sender again), payload and the
	 * mayBlock flag, in the order processHttpRequest reads them.
	 */
	private boolean makeHttpRequest(Node sentFrom, HttpEndpoint e, byte[] outgoing, Node target, boolean mayBlock)
			throws Exception {
		if (DEBUG) {
			System.out.println(System.currentTimeMillis() + ": " + mayBlock + " IN>>>");
		}
		if (dead) {
			return false;
		}

		HttpRequestPoster poster = e.cfactory.newClient();

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataUtils.writeString(bout, sentFrom.getUID());
		if (alsoFetch == null) {
			DataUtils.writeString(bout, sentFrom.getUID());
		} else {
			DataUtils.writeString(bout, alsoFetch.getUID());
		}
		DataUtils.writeBytes(bout, outgoing);
		DataUtils.writeBoolean(bout, mayBlock);

		try {
			if (Robustness.ALL_HTTP_CONNECTIONS_FAIL) {
				throw new Exception("Robustness forcing all HTTP connects (queries) to fail");
			}

			if (DEBUG) {
				System.out.println(System.currentTimeMillis() + ": " + mayBlock + " IN>>> >>>>");
			}

			byte[] ret = poster.doPost(e.url, bout.toByteArray());

			if (DEBUG) {
				System.out.println(System.currentTimeMillis() + ": " + mayBlock + " OT<<< <<<<");
			}
			if (DEBUG) {
				System.out.println(
						"Transfer (" + mayBlock + ") \t\t" + bout.size() + "\t\t" + ret.length);
			}

			// Pollers start only after a post has succeeded, and none are created once the
			// transport is dead.
			synchronized (pollers_LOCK) {
				Poller poller[] = (Poller[]) pollers.get(e.toString());

				if (poller == null && !dead) {
					poller = new Poller[POLLER_COUNT];
					for (int i = 0; i < poller.length; i++) {
						poller[i] = new Poller(e, target);
						poller[i].start();
					}
					pollers.put(e.toString(), poller);
				}
			}

			ByteArrayInputStream in = new ByteArrayInputStream(ret);
			// The count is of list entries, two per packet, so the loop steps by two: a reply with
			// 3 queued packets carries 6 and reads 3 pairs.
			int packets = DataUtils.readInt(in);
			for (int i = 0; i < packets; i += 2) {
				String sendingNode = DataUtils.readNStringUTF8(in, 10000);
				mynode.setRemoteNodeAddress(new Node(sendingNode), e, this);
				byte rdat[] = DataUtils.readNBytes(in, 10000000);
				if (!dropAll) {
					if (areForwarding()) {
						fwdTransport.sendPacketTo(fwdNode, fwdEndpoint, rdat, false);
					} else {
						mynode.processPacket(rdat, target.toString());
					}
				}
			}

			if (DEBUG) {
				System.out.println(System.currentTimeMillis() + ": " + mayBlock + " OT<<<");
			}

			// The poster is closed on both the success and the failure path; a failure is rethrown
			// so pollers can back off.
			try {
				poster.close();
			} catch (Exception xx) {
				xx.printStackTrace();
			}
			if (packets > 0)
				return true;
			else
				return false;
		} catch (Exception x) {

			try {
				poster.close();
			} catch (Exception xx) {
				xx.printStackTrace();
			}

			throw x;
		}
	}

	Cache fromAddresses = new Cache("HttpTransport", 1000);

	/**
	 * Decodes a request built by makeHttpRequest, delivers its payload, and builds the reply from
	 * packets queued for both the sender and its fetch target.
	 */
	public byte[] processHttpRequest(byte[] incoming, boolean isSslConnection, java.net.InetAddress fromAddr)
			throws Exception {

		if (SslToTcp.ACCEPT_ONLY_SSL_CONNECTIONS && !isSslConnection) {
			throw new Exception("Refusing non-SSL session connections");
		}

		if (DEBUG) {
			System.out.println(System.currentTimeMillis() + ": " + "\t\tSERVER >>>");
		}
		ByteArrayInputStream bin = new ByteArrayInputStream(incoming);
		String fromnode = DataUtils.readNString(bin, 100000);
		String fetchnode = DataUtils.readNString(bin, 10000);

		fromAddresses.addToCache(fromnode, fromAddr);

		// Routes later packets for this node through the marker endpoint, so sendPacketTo queues
		// them instead of posting.
		mynode.setRemoteNodeAddress(new Node(fromnode), server, this);

		byte[] dat = DataUtils.readNBytes(bin, 10000000);

		// A request without the trailing flag is answered at once rather than held open.
		boolean mayBlock = false;
		try {
			mayBlock = DataUtils.readBoolean(bin);
		} catch (Exception e) {
		}

		/*
		 * Set up the data that will be sent back in reply, no matter what data
		 * we have been sent
		 */

		if (DEBUG) {
			System.out.println(System.currentTimeMillis() + ": " + "\t\tSERVER RESP >>>");
		}

		// Creating both lists here lets sendPacketTo queue packets for the sender and the fetch
		// target from now on.
		synchronized (responses_LOCK) {
			ArrayList list = (ArrayList) responses.get(fromnode);

			if (list == null) {
				list = new ArrayList();
				responses.put(fromnode, list);
			}
			list = (ArrayList) responses.get(fetchnode);
			if (list == null) {
				list = new ArrayList();
				responses.put(fetchnode, list);
			}
		}
		if (DEBUG) {
			System.out.println(System.currentTimeMillis() + ": " + "\t\tSERVER RESP <<<");
		}

		if (dat.length > 0) {
			if (!dropAll) {
				if (areForwarding()) {
					fwdTransport.sendPacketTo(fwdNode, fwdEndpoint, dat, false);
				} else {
					mynode.processPacket(dat, fromnode);
				}
			}
		}

		if (DEBUG) {
			System.out.println(System.currentTimeMillis() + ": " + "\t\tSERVER LOOP>>>");
		}
		/*
		 * If we aren't allowed to block this thread (2 seconds?) in case some
		 * data gets queued, then we have to just reply immediately
		 */
		long mustRespondBy = System.currentTimeMillis() + 2000;
		// A blocking request is held for about two seconds at most, rechecking every 30 ms, before
		// an empty reply is sent.
		byte[] toret;

		while (true) {
			/* OK, we're ready, send along any data we have queued for the client */

			ArrayList biglist = new ArrayList();
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			synchronized (responses_LOCK) {
				// Each pass takes and replaces both queues under the lock; when sender and fetch
				// target share a UID, the second lookup sees the fresh empty list, so nothing is
				// sent twice.
				ArrayList list = (ArrayList) responses.get(fromnode);
				responses.put(fromnode, new ArrayList());
				biglist.addAll(list);
				list = (ArrayList) responses.get(fetchnode);
				responses.put(fetchnode, new ArrayList());
				biglist.addAll(list);
			}
			// Writes the entry count, then each pair as a UTF-8 UID and a byte payload, matching
			// the read loop in makeHttpRequest.
			DataUtils.writeInt(bout, biglist.size());
			for (int i = 0; i < biglist.size(); i += 2) {
				Node node = (Node) biglist.get(i);

				DataUtils.writeStringUTF8(bout, node.getUID());

				byte[] rdat = (byte[]) biglist.get(i + 1);
				DataUtils.writeBytes(bout, rdat);
			}

			toret = bout.toByteArray();

			if (!mayBlock) {
				return toret;
			}

			if (DEBUG) {
				System.out.println("We can block...");
			}
			if (biglist.size() != 0) {
				/*
				 * We have messages to send, we're not going to block anymore
				 */
				return toret;
			}

			if (DEBUG) {
				System.out.println("No data going out...");
			}

			if (System.currentTimeMillis() >= mustRespondBy) {
				break;
			}
			try {
				if (DEBUG) {
					System.out.println("Just going to wait...");
				}
				Thread.sleep(30);
			} catch (Exception e) {
			}
		}
		// Nothing was queued in time, so reply with the empty packet list
		if (DEBUG) {
			System.out.println("I have to respond now...");
		}

		return toret;
	}

	/**
	 * Background thread that keeps one blocking request with an empty payload open to an endpoint,
	 * so the server there can return queued packets as soon as they appear.
	 */
	class Poller extends Thread {
		HttpEndpoint e;
		Node target;
		Node orig;
		byte empty[] = new byte[0];

		public Poller(HttpEndpoint e, Node target) {
			super.setName("HttpTransport$Poller");
			this.e = e;
			this.target = target;
			this.orig = target;
			setPriority(10);
			setDaemon(true);
			System.out.println("[HttpTransport] Poller created for " + target + " (" + e + ") (httpT="
					+ OldHttpTransport.this.hashCode() + ")");
		}

		public void run() {
			int errors = 0;
			int wasted = 0;
			while (true) {
				// Pollers exit only here, between requests, so a request in flight finishes first.
				if (dead) {
					return;
				}
				try {
					if (VERBOSE) {
						System.out.println("Poller about to make HTTP request");
					}
					makeHttpRequest(mynode, e, empty, target, true);
					errors = 0;
					if (VERBOSE) {
						System.out.println("Poller OK");
					}
				} catch (Throwable t) {
					t.printStackTrace();
					if (VERBOSE) {
						t.printStackTrace();
					}
					// Failures back off linearly, one more second per consecutive failure up to
					// seven seconds; one success resets the delay.
					if (errors < 7) {
						errors++;
					}
					/* Now we want to sleep and wait a bit */
					try {
						if (VERBOSE) {
							System.out.println("Poller sleeping for " + errors + "secs");
						}
						Thread.sleep(errors * 1000);
					} catch (Exception e) {
					}
				}
			}
		}
	}

	public Object getLockObject() {
		return null;
	}

	/**
	 * Marks the transport dead, then joins every poller; each join waits until that poller's
	 * current request returns and the poller sees the flag.
	 */
	public void cleanupAllConnections() throws Exception {
		System.out.println("[HttpTransport] Cleaning up all connections");
		dead = true;

		Object arrays[];
		synchronized (pollers_LOCK) {
			System.out.println("[HttpTransport] Trying to shut down threads");
			arrays = pollers.values().toArray();
		}
		for (int i = 0; i < arrays.length; i++) {
			Poller[] tmp = (Poller[]) arrays[i];
			for (int k = 0; k < tmp.length; k++) {
				tmp[k].join();
			}
			System.out.println("[HttpTransport] Joined " + (i + 1) + " of " + arrays.length);
		}
	}

	public void cleanupAllConnectionsTo(Node target) throws Exception {
		cleanupAllConnections();
	}

	public void setMyNode(Node node, Endpoint e) {
		System.out.println("[HttpTransport] My Node set to " + mynode + " from " + node);
		mynode = node;
	}

	public void addFetchTarget(Node node) {
		System.out.println("[HttpTransport] Also fetching packets for node " + node);
		alsoFetch = node;
	}

	boolean dropAll = false;

	public void dropAllPackets() {
		dropAll = true;
	}

	public void stopDroppingAllPackets() {
		dropAll = false;
	}

	Transport fwdTransport;
	Node fwdNode;
	Endpoint fwdEndpoint;

	public void swapTargetsWith(Node myTarget, Transport fromTransport, Endpoint fromEndpoint, Node fromTarget) {
	}

	/**
	 * Once set, packets received in replies or requests go to this transport and node instead of
	 * the local node.
	 */
	public void forwardAllPacketsTo(Transport transport, Node target, Endpoint ep) throws Exception {
		fwdEndpoint = ep;
		fwdNode = target;
		fwdTransport = transport;
	}

	public boolean areForwarding() {
		if (fwdTransport != null) {
			return true;
		}
		return false;
	}

	public void copyTransportData(Node currentTarget, Node newTarget, Endpoint myEp) {
	}

	public void processHttpRequest(InputStream in, OutputStream out, boolean sslConnection,
			java.net.InetAddress from) throws Exception {
	}

	public boolean isStreamProcessor() {
		return false;
	}

	public int getStreamContentLength() {
		return 0;
	}
}
