package com.syrorio.nodelink;

import com.syrorio.nodelink.utils.HeadlessByteVisualiserInterface;
import com.syrorio.nodelink.utils.ObjectPool;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.nodelink.vis.NLOptimisationFeed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 'DeepBuffer' for NodeLink holey data.
 * 
 * This class does several things :-
 * 
 * 1. It is a big buffer that holds incoming data until it is read, waiting for space when it is full.
 * 
 * 2. It has hole knowledge and therefore can function correctly using NodeLink to request patches for holes that it has detected.
 * 
 */
public class HoleyBigBuffer extends InputStream {

	/**
	 * As max_buffer this turns off waiting for space. As a span end it marks the restart span.
	 */
	public static final int INFINITE_BUF = -1;

	public static final int DEFAULT_BUF = 400000;

	//consts for return values from subAddData
	private static final int REMOVE_FROM_CACHE = -5;

	//lock for all data bufs
	Object LOCK = new Object();

	//---------------------------LINKED LISTS--------------------
	LinkedList valids = new LinkedList();
	LinkedList holes = new LinkedList();

	//if we have to do a restart FYI, requestRestart(), then this is set to the 'restartSpan' so that the 'hole detector' will not start making holes on the stream while we are waiting for the sending thread to respond.
	long oldRestartPoint = 0;
	Span restartSpan = null;

	//data byte arrays, one per valid span
	LinkedList datas = new LinkedList();

	int validLength = 0;

	//current buffered data byte array
	byte[] dataBuf = new byte[0];
	int dataPtr = 0;

	boolean isClosed = false;
	IOException fatalerror = null;
	boolean waitingForData = false;
	boolean waitingForSpace = false;
	int max_buf = DEFAULT_BUF;
	NodeLink mynl;

	NLOptimisationFeed OPT_FEED;

	public void setOptimisationFeed(NLOptimisationFeed feed) {
		this.OPT_FEED = feed;
	}

	public HoleyBigBuffer(NodeLink mynl, int ooopMax, int max_buffer, String threadPostfix) {
		this.mynl = mynl;
		this.ooop_MAX = ooopMax;
		this.max_buf = max_buffer;
		HoleRequestThread.register(this);
	}
	
	/**
	 * Lists are read without the lock, so any exception, including a concurrent modification or
	 * getFirst on a just-emptied list, just retries.
	 */
	public long getSize() {
		while(true){
			try {
				return this.getLengthOfAll();
			} catch (Exception e) { //if a CME occurs try try again
				//we dont lock anything here for speed (go faster). If a thread gets a CME then it just tries again next time
			}
		}
	}
	
	//------------------------------LENGTH STUFF-----------------------

	long startingPoint = 0;
	long byteCount = 0;

	/**
	 * Runs from the first valid byte, or startingPoint, to the farthest end of valids or holes.
	 * Unread bytes of dataBuf are not counted.
	 */
	private long getLengthOfAll() {
		//work out the size of the buffer if all holes were filled up
		return getEndOfAll() - getStartOfValids();
	}
	
	private long getStartOfValids() {
		if (valids.isEmpty()) {
			//case 1 for length calc
			return startingPoint;
		} else {
			//case 2 for length calc
			return ((Span) valids.getFirst()).start;
		}
	}
	
	private long getEndOfValids() {
		if (valids.isEmpty()) {
			return startingPoint;
		} else {
			return ((Span) valids.getLast()).end;
		}
	}

	private long getEndOfAll() {
		return Math.max(this.getEndOfValids(), this.getEndOfHoles());
	}
	
	private long getEndOfHoles() {
		if (holes.isEmpty()) {
			return startingPoint;
		} else {
			return ((Span) holes.getLast()).end;
		}
	}
	
	/**
	 * Absolute offset up to which data is contiguous.
	 */
	private long getValidSoFar() {
		return startingPoint + getValidLength();
	}

	private long getValidLength() {
		if (valids.isEmpty()) {
			//case 1 for valid length
			return 0L;
		} else if (holes.isEmpty()) {
			//case 2 for valid length
			//get the span of the valids
			Span first = (Span) valids.getFirst();
			Span last = (Span) valids.getLast();

			//size is just end-start
			return last.end - first.start;
		} else {
			// With holes present, readable data ends where the first hole starts. For example,
			// startingPoint 1000 and a first hole at 1500 give 500. The result never drops below
			// 0.
			Span last = (Span) holes.getFirst();
			//case 3 for valid length
			return Math.max(0l, last.start - startingPoint);
		}
	}

	//----------------------------------LOGIC--------------------------------

	private void waitUntilData() {
		//protected by lock
		InfiniteLoop il = new InfiniteLoop();
		// Caller holds LOCK. Interrupts are swallowed and the condition is rechecked.
		while (getValidLength() <= 0 && !isClosed) {
			il.LOOP();
			try {
				if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
					System.out.println("DELETEME - reading thread waiting for data (" + startingPoint + ", " + getValidLength() + ")");
					this.printHoles();
					this.printValids();
				}
				waitingForData = true;
				LOCK.wait();
				waitingForData = false;
				if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
					System.out.println("DELETEME - reading thread told data is available " + getValidLength());
					this.printHoles();
					this.printValids();
				}
			} catch (InterruptedException e) {
			}
		}
	}

	public void setClosed() {
		//gets the rest of the buffer then throws an EOF
		this.isClosed = true;
		synchronized (LOCK) {
			if (waitingForData) {
				LOCK.notifyAll();
			}
		}

	}

	public void setClosed(IOException t) {
		//gets the rest of the buffer then throws this IOException
		this.isClosed = true;
		this.fatalerror = t;
		synchronized (LOCK) {
			if (waitingForData) {
				LOCK.notifyAll();
			}
		}
	}

	private void throwError() throws IOException {
		if (this.fatalerror != null) {
			// Wrapped with the original as cause so the reader's stack and the closing error both
			// show.
			IOException e = new IOException(this.fatalerror.getMessage());
			e.initCause(this.fatalerror);
			throw e;
		}
	}

	//bandwidth measurement stuff
	long BW_SAMPLE_MS = 6000;
	long bwReadBytes = 0;
	long bwReadFinish = SafeClock.currentTimeMillis();
	double maxKB = 0;

	public void clearMaxReadRate() {
		this.maxKB = 0;
	}

	public double getMaxReadRate() {
		return this.maxKB;
	}

	private void bwRead(int len) {
		bwReadBytes += len;
		long Tnow = SafeClock.currentTimeMillis();
		// Rate is bytes per millisecond over windows longer than BW_SAMPLE_MS. For example, 600000
		// bytes over 6000 ms gives 100. Only the peak is kept until clearMaxReadRate.
		if (Tnow > bwReadFinish + BW_SAMPLE_MS) {
			long delta = Tnow - bwReadFinish;
			double kbPerSec = bwReadBytes;
			kbPerSec /= delta;

			//if this is the biggest throughputted yet then set
			if (kbPerSec > maxKB) {
				maxKB = kbPerSec;
			}

			//reset for next
			bwReadBytes = 0;
			bwReadFinish = Tnow;
		}
	}

	byte[] readOne = new byte[1];
	InfiniteLoop il_read = new InfiniteLoop();
	HeadlessByteVisualiserInterface hbv;

	@Override
	public int read() throws IOException {
		il_read.reset();
		synchronized (LOCK) {
			// Retries while nothing was copied. The InfiniteLoop guard bounds the spinning.
			int r;
			while ((r = read(readOne)) == 0) {
				il_read.LOOP();
			}
			if (r == -1) {
				return -1;
			}
			bwRead(1);
			return (0xff & ((int) readOne[0]));
		}
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int length) throws IOException {
		//synchronization during a read
		synchronized (LOCK) {
			// Checked before and after getNextData because waiting can end with a close. End of
			// stream comes only once buffered data is drained. A stored close cause is thrown
			// instead of returning -1.
			if (this.isClosed && getValidLength() == 0 && dataPtr >= dataBuf.length) {
				throwError();

				return -1;
			}

			getNextData();
			if (this.isClosed && getValidLength() == 0 && dataPtr >= dataBuf.length) {
				throwError();

				return -1;
			}

			int tmplen = dataBuf.length - dataPtr;
			// A read never crosses into the next array, so it may return fewer bytes than asked.
			if (tmplen <= length) {
				//return what is left in the current buffer, possibly less than asked for
				bwRead(tmplen);
				System.arraycopy(dataBuf, dataPtr, b, off, tmplen);
				dataPtr += tmplen;
				return tmplen;
			}

			//got all of it, more left over in the current buffer
			bwRead(length);

			System.arraycopy(dataBuf, dataPtr, b, off, length);
			dataPtr += length;

			return length;
		}
	}

	private void dump(byte b) {
	}

	//call lock already held
	private void getNextData() {

		if (dataPtr >= dataBuf.length) {
			//get the next buffer
			waitUntilData();

			// waitUntilData also returns on close, so a buffer is taken only if data is present.
			if (!this.isClosed || getValidLength() > 0) {
				//get next buffer
				dataBuf = (byte[]) datas.removeFirst();

				Span tmp = (Span) valids.removeFirst();
				// The first valid span must begin exactly where reading stopped. byteCount must
				// equal startingPoint after each step. Either mismatch ends the process.
				if (tmp.start != startingPoint) {
					System.err.println("*** VALID START NOT SAME AS STARTING POINT " + tmp + " vs " + startingPoint);
					System.exit(0);
				}
				this.doneWithSpan(tmp);

				startingPoint = tmp.end;

				byteCount += dataBuf.length;

				if (byteCount != startingPoint) {
					System.err.println("*** BYTE COUNT NOT SAME AS STARTING POINT " + tmp + ", " + byteCount + " vs " + startingPoint);
					System.exit(0);
				}

				dataPtr = 0;
			}

			if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
				System.out.println("[NL HBB] - reading thread freed up " + dataBuf.length + " of data, new starting point is " + startingPoint);
			}

			//tell the thread that is filling us up to stop waiting...
			if (waitingForSpace) {
				LOCK.notifyAll();
				if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
					System.out.println("[NL HBB] - reading notified more space is available");
				}
			}

		}

	}

	byte[] empty = new byte[0];

	public void fyi(long start) {
		//zero pos does not make sense! - it would mean no data has ever been read
		if (start == 0) return;

		//ignore FYIs while a restart is outstanding, otherwise feed it in as an empty packet
		if (this.restartSpan == null) {
			if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
				System.out.println("[NL HBB] Incoming FYI current pos packet " + start);
			}
			subAddData(empty, start);
		}

	}

	public long addData(byte[] dat, long start) {
		return subAddData(dat, start);
	}


	void requestRestart(long from, long fyiHoleSize, String justification) {
		//stick this as a restart span (incase its not there already)
		Span tmp = getHole(from, INFINITE_BUF, holesLogicalClock++, fyiHoleSize);

		if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
			System.out.println("[NL HBB] had to request restart from " + tmp.start);
		}
		mynl.requestRestart(justification, tmp.holeClock, tmp.start, tmp.fyiHoleSize);

		tmp.updateClock(System.currentTimeMillis() + 500);

		this.restartSpan = tmp;
	}

	long holesLogicalClock = 0;

	void requestHole(Span hole) {
		if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
			System.out.println("[NL HBB] had to request hole " + hole);
		}
		mynl.requestHolePatch(hole.holeClock, hole.start, hole.end);
		mynl.requestHolePatch(hole.holeClock, hole.start, hole.end);
	}

	boolean waitingForResend = false;
	static final long MAX_HOLE = 5000;

	void requestAllHoles() {

		// Resends every hole request and any restart on each call. The optimisation feed is told
		// only when switching between waiting and fresh data.
		if (this.restartSpan != null || this.holes.size() > 0) {
			if (this.OPT_FEED != null && !waitingForResend) {
				waitingForResend = true;
				System.out.println("[NL Optimisation] Waiting for resend ->....");
				OPT_FEED.waitingForResend();
			}
			synchronized (LOCK) {
				long T = System.currentTimeMillis();
				for (int i = 0; i < this.holes.size(); i++) {
					Span hole = (Span) this.holes.get(i);
					mynl.requestHolePatch(hole.holeClock, hole.start, hole.end);
					hole.updateClock(T);
				}

				if (this.restartSpan != null) {
					if (this.mynl == null) {
						System.out.println("DELETEME MYNL:" + this.mynl);
						System.exit(0);
					}
					this.mynl.requestRestart("BigBuffer is full up but waiting for patches", restartSpan.holeClock, restartSpan.start, this.restartSpan.fyiHoleSize);
					this.restartSpan.updateClock(T);
				}
			}
		} else {
			if (this.OPT_FEED != null && waitingForResend) {
				waitingForResend = false;
				System.out.println("[NL Optimisation] Receiving fresh data ->->->");
				OPT_FEED.receivingFreshData();
			}
		}

	}

	void addHole(long from, long to) {
		System.out.println("[NL HBB] Hole detected: " + from + " " + to + " (" + (to - from) + ")");
		synchronized (LOCK) {


			//at this point we allow the size of the hole to never be bigger than MAX_HOLE.
			//If it is we chop it off into bits that are less than or equal to this and request them seperately
			while (to - from > MAX_HOLE) {

				//create the hole for this bit
				Span hole = getHole(from, from + MAX_HOLE, holesLogicalClock++, 0);
				from += MAX_HOLE;

				//register and request it
				holes.addLast(hole);
				requestHole(hole);
			}

			//make a hole for the remainder
			if (to - from > 0) {
				//create the hole for this bit
				Span hole = getHole(from, to, holesLogicalClock++, 0);
				from += MAX_HOLE;

				//register and request it
				holes.addLast(hole);
				requestHole(hole);
			}


		}
	}

	void UNUSED_setExpectedLength(long max) {
		//protected by external lock
		synchronized (LOCK) {
			long ourmax = Math.max(getEndOfValids(), getEndOfHoles());
			if (max > ourmax) {
				//we know we wont ever get any more data or even any FYIs off of this connection. So we know solid facts about the max packet length we should have.
				this.addHole(ourmax, max);
			}
		}
	}


	int printPacketsNminus = 0;

	class Packet {
		byte[] dat;
		long start;

		public Packet(byte[] dat, long start) {
			this.dat = dat;
			this.start = start;
		}
	}

	/**
	 * Out-of-order packets in arrival order, at most ooop_MAX before a restart.
	 */
	ArrayList ooop = new ArrayList();
	int ooop_MAX = 80;
	int ooop_FAIL_ON_FYIS_ONLY = 20;

	long lastRecreated = -999;

	InfiniteLoop il_subAddData = new InfiniteLoop();

	private long subAddData(byte[] dat, long start) {
		//protected by external lock that means this is thread safe

		//check recreated queue if the next packet we are after is in there
		//if it is then apply that packet
		//if it isnt then aim to apply current packet
		long nextPacketRequired = this.getNextPacketRequired();
		int recreatedCount = 0;
		synchronized (LOCK) {
			// Before the incoming packet, recreated packets for the exact next offset are applied
			// until the incoming start is reached or none is available. Empty FYI packets skip
			// this.
			while (nextPacketRequired != start && dat.length != 0) { //keepalives break this
				byte[] recreated = this.mynl.getRecreatedPacket(nextPacketRequired);
				if (recreated == null) {
					break;
				}
				// A repeated recreation of the same offset is logged with a stack trace but still
				// applied.
				if (lastRecreated == nextPacketRequired) {
					new Throwable("DUPLICATE RECREATION?").printStackTrace();
				}
				lastRecreated = nextPacketRequired;
				recreatedCount++;

				this.subAddDataProcess(recreated, nextPacketRequired, false);
				nextPacketRequired = this.getNextPacketRequired();
			}
		}
		long ret = this.subAddDataProcess(dat, start, false);
		int ooopFilledCount = 0;

		if (ret != -1) {
			synchronized (LOCK) {
				//only do this if something went OK
				while (ooop.size() > 0) {
					if (NodeLink.VERBOSE_OOOP) {
						System.out.println("[NL HBB] " + ooop.size() + " cached ooo packets");
					}
					boolean usedOoop = false;
					for (int i = 0; i < ooop.size(); i++) {
						Packet p = (Packet) ooop.get(i);
						long nret = this.subAddDataProcess(p.dat, p.start, true);
						if (nret == REMOVE_FROM_CACHE) {
							ooop.remove(i);
							i--;
							if (NodeLink.VERBOSE_OOOP) {
								System.out.println("[NL HBB] Trimmed to " + ooop.size() + " cached ooo packets");
							}
						} else if (nret != -1) {
							ooopFilledCount++;
							if (NodeLink.VERBOSE_OOOP) {
								System.out.println("[NL HBB] Processed out of order packet " + p.start);
							}
							ooop.remove(i);
							ret = nret;
							usedOoop = true;
							break;
						}
					}
					if (!usedOoop) {
						break;
					}
				}
			}
		}

		if (recreatedCount > 0 || ooopFilledCount > 0) {
			System.out.println("[NL HBB] Patched RS=" + recreatedCount + " OOOP=" + ooopFilledCount);
			// More than 60 recreated packets in one call asks the sender to slow down.
			if (recreatedCount > 60) {
				this.mynl.requestSlowdown("large area");
			}
		}

		return ret;
	}

	private long getNextPacketRequired() {
		//protected by sync
		synchronized (LOCK) {
			// While a restart is outstanding, the restart start is the next offset required.
			if (this.restartSpan != null) {
				return this.restartSpan.start;
			} else {
				return getEndOfAll();
			}
		}
	}

	private long subAddDataProcess(byte[] dat, long start, boolean fromCache) {

		if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
			System.out.println("[NL HBB] incoming data packet (" + start + " - " + (start + dat.length) + ")");
		}

		if (printPacketsNminus > 0) {
			printPacketsNminus--;
			System.out.println("[NL HBB] --p(" + (15 - printPacketsNminus) + ")-- " + start + " -> " + (start + dat.length) + " (" + dat.length + ")");
		}

		//protected by external lock
		synchronized (LOCK) {

			boolean inDetail = false;

			//if we have a restart outstanding on a span, then ignore any of the incoming packets from a differnet start.
			//if it becomes the new one then accept it.
			if (this.restartSpan != null) {
				// While a restart is outstanding, packets beyond its start are dropped. A packet
				// at exactly its start clears the restart. Earlier packets go through the normal
				// checks.
				if (start > this.restartSpan.start) {
					if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
						System.out.println("[NL HBB] ignored " + start + " (!= " + this.restartSpan.start + ")");
					}
					return -1;
				} else if (start == this.restartSpan.start) {
					System.out.println("[NL HBB] ***restart " + start + " (" + this.getEndOfAll() + ") picked up OK (+" + (start - this.oldRestartPoint) + "b since last one)");
					this.oldRestartPoint = start;
					this.restartSpan = null;
					System.out.println("[NL HBB] ***restart " + start + " (" + this.getEndOfAll() + ") picked up OK (+" + (start - this.oldRestartPoint) + "b since last one)");
					inDetail = true;
				}
			}

			long endAll = this.getEndOfAll();

			boolean DONT_PATCH_HOLES_JUST_RESTART = true;
			boolean DONT_MAKE_HOLES_AFTER_HOLES = false;

			//if we get a packet already been done, return it.
			if (start + dat.length < endAll) {
				if (inDetail) System.out.println("[NL HBB] Remove from cache");
				return REMOVE_FROM_CACHE;
			} else if (start > endAll) {

				//hole!

				if (inDetail) System.out.println("[NL HBB] Hole");

				//never make holes if the packet is from the cache
				if (fromCache) {
					return -1;
				}


				if (DONT_PATCH_HOLES_JUST_RESTART || (DONT_MAKE_HOLES_AFTER_HOLES && endAll > this.getEndOfValids())) {

					if (dat.length != 0 && (this.ooop.size() != 0 && this.ooop.size() % 40 != 0 && this.ooop.size() != this.ooop_MAX)) {
						//only log for fyi packets or when ooop is an 'interesting' size
					} else {
						if (this.ooop.size() == this.ooop_MAX) {
							System.out.println("[HoleyBigBuffer] Expected " + endAll + ", Got " + start + " (" + (endAll - start) + ") " + (dat.length == 0 ? "(FYI)" : "(Data)") + " (ooop=" + this.ooop.size() + " max)");
						} else {
							System.out.println("[HoleyBigBuffer] Expected " + endAll + ", Got " + start + " (" + (endAll - start) + ") " + (dat.length == 0 ? "(FYI)" : "(Data)") + " (ooop=" + this.ooop.size() + ")");
						}
					}

					//cache if ooop is not full...
					//if ooop is full commit to a restart.
					//if the last n packets are fyi, clear out, commit to restart


					boolean noRealDataComingThrough = false;
					//here we check to see if the last lot of incoming packets have all just been fyi, if they  have then its safe to assume we are really far out of sync wherby we might just keep waiting until the sender decides to give us some real data.
					if (this.ooop.size() > this.ooop_FAIL_ON_FYIS_ONLY) {
						boolean allFYI = true;
						for (int i = this.ooop.size() - this.ooop_FAIL_ON_FYIS_ONLY; i < this.ooop.size(); i++) {
							Packet packet = (Packet) this.ooop.get(i);
							if (packet.dat.length > 0) {
								allFYI = false;
							}
						}

						if(allFYI){
							noRealDataComingThrough = true;
						}
					}


					// A full or FYI-only cache is dropped and replaced by a restart from the
					// current end.
					if (noRealDataComingThrough || this.ooop.size() >= this.ooop_MAX) {

						this.ooop.clear();
						this.mynl.dumpRecreatedPacketFail(getNextPacketRequired());
						requestRestart(endAll, (endAll - start), "ooop maxed out");
					} else {
						// Otherwise the out-of-order packet waits in the cache, and the caller
						// gets -1.
						this.ooop.add(new Packet(dat, start));
					}

					return -1;
				}

				addHole(endAll, start);

				//call these again, cos after a hole creator call, the holes have probably changed.
				//so we need to update the cached params

				endAll = this.getEndOfAll();
			}

			//packet continues or plugs a hole....
			if (dat.length > 0) {

				if (inDetail) System.out.println("[NL HBB] Non empty packet");

				// A packet starting exactly at the current end is appended. Anything earlier is
				// treated as a patch.
				if (start == endAll) {

					//add to valids
					if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
						System.out.println("[NL HBB] valid latest data  (" + start + " == " + endAll + ")");
					}

					boolean printValids = false;

					//we wait to put the data in, if the hbb is too full.
					//we will wait until the hbb is not too full and then add the data
					//won't try to fill any holes while we are waiting here.
					il_subAddData.reset();
					// Waits while the new packet, everything from the first valid span to the
					// farthest known end (holes included), and the unread rest of dataBuf together
					// exceed max_buf. Waiting happens only when something is already held, so a
					// single packet larger than max_buf is still accepted. A negative max_buf such
					// as INFINITE_BUF turns the limit off.
					while (
							(
									dat.length + getLengthOfAll() + (dataBuf.length - dataPtr)
									) > max_buf &&
									(
											!valids.isEmpty() || !holes.isEmpty()
											) &&
									max_buf >= 0) {

						il_subAddData.LOOP();

						// The reader stops at the first hole, so no space would ever be freed. The
						// packet is refused with -1, and at most one restart is issued.
						if (holes.size() > 0) {
							//full up but there are holes, so waiting for space could block forever - request a restart instead

							boolean oldVerbose = NodeLink.VERBOSE_HOLEY_BIG_BUFFER;
							NodeLink.VERBOSE_HOLEY_BIG_BUFFER = true;

							if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
								System.out.println("[NL HBB] full up and unable to wait for space (" + waitingForData + ")");
							}

							printHoles();
							printValids();

							NodeLink.VERBOSE_HOLEY_BIG_BUFFER = oldVerbose;

							if (this.restartSpan == null) { //only issue 1 restart
								this.requestRestart(endAll, 0, "ooop not maxed out"); //we certainly need a packet at the end of all
							}

							return -1; //return the fact we couldn't add this packet because the buffer is full up and OOO.
						} else {
							//we can just sit here indefinately becuase we know there isnt any holes!
							if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
								System.out.println("[NL HBB] waiting for space (" + waitingForData + ")");
							}

							waitingForSpace = true;
							try {
								LOCK.wait();
							} catch (InterruptedException e) {
							}
							waitingForSpace = false;

							if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
								System.out.println("[NL HBB] got space (" + waitingForData + ")");
							}

							printValids = true;
						}
					}

					// datas and valids are kept in lockstep: entry k of datas holds the bytes of
					// span k.
					datas.addLast(dat);
					Span span = getValidSpan(start, start + dat.length);
					valids.addLast(span);


					if (printValids) {
						printHoles();
						printValids();
					}

					if (waitingForData) {
						LOCK.notify();
					}

					// Returns the absolute offset of contiguous data only when there are no holes,
					// otherwise -1.
					if (holes.size() == 0) {
						return this.getValidSoFar();
					} else {
						return -1;
					}

				} else {


					//check that this patch is in our holes list
					//if it is patch it up, if it aint return -1
					if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
						System.out.println("[NL HBB] patch (" + start + " < " + endAll + ")");
					}

					boolean applied = false;
					boolean firstHole = true;

					// A patch is applied only if it starts exactly at a hole start and ends
					// exactly at that hole's end. A partial patch returns -1 and leaves the hole
					// listed.
					for (int i = 0; i < holes.size(); i++) {
						Span hole = (Span) holes.get(i);

						//look for the hole that starts where this patch starts
						if (start == hole.start) {

							//check that it matches the hole in its entirety
							if (start + dat.length == hole.end) {

								applied = true;

								System.out.println("DELETEME applied patch to " + hole);
								this.printHoles();
								holes.remove(i);
								i--;

								this.printHoles();
								this.printValids();

								boolean added = false;

								// The hole's Span object becomes the valid span. It is inserted so
								// valids stay ordered by start, with its data at the same index in
								// datas.
								if (valids.size() != 0) {
									for (int k = 0; k < valids.size(); k++) {
										Span valid = (Span) valids.get(k);

										//if the new hole comes before this one.
										if (start < valid.start) {
											valids.add(k, hole);
											datas.add(k, dat);
											added = true;
											break;
										} else if (valid.end == start) {
											valids.add(k + 1, hole);
											datas.add(k + 1, dat);
											added = true;
											break;
										} else if (k == valids.size() - 1 && start > valid.end) {
											valids.add(hole);
											datas.add(dat);
											added = true;
										}
									}
								} else {
									valids.add(hole);
									datas.add(dat);
									added = true;
								}

								if (!added) {
									System.err.println("*** VALID " + hole + " NOT ADDED TO LIST FOR SOME REASON");
									this.printValids();
									System.exit(0);
								}

								this.printValids();


								// firstHole is still true only when the patched hole was first in
								// the list, which is the only case where the reader can move
								// forward.
								if (firstHole && waitingForData) {
									LOCK.notify();
								}
								break;
							} else {
								//we received only the beginning of the hole, leave it for now
								return -1;
							}
						} else {
							firstHole = false;
						}
					}

					if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER && !applied) {
						System.out.println("[NL HBB] patch just didn't match at all");
					}

					if (firstHole) {
						return this.getValidSoFar();
					} else {
						return -1;
					}
				}
			} else {

				//empty packet, whats happening?
				if (inDetail) System.out.println("[NL HBB] Empty packet");

				if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
					System.out.println("[NL HBB] Empty packet before current valid position");
				}

				return -1;
			}
		}
	}

	private void printValids() {

		if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
			System.out.println("Valids:");
			for (int i = 0; i < this.valids.size(); i++) {
				System.out.println(valids.get(i));
			}
		}
	}

	private void printHoles() {

		if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
			System.out.println("Holes:");
			for (int i = 0; i < this.holes.size(); i++) {
				System.out.println(holes.get(i));
			}
		}
	}

	ObjectPool pool = new ObjectPool();

	private Span getValidSpan(long start, long end) {
		Span span = (Span) pool.getFromPool();
		if (span == null) {
			span = new Span();
		}

		span.start = start;
		span.end = end;
		return span;
	}

	private Span getHole(long start, long end, long holeClock, long fyiHoleSize) {

		if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
			if (end == -1) {
				System.out.println("[NL HBB]    adding restart hole: " + start + " " + end + " (" + (end != -1 ? "" + (end - start) : "-") + ")");
			} else {
				System.out.println("[NL HBB]    adding hole: " + start + " " + end + " (" + (end != -1 ? "" + (end - start) : "-") + ")");
			}
		}

		Span tmp = getValidSpan(start, end);
		tmp.holeClock = holeClock;
		tmp.realClock = System.currentTimeMillis();
		tmp.fyiHoleSize = fyiHoleSize;
		return tmp;
	}

	private void doneWithSpan(Span span) {
		pool.returnToPool(span);
	}

	//------------------------------------HOLE TRACKING--------------------------------
	class Span {
		long start, end;
		long holeClock = 0;
		long realClock = 0;
		long myClockCount = 0;
		long fyiHoleSize;

		public String toString() {
			return "(" + start + " - " + end + " clock=" + this.holeClock + ")";
		}

		public void updateClock(long T) {

			// Minimum age before a span's clock is bumped. For example, rtt 100 with no bumps
			// gives (100+600)*1.1 = 770 ms. The per-bump extra is capped at 2000 after 8 bumps,
			// and the total is kept within 200-5000 ms.
			long updateTime = mynl.getLatestRTT() + 100 + 500; //network and mynl latency assumed to be proportional to rtt
			updateTime += Math.min(2000, myClockCount*250); //add to this a fudge factor that's the number of hole clock events caused by this current hole

			//plus 10% just to be sure...
			updateTime *= 1.1;

			//only let the update time be 200ms-5 secs
			updateTime = Math.max(200, updateTime);
			updateTime = Math.min(5000, updateTime);

			if (T - realClock > updateTime) {
				if (this.end == INFINITE_BUF && NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
					System.out.println("[NL HBB] restart span clock updated (every " + updateTime + ") (based on rtt=" + mynl.getLatestRTT() + ")");
				}

				this.myClockCount++;

				holeClock = holesLogicalClock++;
				realClock = T;
			}
		}

		public void forceUpdateClock() {
			this.holeClock = holesLogicalClock++;
		}
	}
}
