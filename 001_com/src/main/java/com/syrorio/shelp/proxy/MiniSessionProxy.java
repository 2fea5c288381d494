package com.syrorio.shelp.proxy;

import bcutil.BCUtil;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.shelp.util.BCUtilMessenger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import utils.message.Message;

/**
 * The server's end of a mini session opened by a remote access service: each technician request
 * is sent to the service over the encrypted link and its reply read back, one at a time.
 */
public class MiniSessionProxy
{
	private final NodeLink sock;
	private final InputStream in;
	private final OutputStream out;
	private final BCUtil bcu;
	private final String activity;
	private final MiniSessionRegistry registry;

	public MiniSessionProxy(NodeLink sock, InputStream in, OutputStream out, BCUtil bcu, String activity, MiniSessionRegistry registry)
	{
		this.sock = sock;
		this.in = in;
		this.out = out;
		this.bcu = bcu;
		this.activity = activity;
		this.registry = registry;
	}

	/** A failed link ends the session: it leaves the registry and the error is passed on. */
	public synchronized Message doTransaction(Message m) throws IOException
	{
		try
		{
			BCUtilMessenger.writeMsg(bcu, out, m);
			return BCUtilMessenger.readMsg(bcu, in);
		}
		catch (IOException x)
		{
			registry.removeMiniSession(activity, this);
			try
			{
				sock.stop();
			}
			catch (Throwable t)
			{
			}
			throw x;
		}
	}
}
