/*
 * Counts round-trip times into 30 bands that widen geometrically, and renders the counts as
 * aligned text. A static block fixes the upper limit of each band. Each instance keeps one counter
 * per band and ignores samples taken within IGNORE_FIRST_MS of its creation, as read from
 * SafeClock.
 */
package com.syrorio.nodelink.utils;

import java.text.DecimalFormat;

public class RTTBuckets {

	public static long IGNORE_FIRST_MS = 20000; //time to run before measuring..
	public static int[] rttLimits = new int[30];
	static {
		// Each limit is the truncated value of a double that grows by 1.3 per step: 20, 26, 33,
		// 43, 57, and so on, reaching about 1023 at index 15. The last slot is forced to
		// Integer.MAX_VALUE, so every sample lands in some band.
		double L=20;
		for (int i=0; i<rttLimits.length; i++) {
			rttLimits[i] = (int) L;
			L *= 1.3;
		}
		rttLimits[rttLimits.length-1] = Integer.MAX_VALUE;
	}

	public long[] rtts = new long[rttLimits.length];

	long setupAt = SafeClock.currentTimeMillis(); //RTTs measured while starting up are ignored

	public RTTBuckets cloneSelf() {
		RTTBuckets buckets = new RTTBuckets();
		// The copy gets its own fresh setupAt, so its warm-up window starts again from now.
		buckets.rtts = rtts.clone();
		return buckets;
	}

	public void clear() {
		for (int i=0; i<rtts.length; i++) rtts[i] =0;
	}


	/**
	 * @param prefix label
	 * @param header include the band limits line
	 * @param data include the percentage per band line
	 */
	public String getRttLines(String prefix, boolean header, boolean data) {
		StringBuffer sb = new StringBuffer();
		if (header) {
			sb.append(prefix + " Bands:");
			DecimalFormat dfMs = new DecimalFormat("000");
			DecimalFormat df = new DecimalFormat("#.0");
			for (int i=0; i<rttLimits.length; i++) {
				int num = rttLimits[i];
				if (i == rttLimits.length-1) {
					sb.append(">>>");
				}
				else if (num < 1000) {
					sb.append(dfMs.format(num)+"|");
				}
				else if (num < 10000) {
					sb.append(df.format(num/1000.0) + "|");
				}
				else {
					sb.append((num/1000) + "s|");
				}
			}
			sb.append("\n");
		}
		if (data) {
			double total = 0;
			for (int i=0; i<rtts.length; i++) total += rtts[i];
			double frac = 100.0 / total;
			DecimalFormat df = new DecimalFormat("0");
			sb.append(prefix + " RTTs :");
			if (!Double.isNaN(frac) && !Double.isInfinite(frac)) { //only if there are some ..

				for (int i=0; i<rtts.length; i++) {
					double pc = frac * rtts[i];
					if (pc == 0) {
						sb.append("    ");
					}
					else {
						// Capping at 99 keeps each number to two digits. A one-digit value gets a
						// leading space and an empty band gets four spaces, so every cell is four
						// characters wide; for example, 3 of 4 samples gives "75% ".
						String str = df.format(Math.min(99, pc));
						if (str.length() == 1) {
							sb.append( " " + str + "% ");
						}
						else {
							sb.append(str + "% ");
						}
					}
				}
			}
			sb.append("\n");
		}
		return sb.toString();
	}

	public void rttMeasured(long rtt) {
		if (SafeClock.currentTimeMillis() < setupAt +IGNORE_FIRST_MS) return; //don't measure while coming up
		for (int i=0; i<rttLimits.length; i++) {
			// Limits are inclusive upper bounds, so 20 counts in band 0 and 21 in band 1.
			if (rtt <= rttLimits[i]) {
				rtts[i]++;
				break;
			}
		}
	}


	//******************************************************************************************************

	public static void main(String[] args) throws Exception {
		for (int i=0; i<rttLimits.length; i++) {
			System.out.println(rttLimits[i]);
		}
		RTTBuckets stats = new RTTBuckets();
		for (int i=0; i<1000; i++) {
			stats.rttMeasured(1400L);
		}
		System.out.println(stats.getRttLines("Network", true, true));
	}
}
