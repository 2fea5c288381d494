package com.syrorio.nodelink;

/**
 * Receives the named out-of-band data that arrives with a conversation's packets.
 */
public interface NodeOutOfBandListener {

	void outOfBandData(String key, byte[] data);
}
