package com.syrorio.nodelink.fec;

/** Data too long to fit one parity-group shard. */
public class ShardDataTooLongException extends Exception {

	public ShardDataTooLongException() {
		super("Data too long for a shard");
	}
}
