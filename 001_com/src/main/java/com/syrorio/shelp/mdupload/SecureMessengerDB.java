package com.syrorio.shelp.mdupload;

import bcutil.BCUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import utils.string.HexData;

/**
 * The secure messengers of this program, by the ID of the remote party they talk to
 * (messengerID) and by the routing ID their messages carry.
 *
 * A messenger is routable from the moment it is created (secureMessengerCreated), so that its
 * negotiation messages find it; it can be fetched by messenger ID once its negotiation is done
 * and it has been saved. Saved messengers are kept in the database folder, one file each named
 * "<routingID>_<hex of messengerID>.secmsg" holding the IDs and the BCUtil session keys, so that
 * they survive a restart: the service loads them itself (loadSecureMessenger); the server, which
 * gives a transport provider, has them loaded on demand when one is fetched. The routing map
 * keeps at most the given number of entries in memory.
 */
public class SecureMessengerDB {

	static final int VERSION = 1;
	static final String SUFFIX = ".secmsg";

	static final Object LOCK = new Object();
	static File folder;
	static SecureMessengerTransportProvider provider;
	static Map<Long, SecureMessenger> byRoutingID = new HashMap<Long, SecureMessenger>();
	static final Map<String, SecureMessenger> byMessengerID = new HashMap<String, SecureMessenger>();
	/** Messengers whose negotiation is running, by messenger ID. */
	static final Map<String, SecureMessenger> settingUp = new HashMap<String, SecureMessenger>();

	public static void setDatabaseFolder(File dbFolder, SecureMessengerTransportProvider transportProvider, final int routeMapSize) {
		synchronized (LOCK) {
			dbFolder.mkdirs();
			folder = dbFolder;
			provider = transportProvider;
			Map<Long, SecureMessenger> routes = new LinkedHashMap<Long, SecureMessenger>(16, 0.75f, true) {
				protected boolean removeEldestEntry(Map.Entry<Long, SecureMessenger> eldest) {
					return size() > Math.max(1, routeMapSize);
				}
			};
			routes.putAll(byRoutingID);
			byRoutingID = routes;
		}
	}

	/** A messenger has been created under this routing ID and starts negotiating. */
	public static void secureMessengerCreated(Long routingID, SecureMessenger sm) {
		synchronized (LOCK) {
			byRoutingID.put(routingID, sm);
			if (sm.myMessengerID != null)
				settingUp.put(sm.myMessengerID, sm);
			LOCK.notifyAll();
		}
	}

	/**
	 * Waits while a messenger for this remote party is still negotiating (at most twice the
	 * handshake timeout), so that a second one is not set up beside it.
	 */
	public static void waitForAnyExistingSetup(String messengerID) {
		long quit = System.currentTimeMillis() + 2L * SecureMessenger.HANDSHAKE_RESPONSE_TIMEOUT;
		synchronized (LOCK) {
			for (;;) {
				SecureMessenger sm = settingUp.get(messengerID);
				if (sm == null)
					return;
				long left = quit - System.currentTimeMillis();
				if (sm.setupFailure != null || left <= 0) {
					settingUp.remove(messengerID);
					return;
				}
				try {
					LOCK.wait(Math.min(left, 100L));
				} catch (InterruptedException x) {
					return;
				}
			}
		}
	}

	/** The negotiated messenger for this remote party, or null. */
	public static SecureMessenger fetchSecureMessenger(String messengerID) {
		synchronized (LOCK) {
			SecureMessenger sm = byMessengerID.get(messengerID);
			if (sm != null || provider == null)
				return sm;
		}
		return loadFromProvider(findFile(null, messengerID));
	}

	public static SecureMessenger fetchSecureMessengerForRoutingID(Long routingID) {
		if (routingID == null)
			return null;
		synchronized (LOCK) {
			SecureMessenger sm = byRoutingID.get(routingID);
			if (sm != null)
				return sm;
			for (SecureMessenger known : byMessengerID.values()) {
				if (routingID.equals(known.myRoutingID)) {
					byRoutingID.put(routingID, known);
					return known;
				}
			}
			if (provider == null)
				return null;
		}
		return loadFromProvider(findFile(routingID, null));
	}

	private static SecureMessenger loadFromProvider(File file) {
		SecureMessengerTransportProvider p = provider;
		if (file == null || p == null)
			return null;
		String messengerID = readMessengerID(file);
		if (messengerID == null)
			return null;
		return load(file, p.getLossyClient(), p.getLossyTransportFor(messengerID), p.getListener());
	}

	/**
	 * The messenger saved for this remote party, set up to talk through the given client and
	 * transport; null when there is none or it cannot be read.
	 */
	public static SecureMessenger loadSecureMessenger(String messengerID, LossyClient lossy, LossyTransport transport, SecureMessengerListener listener) {
		return load(findFile(null, messengerID), lossy, transport, listener);
	}

	private static SecureMessenger load(File file, LossyClient lossy, LossyTransport transport, SecureMessengerListener listener) {
		if (file == null)
			return null;
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			SecureMessenger sm = new SecureMessenger();
			try {
				if (in.readInt() != VERSION)
					return null;
				sm.myMessengerID = in.readUTF();
				sm.myRoutingID = in.readLong();
				sm.serverInstanceID = in.readLong();
				sm.returnChannelID = in.readBoolean() ? in.readUTF() : null;
				sm.myName = in.readUTF();
				byte[] keys = new byte[in.readInt()];
				in.readFully(keys);
				sm.bcutil = new BCUtil();
				sm.bcutil.readFromBytes(keys);
			} finally {
				in.close();
			}
			sm.lossy = lossy;
			sm.transport = transport;
			sm.listener = listener;
			synchronized (LOCK) {
				byMessengerID.put(sm.myMessengerID, sm);
				byRoutingID.put(sm.myRoutingID, sm);
			}
			return sm;
		} catch (Exception x) {
			System.out.println("[SecureMessengerDB] Unable to load " + file + ": " + x);
			return null;
		}
	}

	/**
	 * Keeps a negotiated messenger: it becomes the one for its remote party (replacing any older
	 * one) and is written to the database folder.
	 */
	public static void saveSecureMessenger(SecureMessenger sm) {
		if (sm.myMessengerID == null || !sm.isReady())
			return;
		synchronized (LOCK) {
			SecureMessenger old = byMessengerID.put(sm.myMessengerID, sm);
			if (old != null && old != sm && old.myRoutingID != null && !old.myRoutingID.equals(sm.myRoutingID))
				byRoutingID.remove(old.myRoutingID);
			byRoutingID.put(sm.myRoutingID, sm);
			if (settingUp.get(sm.myMessengerID) == sm)
				settingUp.remove(sm.myMessengerID);
			LOCK.notifyAll();
			if (folder == null)
				return;
			try {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bout);
				out.writeInt(VERSION);
				out.writeUTF(sm.myMessengerID);
				out.writeLong(sm.myRoutingID);
				out.writeLong(sm.serverInstanceID);
				out.writeBoolean(sm.returnChannelID != null);
				if (sm.returnChannelID != null)
					out.writeUTF(sm.returnChannelID);
				out.writeUTF(sm.myName == null ? "" : sm.myName);
				byte[] keys = sm.bcutil.writeToBytes();
				out.writeInt(keys.length);
				out.write(keys);
				deleteFiles(sm.myMessengerID);
				FileOutputStream fout = new FileOutputStream(new File(folder, sm.myRoutingID + "_" + hexID(sm.myMessengerID) + SUFFIX));
				try {
					fout.write(bout.toByteArray());
				} finally {
					fout.close();
				}
			} catch (Exception x) {
				System.out.println("[SecureMessengerDB] Unable to save " + sm + ": " + x);
			}
		}
	}

	/** Forgets the messenger for this remote party, so that the next contact renegotiates. */
	public static void clearSecureMessenger(String messengerID, String reason) {
		System.out.println("[SecureMessengerDB] Clearing secure messenger " + messengerID + " (" + reason + ")");
		synchronized (LOCK) {
			SecureMessenger sm = byMessengerID.remove(messengerID);
			if (sm != null && sm.myRoutingID != null)
				byRoutingID.remove(sm.myRoutingID);
			settingUp.remove(messengerID);
			deleteFiles(messengerID);
			LOCK.notifyAll();
		}
	}

	public static void clearAllSecureMessengers() {
		synchronized (LOCK) {
			byMessengerID.clear();
			byRoutingID.clear();
			settingUp.clear();
			for (File f : listFiles())
				f.delete();
			LOCK.notifyAll();
		}
	}

	/**
	 * A client has negotiated new keys with a server instance: every other messenger to that same
	 * server instance (e.g. one reached by another URL) takes over the new keys and routing ID,
	 * as the server now holds only the new ones.
	 */
	public static void replaceBCUtilForRemoteInstance(long serverInstanceID, SecureMessenger sm) {
		ArrayList<SecureMessenger> replaced = new ArrayList<SecureMessenger>();
		synchronized (LOCK) {
			for (SecureMessenger other : byMessengerID.values()) {
				if (other != sm && other.serverInstanceID == serverInstanceID) {
					if (other.myRoutingID != null)
						byRoutingID.remove(other.myRoutingID);
					other.bcutil = sm.bcutil;
					other.myRoutingID = sm.myRoutingID;
					replaced.add(other);
				}
			}
		}
		for (SecureMessenger other : replaced)
			saveSecureMessenger(other);
		synchronized (LOCK) {
			byRoutingID.put(sm.myRoutingID, sm);
		}
	}

	private static String hexID(String messengerID) {
		try {
			return HexData.byteArrayToHexString(messengerID.getBytes("UTF-8"));
		} catch (Exception x) {
			throw new RuntimeException(x);
		}
	}

	private static File[] listFiles() {
		File f = folder;
		File[] files = f == null ? null : f.listFiles();
		ArrayList<File> list = new ArrayList<File>();
		if (files != null)
			for (File file : files)
				if (file.getName().endsWith(SUFFIX))
					list.add(file);
		return list.toArray(new File[0]);
	}

	/** The file of a routing ID, or of a messenger ID. */
	private static File findFile(Long routingID, String messengerID) {
		for (File f : listFiles()) {
			String name = f.getName();
			if (routingID != null ? name.startsWith(routingID + "_") : name.endsWith("_" + hexID(messengerID) + SUFFIX))
				return f;
		}
		return null;
	}

	private static void deleteFiles(String messengerID) {
		for (File f : listFiles())
			if (f.getName().endsWith("_" + hexID(messengerID) + SUFFIX))
				f.delete();
	}

	private static String readMessengerID(File file) {
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				return in.readInt() == VERSION ? in.readUTF() : null;
			} finally {
				in.close();
			}
		} catch (Exception x) {
			return null;
		}
	}
}
