/*
 * Replays a recorded screen session on its own thread: run walks the message list in order while
 * holding PLAY_LOCK, and processMessageAtIndex decodes each message. Screen chunks, translations
 * and reformed rows are drawn into the image given to setImage, while sizes, cursor data and frame
 * ends go to the abstract callbacks. In real-time mode it sleeps between messages to keep the
 * recorded spacing. pause makes the thread block at its next message; play re-seeks with
 * skipToIndex, which rebuilds the picture from the nearest iFrame, then wakes it.
 */
package com.syrorio.shelp.tech.video;

import com.syrorio.CentralDebugging;
import com.syrorio.utils.CursorInfo;
import com.syrorio.utils.LogicalArray;
import com.syrorio.utils.LogicalArrayUtil;
import com.syrorio.utils.NonNativeLogicalArray;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;

import utils.dataservice.local.datalist.split.SplitByteArrayList;
import utils.message.Message;
import utils.message.MessageUtils;

public abstract class AbstractMessageProcessor extends Thread {
	
	
	
	
	/**
	 * Source of message bytes and their timestamps, read by index.
	 */
	private SplitByteArrayList messageList;
	/**
	 * Checked before each message in run and in skipToIndex; run also sets it when it finishes, so
	 * isDead reports completion as well as a stop request.
	 */
	private boolean die = false;
	
	/**
	 * When false, run passes skipUIAndSleeping=true, so messages play back-to-back with no timing
	 * sleeps or pause blocking.
	 */
	protected abstract boolean isRealTime();
	public AbstractMessageProcessor(SplitByteArrayList messageList) {
		super("AbstractMessageProcessor");
		this.messageList = messageList;
	}
	
	
	public abstract void processUpdatedScreen(Rectangle rectChanged);
	public abstract void processCursorImage(CursorInfo cursorInfo);
	public abstract void processEndFrame(boolean realTimeProcessing, long timeFromStart);
	public abstract void processCursorLocation(boolean realTimeProcessing, int x, int y);
	public abstract void processRequestRectangle(Rectangle sizeChanged);
	public abstract void processScreenSize(int width, int height);
	
	
	
	/**
	 * Wall-clock time the previous message started processing, and that message's recorded time; 0
	 * means none yet, which turns off the first sleep.
	 */
	long lastMessageProcessTime = 0l;
	long lastMessageTime = 0l;
	
	/**
	 * Handles one message. With skipUIAndSleeping set (seeking, or non-real-time play) it neither
	 * sleeps nor honours pause, and the cursor and end-frame callbacks receive that flag.
	 */
	protected void processMessageAtIndex(long messageIndex, boolean skipUIAndSleeping) {
		
		double nextTime = messageList.getTime(messageIndex);
		if (!skipUIAndSleeping && !skipNextSleep && lastMessageProcessTime != 0) {
			//This section is to make sure the previous message has enough time to completely process for time stamps to be maintained
			long amountOfTimeToProcessLastEvent = System.currentTimeMillis() - lastMessageProcessTime;			
			//then the difference between the next message and the last minus the last message time to process
			long timeToSleep = (long)(nextTime-lastMessageTime-amountOfTimeToProcessLastEvent);
			// E.g. previous message recorded at 1000, next at 1040, previous took 15 ms to
			// process: sleep 25 ms. A negative result means playback is behind, and it goes
			// straight on.
			if (timeToSleep > 0) {		
				try {
					// run holds PLAY_LOCK: waiting on it lets play() in while this sleeps
					PLAY_LOCK.wait(timeToSleep);
				} catch (InterruptedException e) { if (!die) e.printStackTrace(); }
			}
		}
		// The skip only ever covers one message.
		skipNextSleep = false;
		// While paused this message is dropped, not drawn. run has already moved
		// currentMessageIndex past it, so the skipToIndex in play replays it.
		if (pause && !skipUIAndSleeping) {
			synchronized (PLAY_LOCK) {
				try {
					while (pause) PLAY_LOCK.wait();
				}catch (InterruptedException e) { if (!die) e.printStackTrace(); }
			}
			return;
		}
		
		lastMessageProcessTime =  System.currentTimeMillis();
		lastMessageTime = (long)nextTime;

		byte[] messageBytes = messageList.getBytes(messageIndex);
		// A missing entry is skipped, but the timing above has already been updated.
		if (messageBytes == null) { return; }
		
		Message m = MessageUtils.bytesToMessage(messageBytes);
		// Cached chunks carry a 4-byte cache ID in place of the colour count byte, so colourCount
		// stays 0 and they decode as raw RGB below.
		boolean isCachedChunk = m.getType() == VideoRecorder.MESSAGE_TYPE_CACHED;
		switch (m.getType()) {
		
			// Screen chunks, cached (type 1) or not; any unlisted type is decoded as a chunk
			default:
				// Chunks are ignored until setImage has supplied a target image.
				if (image == null) { return; }

				boolean blackIsEmpty = false;

				// x/y and w/h are each packed as two 16-bit halves
				int tmp = (Integer)m.get(0);
				// E.g. 0x00640032 gives x=100, y=50.
				int x = (tmp >>> 16) & 0xFFFF;
				int y = tmp & 0xFFFF;
				tmp = (Integer)m.get(1);
				int w = (tmp >>> 16) & 0xFFFF;
				int h = tmp & 0xFFFF;
				tmp = (Integer) m.get(2);
				

				// The third field holds the encoding from bit 6 up and the black-is-empty flag in
				// bit 3; e.g. 0x148 gives enc=5 and blackIsEmpty=true. With the flag set, pure
				// black pixels are left untouched.
				int enc = tmp >>> 6;
				int fil = 50 + ((tmp & 0x3F) >>> 4);
				blackIsEmpty = ((tmp & 0x0F) >> 3) != 0;
				int comp = 100 + (tmp & 0x07);

				byte[] packet_dat = ((byte[])m.get(3));
				int packet_len = packet_dat.length;

				int pointerx = -1;
				int pointery = -1;
				if (m.length() > 4) {
					tmp = (Integer)m.get(4);
					pointerx = ((tmp >>> 16) & 0xFFFF) - 1;
					pointery = (tmp & 0xFFFF) - 1;
				}

				int pN = 0;

				int colourCount = 0;

				if (!isCachedChunk) {
					// The count is a signed byte, so counts of 128 or more come out negative and
					// match no branch below except enc 5. Nothing is drawn, but
					// processUpdatedScreen still runs.
					colourCount = packet_dat[pN++];
				}else{
					//Cached chunk, so skip the cache ID in the header
					pN+=4;				
					// Debug aid: overwrites every fourth byte from index 2 so cached regions look
					// different on screen.
					if (CentralDebugging.VISUALLY_SHOW_CACHING) {
						for (int ii = 2;ii < packet_dat.length; ii+=4) {
							packet_dat[ii] = (byte)-1;
						}
					}
				}
				

				int hh, ww;
				// Encoding 5 is one byte per pixel copied into red, green and blue, read from byte
				// 0 with no header; e.g. 0x80 becomes 0xFF808080. Rows are clipped to the image.
				if (enc == 5) {
					pN = 0;

					int desiredHeight = Math.min(y+h, image.getHeight());
					int desiredWidth = Math.min((x+w), image.getWidth());
					for (hh = y; hh < desiredHeight; hh++) {
						for (ww = x; ww < desiredWidth; ww++) {
							if (!blackIsEmpty || packet_dat[pN] != 0) {
								tmp = 255;
								tmp = (tmp << 8) + ((int)packet_dat[pN]&255);
								tmp = (tmp << 8) + ((int)packet_dat[pN]&255);
								tmp = (tmp << 8) + ((int)packet_dat[pN]&255);
								setPixel(ww, hh, tmp);
							}
							pN++;
						}
					}
				} else if (colourCount == 0) {
					// Raw form: three bytes per pixel, red then green then blue, each made opaque
					// with alpha 255.
					for (hh = y; hh < Math.min(y+h, image.getHeight()); hh++) {
						for (ww = x; ww < Math.min(x+w, image.getWidth()); ww++) {
							tmp = 255;
							tmp = (tmp << 8) + ((int)packet_dat[pN++]&255);
							tmp = (tmp << 8) + ((int)packet_dat[pN++]&255);
							tmp = (tmp << 8) + ((int)packet_dat[pN++]&255);
							if (!blackIsEmpty || tmp != 0xff000000) {
								setPixel(ww, hh, tmp);
							}
						}
					}
				} else if (colourCount == 1) {
					// One colour fills the whole clipped rectangle.
					tmp = 255;
					tmp = (tmp << 8) + (0xff & packet_dat[pN++]);
					tmp = (tmp << 8) + (0xff & packet_dat[pN++]);
					tmp = (tmp << 8) + (0xff & packet_dat[pN++]);
					if (!blackIsEmpty || tmp != 0xff000000) {
						for (hh = y; hh < Math.min(y+h, image.getHeight()); hh++) {
							for (ww = x; ww < Math.min(x+w, image.getWidth()); ww++) {
								setPixel(ww, hh, tmp);
							
							}
						}
					}
				} else if (colourCount > 0 && colourCount <= 16) {

					// A palette of three-byte colours is followed by indices packed most
					// significant bits first, at 1, 2 or 4 bits each.
					for (int ii = 0; ii < colourCount; ii++) {
						tmp = 255;
						tmp = (tmp << 8) + (0xff & packet_dat[pN++]);
						tmp = (tmp << 8) + (0xff & packet_dat[pN++]);
						tmp = (tmp << 8) + (0xff & packet_dat[pN++]);
						decodeColors[ii] = tmp;
					}

					int bitsPerPixel, pixelsPerByte;
					switch (colourCount) {
					case 2:
						bitsPerPixel = 1;
						pixelsPerByte = 8;
						break;
					case 3:
					case 4:
						bitsPerPixel = 2;
						pixelsPerByte = 4;
						break;
					default:
						bitsPerPixel = 4;
						pixelsPerByte = 2;
						break;
					}
					// E.g. with 2 colours the byte 0xA0 yields indices 1,0,1,0,0,0,0,0.
					int mask = (1 << bitsPerPixel)-1;

					int totalColours = w*h;
					int width = w;
					int dx = 0;
					int dy = 0;
					// Pixels are walked in row order and wrap every w pixels; packing carries
					// across row ends, and only setPixel clips to the image.
					while (totalColours > 0) {
						int b = packet_dat[pN++];
						for (int i = 0; i < pixelsPerByte && totalColours > 0; i++, totalColours--) {
							int idx = b >> (bitsPerPixel * (pixelsPerByte - 1 - i));
							idx &= mask;
							if (!blackIsEmpty || decodeColors[idx] != 0xff000000) {
								setPixel(x+dx, y+dy, decodeColors[idx]);
							}
							dx++;
							// Carries into the next row when dx reaches width; e.g. w=3, dx going
							// from 2 to 3 gives dy+1 and dx 0.
							dy += dx / width;
							dx %= width;
						}
					}
				} else if (colourCount > 0 && colourCount < 128) {
					// Up to 127 colours: a palette, then run-length coded indices.
					for (int ii = 0; ii < colourCount; ii++) {
						tmp = 255;
						tmp = (tmp << 8) + (0xff & packet_dat[pN++]);
						tmp = (tmp << 8) + (0xff & packet_dat[pN++]);
						tmp = (tmp << 8) + (0xff & packet_dat[pN++]);
						decodeColors[ii] = tmp;
					}

					int rgb = 0;
					int idx;
					int run = 0;
					int width = w;
					int dx = 0;
					int dy = 0;
					int b;
					int totalColours  = w * h;
					int tot = 0;
					while (totalColours > 0) {
						idx = packet_dat[pN++];
						// High bit set: palette index followed by a run length
						if ((idx & 0x80) == 0x80) {
							// The byte is signed, so adding 128 clears the flag bit: 0x85 reads as
							// -123 and becomes index 5.
							idx += 128;
							run = 0;
							// Run bytes add up while each is 255, so 255 then 10 gives 265 extra
							// repeats after the first pixel.
							do {
								b = packet_dat[pN++];
								if (b < 0) { b += 256; }
								run += b;
							} while (b == 255);
						}

						rgb = decodeColors[idx];		
						if (!blackIsEmpty || rgb != 0xff000000) {
							setPixel(x+dx, y+dy, rgb);
						}
						totalColours--;
						dx++;
						dy += dx / width;
						dx %= width;
						for (int i = 0; i < run && totalColours > 0; i++) {
							if (!blackIsEmpty || rgb != 0xff000000) {
								setPixel(x+dx, y+dy, rgb);
							}
							totalColours--;
							dx++;
							dy += dx / width;
							dx %= width;
						}
						// Reset so a later plain index draws only one pixel.
						run = 0;
					}
				}
				// Reported with the unclipped chunk bounds, whichever form decoded it.
				processUpdatedScreen(new Rectangle(x, y, w, h));
				break;
			case VideoRecorder.MESSAGE_TYPE_SCREEN_SIZE:
				int width = m.getNextInt();
				int height = m.getNextInt();
				processScreenSize(width, height);
				break;
				
			case VideoRecorder.MESSAGE_TYPE_REQUEST_RECT:
				Rectangle requestRect = new Rectangle(m.getNextInt(), m.getNextInt(), m.getNextInt(), m.getNextInt());
				processRequestRectangle(requestRect);
				break;
				
			case VideoRecorder.MESSAGE_TYPE_RECORDING_STATE:
				boolean isRecording = m.getNextBoolean();
				// When recording stops, the next message is not delayed, so the idle gap is not
				// replayed.
				if (!isRecording) {
					skipNextSleep = true;
				}
				break;
				
			case VideoRecorder.MESSAGE_TYPE_METADATA:
				//Nothing to process, this is just a data divider packet!
				break;
				
			case VideoRecorder.MESSAGE_TYPE_IFRAME:
				//iFrames are only used when skipping
				break;
				
			case VideoRecorder.MESSAGE_TYPE_TRANSLATION:
				processTranslation(m);	
				break;
				
			case VideoRecorder.MESSAGE_TYPE_REFORMED_TRANSLATION:
				Rectangle changedRectangle = processReformedTranslation(m);
				processUpdatedScreen(changedRectangle);
				break;
				
			case VideoRecorder.MESSAGE_TYPE_CURSORPOS:								
				int cursorX = m.getNextInt();
				int cursorY = m.getNextInt();
				processCursorLocation(skipUIAndSleeping, cursorX, cursorY);
				// A cursor move also closes a frame. The time passed is relative to firstTime, the
				// recorded time of the message that play or run started from.
				processEndFrame(skipUIAndSleeping, (long)(nextTime-firstTime));
				break;
			case VideoRecorder.MESSAGE_TYPE_CURSORIMAGE:																						
				CursorInfo currentCursor = CursorInfo.fromMessage(m);
				processCursorImage(currentCursor);
				break;
			case VideoRecorder.MESSAGE_TYPE_ENDBATCH:
				
				processEndFrame(skipUIAndSleeping, (long)(nextTime-firstTime));	
				
				break;
		}		
		

	}
	
	/**
	 * Only sets the flag; run blocks when it reaches the next message.
	 */
	public void pause() {
		pause = true;		
	}
	
	public void play() {
		synchronized (PLAY_LOCK) {
			// Runs on the caller's thread while holding PLAY_LOCK, which the run thread gives up
			// only while waiting, so the seek never overlaps a message being processed.
			skipToIndex(currentMessageIndex);
			// Restarts the end-frame clock at the resume point.
			firstTime = messageList.getTime(currentMessageIndex);
			pause = false;
			// Wakes the run thread whether it is blocked on pause or in a timed sleep.
			PLAY_LOCK.notify();
		}
	}
	
	public boolean isDead() { return die; }
	/**
	 * Takes effect before the next message in run or skipToIndex; a thread already waiting is not
	 * woken by it.
	 */
	public void die() { System.out.println("[AbstractMessageProcessor] Asking for termination"); die = true; }	
	
	private long currentMessageIndex;
	private boolean pause = false;
	private Object PLAY_LOCK = new Object();
	
	
	double firstTime = 0;
	@Override
	public void run() {
		
		// Baseline for the times given to processEndFrame.
		firstTime = messageList.getTime(currentMessageIndex);
		while(currentMessageIndex < messageList.size() && (!die)) {
			// play() takes PLAY_LOCK too, so it never skips through the index and image while a
			// message is being processed
			synchronized (PLAY_LOCK) {
				// Post-increment moves the index on before processing, so a message dropped while
				// paused is already behind currentMessageIndex.
				processMessageAtIndex(currentMessageIndex++, !isRealTime());
			}
		}
		
		die = true;
		System.out.println("[AbstractMessageProcessor] Complete");
		
	};
	
	/**
	 * Rebuilds the picture for targetIndex by replaying messages with skipUIAndSleeping set,
	 * starting from index 0 or from an iFrame.
	 */
	public void skipToIndex(long targetIndex) {
		long start = System.currentTimeMillis();
		currentMessageIndex = 0;
		System.out.println("[VideoPlayer] Skipping to " + targetIndex);
		// an iFrame is stored every 200 messages
		long iFrameIndex = Math.max(0, targetIndex- (targetIndex%200L));
		// E.g. target 530 uses the iFrame at 400; targets below 200 fall back to replaying from 0.
		if (iFrameIndex >= 200L) {
			System.out.println("[AbstractMessageProcessor] Found iFrame at " + iFrameIndex);
			byte[] messageBytes = messageList.getBytes(iFrameIndex);
			Message iFrameMessage = MessageUtils.bytesToMessage(messageBytes);
			// If that entry is not an iFrame, currentMessageIndex stays 0 and everything before
			// the target is replayed.
			if (iFrameMessage.getType() == VideoRecorder.MESSAGE_TYPE_IFRAME) {
				IFrame iFrame = new IFrame(iFrameMessage);
				this.processScreenSize(iFrame.getWidthPixels(), iFrame.getHeightPixels());
				ArrayList indices = iFrame.getAllIndices();
				int indicesIndex = 0;
				int lastIndex = -1;
				// Each listed index is replayed once, skipping -1 and repeats of the one just
				// before.
				while (indicesIndex < indices.size()) {
					int index = (Integer)indices.get(indicesIndex++);
					if (index != -1 && index != lastIndex) {
						lastIndex = index;
						processMessageAtIndex(index, true);
					}
				}
				this.processRequestRectangle(iFrame.getViewedSection());
				// Replay then continues from the iFrame's own index, whose message draws nothing.
				currentMessageIndex = iFrameIndex;
			}else{
				System.out.println("[AbstractMessageProcessor] WARNING: Index " + iFrameIndex + " doesn't contain an iFrame?");
			}
			
		}
		while (currentMessageIndex < targetIndex && !die) {
			processMessageAtIndex(currentMessageIndex++, true);			
		}
		long end = System.currentTimeMillis();
		System.out.println("[VideoPlayer] Took " + (end-start) + " ms to skip");
	}
	
	/**
	 * Shared palette scratch; 128 slots cover the largest count, 127, that the decoders accept.
	 */
	private int[] decodeColors = new int[128];
	
	/**
	 * Copies h rows of ready-made int pixels straight into the image's backing array, which must
	 * be a DataBufferInt or the cast fails.
	 */
	private Rectangle processReformedTranslation(Message m) {
		int x = m.getNextInt();
		int y = m.getNextInt();
		int w = m.getNextInt();
		int h = m.getNextInt();
		int yOffset;
		int[] rgbadat = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
		int imgWidth = image.getWidth();
		int imgHeight = image.getHeight();
		int[] row;
		for (yOffset = 0; yOffset < h; yOffset++) {
			row  = m.getNextIntArray();
			if (CentralDebugging.VISUALLY_SHOW_TRANSLATIONS) {
				// Debug aid: overwrites groups of four ints, shifted by four on alternate rows, so
				// translated areas stand out.
				for (int i = (yOffset%2)*4; i < row.length; i+=8) {
					row[i] = 0;
					row[i+1] = 255;
					row[i+2] = 0;
					row[i+3] = 0;
				}
			}
			int destY = y + yOffset;
			// Rows are clipped on the right: e.g. image width 800, x=790, w=20 copies 10 ints.
			// Rows with x<0 or off the top or bottom are skipped whole.
			int copyWidth = Math.min(Math.min(w, row.length), imgWidth - x);
			if (x < 0 || destY < 0 || destY >= imgHeight || copyWidth <= 0) {
				continue;
			}
			System.arraycopy(row, 0, rgbadat, imgWidth * destY + x, copyWidth);
		}
		
		// Returns the requested bounds, not the clipped ones.
		return new Rectangle(x, y, w, h);
	}
	
	/**
	 * Applies one shared (xDelta, yDelta) shift to one-row spans, given as x, y, width triples
	 * after the first two fields. It works directly on the image's int buffer through a
	 * LogicalArray.
	 */
	private void processTranslation(Message m) {
		int xDelta = ((Integer)m.get(0)).intValue();
		int yDelta = ((Integer)m.get(1)).intValue();
		int[] rgbadat = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
		int imgWidth = image.getWidth();
		int imgHeight = image.getHeight();
		LogicalArray screenLa = new NonNativeLogicalArray(imgWidth, imgHeight, rgbadat, imgWidth, 0, 0);
		
		for (int i = 2; i < m.length(); i+=3) {
			int gx = ((Integer)m.get(i)).intValue();
			int gy = ((Integer)m.get(i+1)).intValue();
			int gwidth = ((Integer)m.get(i+2)).intValue();
			// A span whose translate throws ArrayIndexOutOfBoundsException is skipped, and the
			// rest still apply.
			try {
				LogicalArrayUtil.translate(screenLa, gx, gy, gwidth, 1, xDelta+gx, yDelta+gy);
			}catch (ArrayIndexOutOfBoundsException outOfBounds) {}
		}
	}
	
	private void setPixel(int x, int y, int rgb) {
		// Out-of-image coordinates are silently dropped, which lets the palette decoders run past
		// the image edge.
		if (x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight()) {
			image.setRGB(x, y, rgb);
		}
	}
	private BufferedImage image;

	private boolean skipNextSleep;
	/**
	 * Must be called before chunk messages can draw anything.
	 */
	public void setImage(BufferedImage bufferedImage) {
		this.image =bufferedImage; 
		
	}
}
