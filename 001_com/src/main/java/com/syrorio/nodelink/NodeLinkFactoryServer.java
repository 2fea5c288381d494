/*
 * Starts 25 max-priority accepter threads. Each one builds NodeLinks for the local Node in a loop
 * and hands every link to the handler on a new thread of its own. stop sets a volatile flag and
 * interrupts the accepters, and each loop ends the next time it checks the flag.
 */
package com.syrorio.nodelink;

import java.util.ArrayList;

public class NodeLinkFactoryServer {
	
	/**
	 * The two-argument constructor uses this copy of NodeLink's reconnect timeout.
	 */
	public static final int DEFAULT_TIMEOUT = NodeLink.DEFAULT_RECONNECT_TIMEOUT;
	
	public NodeLinkFactoryServer(Node me, NodeLinkFactoryHandler handler) throws Exception {
		this(me,handler,DEFAULT_TIMEOUT);
	}
	
	Node me;
	ArrayList accepters = new ArrayList();
	volatile boolean stop = false;
	int timeout;
	NodeLinkFactoryHandler handler;
	
	public NodeLinkFactoryServer(Node me, NodeLinkFactoryHandler handler, int timeout) throws Exception {
		this.me=me;
		this.timeout = timeout;
		this.handler=handler;
		for (int i=0;i<25;i++) {
			Accepter ac = new Accepter();
			ac.start();
			accepters.add(ac);
		}
	}
	
	class Accepter extends Thread {
		public Accepter() {
			setName("NodeLinkFactoryServer$Accepter");
			setPriority(Thread.MAX_PRIORITY);
		}
		
		public void run() {
			InfiniteLoop il = new InfiniteLoop();
			while (!stop) {
				il.LOOP();
				try {
					// Each NodeLink gets an infinite timeout and this server's timeout. Any
					// Throwable is discarded, so one failed link does not end the accepter.
					NodeLink nl = new NodeLink(me,NodeLink.INFINITE_TIMEOUT,timeout);
					new NodeLinkHandler(nl).start();
				} catch (Throwable e) {
					//ignore
				}
			}
		}
	}

	class NodeLinkHandler extends Thread {
		NodeLink nl;
		public NodeLinkHandler(NodeLink nl) {
			setName("NodeLinkFactoryServer$NodeLinkHandler");
			this.nl=nl;
		}
		
		public void run() {
			handler.nodeLinkConnected(nl);
		}
	}
	
	public void stop() {
		stop = true;
		for (int i=0;i<accepters.size();i++) {
			Accepter ac = (Accepter)accepters.get(i);
			ac.interrupt();
		}
	}
}
