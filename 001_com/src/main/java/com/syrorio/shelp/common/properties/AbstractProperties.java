package com.syrorio.shelp.common.properties;

import com.syrorio.ServerManagement;
import com.syrorio.shelp.tech.TechHelpUIIPCHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import jwrapper.jwutils.JWSystem;

import utils.files.AtomicFileOutputStream;
import utils.progtools.time.Time;

/**
 * The purpose of this class is to control access to settings relevant to simplesuite and techui.
 */
public abstract class AbstractProperties {

	
	/**
	 * The class that gets called when the properties are to be saved remotely
	 */
	private PropertiesSaver server;
	
	/**
	 * Override the default properties load location
	 */
	private String propertiesDir = null;
	
	/**
	 * All of the properties, in memory
	 */
	private Properties props;
	
	/**
	 * Object for locking
	 */
	private Object LOCK = new Object();

	/**
	 * A timer for saving
	 */
	private static Timer propertiesSaveTimer = new Timer();
	
	/**
	 * True if a save is scheduled
	 */
	private boolean saveScheduled = false;
	
	/**
	 * The most recently started sender, so the next one can wait for it
	 */
	private RemoteUpdate lastRemoteUpdate = null;
	

	/**
	 * Returns the prefix for this type of setting
	 * @return
	 */
	protected abstract String getPrefix(); 
	
	
	/**
	 * Initialise the preference in-memory data
	 */
	private void init() {
		// Loads the all_props file at most once. Afterwards props stays non-null, so a missing or
		// unreadable file leaves an empty set that is not reread until setPropertiesDir.
		synchronized (LOCK) {
			if (props == null) {
				props = new Properties();
				try {
					File file = new File(getDir() + "all_props");
					if (file.exists()) {
						// try to read the file even if the saver is going
						AtomicFileOutputStream.prepareForReading(file);
						FileInputStream fin = new FileInputStream(file);
						
						BufferedInputStream bin = new BufferedInputStream(fin);
						try {
							// A failed parse is only logged. Whatever was read before the failure
							// is kept, and the stream is still closed below.
							props.load(bin);
						} catch (Throwable t) {
							t.printStackTrace();
						}
						bin.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * The result always ends with a separator, so "all_props" can be appended directly.
	 */
	private String getDir() {
		if (propertiesDir!=null)
			return propertiesDir+File.separator;
		else 
			return JWSystem.getAllAppVersionsSharedFolder()+File.separator;
	}

	/**
	 * Sets the folder which will hold the properties files
	 * @param s
	 */
	public void setPropertiesDir(String s) {
		// Discards every in-memory value, including unsaved ones, and reloads from the new folder.
		synchronized (LOCK) {
			propertiesDir = s;
			props = null;
			init();
		}
	}
	

	/**
	 * Overrides the remote store if it actually has been set
	 * @param newClient
	 */
	public void overrideRemoteStoreIfItIsSet(PropertiesSaver newClient) {
		if (ServerManagement.isServerJVM())
			return; // don't use a remote store at an component other than client
		synchronized (LOCK) {
			if (server == null)
				return; // don't set it for the first time
			server = newClient; // override
		}
	}
	
	
	/**
	 * Sets the client which will be used to transmit property updates
	 * @param newClient
	 */
	public void setRemoteStore(PropertiesSaver newClient) {
		if (ServerManagement.isServerJVM())
			return; // don't use a remote store at an component other than client
		synchronized (LOCK) {
			server = newClient;
		}
	}


	/**
	 * Whatever properties are here will 'overwrite' existing properties
	 */
	public void reinitFrom(byte gzippedProperties[]) {
		
		synchronized (LOCK) {
			try {
				// Loaded keys are merged into the current set and then filtered by postProcess. A
				// null or corrupt array is only logged, and postProcess is then skipped.
				GZIPInputStream gzin = new GZIPInputStream(new ByteArrayInputStream(gzippedProperties));
				
				if (props==null)
					props = new Properties();
				props.load(gzin);
				gzin.close();
				
				postProcess();
				
				
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Converts the properties to the correct form
	 */
	private void postProcess() {
		synchronized (LOCK) {
			// we need to throw out any properties that are not relevant for this type of properties
			Properties newProps = (Properties) props.clone();
			props.clear();
			String prefix = getPrefix();
			for (Object key : newProps.keySet()) {
				String keyString = (String) key;
				String value = (String) newProps.get(keyString);
				// Drops the prefix and one separator character, so "session_colour" becomes
				// "colour". Keys without the prefix are discarded. This undoes the renaming in
				// getPropertiesToSave.
				if (keyString.startsWith(prefix)) {
					props.setProperty(keyString.substring(prefix.length()+1), value);
				}
			}
			
			for (Object key : props.keySet()) {
				Object value = props.get(key);
				// Every kept value is logged on each reload.
				System.out.println("[AbstractProperties:" + this.getPrefix() + "] "+key+" = "+value);
			}
		}
	}

	/**
	 * Returns a copy of this type's properties
	 * @return
	 */
	public Properties getMyProperties() {
		init();

		synchronized (LOCK) {
			// Returns a copy, so callers can't change the stored set except through the setters.
			return (Properties) props.clone();			
		}
	}

	/**
	 * Copies all of the given properties into ours
	 */
	private void setMyProperties(String myPrefix, Properties mine) {
		init();
		
		synchronized (LOCK) {
			// Merges rather than replaces: keys absent from the given set keep their current
			// values.
			Object keys[] = mine.keySet().toArray();
			for (int i=0; i<keys.length; i++) {
				String key = (String) keys[i]; 
				props.setProperty(key,  mine.getProperty(key));
			}
		}
	}

	/**
	 * Sets our properties and saves them right now
	 */
	public void setMyPropertiesAndSave(Properties properties) {
		setMyProperties(getPrefix(), properties);
		this.save();		
	}
	
	/**
	 * Returns an enforced int property, clamped to min and max.
	 * @param key
	 * @param defVal
	 * @param min
	 * @param max
	 * @return
	 */
	public int getIntProp(String key, int defVal, int min, int max) {

		// A missing key parses the default, so the default is clamped too, but an unparseable
		// stored value returns defVal unclamped. For example, with default 50 and range 0 to 10, a
		// missing key gives 10 and "abc" gives 50.
		String s = getProp(key, ""+defVal);
		
		try {
			int n = Integer.parseInt(s);
			if (n<min)
				n = min;
			if (n>max)
				n = max;
			return n;
		} catch (Exception e) {
			
		}
		return defVal;
	}


	/**
	 * Returns a boolean property
	 * 
	 * @param key
	 * @param def
	 * @return
	 */
	public boolean getBooleanProp(String key, boolean def) {
		String s = getProp(key, ""+def);
		
		try {
			// Any stored value other than "true" in any case gives false, even when def is true.
			return s.equalsIgnoreCase("true");
		} catch (Exception e) {
			
		}
		return def;
	}
	
	/**
	 * Returns true only if the key exists and the value is 'true'
	 * @param key
	 * @return
	 */
	public boolean getBooleanProp(String key) {
		
		String s = getProp(key);

		try {
			// A missing key gives null here. The resulting NullPointerException is caught and
			// false returned.
			return s.equalsIgnoreCase("true");
		} catch (Exception e) {
			
		}
		return false; // by default property values do not exist
	}

	/**
	 * Retrieve a property
	 * @param key
	 * @return
	 */
	public String getProp(String key) {
		
		String ret = null;
		init();
		
		synchronized (LOCK) {
			ret = props.getProperty(key);
		}
		
		return ret;
	}

	/**
	 * Return a property, or the default if nothing is set
	 * @param key
	 * @param def
	 * @return
	 */
	public String getProp(String key, String def) {
		init();
		
		synchronized (LOCK) {
			String ret = props.getProperty(key);
			if (ret == null)
				return def;
			
			return ret;
		}
	}


	/**
	 * Sets a property without saving
	 * @param key
	 * @param value
	 */
	public void setPropNoSave(String key, String value) {
		init();

		synchronized (LOCK) {
			// Properties rejects a null key or value with a NullPointerException.
			props.setProperty(key, value);	
		}		
	}
	
	/**
	 * Sets a property and saves right away
	 * @param key
	 * @param value
	 */
	public void setPropAndSave(String key, String value) {
		setPropNoSave(key, value);
		save();
	}
	
	
	/**
	 * Sets a property and schedules a save in 'millisecondsTillSave' milliseconds, unless one is already scheduled.
	 * @param key
	 * @param value
	 * @param millisecondsTillSave
	 */
	public void setPropAndSaveIn(String key, String value, int millisecondsTillSave) {
		setPropNoSave(key, value);

		synchronized (LOCK) {			
			// Save requests are merged. A pending save reads props when it runs, so it also writes
			// this value.
			if (saveScheduled)
				return;

			System.out.println("[AbstractProperties] Scheduling save in " + millisecondsTillSave + "ms");
			
			// The timer is static, so saves from all property types share one thread and run one
			// after another.
			propertiesSaveTimer.schedule(new TimerTask() {
	
				@Override
				public void run() {
					synchronized (LOCK) {
						// LOCK is held across the save and the flag reset. A request arriving
						// meanwhile waits and then schedules a fresh save, rather than returning
						// on a save that has already taken its snapshot.
						save();
						saveScheduled = false;
					}
				}
				
			}, millisecondsTillSave);
			
			saveScheduled = true;
		}
	}

	
	/**
	 * Returns the properties we are going to save, with keys prefixed by the type prefix.
	 * 
	 * @return
	 */
	private Properties getPropertiesToSave() {
		
		synchronized (LOCK) {
			// read existing properties
			init();
			
			Properties result = new Properties();
			Iterator<Object> iter = props.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				String value = props.getProperty(key);
				
				// Adds the prefix and "_" back, so "colour" in SessionProperties is written as
				// "session_colour", the form postProcess expects.
				key = getPrefix() + "_" + key;
				result.setProperty(key, value);
			}
		
			return result;
		}
	}


	/**
	 * Directly saves to bytes, in gzip format
	 * @return
	 */
	public byte[] saveToBytes() {
		Properties result = getPropertiesToSave();
		
		synchronized (LOCK) {
			try {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				GZIPOutputStream gout = new GZIPOutputStream(bout);
				// This is the same gzipped Properties text that reinitFrom reads back. The method
				// returns null if writing fails.
				result.store(gout, "SimpleSuite Properties");
				gout.finish();
				gout.close();
				byte ret[] = bout.toByteArray();
				return ret;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Makes the prefs be remotely replicated
	 */
	public void save() {
		if (ServerManagement.isServerJVM())
			return; // don't save properties at an component other than client

		System.out.println("[StaticProperties] Saving properties locally");
		
		init(); // read existing properties
		
		System.out.println("[StaticProperties] Saving properties to remote server");
		
		if (server != null) {
			synchronized (LOCK) {
				Properties result = getPropertiesToSave();
				try {
					
					// The saver is captured now, so a later setRemoteStore does not affect this
					// send.
					RemoteUpdate ru = new RemoteUpdate(server);
					
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					GZIPOutputStream gout = new GZIPOutputStream(bout);
					result.store(gout, "SimpleSuite Properties");
					gout.finish();
					gout.close();
					ru.data = bout.toByteArray();
					
					// Each sender waits for the one before it, so snapshots arrive in order.
					ru.previous = lastRemoteUpdate;
					lastRemoteUpdate = ru;
					
					// Sending runs on its own thread with a snapshot of the data, so neither the
					// caller nor LOCK waits on the remote call.
					ru.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else
			System.out.println("[StaticProperties] Unable to save properties to remote server");
	}

	/**
	 * The class used for sending updates off to the remote server
	 */
	public static interface PropertiesSaver {
		/**
		 * propType receives the subclass prefix. The bytes are the gzipped, prefixed Properties
		 * built by getPropertiesToSave.
		 */
		public void setTechProperties(String propType, byte gzippedParameters[]) throws Exception;
	}
	
	/**
	 * The class which handles the thread for sending the update
	 */
	class RemoteUpdate extends Thread {
		byte data[];
		PropertiesSaver server;
		RemoteUpdate previous;
		
		public RemoteUpdate(PropertiesSaver server) {
			this.server = server;
		}
		
		public void run() {
			try {
				if (previous != null) {
					previous.join();
					previous = null;
				}
				System.out.println("[StaticProperties] Sending Tech Properties");
				Time t = new Time();
				server.setTechProperties(getPrefix(), data);
				System.out.println("[StaticProperties] Sending Tech Properties took " + t.lap() + "ms");
				
				// Session data is forwarded over IPC only after the remote call returned without
				// throwing.
				if (getPrefix().equals(SessionProperties.PROPS_PREFIX_SESSION) && TechHelpUIIPCHandler.INSTANCE != null) {
					System.out.println("[StaticProperties] Sending Tech Properties to TechUI over IPC");
					TechHelpUIIPCHandler.INSTANCE.sendNewSessionProperties(data);
					System.out.println("[StaticProperties] Sending Tech Properties to TechUI over IPC took " + t.lap() + "ms");
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

}
