package com.syrorio.sdesktop.server.controller;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * One screen grab as the viewer asked for it: the area, the encoding settings from its request,
 * and what follows from them for the pixel coding of each chunk.
 */
public class GrabSpec
{
	/** Colour levels per channel used for low quality grabs (while dragging). */
	private static final int LOW_QUALITY_LEVELS = 8;

	public int x;
	public int y;
	public int w;
	public int h;
	public int enc;
	public int fil;
	public int comp;
	public int coldepth;
	public long suggested_delay;
	public long t_created = System.currentTimeMillis();
	public Point lastKnownMousePos;
	public boolean useHardwareAcceleratedScreenGrabs;
	public boolean lowQuality;

	/** Unchanged pixels are sent as 0 (black), so no real pixel may be coded as 0. */
	public boolean blackIsEmpty = true;
	/** Encoding 5 is greyscale (one byte a pixel); the others send three bytes a pixel. */
	public boolean colour;
	/** Compression 105 asks for the smallest data (a higher gzip level). */
	public boolean minimiseBandwidth;
	public ByteModder byteModder;

	public GrabSpec(int x, int y, int w, int h, int enc, int fil, int comp, int coldepth, long suggested_delay, Point lastKnownMousePos, boolean useHardwareAcceleratedScreenGrabs, boolean lowQuality) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.enc = enc;
		this.fil = fil;
		this.comp = comp;
		this.coldepth = coldepth;
		this.suggested_delay = suggested_delay;
		this.lastKnownMousePos = lastKnownMousePos;
		this.useHardwareAcceleratedScreenGrabs = useHardwareAcceleratedScreenGrabs;
		this.lowQuality = lowQuality;
		this.colour = enc != 5;
		this.minimiseBandwidth = comp == 105;
		int levels = (coldepth < 2 || coldepth > 255) ? 256 : coldepth;
		if (lowQuality) levels = Math.min(levels, LOW_QUALITY_LEVELS);
		this.byteModder = ByteModder.forLevels(levels);
	}

	public Rectangle getGrabRect() {
		return new Rectangle(x, y, w, h);
	}

	/**
	 * Maps a colour channel to the value sent for it at a colour depth (levels per channel). The
	 * table is indexed by the channel with its top bit flipped, (channel ^ 0x80), and never gives
	 * 0, which stands for "unchanged".
	 */
	public static class ByteModder
	{
		private static final ByteModder[] CACHE = new ByteModder[257];

		public final byte[] ref = new byte[256];

		private ByteModder(int levels) {
			for (int c = 0; c < 256; c++) {
				int v = c;
				if (levels < 255) {
					int bucket = c * levels / 256;
					v = (bucket * 255 + (levels - 1) / 2) / (levels - 1);
				}
				ref[c ^ 0x80] = (byte) Math.max(1, v);
			}
		}

		public static synchronized ByteModder forLevels(int levels) {
			if (CACHE[levels] == null) CACHE[levels] = new ByteModder(levels);
			return CACHE[levels];
		}
	}
}
