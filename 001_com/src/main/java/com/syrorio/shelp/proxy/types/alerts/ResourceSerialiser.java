/*
 * Maps string tags to alert, alert-location and resource-container classes, and uses those tags to
 * write and read such objects through Message. A static initialiser walks three flat tables:
 * category/tag/class triples for alerts, and tag/class pairs for locations and resources. It fills
 * two shared lookup maps, one each way, and puts one instance of each alert class into a
 * per-category list. Writers append a header (a message code or a version byte), then the tag for
 * the object's class, then the object's own fields. Readers read the tag, look up the class,
 * create an instance with its no-argument constructor and let it read the rest, so each
 * fromMessage must consume fields in the order its toMessage appended them.
 */
package com.syrorio.shelp.proxy.types.alerts;

import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.proxy.AlertCategory;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.AlertLocation;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.proxy.types.ServerEvent;
import com.syrorio.shelp.proxy.types.VersionType;
import com.syrorio.shelp.proxy.types.alertlocs.AllMachinesAloc;
import com.syrorio.shelp.proxy.types.alertlocs.MachineFilterAloc;
import com.syrorio.shelp.proxy.types.alertlocs.ServerSideAloc;
import com.syrorio.shelp.proxy.types.alertlocs.StaticListAloc;
import com.syrorio.shelp.proxy.types.alerts.threshold.AntiVirusThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.CPUThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.DiskHealthThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.DiskSpaceThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.FileAccessibleThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.FileLengthThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.FileModifiedThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.FirewallThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.MemoryUsageThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.ProcCpuUsageThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.ProcMemoryUsageThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.ProcRunningThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.TcpAccessibleThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.TimerEventSource;
import com.syrorio.shelp.proxy.types.alerts.threshold.WebsiteAccessibleThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.WebsiteResponseTimeThreshold;

import java.util.ArrayList;
import java.util.HashMap;

import utils.message.Message;

public class ResourceSerialiser extends VersionType
{
	/**
	 * Flat table of triples (category, tag, class); both the static block and getAlertClasses step
	 * through it by 3, so an entry missing a column shifts every entry after it. Tags here are
	 * written into messages, so renaming one leaves messages that carry the old tag without a
	 * class to read them.
	 */
	private static final Object[] ALERT_MAPPINGS = new Object[] {
		
		// BASIC CATEGORY
		AlertCategory.NONE,				BasicAlert.class.getSimpleName(),			BasicAlert.class,
			
		// MACHINE RESOURCES CATEGORY
		AlertCategory.MACHINE_RESOURCES,		CPUThreshold.ID,			CPUThreshold.class,
		AlertCategory.MACHINE_RESOURCES,		"DiskSpaceTrigger",	DiskSpaceThreshold.class,
		AlertCategory.MACHINE_RESOURCES,		MemoryUsageThreshold.ID,							MemoryUsageThreshold.class,
		AlertCategory.MACHINE_RESOURCES,		DiskHealthThreshold.ID,								DiskHealthThreshold.class,
		
		// MACHINE PROCESS CATEGORY
		AlertCategory.MACHINE_PROCESSES,		ProcCpuUsageThreshold.ID,				ProcCpuUsageThreshold.class,
		AlertCategory.MACHINE_PROCESSES,		ProcMemoryUsageThreshold.ID,				ProcMemoryUsageThreshold.class,
		AlertCategory.MACHINE_PROCESSES,		ProcRunningThreshold.ID,					ProcRunningThreshold.class,
		AlertCategory.MACHINE_PROCESSES,		AntiVirusThreshold.ID,						AntiVirusThreshold.class,
		AlertCategory.MACHINE_PROCESSES,		FirewallThreshold.ID,						FirewallThreshold.class,
		
		// NETWORK CATEGORY
		AlertCategory.NETWORK,			TcpAccessibleThreshold.ID,			TcpAccessibleThreshold.class,
		AlertCategory.NETWORK,			WebsiteAccessibleThreshold.ID,		WebsiteAccessibleThreshold.class,
		AlertCategory.NETWORK,			WebsiteResponseTimeThreshold.ID,		WebsiteResponseTimeThreshold.class,
		
		// FILE CATEGORY
		AlertCategory.FILE,				FileAccessibleThreshold.ID,			FileAccessibleThreshold.class,
		AlertCategory.FILE,				FileLengthThreshold.ID,				FileLengthThreshold.class,
		AlertCategory.FILE,				FileModifiedThreshold.ID,			FileModifiedThreshold.class,
	
		// SCHEDULE CATEGORY
		AlertCategory.SCHEDULE,			TimerEventSource.ID,					TimerEventSource.class,
	};
	
	/**
	 * Pairs of (tag, class) for alert locations, stepped through by 2.
	 */
	private static final Object[] ALERT_LOCATION_MAPPINGS = new Object[] {
		
		AllMachinesAloc.ID,		AllMachinesAloc.class,
		ServerSideAloc.ID,		ServerSideAloc.class,
		StaticListAloc.ID,		StaticListAloc.class,
		MachineFilterAloc.ID,	MachineFilterAloc.class,
	};
	
	/**
	 * Pairs of (tag, class) for resource containers, read and written by toMessage and
	 * resourceContainerFromMessage.
	 */
	private static final Object[] RESOURCE_MAPPINGS = new Object[] {
		"LocatedAlert",		LocatedAlert.class,
		"ServerEvent",		ServerEvent.class,
	};
	
	/**
	 * One map is shared by all three tables, so a tag used in more than one table keeps only the
	 * class put last.
	 */
	static HashMap<String,Class<? extends Alert>> tagsToClasses = new HashMap<String,Class<? extends Alert>>();
	static HashMap<Class<? extends Alert>,String> classesToTags = new HashMap<Class<? extends Alert>,String>();
	/**
	 * Lists of sample instances per category, one per alert class that could be constructed,
	 * filled by the static block through getCategory.
	 */
	static HashMap<AlertCategory,ArrayList<Alert>> alertCategories = new HashMap<AlertCategory,ArrayList<Alert>>();
	static 
	{
		for (int i = 0 ; i < ALERT_MAPPINGS.length; i += 3)
		{
			AlertCategory cat = (AlertCategory)ALERT_MAPPINGS[i];
			String tag = (String)ALERT_MAPPINGS[i+1];
			Class clazz = (Class)ALERT_MAPPINGS[i+2];
			try
				{ 
					// Any Throwable from construction is swallowed, so such a class is still
					// registered in both maps below but does not appear in its category list.
					getCategory(cat).add((Alert)clazz.newInstance());
				}
				catch (Throwable e) {}
			tagsToClasses.put(tag, clazz);
			classesToTags.put(clazz, tag);
		}
		
		for (int i = 0 ; i < ALERT_LOCATION_MAPPINGS.length; i += 2)
		{
			String tag = (String)ALERT_LOCATION_MAPPINGS[i];
			Class clazz = (Class)ALERT_LOCATION_MAPPINGS[i+1];
			tagsToClasses.put(tag, clazz);
			classesToTags.put(clazz, tag);
		}
		
		for (int i = 0 ; i < RESOURCE_MAPPINGS.length; i += 2)
		{
			String tag = (String)RESOURCE_MAPPINGS[i];
			Class clazz = (Class)RESOURCE_MAPPINGS[i+1];
			tagsToClasses.put(tag, clazz);
			classesToTags.put(clazz, tag);
		}
		
	}
	
	/**
	 * Returns the shared list for a category, creating and storing an empty one on first request
	 * so later calls see the same list.
	 */
	public static ArrayList<Alert> getCategory(AlertCategory cat)
	{
		if (cat == null)	// Alerts without a category get a throwaway list
		{
			return new ArrayList<Alert>();
		}
		
		ArrayList<Alert> alerts = alertCategories.get(cat);
		if (alerts == null)
		{
			alerts = new ArrayList<Alert>();
			alertCategories.put(cat, alerts);
		}
		return alerts;
	}
	
	static public Class[] getAlertClasses()
	{
		// Sized from the table: 51 elements / 3 gives 17 alert classes, returned in table order.
		Class[] result = new Class[ALERT_MAPPINGS.length / 3];
		int count = 0;
		for (int i = 0 ; i < ALERT_MAPPINGS.length; i += 3)
		{
			Class clazz = (Class)ALERT_MAPPINGS[i+2];
			result[count++] = clazz;
		}
	
		return result;
	}
	
	static public Class[] getLocationClasses()
	{
		// 8 elements / 2 gives 4 location classes.
		Class[] result = new Class[ALERT_LOCATION_MAPPINGS.length / 2];
		int count = 0;
		for (int i = 0 ; i < ALERT_LOCATION_MAPPINGS.length; i += 2)
		{
			Class clazz = (Class)ALERT_LOCATION_MAPPINGS[i+1];
			result[count++] = clazz;
		}
	
		return result;
	}
	
	static public String getTagFor(Class clazz)
	{
		// Returns null for a class that is in none of the tables.
		return classesToTags.get(clazz);
	}
	
	private static Class getClassFor(String tag)
	{
		// Returns null for an unknown tag.
		return tagsToClasses.get(tag);
	}
	
	/**
	 * Deserialises any kind of alert message
	 */
	public static Alert alertFromMessage(Message m)
	{
		try
		{
			// An unknown tag gives a null class, and newInstance then throws a
			// NullPointerException. A location or resource tag gives a class that is not an Alert,
			// so the cast fails. Either way the catch below prints the trace and returns null.
			Class clazz = getClassFor(m.getNextString());
			Alert alert = (Alert)clazz.newInstance();
			alert.fromMessage(m);
			return alert;
		}
		catch (Exception x)
		{
			x.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Serialises any kind of alert message
	 */
	public static Message alertToMessage(Alert alert)
	{
		Message m = new Message(PC.BASIC_ALERT);
		// The tag is the first value appended after the header, matching the getNextString call in
		// alertFromMessage. An unregistered class appends a null tag.
		m.append(ResourceSerialiser.getTagFor(alert.getClass()));
		alert.toMessage(m);
		return m;
	}
	
	/**
	 * Deserialises a message containing an alert location tag such as AllMachinesAloc, 
	 * ServerSideAloc, StaticListAloc or MachineFilterAloc
	 */
	public static AlertLocation alocFromMessage(Message m)
	{
		try
		{
			Class clazz = getClassFor(m.getNextString());
			AlertLocation aloc = (AlertLocation)clazz.newInstance();
			aloc.fromMessage(m);
			return aloc;
		}
		catch (Exception x)
		{
			x.printStackTrace();
			return null;
		}
	}

	/**
	 * Serialises an alert location into a message
	 */
	public static Message alocToMessage(AlertLocation aloc)
	{
		Message m = new Message(PC.ALERT_LOCATION);
		// Same layout as alertToMessage: tag first, then the location's own fields, as
		// alocFromMessage reads them.
		m.append(ResourceSerialiser.getTagFor(aloc.getClass()));
		aloc.toMessage(m);
		return m;
	}

	/**
	 * Creates a new message that can be used to send an alert from server to client or vice versa
	 */
	public static Message toMessage(ResourceContainer alert)
	{
		// Resources (alerts) are messages inside messages, as that way they maintain all their
		// information, including length, so the reader doesn't have to have them one after another
		Message m = new Message();
		// Written as the version byte that resourceContainerFromMessage reads first and passes to
		// fromMessage(version, m).
		m.append((byte)6);
		
		// Find out what type of resource this is
		String tag = getTagFor(alert.getClass());
		// A missing tag is only logged; the message is still built with a null tag, which the
		// reader cannot map to a class.
		if (tag == null)
		{
			System.out.println("[ResourceSerialiser] No serialisation mapping for tag '" + alert.getClass() + "'");
		}
		
		// Write the ID string so the client or server know what this is
		m.append(tag);
		
		// Write the additional data required to represent this resource type
		alert.toMessage(m);
		
		return m;
	}
	
	/**
	 * Deserialises a message into a new alert that can be used by the client or server
	 */
	public static ResourceContainer resourceContainerFromMessage(Message m)
	{
		// Must be read before the tag because toMessage writes the version byte first.
		byte version = m.getNextByte();
		
		// Get the resource type
		String tag = m.getNextString();
		Class clazz = getClassFor(tag);
		// Only logged; with a null class, newInstance throws, and the catch below returns null.
		if (clazz == null)
		{
			System.out.println("[ResourceSerialiser] No deserialisation mapping for tag '" + tag + "'");
		}
		
		try
		{
			ResourceContainer rc = (ResourceContainer)clazz.newInstance();
		
			// Read the data for the resource
			rc.fromMessage(version,m);
			
			return rc;
		}
		catch (Exception x)
		{
			x.printStackTrace();
			return null;
		}
	}
}
