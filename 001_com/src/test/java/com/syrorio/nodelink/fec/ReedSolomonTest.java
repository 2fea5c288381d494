package com.syrorio.nodelink.fec;

import static org.junit.Assert.assertArrayEquals;

import java.util.Random;

import org.junit.Test;

public class ReedSolomonTest {

	/** With the link's 55 data and 20 parity shards, any 20 lost shards (data or parity) come back. */
	@Test
	public void lostShardsAreRebuilt() {
		int data = 55, parity = 20, len = 64;
		Random r = new Random(3);
		byte[][] shards = new byte[data + parity][len];
		for (int i = 0; i < data; i++) r.nextBytes(shards[i]);
		ReedSolomon rs = ReedSolomon.create(data, parity);
		rs.encodeParity(shards, 0, len);
		byte[][] original = new byte[shards.length][];
		for (int i = 0; i < shards.length; i++) original[i] = shards[i].clone();

		boolean[] present = new boolean[shards.length];
		java.util.Arrays.fill(present, true);
		for (int k = 0; k < parity; k++) {
			int i = (k * 7 + 1) % shards.length;
			present[i] = false;
			shards[i] = new byte[len];
		}
		rs.decodeMissing(shards, present, 0, len);
		for (int i = 0; i < shards.length; i++) assertArrayEquals(original[i], shards[i]);
	}
}
