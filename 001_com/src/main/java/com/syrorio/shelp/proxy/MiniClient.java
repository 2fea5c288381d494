package com.syrorio.shelp.proxy;

import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.shelp.common.PC;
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
		return transact(new Message(PC.MINI_SESSION_PASSWORD_REQUIRED)).getAsBoolean(0);
	}

	public boolean doLogin(String password) throws Exception
	{
		Message m = new Message(PC.MINI_SESSION_LOGIN);
		m.append(password);
		return transact(m).getAsBoolean(0);
	}

	public boolean isElevated() throws Exception
	{
		return transact(new Message(PC.MINI_SESSION_IS_ELEVATED)).getAsBoolean(0);
	}

	public void doElevate(String username, String password) throws Exception
	{
		Message m = new Message(PC.MINI_SESSION_DO_ELEVATE);
		m.append(username);
		m.append(password);
		transact(m);
	}

	public boolean isSGv3Installation() throws Exception
	{
		return transact(new Message(PC.MINI_SESSION_IS_V3_INSTALLATION)).getAsBoolean(0);
	}

	public void doSGv4Install() throws Exception
	{
		transact(new Message(PC.MINI_SESSION_INSTALL_V4));
	}

	public void doSGv4Uninstall() throws Exception
	{
		transact(new Message(PC.MINI_SESSION_UNINSTALL_V4));
	}

	public SimpleGatewayConfig fetchSgConfig() throws Exception
	{
		Message m = transact(new Message(PC.FETCH_SG_CONFIG));
		return new SimpleGatewayConfig(m.getNextByteArray());
	}

	public void storeSgConfig(SimpleGatewayConfig config) throws Exception
	{
		Message m = new Message(PC.STORE_SG_CONFIG);
		m.append(config.save(true));
		transact(m);
	}

	/** Ends the service's mini session process. */
	public void close() throws Exception
	{
		transact(new Message(PC.CLOSE_MINI_SESSION));
	}
}
