package com.syrorio.nodelink;

/**
 * Told when a NodeLink's transport works, goes down (it may come back within the reconnect timeout) or the link
 * is dead for good.
 */
public interface NodeLinkStatusListener {

	void linkOK(NodeLink link);

	void linkDown(NodeLink link, Throwable reason);

	void linkDead(NodeLink link, String reason);
}
