package com.syrorio.shelp.proxy;

import bcutil.BCUtil;

import java.io.File;
import java.security.MessageDigest;

import utils.message.Message;
import utils.string.HexData;

/**
 * The server side of two-tier keys: after a technician has passed a two-tier code, the server can
 * hand the technician's machine (named by its host name) a key that later logins present instead
 * of a new code. Only a hash of each key is stored, in an encrypted file.
 */
public class ProxyTwoTierKeyManager
{
	private static final ProxyTwoTierKeyManager INSTANCE = new ProxyTwoTierKeyManager(new File(new File("configuration", "twotier"), "twotierkeydb"));

	public static ProxyTwoTierKeyManager getInstance()
	{
		return INSTANCE;
	}

	static class KeyEntry implements RegistryItem
	{
		final int techID;
		final String techUsername;
		final String hostname;
		final String keyHash;

		KeyEntry(int techID, String techUsername, String hostname, String keyHash)
		{
			this.techID = techID;
			this.techUsername = techUsername;
			this.hostname = hostname;
			this.keyHash = keyHash;
		}

		public String getID()
		{
			return idFor(techID, hostname);
		}

		public Message toMessage()
		{
			Message m = new Message();
			m.append(techID);
			m.append(techUsername);
			m.append(hostname);
			m.append(keyHash);
			return m;
		}
	}

	private final GenericRegistry<KeyEntry> keys;

	ProxyTwoTierKeyManager(File file)
	{
		keys = new GenericRegistry<KeyEntry>("TwoTierKeys", file, "TWO_TIER_KEY_PLACEHOLDER") {
			public KeyEntry fromMessage(Message m)
			{
				return new KeyEntry(m.getNextInt(), m.getNextString(), m.getNextString(), m.getNextString());
			}
		};
	}

	static String idFor(int techID, String hostname)
	{
		return techID + "@" + hostname;
	}

	private static String hash(String key)
	{
		try
		{
			return HexData.byteArrayToHexString(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	public void loadAllFromDisk()
	{
		keys.loadAllFromDisk();
	}

	/**
	 * A new random key for this technician on this host; it replaces any earlier key of that host.
	 */
	public String generateNewKey(TechUser user, String hostname)
	{
		byte[] raw = new byte[32];
		BCUtil.getSecureRandom().nextBytes(raw);
		String key = HexData.byteArrayToHexString(raw);
		keys.add(new KeyEntry(user.uniqueID, user.login, hostname == null ? "" : hostname, hash(key)));
		return key;
	}

	/** True only for a key that was generated for this technician and not removed since. */
	public boolean isValidKey(TechUser user, String key)
	{
		if (user == null || key == null || key.length() == 0) return false;
		byte[] presented = hash(key).getBytes();
		boolean valid = false;
		for (KeyEntry e : keys.getAll())
		{
			if (e.techID == user.uniqueID && MessageDigest.isEqual(presented, e.keyHash.getBytes())) valid = true;
		}
		return valid;
	}

	public void remove(int techID, String hostname)
	{
		keys.remove(idFor(techID, hostname));
	}

	/** The count, then the technician ID, username and host name of each key. */
	public void summaryToMessage(Message m)
	{
		java.util.ArrayList<KeyEntry> all = keys.getAll();
		m.append(all.size());
		for (KeyEntry e : all)
		{
			m.append(e.techID);
			m.append(e.techUsername);
			m.append(e.hostname);
		}
	}
}
