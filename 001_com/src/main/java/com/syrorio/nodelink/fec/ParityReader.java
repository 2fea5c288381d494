/*
 * Rebuilds lost data packets from a stream of forward-error-correction shards. decodeShard parses
 * each incoming shard's 14-byte header and stores the payload in a ParityGroup, which it finds or
 * creates in a cache keyed by group id. For data shards it also returns the inner packet data.
 * recreate(start) later scans the cached groups that begin at or before start. Each such group
 * rebuilds its missing shards with Reed-Solomon when it has enough shards of equal length, then
 * walks its data shards to find the one beginning at start.
 */
package com.syrorio.nodelink.fec;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.utils.ByteArrayUtils;
import com.syrorio.nodelink.utils.Cache;
import com.syrorio.nodelink.utils.SafeClock;

public class ParityReader 
{
	static int PARITY_CACHE_SIZE = 12;
	
	static boolean VERBOSE_PARITY_GROUPS_INCOMING = false;
	static boolean VERBOSE_PARITY = false;
	static boolean VERBOSE_PARITY_ON_RESTART = false;
	
	private Object getParityGroupKey(int pgid)
	{
		return new Integer(pgid);
	}

	/**
	 * A padded shard holds a 2-byte content length, a 2-byte data length and then the data. Only
	 * the data is returned, or null when the header is short or the data length would run past the
	 * array.
	 */
	private byte[] unpadShardToData(byte[] padded) 
	{ 
		if(padded == null || padded.length < 4) return null;
		ByteArrayUtils.readShort(padded,0);
		int datlen = ByteArrayUtils.readShort(padded,2);
		if(datlen < 0 || datlen > padded.length - 4) return null;
		byte[] tmp = new byte[datlen];
		System.arraycopy(padded, 4, tmp, 0, datlen);
		return tmp;
	}

	/**
	 * The content length is what moves the stream position forward in getPacketAt. A null or
	 * too-short shard gives 0, so it does not move the position.
	 */
	private int getUnpaddedLogicalLen(byte[] padded) 
	{ 
		if(padded == null || padded.length < 2) return 0;
		return ByteArrayUtils.readShort(padded,0);
	}

	/**
	 * The header holds the group start in bytes 0-7, the data count in byte 8, the parity count in
	 * byte 9, the group id in byte 10, the shard index in byte 11 and a signed payload length in
	 * bytes 12-13. The payload starts at byte 14.
	 */
	public byte[] decodeShard(byte[] shard) 
	{
		if(shard == null || shard.length < 14) return null;
		long groupStart = ByteArrayUtils.readLong(shard,0);
		int dataCount = ByteArrayUtils.readUnsignedByte(shard,8);
		int parityCount = ByteArrayUtils.readUnsignedByte(shard,9);
		int pgid = ByteArrayUtils.readUnsignedByte(shard,10);
		int shardIndex = ByteArrayUtils.readUnsignedByte(shard,11);
		int datlen = ByteArrayUtils.readShort(shard,12);
		Object pgkey = getParityGroupKey(pgid);
		
		// The group's start and counts are taken from the first shard that arrives for an id.
		// Later shards with the same id reuse these values whatever their own header says.
		ParityGroup pg = (ParityGroup)paritys.getFromCache(pgkey);
		if(pg == null) 
		{
			pg = new ParityGroup();
			paritys.addToCache(pgkey,pg);
			if(VERBOSE_PARITY_GROUPS_INCOMING) System.out.println("[NL Parity] New parity group "+pgkey+" starting at "+groupStart);
			pg.pgid = pgkey;
			pg.groupStart = groupStart;
			pg.dataCount = dataCount;
			pg.parityCount = parityCount;
			pg.validDataCount = dataCount;
			pg.shards = new byte[dataCount+parityCount][];
		}
		
		if(VERBOSE_PARITY) System.out.println("[ParityReader] DATLEN "+datlen);

		if(shardIndex >= pg.shards.length) return null;

		// A negative length marks a skip. An index equal to dataCount fills nothing and only sets
		// validDataCount to dataCount.
		if(datlen < 0)
		{
			if(shardIndex > pg.dataCount) return null;
			int SHARDLEN = -datlen;
			/* 	this means that it is merely an indicator that the rest of the parity group
			 	has been skipped.  in this case the data portion of the packet does
			 	not exist and -DATLEN is the shard length of the skipped shards.
			*/
			if(VERBOSE_PARITY) System.out.println("[ParityReader] MUST SKIP "+SHARDLEN+" from "+shardIndex+" to "+pg.dataCount);
			// For example, with dataCount 55 and a marker at index 10 carrying -1000, shards 10 to
			// 54 become 1000 zero bytes each. canRecreate then counts them as present with a
			// matching length, and validDataCount 10 keeps getPacketAt to the real packets.
			for(int k=shardIndex;k<pg.dataCount;k++)
			{
				pg.shards[k] = new byte[SHARDLEN];
			}
			pg.validDataCount = shardIndex;
			
			return null;
		}
		if(datlen > shard.length - 14) return null;
		byte[] padded = new byte[datlen];
		// shard payload follows the 14-byte header
		System.arraycopy(shard, 14, padded, 0, datlen);
		pg.shards[shardIndex] = padded;
		// Parity shards are stored only to be used for reconstruction.
		if(shardIndex >= pg.dataCount)
		{
			/* a parity packet */
			return null;
		}

		/* return the inner packet data */
		return unpadShardToData(padded);
	}
	

	Cache paritys = new Cache("NodelinkParityGroups",PARITY_CACHE_SIZE);
	
	public byte[] recreate(long start) 
	{
		return this.recreate(start, false);
	}
	
	public byte[] recreate(long start, boolean verbose)
	{
		boolean allTooOld = true;
		// Because && binds tighter than ||, printState is VERBOSE_PARITY, or verbose together with
		// VERBOSE_PARITY_ON_RESTART.
		boolean printState = VERBOSE_PARITY || verbose && VERBOSE_PARITY_ON_RESTART;
		if(printState) System.out.println("[NL Parity] Request for packet at "+start);
		Object objects[] = paritys.getAllCacheObjects();
		if(printState) System.out.println("[NL Parity] "+objects.length+" total ParityGroups");
		
		for(Object o : objects)
		{
			ParityGroup pg = (ParityGroup)o;
			// A group that begins after start cannot contain the packet at start.
			if(pg.groupStart > start)
			{
				if(printState) System.out.println("[NL Parity] Checking ParityGroup "+pg.pgid+" / "+pg.groupStart+"+ (too new)");
				continue;
			}
			allTooOld = false; // at least one is not too old
			
			if(pg.canRecreate())
			{
				if(printState) System.out.println("[NL Parity] Checking ParityGroup "+pg.pgid+" / "+pg.groupStart+"+ (will search...)");
				if(printState) System.out.println("[NL Parity] ParityGroup "+pg.pgid+" / "+pg.groupStart+" has enough shards, will search...");
	
				byte[] attempt = pg.getPacketAt(start);
				if(attempt != null) 
				{
					if(printState) System.out.println("[NL Parity] ParityGroup "+pg.pgid+" / "+pg.groupStart+"+ was able to recreate packet "+start);
					return attempt;
				}
			}
			else
			{
				if(printState) System.out.println("[NL Parity] Checking ParityGroup "+pg.pgid+" / "+pg.groupStart+"+ (does not have enough shards)");
				if(printState) pg.dumpValidShards();
			}
		}
		
		// allTooOld stays true only when no cached group begins at or before start, which includes
		// an empty cache.
		if(verbose && allTooOld)
		{
			System.out.println("***pg cache too short");
		}

		return null;
	}
	
	class ParityGroup
	{
		long created = SafeClock.currentTimeMillis();
		Object pgid;
		long groupStart;
		int dataCount;
		int parityCount;
		/**
		 * This is the number of leading data shards that hold real packets. A skip marker lowers
		 * it.
		 */
		int validDataCount;
		int validShards;
		byte[][] shards;
		boolean recreated = false;
		
		public void dumpValidShards()
		{
			// canRecreate may run Reed-Solomon decoding here as a side effect.
			boolean canRecreate = canRecreate(); // forces work if possible
			System.out.println("[NL Parity] ParityGroup "+pgid+" canRecreate="+canRecreate 
					+ " validShards="+validShards+" / "+(dataCount+parityCount)  );

			for(int i=0;i<shards.length;i++)
			{
				if(shards[i] != null) System.out.println("[NL Parity] -- ParityGroup "+pgid+" checking shard "+i+"="+shards[i].length);
				else System.out.println("[NL Parity] -- ParityGroup "+pgid+" shard "+i+"=empty");

			}
		}
		/**
		 * Returns true when every shard is present. Otherwise, when at least dataCount shards are
		 * present and all have the same length, it fills each missing slot with a zeroed array and
		 * lets decodeMissing restore it. The recreated flag stops later calls from counting or
		 * decoding again.
		 */
		public boolean canRecreate()
		{
			if(recreated) return true; // had already done it once
			
			int shardlen = 0;
			int valid = 0;
			boolean sameLength = true;
			for(int i=0;i<shards.length;i++)
			{
				if(shards[i] != null)
				{
					// Each present shard is compared with the previous present one, because
					// decoding needs all shards to have one length.
					if(valid > 0 && shards[i].length != shardlen) sameLength = false;
					shardlen = shards[i].length;
					valid++;
					if(VERBOSE_PARITY) System.out.println("[NL Parity] ParityGroup "+pgid+" checking shard "+i+"="+shards[i].length);
				}
				else
				{
					if(VERBOSE_PARITY) System.out.println("[NL Parity] ParityGroup "+pgid+" shard "+i+"=empty");
				}

			}
			validShards = valid;
			if(valid == shards.length)
			{
				recreated = true;
				return true;
			}
			if(valid >= dataCount && sameLength)
			{
				ReedSolomon reedSolomon = ReedSolomon.create(dataCount, shards.length-dataCount);
				// fill in the missing data
				boolean[] shardsPresent = new boolean[shards.length];
				for(int i=0;i<shards.length;i++)
				{
					if(shards[i] == null)
					{
						shards[i] = new byte[shardlen];
						shardsPresent[i] = false;
					}
					else shardsPresent[i] = true;
				}
				reedSolomon.decodeMissing(shards, shardsPresent, 0, shardlen);
				recreated = true;
				return true;
			}
			return false;
		}
		/**
		 * Starting from groupStart, the content length of each data shard is added to get the next
		 * packet's start. For example, with groupStart 1000 and shard 0 of content length 300, a
		 * start of 1300 matches shard 1.
		 */
		public byte[] getPacketAt(long start)
		{
			long Twaited = SafeClock.currentTimeMillis() - created;
			long shardStart = groupStart;
			for(int i=0;i<validDataCount;i++)
			{
				if(VERBOSE_PARITY) System.out.println("[NL Parity] ParityGroup "+pgid+" index "+i+" is packet starting at "+shardStart+" (vs "+start+")");
				if(start == shardStart)
				{
					if(VERBOSE_PARITY) System.out.println("[NL Parity] Packet FOUND in ParityGroup "+pgid+", returning now");
					if(NodeLink.VERBOSE_PG_MANAGEMENT) System.out.println("*** PG waited "+Twaited);
					return unpadShardToData(shards[i]);
				}
				int len = getUnpaddedLogicalLen(shards[i]);
				shardStart += len;
			}
			return null;
		}
	}
}
