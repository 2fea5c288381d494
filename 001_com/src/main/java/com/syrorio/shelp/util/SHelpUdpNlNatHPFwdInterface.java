package com.syrorio.shelp.util;

/**
 * Asks the server for a UDP forwarding rule (an id under which it relays UDP NodeLink packets
 * between the two ends of a session), and cancels it.
 */
public interface SHelpUdpNlNatHPFwdInterface {

	int createForwardingRule() throws Exception;

	void cancelForwardingRule(int fwdID) throws Exception;
}
