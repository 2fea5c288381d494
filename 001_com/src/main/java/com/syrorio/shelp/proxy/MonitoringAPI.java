package com.syrorio.shelp.proxy;

import com.syrorio.shelp.mdupload.SecureMessenger;
import com.syrorio.shelp.mdupload.SecureMessengerDB;

import java.io.IOException;

import utils.message.Message;

/**
 * Messages from the server to remote access services, each over the machine's secure messenger
 * (set up when the service first polled). Requests for monitoring data are typed as the upload
 * they ask for; the service passes that range on to its monitoring app, whose uploads come back
 * through incomingSecureMessage.
 */
public class MonitoringAPI
{
	static final int REQUEST_BASIC_INFO = 1589706756;
	static final int SWITCH_MONITORING = 1589706758;
	static final int UPLOAD_OS = 1589727236;
	static final int UPLOAD_LOAD = 1589727241;
	static final int UPLOAD_DISKS_PROCESSES = 1589727248;
	static final int UPLOAD_NETWORK = 1589727250;
	static final int UPLOAD_THUMBNAIL = 1589727239;
	static final int UPLOAD_BIG_SCREEN = 1589727240;

	private static SecureMessenger messengerFor(String machineID) throws IOException
	{
		SecureMessenger secmsg = SecureMessengerDB.fetchSecureMessenger(machineID);
		if (secmsg == null) throw new IOException("No secure messenger for machine " + machineID);
		return secmsg;
	}

	/** Sends without waiting for a reply. */
	public void sendMessage(String machineID, Message m) throws IOException
	{
		messengerFor(machineID).secureSendNoBlock(m);
	}

	/** The service's reply, or null when the machine cannot be reached or does not answer. */
	public Message transactMessage(String machineID, Message m)
	{
		try
		{
			return messengerFor(machineID).transactSecure(m);
		}
		catch (Exception x)
		{
			System.out.println("[MonitoringAPI] Transaction " + m.getType() + " with " + machineID + " failed: " + x);
			return null;
		}
	}

	/** Sends a message the service acts on itself (e.g. wake-on-LAN); a failure is only logged. */
	public void forwardMessage(String machineID, Message m)
	{
		try
		{
			sendMessage(machineID, m);
		}
		catch (IOException x)
		{
			System.out.println("[MonitoringAPI] Unable to forward " + m.getType() + " to " + machineID + ": " + x);
		}
	}

	public void requestBasicInfo(SecureMessenger secmsg)
	{
		secmsg.secureSendNoBlock(new Message(REQUEST_BASIC_INFO));
	}

	public void switchMonitoring(boolean on, String machineID)
	{
		Message m = new Message(SWITCH_MONITORING);
		m.append(on);
		forwardMessage(machineID, m);
	}

	/** Operating system, load, disks, processes and network details. */
	public void uploadDetails(String machineID)
	{
		forwardMessage(machineID, new Message(UPLOAD_OS));
		forwardMessage(machineID, new Message(UPLOAD_LOAD));
		forwardMessage(machineID, new Message(UPLOAD_DISKS_PROCESSES));
		forwardMessage(machineID, new Message(UPLOAD_NETWORK));
	}

	public void uploadThumbnails(String machineID)
	{
		forwardMessage(machineID, new Message(UPLOAD_THUMBNAIL));
	}

	public void uploadBigScreen(String machineID)
	{
		forwardMessage(machineID, new Message(UPLOAD_BIG_SCREEN));
	}
}
