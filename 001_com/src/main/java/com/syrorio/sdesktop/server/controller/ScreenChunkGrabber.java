package com.syrorio.sdesktop.server.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.util.BoundingBox;
import com.syrorio.sdesktop.util.HumanInputTracker;
import com.syrorio.sdesktop.util.MouseMover;
import com.syrorio.shelp.util.MousePositionUtil;
import com.syrorio.shelp.util.ScreenDimension;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.FilteringUtil;
import com.syrorio.utils.IntArrayScreenUtil;
import com.syrorio.utils.LogicalArray;
import com.syrorio.utils.NativeFilteringUtil;
import com.syrorio.utils.NativeScreenUtil;
import com.syrorio.utils.NativeUtils;
import com.syrorio.utils.NonNativeFilteringUtil;
import com.syrorio.utils.NonNativeLogicalArray;
import com.syrorio.utils.ScreenUtil;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.HashMap;

import utils.ostools.OS;
import utils.progtools.XorShiftRandom;
import utils.vnc.VNC;

/**
 * Grabs chunks from the screen, applies filtering and passes changed chunks on for processing
 */
public class ScreenChunkGrabber implements GC
{
	MultiScreenMapper  mscreens;
	NativeUtils        nutils;
	HumanInputTracker inputTracker = null;

	FilteringUtil     filter;
	NativeScreenUtil  ngrab;

	private Object LOCK = new Object(); // Just to keep this class safe
	private Object NATIVE_LOCK = new Object(); // object to sync on for access to native resources

	int              myNativeInstance;

	boolean onVistaOrAbove = false;
	boolean onAnyWindows   = false;
	boolean allowWindowsContextualNonNativeGrabs = false; // set once pointer access has been confirmed on Vista or above

	// Whether grabs are currently being done through the mouse mover
	private boolean currentStateAmDoingMMoveGrabs = false;

	VNCScreenUtil vncUtil;
	static Object VNC_LOCK = new Object();
	
	
	
	public ScreenChunkGrabber( HumanInputTracker inputTracker )
	throws AWTException
	{
		this.inputTracker = inputTracker;
		
		mscreens = new MultiScreenMapper();
		
		// Get the native utils for, say, caret location fetching
		nutils = NativeUtils.getInstance();
		if (nutils == null)
			System.out.println("[ScreenChunkGrabber] NativeUtils not loaded");

		// Get a sequential image instance ID
		myNativeInstance = NativeFilteringUtil.WARNING_NEW_NATIVE_ARRAY();

		System.out.println("[ScreenChunkGrabber] Allocated new native array ID for filtering - "+myNativeInstance);

		// Initialise the screen grabbing modes
		initModes();
	}
	
	
	
	/**
	 * A VNC connection is hooked for grabbing
	 * @param vncConnection
	 */
	public void enableCaptureViaVNC(VNC vncConnection)
	throws Exception
	{
		// The lock is static, so it is shared by every grabber instance.
		synchronized (VNC_LOCK) {
			try {
				if (vncConnection != null)
					vncUtil = new VNCScreenUtil(vncConnection);
				else
					vncUtil = null;
			} catch (Exception e) {
				// VNC is cleared before rethrowing, so later grabs fall back to local capture.
				vncUtil = null;
				throw e;
			}
		}
	}

	/**
	 * Disable any VNC grabbing and switch back to normal capture mode
	 */
	public void disableCaptureViaVNC()
	{
		synchronized (VNC_LOCK) {
			vncUtil = null;
		}
	}

	
	
	/**
	 * Sets up the filtering and screen grabbing modes (native where available, otherwise non-native)
	 */
	private void initModes()
	{
		synchronized (LOCK) {
			// Get the filtering util for comparing pixel chunks from a running list
			filter = NativeFilteringUtil.getInstance(myNativeInstance);
			// A native filter that is not working is dropped, and the non-native filter is used
			// instead.
			if ((filter != null) && (!filter.workingOK()))
				filter = null;
	
			if ((filter != null) && (!CentralDebugging.SCR_FORCE_NON_NATIVE_FILTERING)) {
				System.out.println("[ScreenChunkGrabber] Using native filtering");
			} else {
				filter = new NonNativeFilteringUtil();
				System.out.println("[ScreenChunkGrabber] Using non-native filtering");
			}
	
			// Get the native screen grabber (if available)
			ngrab = NativeScreenUtil.getInstance();
			if ((ngrab != null) && (!ngrab.workingOK()))
				ngrab = null;
	
			if (ngrab == null) {
				System.out.println("[ScreenChunkGrabber] Using non-jni screen grabbing");
	
			} else {
				System.out.println("[ScreenChunkGrabber] Using jni screen grabbing");

				// Check for those scenarios where contextual (non-native) grabs are used
				System.out.println("[ScreenChunkGrabber] Checking OS for contextual grabs");
				if (OS.isWindows())
					onAnyWindows = true;

				// Contextual grabs are turned on only with a working native grabber and a readable
				// pointer position.
				if (OS.isWindowsVistaOrAbove()) {
					// On Vista+, confirm that we're actually able to get a pointer position
					System.out.println("[ScreenChunkGrabber] Contextual grabs necessary, checking pointer access");
					int count = 0;

					Point pp = getPointer();
					if (pp == null) {
						System.out.println("[ScreenChunkGrabber] Unable to do windows contextual non-native grabs because unable to fetch pointer");
					} else {
						System.out.println("[ScreenChunkGrabber] Turning on windows contextual grabs");
						onVistaOrAbove = true;
						allowWindowsContextualNonNativeGrabs = true;	
					}
				} else {
					System.out.println("[ScreenChunkGrabber] Contextual grabs not necessary");
				}
			}
		}
	}

	public Point getPointer() {
		// The native pointer is tried first, then MousePositionUtil. The result is null when
		// neither is available.
		if (nutils != null)
			return new Point(nutils.getPointerX(), nutils.getPointerY());

		// Fall back to the platform independent mouse position util
		if (MousePositionUtil.get().isAvailable()) {
			return MousePositionUtil.get().getLocation();
		}

		return null;
	}

	public Point getCaret() {
		if (nutils != null)
			return new Point(nutils.getCaretX(), nutils.getCaretY());
		return null;
	}

	public void clearScreen() {
		filter.clearScreen();
	}

	public void cleanUpForShutdown() {
		// Clear up to save memory
		mscreens.cleanUpForShutdown();
		filter.clearScreen();
		filter.releaseMemory();
	}

	/**
	 * Note: This screen size may be wrong, be careful when using this
	 * @return
	 */
	public Dimension getPhysicalScreenSize()
	{
		// 0. Try VNC grabber
		VNCScreenUtil vnc = vncUtil;
		if (vnc != null) {
			return new Dimension(vnc.getSourceWidth(), vnc.getSourceHeight());
		}

		// 1. Try native grabber
		if (ngrab != null) {
			Dimension screen_size = ngrab.getPhysicalScreenSize();
			// Zero or negative sizes move on to the next source.
			if ((screen_size.width > 0) && (screen_size.height > 0))
				return screen_size;
		}

		// 2. Try mulitmonitor grabber
		if (mscreens != null) {
			Dimension screen_size = mscreens.getScreenSize();
			if ((screen_size.width >= 0) && (screen_size.height >= 0))
				return screen_size;
		}

		// 3. Default to AWT methods
		Dimension screen_size = ScreenDimension.getPhysicalScreenSize();
		if ((screen_size.width >= 0) && (screen_size.height >= 0))
			return screen_size;

		// 4. Use dummy screen size and print a big warning
		System.out.println("[ScreenChunkGrabber] WARNING: Operating system is reporting a screen size of "+screen_size.width+" x "+screen_size.height);
		// Every source failed, so 0×0 is returned. The clamps in processChanges_synced then work
		// with this size.
		return new Dimension(0, 0);
	}

	public int[] getValidCoord()
	{
		if (mscreens != null)
			return mscreens.getValidCoord();
		else
		{
			// For null object
			return(new int[2]);
		}
	}

	public boolean isCoordValid(int x, int y)
	{
		if (mscreens != null)
			return mscreens.isCoordValid(x, y);
		else
		{
			// For null object
			return(true);
		}
	}

	public int translateReverseX(int x)
	{
		if (mscreens != null)
			return mscreens.translateReverseX(x);
		else
			return x;
	}

	public int translateReverseY(int y)
	{
		if (mscreens != null)
			return mscreens.translateReverseY(y);
		else
			return y;
	}

	public int translateX(int x)
	{
		if (mscreens != null)
			return mscreens.translateX(x);
		else
			return x;
	}

	public int translateY(int y) {
		if (mscreens != null)
			return mscreens.translateY(y);
		else
			return y;
	}

	/**
	 * Returns true if the screen data appears to be blank
	 * @param data
	 * @return
	 */
	private boolean isBlank(int[] data) {
		int len = data.length;
		// An empty array, or one filled with any single colour (not only black), counts as blank.
		if (len == 0) return true;

		int same = data[0];
		boolean blankScreen = true;
		for (int si = 0; si < len; si++) {
			if (data[si] != same) {
				blankScreen = false;
				break;
			}
		}
		return blankScreen;
	}

	private boolean contextMatch(int[] pixels, Rectangle r, ScreenUtil util, Rectangle grabRect) throws IOException {
		// Make sure screen still matches
		LogicalArray natpixels = util.fetchArray(r.x - grabRect.x, r.y - grabRect.y, r.width, r.height);
		for (int k = 0; k < natpixels.getHeight(); k++) {
			int OFF = k * r.width;
			for (int i = 0; i < natpixels.getWidth(); i++) {
				// Check a pixel
				try {
					// Compares only the low 24 RGB bits, so alpha differences are ignored. Rows in
					// pixels are r.width apart.
					if ((0xFFFFFF & pixels[OFF + i]) != (0xFFFFFF & natpixels.getXY(i, k)))
						return false;
				} catch (ArrayIndexOutOfBoundsException x) {
					// An out-of-range pixel is logged and treated as matching.
					System.err.println("[ScreenChunkGrabber] " + x + " (2)");
				}
			}
		}
		return true;
	}

	// these two variables are used to stop contextual scans from triggering too often
	boolean lastGrabSpecValid = false;
	long    lastGrabSpec  = 0;

	/**
	 * 
	 * @param parent    The parent grab
	 * @param p         The point to look around
	 * @param util      The current screen grab
	 * @param grabRect  The area being grabbed
	 * @return A new smaller GrabSpec in an area around the point 'p' where the grab differs from the non-native screen, or null if no contextual grab is needed
	 */
	private GrabSpec getContextualGrabSpec(GrabSpec parent, Point p,  ScreenUtil util, Rectangle grabRect) throws IOException {
		// Check if contextual grabs are disabled
		if (CentralDebugging.SCR_NO_VISTAPLUS_CONTEXTUAL_NONNATIVE_GRABS)
			return null;

		// These variables relate to the last grab specification returned from this method
		// This ensures we're not checking for candidates too often
		if (!lastGrabSpecValid) {
			// While no contextual grab is in progress, candidates are checked at most once per 100
			// ms. Once one is found, every grab checks again until a check finds nothing.
			long t = System.currentTimeMillis();
			if (t - lastGrabSpec < 100) // Only check again after this much time
			         return null;
			else lastGrabSpec = t;
		}

		final int Xoff = 50;
		final int Yoff = 50;

		boolean allBlank = true;
		boolean allMatch = true;

		Point expandFrom = null;

		// Samples six 1×50 columns at x offsets −50, 0 and +50 from the pointer: 50 rows ending
		// just above the pointer, and 50 rows starting at the pointer row.
		for (int xx = -Xoff; xx <= Xoff; xx += Xoff) {
			for (int yy = -Yoff; yy <= 0; yy += Yoff) { // only for points 'above', but in this case including 0
				Rectangle r = new Rectangle(p.x + xx, p.y + yy, 1, Yoff);
				if (grabRect.contains(r)) { // make sure this rectangle is being grabbed
					// The non-native pixels are the reference. A mismatch with the current grab
					// marks where that grab differs from what is really on screen.
					int[] pixels = mscreens.getRGBPixels(r, false);
					if (pixels.length == 0)
						continue;

					try {
						if (allBlank) {
							if (!isBlank(pixels))
								allBlank = false;
						}
	
						if (allMatch) {
							// Make sure screen still matches
							LogicalArray natpixels = util.fetchArray(r.x - grabRect.x, r.y - grabRect.y, r.width, r.height);
							for (int k = 0;k < natpixels.getHeight(); k++) {
								// Check a pixel
								if ((0xFFFFFF & pixels[k]) != (0xFFFFFF & natpixels.getXY(0, k))) {
									// Found a mismatch so this region needs a grab
									expandFrom = new Point(r.x, r.y + k);
									allMatch = false;
									break;
								}
							}
						}
					}
					catch (ArrayIndexOutOfBoundsException xx1)
					{
						System.err.println("[ScreenChunkGrabber] "+xx1+" (3)");
					}
				}
			}
		}

		// Also true when no sample strip fell inside grabRect, so no contextual grab is made.
		// allBlank only looks at the non-native pixels.
		if (allBlank || allMatch) {
			// Don't bother with a contextual grab
			lastGrabSpecValid = false;
			return null;
		} else {
			// Grab an area around this candidate, expanding in each direction
			// until the grab matches the non-native screen again
			final int INC = 100;
			final int SCANLEN = 20;

			// The box starts as a 200×200 square centred on the first mismatching pixel and only
			// grows.
			BoundingBox box = new BoundingBox(new Rectangle(expandFrom.x - INC, expandFrom.y - INC, 2 * INC, 2 * INC));
			Point pp = new Point(expandFrom);

			// First expand UP
			pp.y -= INC;
			while (true) {
				while (true) {
					pp.y -= INC;
					box.addPoint(pp);

					Rectangle r = new Rectangle(pp.x, pp.y, 1, SCANLEN);
					if (grabRect.contains(r)) {
						int[] pixels = mscreens.getRGBPixels(r, false);
						if (pixels.length == 0)
							continue;
						if (!contextMatch(pixels, r, util, grabRect))
							continue;
					}
					break;
				}
				break;
			}

			// Then expand DOWN
			Point pp1 = new Point(expandFrom);
			pp1.y += INC;
			while (true) {
				while (true) {
					pp1.y += INC;
					box.addPoint(pp1);

					Rectangle r = new Rectangle(pp1.x, pp1.y - SCANLEN, 1, SCANLEN);
					if (grabRect.contains(r)) {
						int[] pixels = mscreens.getRGBPixels(r, false);
						if (pixels.length == 0)
							continue;
						if (!contextMatch(pixels, r, util, grabRect))
							continue;
					}
					break;
				}
				break;
			}

			// Then expand LEFT
			Point pp2 = new Point(expandFrom);
			pp2.x -= INC;
			while (true) {
				while (true) {
					pp2.x -= INC;
					box.addPoint(pp2);

					Rectangle r = new Rectangle(pp2.x, pp2.y, SCANLEN, 1);
					if (grabRect.contains(r)) {
						int[] pixels = mscreens.getRGBPixels(r, false);
						if (pixels.length == 0)
							continue;
						if (!contextMatch(pixels, r, util, grabRect))
							continue;
					}
					break;
				}
				break;
			}

			// Then expand RIGHT
			Point pp3 = new Point(expandFrom);
			pp3.x += INC;
			while (true) {
				while (true) {
					pp3.x += INC;
					box.addPoint(pp3);

					Rectangle r = new Rectangle(pp3.x - SCANLEN, pp3.y, SCANLEN, 1);
					if (grabRect.contains(r)) {
						int[] pixels = mscreens.getRGBPixels(r, false);
						if (pixels.length == 0)
							continue;
						if (!contextMatch(pixels, r, util, grabRect))
							continue;
					}
					break;
				}
				break;
			}

			// Return a grabspec around this area, limited to the parent grab area
			Rectangle grab = box.getRect().intersection(grabRect);

			lastGrabSpecValid = true;
			// Copies the parent's encoding, filter, compression and colour depth. Setting
			// lastGrabSpecValid lets the next call skip the 100 ms throttle.
			return new GrabSpec(grab.x, grab.y, grab.width, grab.height, parent.enc, parent.fil, parent.comp, parent.coldepth, 0, p, false, false);
		}
	}

	// IDs of chunks last sent at low quality
	HashMap sentAsLowQuality = new HashMap();

	/**
	 * A variable to be checked by the grabber loop, to make it go off and die
	 */
	boolean die = false;

	int LINE = 0;

	XorShiftRandom random = new XorShiftRandom();

    int[] winNativeImageDat;
    
	public void processChanges(GrabSpec spec, ScreenChunkProcessor proc)
	throws IOException
    {
    	// LOCK is held for the whole sweep, including any contextual pass.
    	synchronized (LOCK) {
    		processChanges_synced(spec, proc, false);
    	}
    }

	long lastInfoPrintout = 0;

	/**
	 * Distance from the pointer or caret within which a changed chunk is sent immediately
	 */
	private static final int X_SCOPE = 64;
	private static final int Y_SCOPE = 32;
	
	private void processChanges_synced(GrabSpec spec, ScreenChunkProcessor proc, boolean isWindowsContextualGrab)
	throws IOException
	{
		CentralDebugging.timerStart("ScreenChunkGrabber.processChanges");
		int grab_x = spec.x;
		int grab_y = spec.y;
		int grab_w = spec.w;
		int grab_h = spec.h;

		int fil          = spec.fil;

		// Alternate the starting line for change detection
		LINE = 1-LINE;

		// Check the size (and validity) of the area
		Dimension screen_size = getPhysicalScreenSize();
		int scr_w = screen_size.width;
		int scr_h = screen_size.height;

		if (CentralDebugging.MSG_VERBOSE)
			System.out.println("Snapping, original = ("+grab_x+","+grab_y+","+grab_w+","+grab_h+")");

		// x and y are clamped first, and width and height are then limited by the clamped origin.
		// Example: screen width 1920, x 1900, w 100 gives w 20. If x is clamped to 1920, w becomes
		// 0 despite the minimum of 1.
		grab_x = Math.max(0, grab_x);
		grab_x = Math.min(screen_size.width, grab_x);
		grab_y = Math.max(0, grab_y);
		grab_y = Math.min(screen_size.height, grab_y);

		grab_w = Math.max(1, grab_w);
		grab_w = Math.min(screen_size.width-grab_x, grab_w);
		grab_h = Math.max(1, grab_h);
		grab_h = Math.min(screen_size.height-grab_y, grab_h);

		if (CentralDebugging.MSG_VERBOSE)
			System.out.println("Snapping, new = ("+grab_x+","+grab_y+","+grab_w+","+grab_h+")");

		ScreenUtil screenUtil = null;

		if (CentralDebugging.MSG_VERBOSE)
			Debugger.info("trying to get screen grab ("+grab_x+","+grab_y+",w"+grab_w+",h"+grab_h+") ("+grab_x+","+grab_y+","+(grab_x+grab_w)+","+(grab_y+grab_h)+") ");

		CentralDebugging.timerStart("Preparation");
		// Only the outer pass brackets processing with begin and end, so a contextual pass runs
		// inside the same begin/end pair as its parent.
		if (!isWindowsContextualGrab) {
			proc.beginProcessingPixels(spec);
		}
		CentralDebugging.timerStop("Preparation");
		
		GrabSpec contextualGrabSpec = null;
		Rectangle contextualGrabRect = null;
		
		CentralDebugging.timerStart("Capture");
		synchronized (NATIVE_LOCK)
		{

			try
			{

				// Occasionally print out the grab method in use
				if ((System.currentTimeMillis() - lastInfoPrintout) > 300000000) {
					lastInfoPrintout = System.currentTimeMillis();

					System.out.println("[ScreenChunkGrabber] (current grab) Capable of doing native grabs (graphics devices)");
					if (spec.useHardwareAcceleratedScreenGrabs)
						System.out.println("[ScreenChunkGrabber] (current grab) Doing hardware accelerated grabs");
					else
						System.out.println("[ScreenChunkGrabber] (current grab) Doing non-native grabs");
				}

				boolean vncWorked = false;
				synchronized (VNC_LOCK)
				{
					if (vncUtil != null)
					{
						CentralDebugging.timerStart("Screen Grab via VNC");

						vncUtil.setGrabRectangle(grab_x, grab_y, grab_w, grab_h);

						// The VNC image is indexed with the full source width as its row stride.
						IntArrayScreenUtil intScreenUtil = new IntArrayScreenUtil(grab_x, grab_y, grab_w, grab_h, vncUtil.getSourceWidth(), vncUtil.getImageInts());
						screenUtil = intScreenUtil;
						vncWorked = true;

						CentralDebugging.timerStop("Screen Grab via VNC");
					}
				}


				boolean useJNI = (!CentralDebugging.SCR_FORCE_NON_JNI_GRAB && (ngrab != null) && (spec.useHardwareAcceleratedScreenGrabs));
	
				// On Windows with a working native grabber, JNI grabs are always used. CaptureBLT
				// is enabled only when hardware-accelerated grabs are not requested.
				if ((ngrab != null) && OS.isWindows()) {
					// We always do JNI grabs under windows, and set whether to use CaptureBLT for the grab or not
					if (!useJNI) useJNI = true;
	
					ngrab.useCaptureBLTGrabs(!spec.useHardwareAcceleratedScreenGrabs);
				}

				// Jump to the next phase if we've suceeded with VNC
				if (!vncWorked)
				{
					if (useJNI) {
						CentralDebugging.timerStart("Screen Grab via JNI");
						screenUtil = ngrab;
			
						grabberTimerStart();
						
						proc.immediatelyBeforeGrab();
						
						boolean didGrabWork = screenUtil.updateGrabArea(grab_x, grab_y, grab_w, grab_h);
	
						if (didGrabWork && currentStateAmDoingMMoveGrabs) {
							currentStateAmDoingMMoveGrabs = false;
	
							System.out.println("[ScreenChunkGrabber] Grab switch - doing jni grabs again");
						}
	
						// Fall back to mouse-moving grabs if the JNI grab failed
						if (OS.isWindows8OrAbove() && (!didGrabWork) && (MouseMover.getStaticMouseMover() != null)) {
							if (!currentStateAmDoingMMoveGrabs) {
								currentStateAmDoingMMoveGrabs = true;
	
								System.out.println("[ScreenChunkGrabber] Grab switch - doing mmove grabs now");
							}
							screenUtil = MouseMover.getStaticMouseMover();
							screenUtil.updateGrabArea(grab_x, grab_y, grab_w, grab_h);
						}
						
						// Under Vista+, check for candidate contextual updates
						if (allowWindowsContextualNonNativeGrabs && !isWindowsContextualGrab) {
							// Only do this if the user hasn't used their input device in the last 750ms
							if ((System.currentTimeMillis() - inputTracker.mostRecentAffectiveInput()) > 750) {
								// Contextual checks run only after more than 750 ms without input
								// from the user.
								contextualGrabSpec = getContextualGrabSpec(spec, getPointer(), screenUtil, new Rectangle(grab_x, grab_y, grab_w, grab_h));
								if (contextualGrabSpec != null)
									contextualGrabRect = contextualGrabSpec.getGrabRect();
							}
						}

						grabberTimerStop();
	
						CentralDebugging.timerStop("Screen Grab via JNI");
					} else {
						// PORTABLE (non-native)
	
						// Do portable grab
						CentralDebugging.timerStart("Screen Grab via MScreens");
	
						grabberTimerStart();
	
						proc.immediatelyBeforeGrab();
	
						// Fetch RGB pixels
						IntArrayScreenUtil intScreenUtil = new IntArrayScreenUtil(grab_w, grab_h, mscreens.getRGBPixels(new Rectangle(grab_x, grab_y, grab_w, grab_h), false));
						screenUtil = intScreenUtil;
	
						// Check if we managed to grab a proper screen (returns all black if we couldn't)
						if (!CentralDebugging.SCR_NO_CHECK_FOR_BLACK_SCREEN) {
							boolean blankScreen = intScreenUtil.isBlank();
							if (blankScreen) {
								if (CentralDebugging.SCR_GRAB_DUMP_VERBOSE)
									System.out.println("Host returned blank screen, trying non-native grab");
	
								// If the grab came back as one uniform colour, the pixels are
								// fetched again with the flag set to true.
								mscreens.temporarilyFreeMemoryAtFutureCost();
	
								CentralDebugging.timerStart("MultiScreenMapper screen grab (get RGB pixels)");
								screenUtil = new IntArrayScreenUtil(grab_w, grab_h, mscreens.getRGBPixels(new Rectangle(grab_x, grab_y, grab_w, grab_h), true));
								CentralDebugging.timerStop("MultiScreenMapper screen grab (get RGB pixels)");
	
								blankScreen = intScreenUtil.isBlank();
							}
						}
	
						grabberTimerStop();
	
						CentralDebugging.timerStop("Screen Grab via MScreens");
	
					}
				}

			} catch (Exception e) {
				// Any capture failure leaves screenUtil null. Filtering is then skipped, but
				// endProcessingPixels is still called.
				e.printStackTrace();
				screenUtil = null;
			}
			CentralDebugging.timerStop("Capture");

			boolean z = CentralDebugging.SCR_RECORD_SCREEN;

			if (CentralDebugging.MSG_VERBOSE)
				Debugger.info("got screen grab");


			CentralDebugging.timerStart("Filtering & Send");
			if (screenUtil == null)
			{
				if (CentralDebugging.MSG_VERBOSE)
					Debugger.info("screenUtil was null");
			}
			else
			{
				CentralDebugging.timerStart("Chunks Begin");

				// Begin the chunking!
				filter.chunksBegin(scr_w, scr_h, grab_x, grab_y, grab_w, grab_h);

				
				CentralDebugging.timerStop("Chunks Begin");

				
				CentralDebugging.timerStart("Translation Processing");
				boolean foundTranslation = false;
				if (!isWindowsContextualGrab) {
					// The cast holds because SCR_FORCE_NON_NATIVE_FILTERING always makes initModes
					// install a NonNativeFilteringUtil.
					if (CentralDebugging.DRAGS_AS_TRANSLATIONS && CentralDebugging.SCR_FORCE_NON_NATIVE_FILTERING) {
						// The non-native filter holds the entire previous screen
						NonNativeFilteringUtil nnf = (NonNativeFilteringUtil) filter;
						foundTranslation = proc.processEntireScreen(nnf.getEntireScreen(), screenUtil, new Rectangle(grab_x, grab_y, grab_w, grab_h), screen_size);
					}
				}

				CentralDebugging.timerStop("Translation Processing");
					

				// If the filter requires every chunk to be sent then there's no need
				// to look for chunks that are different
				boolean new_image = filter.mustSendAllChunks();

				CentralDebugging.counterStart("Screen Filtering Chunks Total");
				CentralDebugging.counterStart("Screen Filtering Chunks Changed");

				// Filter types 51, 52 and 53 use 64, 32 and 128 pixel chunks respectively
				if ((fil == 51) || (fil == 52)
					|| (fil == 53)) {

					int chunk_siz = 64;
					if (fil == 52) {
						chunk_siz = 32;
					} else if (fil == 53) {
						chunk_siz = 128;
					}

					if (CentralDebugging.SCR_FORCE_LARGE_CHUNKS)
						chunk_siz = 256;

					final int chunk_siz_half = chunk_siz / 2;

					// The loops run to <= so that a partial last row and column are covered. For
					// example, grab_w 200 with 64-pixel chunks gives cx 0..3, and the last chunk
					// is 8 px wide. When grab_w is an exact multiple, the extra column has zero
					// width.
					final int chunk_cols = grab_w / chunk_siz;
					final int chunk_rows = grab_h / chunk_siz;



					// Run through each of the areas and check for changes
					for (int cy=0; cy<=chunk_rows; cy++)
					{
						for (int cx=0; cx<=chunk_cols; cx++)
						{
							// A die request ends the sweep mid-grid. The remaining chunks,
							// chunksFinished and endProcessingPixels are not reached.
							if (die) return;

							// the interim filtering processing block (performance metering)
							CentralDebugging.timerStart("Screen Filtering");

							int chunk_x = cx*chunk_siz;
							int chunk_y = cy*chunk_siz;

							boolean send_chunk = false; // Assume no chunk to start with
							boolean mustSendHqUpdate = false;

							// Chunk from the current grab, and the filter's stored chunk from the previous grab
							NonNativeLogicalArray deviceChunkArray = screenUtil.fetchArray(chunk_x, chunk_y, Math.min(chunk_siz, grab_w - chunk_x), Math.min(chunk_siz, grab_h - chunk_y));
							LogicalArray screenChunkArray = filter.getLogicalArrayForChunk(chunk_x, chunk_y, deviceChunkArray.getWidth(), deviceChunkArray.getHeight());

							// Otherwise run through the arrays and check for changes here
							//   (compared with what was previously in this array (screenChunkArray) )
							if (!new_image)
							{
								// Run through every other line of this chunk, sampling a random pixel
								//  in each 16 pixel span across the line.
								// (LINE variable is either 0 or 1, this starts the routine on the first or second line)

								for (int dy=LINE; dy<deviceChunkArray.getHeight(); dy+=2)
								{
									int dx = 0;

									// Check randomly

									int random_space = 16;
									try
									{
										for (dx=0; dx<deviceChunkArray.getWidth(); dx+=random_space)
										{
											// Math.min shortens the last span. For a width of 40
											// the spans start at 0, 16 and 32, and the last one
											// draws from 8 pixels. The bound is always positive
											// because dx < width.
											int xoff = dx + random.nextInt(Math.min(random_space, deviceChunkArray.getWidth()-dx));
											if (deviceChunkArray.getXY(xoff, dy) != screenChunkArray.getXY(xoff, dy))
											{
												send_chunk = true;
												// Pushing both indices past their ends stops both
												// loops at the first differing pixel.
												dx = deviceChunkArray.getWidth();
												dy = deviceChunkArray.getHeight();
											}
										}
									}
									catch (ArrayIndexOutOfBoundsException x)
									{
										System.err.println("[ScreenChunkGrabber] "+x+" (1) (y="+dy+",x="+dx+"+<="+random_space+")");
									}

								}
							}
							else
							{
								// The filter requires all chunks to be sent
								send_chunk = true;
							}
							CentralDebugging.timerStop("Screen Filtering");
							CentralDebugging.counterAdd("Screen Filtering Chunks Total", 1);



							// If this chunk was previously sent at low quality and this grab isn't low quality,
							//    a high quality update must be sent
							String chunkKey = null;
							if (CentralDebugging.LOW_COLDEPTH_ON_DRAG) {
								// Make the ID based on grid position
								int chunkID = (cy * 10000) + cx;
								chunkKey = Integer.toString(chunkID);

								if (!spec.lowQuality) {
									// remove() ensures the high-quality resend happens once per
									// chunk.
									if (sentAsLowQuality.remove(chunkKey) != null) {
										mustSendHqUpdate = true;
									}
								}
							}

							if ((send_chunk || mustSendHqUpdate) || CentralDebugging.SCR_FORCE_SEND_ALL_CHUNKS) {
								// Send this chunk on

								if (!CentralDebugging.SCR_FORCE_SEND_NO_CHUNKS) {
									// Remember chunks sent at low quality
									if (CentralDebugging.LOW_COLDEPTH_ON_DRAG) {
										if (spec.lowQuality) {
											sentAsLowQuality.put(chunkKey, chunkKey);
										}
									}


									// Send immediately if the chunk is near the mouse pointer or the caret
									boolean immediateSend = false;
									// While a contextual grab is pending, no chunk is sent
									// immediately.
									if (contextualGrabSpec != null) {
										immediateSend = false;
									} else if (!isWindowsContextualGrab) {
										// Check how far the chunk centre is from the pointer position
										int testx = grab_x + chunk_x + chunk_siz_half;
										int testy = grab_y + chunk_y + chunk_siz_half;

										// The stored mouse position is used only when the live
										// pointer cannot be read. The caret is tested separately,
										// and either one being near is enough.
										Point pointerPoint = getPointer();
										if (pointerPoint != null) {
											if (pointNear(pointerPoint, testx, testy)) {
												immediateSend = true;
											}
										} else if (pointNear(spec.lastKnownMousePos, testx, testy)) {
											immediateSend = true;
										}

										if (pointNear(getCaret(), testx, testy))
											immediateSend = true;
									}
									
									// Exclude everything that intersects the contextual grab region
									// (it is handled by the contextual grab)
									boolean ignoreChunk = false;
									if (contextualGrabSpec != null) {
										// The test uses the full chunk size, not the clipped size
										// of an edge chunk.
										if (intersects(
												contextualGrabRect.x, contextualGrabRect.y, contextualGrabRect.width, contextualGrabRect.height,
												grab_x + chunk_x, grab_y + chunk_y, chunk_siz, chunk_siz
												)  ) {
											ignoreChunk = true;
										}
									}

									if (!ignoreChunk) {
										CentralDebugging.counterAdd("Screen Filtering Chunks Changed", 1);
										CentralDebugging.timerStart("Cumulative Pixel Processing");
										proc.processPixels(spec, deviceChunkArray, screenChunkArray, grab_x+chunk_x, grab_y+chunk_y, immediateSend, mustSendHqUpdate);
										CentralDebugging.timerStop("Cumulative Pixel Processing");

										// Update the screenChunkArray
										// (This is so the next sweep can use it for a comparison)
										CentralDebugging.timerStart("Screen Filter Updating");
										// Only chunks passed on to the processor update the
										// filter. Ignored chunks keep their old contents and so
										// are compared against them again on the next sweep.
										filter.setLogicalArrayForPreviousChunk(deviceChunkArray);
										CentralDebugging.timerStop("Screen Filter Updating");
									}
								}
							}
						} // end of X loop
					} // end of Y loop

				} // end of chunked filtering

				else {
					System.out.println("Unrecognised requested filtering type "+fil);
				}

				
				CentralDebugging.counterFinish("Screen Filtering Chunks Total");
				CentralDebugging.counterFinish("Screen Filtering Chunks Changed");

				filter.chunksFinished();
			}

			CentralDebugging.timerStop("Filtering & Send");
		}


		// Process contextual grab if available
		if (!isWindowsContextualGrab) {
			if (contextualGrabSpec != null) {
				// Call recursively
				if (contextualGrabSpec != null)
					processChanges_synced(contextualGrabSpec, proc, true);
			}
		}
		
		CentralDebugging.timerStart("endProcessingPixels");
		if (!isWindowsContextualGrab)
			proc.endProcessingPixels(spec);
		
		CentralDebugging.timerStop("endProcessingPixels");

		CentralDebugging.timerStop("ScreenChunkGrabber.processChanges");
	}

	private boolean pointNear(Point p, int testx, int testy) {
		// Near means within 63 px horizontally and 31 px vertically, since the bounds are strict.
		// A null point is never near.
		if ((p != null) && (Math.abs(testx - p.x) < X_SCOPE) && (Math.abs(testy - p.y) < Y_SCOPE))
			return true;
		else
			return false;
	}

	


	/* grab time statistics */
	private long grabberTime = 0;
	private int grabberCount = 0;
	private static final int GRABBER_COUNT_LIMIT = 10;
	private StringBuffer grabTimes = new StringBuffer();

	/**
	 * Only the first 10 grab durations are recorded. The 11th stop prints them once, and timing
	 * stops after that.
	 */
	private void grabberTimerStart() {
		if (grabberCount < GRABBER_COUNT_LIMIT)
			grabberTime = System.currentTimeMillis();
	}

	private void grabberTimerStop() {
		if (grabberCount < GRABBER_COUNT_LIMIT) {

			grabTimes.append(System.currentTimeMillis() - grabberTime).append("ms ");
			grabberTime = System.currentTimeMillis();
			grabberCount++;
		} else if (grabberCount == GRABBER_COUNT_LIMIT) {
			System.out.println("[ScreenChunkGrabber] Initial screen grab times: " + grabTimes.toString());
			grabberCount++;
		}
	}

	/**
	 * Alternates screen size queries and pixel fetches on a fresh MultiScreenMapper. Any Throwable
	 * is swallowed.
	 */
	static class Tester implements Runnable
	{
		public void run()
		{
			try
			{
				MultiScreenMapper mscreens = new MultiScreenMapper();

				mscreens.getScreenSize();
				mscreens.getScreenSize();
				mscreens.getScreenSize();

				mscreens.getRGBPixels(new Rectangle(0, 0, 1116, 759), false);
				mscreens.getScreenSize();
				mscreens.getRGBPixels(new Rectangle(0, 0, 1116, 759), false);
				mscreens.getScreenSize();
				mscreens.getRGBPixels(new Rectangle(0, 0, 1116, 759), false);
				mscreens.getScreenSize();
				mscreens.getRGBPixels(new Rectangle(0, 0, 1116, 759), false);

				for (int i=0; i<100; i++)
				{
					mscreens.getScreenSize();
					mscreens.getRGBPixels(new Rectangle(1066, 0, 100, 759), false);
				}
			}
			catch (Throwable x)
			{
			}
		}
	}

	/**
	 * Rectangles that only touch at an edge do not intersect. Any non-positive size gives false.
	 */
	public boolean intersects(int rx, int ry, int rw, int rh, int tx, int ty, int tw, int th)
	{
			   if (rw <= 0 || rh <= 0 || tw <= 0 || th <= 0)
			   {
						  return false;
			   }
			   // Turns the widths and heights into right and bottom edges. A sum that overflows
			   // wraps below its origin, fails the >= test and is treated as extending without
			   // limit.
			   rw += rx;
			   rh += ry;
			   tw += tx;
			   th += ty;
			       //      overflow || intersect
			   return !((rw >= rx && rw <= tx) || (rh >= ry && rh <= ty) || (tw >= tx && tw <= rx) || (th >= ty && th <= ry));
	}
}
