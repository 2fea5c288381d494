/*
 * Holds the settings for one connection, such as host and port, feature switches, filters,
 * invitation and elevation options, along with the Customer whose detail labels and values it
 * fills. Three routes write those details as parallel key and value arrays: ResultPairs, a
 * parameter map or an Invitation.
 */
package com.syrorio.sdesktop.server.gui;

import com.syrorio.shelp.common.Invitation;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.util.windows.AmIAdministrator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import utils.swing.cui.types.ResultPair;

public class ConnectionSettings
{
	public static final String NULL_INVITATION_ID = "-";
	public String host = "";
	public int port = -1;
	public String url = "";
	public boolean ftp = true;
	public boolean rdp = true;
	public boolean chat = true;
	public String queuePassword;
	public String technicianFilter;
	public String technicianGroupFilter;
	public String invitationID = null;
	public String requestElevation = null;
	public boolean remoteAccessMustRequestConnection = false;
	private Customer customer;

	public ConnectionSettings(Customer customer)
	{
		this.customer = customer;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public String getConnectString()
	{
		// A port of -1 means none was set, so the host is returned alone; host "h" with port 5900
		// gives "h:5900".
		if (port == -1)
			return host;
		else
			return host + ":" + port;
	}

	public void setCollectedDetails(ResultPair[] result)
	{
		String[] keys = new String[result.length];
		String[] values = new String[result.length];
		// Index i of both arrays comes from the same pair, so keys and values stay aligned; an
		// empty array leaves the customer with empty details.
		for (int i = 0; i < result.length; i++)
		{
			keys[i] = result[i].getKey();
			values[i] = result[i].getValue();
		}
		customer.setDetailsKeys(keys);
		customer.setDetailsValues(values);
	}

	@SuppressWarnings("unchecked")
	public void parseAutoConnectInformation(HashMap autoparams)
	{
		if (autoparams == null)
			autoparams = new HashMap();
		ArrayList resultPairs = new ArrayList();
		// Details follow the HashMap's iteration order, and a null map yields empty details.
		Iterator keyIt = autoparams.keySet().iterator();
		while (keyIt.hasNext())
		{
			String key = (String)keyIt.next();

			// This key is matched in any letter case and kept out of the details; its value goes
			// through toString, while every other value is cast to String.
			if (key.toLowerCase().equals("queuepassword"))
			{
				queuePassword = autoparams.get(key).toString();
			}
			else
			{
				String value = (String)autoparams.get(key);
				ResultPair newPair = new ResultPair(key, value);
				resultPairs.add(newPair);
			}
		}
		ResultPair[] results = new ResultPair[resultPairs.size()];
		resultPairs.toArray(results);
		for (int i = 0; i < results.length; i++)
			System.out.println("[ConnectionSettings] " + results[i]);
		setCollectedDetails(results);
	}

	public boolean shouldElevateMouseMover()
	{
		// No setting means elevate; "admin" defers to the administrator check; "no", "off" or
		// "false" in any case refuse; any other text, such as "yes", elevates.
		if (requestElevation == null)
			return true;
		if (requestElevation.equalsIgnoreCase("admin"))
			return AmIAdministrator.amIAdministrator();
		if (requestElevation.equalsIgnoreCase("no") || requestElevation.equalsIgnoreCase("off")
				|| requestElevation.equalsIgnoreCase("false"))
			return false;
		// default...
		return true;
	}

	public void copySettingsFrom(Invitation invitation)
	{
		// Each array is sized from its own list, so labels and values pair up only when the
		// Invitation keeps both lists the same length.
		String[] keys = new String[invitation.customerDetailLabels.size()];
		String[] values = new String[invitation.customerDetailValues.size()];
		invitation.customerDetailLabels.toArray(keys);
		invitation.customerDetailValues.toArray(values);
		customer.setDetailsKeys(keys);
		customer.setDetailsValues(values);
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}
}
