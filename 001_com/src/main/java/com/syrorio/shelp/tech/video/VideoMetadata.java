/*
 * Holds the metadata of one screen recording (start time, duration, the session it belongs to and
 * the largest screen size seen) and turns it into bytes and back. serialise writes version 2 as a
 * big-endian int, then the start time and the duration as longs, then the session message as a
 * length-prefixed block, then the width and the height. deserialise reads the same layout, taking
 * only the fields that the stored version carries. The setters raise a shared changed flag only
 * when a value really differs, and setIsSaved clears it, so callers can poll isChanged to decide
 * whether to persist again.
 */
package com.syrorio.shelp.tech.video;

import com.syrorio.shelp.proxy.types.AbstractSession;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import utils.message.Message;
import utils.message.MessageUtils;

public class VideoMetadata {
	
	
	@Override
	public String toString() {
		return new StringBuilder("VideoMetadata (duration=").append(duration).append(") (start=").append(startTime).append(") (size=").append(maxScreenWidth).append(",").append(maxScreenHeight).append(")").toString();
	}

	/**
	 * Version tag written first; deserialise reads start, duration and session from version 1 up,
	 * and the screen size only from version 2 up, so data below version 1 yields zero times and a
	 * null session.
	 */
	private static final int RECORDER_VERSION_2=2;

	
	private AbstractSession session;
	private int maxScreenWidth = 0;
	private int maxScreenHeight = 0;
	
	private long startTime;
	private long duration;
	private boolean changed = false;
	

	public VideoMetadata(AbstractSession session) {
		this.startTime = System.currentTimeMillis();
		this.session = session;
	}
	
	
	public byte[] serialise() throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		
		dout.writeInt(RECORDER_VERSION_2);
		dout.writeLong(startTime);
		dout.writeLong(duration);
		
		// The length prefix lets the reader take exactly the session bytes before it reaches the
		// width and height that follow.
		byte[] message = MessageUtils.messageToBytes(session.toMessage());
		dout.writeInt(message.length);
		dout.write(message);
		
		dout.writeInt(maxScreenWidth);
		dout.writeInt(maxScreenHeight);
		dout.flush();
		return bout.toByteArray();
	}

	public static VideoMetadata deserialise(byte[] data) throws IOException {
		ByteArrayInputStream bin = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bin);
		
		long startTime = 0;
		long duration = 0;
		AbstractSession session = null;
		int width = 0;
		int height = 0;
		
		
		int version = dis.readInt();
		if (version >= 1) {
			startTime = dis.readLong();
			duration = dis.readLong();
			int messageLength = dis.readInt();
			byte[] bytes = new byte[messageLength];
			dis.read(bytes);
			Message m = MessageUtils.bytesToMessage(bytes);
			
			session = AbstractSession.fromMessage(m);
		}

		if (version >= 2) {
			width = dis.readInt();
			height = dis.readInt();
		}
		
		VideoMetadata vm = new VideoMetadata(session);
		vm.setDuration(duration);
		vm.setStartTime(startTime);
		vm.setScreenSize(width, height);
		
		return vm;
	}

	
	
	public void setIsSaved() {
		changed = false;
	}
	
	public boolean isChanged() {
		return changed;
	}


	/**
	 * Keeps a running maximum for each dimension on its own and never shrinks it; for example, a
	 * stored 800x600 updated with 1024x500 becomes 1024x600 and marks the metadata changed.
	 */
	public void setScreenSize(int width, int height) {
		int newMaxScreenWidth = Math.max(width, maxScreenWidth);
		int newMaxScreenHeight = Math.max(height, maxScreenHeight);
		if (newMaxScreenWidth != maxScreenWidth || newMaxScreenHeight != maxScreenHeight) {
			this.maxScreenWidth = newMaxScreenWidth;
			this.maxScreenHeight = newMaxScreenHeight;
			changed = true;
		}
		
	}


	public void setDuration(long totalRecordedTime) {
		if (duration != totalRecordedTime) {
			changed = true;
			duration = totalRecordedTime;
		}
	}


	public long getDuration() {
		return duration;
	}



	public void setStartTime(long startTime) {
		if (this.startTime != startTime) {
			this.startTime = startTime;
			changed = true;
		}
	}

	
	/**
	 * Returns null while either dimension is still 0, as after reading version 1 data or before
	 * any size was set.
	 */
	public Dimension getScreenSize() {
		if (maxScreenWidth == 0 || maxScreenHeight == 0) {
			return null;
		}
		return new Dimension(maxScreenWidth, maxScreenHeight);
	}

}
