/*
 * Counts measured sizes into 30 buckets whose upper limits start at 1500 bytes and grow by a
 * factor of 1.35, then renders the counts as text. The static block fills the shared byteLimits
 * table once. Each instance keeps its own counts in bytes and ignores measurements made during its
 * first IGNORE_FIRST_MS. getRttLines prints the limits as a header row and each bucket's share of
 * all counts as a percentage row.
 */
package com.syrorio.nodelink.utils;

import java.text.DecimalFormat;

public class BandwidthBuckets {
	
	/**
	 * Warm-up period in milliseconds, shared by every instance; main sets it to 0 so that its
	 * sample is counted from the start.
	 */
	public static long IGNORE_FIRST_MS = 20000L; 
	
	public static int[] byteLimits = new int[30];
	
	/**
	 * Copies only the counts; the copy gets a fresh setupAt, so its own warm-up period starts at
	 * cloning time.
	 */
	public BandwidthBuckets cloneSelf(){
		BandwidthBuckets xx = new BandwidthBuckets();
		xx.bytes = bytes.clone();
		return xx;
	}
	
	static{
		double x = 1500;
		for(int k=0;k<byteLimits.length;k++){
			// Truncated on storage while x keeps its fraction, so the limits start 1500, 2025,
			// 2733 (from 2733.75), 3690.
			byteLimits[k] = (int)x;
			x = x * 1.35D;
		}		
		// The last limit is replaced so that any size up to Integer.MAX_VALUE lands in some
		// bucket; a larger long size matches none and is not counted.
		byteLimits[byteLimits.length-1] = Integer.MAX_VALUE;
	}
	
	public long[] bytes = new long[byteLimits.length];
	long setupAt;
	
	public BandwidthBuckets(){
		setupAt = SafeClock.currentTimeMillis();
	}
	
	public void clear(){
		for(int k=0;k<bytes.length;k++){
			bytes[k] = 0;
		}
	}
	
	public String getRttLines(String linePrefix, boolean showHeader, boolean showKB){
		StringBuffer sb = new StringBuffer();
		if(showHeader){
			sb.append(linePrefix+" Bands:");
			DecimalFormat dfKB = new DecimalFormat("000");
			DecimalFormat dfKBF = new DecimalFormat("#.0");
			for(int k=0;k<byteLimits.length;k++){
				// Limits are shown in KB. For example, 1500/1024 = 1.46 prints as "1.5|". Values
				// up to 999 KB print as whole KB, with a K added when under three digits, and
				// larger values print scaled down by 1000.
				double x = byteLimits[k];
				x = x / 1024D;
				if(k == byteLimits.length-1){sb.append(">>>");}
				else if(x < 10){sb.append(dfKBF.format(x)+"|");}
				else if(x > 99999){
					String t = (int)(x / 1000D)+"|"; sb.append(t);
				}
				else if(x > 999){
					if(x < 9999){
						String t = dfKBF.format(x/1000D)+"|";
						while(t.length() < 4){t = " "+t;}
						sb.append(t);
					}else{
						String t = (int)(x / 1000D)+"M|";
						while(t.length() < 4){t = " "+t;}
						sb.append(t);
					}
				}else{
					String t = ""+(int)x;
					if(t.length() < 3)
						t += "K";
					while(t.length() < 3){t = " "+t;}
					sb.append(t+"|");
				}
			}
			sb.append("\n");
		}
		if(showKB){
			double total = 0.0D;
			for(int k=0;k<bytes.length;k++){
				total += (double)bytes[k];
			}
			// A total of zero gives an infinite factor, so the row is left empty after its label.
			double normFactor = 100D / total;
			
			DecimalFormat dfKB = new DecimalFormat("0");
			
			sb.append(linePrefix+" KBs  :");
			
			if(Double.isNaN(normFactor) || Double.isInfinite(normFactor)){}else
			for(int k=0;k<bytes.length;k++){
				double norm = (double)bytes[k] * normFactor;
				if(norm == 0){sb.append("    ");}
				else{
					// Capped at 99 so each cell stays two digits wide; main's six sizes, counted
					// 1000 times each, give about 17% in each of six buckets.
					String t = dfKB.format(Math.min(99,norm));
					if(t.length() == 1){sb.append(" "+t+"% ");}
					else{sb.append(t+"% ");}
				}
			}
			sb.append("\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * Picks the first bucket whose limit is at least the size; for example, 2500 goes to index 2,
	 * whose limit is 2733.
	 */
	public void bytesMeasured(long byteSize){
		if(SafeClock.currentTimeMillis() < setupAt + IGNORE_FIRST_MS)
			return;
		for(int k=0;k<byteLimits.length;k++){
			if(byteSize <= byteLimits[k]){
				bytes[k]++;
				break;
			}
		}
	}
	
	public static void main(String args[]) throws Exception{
		IGNORE_FIRST_MS = 0;
		
		for(int k=0;k<byteLimits.length;k++){
			System.out.println(byteLimits[k]);
		}
		BandwidthBuckets stats = new BandwidthBuckets();
		for(int k=0;k<1000;k++){
			stats.bytesMeasured(1400);
			stats.bytesMeasured(2800);
			stats.bytesMeasured(2500);

			stats.bytesMeasured(45000);
			stats.bytesMeasured(450000);
			stats.bytesMeasured(900000);
		}
		System.out.println(stats.getRttLines("Network", true, true));
	}
}
