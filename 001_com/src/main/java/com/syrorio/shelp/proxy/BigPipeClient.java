package com.syrorio.shelp.proxy;

import bcutil.BCUtil;

import com.syrorio.BuildDateUtil;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.shelp.util.BCUtilMessenger;
import com.syrorio.shelp.util.SHelpNodelinkConnector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import utils.message.Message;
import utils.message.MessageUtils;
import utils.stream.StreamUtils;

/**
 * A cluster node's link to its primary server. The node passes on what remote access services
 * send it (lossy messages, service pings); the primary answers through BigPipeHandler, and the
 * node queues those answers for the machines, which fetch them on their next HTTP poll.
 */
public class BigPipeClient
{
	static final int LOSSY = 1, SERVICE_PING = 2, LOSSY_REPLY = 3, ACTIVITY = 4;

	private final NodeLink sock;
	private final BCUtil bcu;
	private final InputStream in;
	private final OutputStream out;
	private volatile boolean online = true;

	/** Connects, sets up encryption and logs in with this server's password; refused means IOException. */
	public BigPipeClient(String host, int port) throws IOException
	{
		try
		{
			sock = SHelpNodelinkConnector.getConnection(host, port, null);
		}
		catch (IOException x)
		{
			throw x;
		}
		catch (Exception x)
		{
			throw new IOException("Unable to connect to " + host + ":" + port + ": " + x);
		}
		sock.addLinkStatusListener(new NodeLinkStatusListener() {
			public void linkOK(NodeLink l) {}
			public void linkDown(NodeLink l, Throwable reason) {}
			public void linkDead(NodeLink l, String reason) { online = false; }
		});
		in = sock.getInputStream();
		out = sock.getOutputStream();
		try
		{
			long magic = BuildDateUtil.getBigPipeMagicBuildDate();
			StreamUtils.writeLong(out, magic);
			out.flush();
			if (StreamUtils.readLong(in) != magic) throw fail("Primary server is not a compatible server");
			bcu = new BCUtil();
			bcu.setClientRsaKeyPairHashNoRecovery(null);
			bcu.handshake(in, out, true, null);
			Message login = new Message(1);
			login.append(ServerConfig.get().serverPassword);
			BCUtilMessenger.writeMsg(bcu, out, login);
			if (StreamUtils.readInt(in) != 1) throw fail("Primary server refused this cluster node's password");
		}
		catch (IOException x)
		{
			sock.stop();
			throw x;
		}
		Thread reader = new Thread("BigPipeClientReader") {
			public void run()
			{
				readReplies();
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	private IOException fail(String why)
	{
		sock.stop();
		return new IOException(why);
	}

	public boolean isOnline()
	{
		return online;
	}

	private void send(Message m) throws IOException
	{
		synchronized (out)
		{
			try
			{
				BCUtilMessenger.writeMsg(bcu, out, m);
			}
			catch (IOException x)
			{
				online = false;
				throw x;
			}
		}
	}

	public void sendLossyMessage(String machineID, Message message)
	{
		Message m = new Message(LOSSY);
		m.append(machineID);
		m.append(message);
		trySend(m);
	}

	public void sendServicePing(Message ping, String remoteIP, String machineID)
	{
		Message m = new Message(SERVICE_PING);
		m.append(ping);
		m.append(remoteIP);
		m.append(machineID);
		trySend(m);
	}

	private void trySend(Message m)
	{
		try
		{
			send(m);
		}
		catch (IOException x)
		{
			System.out.println("[BigPipe] Unable to send to Primary server: " + x);
		}
	}

	private void readReplies()
	{
		MachineRegistry machines = (MachineRegistry) ProxyServer.INSTANCE.getMachineRegistry();
		try
		{
			while (online)
			{
				Message m = BCUtilMessenger.readMsg(bcu, in);
				String machineID = m.getNextString();
				if (m.getType() == LOSSY_REPLY) machines.passMachineBigPipeMessage(machineID, MessageUtils.bytesToMessage(m.getNextByteArray()));
				else if (m.getType() == ACTIVITY) machines.passMachineBigPipeActivity(machineID, m.getNextString());
			}
		}
		catch (IOException x)
		{
			System.out.println("[BigPipe] Link to Primary server closed: " + x);
		}
		online = false;
		sock.stop();
	}
}
