package com.syrorio.sdesktop.interfaces;

import java.awt.image.BufferedImage;

/**
 * One technician's connection to the shared side.
 */
public interface ServerConnection
{
	public BufferedImage getWhiteboard();

	public void setWhiteboard(BufferedImage whiteboard);

	public String getUser();

	public String getHost();

	/** @return when the connection was made, in ms */
	public long getConnectionTime();

	public boolean isAlive();

	public void cleanUp();
}
