/*
 * Streams a captured desktop to a remote client as screen-update messages and reacts to the
 * client's control messages. run() builds and primes a ScreenChunkGrabber under the static
 * SCREEN_GRAB_STATIC_LOCK, then waits until initMK2_SendScreens supplies the message streams. It
 * then sends the screen geometry and dispatches every incoming message to handleMessage, while the
 * inner ContinuousScreenSend thread feeds repeated grab requests into the same handleMessage
 * whenever continuous mode is on. A grab hands control to the grabber, which calls back into this
 * object's ScreenChunkProcessor methods: drag translations are detected over the whole screen, and
 * each changed chunk is cache-checked, colour-encoded and either written or batched.
 * endProcessingPixels then flushes the batch, reports the pointer and sleeps to pace the next
 * grab. Both threads share the grabber, the batch, the encoding buffers and the delay fields, and
 * only the grab call itself runs under the static lock.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.tcp.Base64;
import com.syrorio.nodelink.utils.BandwidthBuckets;
import com.syrorio.nodelink.utils.RTTBuckets;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.sdesktop.Util;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerPart;
import com.syrorio.sdesktop.util.FTPUtil;
import com.syrorio.sdesktop.util.HumanInputTracker;
import com.syrorio.sdesktop.util.ScreenDataBatch;
import com.syrorio.shelp.util.FnvHash2D;
import com.syrorio.shelp.util.ProcessCache;
import com.syrorio.shelp.util.ScreenDataDump;
import com.syrorio.shelp.util.ScreenDimension;
import com.syrorio.thp.LevelGzipOutputStream;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.LogicalArray;
import com.syrorio.utils.LogicalArrayUtil;
import com.syrorio.utils.NonNativeLogicalArray;
import com.syrorio.utils.ScreenUtil;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.zip.GZIPOutputStream;

import utils.message.Message;
import utils.message.MessageReader;
import utils.message.MessageWriter;
import utils.progtools.MemoryCache;
import utils.stream.OpenByteArrayOutputStream;
import utils.string.StringToAscii;
import utils.swing.png.PngEncoder;
import utils.switches.Switches;
import utils.vnc.VNC;

public class ScreenServer extends Thread implements MSG, GC, ServerPart, ScreenChunkProcessor, HumanInputTracker {

	/**
	 * Hash used both to locate a dragged block in processEntireScreen and to key whole chunks in
	 * the client chunk cache.
	 */
	FnvHash2D myfnv = new FnvHash2D();

	private final static boolean AIM_66_PERCENT_CPU = true;

	private final static boolean SLEEP_AFTER_GRAB = true;
	/**
	 * Selects the min-sleep rule in endProcessingPixels; the grab branch of handleMessage sets it
	 * true before every grab.
	 */
	private static boolean FORCE_MIN_SLEEP_AFTER_GRAB = true;
	
	/**
	 * When true, the chunk, cached-reference and translation messages of one grab are collected in
	 * batch and written together by endProcessingPixels. beginProcessingPixels refreshes it from
	 * CentralDebugging only after using the old value, so a change applies fully from the
	 * following grab.
	 */
	private static boolean BATCH_UP_SCREEN_DATAS = true;
	
	/**
	 * Guards the writes of grab_override and sendAsPngs made by the setters near the end.
	 */
	Object grab_LOCK = new Object();
	/**
	 * When non-null, every grab request handled by handleMessage is replaced by this message, and
	 * the continuous sender prefers it over the last client request; message 196614 resets it to
	 * null.
	 */
	Message grab_override = null;
	
	/**
	 * Switches output to base64 PNG messages, which also bypasses the chunk cache, colour
	 * run-length encoding and blank unchanged pixels.
	 */
	boolean sendAsPngs = false;

	Util util=new Util();
	MessageReader min;
	MessageWriter mout;
	SDesktopServerController controller;
	SDesktopServerInstance instance;
	ScreenChunkGrabber grabber;
	
	/**
	 * Filled by endProcessingPixels, only for non-empty batches, with the time from GrabSpec
	 * creation until the batch message is ready.
	 */
	public RTTBuckets processingTimeBuckets = new RTTBuckets(); // keep track of how many ms it takes to create a update
	/**
	 * Receives the compressed size of each non-empty batch.
	 */
	public BandwidthBuckets screenSizeBuckets = new BandwidthBuckets();
	
	/**
	 * Reusable output buffer for one chunk's encoded bytes. processPixels grows it to fit and
	 * never shrinks it, and chunkN counts the valid bytes, so anything past chunkN is left over
	 * from earlier chunks.
	 */
	byte[] chunkrgbs=new byte[0];
	int chunkN=0;
	
	//-------------------------------------------------------------------------
	// colour run length encoding
	int[] color=new int[128]; // 128 fits into a byte array without bother! (since in java bytes are signed...)
	/**
	 * Maps each colour found in the current chunk to its palette index in color; the capacity of
	 * 128 with load factor 1.0 matches the 128-colour counting limit.
	 */
	HashMap<Integer, Integer> colorMap=new HashMap<Integer, Integer>(128, 1.0f);
	/**
	 * Per-pixel encoded colour of the current chunk in row order, read back when packing or
	 * run-length coding; a chunk of more than 65536 pixels runs past its end, which the catch in
	 * processPixels reports.
	 */
	int[] tempChunk=new int[65536];
	int tempChunkCount=0;
	/**
	 * Distinct colours seen in the current chunk, counted up to 128; reaching 128 means there are
	 * too many for a palette, and the raw form is kept.
	 */
	int colorsFound=0;
	
	//-------------------------------------------------------------------------
	
	boolean continuousSend=false;
	
	/**
	 * Stop flag read by the message loop in run and by the continuous sender; each loop checks it
	 * once per iteration.
	 */
	boolean die=false;
	
	/**
	 * Last pointer position reported through setLastMousePosition; it is passed into every
	 * GrabSpec.
	 */
	Point last_pos;
	
	/**
	 * Copied into each new GrabSpec, so a change applies from the next grab.
	 */
	boolean useHardwareAcceleratedScreenGrabs = true;
	
	/**
	 * When true, the grabber clears its screen before the next grab so that a full update is sent.
	 */
	boolean clearScreenRequested = false;
	
	/**
	 * If true, when immediatelyBeforeGrab next runs the chunk cache is cleared and the client told to clear its cache.
	 */
	boolean clearCacheRequested = false;
	
	/**
	 * Set true when the user begins a mouse drag, set false when it ends.
	 */
	boolean mouseDragging = false;

	/**
	 * Boxed values 0..127, filled by the static block near the end and stored as colorMap values,
	 * so counting colours needs no new index objects.
	 */
	private static Integer[] STATIC_INTS = new Integer[128];
	/**
	 * Compared with lastRequestedScreen in sendScreenSize, so a differing value forces a resend.
	 */
	private int requestedScreen = 0;
	/**
	 * When set and logged in, sendScreenSize takes the screen size from the VNC pixel format
	 * instead of the local display.
	 */
	VNC vncConnection;
	
	/**
	 * Only sets flags. run stops after its current message, which may mean waiting in min.read,
	 * and the continuous sender stops at the start of its next loop pass.
	 */
	public void die() {
		die=true;
		if (grabber!=null) grabber.die=true;
	}
	
	/**
	 * Only logs and stores the choice; spinUp and handleMessage copy it into each GrabSpec they
	 * build.
	 */
	public void setUseHardwareAcceleratedScreenGrab(boolean b) {
		if (b)
			System.out.println("[ScreenServer] Asked to use hardware acceleration for screen updates where possible");
		else
			System.out.println("[ScreenServer] Asked to NOT use hardware acceleration for screen updates where possible");
		if (useHardwareAcceleratedScreenGrabs != b) {
			useHardwareAcceleratedScreenGrabs = b; 
		}
	}
	
	/**
	 * Counts processors for the multi-core sleep rule in endProcessingPixels; if the call fails
	 * the count stays 0 and that rule is never used.
	 */
	public ScreenServer() {
		super("ScreenServerThread");
		initedSoRun=false;
		try {
			coresAvailable=Runtime.getRuntime().availableProcessors();
		} catch (Throwable t) {
		}
	}
	
	/**
	 * Starts run() on this thread, which builds the grabber and then waits for initMK2_SendScreens
	 * before reading messages.
	 */
	public void initMK1_ScreenGrabber() {
		System.out.println("[ScreenServer] InitMK1 ScreenGrabber");
        start();
	}

	/**
	 * Processor count read in the constructor; a value above one enables the short-sleep rule in
	 * endProcessingPixels.
	 */
	int coresAvailable = 0;
	/**
	 * Set by initMK2_SendScreens once min and mout exist; run polls it before using the streams.
	 */
	boolean initedSoRun = false;
	HumanInputTracker inputTracker;

	/**
	 * Only stores the connection; capture switches to it in loginCaptureViaVNC.
	 */
	public void initCaptureViaVNC(VNC vnc) throws Exception {
		vncConnection = vnc;
	}
	
	/**
	 * Needs both initCaptureViaVNC and a built grabber. Zeroing lastScreenSizeSent lifts the
	 * one-second throttle, so the next sendScreenSize reports the VNC screen size at once.
	 */
	public void loginCaptureViaVNC(String[] credentials) throws Exception {
		vncConnection.login(credentials);
		lastScreenSizeSent = 0;
		grabber.enableCaptureViaVNC(vncConnection);
	}
	
	/**
	 * Zeroing lastScreenSizeSent lets the next sendScreenSize report the local screen at once.
	 * Without a grabber, the stored initialisation thread is started instead; that needs
	 * setInitialisationThread first and, like any Thread, can be started only once.
	 */
	public void disableCaptureViaVNC() {
		vncConnection = null;
		lastScreenSizeSent = 0;
		if (grabber != null) {
			grabber.disableCaptureViaVNC();
		}
		else { // no local grabber yet, so retrigger the initialisation thread
			delayedInitialisationThread.start();
		}
	}


	//-MK2--------------------------------------------------------------------------
	public void initMK2_SendScreens(SDesktopServerInstance instance, SDesktopServerController controller, InputStream input, OutputStream output) {
		// The streams are created before initedSoRun is set, because run starts reading min as
		// soon as it sees the flag; the continuous sender is also started here, so it runs only
		// once a connection exists.
		System.out.println("[ScreenServer] InitMK2 ScreenGrabber");
        
        this.controller=controller;
        this.instance = instance;
        min=new MessageReader(input);
		mout=new MessageWriter(output);
        
        continuous_screen_send = new ContinuousScreenSend();
		continuous_screen_send.start();
		
		initedSoRun = true;
	}
	
	/**
	 * Source for mostRecentAffectiveInput; without one, that method reports 0.
	 */
	public void setHumanInputTracker(HumanInputTracker info) {
		this.inputTracker = info;
	}
	
	public long mostRecentAffectiveInput() {
		if (inputTracker != null) {
			return inputTracker.mostRecentAffectiveInput();
		}
		return 0;
	}
	
	/**
	 * Grabber shutdown errors are swallowed so that the references below are still dropped.
	 */
	public void cleanUp(boolean lastConnectionAlive) {
		try {
			grabber.cleanUpForShutdown();
		}
		catch (Throwable t) {
		}
		grabber = null;
		util = null;
		colorMap = null;
		color = null;
		tempChunk = null;
	}

	//-MK1-------------------------------------------------------------------------------------------------------
	public void run() {
		
		// Kept outside the try so the last message read can be printed when the loop fails.
		Message m=null;
		
		try{
			try {
				// The grabber is built and primed under the static lock and only then published to
				// the field, so other threads see either null or a primed grabber; spinUp takes
				// the same lock again, which Java monitors allow.
				ScreenChunkGrabber tmp=new ScreenChunkGrabber(this);
				synchronized(SCREEN_GRAB_STATIC_LOCK) {
					System.out.println("[ScreenServer] Spinning up grabber now");
					spinUp(tmp);
					System.out.println("[ScreenServer] Spun up");
					grabber=tmp;
				}
			} catch (AWTException e) { e.printStackTrace(); }
			
			long tInited = System.currentTimeMillis();
			
			// Polls every 20 ms for initMK2_SendScreens. After 600000 ms (10 minutes) it returns
			// and skips instance.died(), since instance is still null at that point.
			while (!initedSoRun) {
				try {Thread.sleep(20);} catch (Exception e) {}
				if (System.currentTimeMillis() - tInited > 1000*60*10) {
					System.out.println("[ScreenServer] not spun up after 10 minutes, exiting..."); 
					return; 
				}
			}
			
			// The client receives the screen geometry before any screen data.
			sendScreenSize();
			
			// All client messages are handled on this thread in arrival order; a read IOException
			// ends the loop and is reported below as a lost connection.
			while (!die) {
				m=min.read();
				handleMessage(m);
			}
			
		} catch(IOException e) {
			if (CentralDebugging.PRINT_STACK_ON_CONNECTION_FAIL) {
				System.out.println("(Screen Server) LAST MESSAGE:"+m);
				e.printStackTrace();
			}
			else {
				System.out.println("[ScreenServer] "+e);
			}
			log("[ScreenServer] Connection terminated");
		} catch(Throwable t) {
			log("An unclassified error occurred in ScreenServer: "+Debugger.getStackTrace(t));
			System.out.println("(Screen Server) LAST MESSAGE:"+m);
			t.printStackTrace();
		}

		// Reached after either failure path, so the instance is told the screen channel has ended.
		instance.died();
	}
	
	/**
	 * Without a grabber, the coordinate helpers act as if nothing were mapped: this one returns
	 * {0,0}, every coordinate counts as valid, and the translate methods return their input.
	 */
	public int[] getValidCoord() {
		if (grabber == null)
			return new int[2];
		return grabber.getValidCoord();
	}

	public boolean isCoordValid(int x, int y) {
		if (grabber == null)
			return true;
		return grabber.isCoordValid(x, y);
	}

	public int translateX(int x) {
		if (grabber == null)
			return x;
		return grabber.translateX(x);
	}

	public int translateY(int y) {
		if (grabber == null)
			return y;
		return grabber.translateY(y);
	}
	public int translateReverseX(int x) {
		if (grabber == null)
			return x;
		return grabber.translateReverseX(x);
	}

	public int translateReverseY(int y) {
		if (grabber == null)
			return y;
		return grabber.translateReverseY(y);
	}
	/**
	 * Runs one full-screen grab whose chunks go to an EmptyChunkProcessor, then clears the
	 * grabber's screen, so its state is set up but the first real grab still sends a full update.
	 * The GrabSpec arguments follow the order used in handleMessage: enc 3, fil 51, comp 101,
	 * coldepth 256, delay 0. Errors are printed and swallowed.
	 */
	private void spinUp(ScreenChunkGrabber grabber) {
		try {
			synchronized(SCREEN_GRAB_STATIC_LOCK) {
				Dimension size=grabber.getPhysicalScreenSize();
				int x=0;
				int y=0;
				int w=size.width;
				int h=size.height;
				GrabSpec spec = new GrabSpec(x, y, w, h, 3, 51, 101, 256, 0, last_pos, useHardwareAcceleratedScreenGrabs, false);
				grabber.processChanges(spec, new EmptyChunkProcessor());
				grabber.clearScreen();
			}
		} catch (Throwable tt) {
			tt.printStackTrace();
		}
	}
	
	/**
	 * Values from the last screen-size message, compared in sendScreenSize so that the message
	 * goes out only on a change.
	 */
	long lastScreenSizeSent=0;
	int lastScreenSizeW=0;
	int lastScreenSizeH=0;
	int lastScreenCount=1;
	int lastRequestedScreen = 0;
	Rectangle lastRequestedArea;
	
	/**
	 * Width from the last screen-size message sent, 0 before the first.
	 */
	public int getLastScreenWidth() {
		return lastScreenSizeW;
	}
	
	public int getLastScreenHeight() {
		return lastScreenSizeH;
	}
	
	/**
	 * Writes the message only when the size, screen count, requested screen or requested area
	 * changed. lastScreenSizeSent is updated even when nothing is sent, so after a check at 0 ms a
	 * screen change at 500 ms is not reported until a call after 1000 ms. The area is compared by
	 * reference, so each new Rectangle from an area request counts as a change even with equal
	 * values.
	 */
	public void sendScreenSize() throws IOException {
		
		if ((System.currentTimeMillis()-lastScreenSizeSent)>1000) { // check at most once a second
			lastScreenSizeSent=System.currentTimeMillis();
	
			Dimension screen_size=null;
			int screenCount = 1;
			ScreenDimension[] dimensions = null;
			// A VNC source always reports one screen and no per-screen list, so the single
			// whole-screen entry is written below.
			if (vncConnection != null) {
				screenCount = 1;
				screen_size=new Dimension(vncConnection.getCurrentPixelFormat().getScreenWidth(), vncConnection.getCurrentPixelFormat().getScreenHeight());
			}
			else {
				screen_size=ScreenDimension.getPhysicalScreenSize();			
				// Screens are enumerated only once a grabber exists; before that, dimensions stays
				// null and the single whole-screen entry is used.
				if (grabber!=null) {
					dimensions = ScreenDimension.detectScreenDimensions();
					screenCount = dimensions.length;
				}
				// An empty enumeration is replaced by one screen covering the whole physical size.
				if (screenCount < 1) {
					screenCount = 1;
					dimensions = new ScreenDimension[1];
					dimensions[0] = new ScreenDimension(0, 0, screen_size.width, screen_size.height, 0, "");
				}
			}
			if (screen_size.width!=lastScreenSizeW || screen_size.height!=lastScreenSizeH ||
					screenCount != lastScreenCount || requestedScreen != lastRequestedScreen || requestedArea != lastRequestedArea) {
				if (screen_size.width==-1 || screen_size.height==-1) {
					System.out.println("[ScreenServer] Error: Screen size detected as "+screen_size.width+","+screen_size.height);
				}
				// Layout: area x, y, width, height, the screen count, then four ints (x, y, width,
				// height) per screen; without a requested area, the area is the whole screen from
				// 0,0.
				Message m = new Message(196613);
				if (requestedArea == null) {
					m.append(0);
					m.append(0);
					m.append(screen_size.width);
					m.append(screen_size.height);
					m.append(screenCount);
					System.out.println("[ScreenServer] No requested area: 0 0 "+screen_size.width+" "+screen_size.height+" "+screenCount);
				}
				else {
					m.append(requestedArea.x);
					m.append(requestedArea.y);
					m.append(requestedArea.width);
					m.append(requestedArea.height);
					m.append(screenCount);
					System.out.println("[ScreenServer] Requested area: "+requestedArea.x+" "+requestedArea.y+" "+requestedArea.width+" "+requestedArea.height+" "+screenCount);
				}
				if (dimensions != null) {
					// screenCount equals dimensions.length whenever dimensions came from
					// detection, so every screen is written once.
					for (int i=0; i<screenCount; i++) {
						System.out.println("[ScreenServer] Screen "+i+": "+dimensions[i]);
						m.append(dimensions[i].getPhysicalBounds().x);
						m.append(dimensions[i].getPhysicalBounds().y);
						m.append(dimensions[i].getPhysicalBounds().width);
						m.append(dimensions[i].getPhysicalBounds().height);
					}
				}
				else {
					System.out.println("[ScreenServer] No per-screen dimensions. Returning 0 0 "+screen_size.width+" "+screen_size.height);
					m.append(0);
					m.append(0);
					m.append(screen_size.width);
					m.append(screen_size.height);
				}
				mout.write(m);
				
				// Stored only after mout.write succeeds, so a failed write leaves the old values
				// and the next check, a second later, tries again.
				lastScreenSizeW=screen_size.width;
				lastScreenSizeH=screen_size.height;
				lastScreenCount=screenCount;
				lastRequestedScreen=requestedScreen;
				lastRequestedArea=requestedArea;
				System.out.println("[ScreenServer] Sending screen "+lastScreenSizeW+"x"+lastScreenSizeH+" "+lastScreenCount);
				
			}
		}
	}
	
	/**
	 * Set once the poor-connection warning has been sent and never cleared here, so the warning
	 * goes out at most once per server.
	 */
	boolean sentWarning = false;
	/**
	 * Time the flow rate first fell below 11 KB/s in the current poor stretch; 0 while the rate is
	 * good.
	 */
	long poorSince = 0;
	ContinuousScreenSend continuous_screen_send;
	/**
	 * Most recent 196609 request from the client, replayed by the continuous sender.
	 */
	Message last_grab_message;
	/**
	 * Background loop that, while continuousSend is on, watches the connection rate and keeps
	 * issuing grabs through handleMessage, sleeping 250 ms per pass while it is off. While on, it
	 * has no sleep of its own; its pace comes from how long each handled grab takes.
	 */
	class ContinuousScreenSend extends Thread
	{
		public void run() {
			while (!die)
			{
				if (CentralDebugging.SCR_SEND_THREAD_VERBOSE) System.out.println("ContinuousSendThread: loop begin");
				
				if (continuousSend)
				{
					try {
						
						// A warning needs flow control in use and a rate under 11 KB/s for over
						// 20000 ms without a break. With readings of 8 at 0 s and 9 at 21 s, the
						// warning goes out at 21 s; a reading of 12 at 10 s would have reset
						// poorSince and restarted the count.
						if (!sentWarning) {
							double ratekb = instance.directSocket.getCurrentFlowRateKB();
							boolean using_flow_control = instance.directSocket.isUsingFlowControl();
							if (using_flow_control) {
								if (ratekb >= 11.0) {
									poorSince = 0;
								}
								else {
									if (poorSince == 0)
										poorSince = SafeClock.currentTimeMillis();
									long poorElapsed = SafeClock.currentTimeMillis() - poorSince;
									if (poorElapsed > 20000) {
										System.out.println("[ScreenServer] rate has been poor for more than 20 seconds now, sending a warning");
										sentWarning = true;
										instance.warnPoorConnection();
									}
								}
							}
							else { // make sure new bad times that occur after some good ones don't get taken into account next time it's poor
								poorSince = 0;
							}
						}
					
					} catch (Exception ignored) {}
					
					if (CentralDebugging.SCR_SEND_THREAD_VERBOSE) System.out.println("ContinuousSendThread: continuousSend is ON");
					
					try {
						// A set override wins over the last client request.
						Message toUse = null;
						if (grab_override != null) {
							if (CentralDebugging.SCR_SEND_THREAD_VERBOSE) System.out.println("ContinuousSendThread: sending grab message based on override");
							toUse = grab_override;
						}
						else if (last_grab_message != null) {
							if (CentralDebugging.SCR_SEND_THREAD_VERBOSE) System.out.println("ContinuousSendThread: sending grab message based on last grab request");
							toUse = last_grab_message;
							
							// force a from-scratch grab based on the last grab request
							Message tmp = new Message(196625);
							tmp.appendAll(last_grab_message);
							handleMessage(tmp);
						}
						
						// The chosen message is wrapped as a 196625 grab so it takes the grab
						// branch of handleMessage, where a set override again replaces it.
						if (toUse != null) {
							if (CentralDebugging.SCR_SEND_THREAD_VERBOSE) System.out.println("ContinuousSendThread: requesting full grab");
							Message tmp = new Message(196625);
							tmp.appendAll(toUse);
							handleMessage(tmp);
							if (CentralDebugging.SCR_SEND_THREAD_VERBOSE) System.out.println("ContinuousSendThread: completed grab message processing");
						}
						else {
							if (CentralDebugging.SCR_SEND_THREAD_VERBOSE) System.out.println("ContinuousSendThread: no grab message to use");
						}
					}
					catch (Throwable t) { System.out.println("ERROR IN CONTINUOUS SCREEN SEND! ("+lastScreenSizeW+","+lastScreenSizeH+")"); t.printStackTrace(); try{Thread.sleep(40); } catch(Throwable tt) {}}
				}
				else {
					if (CentralDebugging.SCR_SEND_THREAD_VERBOSE) System.out.println("ContinuousSendThread: continuousSend is OFF");
					try { Thread.sleep(250); } catch (Exception e) {}
				}
			}
			System.out.println("Continuous screen send thread stopping (die set to true)");
		}
	}
	
	/**
	 * Delay in ms between grabs, passed into each GrabSpec; it comes from the client request, or
	 * from ADAPTIVE_DELAY when adaptive delay is on.
	 */
	long LAST_GRAB=0;
	long SUGGESTED_DELAY=40;
	/**
	 * Adjusted by handleLagEcho, and reset to 40 on each grab while adaptive delay is off.
	 */
	long ADAPTIVE_DELAY=40;
	
	/**
	 * Lag of the previous echo, compared with the next one to choose between growing and shrinking
	 * the delay.
	 */
	long previousLag;
	/**
	 * Time the current grab started, sent to the client by lagScreenSent.
	 */
	long recentStart;
	
	/**
	 * Called both from run and from the continuous sender, so its branches can run on either
	 * thread; unknown types are only logged.
	 */
	public void handleMessage(Message m) throws IOException {
        int type=m.getType();
        
        if (type==196624) {
        	// Turning continuous mode on also slows file transfers and asks the instance for low
        	// latency; turning it off reverses both.
        	continuousSend=((Boolean)m.get(0)).booleanValue();
        	if (continuousSend) {
				FTPUtil.SLOW_DOWN_FOREVER();
				instance.setLowLatencyRequired(true);
        	}
			else {
				FTPUtil.SPEED_UP_FOREVER();
				instance.setLowLatencyRequired(false);
			}
        }
        else if (type==196627) {
        	// Deferred: the clear takes effect on the next 196609 request, or on the next grab
        	// when sending PNGs.
        	clearScreenRequested=true;
        }
        else if (type==196614) {
        	// Clears the grabber's copy of the screen so the next grab sends everything, then
        	// echoes the message back to the client.
        	grabber.clearScreen();
        	grab_override = null; // make sure a recent full screen override grab isn't later restored via a continuous send
        	mout.write(m);
        }
        else if (type==196615) {
        	mout.write(m);
        }
        else if (type==196632) {
        	handleLagEcho(m);
        }
        else if (type==196630) {
        	// Four ints x, y, width and height set the area; an empty message clears it. The new
        	// area forces a screen-size resend (still subject to the one-second throttle), then
        	// output switches to PNG and the next grab starts from a cleared screen.
        	if (m.length()>0) {
        		int x=((Integer)m.get(0)).intValue();
        		int y=((Integer)m.get(1)).intValue();
        		int width=((Integer)m.get(2)).intValue();
        		int height=((Integer)m.get(3)).intValue();
        		requestedArea = new Rectangle(x,y,width,height);
        	}
        	else {
        		requestedArea = null;
        	}
        	
        	sendScreenSize(); // before we send screen, send dimensions.
        	
        	setSendScreenAsPngs(true);
        	clearScreenRequested=true;
        }
        else if (type==196609) {
        	
        	// The request is only stored here, for the continuous sender; a pending clear is
        	// applied now and also marks the client's chunk cache for clearing in
        	// immediatelyBeforeGrab.
        	last_grab_message = m;
        	
        	if (clearScreenRequested) {
				clearScreenRequested=false;
				grabber.clearScreen();
	        	clearCacheRequested = true;
			}
        }
        else if (type==196625) {
        	
        	// In PNG mode a pending clear is applied here at grab time, and the chunk cache is
        	// left alone.
        	if (sendAsPngs && clearScreenRequested) {
				clearScreenRequested=false;
				grabber.clearScreen();
			}
        	
        	lagBeginScreen();
			if (CentralDebugging.MSG_VERBOSE) log("SCREEN_GRAB "+m);
			try {
				// A set override replaces the request whatever the incoming message says; reading
				// it under grab_LOCK pairs with setOverridingGrabMessage.
				if (grab_override != null) {
					synchronized(grab_LOCK) {
						m = grab_override;
					}
				}
				
				int x;
				int y;
				int w;
				int h;
				int enc;
				int fil;
				int comp;
				int coldepth;
				
				// The minimal form packs the request into three ints. The first two hold x and y,
				// then w and h, as 16-bit halves, so 0x00640032 gives x=100 and y=50. The third
				// holds enc in bits 31-29, fil-50 in bits 28-27, comp-100 in bits 26-24, a scale
				// field in bits 23-22, coldepth in bits 21-14 and the delay in bits 13-0. Coldepth
				// is therefore at most 255 and the delay at most 16383 ms; a fil field of 1 gives
				// fil 51.
				if (CentralDebugging.SCR_USE_MINIMAL_ENCODING) {
					int tmp=((Integer)m.get(0)).intValue();
					x=(0xffff&(tmp>>>16));
					y=(0xffff&tmp);
					tmp=((Integer)m.get(1)).intValue();
					w=(0xffff&(tmp>>>16));
					h=(0xffff&tmp);
					tmp=((Integer)m.get(2)).intValue();
					enc=(tmp>>>29);
					fil=((tmp&0x1fffffff)>>>27)+50;
					comp=((tmp&0x07ffffff)>>>24)+100;
					int scal=((tmp&0x00ffffff)>>>22)+150;
					coldepth=((tmp&0x003fffff)>>>14);
					SUGGESTED_DELAY=(0x00003fff&tmp);
				}
				else {
					// Plain form: eight ints, then an optional colour depth and delay; the delay
					// is read as any Number.
					x=((Integer)m.get(0)).intValue();
					y=((Integer)m.get(1)).intValue();
					w=((Integer)m.get(2)).intValue();
					h=((Integer)m.get(3)).intValue();
					enc=((Integer)m.get(4)).intValue();
					fil=((Integer)m.get(5)).intValue();
					comp=((Integer)m.get(6)).intValue();
					int scal=((Integer)m.get(7)).intValue(); // not currently used
					coldepth=256; // default when the client doesn't report a colour depth
					if (m.length()>8)
						coldepth=((Integer)m.get(8)).intValue();
					if (m.length()>9)
						SUGGESTED_DELAY=((Number)m.get(9)).intValue();
				}
				
				// Set on every grab, so endProcessingPixels uses the min-sleep rule unless the
				// multi-core rule applies first.
				FORCE_MIN_SLEEP_AFTER_GRAB = true;

				// With adaptive delay on, the client's suggestion is overwritten by the value
				// steered by lag echoes; otherwise the adaptive value restarts at 40 ms.
				if (CentralDebugging.SCR_ADAPTIVE_DELAY)
					SUGGESTED_DELAY = ADAPTIVE_DELAY;
				else
					ADAPTIVE_DELAY = 40;
				
				boolean lowQuality = false;
				// While dragging, the grabber is asked for lower quality when the debug switch
				// allows it.
				if (CentralDebugging.LOW_COLDEPTH_ON_DRAG && mouseDragging) {
					lowQuality = true;
				}
				
				GrabSpec spec = new GrabSpec(x, y, w, h, enc, fil, comp, coldepth, SUGGESTED_DELAY, last_pos, useHardwareAcceleratedScreenGrabs, lowQuality);
	
				// The lock is static, so the grabs of all ScreenServer instances in the process
				// run one at a time.
				synchronized(SCREEN_GRAB_STATIC_LOCK) {
					grabber.processChanges(spec, this);
				}

			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				log("bad screen grab message "+m);
			}
        }
        else {
            log("unrecognised screen server message "+m);
        }
	}
	
	/**
	 * The last ten lag values recorded by handleLagEcho.
	 */
	LinkedList lags = new LinkedList();
	/**
	 * Shared by every instance through the static field, so spin-up and grabs never overlap across
	 * servers.
	 */
	static Object SCREEN_GRAB_STATIC_LOCK;
	static {
		// one lock shared by all screen grabs
		SCREEN_GRAB_STATIC_LOCK = new Object();
	}
	
	/**
	 * Measures the time since the grab start carried in the echoed message and steers
	 * ADAPTIVE_DELAY. A lag larger than the previous one raises the delay by about 11%, while an
	 * equal or smaller one lowers it by 10%, with the long cast truncating. From 40 ms, a rising
	 * lag gives 44 (40*1.111 = 44.4), then a falling one gives 39 (44*0.9 = 39.6). Does nothing
	 * unless adaptive delay is on.
	 */
	private void handleLagEcho(Message m) {
		if (!CentralDebugging.SCR_ADAPTIVE_DELAY)
			return;
		
		long sentAt = ((Long)m.get(0)).longValue();
		long lag = (System.currentTimeMillis()-sentAt);
		
		if (lag>previousLag)
			ADAPTIVE_DELAY = (long)(ADAPTIVE_DELAY * 1.111111111);
		else
			ADAPTIVE_DELAY = (long)(ADAPTIVE_DELAY * 0.9);
		
		previousLag = lag;

	    // After adding, an eleventh entry pushes out the oldest, so ten are kept.
	    lags.add(new Long(lag));
	    if (lags.size()>10) {
	      lags.removeFirst();
	      long tot=0;
	      for (int i=0; i<lags.size(); i++) {
	        long tmp=((Long)lags.get(i)).longValue();
	        tot+=tmp;
	      }
	    }
	}
	
	/**
	 * Stamps the start of a grab. lagScreenSent sends this stamp after a non-empty batch, and an
	 * incoming message of the same type carries a timestamp back to handleLagEcho.
	 */
	private void lagBeginScreen() {
		if (!CentralDebugging.SCR_ADAPTIVE_DELAY)
			return;
		
		recentStart = System.currentTimeMillis();
	}
	
	/**
	 * Called only after a non-empty batch has been written, so grabs that changed nothing are not
	 * timed.
	 */
	private void lagScreenSent() throws IOException {
		if (!CentralDebugging.SCR_ADAPTIVE_DELAY)
			return;
		
		Message m = new Message(196632);
		m.append(recentStart);
		mout.write(m);
	}
	
	/**
	 * Sends the geometry first so the client knows the screen size before the chunks arrive.
	 * Without batching, the start marker goes out now; with batching, endProcessingPixels sends it
	 * only for a non-empty batch.
	 */
	public void beginProcessingPixels(GrabSpec spec) throws IOException {
		sendScreenSize();
		
		if (!BATCH_UP_SCREEN_DATAS) {
			Message msg_packets_start = new Message(196610);
			mout.write(msg_packets_start);
		}
		
		BATCH_UP_SCREEN_DATAS =! CentralDebugging.SCR_NO_BATCH_SCREEN_PACKETS;
	}


	/**
	 * Set when processEntireScreen issues a translation in the current grab; processPixels then
	 * stops sending chunks immediately.
	 */
	boolean haveIssuedTranslate = false;
	boolean wasDraggingOnLastGrab = false;
	
	/**
	 * Pointer at the previous and the current grab: mouseCur is taken in immediatelyBeforeGrab and
	 * moved to mousePrev by processEntireScreen.
	 */
	Point mousePrev;
	Point mouseCur;
	
	/**
	 * Grab timestamp and per-grab counter, used only in the names of debug PNG dump files.
	 */
	long screenGrabDebugID;
	int screenDumpN;
	
	/**
	 * Rows found translatable in the current drag check, each stored as int[]{startX, y, width}.
	 */
	ArrayList translateScanlines = new ArrayList();
	
	/**
	 * Max translation delta recorded since this server was created
	 */
	int maxTranslateDelta = 0;
	
	/**
	 * Created on the first cached chunk in processPixels; maps a chunk's pixel hash to the id the
	 * client stored it under.
	 */
	MemoryCache chunkCache;
	
	/**
	 * Runs before each grab. A requested cache clear tells the client first and then empties the
	 * local cache, so both sides drop their entries at the same point in the stream; the request
	 * is cleared even if the write fails. The pointer is sampled once here for the drag check.
	 */
	public void immediatelyBeforeGrab() {
		if (CentralDebugging.CACHE_ALL_CHUNKS && chunkCache != null && clearCacheRequested) {
			try {
				mout.write(new Message(196642));
				chunkCache.clear();
			}
			catch (Exception x) {
				x.printStackTrace();
			}
			clearCacheRequested = false;
		}
		
		screenGrabDebugID = System.currentTimeMillis();
		screenDumpN = 0;
		
		if (grabber != null)
			mouseCur = grabber.getPointer();
		else
			mouseCur = null;
	}
	
	/**
	 * Detects screen content that moved with the pointer during a drag and tells the client to
	 * copy those rows instead of resending them. It samples a column below the old pointer and
	 * walks left to the first differing column to guess the dragged object's edge. A 32x64 block
	 * near that edge is hashed in filter and searched for in screen, within a 24x24 window at the
	 * same offset from the new pointer. On a match, it collects the rows whose destination in
	 * screen equals their source in filter. Returns true only when a translation message was
	 * written or batched.
	 */
	public boolean processEntireScreen(NonNativeLogicalArray filter, ScreenUtil screen, Rectangle valid, Dimension ssize) throws IOException {
		
		if (CentralDebugging.STORE_SCREEN_DEBUG_DUMPS) {
			ScreenDataDump.dumpToPng("screen_debug_"+screenGrabDebugID+"_"+screenDumpN+"-beforeprocessing.png", filter, 0, 0, filter.getWidth(), filter.getHeight());
		}
		
		haveIssuedTranslate = false;
	
		// With no pointer reading there is no check; the first reading is only remembered.
		if (mouseCur == null) {
			return false;
		}
		else if (mousePrev == null) {
			mousePrev = mouseCur;
			return false;
		}
		else {
			Point mouseWas = new Point(mousePrev);
			Point mouseNow = new Point(mouseCur);
	
			// mousePrev moves on before any early return, so each grab is compared with the one
			// just before it.
			mousePrev = mouseCur;
			
			// An unmoved pointer cannot have dragged anything.
			if (mouseWas.x == mouseNow.x && mouseWas.y == mouseNow.y) {
				return false;
			}
			
			if (mouseDragging) {
				wasDraggingOnLastGrab=true;
			}
			
			// Checks run while a drag is reported, or always when DETECT_DRAGS_ALWAYS is on.
			if (mouseDragging || wasDraggingOnLastGrab || CentralDebugging.DETECT_DRAGS_ALWAYS) {
				if (wasDraggingOnLastGrab) {
					wasDraggingOnLastGrab = false;
				}
				
	            // find best guess at upper left hand corner
				int deltaX = 999999;
				// 999999 marks that no differing column has been found.
				int deltaY = 999999;
				
				if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE) System.out.println("[ScreenServer] translation check "+mouseWas+" -> "+mouseNow);
	            // Pointer positions outside the screen size abort the check.
	            if (mouseWas.x<0 || mouseWas.y<0 || mouseWas.x>ssize.width || mouseWas.y>ssize.height) {
	            	if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE) System.out.println("[ScreenServer] old mouse coords are invalid");
	            	return false;
	            }

	            if (mouseNow.x<0 || mouseNow.y<0 || mouseNow.x>ssize.width || mouseNow.y>ssize.height) {
	            	if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE) System.out.println("[ScreenServer] new mouse coords are invalid");
	            	return false;
	            }
	
				// 50 rows sampled every 5 pixels, giving 10 samples in vals.
				int scan_height = 50;
				int scan_gran = 5;
				
				int[] vals = new int[scan_height / scan_gran];
				
				try {
					int n=0;
					for (int y=mouseWas.y; y<mouseWas.y + scan_height; y+=scan_gran) // scan_height scanlines from starting pointer position
					{
						vals[n++] = filter.getXY(mouseWas.x, y);
					}

					// The walk starts at the pointer column itself, which always matches, and
					// moves left; the first column where any sample differs sets deltaX and
					// deltaY. With the pointer at (200,100) and a first difference at column 180
					// on the sample at y=115, deltaX=-20 and deltaY=15; setting x=-1 ends the
					// outer loop.
					for (int x=mouseWas.x; x>=0; x--) // scan backwards until a column differs from the one under the pointer
					{
						n=0;
						for (int y=mouseWas.y; y<mouseWas.y + scan_height; y+=scan_gran)
						{
							if (vals[n++] != filter.getXY(x, y)) {
								deltaX = x - mouseWas.x; 
								deltaY = y - mouseWas.y;
								x = -1;
								break;
							}
						}
					}
				}
				catch (ArrayIndexOutOfBoundsException x) {
					return false;
				}
	            
				if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE) System.out.println("[ScreenServer] translation check starting at "+deltaX+","+deltaY);
				
				// No differing column all the way to x=0 means there is no edge to match.
				if (deltaX==999999 || deltaY==999999) {
					return false;
				}
                            
	            // The source block is 32x64 and is searched for within ±12 pixels in each
	            // direction.
	            int hashW = 32;
	            int hashH = 64;
	            int spaceW = 24;
	            int spaceH = 24;
	            int spaceW2 = spaceW/2;
	            int spaceH2 = spaceH/2;
	            
	            // try hash at mouse pointer guess first then on fail at other possible drag delta
	            int[] deltaXs = new int[] {deltaX-3, deltaX-hashW+3};
	            // Two candidates: a block starting 3 pixels left of and above the edge, then one
	            // reaching 29 pixels further left. With deltaX=-20 and deltaY=15 they start at
	            // offsets (-23,12) and (-49,12).
	            int[] deltaYs = new int[] {deltaY-3, deltaY-3};
	            for (int candidate=0; candidate<deltaXs.length; candidate++) {
	            	deltaX = deltaXs[candidate];
	            	deltaY = deltaYs[candidate];
		
		            int fromX = mouseWas.x + deltaX;
		            int fromY = mouseWas.y + deltaY;
		            
		            // clamp the source position to the screen
	                {
	                	// Clamping moves deltaX and deltaY along with the source, so the
	                	// destination guess keeps the same offset from the new pointer: with
	                	// mouseWas.x=10 and deltaX=-23, fromX=-13 becomes 0 and deltaX becomes
	                	// -10.
	                	if (fromX<0) { int tmp = (fromX - 0); deltaX+=-tmp; fromX+=-tmp; } 
	                	if (fromY<0) { int tmp = (fromY - 0); deltaY+=-tmp; fromY+=-tmp; }
	                	if (fromX>ssize.width) { int tmp = (fromX - ssize.width); deltaX-=tmp; fromX-=tmp; }
	                	if (fromY>ssize.height) { int tmp = (fromY - ssize.height); deltaY-=tmp; fromY-=tmp; }
	                }
	                
					long srcHash = 0;
					try {
						// The source hash comes from filter at the old position; an out-of-range
						// block aborts the check.
						srcHash = myfnv.hashCached(filter, fromX, fromY, hashW, hashH);
					}
					catch (ArrayIndexOutOfBoundsException x) {
						return false;
					}
					if (CentralDebugging.STORE_SCREEN_DEBUG_DUMPS) {
						ScreenDataDump.dumpToPng("screen_debug_"+screenGrabDebugID+"_"+screenDumpN+"-translatematch.png", filter, mouseWas.x + deltaX, mouseWas.y + deltaY, hashW, hashH);
					}
	                
	                int toX = mouseNow.x + deltaX;
	                int toY = mouseNow.y + deltaY;

	                // The whole search window, padded by the block size, must lie inside the grab
	                // rectangle; otherwise the check ends at once rather than trying the other
	                // candidate.
	                if (!valid.contains(toX-spaceW2, toY-spaceH2) || !valid.contains(toX+spaceW2+hashW, toY+spaceH2+hashH)) {
	                	if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE) System.out.println("[ScreenServer] translation check start point is out of grab rectangle");
	                	return false;
	                }
	                
                	if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE) System.out.println("[ScreenServer] searching for translation at "+toX+","+toY);
	                
	                boolean found = false;
	                // Coordinates are relative to the grab rectangle; the window is 56x88 pixels.
	                LogicalArray search = screen.fetchArray(toX-spaceW2-valid.x, toY-spaceH2-valid.y, hashW+spaceW, hashH+spaceH);
	                int xoff=0;
	                int yoff=0;
	                // The first matching offset in row order wins; subtracting 12 turns offsets
	                // into -12..+11 around the guess.
	                for (yoff=0; yoff<spaceH; yoff++) {
		                for (xoff=0; xoff<spaceW; xoff++) {
		                	long searchHash = myfnv.hashCached(search, xoff, yoff, hashW, hashH);
		                	if (srcHash==searchHash) {
								xoff -= spaceW2;
								yoff -= spaceH2;
								
								// toX and toY become the matched destination of the source block.
								toX = toX + xoff;
								toY = toY + yoff;
								
								if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE) System.out.println("[ScreenServer] translation match found at relative pointer offset "+xoff+","+yoff);
								if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE) System.out.println("[ScreenServer] +++++TRANSLATING+++++ "+fromX+","+fromY+" -> "+toX+","+toY+" (=="+(toX - fromX)+","+(toY - fromY)+")");
								
								found = true;
		                		break;
		                	}
		                }
	                	if (found)
	                		break;
	                }
	                
	                if (found) {
		            	// Tracks the largest offset seen while dragging, for logging only.
		            	if (mouseDragging || wasDraggingOnLastGrab) {
		            		if (Math.abs(xoff) > maxTranslateDelta) {
		            			maxTranslateDelta = Math.abs(xoff);
		            			System.out.println("[ScreenServer] Max T Delta: "+maxTranslateDelta);
		            		}
		            		if (Math.abs(yoff) > maxTranslateDelta) {
		            			maxTranslateDelta = Math.abs(yoff);
		            			System.out.println("[ScreenServer] Max T Delta: "+maxTranslateDelta);
		            		}
		            	}
		            	
	                	// A match at the source position means nothing moved.
	                	if (toX==fromX && toY==fromY) {
	                		return false;
	                	}
	                	
	                	int xDelta = (toX - fromX);
	                	int yDelta = (toY - fromY);
	                	
	                	// Bounds for source rows and columns so that both source and destination
	                	// stay inside the grab rectangle and the screen: with a grab of rows
	                	// 0..600 and yDelta=30, gtop=0 and gbottom=570.
	                	int gtop = Math.max(Math.max(0, valid.y), valid.y - yDelta);
	                	int gbottom = Math.min(Math.min(ssize.height, valid.y + valid.height), valid.y + valid.height - yDelta);
	                	int gleft = Math.max(Math.max(0, valid.x), valid.x - xDelta);
	                	int gright = Math.min(Math.min(ssize.width, valid.x + valid.width), valid.x + valid.width - xDelta);
	                	
	                	translateScanlines.clear();
	                	
	                	if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE) System.out.println("[ScreenServer] ----- Starting translations search ----- ");
	                	
	                	if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE) System.out.println("[ScreenServer] Valid grab area is "+valid);
	                	
	                	if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE) System.out.println("[ScreenServer] Filter bound top="+gtop+" bottom="+gbottom+" left="+gleft+" right="+gright);
	                	
	                	// collect the scanline runs that can be translated
	                	scan: for (int cy=gtop; cy<gbottom; cy++) {
                			// Each source row is compared against the destination row fetched from
                			// screen.
                			int cy_to = cy + yDelta;
                			
	                		if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE) System.out.println("[ScreenServer] checking translation scanline y="+cy);

                			LogicalArray screenLa = screen.fetchArray(0, cy_to-valid.y, valid.width, 1);

                    		boolean keep = false;
                    		boolean finished = false;
                    		int start=-1;
                    		int end=-1;
                    		boolean translationResultsInChange = false;
                            // A pixel is translatable when screen at its destination equals filter
                            // at its source. start marks the first such pixel whose copy would
                            // change filter, and the row is kept only if the matching run reaches
                            // column fromX. Before keep is set, a mismatch away from fromX
                            // restarts the run. A mismatch at fromX ends the row and either
                            // discards all rows so far (above fromY) or ends the whole scan (at or
                            // below it). After keep is set, any mismatch ends the row.
                            for (int cx=gleft; cx<gright; cx++) {
                       			int cx_to = cx + xDelta;
                            	
                        		int scCol = screenLa.getXY(cx_to-valid.x, 0);
                            	if (scCol == filter.getXY(cx, cy)) // screen at the destination matches the filter here
                            	{
                            		if (filter.getXY(cx, cy) != filter.getXY(cx + xDelta, cy + yDelta)) {
                            			translationResultsInChange = true;
                            			if (start==-1) start = cx;
                                		if (CentralDebugging.DEBUG_TRANSLATIONS_CROP_RIGHT) {
                                			end = cx;
                                		}
                                	}
                                	// Without right cropping, end is one past the last matching
                                	// column.
                                	if (!CentralDebugging.DEBUG_TRANSLATIONS_CROP_RIGHT) end = cx+1;
                                	
                                	if (start!=-1 && end!=-1 && cx==fromX) keep = true; // the row must include the source position to be kept
                            	}
                            	else {
                            		if (!keep) {
                            			if (cx!=fromX) { // start over
                                			start=-1;
                                			continue;
                            			}
                            			
                            			if (cy < fromY) { // a mismatch above the source row discards everything collected so far
                            				if (translateScanlines.size()>0) {
                            					if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE) System.out.println("[ScreenServer] line at y="+cy+" (vs "+fromX+","+fromY+") did not match at "+cx+" so discarding entire list");
                            					translateScanlines.clear();
                            				}
                            			}
                            			else {
                            				if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE) System.out.println("[ScreenServer] line at y="+cy+" (vs "+fromX+","+fromY+") did not match at "+cx+" so finishing with list of size "+translateScanlines.size());
                            				finished = true;
                            			}
                            		}
                            		break;
                            	}
                            }
                            
                        	if (keep && translationResultsInChange) {
                            	// With start 100 and end 150, the stored run is 51 pixels wide.
                            	int width = end-start+1;
                            	if (width>0) {
                            		if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE) System.out.println("[ScreenServer] line at y="+cy+":"+start+"->"+end+" was valid (vs "+fromX+","+fromY+")... so storing in list ("+translateScanlines.size()+")");
                            		translateScanlines.add(new int[] {start, cy, width});
                            	}
                        	}
                        	
                        	if (finished)
                        		break scan;
	                    }
	                	
	                	// Rows were collected top down; when moving down they are applied bottom
	                	// up, so an in-place copy never overwrites a source row before that row is
	                	// copied.
	                	if (yDelta > 0) {
	                		Collections.reverse(translateScanlines);
	                	}
	                	
	                	if (CentralDebugging.STORE_SCREEN_DEBUG_DUMPS) {
							ScreenDataDump.dumpToPng("screen_debug_"+screenGrabDebugID+"_"+screenDumpN+"-beforetranslate.png", filter, 0, 0, filter.getWidth(), filter.getHeight());
	                	}
	                	
	                	// Carries the x and y deltas, then start, y and width for each row when
	                	// not batched; when batched, the batch receives the row list instead.
	                	Message m = new Message(196641);
	                	
	                	m.append(xDelta);
	                	m.append(yDelta);
	                	
	                	for (int i=0; i<translateScanlines.size(); i++) {

							int[] tmp = (int[]) translateScanlines.get(i);
	                		
	                		if (!BATCH_UP_SCREEN_DATAS) {
		                		m.append(tmp[0]);
		                		m.append(tmp[1]);
		                		m.append(tmp[2]);
	                		}

	                		// filter is updated the same way the client will be, so chunk
	                		// comparisons later in this grab see the translated image.
	                		LogicalArrayUtil.translate(filter, tmp[0], tmp[1], tmp[2], 1, tmp[0] + xDelta, tmp[1] + yDelta);
	                	}
	                	
	                	if (BATCH_UP_SCREEN_DATAS) {
	                		batch.addTranslatedBlock(m, translateScanlines);
	                	}
	                	else {
	                		mout.write(m);
	                	}
	                	
	                	if (CentralDebugging.STORE_SCREEN_DEBUG_DUMPS) {
							ScreenDataDump.dumpToPng("screen_debug_"+screenGrabDebugID+"_"+screenDumpN+"-aftertranslate.png", filter, 0, 0, filter.getWidth(), filter.getHeight());
	                	}
	                	
	                	haveIssuedTranslate = true;
	                }
	                
	                if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE && !found) System.out.println("[ScreenServer] translation not found for mouse move "+(mouseNow.x-mouseWas.x)+","+(mouseNow.y - mouseWas.y));
	                
					if (CentralDebugging.STORE_SCREEN_DEBUG_DUMPS) {
		                if (found) {
							ScreenDataDump.dumpToPng("screen_debug_"+screenGrabDebugID+"_"+screenDumpN+"-translatesuccessmatch.png", screen.fetchArray(toX, toY, hashW, hashH), 0, 0, hashW, hashH);
		                }
		                else {
							ScreenDataDump.dumpToPng("screen_debug_"+screenGrabDebugID+"_"+screenDumpN+"-translatefailure.png", search, 0, 0, search.getWidth(), search.getHeight());
		                }
					}
	                
	                // With no match, the loop moves on to the second candidate.
	                if (found) {
	                	return true;
	                }
	            }
			}
		}
		return false;
	}	
	
	/**
	 * Chunk ids start at 1000 and rise by one per cache miss, under the lock.
	 */
	Object uniqueID_LOCK=new Object();
	long uniqueID=1000;
	
	PngEncoder pngenc;
	
	/**
	 * Encodes one changed chunk at abs_x, abs_y and hands it to sendScreenChunk, unless the client
	 * cache already holds it, in which case only a reference is sent. Otherwise pixels go through
	 * spec.byteModder in one of three ways: palette or run-length colour encoding, zero bytes for
	 * unchanged pixels (blackIsEmpty), or plain conversion. Greyscale output averages the three
	 * components into one byte.
	 */
	public void processPixels(GrabSpec spec, NonNativeLogicalArray deviceChunkArray, LogicalArray screenChunkArray, int abs_x, int abs_y, boolean immediateSend, boolean sendFromScratch) throws IOException {

        int oldCol = 0;
        int newCol = 0;
		
		Long chunkUid = null;
		
		CentralDebugging.timerStart("Cumulative Cache Checking");
		
		// The hash covers the new pixels only, so identical content of the same size anywhere on
		// screen hits the same entry.
		if (!sendAsPngs && CentralDebugging.CACHE_ALL_CHUNKS) {

			int cw = deviceChunkArray.getWidth();
			int ch = deviceChunkArray.getHeight();
			
			long fnv=0;
			fnv += myfnv.hashCached(deviceChunkArray);
			
			Long ofnv = new Long(fnv);
			if (chunkCache == null) {
				chunkCache = ProcessCache.getEquivalentCacheCustomerSide();
				System.out.println("[ScreenServer] cache size is "+chunkCache.maxSizeBytes()+" bytes");
			}
			Long uid = (Long) chunkCache.getFromCache(ofnv);

			// A hit sends position, size and the stored id, and skips all encoding and sending of
			// pixel data.
			if (uid != null) {
				// chunk already cached on the client, send a reference to it
				Message m = new Message(196640);
				m.append(abs_x);
				m.append(abs_y);
				m.append(cw);
				m.append(ch);
				m.append(uid);
				if (BATCH_UP_SCREEN_DATAS) {
					batch.addCachedBlock(m);
				}
				else {
					mout.write(m);
				}
				if (CentralDebugging.DEBUG_SCR_CACHING_VERBOSE) System.out.println("[ScreenServer] "+"cache hit "+uid);
				
				return;
			}
			synchronized(uniqueID_LOCK) {
				uid = new Long(uniqueID++);
			}
			
			if (CentralDebugging.DEBUG_SCR_CACHING_VERBOSE) System.out.println("[ScreenServer] cache miss for "+uid+" immediate="+immediateSend+" fromscratch="+sendFromScratch+" w="+deviceChunkArray.getWidth()+" h="+deviceChunkArray.getHeight());

			// On a miss, the new id is recorded with the chunk's stored size and travels with the
			// chunk, so the client can store it under the same id.
			chunkCache.addToCache(ofnv, uid, ProcessCache.getStoredChunkSize(deviceChunkArray));
			chunkUid = uid;
		}
		
		CentralDebugging.timerStop("Cumulative Cache Checking");
		
		CentralDebugging.timerStart("Cumulative Screen Modding and Copying");

        // blackIsEmpty writes zeros for pixels unchanged since the last grab. PNG output forces
        // full colour without blanks, and a from-scratch send drops blanks because the client has
        // nothing to keep.
        boolean blackIsEmpty = spec.blackIsEmpty;
        boolean colour = spec.colour;
        
        if (sendAsPngs) {
        	colour = true;
        	blackIsEmpty = false;
        }
        
        if (sendFromScratch) {
        	blackIsEmpty = false;
        }
        	
        // Three bytes per pixel, plus the header byte when run-length encoding is on: 64x64 gives
        // 12288, or 12289.
        int reqSize=deviceChunkArray.getWidth()*deviceChunkArray.getHeight()*3;
        if (CentralDebugging.SCR_USE_COLOUR_RLE)
        	reqSize++;
        
        chunkN=0;
        if (chunkrgbs.length<reqSize) chunkrgbs=new byte[reqSize];
    
        byte zero=0;
        // Each component is looked up at its signed byte value plus 128: red 0x10 uses index 144,
        // and red 0xF0 (byte -16) uses index 112.
        byte[] byteModderRef = spec.byteModder.ref;
        
        // Color run - length encoding
        boolean useColorRLE = CentralDebugging.SCR_USE_COLOUR_RLE && colour && !sendAsPngs;
        
        // Colour encoding first writes raw 3-byte pixels after the header while counting colours.
        // It then overwrites from the header onward with a shorter form when 16 or fewer, or 127
        // or fewer, colours were found.
        if (useColorRLE) {

        	CentralDebugging.timerStart("Colour RLE");
        	
            colorsFound=0;
            colorMap.clear();
        	
			int start=chunkN;
            chunkrgbs[chunkN++]=0; // stays 0 (raw data) unless replaced by a colour count below
			tempChunkCount=0;
			
			try {
                
				CentralDebugging.timerStart("Colour RLE PreProcessing");
				
				// find colours
                if (blackIsEmpty)
				{
    				// Unchanged pixels become 0,0,0 and count as colour 0 in the palette.
    				int colorModded = 0;
                    for (int dy=0; dy<deviceChunkArray.getHeight(); dy++)
                    {
                    	int d_yoffset = deviceChunkArray.getYOffset(dy);
                        for (int dx=0; dx<deviceChunkArray.getWidth(); dx++)
                        {
                        	newCol = deviceChunkArray.source[d_yoffset+dx];
                            oldCol=screenChunkArray.getXY(dx, dy);
                            screenChunkArray.getXY(dx, dy);
                            
                            byte r2;
                            byte g2;
                            byte b2;
                            
                            if (oldCol==newCol) { 
                                r2=zero;
                                g2=zero;
                                b2=zero;
                                colorModded = 0;
                            }
                            else
                            {
                                r2=byteModderRef[0x00ff&(128 + (byte)(newCol>>>16))];
                                g2=byteModderRef[0x00ff&(128 + (byte)(newCol>>>8))];
                                b2=byteModderRef[0x00ff&(128 + (byte)(newCol>>>0))];
                                colorModded = 0;
                            	colorModded = colorModded << 8  |  (0x00ff & (int) r2);
                            	colorModded = colorModded << 8  |  (0x00ff & (int) g2);
                            	colorModded = colorModded << 8  |  (0x00ff & (int) b2);
                            }

                            chunkrgbs[chunkN++]=r2;
                            chunkrgbs[chunkN++]=g2;
                            chunkrgbs[chunkN++]=b2;
                            
                        	tempChunk[tempChunkCount++] = colorModded;
                        	
                        	CentralDebugging.timerStart("Colour Counting");
                        	// Counting stops at 128 distinct colours, which leaves the header at 0
                        	// and the raw pixels in place.
                        	if (colorsFound < 128) {
		                        Integer key = new Integer(colorModded);
		                        Integer keyvalue = colorMap.get(key);
		                        
		                        if (keyvalue == null) {
		        					color[colorsFound] = colorModded;
		        					colorMap.put(key, STATIC_INTS[colorsFound++]);
		                        }
                        	}
                        	CentralDebugging.timerStop("Colour Counting");
                        }
                    }
				}
                else
				{
                    for (int dy=0; dy<deviceChunkArray.getHeight(); dy++)
                    {
                    	int d_yoffset = deviceChunkArray.getYOffset(dy);
                        for (int dx=0; dx<deviceChunkArray.getWidth(); dx++)
                        {
                        	newCol = deviceChunkArray.source[d_yoffset+dx];
                            
                            byte r2,g2,b2;
                            
                            r2=byteModderRef[0x00ff&(128 + (byte)(newCol>>>16))];
                            g2=byteModderRef[0x00ff&(128 + (byte)(newCol>>>8))];
                            b2=byteModderRef[0x00ff&(128 + (byte)(newCol>>>0))];

                            chunkrgbs[chunkN++]=r2;
                            chunkrgbs[chunkN++]=g2;
                            chunkrgbs[chunkN++]=b2;

                            int colorModded = 0;
                        	colorModded = colorModded << 8  |  (0x00ff & (int) r2);
                        	colorModded = colorModded << 8  |  (0x00ff & (int) g2);
                        	colorModded = colorModded << 8  |  (0x00ff & (int) b2);
                            
    						tempChunk[tempChunkCount++] = colorModded;
                        	
                        	CentralDebugging.timerStart("Colour Counting");
                        	if (colorsFound < 128) {
                                Integer key = new Integer(colorModded);
                                Integer keyvalue = colorMap.get(key);
		                        
		                        if (keyvalue == null) {
		        					color[colorsFound] = colorModded;
		        					colorMap.put(key, STATIC_INTS[colorsFound++]);
		                        }
                        	}
                        	CentralDebugging.timerStop("Colour Counting");
                        }
                    }
				}		
                
                CentralDebugging.timerStop("Colour RLE PreProcessing");
                
                // encode screen chunk data
                if (colorsFound==1) { // fill with single colour
	            	// One colour: header 1, followed by the first pixel's three bytes already
	            	// written there, so a uniform 64x64 chunk takes 4 bytes.
	            	CentralDebugging.timerStart("Colour RLE Processing - 1 Color");
                	
                	chunkN=start;
                	chunkrgbs[chunkN++] = 1; // 1 = single colour for whole chunk, taken from the first pixel already written
                	chunkN+=3;
                	
	            	CentralDebugging.timerStop("Colour RLE Processing - 1 Color");
                }
                else if (colorsFound<=16) {
	            	// Up to 16 colours: a count byte, 3 bytes per palette colour, then palette
	            	// indices packed several to a byte.
	            	CentralDebugging.timerStart("Colour RLE Processing - <= 16 Colours");
		            
	                chunkN=start;
	                chunkrgbs[chunkN++] = (byte) colorsFound;

	                for (int i=0; i<colorsFound; i++) {
	                	int n = color[i];
	                	
	                    chunkrgbs[chunkN++] = (byte) (n >>> 16); 
	                    chunkrgbs[chunkN++] = (byte) (n >>> 8); 
	                    chunkrgbs[chunkN++] = (byte) n; 
	                }

	    			// 2 colours use 1 bit per index, 3 or 4 use 2 bits, and 5 to 16 use 4 bits.
	    			int bitsPerPixel = 0;
	    			switch (colorsFound) {
	    			case 1:
	    			case 2:
	    				bitsPerPixel = 1;
	    				break;
	    			case 3:
	    			case 4:
	    				bitsPerPixel = 2;
	    				break;
	    			default:
	    				bitsPerPixel = 4; // up to 16
	    			}
	    			
	            	int pixelsPerByte = 8 / bitsPerPixel;
	    			
	    			byte bb = 0;
	    			
	    			// pack palette indices into bytes
	                for (int x=0; x<tempChunkCount; x++) {
	                	// Indices shift in from the right, so the first pixel ends up in the top
	                	// bits: at 4 bits, indices 3 then 7 make 0x37.
	                	int col = tempChunk[x];

	                	for (int i=0; i<colorsFound; i++) {
	                		if (color[i] == col) {
		    					bb <<= bitsPerPixel; 
		    					bb |= i;
	                			break;
	                		}
	                	}
	                	
	                	if (x+1 == tempChunkCount) { // LAST PIXEL
	                    	// The last byte is shifted so its indices sit in the top bits: 10
	                    	// pixels at 1 bit leave 2 indices in the last byte, shifted left by 6.
	                    	int pixelsLeft = (pixelsPerByte - (x+1)%pixelsPerByte) % pixelsPerByte; // if final pixel is at the end of a byte, don't add an unnecessary empty byte!
	    					
	    					bb <<= (pixelsLeft * bitsPerPixel);
	    					chunkrgbs[chunkN++] = bb;
	                	}
	                	else if ((x+1)%pixelsPerByte==0) {
				        	chunkrgbs[chunkN++] = bb;
	                	}
	                }
	                
	            	CentralDebugging.timerStop("Colour RLE Processing - <= 16 Colours");
                }
                else if (colorsFound<=127) {
                	
	            	// Up to 127 colours: a count byte and the palette, then for a single pixel its
	            	// index byte (below 128). A run is written as its index with bit 7 set,
	            	// followed by the run length minus one, split into 255-valued bytes and a
	            	// remainder. A run of 600 gives index|0x80, 255, 255, 89.
	            	CentralDebugging.timerStart("Colour RLE Processing - <= 127 Colours");

	                chunkN=start;
	                chunkrgbs[chunkN++] = (byte) colorsFound;

	                for (int i=0; i<colorsFound; i++) {
	                	int n = color[i];
	                	
	                    chunkrgbs[chunkN++] = (byte) (n >>> 16); 
	                    chunkrgbs[chunkN++] = (byte) (n >>> 8); 
	                    chunkrgbs[chunkN++] = (byte) (n); 
	                }

	                // Starting from the first pixel's colour makes the first loop pass begin the
	                // run at 1.
	                int rgb = tempChunk[0];
	                
	                int run = 0;
	                
		            for (int i=0;i<tempChunkCount;i++) {
		            	
		                int nextRGB = tempChunk[i];
		                
		            	if (nextRGB == rgb) {
		            		run++;
		            	}
		            	else {
		            		
		            		Integer idx = colorMap.get(new Integer(rgb));
		            		
		            		if (run!=1) {
								chunkrgbs[chunkN++] = (byte) (idx.intValue() | 128); // 0x80
			                    
                                run--; // a run is at least 2 long, so send length minus one
                                int tmp=run/255;
                                run%=255;
                                for (int ii=0; ii<tmp; ii++) {
                                    chunkrgbs[chunkN++] = (byte) 255;
                                }
                                
                                chunkrgbs[chunkN++] = (byte) run;
		            		}
		            		else
	                            chunkrgbs[chunkN++] = (byte) idx.intValue();
			                
			                rgb=nextRGB;
		            		run=1;
		            	}
		            }
		            
		            {
		            	Integer idx = colorMap.get(new Integer(rgb));
	            		
	            		if (run!=1) {
							chunkrgbs[chunkN++] = (byte) (idx.intValue() | 128); // 0x80
		                    
                            run--; // a run is at least 2 long, so send length minus one
                            int tmp=run/255;
                            run%=255;
                            for (int ii=0; ii<tmp; ii++) {
                                chunkrgbs[chunkN++] = (byte) 255;
                            }
                            
                            chunkrgbs[chunkN++] = (byte) run;
	            		}
	            		else {
	            			int n = idx;
                            chunkrgbs[chunkN++] = (byte) n;
	            		}
		            }
	                
                	CentralDebugging.timerStop("Colour RLE Processing - <= 127 Colours");
                }
			}
			catch (ArrayIndexOutOfBoundsException x) {
				x.printStackTrace();
			}
            
            CentralDebugging.timerStop("Colour RLE");
            
        } else if (blackIsEmpty) {
        	
        	// Changed pixels are written as converted colour, or as grey; with r=200, g=100 and
        	// b=0 the grey is 100 before lookup.
        	CentralDebugging.timerStart("Cumulative Black is Empty Pixel Processing");
        	
            for (int dy=0; dy<deviceChunkArray.getHeight(); dy++)
            {
            	int d_yoffset = deviceChunkArray.getYOffset(dy);

                try {
	                for (int dx=0; dx<deviceChunkArray.getWidth(); dx++)
	                {
                    	newCol = deviceChunkArray.source[d_yoffset+dx];
                        oldCol=screenChunkArray.getXY(dx, dy);
                        
                        if (oldCol==newCol) { 
                            if (colour) {
                                chunkrgbs[chunkN++]=zero;
                                chunkrgbs[chunkN++]=zero;
                                chunkrgbs[chunkN++]=zero;
                            }
                            else
                            {
                                chunkrgbs[chunkN++]=zero;
                            }
                        }
                        else
                        {
                            if (colour)
                            {
                                chunkrgbs[chunkN++] = byteModderRef[0x00ff&(128 + (byte)(newCol>>>16))];
                                chunkrgbs[chunkN++] = byteModderRef[0x00ff&(128 + (byte)(newCol>>>8))];
                                chunkrgbs[chunkN++] = byteModderRef[0x00ff&(128 + (byte)(newCol))];
                            }
                            else
                            {
                                int r = 0xff&(newCol>>>16);
                                int g = 0xff&(newCol>>>8);
                                int b = 0xff&(newCol>>>0);
                                
                                int total = (r+g+b)/3;
                                chunkrgbs[chunkN++] = byteModderRef[0x00ff&(128 + (byte)(0x00000000ff&(total)))];
                            }
                        }
	                }
                } catch (ArrayIndexOutOfBoundsException x) {
                	x.printStackTrace();
                }
            }
            
            CentralDebugging.timerStop("Cumulative Black is Empty Pixel Processing");
            
        } else { 
        	
        	// Every pixel is converted, as for a from-scratch or PNG send.
        	CentralDebugging.timerStart("Cumulative Mod Only Pixel Processing");
        
			int dy = 0;
			try
			{
                for (dy=0; dy<deviceChunkArray.getHeight(); dy++)
                {
                	int d_yoffset = deviceChunkArray.getYOffset(dy);
                        
                    for (int dx=0; dx<deviceChunkArray.getWidth(); dx++)
                    {
                    	newCol = deviceChunkArray.source[d_yoffset+dx];
                        
                        if (colour)
                        {
                        	chunkrgbs[chunkN++] = byteModderRef[0x00ff&(128 + (byte)(newCol>>>16))];
                        	chunkrgbs[chunkN++] = byteModderRef[0x00ff&(128 + (byte)(newCol>>>8))];
                        	chunkrgbs[chunkN++] = byteModderRef[0x00ff&(128 + (byte)(newCol))];
                        }
                        else
                        {
                            int r = 0xff&(newCol>>>16);
                            int g = 0xff&(newCol>>>8);
                            int b = 0xff&(newCol>>>0);
                            
                            int total = (r+g+b)/3;
                            chunkrgbs[chunkN++] = byteModderRef[0x00ff&(128 + (byte)(0x00000000ff&(total)))];
                        }
                    }
                }
			}
			catch (ArrayIndexOutOfBoundsException x) {
				x.printStackTrace();
			}
            CentralDebugging.timerStop("Cumulative Mod Only Pixel Processing");
        }

        CentralDebugging.timerStop("Cumulative Screen Modding and Copying");

		// After a translation in this grab, no chunk is sent immediately, so with batching on the
		// chunks follow the translation in the same batch instead of reaching the client ahead of
		// it.
		if (CentralDebugging.SCR_DISABLE_IMMEDIATE_SEND_AROUND_CURSOR)
			immediateSend = false;
		
		if (haveIssuedTranslate)
			immediateSend = false;
		
    	sendScreenChunk(abs_x, abs_y, deviceChunkArray.getWidth(), deviceChunkArray.getHeight(), spec.enc, spec.fil, spec.comp, spec.coldepth, chunkrgbs, chunkN, immediateSend, spec.minimiseBandwidth, blackIsEmpty, chunkUid );

    }

	/**
	 * Closes a grab. In PNG mode it reports the pointer; when anything changed it writes the batch
	 * with its start marker. It then writes an end marker carrying the pointer, flushes the socket
	 * and sleeps to pace the next grab.
	 */
	public void endProcessingPixels(GrabSpec spec) throws IOException {

		boolean isEmpty = false;
		if (sendAsPngs) {
			
			Message m = new Message(196633);
			
			// The pointer is mapped back into grab coordinates, then made relative to the
			// requested area.
			Point point = instance.getMouseLocation();
			
			if (point != null) {
				
				point.x = translateReverseX(point.x);
				point.y = translateReverseY(point.y);
				
				if (requestedArea != null) {
					point.x -= requestedArea.x;
					point.y -= requestedArea.y;
					m.append(point.x);
					m.append(point.y);
				}
				m.append(point.x);
				m.append(point.y);
			}
			
			mout.write(m);
		}
		// An empty batch sends no start marker, no batch and no lag stamp; the batch is reset in
		// every case.
		if (BATCH_UP_SCREEN_DATAS) {

			isEmpty = batch.isEmpty();
			
			if (!isEmpty) {
				Message msg_packets_start = new Message(196610);
				mout.write(msg_packets_start);
	
				CentralDebugging.timerStart("Get Batch Message");
				Message towrite = batch.getBatchMessage();
				// Processing time runs from GrabSpec creation until the batch is ready.
				long t_processingTime = System.currentTimeMillis() - spec.t_created;
				processingTimeBuckets.rttMeasured(t_processingTime);
				
				CentralDebugging.timerStop("Get Batch Message");
				CentralDebugging.timerStart("Write Batch Message");
				mout.write(towrite);
				CentralDebugging.timerStop("Write Batch Message");
	
				CentralDebugging.counterAdd("Bytes Per Chunk (Compressed)", batch.compressedSize());
				CentralDebugging.counterFinish("Bytes Per Chunk (Compressed)");
				CentralDebugging.counterAdd("Bytes Per Screen Transfer (Compressed)", batch.compressedSize());
				screenSizeBuckets.bytesMeasured(batch.compressedSize());
	
				lagScreenSent();
			}
			batch.reset();
		}

		CentralDebugging.counterFinish("Bytes Per Screen Transfer (Uncompressed)");
		CentralDebugging.counterFinish("Bytes Per Screen Transfer (Compressed)");
        CentralDebugging.counterFinish("PNG Bytes Per Screen Transfer");
        
        Message msg_packets_end = new Message(196612);

        // The end marker is skipped only when nothing changed, batching is on and the send-nothing
        // switch is set; with batching and no change, a different end type, 196626, is used.
        if (!CentralDebugging.SCR_SEND_NOTHING_ON_NO_CHANGE || !BATCH_UP_SCREEN_DATAS || !isEmpty)
        {

	        CentralDebugging.timerStart("Prepare Message");
       
    		if (BATCH_UP_SCREEN_DATAS && isEmpty) {
    			msg_packets_end = new Message(196626);
    		}
    		
    		Point pointerPoint = null;
    		
    		if (grabber!=null) {
	    		pointerPoint = grabber.getPointer();
    		}
    		
    		if (pointerPoint != null) {
    			pointerPoint.x = grabber.translateReverseX(pointerPoint.x);
    			pointerPoint.y = grabber.translateReverseY(pointerPoint.y);
    			// The minimal form packs x+1 and y+1 as 16-bit halves so that 0 can mean no
    			// pointer: (100,50) becomes 0x00650033. The plain form uses -1,-1 for no pointer.
    			if (CentralDebugging.SCR_USE_MINIMAL_ENCODING) {
	                int tmp = (pointerPoint.x+1)<<16 | ((pointerPoint.y+1));
					msg_packets_end.append(tmp);
    			}
    			else {
					msg_packets_end.append(pointerPoint.x);
					msg_packets_end.append(pointerPoint.y);
    			}
    		}
    		else {
    			if (CentralDebugging.SCR_USE_MINIMAL_ENCODING) {
					msg_packets_end.append(0);
    			}
    			else {
    				msg_packets_end.append(0xffffffff);
    				msg_packets_end.append(0xffffffff);
    			}
    		}
    		
    		CentralDebugging.timerStop("Prepare Message");
    		CentralDebugging.timerStart("Write Message");
    		mout.write(msg_packets_end);
    		CentralDebugging.timerStop("Write Message");
    		
    		if (!CentralDebugging.SCR_NO_FLUSH_ALL_BUFFERS) {
    			CentralDebugging.timerStart("Flushed Message");
    			
        		try {
        			// Flush failures are ignored so that pacing still happens.
        			instance.socket.flushAllBuffers(5000);
        		}
    			catch (Exception x) {}
    			
    			CentralDebugging.timerStop("Flushed Message");
    		}
        }

		long suggested_delay = spec.suggested_delay;
        
		CentralDebugging.timerStart("Sleep");
        try
        {
        	CentralDebugging.counterAdd("ScreenServer Suggested Sleep", suggested_delay);
        	CentralDebugging.counterFinish("ScreenServer Suggested Sleep");
            long time=System.currentTimeMillis();

        	// Time since the GrabSpec was created, covering capture, encoding and writing.
        	long t_workedFor = time - spec.t_created;
        	
        	CentralDebugging.counterAdd("ScreenServer Worked For", t_workedFor);
        	CentralDebugging.counterFinish("ScreenServer Worked For");
        	
        	// With more than one core, the switch set and a delay of 40 ms or less, each cycle is
        	// only padded to 20 ms: work of 12 ms sleeps 8, and work of 25 ms does not sleep.
        	if (coresAvailable > 1 && Switches.SH_1577_noScreenServerMinSleep && suggested_delay <= 40 /* sub 25fps */) {
        		if (t_workedFor < 20){
        			if (t_workedFor < 0) t_workedFor = 0;
	        		Thread.sleep(20 - t_workedFor);
	        	}
			} else if (FORCE_MIN_SLEEP_AFTER_GRAB) {
				
            	// Sleeps for the rest of the suggested delay, but at least half the work time,
            	// clamped to 10..5000 ms. With delay 40 and work 30 it sleeps max(10,15)=15; with
            	// work 100 it sleeps 50.
            	long minSleep = suggested_delay - t_workedFor;
            	long cpuFriendlySleep = t_workedFor/3;
            	cpuFriendlySleep = t_workedFor/2;
			
            	long toSleep = Math.max(minSleep, cpuFriendlySleep);
            	
            	toSleep = Math.max(10, Math.min(5000, toSleep));
            	CentralDebugging.counterAdd("ScreenServer Attempted Sleep", toSleep);
            	CentralDebugging.counterFinish("ScreenServer Attempted Sleep");
            	
            	Thread.sleep(toSleep);
            }
            else {
                // Sleeps for the rest of the delay, but at least a quarter of the work time
                // (capped at 100) and never under 5 ms.
                long tosleep=suggested_delay-t_workedFor;
                long minsleep=t_workedFor/4;
                if (minsleep>100) minsleep=100;
                if (tosleep<minsleep) tosleep=minsleep;
                if (tosleep<5) tosleep=5;
                Thread.sleep(tosleep);
            }
        }
        catch (Exception e) { e.printStackTrace(); }
		CentralDebugging.timerStop("Sleep");
	}
	
	/**
	 * Sub-rectangle requested by the client; when set, the size message reports it and PNG
	 * coordinates are made relative to its origin.
	 */
	Rectangle requestedArea = null;
	
	/**
	 * Sends one encoded chunk. PNG mode encodes the bytes as a PNG and sends it as base64 in ASCII
	 * bytes. Otherwise the bytes are gzip-compressed here when not batching, or when paintNow asks
	 * for an immediate paint. The chunk message is then either written now or added to batch, with
	 * an empty placeholder for its data.
	 */
	private void sendScreenChunk(int x, int y, int w, int h, int enc, int fil, int comp, int coldepth, byte[] screenBytes, int screenBytesLen, boolean paintNow, boolean betterCompression, boolean blackIsEmpty, Long chunkUid) throws IOException {
		
		if (CentralDebugging.SCR_VERBOSE_CHUNK_SEND) {
			System.out.println("sending chunk "+x+" "+y+" "+w+" "+h+" "+((screenBytesLen)/(1024))+"k");
		}
		
    	CentralDebugging.counterAdd("Bytes Per Chunk (Uncompressed)", screenBytesLen);
    	CentralDebugging.counterFinish("Bytes Per Chunk (Uncompressed)");
    	CentralDebugging.counterAdd("Bytes Per Screen Transfer (Uncompressed)", screenBytesLen);
    	
    	if (sendAsPngs) {
    		if (pngenc == null) {
    			pngenc = new PngEncoder();
    		}
    		
			CentralDebugging.timerStart("PNG encoding");
    		byte[] PNG = pngenc.encode(w, h, screenBytes);
			CentralDebugging.timerStop("PNG encoding"); 
        	
    		Message m = new Message(196631);
    		
			if (requestedArea != null) {
        		m.append(x - requestedArea.x);
        		m.append(y - requestedArea.y);
			}
			else {   
				m.append(x);
				m.append(y);
			}

    		byte[] stringToAsciiBytes = StringToAscii.stringToAsciiBytes(Base64.byteArrayToBase64SB(PNG));
			m.append(stringToAsciiBytes);
    		
        	CentralDebugging.counterAdd("PNG Bytes Per Screen Transfer", PNG.length);
    		
    		mout.write(m);
    	}
    	else {

	    	if ((!BATCH_UP_SCREEN_DATAS || paintNow)) {
	        	
	        	// Per-chunk gzip data is always sent with comp 101; level 5 is used when the spec
	        	// asks to minimise bandwidth, else level 3.
	        	comp = 101;
	    		
				CentralDebugging.timerStart("GZIP Compression (when compressing each chunk)");
	            compdat.reset();
				GZIPOutputStream gzout = new LevelGzipOutputStream(compdat, (betterCompression ? 5 : 3) );

				gzout.write(screenBytes, 0, screenBytesLen);
				gzout.finish();
				gzout.close();
				
				// compdat's backing array is reused between chunks, so the valid length is taken
				// from size().
				screenBytes = compdat.getByteArray();
				screenBytesLen = compdat.size();
				
				CentralDebugging.timerStop("GZIP Compression (when compressing each chunk)");
	    	}
			
	        Message msg_screen_packet;

        	if (paintNow) { // override normal packet paint
        		msg_screen_packet = new Message(196616);
        	}
        	else {
        		msg_screen_packet = new Message(196611);
        	}
        	
			if (CentralDebugging.SCR_USE_MINIMAL_ENCODING) { // x,y and w,h packed as 16 bit pairs, then enc | fil | blackIsEmpty | comp packed into one int
				int tmp=x<<16 | y;
				msg_screen_packet.append(tmp);
				tmp=w<<16 | h;
				msg_screen_packet.append(tmp);
               	// With enc 3, fil 51, blackIsEmpty true and comp 101, the packed value is
               	// ((3<<2|1)<<1|1)<<3|1 = 217.
               	tmp=enc<<2 | (fil-50); // assume a valid fil
			
				if (blackIsEmpty) {
					tmp=tmp<<1 | 1;
				}
				else {
					tmp=tmp<<1;
				}
				
				// Batched chunks carry 0 for comp and a placeholder; their bytes go to
				// batch.addBlock below.
				if (BATCH_UP_SCREEN_DATAS && !paintNow) {
					tmp=tmp << (3) | 0;
					msg_screen_packet.append(tmp);
					msg_screen_packet.append(batch.getEmpty());
				}
				else {
					tmp=tmp << (3) | (comp-100); // assume a valid comp
					msg_screen_packet.append(tmp);
					msg_screen_packet.append(screenBytes);
					
			    	CentralDebugging.counterAdd("Bytes Per Chunk (Compressed)", screenBytesLen);
			    	CentralDebugging.counterFinish("Bytes Per Chunk (Compressed)");
			    	CentralDebugging.counterAdd("Bytes Per Screen Transfer (Compressed)", screenBytesLen);
				}
			}
			else {
				msg_screen_packet.append(x);
				msg_screen_packet.append(y);
				msg_screen_packet.append(w);
				msg_screen_packet.append(h);
				msg_screen_packet.append(enc);
				msg_screen_packet.append(fil);
				msg_screen_packet.append(blackIsEmpty);
				
				if (BATCH_UP_SCREEN_DATAS && !paintNow) {
					msg_screen_packet.append(100);
					msg_screen_packet.append(batch.getEmpty());
				}
				else {
					msg_screen_packet.append(comp);
					msg_screen_packet.append(screenBytes);
					
			    	CentralDebugging.counterAdd("Bytes Per Chunk (Compressed)", screenBytesLen);
			    	CentralDebugging.counterFinish("Bytes Per Chunk (Compressed)");
			    	CentralDebugging.counterAdd("Bytes Per Screen Transfer (Compressed)", screenBytesLen);
				}
			}
			
			// The pointer goes with every chunk, packed the same way as in endProcessingPixels.
			Point pointerPoint=null;
			if (grabber!=null) {
				pointerPoint = grabber.getPointer();
			}
			if (pointerPoint != null) {
				pointerPoint.x = grabber.translateReverseX(pointerPoint.x);
    			pointerPoint.y = grabber.translateReverseY(pointerPoint.y);
				if (CentralDebugging.SCR_USE_MINIMAL_ENCODING) {
	                int tmp = (pointerPoint.x+1)<<16 | ((pointerPoint.y+1));
					msg_screen_packet.append(tmp);
				}
				else {
					msg_screen_packet.append(pointerPoint.x);
					msg_screen_packet.append(pointerPoint.y);
				}
			}
			else {
    			if (CentralDebugging.SCR_USE_MINIMAL_ENCODING) {
					msg_screen_packet.append(0);
    			}
    			else {
    				msg_screen_packet.append(0xffffffff);
    				msg_screen_packet.append(0xffffffff);
    			}
			}
			
			// When caching is on, the id assigned by processPixels on a cache miss is appended
			// last.
			if (CentralDebugging.CACHE_ALL_CHUNKS) {
				if (CentralDebugging.DEBUG_SCR_CACHING_VERBOSE) System.out.println("DELETEME [ScreenServer] batching up and caching "+chunkUid+" paintNow="+paintNow);
				msg_screen_packet.append(chunkUid);
			}

			if (BATCH_UP_SCREEN_DATAS && !paintNow) {
				CentralDebugging.timerStart("Cumulative Screen batching and compression");
				batch.addBlock(msg_screen_packet, screenBytes, 0, screenBytesLen);
				CentralDebugging.timerStop("Cumulative Screen batching and compression");
			}
			else {
				mout.write(msg_screen_packet);
			}
    	}
	}
	
	/**
	 * Reused gzip output buffer for per-chunk compression.
	 */
	OpenByteArrayOutputStream compdat=new OpenByteArrayOutputStream();
	/**
	 * Collects one grab's messages and data until endProcessingPixels writes and resets it.
	 */
	ScreenDataBatch batch=new ScreenDataBatch();
	/**
	 * Started by disableCaptureViaVNC when no grabber exists yet.
	 */
	private SDesktopServerController.PreSessionLoaderThread delayedInitialisationThread;

	static {
		// Fills the shared index objects 0..127 used as colorMap values.
		for (int i=0; i<STATIC_INTS.length; i++) {
			STATIC_INTS[i]=new Integer(i);
		}
	}

	/**
	 * Passing null stops the override; message 196614 also resets it.
	 */
	public void setOverridingGrabMessage(Message m) {
		synchronized(grab_LOCK) {
			this.grab_override = m;
		}
	}
	
	/**
	 * Set under grab_LOCK like the override; takes effect in the next processPixels call.
	 */
	public void setSendScreenAsPngs(boolean b) {
		synchronized(grab_LOCK) {
			this.sendAsPngs = b;
		}
	}

	public void log(String s) {
		System.out.println(s);
	}
	
	/**
	 * Stored for the next GrabSpec.
	 */
	public void setLastMousePosition(Point p) {
		last_pos = p;
	}
	
	/**
	 * Read by processEntireScreen to run drag checks, and by handleMessage to request low quality.
	 */
	public void setMouseDragging(boolean b) {
		mouseDragging = b;
	}

	public void setInitialisationThread(SDesktopServerController.PreSessionLoaderThread pt) {
		delayedInitialisationThread = pt;
	}
	
}
