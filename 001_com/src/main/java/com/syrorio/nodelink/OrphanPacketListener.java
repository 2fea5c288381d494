package com.syrorio.nodelink;

/**
 * Gets the packets that arrive for a conversation nobody has open (for example the first packet of a new link),
 * and says how often at most it wants to be asked.
 */
public interface OrphanPacketListener {

	void processOrphanPacket(byte[] data, int conversation, Node from, Node receivedBy);

	long getMaxRegularityInMs();
}
