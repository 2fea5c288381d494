/*
 * Runs as a thread that reads messages from a MessageReader one after another and dispatches each
 * by its type in handleMessage, rebuilding the remote screen into a BufferedImage. Chunk messages
 * are decompressed and decoded straight into the image's int pixel array, translate messages shift
 * single-pixel rows within it, and cached-chunk messages replay pixels stored under a hash; each
 * successful write records a dirty rectangle in a synchronized list. That list is drained and
 * handed to the GUI at the end of a screen, on immediate-refresh chunks, or every third new row of
 * chunks. A screen size message must arrive first, because pixel-writing messages return early
 * while img is null.
 */
package com.syrorio.sdesktop.client.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.video.VideoRecorder;
import com.syrorio.shelp.util.ProcessCache;
import com.syrorio.shelp.util.ScreenDimension;
import com.syrorio.thp.AemLZ78;
import com.syrorio.thp.AemRle;
import com.syrorio.utils.LogicalArray;
import com.syrorio.utils.LogicalArrayUtil;
import com.syrorio.utils.NonNativeLogicalArray;
import com.syrorio.utils.ObjectBuffer;
import com.syrorio.utils.zip.DEFLATEer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import utils.message.Message;
import utils.message.MessageReader;
import utils.progtools.MemoryCache;
import utils.stream.OpenByteArrayOutputStream;

public class ScreenController 
extends Thread
implements GC,MSG
{
	Controller controller;
	ClientUserInterface gui;
	MessageReader min;
	BufferedImage img = null;
	/**
	 * Palette filled by the palette chunk layouts; 128 entries covers the largest colour count
	 * those layouts accept (127).
	 */
	int [] decodeColors = new int[128];
	/**
	 * When true no image is ever created, so chunk, cached-chunk and translate messages match no
	 * branch and are dropped, and size messages only track whether a size was seen.
	 */
	boolean lightweightOnly = false;
	/**
	 * Dirty rectangles written since the last drain; both accessors lock on the list itself so an
	 * add cannot interleave with a copy-and-clear.
	 */
	private ArrayList rectangleListOfUpdatedRegions_f = new ArrayList();
	private void addUpdatedRegion(Rectangle rect_p) {
		synchronized(rectangleListOfUpdatedRegions_f) {
			rectangleListOfUpdatedRegions_f.add(rect_p);
		}
	}	
	/**
	 * Copies and clears inside one lock, so a rectangle added concurrently lands either in this
	 * result or in the next one, never lost; an empty list gives a zero-length array.
	 */
	private Rectangle[] getUpdatedRegions() {
		Rectangle[] listOfRects_l;
		synchronized(rectangleListOfUpdatedRegions_f) {
			listOfRects_l = new Rectangle[rectangleListOfUpdatedRegions_f.size()];
			rectangleListOfUpdatedRegions_f.toArray(listOfRects_l);
			rectangleListOfUpdatedRegions_f.clear();
		}
		return listOfRects_l;
	}
	/**
	 * Discards both arguments, so the connection-terminated call in run produces no output through
	 * this method.
	 */
	public void log(String msg,String details) {
		return;
	}
	public ScreenController(Controller controller,ClientUserInterface gui,MessageReader min,boolean lightweightOnly) {
		this.controller = controller;
		this.gui = gui;
		this.min = min;
		this.lightweightOnly = lightweightOnly;
	}
	/**
	 * Reads until the reader throws; an IOException is treated as the connection ending, any other
	 * Throwable is printed, and either one ends the thread. m is kept outside the loop so the last
	 * message read can be printed.
	 */
	public void run() {
		Message m = null;
		try {
			while(true) {
				m = min.read();
				handleMessage(m);
			}
		}
		catch(IOException e) {
			log(Language.DEFLANG.getString("CONNECTION_TERMINATED"),Language.DEFLANG.getString("CONNECTION_TERMINATED_DETAILS"));
			if ( CentralDebugging.PRINT_STACK_ON_CONNECTION_FAIL ) {
				System.out.println("(Screen Controller) LAST MESSAGE:"+m);
				e.printStackTrace();
			}
			else {
				System.out.println("[ScreenController] "+e);
				System.out.println("(Screen Controller) LAST MESSAGE:"+m);
			}
		}
		catch(Throwable e) {
			System.out.println("(Screen Controller) LAST MESSAGE:"+m);
			e.printStackTrace();
		}
	}
	
	/**
	 * Row tracking for the every-third-row refresh; both are reset at each screen start.
	 */
	int last_packet_y = -1;
	int packet_line_count = 0;
	boolean ignore_captures = false;
	/**
	 * inactiveFor is the gap from the previous screen's end to this start and activeFor is start
	 * to end; before the first screen finishes, lastScreenFinish is -1.
	 */
	long inactiveFor = 0;
	long activeFor = 0;
	long lastScreenStart = -1;
	long lastScreenFinish = -1;
	/**
	 * Set only while a batch message is piped through, to suppress the periodic row refresh.
	 */
	boolean no_mid_screen_refreshes = false;
	
	/**
	 * Screen refresh buffer, for the waitForScreenFlush method.
	 */
	ObjectBuffer buffer = new ObjectBuffer();

	/**
	 * Chunk cache kept in an external process, created when the first chunk is cached.
	 */
	ProcessCache bigCache;

	/**
	 * In-memory chunk cache, created when the first chunk is cached.
	 */
	MemoryCache memCache;

	/**
	 * Ignore any screen data captures at the end of a screen.
	 * 
	 * @param b boolean value. True if ignoring screen captures.
	 */
	public void setIgnoreCaptures(boolean b) {
		// Only the end-of-screen refresh and the every-third-row refresh check this flag;
		// immediate-refresh chunks still reach the GUI.
		this.ignore_captures = b;
	}
	
	/**
	 * Wait for a screen flush message, for use together with
	 * the {@link #setIgnoreCaptures} method.
	 * 
	 * @param timeout maximum time to wait for a flush.
	 * @return The screen flush message that has been read.
	 * @throws InterruptedException If the wait is interrupted.
	 */
	public Message waitForScreenFlush(long timeout) throws InterruptedException,IOException {
		return (Message)buffer.next(timeout);
	}

	/**
	 * Get when the technician-side last received a screen capture.
	 *
	 * @return milliseconds of the epoch which the technician-side last completed receiving a screen capture.
	 */
	public long getLastScreenFinish() {
		// Stays -1 until the first screen packets end message has been handled.
		return lastScreenFinish;
	}

	/**
	 * Used only in lightweight mode, to tell whether any size has arrived before.
	 */
	int prevw = -1;
	int prevh = -1;
	/**
	 * Reused for every GZIP chunk and reset before each, so its contents are only valid until the
	 * next GZIP chunk.
	 */
	OpenByteArrayOutputStream dcout = new OpenByteArrayOutputStream();
	/**
	 * Re-fetched from img's raster in each pixel-writing branch, so writes go straight into the
	 * displayed image's pixels and follow any image replaced after a resize.
	 */
	int[] rgbadat = new int[0];

	/**
	 * Called from run, re-entered for combined packet messages, and given this controller by the
	 * batch handler; exactly one branch runs per message and unknown types fall through silently.
	 */
	public void handleMessage(Message m) throws IOException {
		if(CentralDebugging.SCREEN_NO_PROCESSING_READ_FROM_PIPE_ONLY) return;
		int type = m.getType();
		if (type==196614) { // screen clear
			gui.clearScreenImage();
		}
		else if ( type == 196642 ) { // clear cache
			// The caches are created lazily when the first chunk is cached, so either may still be
			// null here.
			if ( CentralDebugging.CACHE_ALL_CHUNKS ) {
				if ( CentralDebugging.CACHE_EXTERNAL_PROCESS ) {
					if ( bigCache != null ) {
						bigCache.clear();
					}
				}
				else {
					if ( memCache != null ) {
						memCache.clear();
					}
				}
			}
		}
		else if (type==196615) { // screen flush
			// Add the flush event to the buffer, for the waitForScreenFlush method.
			buffer.add(m);
		}
		else if (type==196613) { // screen size
			if ( CentralDebugging.MSG_VERBOSE )
				System.out.println("SCREEN_SIZE_PACKET "+m);

			// Get multi-display information.
			int index = 0;
			int x = m.getAsInt(index++);
			int y = m.getAsInt(index++);
			int w = m.getAsInt(index++);
			int h = m.getAsInt(index++);
			ScreenDimension[] screens;

			try {
				int screenCount = m.getAsInt(index++);
				System.out.println("[ScreenController] Screen count is "+screenCount);
				screens = new ScreenDimension[screenCount];
				int screenIndex = 1;
				for(int i=0;i<screenCount;i++) {
					int sx = m.getAsInt(index++);
					int sy = m.getAsInt(index++);
					int sw = m.getAsInt(index++);
					int sh = m.getAsInt(index++);
					System.out.println("[ScreenController] Initialising screen "+i+" ("+sx+","+sy+","+sw+","+sh+")");
					screens[i] = new ScreenDimension(sx,sy,sw,sh,screenIndex,""+screenIndex);
					screenIndex++;
				}
			}
			catch(Throwable t) {
				// Any failure reading the per-screen fields, such as a message holding only the
				// first four ints, falls back to one screen covering the whole area.
				System.out.println("[ScreenController] Warning: default to single screen as dimensions couldn't be extracted from message.");
				t.printStackTrace();
				screens = new ScreenDimension[1];
				screens[0] = new ScreenDimension(x,y,w,h,1,"1");
			}

			// A zero or negative width or height skips all updates, leaving the image and GUI size
			// unchanged.
			if (w > 0 && h > 0) {
				try {
					// Every size message after the first asks for a resend, even when the size is
					// unchanged.
					if ( lightweightOnly ) {
						// Only request a resend once a size has been received before
						if ( prevw != -1 ) {
							controller.requestScreenResend();
						}
						prevw = w;
						prevh = h;
					}
					else {
						// Normal behaviour.
						boolean resetImage = false;
						if(img==null) {
							// Allow for zero sizes during build up.
							if ( w > 0 && h > 0 ) {
								img = new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
								resetImage = true;
							}
						}
						else if(w != -1 && h != -1 && (img.getWidth()!=w || img.getHeight()!=h)) {
							img = new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
							resetImage = true;
							// Redraw whole screen whenever the size changes
							System.out.println("Remote screen size changed, requesting entire screen");
							gui.setScreenImage(img,new Rectangle[]{new Rectangle(0,0,img.getWidth(),img.getHeight())});	
							controller.requestScreenResend();
						}
						if(resetImage) {
							Graphics g = img.getGraphics();
							g.setColor(Color.black);
							g.fillRect(0,0,w,h);
						}
					}
					// Both modes report the size to the recorder and the GUI.
					VideoRecorder.getInstance().setScreenSize(w,h);
					gui.setScreenSize(x,y,w,h,screens);
				}
				catch(Throwable t) {
					t.printStackTrace();
				}
			}
		}
		else if ( type == 196632 ) { // screen echo
			controller.respondScreenEcho(m);
		}
		else if ( type == 196633 ) { // pointer location
			int pointerx = (Integer)m.get(0);
			int pointery = (Integer)m.get(1);
			gui.setPointerLocation(pointerx,pointery);
		}
		else if ( type == 196631 ) { // PNG only capture
			int x = (Integer)m.get(0);
			int y = (Integer)m.get(1);
			byte[] png = (byte[])m.get(2);
			gui.setScreenPng(x,y,png); // just load the PNG data directly, positioned at the given screen coordinates.
		}
		else if (type==196626) { // screen packets
			// Split into start and end.
			m.setType(196610);
			handleMessage(m);

			m.setType(196612);
			handleMessage(m);
		}
		else if (type==196610) { // screen packets start
			if ( CentralDebugging.MSG_VERBOSE )
				System.out.println("SCREEN_PACKETS_START "+m);
			lastScreenStart = System.currentTimeMillis();
			inactiveFor = lastScreenStart - lastScreenFinish;
			last_packet_y = -1;
			packet_line_count = 0;
			// Asking for the next screen as soon as this one starts lets the next request overlap
			// the current transfer.
			if (controller.continuous_request) {
				if ( CentralDebugging.MSG_VERBOSE )
					System.out.println("REQUESTING SCREEN");
				controller.requestScreen();
			}
		}
		else if (type==196612) { // screen packets end
			if ( CentralDebugging.MSG_VERBOSE )
				System.out.println("SCREEN_PACKETS_END "+m);

			// Extract pointer data, if present, for immediate update.
			// Note that the default VALUE of pointer x and y here is -1 which means no update
			int pointerx = -1;
			int pointery = -1;
			if ( m.length() > 0 ) {
				// Minimal encoding packs x in the high 16 bits and y in the low 16, each stored
				// plus one; e.g. 0x00650033 gives x 100, y 50, and 0 gives -1, -1.
				if ( CentralDebugging.SCR_USE_MINIMAL_ENCODING ) {
					int tmp = (Integer)m.get(0);
					pointerx = ((0xffff&(tmp>>>16))-1);
					pointery = ((0xffff&(tmp))-1);
				}
				else {
					pointerx = (Integer)m.get(0);
					pointery = (Integer)m.get(1);
				}
			}
			// Set pointer location (but not if the data packet has sent -1 for both).
			if ( pointerx != -1 || pointery != -1 ) {
				gui.setPointerLocation(pointerx,pointery);
			}

			// While captures are ignored the regions are not drained and keep accumulating until
			// the next drain.
			if ( !ignore_captures ) { 
				gui.setScreenImage(img,getUpdatedRegions());
			}
			lastScreenFinish = System.currentTimeMillis();
			activeFor = lastScreenFinish - lastScreenStart;
			CentralDebugging.counterFinishIfMax("Screen data total decompression (Max ms)");
			CentralDebugging.counterFinishIfMax("Screen data recreation (Max ms)");
			CentralDebugging.counterFinishIfMax("Screen data set GUI image (Max ms)");
			CentralDebugging.counterFinishIfMax("Screen data total getRGB (Max ms)");
			CentralDebugging.counterFinishIfMax("Screen data total pixel processing (Max ms)");
			CentralDebugging.counterFinishIfMax("Screen data total setRGB (Max ms)");
		}
		else if ( type == 196617 ) { // screen packet batch
			if ( CentralDebugging.MSG_VERBOSE_ALL )
				System.out.println("SCREEN_PACKET_BATCH "+m);

			// A batch message for multiple screen packets; no mid screen refreshes while it is processed.
			no_mid_screen_refreshes = true;
			long T = System.currentTimeMillis();
			ClientScreenDataBatch.pipeBatchMessage(m,this);
			T = System.currentTimeMillis() - T;
			CentralDebugging.counterAdd("Screen message batch processing (Max ms)",T);
			CentralDebugging.counterFinishIfMax("Screen message batch processing (Max ms)");
			VideoRecorder.getInstance().addEndBatchMessage();
			no_mid_screen_refreshes = false;
		}

		else if (type==196641 && !lightweightOnly) { // screen translate
			if ( CentralDebugging.MSG_VERBOSE_ALL )
				System.out.println("SCREEN_PACKET "+m);
			if(img==null) 
				return;
			// Payload is xDelta, yDelta, then triples of gx, gy, gwidth, each naming a
			// one-pixel-high row moved by the delta.
			int xDelta = (Integer)m.get(0);
			int yDelta = (Integer)m.get(1);
			if ( CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE )
				System.out.println("[ScreenController] Asked to translate "+(m.length()-2)+" items >>"+xDelta+"vv"+yDelta);
			rgbadat = ((DataBufferInt)img.getRaster().getDataBuffer()).getData();
			int imgWidth = img.getWidth();
			int imgHeight = img.getHeight();
			LogicalArray screenLa = new NonNativeLogicalArray(imgWidth,imgHeight,rgbadat,imgWidth,0,0);
			Rectangle updatedRect = null;
			for(int i=2;i<m.length();i+=3) {
				int gx = (Integer)m.get(i);
				int gy = (Integer)m.get(i+1);
				int gwidth = (Integer)m.get(i+2);
				if ( CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE )
					System.out.println("[ScreenController] Translate "+gx+","+gy+","+gwidth+" -> "+xDelta+","+yDelta+" -> "+(gx+xDelta)+","+(gy+yDelta));
				// updatedRect is the bounding box of all destinations; e.g. delta (0,-10) with
				// rows (0,100,50) and (0,101,50) gives (0,90,50,1) and (0,91,50,1), joined into
				// (0,90,50,2).
				if ( i == 2 ) {
					updatedRect = new Rectangle();
					updatedRect.x = xDelta + gx;
					updatedRect.y = yDelta + gy;
					updatedRect.width = gwidth;
					updatedRect.height = 1;
				}
				else {
					updatedRect = updatedRect.union(new Rectangle(xDelta + gx,yDelta + gy,gwidth,1));
				}
				try {
					if ( CentralDebugging.VISUALLY_SHOW_TRANSLATIONS ) {
						for(int xx=gx;xx<gx+gwidth;xx+=3) { // write every now and then in a line, to see the translation
							screenLa.setXY(xx,gy,0xff00ff00);
						}
					}
					// A row that falls outside the image is printed and skipped, adding no dirty
					// region, though its destination is already in updatedRect.
					LogicalArrayUtil.translate(screenLa,gx,gy,gwidth,1,xDelta + gx,yDelta + gy);
					addUpdatedRegion(new Rectangle(xDelta + gx,yDelta + gy,gwidth,1));
				}
				catch(ArrayIndexOutOfBoundsException xxx) {
					if ( CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE )
						System.err.println("[ScreenController] ERROR from translate "+gx+","+gy+" "+gwidth+"w >>"+xDelta+"vv"+yDelta);
					xxx.printStackTrace();
				}
			}
			if ( CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE )
				System.out.println("[ScreenController] Translation bounding rectangle is "+updatedRect);
			// Debug-only outline of the bounding box, drawn into the image pixels themselves.
			if ( CentralDebugging.VISUALLY_SHOW_TRANSLATIONS && updatedRect != null ) {
				for(int xx=updatedRect.x;xx<updatedRect.x+updatedRect.width;xx++) { // top horiz
					screenLa.setXY(xx,updatedRect.y,0xffff0000);
				}
				for(int xx=updatedRect.x;xx<updatedRect.x+updatedRect.width;xx++) { // bottom horiz
					screenLa.setXY(xx,updatedRect.y+updatedRect.height,0xffff0000);
				}
				for(int yy=updatedRect.y;yy<updatedRect.y+updatedRect.height;yy++) { // left vert
					screenLa.setXY(updatedRect.x,yy,0xffff0000);
				}
				for(int yy=updatedRect.y;yy<updatedRect.y+updatedRect.height;yy++) { // right vert
					screenLa.setXY(updatedRect.x+updatedRect.width,yy,0xffff0000);
				}
			}

			if ( VideoRecorder.getInstance() != null && updatedRect != null && !VideoRecorder.getInstance().isPaused() ) {
				// Create screen messages containing the translated chunks
				int chunkSize = 64;
				int xStart = chunkSize*(updatedRect.x/chunkSize);
				int yStart = chunkSize*(updatedRect.y/chunkSize);
				int chunksAcross = (updatedRect.x + updatedRect.width - xStart)/chunkSize;
				int chunksDown = (updatedRect.y + updatedRect.height - yStart)/chunkSize;
				if ( xStart + chunkSize*chunksAcross < updatedRect.x + updatedRect.width ) {
					chunksAcross++;
				}
				if ( yStart + chunkSize*chunksDown < updatedRect.y + updatedRect.height ) {
					chunksDown++;
				}
				
				for(int yChunk=0;yChunk<chunksDown;yChunk++) {
					for(int xChunk=0;xChunk<chunksAcross;xChunk++) {
						int x = xStart + chunkSize*xChunk; // constrain the chunk to the image
						int y = yStart + chunkSize*yChunk;
						int w = chunkSize;
						int h = chunkSize;
						// Grid cells that run past the image edge are clipped, and cells left with
						// no area are skipped.
						if ( x + w > imgWidth ) w = imgWidth - x;
						if ( y + h > imgHeight ) h = imgHeight - y;
						if ( w > 0 && h > 0 ) {
							Message videoMessage = new Message(8);
							videoMessage.append(x);
							videoMessage.append(y);
							videoMessage.append(w);
							videoMessage.append(h);
							// Copies w pixels from each row of the chunk in turn, after the four
							// position fields.
							for(int yOffset=0;yOffset<h;yOffset++) {
								videoMessage.append(rgbadat,((y + yOffset)*imgWidth)+x,w);
							}
							VideoRecorder.getInstance().addScreenMessageToQueue(x,y,w,h,videoMessage);
						}
					}
				}
			}
		}
		else if(type==196640 && !lightweightOnly) { // cached screen chunk
			if ( CentralDebugging.MSG_VERBOSE_ALL )
				System.out.println("SCREEN_PACKET "+m);
			if(img==null) 
				return;
			// Payload is x, y, w, h and the hash under which the decoded chunk was stored.
			int x = (Integer)m.get(0);
			int y = (Integer)m.get(1);
			int w = (Integer)m.get(2);
			int h = (Integer)m.get(3);
			Long hash = (Long)m.get(4);
			rgbadat = ((DataBufferInt)img.getRaster().getDataBuffer()).getData();
			int imgWidth = img.getWidth();
			LogicalArray screenLa = new NonNativeLogicalArray(w,h,rgbadat,imgWidth,x,y);
			// True when the chunk reaches past the pixel array; e.g. imgWidth 800 on an 800x600
			// image (480000 ints) and a chunk at y 576 with h 64 gives 800*640+x, past the end, so
			// the failures below are expected and logged quietly.
			boolean problemExpected = imgWidth*(y+h)+x > rgbadat.length;
			try {
				byte[] dat;
				if ( CentralDebugging.CACHE_EXTERNAL_PROCESS ) {
					bigCache.readFromCache(hash,screenLa);
				}
				else {
					dat = (byte[])memCache.getFromCache(hash);
					ProcessCache.loadLogicalArray(dat,screenLa);
					if ( VideoRecorder.getInstance() != null ) {
						VideoRecorder.getInstance().addCachedDataToQueue(dat,x,y,w,h);
					}
				}
				// Reached only when the cache read succeeded, so failed chunks add no region.
				addUpdatedRegion(new Rectangle(x,y,w,h));
			}
			catch(NullPointerException xx) {
				if ( problemExpected ) {
					System.out.println("NP issue in ScreenController Load Chunk, ignoring since screen res change expected");
				}
				else {
					System.err.println("Unexpected NP issue in ScreenController Load Chunk, ignoring since screen res change expected");
					xx.printStackTrace();
				}
			}
			catch(ArrayIndexOutOfBoundsException xx) {
				if ( problemExpected ) {
					System.out.println("Bounds issue in ScreenController Load Chunk, ignoring since screen res change expected");
				}
				else {
					System.err.println("Unexpected bounds issue in ScreenController Load Chunk, ignoring since screen res change expected");
					xx.printStackTrace();
				}
			}
			catch ( Exception xx ) {
				// To catch other unidentified errors
				xx.printStackTrace();
			}
		}
		else if( ( type==196611 || type==196616 ) && !lightweightOnly) { // screen chunk, screen chunk with immediate refresh
			if ( CentralDebugging.MSG_VERBOSE_ALL )
				System.out.println("SCREEN_PACKET "+m);
			if(img==null) 
				return;
			Long hash = null;
			if ( CentralDebugging.CACHE_ALL_CHUNKS ) {
				// The hash is popped off the end before any field is read, so the length checks
				// for pointer data below see the message without it.
				hash = (Long)m.pop();
				if ( CentralDebugging.DEBUG_SCR_CACHING_VERBOSE )
					System.out.println("[ScreenController] received screen chunk ID "+hash);
			}
			// Decompress
			boolean blackIsEmpty = false;
			int x;
			int y;
			int w;
			int h;
			int enc;
			int comp;
			byte [] packet_dat;
			int packet_len;
			int pointerx;
			int pointery;
			// Minimal layout: field 0 is x<<16|y, field 1 is w<<16|h, and field 2 holds enc above
			// bit 6, a filter in bits 4-5 (plus 50), blackIsEmpty in bit 3 and comp in bits 0-2
			// (plus 100); e.g. 0x141 gives enc 5, filter 50, blackIsEmpty false, comp 101.
			if ( CentralDebugging.SCR_USE_MINIMAL_ENCODING ) {
				int tmp = (Integer)m.get(0);
				x = 0xffff&(tmp>>>16); // unsigned
				y = 0xffff&(tmp); // unsigned
				tmp = (Integer)m.get(1);
				w = 0xffff&(tmp>>>16); // unsigned
				h = 0xffff&(tmp); // unsigned
				tmp = (Integer)m.get(2);
				enc = (tmp)>>>6;
				int fil = (((tmp)&63)>>>4) + 50;
				blackIsEmpty = ((tmp)&15)>>3!=0;
				comp = ((tmp)&7) + 100;
				packet_dat = (byte[])m.get(3);
				packet_len = packet_dat.length;
				pointerx = -1;
				pointery = -1;
				// Extract pointer data, if present, for immediate update.
				if ( m.length() > 4 ) {
					tmp = (Integer)m.get(4);
					pointerx = ((0xffff&(tmp>>>16))-1);
					pointery = ((0xffff&(tmp))-1);
				}
			}
			else {
				// Full layout: nine fields, with optional pointer coordinates in fields 9 and 10.
				x = (Integer)m.get(0);
				y = (Integer)m.get(1);
				w = (Integer)m.get(2);
				h = (Integer)m.get(3);
				enc = (Integer)m.get(4);
				int fil = (Integer)m.get(5);
				blackIsEmpty = (Boolean)m.get(6);
				comp = (Integer)m.get(7);
				packet_dat = (byte[])m.get(8);
				packet_len = packet_dat.length;
				pointerx = -1;
				pointery = -1;
				// Extract pointer data, if present, for immediate update.
				if ( m.length() > 9 ) {
					pointerx = (Integer)m.get(9);
					pointery = (Integer)m.get(10);
				}
			}

			if ( VideoRecorder.getInstance() != null ) {
				// The recorder gets the message still compressed, and without its hash when
				// caching is on.
				VideoRecorder.getInstance().addScreenMessage(x,y,w,h,m);
			}
			// Set pointer location	
			if ( pointerx != -1 || pointery != -1 ) {
				gui.setPointerLocation(pointerx,pointery);
			}

			// Prepare to uncompress (if necessary)
			if ( comp == 100 ) {
				// no uncompression necessary.
			}
			else if ( comp == 101 ) {
				// GZIP: uncompress into a byte array.
				long T = System.currentTimeMillis();
				// Reads 10240-byte blocks until end of stream, closing the stream even if a read
				// throws.
				dcout.reset();
				ByteArrayInputStream bin = new ByteArrayInputStream(packet_dat);
				GZIPInputStream gzin = new GZIPInputStream(bin);
				byte [] buf = new byte[10240];
				int n = 0;
				try {
					while(n != -1) {
						n = gzin.read(buf,0,buf.length);
						if ( n > 0 ) {
							dcout.write(buf,0,n);
						}
					}
				}
				finally {
					gzin.close();
				}
				packet_dat = dcout.getByteArray();
				packet_len = dcout.size();
				CentralDebugging.counterAdd("Screen data total decompression (Max ms)",System.currentTimeMillis() - T);
			}
			else if ( comp == 104 ) { // RLE
				packet_dat = rle.decompress(packet_dat);
			}
			else if ( comp == 102 ) { // DEFLATE
				packet_dat = DEFLATEer.s_decompress(packet_dat);
			}
			else {
				// unknown compression
				return;
			}
			
			// The logical array covers only the chunk's w by h area, so dx and dy below are
			// offsets within the chunk.
			rgbadat = ((DataBufferInt)img.getRaster().getDataBuffer()).getData();
			int imgWidth = img.getWidth();
			LogicalArray screenLa = new NonNativeLogicalArray(w,h,rgbadat,imgWidth,x,y);
			boolean problemExpected = imgWidth*(y+h)+x > rgbadat.length;
			try {
				// Recreate
				long T_decoding = System.currentTimeMillis();
				int pN = 0;
				int tmp;
				int dx;
				int dy;
				// The first byte of the payload is a colour count that selects the layout. Each
				// stored colour is three bytes put under an alpha of 0xff, e.g. 12 34 56 hex
				// becomes 0xff123456.
				if ( CentralDebugging.SCR_USE_COLOUR_RLE && enc != 5 ) {
					int colourCount = packet_dat[pN++];
					if ( colourCount == 0 ) {
						// 0 - every pixel has its own colour stored
						for(dy=0;dy<screenLa.getHeight();dy++) {
							for(dx=0;dx<screenLa.getWidth();dx++) {
								tmp = 0xff;
								tmp = tmp<<8 | (0xff&packet_dat[pN++]);
								tmp = tmp<<8 | (0xff&packet_dat[pN++]);
								tmp = tmp<<8 | (0xff&packet_dat[pN++]);
								// With blackIsEmpty, pure black pixels are left unchanged so the
								// existing image shows through.
								if ( !blackIsEmpty || tmp != 0xff000000 ) {
									screenLa.setXY(dx,dy,tmp);
								}
							}
						}
					}
					else if ( colourCount == 1 ) {
						// 1 - all pixels the same colour
						tmp = 0xff;
						tmp = tmp<<8 | (0xff&packet_dat[pN++]);
						tmp = tmp<<8 | (0xff&packet_dat[pN++]);
						tmp = tmp<<8 | (0xff&packet_dat[pN++]);
						if ( !blackIsEmpty || tmp != 0xff000000 ) {
							for(dy=0;dy<screenLa.getHeight();dy++) {
								for(dx=0;dx<screenLa.getWidth();dx++) {
									screenLa.setXY(dx,dy,tmp);
								}
								
							}
						}
					}
					else if ( colourCount > 0 && colourCount <= 16 ) {
						// 2-16 - palette, followed by palette indices packed into bytes
						for(int i=0;i<colourCount;i++) {
							tmp = 0xff;
							tmp = tmp<<8 | (0xff&packet_dat[pN++]);
							tmp = tmp<<8 | (0xff&packet_dat[pN++]);
							tmp = tmp<<8 | (0xff&packet_dat[pN++]);
							decodeColors[i]=tmp;
						}
						int indexToRead;
						int bitsPerPixel;
						int pixelsPerByte;
						// 2 colours use 1 bit per pixel, 3 or 4 use 2 bits, 5 to 16 use 4 bits,
						// packed most significant first; e.g. with 2 bits the byte 0xE4 gives
						// indices 3, 2, 1, 0, and the mask drops the sign bits the shift brings
						// in.
						switch(colourCount) {
							case 2:
								indexToRead = 1;
								bitsPerPixel = 1;
								pixelsPerByte = 8;
								break;
							case 3:
							case 4:
								indexToRead = 0x03;
								bitsPerPixel = 2;
								pixelsPerByte = 4;
								break;
							default:
								indexToRead = 0x0f;
								bitsPerPixel = 4;
								pixelsPerByte = 2;
								break;
						}
						int colQuantity = screenLa.getWidth()*screenLa.getHeight();
						int idx;
						dx = 0;
						dy = 0;
						int width = screenLa.getWidth();
						while(colQuantity > 0) {
							idx = (int)packet_dat[pN++];
							// colQuantity stops decoding partway through the last byte, so unused
							// low bits are ignored.
							for(int i=0;i<pixelsPerByte && colQuantity > 0;i++,colQuantity--) {
								int myIndex = idx >> bitsPerPixel*(pixelsPerByte-1-i);
								myIndex &= indexToRead;
								if ( !blackIsEmpty || decodeColors[myIndex] != 0xff000000 ) {
									screenLa.setXY(dx,dy,decodeColors[myIndex]);
								}
								dx++;
								// Pixels advance in row order, wrapping to the next row at the
								// chunk width.
								dy += dx/width;
								dx = dx%width;
							}
						}
					}
					else if ( colourCount > 0 && colourCount < 128 ) {
						// Palette, followed by colour indices; an index with the top bit set is
						// followed by a run length, made of bytes summed while they are 255.
						for(int i=0;i<colourCount;i++) {
							tmp = 0xff;
							tmp = tmp<<8 | (0xff&packet_dat[pN++]);
							tmp = tmp<<8 | (0xff&packet_dat[pN++]);
							tmp = tmp<<8 | (0xff&packet_dat[pN++]);
							decodeColors[i]=tmp;
						}
						int run = 0;
						int idx;
						int rgb = 0;
						dx = 0;
						dy = 0;
						int colourToAssign;
						int width = screenLa.getWidth();
						int colQuantity = screenLa.getWidth()*screenLa.getHeight();
						int tot = 0;
						while(colQuantity > 0) {
							colourToAssign = (int)packet_dat[pN++];
							if ((colourToAssign&128)==128) {
								colourToAssign += 128; // signed byte back to an index of 0 to 127
								run = 0;
								int b;
								do {
									b = (int)packet_dat[pN++];
									if(b<0)
										b += 256;
									run += b;
								}
								while(b==255);
							}
							idx = colourToAssign;
							rgb = decodeColors[idx];
							if ( !blackIsEmpty || rgb != 0xff000000 ) {
								screenLa.setXY(dx,dy,rgb);
							}
							colQuantity--;
							dx++;
							dy+=dx/width;
							dx%=width;
							// The run is cut short at the end of the chunk, so an overlong run
							// cannot write outside it.
							for(int i=0;i<run && colQuantity > 0;i++) {
								if ( !blackIsEmpty || rgb != 0xff000000 ) {
									screenLa.setXY(dx,dy,rgb);
								}
								colQuantity--;
								dx++;
								dy+=dx/width;
								dx%=width;
							}
							run = 0;
						}
					}
				}
				else if ( blackIsEmpty ) {
					// Without colour runs, each pixel is three colour bytes, or for enc 5 one byte
					// copied into red, green and blue, giving grey.
					if ( enc != 5 ) {
						for(dy=0;dy<screenLa.getHeight();dy++) {
							for(dx=0;dx<screenLa.getWidth();dx++) {
								tmp = 0xff;
								tmp = tmp<<8 | (0xff&packet_dat[pN++]);
								tmp = tmp<<8 | (0xff&packet_dat[pN++]);
								tmp = tmp<<8 | (0xff&packet_dat[pN++]);
								if ( tmp != 0xff000000 ) {
									screenLa.setXY(dx,dy,tmp);
								}
							}
						}
					}
					else {
						for(dy=0;dy<screenLa.getHeight();dy++) {
							for(dx=0;dx<screenLa.getWidth();dx++) {
								// Here a zero byte is the skipped black value, leaving that pixel
								// unchanged.
								if ( packet_dat[pN] != 0 ) {
									tmp = 0xff;
									tmp = tmp<<8 | (0xff&packet_dat[pN]);
									tmp = tmp<<8 | (0xff&packet_dat[pN]);
									tmp = tmp<<8 | (0xff&packet_dat[pN]);
									screenLa.setXY(dx,dy,tmp);
								}
								pN++;
							}
						}
					}
				}
				else {
					// Per pixel colour, or one grey byte per pixel
					if ( enc != 5 ) {
						for(dy=0;dy<screenLa.getHeight();dy++) {
							for(dx=0;dx<screenLa.getWidth();dx++) {
								tmp = 0xff;
								tmp = tmp<<8 | (0xff&packet_dat[pN++]);
								tmp = tmp<<8 | (0xff&packet_dat[pN++]);
								tmp = tmp<<8 | (0xff&packet_dat[pN++]);
								screenLa.setXY(dx,dy,tmp);
							}
						}
					}
					else {
						for(dy=0;dy<screenLa.getHeight();dy++) {
							for(dx=0;dx<screenLa.getWidth();dx++) {
								tmp = 0xff;
								tmp = tmp<<8 | (0xff&packet_dat[pN]);
								tmp = tmp<<8 | (0xff&packet_dat[pN]);
								tmp = tmp<<8 | (0xff&packet_dat[pN]);
								screenLa.setXY(dx,dy,tmp);
								pN++;
							}
						}
					}
				}
				// Reached only after the whole chunk decoded, so a bounds failure adds no region
				// and caches nothing.
				addUpdatedRegion(new Rectangle(x,y,w,h));

				CentralDebugging.counterAdd("Screen data recreation (Max ms)",System.currentTimeMillis() - T_decoding);

				// The decoded chunk is stored under its hash so later cached-chunk messages can
				// replay it. Bounds errors are rethrown to the handler below, while other failures
				// are printed and only skip caching.
				if ( CentralDebugging.CACHE_ALL_CHUNKS ) {
					if ( CentralDebugging.CACHE_EXTERNAL_PROCESS ) {
						if ( bigCache == null ) {
							try {
								bigCache = ProcessCache.forkProcessCacheTechnicianSide();
							}
							catch(ArrayIndexOutOfBoundsException xx) {
								throw xx;
							}
							catch(Exception xx) {
								xx.printStackTrace();
							}
						}
						if ( bigCache != null ) {
							bigCache.addToCache(hash.longValue(),screenLa);
						}
					}
					else {
						if ( memCache == null ) {
							try {
								memCache = ProcessCache.getEquivalentCacheCustomerSide();
							}
							catch(ArrayIndexOutOfBoundsException xx) {
								throw xx;
							}
							catch(Exception xx) {
								xx.printStackTrace();
							}
						}
						try {
							memCache.addToCache(hash,ProcessCache.storeLogicalArray(screenLa),ProcessCache.getStoredChunkSize(screenLa));
						}
						catch(ArrayIndexOutOfBoundsException xx) {
							throw xx;
						}
						catch(Exception xx) {
							xx.printStackTrace();
						}
					}
				}
			}
			catch(ArrayIndexOutOfBoundsException xx) {
				// After a resolution change the chunk may no longer fit the image, so such
				// failures are reported quietly and the rest of the method still runs.
				if ( problemExpected ) {
					System.out.println("Bounds issue in ScreenController Read Chunk, ignoring since screen res change expected");
				}
				else {
					System.err.println("Unexpected bounds issue in ScreenController Read Chunk, ignoring since screen res change expected");
					xx.printStackTrace();
				}
			}
			long T_setImage = System.currentTimeMillis();
			// Immediate-refresh chunks drain the regions at once. Other chunks count each change
			// of y as a new row, so chunks at y 0, 0, 64, 64, 128 reach a count of 3 at y 128,
			// which refreshes and resets the count.
			if ( type==196616 ) {
				gui.setScreenImage(img,getUpdatedRegions());				
			}
			// Refresh every third new line of chunks
			else if ( !no_mid_screen_refreshes && last_packet_y != y ) {
				packet_line_count++;
				last_packet_y = y;
				if ( packet_line_count >= 3 ) {
					packet_line_count = 0;
					// clear out "changed" marker and set image again
					if ( !ignore_captures ) { 
						gui.setScreenImage(img,getUpdatedRegions());
					}
				}
			}
			CentralDebugging.counterAdd("Screen data set GUI image (Max ms)",System.currentTimeMillis() - T_setImage);
		}
	}
	/**
	 * Decoder used for comp 104 chunks, created once with the controller and reused for every such
	 * chunk.
	 */
	AemRle rle = new AemRle();
	AemLZ78 lz78 = new AemLZ78();
}
