package com.syrorio.nodelink;

/**
 * A received packet that carried named out-of-band data, queued in place of the plain packet.
 */
public class OutOfBandData {

	/** True when the packet's main data is only a carrier and is not handed on. */
	public boolean ignoreMain;
	public byte[] maindata;
	public String[] names;
	public byte[][] datas;
}
