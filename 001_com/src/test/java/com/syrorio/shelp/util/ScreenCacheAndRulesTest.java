package com.syrorio.shelp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.syrorio.utils.NonNativeLogicalArray;

import org.junit.Test;


public class ScreenCacheAndRulesTest {

	private static NonNativeLogicalArray chunk(int seed) {
		int[] px = new int[4 * 3];
		for (int i = 0; i < px.length; i++) px[i] = seed * 1000003 + i * 0x01020304;
		return new NonNativeLogicalArray(4, 3, px, 4, 0);
	}

	@Test
	public void technicianCacheGivesBackTheCachedChunkUnderItsHash() {
		NonNativeLogicalArray sent = chunk(7);
		long hash = new FnvHash2D().hashCached(sent);
		assertEquals(hash, new FnvHash2D().hashCached(chunk(7)));
		assertNotEquals(hash, new FnvHash2D().hashCached(chunk(8)));

		ProcessCache tech = ProcessCache.forkProcessCacheTechnicianSide();
		tech.addToCache(hash, sent);
		NonNativeLogicalArray shown = new NonNativeLogicalArray(4, 3, new int[12], 4, 0);
		tech.readFromCache(Long.valueOf(hash), shown);
		for (int y = 0; y < 3; y++)
			for (int x = 0; x < 4; x++) assertEquals(0xff000000 | sent.getXY(x, y), shown.getXY(x, y));
		try {
			tech.readFromCache(Long.valueOf(hash + 1), shown);
			throw new AssertionError("a chunk not in the cache must not load");
		} catch (NullPointerException expected) {
		}
	}

	@Test
	public void addressRulesMatchWildcardsOrRegularExpressions() {
		PatternWrapper net = new PatternWrapper("192.168.1.*", false);
		assertTrue(net.getPattern().matcher("192.168.1.20").matches());
		assertFalse(net.getPattern().matcher("192.168.10.20").matches());
		assertFalse(net.getPattern().matcher("192x168.1.20").matches());
		assertEquals("192.168.1.*", net.toString());
		assertTrue(new PatternWrapper("10\\.0\\.0\\.[0-9]+", true).getPattern().matcher("10.0.0.42").matches());
	}

	@Test
	public void windowsOnlyHelpersAnswerEmptyOffWindows() {
		assertEquals("", WEnv.getEnv("PATH"));
		assertEquals("", WReg.get("HKCU\\Control Panel\\Desktop", "Wallpaper", "REG_SZ"));
	}
}
