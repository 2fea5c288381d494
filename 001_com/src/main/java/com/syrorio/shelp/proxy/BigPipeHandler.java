package com.syrorio.shelp.proxy;

import bcutil.BCUtil;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.shelp.util.BCUtilMessenger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import utils.message.Message;
import utils.udp.bidirectional.UDPResponder;

/**
 * The primary server's end of a cluster node's BigPipe (see BigPipeClient). Machines that poll
 * through the node are registered with this handler as their responder, so what the server sends
 * them goes back down the pipe, keyed by machine ID.
 */
public class BigPipeHandler implements UDPResponder
{
	private final NodeLink sock;
	private final BCUtil bcu;
	private final InputStream in;
	private final OutputStream out;

	public BigPipeHandler(NodeLink sock, BCUtil bcu)
	{
		this.sock = sock;
		this.bcu = bcu;
		this.in = sock.getInputStream();
		this.out = sock.getOutputStream();
		Thread reader = new Thread("BigPipeHandler " + sock) {
			public void run()
			{
				readRequests();
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	private void readRequests()
	{
		ProxyServer server = ProxyServer.INSTANCE;
		try
		{
			while (true)
			{
				Message m = BCUtilMessenger.readMsg(bcu, in);
				try
				{
					if (m.getType() == BigPipeClient.LOSSY)
					{
						String machineID = m.getNextString();
						server.lossyclient.lossyMessageReceived(server.getLossyTransportFor(machineID), m.getNextMessage());
					}
					else if (m.getType() == BigPipeClient.SERVICE_PING)
					{
						servicePing(m.getNextMessage(), m.getNextString(), m.getNextString());
					}
				}
				catch (Exception x)
				{
					System.out.println("[BigPipeHandler] Failed to handle " + m.getType() + ": " + x);
				}
			}
		}
		catch (IOException x)
		{
			System.out.println("[BigPipeHandler] Cluster node link closed: " + x);
		}
		sock.stop();
	}

	/** The service's ping fields: name, in use, version, logs flag (and logs), build, key hash portion, state. */
	private void servicePing(Message ping, String remoteIP, String machineID) throws Exception
	{
		String name = ping.getAsString(0);
		String inUse = String.valueOf(ping.get(1));
		String version = ping.getAsString(2);
		String build = ping.length() > 5 ? ping.getAsString(5) : null;
		String hashPortion = ping.length() > 6 ? ping.getAsString(6) : null;
		boolean isHTTP10 = ping.length() > 7 && (ping.getAsByte(7) & 1) == 1;
		ProxyServer.INSTANCE.justPolledWithID(name, ServerConfig.get().defaultMachineTimeoutMS, inUse, version, build, hashPortion,
				isHTTP10, machineID, this, "BigPipe " + remoteIP);
	}

	private void write(Message m) throws IOException
	{
		synchronized (out)
		{
			BCUtilMessenger.writeMsg(bcu, out, m);
		}
	}

	/** Asks the machine (uid is its ID) for an activity, through the cluster node. */
	public void sendActivity(String activity, Object uid) throws IOException
	{
		Message m = new Message(BigPipeClient.ACTIVITY);
		m.append(String.valueOf(uid));
		m.append(activity);
		write(m);
	}

	public void send(byte[] dat, Object uid) throws IOException
	{
		send(dat, 0, dat.length, uid);
	}

	public void send(byte[] dat, int off, int len, Object uid) throws IOException
	{
		Message m = new Message(BigPipeClient.LOSSY_REPLY);
		m.append(String.valueOf(uid));
		m.append(dat, off, len);
		write(m);
	}

	public void sendUnwrapped(byte[] dat, int off, int len, Object uid) throws IOException
	{
		send(dat, off, len, uid);
	}

	public String getHostFor(Object uid)
	{
		return sock.getTransportInfo();
	}

	public int getPortFor(Object uid)
	{
		return 0;
	}

	public String getSocketInfo()
	{
		return "BigPipe " + sock.getTransportInfo();
	}
}
