package com.syrorio.utils.entropy;

/** A source of seed bytes. */
public interface EntropyGatherer {
	public byte[] getBytes(int n);
}
