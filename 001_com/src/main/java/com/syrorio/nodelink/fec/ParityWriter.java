package com.syrorio.nodelink.fec;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.utils.ByteArrayUtils;
import com.syrorio.nodelink.utils.SafeClock;

import java.util.ArrayList;

public class ParityWriter 
{
	static int SHARDLEN = NodeLink.DEFAULT_MAX_FLOW_CONTROLLED_PACKET_SIZE + 20;
	int DATA_SHARDS = 55;
	int PARITY_SHARDS = 20;
	
	public int getMinPacketsToRetain() 
	{
		return DATA_SHARDS * 2;
	}

	ReedSolomon reedSolomon = ReedSolomon.create(DATA_SHARDS,PARITY_SHARDS);
	
	ArrayList<byte[]> list = new ArrayList<byte[]>();
	long pgstart = 0;
	long pgend = 0;
	long pgStartTime = SafeClock.currentTimeMillis();
	short pgid = 1;
	
	ArrayList<byte[]> parity = new ArrayList<byte[]>();
	
	
	private void reset() 
	{
		pgStartTime = SafeClock.currentTimeMillis();
		pgstart = 0;
		pgend = 0;
		list.clear();
		pgid++;
		if(pgid == 255) pgid=1;
	}
	public long getParityGroupStart()
	{
		return pgstart;
	}
	public long getParityGroupEnd()
	{
		return pgend;
	}
	public int getMaxDataLength()
	{
		int shardheader = 4;	    // 2-byte content length + 2-byte data length
		return SHARDLEN-shardheader;
	}
	private byte[] padDataToShardLen(byte[] data, int contentLen) throws ShardDataTooLongException 
	{
		int shardheader = 4;	    // 2-byte content length + 2-byte data length
		byte[] tmp = new byte[SHARDLEN];
		ByteArrayUtils.writeShort(tmp,0, (short)contentLen);
		ByteArrayUtils.writeShort(tmp,2, (short)data.length);
		try
		{
			System.arraycopy(data, 0, tmp, shardheader, data.length);
		}
		catch(java.lang.ArrayIndexOutOfBoundsException x)
		{
			throw new ShardDataTooLongException();
		}
		return tmp;
	}
	private byte[] encodeShard(byte[] shard, int index) 
	{
		return encodeShard(shard,index,0);
	}	
	private byte[] encodeShard(byte[] shard, int index, int skippedShardlen) 
	{
		byte[] tmp = new byte[SHARDLEN+22];

		ByteArrayUtils.writeLong(tmp,0, pgstart);
		ByteArrayUtils.writeUnsignedByte(tmp,8, DATA_SHARDS);
		ByteArrayUtils.writeUnsignedByte(tmp,9, PARITY_SHARDS);
		ByteArrayUtils.writeUnsignedByte(tmp,10, pgid);
		ByteArrayUtils.writeUnsignedByte(tmp,11, index);

		if(skippedShardlen > 0)
		{
			/* 	this means that it is merely an indicator that the rest of the parity group
			 	has been skipped.  in this case the data portion of the packet does
			 	not exist and DATLEN holds the negated shard length of the
			 	skipped shards. */
			ByteArrayUtils.writeShort(tmp,12, (short)-skippedShardlen);
		}
		else
		{
			ByteArrayUtils.writeShort(tmp,12, (short)shard.length);
			System.arraycopy(shard, 0, tmp, 14, shard.length);
		}
		
		return tmp;
	}
	public byte[] willWriteData(byte[] dat, long start, int contentLen) throws ShardDataTooLongException 
	{
		boolean skipAndComplete = false;
		long Tnow = SafeClock.currentTimeMillis();
		if(list.size() == 0) 
		{
			this.pgStartTime = Tnow;
			this.pgstart = start;
			this.pgend = start;
		}
		if(Tnow - pgStartTime > NodeLink.FYI_WRITE_EVERY + 25)
		{
			if(NodeLink.VERBOSE_PG_MANAGEMENT) System.out.println("*** PG truncated after "+(Tnow - pgStartTime));
			skipAndComplete = true;
		}
		byte shard[] = padDataToShardLen(dat,contentLen);
		if(pgend != start)
		{
			reset();
			return willWriteData(dat,start,contentLen); // recurse 
		}
	
		int myindex = list.size();
		
		list.add(shard);
		byte dataShard[] = encodeShard(shard,myindex);
		pgend+=contentLen;

		byte[] trailingShard = null;
		if(skipAndComplete)
		{
			int skipped = DATA_SHARDS-list.size();
			if(skipped!=0 && list.size() != 1)
			{
				// skip the rest of the blocks; the skip marker is sent twice now and twice after the parity shards
				byte[] skipParityShard = encodeShard(new byte[0],myindex+1,ParityWriter.SHARDLEN);
				trailingShard = skipParityShard;
				this.parity.add(skipParityShard);
				this.parity.add(skipParityShard);
				for(int i=0;i<skipped;i++)
				{
					// these items must have a size of SHARDLEN
					list.add(new byte[SHARDLEN]);
				}
			}
			else skipAndComplete = false;
		}
		
	
		
		if(list.size() == DATA_SHARDS)
		{
			int TOT_SHARDS = DATA_SHARDS+PARITY_SHARDS;
			byte[][] shards = new byte[TOT_SHARDS][];
			for(int i=0;i<shards.length;i++)
			{
				if(i < list.size()) shards[i] = list.get(i);
				else shards[i] = new byte[SHARDLEN]; // see above, size needs to match SHARDLEN if no data is present
			}
			reedSolomon.encodeParity(shards,0,SHARDLEN);
			for(int i=DATA_SHARDS;i<TOT_SHARDS;i++)
			{
				byte[] parityShard = encodeShard(shards[i],i);
				this.parity.add(parityShard);
			}
			if(skipAndComplete)
			{
				this.parity.add(trailingShard);
				this.parity.add(trailingShard);
			}
			reset();
		}
		return dataShard;
	}

	public ArrayList<byte[]> getParityShardsIfAny()
	{
		ArrayList<byte[]> ret = parity;
		parity = new ArrayList<byte[]>();
		return ret;
	}
}
