package utils.udp.bidirectional;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import utils.message.Message;
import utils.message.MessageUtils;

/** A request from a UDPClient to a PooledUDPServer on 127.0.0.1, as the "what is my address" query is made. */
public class UDPRequestResponseTest
{
	PooledUDPServer server;
	UDPClient client;
	StatelessUDPListener replies = new StatelessUDPListener();

	/** Answers each request with the sender's address and port, as the relay server does. */
	UDPListener whoAmI = new UDPListener() {
		public void handleMessage(byte[] dat, Object uid, UDPResponder respond, String remoteIPAddress) {
			try {
				Message reply = new Message(MessageUtils.bytesToMessage(dat).getType() + 1);
				reply.append(remoteIPAddress);
				reply.append(respond.getPortFor(uid));
				respond.send(MessageUtils.messageToBytes(reply), uid);
			} catch (IOException x) {
				throw new RuntimeException(x);
			}
		}
	};

	@Before
	public void start() throws IOException
	{
		server = new PooledUDPServer(0, InetAddress.getByName("127.0.0.1"), whoAmI);
	}

	@After
	public void stop()
	{
		client.die();
		server.die();
	}

	@Test
	public void requestGetsTheListenersReply() throws Exception
	{
		server.startWithDefaultPoolSize();
		client = new UDPClient("127.0.0.1", Integer.parseInt(server.getSocketInfo()), replies);

		for (int i = 0; i < 20 && !replies.hasData(); i++) {
			client.send(MessageUtils.messageToBytes(new Message(2001000)));
			Thread.sleep(100);
		}
		Message reply = MessageUtils.bytesToMessage(replies.getAndClearData());
		assertEquals(2001001, reply.getType());
		assertEquals("127.0.0.1", reply.get(0));
		assertEquals(client.getLocalPort(), reply.getAsInt(1));
	}

	@Test
	public void rawDatagramGoesToTheUnrecognisedPacketHandler() throws Exception
	{
		final ArrayBlockingQueue<byte[]> unrecognised = new ArrayBlockingQueue<byte[]>(10);
		server.setUnrecognisedPacketHandler(new UnrecognisedPacketHandler() {
			public void unrecognisedUdpPacket(byte[] dat, int len, Object uid, UDPResponder respond) {
				byte[] copy = new byte[len];
				System.arraycopy(dat, 0, copy, 0, len);
				unrecognised.add(copy);
			}
		});
		server.startWithDefaultPoolSize();
		client = new UDPClient("127.0.0.1", Integer.parseInt(server.getSocketInfo()), replies);

		byte[] raw = { 'S', 'T', 'U', 'N' };
		client.sendUnwrapped(raw, 0, raw.length, null);
		assertArrayEquals(raw, unrecognised.poll(5, TimeUnit.SECONDS));
		assertTrue(!replies.hasData());
	}

	@Test
	public void dieReleasesThePort() throws Exception
	{
		server.startWithDefaultPoolSize();
		client = new UDPClient("127.0.0.1", Integer.parseInt(server.getSocketInfo()), replies);
		int port = Integer.parseInt(server.getSocketInfo());
		server.die();
		// The socket is let go once the reader blocked in receive has left it, a moment after close.
		long deadline = System.currentTimeMillis() + 5000;
		while (true)
		{
			try
			{
				new DatagramSocket(port, InetAddress.getByName("127.0.0.1")).close();
				return;
			}
			catch (BindException e)
			{
				if (System.currentTimeMillis() > deadline) throw e;
				Thread.sleep(20);
			}
		}
	}
}
