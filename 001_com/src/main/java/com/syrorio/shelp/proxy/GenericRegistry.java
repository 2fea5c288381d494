package com.syrorio.shelp.proxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import utils.encryption.aes.RijndaelDecryptionStream;
import utils.encryption.aes.RijndaelEncryptionStream;
import utils.files.AtomicFileOutputStream;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.stream.StreamUtils;

/**
 * Items kept by ID in memory and in one encrypted file: the item count, then one message per
 * item. Every add rewrites the file.
 */
public abstract class GenericRegistry<T extends RegistryItem>
{
	private final String name;
	private final File file;
	private final String key;
	private final LinkedHashMap<String, T> items = new LinkedHashMap<String, T>();

	public GenericRegistry(String name, File file, String key)
	{
		this.name = name;
		this.file = file;
		this.key = key;
	}

	/** Rebuilds an item from the message its toMessage wrote. */
	public abstract T fromMessage(Message m);

	public boolean debugLogging()
	{
		return false;
	}

	/** Called for each item read from disk. */
	protected void loaded(T item)
	{
	}

	/** Adds the item, replacing any with the same ID, and saves. */
	public void add(T item)
	{
		synchronized (items)
		{
			items.put(item.getID(), item);
		}
		performSave();
	}

	/** Removes the item with this ID, if any, and saves. */
	public T remove(String id)
	{
		T removed;
		synchronized (items)
		{
			removed = items.remove(id);
		}
		if (removed != null) performSave();
		return removed;
	}

	public T get(String id)
	{
		synchronized (items)
		{
			return items.get(id);
		}
	}

	public ArrayList<T> getAll()
	{
		synchronized (items)
		{
			return new ArrayList<T>(items.values());
		}
	}

	public void loadAllFromDisk()
	{
		synchronized (items)
		{
			items.clear();
			if (!file.exists()) return;
			try
			{
				AtomicFileOutputStream.prepareForReading(file);
				RijndaelDecryptionStream in = new RijndaelDecryptionStream(new BufferedInputStream(new FileInputStream(file)), key);
				try
				{
					int count = StreamUtils.readInt(in);
					for (int i = 0; i < count; i++)
					{
						Message m = MessageUtils.readMessage(in);
						try
						{
							T item = fromMessage(m);
							items.put(item.getID(), item);
							loaded(item);
						}
						catch (Exception x)
						{
							System.out.println("[" + name + "] Failed to load item " + m);
						}
					}
				}
				finally
				{
					in.close();
				}
				if (debugLogging()) System.out.println("[" + name + "] Loaded " + items.size() + " items from " + file);
			}
			catch (IOException x)
			{
				System.out.println("[" + name + "] Unable to load " + file + ": " + x);
			}
		}
	}

	protected void performSave()
	{
		synchronized (items)
		{
			try
			{
				File dir = file.getAbsoluteFile().getParentFile();
				if (dir != null && !dir.exists()) dir.mkdirs();
				RijndaelEncryptionStream out = new RijndaelEncryptionStream(new BufferedOutputStream(new AtomicFileOutputStream(file)), key);
				try
				{
					StreamUtils.writeInt(out, items.size());
					for (T item : items.values())
					{
						MessageUtils.writeMessageNoFlush(out, item.toMessage());
					}
				}
				finally
				{
					out.close();
				}
				if (debugLogging()) System.out.println("[" + name + "] Saved " + items.size() + " items");
			}
			catch (IOException x)
			{
				System.out.println("[" + name + "] Unable to save " + file + ": " + x);
			}
		}
	}
}
