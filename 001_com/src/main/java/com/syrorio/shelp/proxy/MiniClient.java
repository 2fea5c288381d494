package com.syrorio.shelp.proxy;

import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;

import utils.message.Message;

/**
 * The technician's end of a mini session: short requests relayed by the server to a remote
 * access service (login with the machine password, elevation, its configuration, install and
 * uninstall of the service).
 */
public class MiniClient
{
	private final TechClient client;
	private final String miniSessionID;
	private final String sgServiceVersion;

	public MiniClient(TechClient client, String miniSessionID, String sgServiceVersion)
	{
		this.client = client;
		this.miniSessionID = miniSessionID;
		this.sgServiceVersion = sgServiceVersion;
	}

	public String getServiceVersion()
	{
		return sgServiceVersion;
	}

	private Message transact(Message m) throws Exception
	{
		return client.doMiniClientTransaction(m, miniSessionID);
	}

	public boolean isLoginRequired() throws Exception
	{
		return transact(new Message(30000)).getAsBoolean(0);
	}

	public boolean doLogin(String password) throws Exception
	{
		Message m = new Message(31000);
		m.append(password);
		return transact(m).getAsBoolean(0);
	}

	public boolean isElevated() throws Exception
	{
		return transact(new Message(31200)).getAsBoolean(0);
	}

	public void doElevate(String username, String password) throws Exception
	{
		Message m = new Message(31300);
		m.append(username);
		m.append(password);
		transact(m);
	}

	public boolean isSGv3Installation() throws Exception
	{
		return transact(new Message(31400)).getAsBoolean(0);
	}

	public void doSGv4Install() throws Exception
	{
		transact(new Message(31100));
	}

	public void doSGv4Uninstall() throws Exception
	{
		transact(new Message(31500));
	}

	public SimpleGatewayConfig fetchSgConfig() throws Exception
	{
		Message m = transact(new Message(25000));
		return new SimpleGatewayConfig(m.getNextByteArray());
	}

	public void storeSgConfig(SimpleGatewayConfig config) throws Exception
	{
		Message m = new Message(26000);
		m.append(config.save(true));
		transact(m);
	}

	/** Ends the service's mini session process. */
	public void close() throws Exception
	{
		transact(new Message(27000));
	}
}
