/*
 * Holds a snapshot of a link's session counters and RTT histogram, and copies it field by field in
 * cloneSelf. toBytes and fromBytes use one fixed binary order: session start, died count, type,
 * current time, sent, received, bucket count, each bucket, then the maximum read rate. Both return
 * null on any exception, so the layout of one must stay in step with the other.
 */
package com.syrorio.nodelink;

import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.nodelink.utils.RTTBuckets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Various details from the NodeLink instance
 *
 */

public class NodeLinkStats
{
	public long sessionStarted;
	public long diedTimes;
	
	/**
	 * -1 until set.
	 */
	public int type = -1;

	public long currentTime = -1;
	
	public long sent = 0;
	public long received = 0;

	public double maxReadRateKB;
	
	public RTTBuckets buckets = new RTTBuckets();
	
	public NodeLinkStats cloneSelf()
	{
		NodeLinkStats t = new NodeLinkStats();
		t.buckets = buckets.cloneSelf();
		
		t.sessionStarted = sessionStarted;
		t.diedTimes = diedTimes;

		t.type = type;

		t.currentTime = currentTime;
		
		t.sent = sent;
		t.received = received;

		t.maxReadRateKB = maxReadRateKB;
		
		return t;
	}
	
	public void rttMeasured(long rtt)
	{
		buckets.rttMeasured(rtt);
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append("NL Stats:");
		sb.append("\n- type: "+type);
		sb.append("\n- started: "+sessionStarted);
		// Uses whatever currentTime was last set to; with defaults it is -1 minus sessionStarted.
		sb.append("\n- duration: "+(currentTime - sessionStarted));
		sb.append("\n- sent: "+sent);
		sb.append("\n- received: "+received);
		
		return sb.toString();
	}
	
	public byte[] toBytes()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		try
		{
			DataUtils.writeLong(out, sessionStarted);
			DataUtils.writeLong(out, diedTimes);
			
			DataUtils.writeInt(out, type);

			DataUtils.writeLong(out, currentTime);
			
			DataUtils.writeLong(out, sent);
			DataUtils.writeLong(out, received);
			
			// The bucket length comes first so fromBytes can size its array.
			DataUtils.writeInt(out, buckets.rtts.length);
			for (int i=0;i<buckets.rtts.length;i++)
			{
				// Each bucket is narrowed from long to int for the wire.
				DataUtils.writeInt(out, (int) buckets.rtts[i]);
			}

			DataUtils.writeDouble(out, maxReadRateKB);
		}
		catch (Exception x)
		{
			// Returns null rather than a partial array.
			return null;
		}

		return out.toByteArray();
	}
	
	
	/**
	 * Returns null on short or malformed input. The bucket count sizes the array only if the
	 * stream holds at least that many bytes.
	 */
	public static NodeLinkStats fromBytes(byte[] dat)
	{
		ByteArrayInputStream bin = new ByteArrayInputStream(dat);
		
		NodeLinkStats stats = new NodeLinkStats();
		
		try
		{
			stats.sessionStarted = DataUtils.readLong(bin);
			stats.diedTimes = DataUtils.readLong(bin);
			
			stats.type = DataUtils.readInt(bin);
	
			stats.currentTime = DataUtils.readLong(bin);
			
			stats.sent = DataUtils.readLong(bin);
			stats.received = DataUtils.readLong(bin);
			
			int count = DataUtils.readInt(bin);
			// A negative count passes this check but then fails the array allocation, which is
			// caught and gives null.
			if (count > bin.available())
				return null;
			stats.buckets.rtts = new long[count];
			for (int i=0;i<stats.buckets.rtts.length;i++)
			{
				stats.buckets.rtts[i] = DataUtils.readInt(bin);
			}
	
			// Read last because toBytes writes it after the buckets.
			stats.maxReadRateKB = DataUtils.readDouble(bin);
		}
		catch (Exception x)
		{
			return null;
		}
		
		return stats;
	}
}
