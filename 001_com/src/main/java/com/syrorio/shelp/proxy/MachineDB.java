package com.syrorio.shelp.proxy;

import com.syrorio.shelp.proxy.types.MachineInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import utils.encryption.aes.RijndaelDecryptionStream;
import utils.encryption.aes.RijndaelEncryptionStream;
import utils.files.AtomicFileOutputStream;
import utils.stream.StreamUtils;

/**
 * The stored info of every remote machine, by machine ID, in one encrypted file: the count, then
 * each MachineInfo in its long-term form. Changes are written by a background thread a few
 * seconds after they are notified.
 */
public class MachineDB
{
	private static final long SAVE_DELAY_MS = 5000;

	public final Map<String, MachineInfo> map = new ConcurrentHashMap<String, MachineInfo>();

	private final File file;
	private final Object SAVE_LOCK = new Object();
	private boolean saveRequested;
	private Thread saveThread;

	public MachineDB()
	{
		this(new File(new File("configuration", "machines"), "machinedb"));
	}

	MachineDB(File file)
	{
		this.file = file;
	}

	public void loadAllFromDisk()
	{
		map.clear();
		if (!file.exists()) return;
		try
		{
			AtomicFileOutputStream.prepareForReading(file);
			RijndaelDecryptionStream in = new RijndaelDecryptionStream(new BufferedInputStream(new FileInputStream(file)), "MACHINE_DB_KEY_PLACEHOLDER");
			try
			{
				int count = StreamUtils.readInt(in);
				for (int i = 0; i < count; i++)
				{
					MachineInfo info = MachineInfo.load(in);
					if (info != null && info.getMachineID() != null) map.put(info.getMachineID(), info);
				}
			}
			finally
			{
				in.close();
			}
			System.out.println("[MachineDB] Loaded " + map.size() + " machines");
		}
		catch (IOException x)
		{
			System.out.println("[MachineDB] Unable to load " + file + ": " + x);
		}
	}

	/** The machine's info; a machine not seen before gets a new, empty one. */
	public MachineInfo getInfoFor(String machineID)
	{
		MachineInfo info = map.get(machineID);
		if (info == null)
		{
			MachineInfo created = new MachineInfo(machineID);
			info = ((ConcurrentHashMap<String, MachineInfo>) map).putIfAbsent(machineID, created);
			if (info == null)
			{
				info = created;
				requestSave();
			}
		}
		return info;
	}

	public void notifyInfoChanged(MachineInfo info)
	{
		map.put(info.getMachineID(), info);
		requestSave();
	}

	public MachineInfo removeInfoFor(String machineID)
	{
		MachineInfo removed = map.remove(machineID);
		if (removed != null) requestSave();
		return removed;
	}

	public String[] getAllMachineIDs()
	{
		return map.keySet().toArray(new String[0]);
	}

	private void requestSave()
	{
		synchronized (SAVE_LOCK)
		{
			saveRequested = true;
			if (saveThread != null) return;
			saveThread = new Thread("MachineDBSaver") {
				public void run()
				{
					while (true)
					{
						try
						{
							Thread.sleep(SAVE_DELAY_MS);
						}
						catch (InterruptedException e)
						{
						}
						synchronized (SAVE_LOCK)
						{
							if (!saveRequested)
							{
								saveThread = null;
								return;
							}
							saveRequested = false;
						}
						saveAllToDisk();
					}
				}
			};
			saveThread.setDaemon(true);
			saveThread.start();
		}
	}

	synchronized void saveAllToDisk()
	{
		ArrayList<MachineInfo> all = new ArrayList<MachineInfo>(map.values());
		try
		{
			File dir = file.getAbsoluteFile().getParentFile();
			if (dir != null && !dir.exists()) dir.mkdirs();
			RijndaelEncryptionStream out = new RijndaelEncryptionStream(new BufferedOutputStream(new AtomicFileOutputStream(file)), "MACHINE_DB_KEY_PLACEHOLDER");
			try
			{
				StreamUtils.writeInt(out, all.size());
				for (MachineInfo info : all) info.save(out);
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException x)
		{
			System.out.println("[MachineDB] Unable to save " + file + ": " + x);
		}
	}
}
