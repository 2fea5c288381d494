package com.syrorio.shelp.util;

import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;

/**
 * The old way of asking for UDP forwarding rules, over a session's NodeLink to the server. The
 * server now takes these requests only as web transactions (WebTransactor.getNLForwardingAPI, the
 * default through Switches.SH_1582_useWebTransactorInsteadOfNodeTransactor), so a rule cannot be
 * had this way: creating one fails, and the UDP attempts that need it give up; cancelling has
 * nothing to cancel.
 */
public class ObsoleteShServerNodeTransactor implements SHelpUdpNlNatHPFwdInterface {

	private final Node assocNode;
	private final NodeLink link;

	public ObsoleteShServerNodeTransactor(Node assocNode, NodeLink link) {
		this.assocNode = assocNode;
		this.link = link;
	}

	public int createForwardingRule() throws Exception {
		throw new Exception("Forwarding rules are not served over " + link + " (node " + assocNode + "); use the web transactor");
	}

	public void cancelForwardingRule(int fwdID) {
	}
}
