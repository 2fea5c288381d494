package com.syrorio.nodelink;

/**
 * Gets each NodeLink that a NodeLinkFactoryServer accepts.
 */
public interface NodeLinkFactoryHandler {

	void nodeLinkConnected(NodeLink link);
}
