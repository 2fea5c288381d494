package com.syrorio.shelp.proxy;

import com.syrorio.shelp.proxy.types.Customer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

import utils.json.JSONUtil;
import utils.xml.XML14Util;

/**
 * Live counts of the server for its status page: technicians logged in and in sessions, customers
 * connected, waiting and in sessions, and the sessions served since start.
 */
public class ServerStats
{
	public static final ServerStats INSTANCE = new ServerStats();

	private final Object LOCK = new Object();
	private int maxSessions;
	/** Technician login name to the number of links logged in. */
	private final LinkedHashMap<String, Integer> techsLoggedIn = new LinkedHashMap<String, Integer>();
	private int techsInSession, techsInRemoteSession;
	private int customersConnected, customersInSession;
	private final HashSet<String> waiting = new HashSet<String>();
	private int supportSessions, accessSessions;
	private long totalWaitMs, totalSupportMs;

	/** The public fields are what toJSON writes. */
	public static class Status
	{
		public Integer licensedSessions, techniciansLoggedIn, techniciansInSession, techniciansInRemoteSession,
				customersConnected, customersWaiting, customersInSession, supportSessions, accessSessions,
				averageWaitSeconds, averageSessionSeconds;
		public String[] technicians;
	}

	/** The status page with the machine count (written only when the page includes machines). */
	public static class StatusWithMachines extends Status
	{
		public Integer remoteMachines;
	}

	public void setMaxSessions(int max)
	{
		synchronized (LOCK) { maxSessions = max; }
	}

	private static String name(TechUser tech)
	{
		return tech == null ? "" : tech.login;
	}

	public void technicianLogin(TechUser tech)
	{
		synchronized (LOCK)
		{
			Integer n = techsLoggedIn.get(name(tech));
			techsLoggedIn.put(name(tech), n == null ? 1 : n + 1);
		}
	}

	public void technicianLogout(TechUser tech)
	{
		synchronized (LOCK)
		{
			Integer n = techsLoggedIn.get(name(tech));
			if (n == null) return;
			if (n <= 1) techsLoggedIn.remove(name(tech));
			else techsLoggedIn.put(name(tech), n - 1);
		}
	}

	public void technicianInSession(TechUser tech) { synchronized (LOCK) { techsInSession++; } }
	public void technicianLeftSession(TechUser tech) { synchronized (LOCK) { if (techsInSession > 0) techsInSession--; } }
	public void technicianInRemoteSession(TechUser tech) { synchronized (LOCK) { techsInRemoteSession++; } }
	public void technicianLeftRemoteSession(TechUser tech) { synchronized (LOCK) { if (techsInRemoteSession > 0) techsInRemoteSession--; } }

	public void customerLogin(Customer c) { synchronized (LOCK) { customersConnected++; } }
	public void customerLogout(Customer c) { synchronized (LOCK) { if (customersConnected > 0) customersConnected--; } }

	/** @param queuedFor how long the customer waited, in ms */
	public void customerInSession(Customer c, long queuedFor)
	{
		synchronized (LOCK) { customersInSession++; totalWaitMs += queuedFor; }
	}

	/** @param duration the session's length, in ms */
	public void customerLeftSession(Customer c, long duration)
	{
		synchronized (LOCK) { if (customersInSession > 0) customersInSession--; totalSupportMs += duration; }
	}

	public void waitingIncrease(String customerID) { synchronized (LOCK) { waiting.add(customerID); } }
	public void waitingDecrease(String customerID) { synchronized (LOCK) { waiting.remove(customerID); } }
	public void supportSessionsIncrease() { synchronized (LOCK) { supportSessions++; } }
	public void accessSessionsIncrease() { synchronized (LOCK) { accessSessions++; } }

	public String[] getTechniciansLoggedIn()
	{
		synchronized (LOCK) { return techsLoggedIn.keySet().toArray(new String[0]); }
	}

	/**
	 * @param includeMachines also count the server's remote access machines
	 */
	public Status getStatus(boolean includeMachines)
	{
		Status s;
		if (includeMachines)
		{
			StatusWithMachines m = new StatusWithMachines();
			m.remoteMachines = ProxyServer.INSTANCE == null ? 0 : (int) ProxyServer.INSTANCE.getMachineCount();
			s = m;
		}
		else
		{
			s = new Status();
		}
		synchronized (LOCK)
		{
			s.licensedSessions = maxSessions;
			s.techniciansLoggedIn = techsLoggedIn.size();
			s.techniciansInSession = techsInSession;
			s.techniciansInRemoteSession = techsInRemoteSession;
			s.customersConnected = customersConnected;
			s.customersWaiting = waiting.size();
			s.customersInSession = customersInSession;
			s.supportSessions = supportSessions;
			s.accessSessions = accessSessions;
			s.averageWaitSeconds = supportSessions == 0 ? 0 : (int) (totalWaitMs / 1000 / supportSessions);
			s.averageSessionSeconds = supportSessions == 0 ? 0 : (int) (totalSupportMs / 1000 / supportSessions);
			s.technicians = techsLoggedIn.keySet().toArray(new String[0]);
		}
		return s;
	}

	public String toJSON(String callback, boolean includeMachines)
	{
		try
		{
			return JSONUtil.generateJSON(callback, getStatus(includeMachines));
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public String toXML(boolean includeMachines)
	{
		Status s = getStatus(includeMachines);
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ServerStats>\n");
		for (java.lang.reflect.Field f : s.getClass().getFields())
		{
			try
			{
				Object v = f.get(s);
				if (v == null || v instanceof String[]) continue;
				String tag = Character.toUpperCase(f.getName().charAt(0)) + f.getName().substring(1);
				sb.append("\t<").append(tag).append('>').append(v).append("</").append(tag).append(">\n");
			}
			catch (IllegalAccessException e)
			{
			}
		}
		sb.append("\t<Technicians>\n");
		for (String t : s.technicians) sb.append("\t\t<Technician>").append(XML14Util.escape(t)).append("</Technician>\n");
		sb.append("\t</Technicians>\n</ServerStats>\n");
		return sb.toString();
	}

	/**
	 * With a technician name: whether that technician is logged in; without: the names logged in.
	 * JSON text, or a script that sets techsLoggedIn when javascript is asked for.
	 */
	public String getTechsLoggedInResponse(boolean javascript, String techname)
	{
		String json;
		if (techname != null)
		{
			synchronized (LOCK) { json = Boolean.toString(techsLoggedIn.containsKey(techname)); }
		}
		else
		{
			StringBuffer sb = new StringBuffer("[");
			String[] names = getTechniciansLoggedIn();
			for (int i = 0; i < names.length; i++)
			{
				if (i > 0) sb.append(',');
				sb.append('"').append(names[i].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			}
			json = sb.append(']').toString();
		}
		return javascript ? "var techsLoggedIn = " + json + ";" : json;
	}
}
