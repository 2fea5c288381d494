/*
 * Represents one change seen in a tracked file tree: an add, change, delete or move of a GFile.
 * Each event carries a time value (clock) and a sequence number (eventNum), and can be converted
 * to and from a Message. toMessage and fromMessage must keep the same field order: type, file,
 * clock, eventNum, remote, then the source file only for moves.
 */
package com.syrorio.shelp.mdupload.fs.journal;

import com.syrorio.shelp.mdupload.fs.GFile;
import com.syrorio.shelp.mdupload.fs.GenericFS;

import utils.message.Message;

public class FSEvent {

	public static final int TYPE_ADD = 0;
	public static final int TYPE_CHANGE = 1;
	public static final int TYPE_DELETE = 2;
	public static final int TYPE_MOVE = 3;
	
	/**
	 * Holds one of the TYPE_ constants; any other value is named FSUnknownEvent by getEventName.
	 */
	public int type;
	public GFile file;
	/**
	 * FSJournal sets clock to the file's modification time, or to the current time for
	 * directories, and sets eventNum when it publishes the event.
	 */
	public long clock;
	public long eventNum;
	public boolean remote = false;
	/**
	 * The file's previous location, set only for TYPE_MOVE; it is serialised and read back only
	 * for that type.
	 */
	public GFile src;
	
	/**
	 * Used only by fromMessage, which assigns every field itself.
	 */
	private FSEvent(){
		
	}
	
	// all events except move
	public FSEvent(int type, GFile file, long clock){
		this.type = type;
		this.file = file;
		this.clock = clock;
	}
	
	// move events
	public FSEvent(int type, GFile file, long clock, GFile src){
		this.type = type;
		this.file = file;
		this.clock = clock;
		this.src = src;
	}
	
	public String getEventName(){
		if (type == TYPE_ADD){
			return "FSAddEvent";
		} else if (type == TYPE_CHANGE){
			return "FSChangeEvent";
		} else if (type == TYPE_DELETE){
			return "FSDeleteEvent";
		} else if (type == TYPE_MOVE){
			return "FSMoveEvent";
		} else {
			return "FSUnknownEvent";
		}
	}
	
	public String toString(){
		return "E"+clock+": ("+eventNum+") "+getEventName()+" "+file;
	}
	
	public Message toMessage(GenericFS remoteFS){
		Message m = new Message();
		m.append(type);
		m.append(file.toMessage(remoteFS));
		m.append(clock);
		m.append(eventNum);
		m.append(remote);
		if (type == TYPE_MOVE){
			m.append(src.toMessage(remoteFS));
		}
		return m;
	}
	
	public static FSEvent fromMessage(Message m){
		FSEvent fe = new FSEvent();
		fe.type = m.getNextInt();
		fe.file = GFile.fromMessage(m.getNextMessage());
		fe.clock = m.getNextLong();
		fe.eventNum = m.getNextLong();
		fe.remote = m.getNextBoolean();
		if (fe.type == TYPE_MOVE){
			fe.src = GFile.fromMessage(m.getNextMessage());
		}
		return fe;
	}
	
}
