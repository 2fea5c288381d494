package com.syrorio.nodelink;

/**
 * Does nothing when link status changes.
 *
 */
public class NodeLinkStatusAdapter implements NodeLinkStatusListener
{
	/**
	 * All callbacks are empty, so subclasses override only the ones they need.
	 */
	public void linkDown(NodeLink link, Throwable x)
	{

	}

	public void linkOK(NodeLink link)
	{

	}

	public void linkDead(NodeLink link, String reason)
	{

	}
}
