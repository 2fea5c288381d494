package com.syrorio.shelp.mdupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bcutil.BCUtil;

import com.syrorio.shelp.mdupload.transports.UdpClientLossyTransport;
import com.syrorio.shelp.mdupload.transports.UdpResponderLossyTransport;

import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utils.message.Message;
import utils.message.MessageUtils;
import utils.udp.bidirectional.PooledUDPServer;
import utils.udp.bidirectional.UDPClient;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UDPResponder;

/**
 * A service-side SecureMessenger negotiates with a server-side one over the UDP lossy transport
 * on 127.0.0.1 and exchanges messages with it. The server end runs in its own class loader, so
 * that it has its own SecureMessengerDB, as it has in its own program.
 */
public class SecureMessengerLoopbackTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The server end, as the relay server answers a service on its UDP port. */
	public static class Server implements Callable<Integer>, UDPListener, LossyMessageHandler, SecureMessengerListener {
		final AsymmetricCipherKeyPair keys;
		final LossyClient lossy = new LossyClient();

		public Server(AsymmetricCipherKeyPair keys) {
			this.keys = keys;
		}

		public Integer call() throws Exception {
			lossy.init(this, new SecureRandom());
			PooledUDPServer udp = new PooledUDPServer(0, InetAddress.getByName("127.0.0.1"), this);
			udp.startWithDefaultPoolSize();
			return Integer.parseInt(udp.getSocketInfo());
		}

		public void handleMessage(byte[] dat, Object uid, UDPResponder respond, String remoteIPAddress) {
			Message m = MessageUtils.bytesToMessage(dat);
			if (m.getType() == 3001000)
				lossy.lossyMessageReceived(new UdpResponderLossyTransport(respond, uid), (Message) m.get(0));
		}

		public void handleAsyncMessage(byte[] data, LossyTransport respond, Long conv) {
			Message m = MessageUtils.bytesToMessage(data);
			try {
				if (m.getType() == 274596353) {
					BCUtil bcu = new BCUtil();
					bcu.setServerRsaKeyPair(keys, null);
					SecureMessenger.createSecureMessengerAsServerAsync(bcu, lossy, respond, (String) m.pop(), this, conv);
					Message ok = new Message(274596354);
					ok.append(77L);
					lossy.sendGuaranteed(respond, MessageUtils.messageToBytes(ok), conv);
				} else if (m.getType() == 274596355) {
					SecureMessenger.handleIncomingSecurityNegotiation(data, respond, conv, true);
				} else {
					SecureMessenger.handleIncomingSecureMessage(data, respond, conv, true);
				}
			} catch (Exception x) {
				x.printStackTrace();
			}
		}

		/** Answers with type + 1, the sender's ID and the length of the text it sent. */
		public void incomingSecureMessage(SecureMessenger secmsg, String messengerID, Message message, Long respondConv) {
			Message reply = new Message(message.getType() + 1);
			reply.append(messengerID);
			reply.append(message.getNextString());
			SecureMessengerDB.fetchSecureMessenger(messengerID).secureSendNoBlock(reply, respondConv);
		}
	}

	private static ClassLoader ownLoader() {
		URL[] urls = { LossyClient.class.getProtectionDomain().getCodeSource().getLocation(),
				SecureMessengerLoopbackTest.class.getProtectionDomain().getCodeSource().getLocation() };
		return new URLClassLoader(urls, SecureMessengerLoopbackTest.class.getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.startsWith("com.syrorio.shelp.mdupload."))
					return super.loadClass(name, resolve);
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					try {
						return c != null ? c : findClass(name);
					} catch (ClassNotFoundException x) {
						return super.loadClass(name, resolve);
					}
				}
			}
		};
	}

	@SuppressWarnings("unchecked")
	@Test
	public void messengersExchangeMessagesOverUdp() throws Exception {
		AsymmetricCipherKeyPair keys = BCUtil.generateRsaKeyPair();
		Callable<Integer> server = (Callable<Integer>) ownLoader().loadClass(Server.class.getName())
				.getConstructor(AsymmetricCipherKeyPair.class).newInstance(keys);
		int port = server.call();

		LossyClient lossy = new LossyClient();
		lossy.init(null, new SecureRandom());
		UdpClientLossyTransport transport = new UdpClientLossyTransport(lossy);
		transport.init(new UDPClient("127.0.0.1", port, transport));
		BCUtil bcu = new BCUtil();
		bcu.setClientRsaKeyPairHashNoRecovery(BCUtil.getHashOfRsaPublicKey(keys));
		SecureMessenger sm = SecureMessenger.createSecureMessengerAsClient(bcu, lossy, transport, "server", null, "machine-1");
		assertEquals(sm, SecureMessengerDB.fetchSecureMessenger("server"));

		char[] text = new char[3000];
		Arrays.fill(text, 'x');
		Message reply = sm.transactSecure(request(new String(text)));
		assertEquals(5001, reply.getType());
		assertEquals("machine-1", reply.getNextString());
		assertEquals(new String(text), reply.getNextString());

		// The messenger is kept on disk and, loaded again, still talks to the server.
		SecureMessengerDB.setDatabaseFolder(tmp.getRoot(), null, 10);
		SecureMessengerDB.saveSecureMessenger(sm);
		SecureMessengerDB.clearAllSecureMessengers();
		assertNull(SecureMessengerDB.loadSecureMessenger("server", lossy, transport, null));
		SecureMessengerDB.saveSecureMessenger(sm);
		SecureMessenger loaded = SecureMessengerDB.loadSecureMessenger("server", lossy, transport, null);
		assertFalse(loaded == sm);
		assertEquals("again", loaded.transactSecure(request("again")).get(1));
	}

	private static Message request(String text) {
		Message m = new Message(5000);
		m.append(text);
		return m;
	}

	/** A secure message for a routing ID that is not known asks for renegotiation. */
	@Test
	public void unknownRoutingIDIsADecryptionError() throws Exception {
		Message m = new Message(274596432);
		m.append(new byte[20]);
		m.append(123456789L);
		try {
			SecureMessenger.handleIncomingSecureMessage(MessageUtils.messageToBytes(m), null, 1L, false);
			fail();
		} catch (SecMsgDecryptionError expected) {
		}
	}

	/** A message part is kept until its message is whole; one whose total length is beyond the bound is dropped. */
	@Test
	public void messagePartBeyondTheSizeBoundIsDropped() throws Exception {
		LossyClient lossy = new LossyClient();
		lossy.init(null, new SecureRandom());
		LossyTransport ignore = new LossyTransport() {
			public void sendMessage(LossyClient client, Message message) {
			}
			public boolean providesGuaranteedDelivery() {
				return false;
			}
			public String getUnderlyingProtocolDescription() {
				return "none";
			}
			public Object getLargeSendLock() {
				return this;
			}
		};
		java.lang.reflect.Method received = LossyClient.class.getDeclaredMethod("processMessageReceived", LossyTransport.class, Message.class);
		received.setAccessible(true);
		received.invoke(lossy, ignore, part(860, 1L));
		assertEquals(1, lossy.large.size());
		received.invoke(lossy, ignore, part(100000000, 2L));
		assertEquals(1, lossy.large.size());
	}

	/** The first of two 430-byte parts of a message of the given total length, as sendLargeMessageWithID makes it. */
	private static Message part(int totalLength, long messageID) {
		Message m = new Message(LossyClient.LOSSY_GUARANTEED_MESSAGE_PART_X);
		m.append(new byte[430]);
		m.append(0);
		m.append(totalLength);
		m.append(2);
		m.append(messageID);
		m.append(0);
		m.append(-3L);
		m.append(-4L);
		m.append(Integer.valueOf((int) messageID));
		m.append(System.currentTimeMillis());
		return m;
	}

	/** Lossy envelopes of another protocol version are dropped; other message types pass. */
	@Test
	public void onlyTheCurrentLossyEnvelopeVersionIsCurrent() {
		assertTrue(LossyUtils.isCurrentProtocol(LossyClient.LOSSY_GUARANTEED_MESSAGE_PART_X));
		assertFalse(LossyUtils.isCurrentProtocol(0x01530100));
		assertTrue(LossyUtils.isCurrentProtocol(274596432));
	}
}
