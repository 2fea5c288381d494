/*
 * Runs a network connection diagnosis over one NodeLink. The client side is diagnoseFromClient and
 * the server side is serveDiagnosis, and the two exchange int commands on the link's streams. The
 * client connects, sends a magic long and needs an int 1 back. It then runs latency checks and
 * self-scaling upload and download speed tests. It can also run parallel-connection tests and
 * paced extended transfers, and it ends by sending DIAGNOSE_FINISHED. Timestamped log lines go
 * into the caller's StringBuffer. The shared failures counter is raised by linkDown callbacks and
 * by any exception during the run, and it decides the summary text.
 */
package com.syrorio.shelp.util;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.attempt.Attempt;
import com.syrorio.nodelink.attempt.ConcurrentAttempt;
import com.syrorio.nodelink.attempt.ConcurrentAttemptListener;
import com.syrorio.nodelink.attempt.NodelinkAttempt;
import com.syrorio.nodelink.utils.NodelinkStopper;
import com.syrorio.nodelink.utils.UnqueuedSemaphore;
import com.syrorio.shelp.common.PC;
import com.syrorio.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class ConnectionDiagnosis implements ConcurrentAttemptListener, NodeLinkStatusListener {

	/**
	 * When true, progress goes to stdout, and untimedSend also pauses 3 seconds before each send.
	 */
	public static boolean VERBOSE_PROGRESS = false;

	/**
	 * When true, diagnoseFromClient opens two extra ConcurrentSpeedTest connections and adds their
	 * rates to its own.
	 */
	public static boolean PERFORM_PARALLEL_CONNECTIONS_IN_DIAGNOSE = false;

	/**
	 * Delay handed to NodelinkStopper.stopMeIn before each phase, including inside
	 * ConcurrentSpeedTest.
	 */
	public static long STOPMEIN = 180000;
	/**
	 * A speed-test run shorter than this many ms is repeated with more data before a rate is
	 * taken.
	 */
	public static long DIAGNOSIS_MIN_MS = 4000;

	/**
	 * Caps the send buffer, so a large K is written as repeated chunks of at most this size
	 * instead of one K*1024-byte array.
	 */
	private static final int SEND_BUFFER_SIZE = 64 * 1024;

	/**
	 * Incremented by linkDown and by the catch in diagnoseFromClient, and never reset, so counts
	 * build up across calls on one instance.
	 */
	int failures = 0;
    /**
     * Returns {summary, detailed log, status}; status is "FAIL" only when no connection is made,
     * and an error after connecting still gives "OK" with a counted failure. extended adds four
     * paced 300kb transfers.
     */
    public String[] diagnoseFromClient( NodelinkAttempt orig, boolean extended, boolean liveConnection, StringBuffer sb ) {
    	// Works on the copy from cloneNew rather than the attempt passed in.
    	orig = orig.cloneNew();
    	StringBuffer summary = new StringBuffer();
    	summary.append( " " + orig.getName() + "\n" );

    	sb.append( (new Date() ) + ": - Diagnosing connection type " + orig.getName() + "\n" );
    	sb.append( (new Date() ) + ": -- (Initial Connect)\n" );
		if( VERBOSE_PROGRESS ) System.out.println("[ConnectionDiagnosis] Diagnosing connection type " + orig.getName() + "\n");

    	ConcurrentAttempt cat = new ConcurrentAttempt(this);
		cat.appendAttemptToCurrentLayer(orig);

		long T = System.currentTimeMillis();
		sb.append( (new Date() ) + ": --- trying to establish connection\n" );
		// attemptNow returns null when the single attempt in the layer does not connect, which
		// triggers the early FAIL return.
		Attempt attempt = cat.attemptNow();
		if( attempt == null ) {
			sb.append( (new Date() ) + ": --- unable to establish a connection\n" );
			summary.append(" --- Could not connect to the server.\n");
			return new String[]{ summary.toString(),sb.toString(),"FAIL" };
		}
		T = System.currentTimeMillis() - T;
		sb.append( (new Date() ) + ": --- connection established OK, took "+T+"ms\n" );
		if( VERBOSE_PROGRESS ) System.out.println("[ConnectionDiagnosis] connection established OK, took "+T+"ms\n");

		NodelinkAttempt nla = (NodelinkAttempt)attempt;
		NodeLink sock = nla.getNodeLink();
		NodelinkStopper stopper = null;
		if( stopper != null ) stopper.stopMeIn( STOPMEIN ); // one button and it all stops!

		// Lets link-down events during the tests raise failures through linkDown.
		sock.addLinkStatusListener( this );

    	sb.append( (new Date() ) + ": --- connection is "+sock+"\n" );

		InputStream in = sock.getInputStream();
		OutputStream out = sock.getOutputStream();
		Random r = new Random();
		// Slot 0 sums latency ms and slot 1 counts checks; for example, checks of 40, 50 and 60 ms
		// give 150/3 = 50 ms at the end (integer division).
		long latencies[] = new long[2];
		// Permits released here let waiting ConcurrentSpeedTest threads start a transfer; the
		// catch releases 100 so no thread stays blocked.
		UnqueuedSemaphore sem = new UnqueuedSemaphore(0);
		try{
			// diagnosis protocol header
			StreamUtils.writeLong(out, PC.DIAGNOSE_CONNECTION_MAGIC_v1 );
			out.flush();
			// Any reply other than 1 throws, so the run ends in the catch and counts as a failure.
			int resp = StreamUtils.readInt(in);
			if( 1 != resp ) throw new Exception("Server does not allow connection diagnosis (too old?)");
	    	sb.append( (new Date() ) + ": --- server ready for connection diagnosis\n" );
			System.out.println( (new Date() ) + ": beginning diagnosis of "+orig.getName() );

			if( stopper != null ) stopper.stopMeIn( STOPMEIN ); // one button and it all stops!
			appendFailures(sb);
			// Each phase is followed by a latency round trip, which also checks the stream is
			// still in step because it needs a reply of exactly 1.
			performLatencyCheck(sb, in, out, latencies);

			// upload bandwidth test
			if( stopper != null ) stopper.stopMeIn( STOPMEIN ); // one button and it all stops!
	    	sb.append( (new Date() ) + ": -- (Upload Throughput)\n" );
			if( VERBOSE_PROGRESS ) System.out.println("[ConnectionDiagnosis] Checking upload throughput\n");
			performIncrementalSpeedUpload(sb, in, out, r);
			appendFailures(sb);
			performLatencyCheck(sb, in, out, latencies);

			// download bandwidth test
			if( stopper != null ) stopper.stopMeIn( STOPMEIN ); // one button and it all stops!
	    	sb.append( (new Date() ) + ": -- (Download Throughput)\n" );
			if( VERBOSE_PROGRESS ) System.out.println("[ConnectionDiagnosis] Checking download throughput\n");
			performIncrementalSpeedDownload(sb, in, out, r);
			appendFailures(sb);
			performLatencyCheck(sb, in, out, latencies);

			// Each parallel thread releases one permit on reaching a barrier, so acquire(N) waits
			// until all N are there.
			UnqueuedSemaphore sig = new UnqueuedSemaphore(0);
			if( PERFORM_PARALLEL_CONNECTIONS_IN_DIAGNOSE ) {

				// multiple connection upload bandwidth test
		    	sb.append( (new Date() ) + ": -- (Multiple Connections Initial Connect)\n" );
		    	sb.append( (new Date() ) + ": --- Starting two additional connections...\n" );
		    	ArrayList tests = new ArrayList();
		    	int N=2;
		    	for(int i=0;i<N;i++) {
		    		ConcurrentSpeedTest cst = new ConcurrentSpeedTest( nla, sem, sig );
		    		cst.start();
		    		tests.add(cst);
		    	}

				if( stopper != null ) stopper.dontStopMe(); // one button and it all stops!
		    	// Barrier: the threads have connected and done the handshake, then block on sem,
		    	// and releasing N lets them upload alongside this thread's upload.
		    	sig.acquire(N); // wait till they are all waiting
		    	sem.release(N); // now they can all go

		    	sb.append( (new Date() ) + ": -- (Multiple Connections Upload Throughput)\n" );
		    	sb.append( (new Date() ) + ": --- Running x3 connection upload bandwidth test...\n" );
				if( stopper != null ) stopper.stopMeIn( STOPMEIN ); // one button and it all stops!
				// This thread's own log lines are sent to a throwaway buffer; only its rate is
				// kept, to be summed with the threads' rates, which makes three connections in
				// all.
				double uploadKbPerSec = performIncrementalSpeedUpload(new StringBuffer(), in, out, r);
				appendFailures(sb);
				// Latency checks in this branch pass no array, so they are not part of the
				// average.
				performLatencyCheck(sb, in, out);
				if( stopper != null ) stopper.dontStopMe(); // one button and it all stops!
		    	sig.acquire(N); // wait till they are all waiting
		    	sem.release(N); // now they can all go

		    	sb.append( (new Date() ) + ": -- (Multiple Connections Download Throughput)\n" );
		    	sb.append( (new Date() ) + ": --- Running x3 connection download bandwidth test...\n" );
				if( stopper != null ) stopper.stopMeIn( STOPMEIN ); // one button and it all stops!
				double downloadKbPerSec = performIncrementalSpeedDownload(new StringBuffer(), in, out, r);
				appendFailures(sb);
				performLatencyCheck(sb, in, out);
				if( stopper != null ) stopper.dontStopMe(); // one button and it all stops!
		    	// The threads release sig after their download without waiting on sem again, so
		    	// this acquire just waits for them to finish.
		    	sig.acquire(N); // wait till they are all waiting

		    	// Totals are reported only if every thread kept success true, which is set false
		    	// only in its catch.
		    	boolean OK = true;
		    	for(int i=0;i<N;i++) {
		    		ConcurrentSpeedTest cst = (ConcurrentSpeedTest)tests.get(i);
		    		uploadKbPerSec += cst.uploadKbPerSec;
		    		downloadKbPerSec += cst.downloadKbPerSec;
		    		if( !cst.success ) OK = false;
		    	}
		    	if(OK) {
			    	sb.append( (new Date() ) + ": --- x3 connection total upload bandwidth was "+uploadKbPerSec+"kb/sec\n" );
			    	sb.append( (new Date() ) + ": --- x3 connection total download bandwidth was "+downloadKbPerSec+"kb/sec\n" );
		    	} else {
			    	sb.append( (new Date() ) + ": --- x3 connection total was not valid, one or more parallel connections failed\n" );
		    	}
			}

			if( extended ) {
				// second upload bandwidth test
		    	sb.append( (new Date() ) + ": -- (Ongoing Upload)\n" );
				// Each extended transfer is 60 blocks of 5kb, paced about one block per second by
				// timedSend on the sending side.
				int KP=5;
				if( stopper != null ) stopper.stopMeIn( STOPMEIN ); // one button and it all stops!
				performTimedUpload( sb, in, out, KP, 60, r );
				appendFailures(sb);
				performLatencyCheck(sb, in, out, latencies);

				// second download bandwidth test
		    	sb.append( (new Date() ) + ": -- (Ongoing Download)\n" );
				if( stopper != null ) stopper.stopMeIn( STOPMEIN ); // one button and it all stops!
				performTimedDownload( sb, in, out, KP, 60, r );
				appendFailures(sb);
				performLatencyCheck(sb, in, out, latencies);

				// third upload bandwidth test
		    	sb.append( (new Date() ) + ": -- (Ongoing Upload)\n" );
				if( stopper != null ) stopper.stopMeIn( STOPMEIN ); // one button and it all stops!
				performTimedUpload( sb, in, out, KP, 60, r );
				appendFailures(sb);
				performLatencyCheck(sb, in, out, latencies);

				// third download bandwidth test
		    	sb.append( (new Date() ) + ": -- (Ongoing Download)\n" );
				if( stopper != null ) stopper.stopMeIn( STOPMEIN ); // one button and it all stops!
				performTimedDownload( sb, in, out, KP, 60, r );
				appendFailures(sb);
				performLatencyCheck(sb, in, out, latencies);
			}
	    	// By here at least three checks have been added, so slot 1 is at least 3.
	    	sb.append( (new Date() ) + ": --- Average connection latency: "+(latencies[0]/latencies[1])+"ms\n" );
			System.out.println( (new Date() ) + ": diagnosis / 100%" );

			// end of diagnosis
			StreamUtils.writeInt(out, PC.DIAGNOSE_FINISHED);
			out.flush();

			// now wait a bit!
			Thread.sleep(500);

		} catch( Throwable t ) {
	    	sb.append( (new Date() ) + ": --- failed to test connection "+t+"\n" );
			sem.release(100);
			failures++;
			t.printStackTrace();
		}
		try{
			// Errors while stopping the link are ignored, so the summary is still built.
			sock.stop();
		}catch(Throwable ttt){}
		summary.append(" --- Connected to the server OK, ");
		if( failures > 0 ) {
			summary.append("but the connection died "+failures+" times.\n");
		}else {
			summary.append("and the connection was stable (no failures).\n");
		}
		return new String[]{ summary.toString(),sb.toString(),"OK" };
    }

    /**
     * Opens its own link from a clone of the attempt and does the same handshake. It then meets
     * the main thread at sig/sem barriers: one upload, then one download. The main thread reads
     * the two rate fields and success only after its final sig.acquire.
     */
    private class ConcurrentSpeedTest extends Thread {
    	double uploadKbPerSec;
    	double downloadKbPerSec;
    	boolean success = true;
    	UnqueuedSemaphore sem;
    	UnqueuedSemaphore sig;
    	NodelinkAttempt nla;
    	public ConcurrentSpeedTest(NodelinkAttempt nla, UnqueuedSemaphore sem, UnqueuedSemaphore sig) {
    		this.sem=sem;
    		this.sig=sig;
    		this.nla = nla;
    	}
    	public void run() {
    		Random r = new Random();
			nla = nla.cloneNew();
			nla.attemptNow(); // attempt now for real
			NodeLink sockB = nla.getNodeLink();
			InputStream inB = sockB.getInputStream();
    		OutputStream outB = sockB.getOutputStream();

    		// Armed during connect and handshake, disarmed while blocked at each barrier, and
    		// re-armed for each transfer.
    		NodelinkStopper stopper = new NodelinkStopper(sockB);
			stopper.stopMeIn( STOPMEIN );

    		try{
				StreamUtils.writeLong(outB, PC.DIAGNOSE_CONNECTION_MAGIC_v1 );
				outB.flush();
				int resp = StreamUtils.readInt(inB);
				if( 1 != resp ) throw new Exception("Server does not allow connection diagnosis (too old?)");
				stopper.dontStopMe();
				sig.release(1);
				sem.acquire(1);
				stopper.stopMeIn( STOPMEIN );

				// upload bandwidth test
				System.out.println("Beginning parallel speed upload...");
				uploadKbPerSec=performIncrementalSpeedUpload(new StringBuffer(), inB, outB, r);
				System.out.println("Completed parallel speed upload...");
				stopper.dontStopMe();
				sig.release(1);
				sem.acquire(1);
				stopper.stopMeIn( STOPMEIN );

				System.out.println("Beginning parallel speed download...");
				downloadKbPerSec=performIncrementalSpeedDownload(new StringBuffer(), inB, outB, r);
				System.out.println("Completed parallel speed download...");
				sig.release(1);
				stopper.dontStopMe();


    		} catch( Exception x ) {
    			x.printStackTrace();
    			success = false;
    			sig.release(100);
    			sem.release(100);
    		}
    		try{
    			sockB.stop();
    		}catch(Exception x ){
    			x.printStackTrace();
    		}
			stopper.dontStopMe();
    	}
    }


	private void appendFailures(StringBuffer sb ) {
		// Shows "(OK)" only when the count is zero.
		sb.append( (new Date() ) + ": --- total underlying network failures so far: "+failures+" "+(failures==0?"(OK)":"(***WARNING***)")+"\n" );
	}
	private void performLatencyCheck(StringBuffer sb, InputStream in, OutputStream out) throws Exception {
		performLatencyCheck(sb, in, out, null);
	}
	/**
	 * Measures one round trip: send DIAGNOSE_LATENCY, flush and wait for the int 1 reply. A null
	 * array measures and logs without recording.
	 */
	private void performLatencyCheck(StringBuffer sb, InputStream in, OutputStream out, long latencies[]) throws Exception {
		long T = System.currentTimeMillis();
		StreamUtils.writeInt( out, PC.DIAGNOSE_LATENCY );
		out.flush();
		int v = StreamUtils.readInt(in);
		if( v != 1 ) throw new Exception("Unexpected response after latency check\n");
		T = System.currentTimeMillis() - T;
		sb.append( (new Date() ) + ": --- Connection latency is ("+T+"ms)\n" );
		if( latencies != null ) {
			latencies[0] += T;
			latencies[1] += 1;
		}
	}

	private double performIncrementalSpeedUpload(StringBuffer sb, InputStream in, OutputStream out, Random r) throws Exception {
		return performIncrementalSpeedTest(sb,in,out,r,true);
	}
	private double performIncrementalSpeedDownload(StringBuffer sb, InputStream in, OutputStream out, Random r) throws Exception {
		return performIncrementalSpeedTest(sb,in,out,r,false);
	}
	/**
	 * Starts with 5 blocks of 10kb and repeats until one run takes at least min ms. Each repeat
	 * multiplies N by min/(1000+T)+1, clamped to 3..20. With min 4000 and a first run of 200 ms,
	 * the factor is 3+1=4, so N=20. If that run takes 800 ms, the factor is 2+1 → 3, so N=60. The
	 * rate is K*N kb per measured second; 600kb in 5000 ms gives 120 kb/sec.
	 */
	private double performIncrementalSpeedTest(StringBuffer sb, InputStream in, OutputStream out, Random r, boolean upload) throws Exception {
    	sb.append( (new Date() ) + ": --- transferring data to ascertain "+(upload?"up":"down")+"load bandwidth...\n" );

    	double tmp;
    	int K = 10;
    	int N = 5;
    	long T = 0;
    	long min = DIAGNOSIS_MIN_MS;
    	// T starts at 0, so the first pass runs unscaled; a run measured as 0 ms also repeats with
    	// the same N.
    	while( T < min ) {
    		if( T != 0 ) {
            	int bestFactor = (int)(min / (1000+T));
            	bestFactor++;
            	if(bestFactor < 3) bestFactor = 3;
            	if(bestFactor > 20) bestFactor = 20;
            	N *= bestFactor;
    		}
    		long Tn = System.currentTimeMillis();
        	if( upload ) {
        		performUntimedUpload(sb, in, out, K, N, r );
        	}else {
        		performUntimedDownload(sb, in, out, K, N, r );
        	}
    		T = System.currentTimeMillis() - Tn;
    	}


		tmp = T;
		tmp/=1000;
		tmp = (K*N)/tmp;

		DecimalFormat df0 = new DecimalFormat("###,###,###,##0");
		DecimalFormat df2 = new DecimalFormat("###,###,###,##0.00");
		String speed;
		// Rates above 10 print without decimals (120 → "120"), lower ones with two ("7.50").
		if(tmp > 10) {
			speed = df0.format(tmp);
		} else {
			speed = df2.format(tmp);
		}
    	sb.append( (new Date() ) + ": --- transfer OK ("+T+"ms n="+(K*N)+"k rate="+speed+"kb/sec "+(upload?"upload":"download")+")\n" );
    	return tmp;
	}

	/**
	 * The int 1 written after receiving tells the server all K*N kb arrived, since serveDiagnosis
	 * reads one int after sending before it answers 1.
	 */
	private void performUntimedDownload( StringBuffer sb, InputStream in, OutputStream out, int K, int N, Random r ) throws Exception {
		StreamUtils.writeInt( out, PC.DIAGNOSE_DOWNLOAD_SPEED ); // the other end sends while this end receives
		StreamUtils.writeInt( out, K );
		StreamUtils.writeInt( out, N );
		out.flush();

		untimedReceive( in, K, N );

		StreamUtils.writeInt( out, 1 );
		out.flush();

		int v = StreamUtils.readInt(in);
		if( v != 1 ) throw new Exception("Unexpected response after untimed download\n");
	}
	/**
	 * No extra acknowledgement here: the server answers 1 once its untimedReceive has counted
	 * every byte.
	 */
	private void performUntimedUpload( StringBuffer sb, InputStream in, OutputStream out, int K, int N, Random r ) throws Exception {
		StreamUtils.writeInt( out, PC.DIAGNOSE_UPLOAD_SPEED ); // the other end receives while this end sends
		StreamUtils.writeInt( out, K );
		StreamUtils.writeInt( out, N );
		out.flush();

		untimedSend(out, K, N, r );
		int v = StreamUtils.readInt(in);
		if( v != 1 ) throw new Exception("Unexpected response after untimed upload\n");

	}

	/**
	 * The server handles DIAGNOSE_UPLOAD with untimedReceive, so the time mostly reflects the
	 * one-second sleep per block in timedSend, at least N seconds.
	 */
	private void performTimedUpload( StringBuffer sb, InputStream in, OutputStream out, int K, int N, Random r ) throws Exception {
    	sb.append( (new Date() ) + ": --- transferring "+(K*N)+"kb up at "+K+"kb/sec\n" );
    	long T = System.currentTimeMillis();
		StreamUtils.writeInt( out, PC.DIAGNOSE_UPLOAD ); // the other end receives while this end sends
		StreamUtils.writeInt( out, K );
		StreamUtils.writeInt( out, N );
		out.flush();

		timedSend(out, K, N, r );

		int v = StreamUtils.readInt(in);
		if( v != 1 ) throw new Exception("Unexpected response after timed upload\n");

		T = System.currentTimeMillis() - T;
    	sb.append( (new Date() ) + ": --- transfer OK ("+T+"ms)\n" );
	}
	/**
	 * The server paces its side with timedSend, so this side only receives, then runs the same
	 * acknowledgement exchange as the untimed download.
	 */
	private void performTimedDownload( StringBuffer sb, InputStream in, OutputStream out, int K, int N, Random r ) throws Exception {
    	sb.append( (new Date() ) + ": --- transferring "+(K*N)+"kb down at "+K+"kb/sec\n" );
    	long T = System.currentTimeMillis();

		StreamUtils.writeInt( out, PC.DIAGNOSE_DOWNLOAD ); // the other end sends while this end receives
		StreamUtils.writeInt( out, K );
		StreamUtils.writeInt( out, N );
		out.flush();

		untimedReceive( in, K, N );

		StreamUtils.writeInt( out, 1 );
		out.flush();

		int v = StreamUtils.readInt(in);
		if( v != 1 ) throw new Exception("Unexpected response after timed download\n");

		T = System.currentTimeMillis() - T;
    	sb.append( (new Date() ) + ": --- transfer OK ("+T+"ms)\n" );
	}

	/**
	 * The random buffer is filled once and reused for all N blocks, unlike timedSend, which
	 * refills it before each block.
	 */
	private void untimedSend( OutputStream out, int K, int N, Random r ) throws Exception {

		if( VERBOSE_PROGRESS ) {
			System.out.println("[ConnectionDiagnosis] New Untimed Send in 3... "+K+"k\n");
	    	Thread.sleep(3000);
		}
		long blockLen = blockLength(K);
		// The buffer is min(block length, 64k), so the int cast cannot overflow.
		byte[] dat = new byte[(int)Math.min(blockLen, SEND_BUFFER_SIZE)];
		r.nextBytes(dat);
		for(int i=0;i<N;i++) {
			if( VERBOSE_PROGRESS ) System.out.println("[ConnectionDiagnosis] Sending "+K+"k\n");
			writeBlock(out, dat, blockLen);
			if( VERBOSE_PROGRESS ) System.out.println("[ConnectionDiagnosis] Sent "+K+"k\n");
			out.flush();
		}
		if( VERBOSE_PROGRESS ) System.out.println("[ConnectionDiagnosis] Data send complete "+N+"*"+K+"k\n");
	}

	private void timedSend( OutputStream out, int K, int N, Random r ) throws Exception {
		long blockLen = blockLength(K);
		byte[] dat = new byte[(int)Math.min(blockLen, SEND_BUFFER_SIZE)];
		for(int i=0;i<N;i++) {
			r.nextBytes(dat);
			writeBlock(out, dat, blockLen);
			Thread.sleep(1000);
			out.flush();
		}
	}

	/**
	 * Negative sizes are rejected; multiplying as long keeps a large K exact, for example
	 * K=3,000,000 gives 3,072,000,000 bytes, beyond int range.
	 */
	private static long blockLength( int K ) throws Exception {
		if( K < 0 ) throw new Exception("Invalid block size "+K+"k");
		return (long)K * 1024;
	}

	/**
	 * Writes len bytes by repeating dat: 204800 bytes with a 65536-byte buffer is three full
	 * writes and one of 8192.
	 */
	private static void writeBlock( OutputStream out, byte[] dat, long len ) throws IOException {
		while( len > 0 ) {
			int n = (int)Math.min(len, dat.length);
			out.write(dat,0,n);
			len -= n;
		}
	}

	/**
	 * Reads and discards data 512 bytes at a time until K*1024*N bytes are counted; a zero-length
	 * read or end of stream throws.
	 */
	private void untimedReceive( InputStream in, int K, int N ) throws Exception {
		long len = (long)K * 1024 * N;
		long tot = 0;
		byte[] buf = new byte[512];
		int n = 0;
		while( tot < len ) {
			if( VERBOSE_PROGRESS ) System.out.println("[ConnectionDiagnosis] Reading 0.5k\n");
			n = in.read(buf);
			if(n>0) tot += n;
			if(n==0) throw new Exception("ZERO data length?");
			if(n==-1) throw new Exception("Unexpected end of stream");
		}
	}

    /**
     * Server loop mirroring the client. Both upload commands receive and then answer 1. DOWNLOAD
     * sends paced data and DOWNLOAD_SPEED sends unpaced data, and each then waits for the client's
     * int before answering 1. LATENCY just answers 1. Any other command is skipped and the loop
     * goes on. The link is stopped after DIAGNOSE_FINISHED or after an exception.
     */
    public void serveDiagnosis( NodeLink nl ) {
    	Random r = new Random();
    	InputStream in = nl.getInputStream();
    	OutputStream out = nl.getOutputStream();
    	try{
	    	int command = 0;
		    while( command != PC.DIAGNOSE_FINISHED ) {
				command = StreamUtils.readInt(in);
				if( command == PC.DIAGNOSE_UPLOAD ) {
		    		int K = StreamUtils.readInt(in);
		    		int N = StreamUtils.readInt(in);
		    		untimedReceive( in, K, N );

		    		StreamUtils.writeInt( out, 1 );
					out.flush();
		    	} else if( command == PC.DIAGNOSE_DOWNLOAD ) {
		    		int K = StreamUtils.readInt(in);
		    		int N = StreamUtils.readInt(in);
		    		timedSend(out, K, N, r);

		    		// The client's receipt acknowledgement; its value is not checked.
		    		StreamUtils.readInt(in);

		    		StreamUtils.writeInt( out, 1 );
					out.flush();
		    	} else if( command == PC.DIAGNOSE_UPLOAD_SPEED ) {
		    		int K = StreamUtils.readInt(in);
		    		int N = StreamUtils.readInt(in);
		    		untimedReceive( in, K, N );

		    		StreamUtils.writeInt( out, 1 );
					out.flush();
		    	} else if( command == PC.DIAGNOSE_DOWNLOAD_SPEED ) {
		    		int K = StreamUtils.readInt(in);
		    		int N = StreamUtils.readInt(in);
		    		untimedSend(out, K, N, r);

		    		StreamUtils.readInt(in);

		    		StreamUtils.writeInt( out, 1 );
					out.flush();
		    	} else if( command == PC.DIAGNOSE_LATENCY ) {
		    		StreamUtils.writeInt( out, 1 );
					out.flush();
		    	}
		    }
    	}catch( Exception x ) {
    		x.printStackTrace();
    		System.out.println( "Connection diagnosis failed unexpectedly: "+x);
    	}
		System.out.println( "Connection diagnosis complete" );
		nl.stop();
    }

	public void layerFailed(int layerIndex) {
	}

	public void linkDead(NodeLink link, String reason) {
	}

	/**
	 * The only listener callback with an effect: each link-down counts as one failure in the
	 * report.
	 */
	public void linkDown(NodeLink link, Throwable reason) {
		failures++;
	}

	public void linkOK(NodeLink link) {
	}

	static ConnectionDiagnoser forReferenceJarBuilderOnly;
}
