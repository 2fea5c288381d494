package com.syrorio.sdesktop.interfaces;

import com.syrorio.sdesktop.server.controller.SDesktopServerController.ServerOptions;
import com.syrorio.utils.Pair;

import java.util.ArrayList;

/**
 * What the shared side's controller reports to its window.
 */
public interface ServerUserInterface
{
	public void printToLog(String s);

	public void printToConnectionLog(ServerConnection connection, long time, String s);

	public void setWaiting();

	public void setFinished();

	public void setCurrentConnections(ArrayList connections);

	public void setTechnicianConnectedStatus(boolean connected, String user, String host, long connectionTime);

	public void setServerOptions(ServerOptions options);

	public void setLivePortRange(boolean live, Pair range);

	public void clearLivePorts();

	public void setUserList(String[] users);

	public void receiveMessage(String message, String user, String host);
}
