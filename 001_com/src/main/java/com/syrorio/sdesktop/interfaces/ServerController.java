package com.syrorio.sdesktop.interfaces;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * The shared side's session controller, as its chat window sees it.
 */
public interface ServerController
{
	public void broadcastMessage(String msg, String username, String hostname);

	public void disconnect(boolean andDie);

	public void notifyThatUserIsTyping(String displayName);

	public int getFirstAccessiblePort();

	public Image[] getWhiteboards();

	public String[] getUsers();

	public BufferedImage getUserWhiteboard(String user);
}
