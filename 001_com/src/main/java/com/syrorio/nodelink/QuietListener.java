/*
 * Watches registered nodes for silence and notifies their link listeners through the node.
 * registerNodeLink attaches the listener and adds the node to the inherited weak-reference list,
 * which passes each node to process; there a gap over 9 s reports link-down once, and traffic
 * resuming reports link-OK.
 */
package com.syrorio.nodelink;

import com.syrorio.nodelink.utils.IterableWeakReferenceListThread;

public class QuietListener extends IterableWeakReferenceListThread<Node>
{
	/**
	 * Silence above this many milliseconds counts as link-down.
	 */
	private static final int UDP_TIMEOUT = 9000;
	/**
	 * A gap from 9000 to 15000 ms sets the UDP-only flag, so 12000 ms passes true and 20000 ms
	 * passes false.
	 */
	private static final int TCP_UDP_TIMEOUT = 15000;

	private static Object LOCK = new Object();
	
	private static QuietListener INSTANCE;

	/**
	 * Lazily creates the single instance under LOCK.
	 */
	public static QuietListener get()
	{
		synchronized (LOCK)
		{
			if (INSTANCE == null) INSTANCE = new QuietListener();
		}
		
		return INSTANCE;
	}
	
	private QuietListener()
	{
		super("QuietListener",500,120000);	
	}

    public void registerNodeLink(NodeLink nodelink, Node node)
    {
    	node.addNodeLinkListener(nodelink);
    	addToList(node);
    }
  
    public void deregisterNodeLink(NodeLink nodelink, Node node)
    {
    	node.removeNodeLinkListener(nodelink);
    	removeFromList(node);
    }
   
    @Override
    protected void process(Node node)
    {
    	// Notify listeners when a node goes quiet and again when it recovers.
    	
    	long timeSinceLastPacket = node.getTimeSinceLastPacket();
    	
		if (timeSinceLastPacket > UDP_TIMEOUT)
		{
			boolean notifyUdpOnly = timeSinceLastPacket < TCP_UDP_TIMEOUT;
			
			// Only notifies when the node reports no earlier link-down notice.
			if (!node.didNotifyLinkDown())
			{
				node.notifyNodeLinkListenerLinkDown(new Exception("No packets through for some time"), notifyUdpOnly);
			}
		}
		else
		{
			// A link-OK notice is only sent after a link-down notice.
			if (node.didNotifyLinkDown())
			{
				node.notifyNodeLinkListenerLinkOK();
			}
		}
    }
}
