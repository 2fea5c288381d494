package com.syrorio.nodelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.syrorio.nodelink.loc.LocalEndpoint;
import com.syrorio.nodelink.tcp.TcpEndpoint;
import com.syrorio.nodelink.utils.ContinuousByteOutputStream;
import com.syrorio.nodelink.utils.DEBOS;

public class NodeLinkTransferTest {

	/** A link from a client Node to a server Node accepting on serverSide: {client end, server end}. */
	private static NodeLink[] connect(Endpoint serverSide, Endpoint clientSide) throws Exception {
		Node server = new Node();
		server.acceptIncomingOn(serverSide);
		final BlockingQueue<NodeLink> accepted = new ArrayBlockingQueue<NodeLink>(1);
		new NodeLinkFactoryServer(server, new NodeLinkFactoryHandler() {
			public void nodeLinkConnected(NodeLink link) {
				accepted.add(link);
			}
		});

		Node me = new Node();
		Node them = new Node();
		me.setRemoteNodeAddress(them, clientSide);
		NodeLink client = new NodeLink(me, them);
		return new NodeLink[] {client, accepted.poll(30, TimeUnit.SECONDS)};
	}

	/** Data written on each end of a link arrives whole at the other end. */
	private static void transferBothWays(Endpoint serverSide, Endpoint clientSide) throws Exception {
		NodeLink[] ends = connect(serverSide, clientSide);
		NodeLink client = ends[0];
		NodeLink serverLink = ends[1];

		byte[] up = new byte[200000];
		byte[] down = new byte[70000];
		new Random(1).nextBytes(up);
		new Random(2).nextBytes(down);
		send(client.getOutputStream(), up);
		send(serverLink.getOutputStream(), down);
		assertArrayEquals(up, receive(serverLink.getInputStream(), up.length));
		assertArrayEquals(down, receive(client.getInputStream(), down.length));
		client.stop();
	}

	private static void send(final OutputStream out, final byte[] data) {
		new Thread() {
			public void run() {
				try {
					out.write(data);
					out.flush();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private static byte[] receive(InputStream in, int n) throws Exception {
		byte[] b = new byte[n];
		new DataInputStream(in).readFully(b);
		return b;
	}

	/** A closed buffer still gives the data it holds, then end of stream. */
	@Test(timeout = 60000)
	public void closedBufferGivesItsTailThenEnd() throws Exception {
		HoleyBigBuffer buf = new HoleyBigBuffer(null, 80, HoleyBigBuffer.DEFAULT_BUF, "test");
		buf.addData(new byte[] {1, 2, 3}, 0);
		buf.setClosed();
		assertArrayEquals(new byte[] {1, 2, 3}, receive(buf, 3));
		assertEquals(-1, buf.read());
	}

	/** Chopping from the start cuts the output's leading bytes, also while a beginning block is pending. */
	@Test
	public void chopBytesFromStartCutsLeadingBytes() throws Exception {
		DEBOS out = new DEBOS();
		out.write(new byte[] {5, 6});
		out.writeToBeginning();
		out.write(new byte[] {1, 2, 3, 4});
		out.chopBytesFromStart(1);
		assertArrayEquals(new byte[] {2, 3, 4, 5, 6}, out.toByteArray());
	}

	/** A hole-patch request leaves the other end's resend reader running. */
	@Test(timeout = 60000)
	public void holePatchRequestKeepsRemoteResendReader() throws Exception {
		NodeLink[] ends = connect(new LocalEndpoint("TEST-HOLE"), new LocalEndpoint("TEST-HOLE"));
		ends[1].requestHolePatch(1, 0, 1);
		Thread.sleep(1000);
		assertTrue(ends[0].rr.isAlive());
		ends[0].stop();
	}

	/** Latency that eases off for a while and then climbs still makes the sender back off. */
	@Test
	public void risingLatencyBacksOffAfterItFell() {
		NodeLinkLatencyLossController flow = new NodeLinkLatencyLossController();
		double rtt = 100;
		for (int i = 0; i < 300; i++) flow.rttMeasured((long) rtt);
		for (int i = 0; i < 36; i++) flow.rttMeasured((long) (rtt *= 1.0045));
		for (int i = 0; i < 90; i++) flow.rttMeasured((long) (rtt *= 0.99));
		int before = flow.bytesPerT;
		for (int i = 0; i < 90; i++) flow.rttMeasured((long) (rtt *= 1.01));
		assertTrue(flow.bytesPerT < before);
	}

	@Test(timeout = 60000)
	public void transfersOverLocalEndpoint() throws Exception {
		transferBothWays(new LocalEndpoint("TEST-LOCAL"), new LocalEndpoint("TEST-LOCAL"));
	}

	@Test(timeout = 60000)
	public void transfersOverTcpOnLoopback() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		transferBothWays(new TcpEndpoint("127.0.0.1", port), new TcpEndpoint("127.0.0.1", port));
	}

	/** A link's flushAllBuffers (waitUntilCleared) lasts until the sender has taken every byte buffered. */
	@Test(timeout = 60000)
	public void waitUntilClearedLastsUntilEveryByteIsTaken() throws Exception {
		ContinuousByteOutputStream buf = new ContinuousByteOutputStream();
		buf.write(new byte[10]);
		Thread waiter = waitUntilCleared(buf);
		assertEquals(4, buf.fetchBytes(4).length);
		assertStillWaitingThenCleared(waiter, buf, 6);

		buf.write(new byte[10]);
		assertEquals(4, buf.fetchBytes(4).length);
		buf.write(new byte[5]);
		waiter = waitUntilCleared(buf);
		assertEquals(6, buf.fetchBytes(100).length);
		assertStillWaitingThenCleared(waiter, buf, 5);
	}

	private static Thread waitUntilCleared(final ContinuousByteOutputStream buf) throws Exception {
		Thread waiter = new Thread() {
			public void run() {
				try {
					buf.waitUntilCleared(30000);
				} catch (InterruptedException e) {
				}
			}
		};
		waiter.start();
		Thread.sleep(300);
		return waiter;
	}

	private static void assertStillWaitingThenCleared(Thread waiter, ContinuousByteOutputStream buf, int left) throws Exception {
		waiter.join(500);
		assertTrue(left + " bytes are still buffered", waiter.isAlive());
		assertEquals(left, buf.fetchBytes(100).length);
		waiter.join(10000);
		assertFalse(waiter.isAlive());
	}
}
