package com.syrorio.shelp.proxy;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * The open session links to each remote access machine. A link leaves the registry when it is
 * removed or dies.
 */
public class NodelinkRegistry
{
	private final HashMap<String, LinkedList<NodeLink>> links = new HashMap<String, LinkedList<NodeLink>>();

	/**
	 * @param machines the registry of the machines the links lead to
	 */
	public NodelinkRegistry(MachineRegistry machines)
	{
	}

	public void addNodelink(final String machineID, NodeLink link)
	{
		synchronized (links)
		{
			LinkedList<NodeLink> list = links.get(machineID);
			if (list == null) links.put(machineID, list = new LinkedList<NodeLink>());
			if (!list.contains(link)) list.add(link);
		}
		link.addLinkStatusListener(new NodeLinkStatusListener() {
			public void linkOK(NodeLink l) {}
			public void linkDown(NodeLink l, Throwable reason) {}
			public void linkDead(NodeLink l, String reason)
			{
				removeNodelink(machineID, l);
			}
		});
	}

	public void removeNodelink(String machineID, NodeLink link)
	{
		synchronized (links)
		{
			LinkedList<NodeLink> list = links.get(machineID);
			if (list == null) return;
			list.remove(link);
			if (list.isEmpty()) links.remove(machineID);
		}
	}

	/** A copy of the machine's open links, or null when it has none. */
	public LinkedList<NodeLink> getNodelinksForMachine(String machineID)
	{
		synchronized (links)
		{
			LinkedList<NodeLink> list = links.get(machineID);
			return list == null ? null : new LinkedList<NodeLink>(list);
		}
	}
}
