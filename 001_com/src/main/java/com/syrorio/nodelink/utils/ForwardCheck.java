package com.syrorio.nodelink.utils;

import java.util.ArrayList;

import com.syrorio.nodelink.Node;

/**
 * The packet forwards set up for one patched connection (a Node and its forwarding id each), so that they can be
 * cancelled together and their end awaited: they are finished once none is valid (cancelled, or unused too long).
 */
public class ForwardCheck {

	private final ArrayList<Node> nodes = new ArrayList<Node>();
	private final ArrayList<Integer> fwdIDs = new ArrayList<Integer>();

	public synchronized void add(Node node, int fwdID) {
		nodes.add(node);
		fwdIDs.add(fwdID);
	}

	public synchronized boolean isFinished() {
		for (int i = 0; i < nodes.size(); i++) if (nodes.get(i).isFwdValid(fwdIDs.get(i))) return false;
		return true;
	}

	public synchronized void forciblyTerminate() {
		for (int i = 0; i < nodes.size(); i++) nodes.get(i).cancelForwarding(fwdIDs.get(i));
		nodes.clear();
		fwdIDs.clear();
	}
}
