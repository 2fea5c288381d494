package com.syrorio.shelp.tech.video;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.ConnectedTarget;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.utils.CursorInfo;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import utils.dataservice.gziplist.ChunkHeader;
import utils.dataservice.local.datalist.split.SplitByteArrayList;
import utils.files.FileLockUtil;
import utils.message.Message;
import utils.message.MessageUtils;

public class VideoRecorder extends Thread {

	/**
	 * These type codes are serialised with each message, so changing a value changes what recorded
	 * files contain.
	 */
	public static final int MESSAGE_TYPE_METADATA = 0;
	public static final int MESSAGE_TYPE_CACHED = 1;
	public static final int MESSAGE_TYPE_ENDBATCH = 2;
	public static final int MESSAGE_TYPE_CURSORIMAGE = 3;
	public static final int MESSAGE_TYPE_CURSORPOS = 4;
	public static final int MESSAGE_TYPE_REQUEST_RECT = 5;
	public static final int MESSAGE_TYPE_SCREEN_SIZE = 6;
	public static final int MESSAGE_TYPE_TRANSLATION = 7;
	public static final int MESSAGE_TYPE_REFORMED_TRANSLATION = 8;
	public static final int MESSAGE_TYPE_IFRAME = 9;
	public static final int MESSAGE_TYPE_RECORDING_STATE = 10;
	
	/**
	 * The timestamp is taken when the message is queued, so writer delays do not shift recorded
	 * timing. x, y, w and h are all zero when the message covers no screen section.
	 */
	class TimestampedMessage {
		int x,y,w,h;
		long timeStamp;
		Message message;
	}
	private LinkedList<TimestampedMessage> messageQueue = new LinkedList<TimestampedMessage>();
	private boolean die = false;
	private boolean isPaused = true;
	private SplitByteArrayList outputList = null;
	
	private Object LIST_LOCK = new Object();
	
	private RecordingTimer timer = new RecordingTimer();
	
	private static VideoRecorder INSTANCE;
	
	private static Object INSTANCE_LOCK = new Object();
	
	private Message lastRequestedRectangle 	= null;
	private Message lastCursorImage 		= null;
	private Message lastCursorPosition 		= null;
	private Message lastScreenSize 			= null;
	private Dimension lastScreenDimension	= null;

	private IFrame iFrame = null;
	private VideoMetadata metadata;
	private ChunkHeader header;
	
	private boolean recordingInitialised = false;
	private FileLockUtil.LockResult lockFile;

	/**
	 * 
	 * Maintains the singleton instance of
	 * the video recorder
	 * 
	 * @return
	 */
	public static VideoRecorder getInstance() {
		synchronized(INSTANCE_LOCK) {
			if(INSTANCE == null) {
				INSTANCE = new VideoRecorder();
			}
			return INSTANCE;
		}
	}
	
	public VideoRecorder() {
		super("VideoRecorder");
		// Constructing directly also replaces the singleton returned by getInstance.
		INSTANCE = this;
		saveMetadataTimer = new Timer("MetadataSaver");
	}
	
	//================= METADATA SAVING METHODS AND PROPERTIES =======================
	
	private Timer saveMetadataTimer;
	private static final long SAVE_PERIOD = 5000;
	
	/**
	 * Starts the timer that saves 
	 * the updates to the video
	 * metadata. 
	 */
	private void startSaveTimer() {
		// The first save happens after 5 seconds, then every 5 seconds.
		saveMetadataTimer.schedule(saveMetadaTimerTask, SAVE_PERIOD, SAVE_PERIOD);
	}
	
	/**
	 * Stops the timer that saves
	 * updates to the video metadata
	 */
	private void stopSaveTimer() {
		saveMetadaTimerTask.cancel();
	}
	
	TimerTask saveMetadaTimerTask = new TimerTask() {

		@Override
		public void run() {
			// Runs on the MetadataSaver thread. setIsSaved is only reached after a successful
			// save, so a failed save is retried on the next period.
			if(metadata != null && metadata.isChanged()) {
				try {
					saveMetadata();
					metadata.setIsSaved();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	//================= PROPERTIES ==============================
	private static final long MAX_QUEUE_SIZE = 1000;
	
	/**
	 * If true, the next time a frame
	 * batch is read in, the messages
	 * are skipped until another frame
	 * batch has been read in. Set when
	 * the message queue grows beyond
	 * MAX_QUEUE_SIZE.
	 */
	private boolean skipNextFrame = false;
	
	//================= FILE I/U MESTHODS ===================================
	
	/**
	 * Initialisez the output list
	 * to write the video to a file
	 * @throws IOException 
	 */
	private void initList() throws IOException {
		AbstractSession session = ConnectedTarget.TARGET;
		File targetFile = TechVideoRepository.getSaveFileFor(session, ".svf");
		File fileToLock = TechVideoRepository.getLockFileFor(targetFile);
		// Any file at the target path is removed so the recording starts from nothing. The lock is
		// taken after the list exists.
		if(targetFile.exists()) {
			targetFile.delete();
		}
		
		metadata = new VideoMetadata(session);
		header = new ChunkHeader(metadata.serialise());		
		
		outputList = new SplitByteArrayList(targetFile, header, MAX_VIDEO_SIZE);
		lockFile = FileLockUtil.lockFileOrBlock(fileToLock);
	}
	
	/**
	 * Writes the metadata to
	 * the file header
	 * @throws IOException 
	 */
	private void saveMetadata() throws IOException {
		if(CentralDebugging.VIDEO_RECORD_VERBOSE) {
			System.out.println("[VideoRecorder] Saving metadata");
		}
		// There is no output list or header before the first resume, so there is nothing to write.
		if(!recordingInitialised) {
			if(CentralDebugging.VIDEO_RECORD_VERBOSE) {
				System.out.println("[VideoRecorder] Recording not initialised so cannot save metadata.");
			}
			return;
		}
		metadata.setDuration(timer.getTotalRecordedTime());
		if(CentralDebugging.VIDEO_RECORD_VERBOSE) {
			System.out.println("[VideoRecorder] Metadata is " + metadata);
		}
		header.setHeaderData(metadata.serialise());
		// Held so the header rewrite does not interleave with message writes from the writer
		// thread.
		synchronized(LIST_LOCK) {
			outputList.writeHeader();
		}
	}
	
	//================= EXTERNAL METHODS ===================================
	
	/**
	 * Pauses or resumes the recording of
	 * the user's screen. The first resume
	 * initialises the recording and starts
	 * this thread.
	 * @param isPaused
	 */
	public void setPaused(boolean isPaused) {
		System.out.println("[VideoRecorder] Setting paused to " + isPaused);

		// This is queued before isPaused changes. On pause the state message is still recorded,
		// while on resume addScreenMessageToQueue returns early because isPaused is still true.
		Message start = new Message(MESSAGE_TYPE_RECORDING_STATE);
		start.append(!isPaused);
		addScreenMessageToQueue(start);
		
		this.isPaused = isPaused;
		if(!isPaused) {
			// The first resume creates the file, writes the initial header and starts the writer
			// thread. recordingInitialised keeps start() from running twice in a row.
			if(!recordingInitialised) {
				recordingInitialised = true;
				try {
					initList();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				metadata.setStartTime(System.currentTimeMillis());
				try {
					saveMetadata();
				} catch (IOException e) {
					e.printStackTrace();
				}
				start();
			}
			startSaveTimer();
			if(CentralDebugging.VIDEO_RECORD_VERBOSE) {
				System.out.println("[VideoRecorder] Starting timer");
			}
			timer.start();
			// Replayed only after isPaused is false, because the queue refuses messages while
			// paused.
			addChunksCachedDuringPause();
		} else {
			stopSaveTimer();
			if(CentralDebugging.VIDEO_RECORD_VERBOSE) {
				System.out.println("[VideoRecorder] Stopping timer");
			}
			timer.end();
			try {
				saveMetadata();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * Adds -
	 * 1) the current screen size
	 * 2) the last recorded request rectangle
	 * 3) a copy of the cursor image
	 * 4) the last recorded cursor position
	 * to the message queue.
	 */
	private void addChunksCachedDuringPause() {
		// lastScreenDimension is only kept while metadata does not exist yet, and is applied here
		// once initList has created it.
		if(metadata != null && lastScreenDimension != null) {
			if(CentralDebugging.VIDEO_RECORD_VERBOSE) {
				System.out.println("[VideoRecorder] Setting remembered screen size to " + lastScreenDimension);
			}
			metadata.setScreenSize(lastScreenDimension.width, lastScreenDimension.height);
		}
		addScreenMessageToQueue(lastScreenSize);
		addScreenMessageToQueue(lastRequestedRectangle);
		addScreenMessageToQueue(lastCursorImage);
		addScreenMessageToQueue(lastCursorPosition);
	}
	
	/**
	 * Sets the rectangle currently being seen
	 * by the user.
	 * 
	 * The rectangle is always remembered and, if
	 * the recording is not paused, added to the to-do queue.
	 * 
	 * @param rect
	 */
	public void setRequestRectangle(Rectangle rect) {
		if(CentralDebugging.VIDEO_RECORD_VERBOSE) {
			System.out.println("[VideoRecorder] Setting request rectangle " + rect);
		}
		Message message = new Message(MESSAGE_TYPE_REQUEST_RECT);
		message.append(rect.x);
		message.append(rect.y);
		message.append(rect.width);
		message.append(rect.height);
		lastRequestedRectangle = message;
		if(!isPaused) {
			addScreenMessageToQueue(message);
		}
	}
	
	/**
	 * Sets the cursor image to
	 * be recorded
	 * @param cInfo
	 */
	public void setCursorImage(CursorInfo cInfo) {
		if(cInfo == null) {
			return;
		}
		Message message = cInfo.toMessage();
		message.setType(MESSAGE_TYPE_CURSORIMAGE);
		lastCursorImage = message;
		if(!isPaused) {
			addScreenMessageToQueue(message);
		}
	}
	
	public void addEndBatchMessage() { 
		if(!isPaused) {
			Message message = new Message(MESSAGE_TYPE_ENDBATCH);
			addScreenMessageToQueue(message);
		}
	}
	
	/**
	 * Sets the cursor position to be recorded
	 * @param x
	 * @param y
	 */
	public void setCursorPosition(int x, int y) {
		Message message = new Message(MESSAGE_TYPE_CURSORPOS);
		message.append(x);
		message.append(y);
		lastCursorPosition = message;
		if(!isPaused) {
			addScreenMessageToQueue(message);
		}
	}
	
	/**
	 * Add a cached chunk to the recording,
	 * @param rgbData
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	public void addCachedDataToQueue(byte[] rgbData, int x, int y, int w, int h) {
		if(!isPaused) {
			reconstructScreenMessage(MESSAGE_TYPE_CACHED, rgbData, x, y, w, h);
		}
	}
	
	/**
	 * Packs the position, size and a fixed
	 * encoding descriptor with the given data
	 * and adds the message to the queue.
	 * 
	 * @param type
	 * @param rgbData
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	public void reconstructScreenMessage(int type, byte[] rgbData, int x, int y, int w, int h) {
		Message message = new Message(type);
		
		// Packs x into the high 16 bits and y into the low 16, so each must lie in 0..65535 or it
		// spills into the other. For example, x=64 and y=128 give 0x00400080. w and h are packed
		// the same way below.
		int tmp = (x << 16) | y;
		message.append(tmp);
		tmp = (w << 16) | h;
		message.append(tmp);
		
		int enc = 3;
		int fil = 51;
		boolean blackIsEmpty = false;
		int comp = 100;
		
		
		// Descriptor layout from high to low bits: enc, then fil-50 in 2 bits, then one
		// blackIsEmpty bit, then comp-100 in 3 bits. So fil must stay in 50..53 and comp in
		// 100..107. With the values above: (3<<2)|1 = 13, 13<<1 = 26, 26<<3 = 208.
		tmp = (enc << 2) | (fil - 50);
		if(blackIsEmpty) {
			tmp = (tmp << 1) | 1;
		} else {
			tmp = (tmp << 1);
		}
		tmp = (tmp << 3) | (comp - 100);
		message.append(tmp);
		message.append(rgbData);
		//TODO If type is for request rect we will also need the section.
		addScreenMessageToQueue(x,y,w,h,message);
	}
	
	/**
	 * Adds a screen message to the
	 * to do queue
	 * @param message
	 */
	private void addScreenMessageToQueue(Message message) {
		addScreenMessageToQueue(0, 0, 0, 0, message);
	}

	/**
	 * Adds a screen message to the
	 * to do queue together with the
	 * section of the screen it covers
	 * 
	 * @param message
	 */
	public void addScreenMessageToQueue(int x, int y, int w, int h, Message message) {
		
		if(isPaused) {
			return;
		}
		
		if(message == null) {
			return;
		}
		
		TimestampedMessage timestampedMessage = new TimestampedMessage();
		timestampedMessage.message = message;
		timestampedMessage.timeStamp = System.currentTimeMillis();
			timestampedMessage.x = x;
			timestampedMessage.y = y;
			timestampedMessage.w = w;
			timestampedMessage.h = h;
		
		synchronized(messageQueue) {
			messageQueue.add(timestampedMessage);
			if(CentralDebugging.VIDEO_QUEUE_SIZE) {
				System.out.println("[VideoRecorder] Adding message (" + message.getType() + ") to queue. New size is " + messageQueue.size());
			}
			// The message that overflows is still kept. The flag makes the writer drop the next
			// whole batch instead.
			if(messageQueue.size()>MAX_QUEUE_SIZE) {
				System.out.println("[VideoRecorder] Message queue for video recording is full. Dropping frame.");
				skipNextFrame = true;
			}
			// Wakes the writer thread waiting in getNextMessage.
			messageQueue.notify();
		}
	}
	
	/**
	 * Make this thread
	 * finish and die
	 */
	public void die() {
		// The recording is closed first, and only then is the thread told to stop.
		finish();
		die = true;
	}
	
	public void run() {
		TimestampedMessage messageToProcess;
		while(true) {
			if(die) {
				return;
			}
			messageToProcess = null;
			synchronized(messageQueue) {
				messageToProcess = getNextMessage();
				if(messageToProcess == null) {
					continue;
				} 
				if(CentralDebugging.VIDEO_QUEUE_SIZE) {			
					long roughSize = MessageUtils.roughSize(messageToProcess.message);
					System.out.println("[VideoRecorder] Removed message (" + messageToProcess.message.getType() + ") from queue. "
							+ "New size is " + messageQueue.size() + ". Rough size is " + roughSize + ".");
				}
				boolean isMessageEndBatch = messageToProcess.message.getType() == MESSAGE_TYPE_ENDBATCH;
				// Dropping works in whole batches. Once the flag is set and an end-batch is taken,
				// every message up to and including the next end-batch is discarded.
				// getNextMessage waits on messageQueue, which releases its monitor, so producers
				// can still add while this loop waits for the rest of the batch.
				if(skipNextFrame && isMessageEndBatch) {
					//If we are ought to be skiping this batch
					//then remove the message on to the 
					//head of the next batch
					System.out.println("[VideoRecorder] Unable to process video messages. Dropping a frame.");
					TimestampedMessage messageToDrop = getNextMessage();
					isMessageEndBatch = messageToDrop.message.getType() == MESSAGE_TYPE_ENDBATCH;
					while(!isMessageEndBatch) {
						messageToDrop = getNextMessage();
						isMessageEndBatch = messageToDrop.message.getType() == MESSAGE_TYPE_ENDBATCH;
					} 
					skipNextFrame = false;
				}
			}
			// Writing happens under LIST_LOCK rather than the queue lock, so producers are not
			// blocked while bytes go to disk.
			synchronized(LIST_LOCK) {
				if(recordingInitialised) {
					try {
						long startTime = System.currentTimeMillis();
						long size = outputList.size();
						//Every 200 entries an iFrame is written
						if(size > 0 && size % 200 == 0) {
							long start = System.currentTimeMillis();
							outputList.addBytes(messageToProcess.timeStamp, MessageUtils.messageToBytes(iFrame.toMessage()));
							size++;
							if(CentralDebugging.VIDEO_RECORD_VERBOSE) {
								System.out.println("[VideoRecorder] Wrote iFrame and took " + (System.currentTimeMillis() - start) + "ms");
							}
						}
						// A width of zero marks messages queued without a screen section (the
						// single-argument overload passes zeros). These do not update the key
						// frame index.
						if(!(messageToProcess.w == 0) && !(iFrame == null))
							iFrame.setIndexFor(messageToProcess.x, messageToProcess.y, messageToProcess.w, messageToProcess.h, (int) size);
						
						if(messageToProcess.message.getType() == MESSAGE_TYPE_REQUEST_RECT && !(iFrame == null)) {
							iFrame.setViewedSection(messageToProcess.message.getAsInt(0), messageToProcess.message.getAsInt(1), messageToProcess.message.getAsInt(2), messageToProcess.message.getAsInt(3));
						}

						byte[] messageToBytes = MessageUtils.messageToBytes(messageToProcess.message);
						outputList.addBytes(messageToProcess.timeStamp, messageToBytes);
						long endTime = System.currentTimeMillis();
						if(CentralDebugging.VIDEO_RECORD_VERBOSE) {
							System.out.println("[VideoRecorder] Time to process message (" + messageToProcess.message.getType() + ") was " + (endTime - startTime));
						}
					} catch(Throwable t) {
						System.out.println("Error processing video message " + messageToProcess.message);
						t.printStackTrace();
					}
				} else {
					// After finish() clears recordingInitialised, the next message taken ends this
					// thread. die is only checked between messages, and getNextMessage ignores
					// interrupts, so a waiting thread exits only once another message arrives.
					break;
				}
			}
		}
	}
	
	/**
	 * Gets the next message in FIFO order.
	 * Waits on messageQueue until a message is available.
	 * 
	 * DO NOT CALL UNLESS LOCKED ON MESSAGE QUEUE
	 * @return
	 */
	private TimestampedMessage getNextMessage() {
		// The caller must hold the messageQueue monitor, because wait() without it throws
		// IllegalMonitorStateException.
		while(messageQueue.size() == 0) {
			try {
				messageQueue.wait();
			} catch (InterruptedException e) {
				//Continue
			}
		}
		return messageQueue.removeFirst();
	}
	
	
	/**
	 * Updates the screenSize of
	 * the recording to the value
	 * passed in. Then ensures all
	 * future recordings are 
	 * read relative to this value.
	 * Caches this value if the 
	 * recorder is paused.
	 * @param w
	 * @param h
	 */
	public void setScreenSize(int w, int h) {
		if(CentralDebugging.VIDEO_RECORD_VERBOSE) {
			System.out.println("[VideoRecorder] Setting screen size to " + w + "," + h);
		}
		if(metadata != null) {
			System.out.println("[VideoRecorder] Saving metadata screen size " + w + "," + h);
			metadata.setScreenSize(w, h);
		} else {
			lastScreenDimension = new Dimension(w, h);
		}
		//Add the message to the recording
		Message m = new Message(MESSAGE_TYPE_SCREEN_SIZE);
		m.append(w);
		m.append(h);
		
		if(iFrame == null) {
			// 64 is the tile size, matching chunkSize in captureEntireScreen.
			iFrame = new IFrame(w, h, 64);
		} else {
			iFrame.setScreenSize(w, h);
		}
		
		if(isPaused) {
			// While paused, the size is cached instead of queued and replayed by
			// addChunksCachedDuringPause on resume.
			lastScreenSize = m;
		} else {
			addScreenMessageToQueue(m);
		}
	}
	
	/**
	 * 
	 * Returns {@link VideoRecorder#isPaused}
	 * @return
	 */
	public boolean isPaused() {
		return isPaused;
	}
	
	/**
	 * Saves the metadata and closes
	 * the current recording
	 */
	public void finish() {
		if(CentralDebugging.VIDEO_RECORD_VERBOSE) {
			System.out.println("[VideoRecorder] Finishing...");
		}
		if(!recordingInitialised) {
			return;
		}
		System.out.println("[VideoRecorder] Finishing session recording.");
		
		try {
			saveMetadata();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// Flush runs before close. outputList is cleared and recording marked uninitialised only
		// if close succeeds.
		synchronized(LIST_LOCK) {
			try {
				outputList.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				outputList.close();
				outputList = null;
				recordingInitialised = false;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The lock is released first, and then its file is removed.
		FileLockUtil.releaseLock(lockFile);
		lockFile.lockFile.delete();
	}
	
	public void captureEntireScreen(BufferedImage image, int screenWidth, int screenHeight) {

		if(image == null) {
			return;
		}
		System.out.println("[VideoRecorder] Video recording started. Clearing and adding screen image");
		
		//Clear Buffer
		byte[] clearImage = new byte[4];
		clearImage[0] = 0x01;
		clearImage[1] = 0x00;
		clearImage[2] = 0x00;
		clearImage[3] = 0x01;
		
		//Clear Screen buffer
		//Add screen reconstructed message to queue
		getInstance().reconstructScreenMessage(196611, clearImage, 0, 0, screenWidth, screenHeight);
		
		Rectangle updatedRect = new Rectangle(0,0,screenWidth,screenHeight);
		int chunkSize = 64;
		// Example for a 1000x1000 screen: xStart is 0 and 1000/64 gives 15 tiles covering 960
		// pixels. Since 960 < 1000, xTiles becomes 16, and the last tile is cut to 1000-960 = 40
		// pixels wide.
		int xStart = chunkSize * (updatedRect.x  / chunkSize); //For partially-included tiles.
		int yStart = chunkSize * (updatedRect.y  / chunkSize); //For partially-included tiles.
		int xTiles = (updatedRect.x+updatedRect.width-xStart) / chunkSize;
		int yTiles = (updatedRect.y+updatedRect.height-yStart) / chunkSize;
		if(xStart+chunkSize*xTiles < updatedRect.x + updatedRect.width) 	{ xTiles++; }
		if(yStart+chunkSize*yTiles < updatedRect.y + updatedRect.height)	{ yTiles++; }
		
		// The image must be backed by a DataBufferInt with one int per pixel, or this cast throws
		// ClassCastException.
		int[] rgbadat = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
		
		for(int j = 0; j < yTiles; j++) {
			for(int i = 0; i < xTiles; i++) {
				int x = xStart+chunkSize*i;
				int y = yStart+chunkSize*j;
				int w = chunkSize;
				int h = chunkSize;
				
				if(x + w > screenWidth) {
					w = screenWidth - x;
				}
				if(y + h > screenHeight) {
					h = screenHeight - y;
				}
				if(w > 0 && h > 0) {
					//Copy the raw pixel rows of this tile.
					Message videoMessage = new Message(MESSAGE_TYPE_REFORMED_TRANSLATION);
					videoMessage.append(x);
					videoMessage.append(y);
					videoMessage.append(w);
					videoMessage.append(h);
					
					for(int p = 0; p < h; p++) {
						// Copies w pixels of row y+p starting at column x. image.getWidth() is the
						// row stride, so tile pixels are appended row by row.
						videoMessage.append(rgbadat, (y + p) * image.getWidth() + x, w);
					}
					getInstance().addScreenMessageToQueue(x,y,w,h,videoMessage);
				}
			}
		}
		getInstance().addEndBatchMessage();
	}

	public void addScreenMessage(int x, int y, int w, int h, Message m) {
		addScreenMessageToQueue(x,y,w,h,m);
	}
	public void restartRecording() {
		// Pausing first makes producers drop messages while the list is rebuilt. The list is
		// replaced under LIST_LOCK so the writer never writes to the closed one. isPaused stays
		// true afterwards.
		isPaused = true;
		synchronized(messageQueue) {
			messageQueue.clear();
		}
		synchronized(LIST_LOCK) {
			try {
				outputList.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				initList();
			} catch (IOException e) {
				e.printStackTrace();
			}
			addChunksCachedDuringPause();
		}
	}

	/**
	 * 40 MiB, or 41,943,040 bytes, passed to SplitByteArrayList as its size limit.
	 */
	public static final long MAX_VIDEO_SIZE = 40*1024*1024;
	
	
	//========================= TEST METHODS ======================
	public static void main(String[] args) throws InterruptedException {
		AccessSession s = AccessSession.createTestSession();
		ConnectedTarget.TARGET = s;
		VideoRecorder.getInstance().setPaused(false);
		
		Random r = new Random();
		
		byte [] data = new byte[1024];
		
		VideoRecorder.getInstance().setScreenSize(1000, 1000);
		
		for(int i = 0; i< 1000000; i++) {
			System.out.println(i);
			Message m = new Message();
			r.nextBytes(data);
			m.append(data);
			VideoRecorder.getInstance().addScreenMessageToQueue(m);
			Thread.sleep(10);
			System.out.println(Arrays.toString(VideoRecorder.getInstance().outputList.getTimedListFiles()));
		}
	}
}
