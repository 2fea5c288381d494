/*
 * Server side of the remote file protocol: handle reads the request Message's type, unpacks its
 * arguments in a fixed order, calls the wrapped GenericFS and packs the result into a reply. Every
 * request gets a reply. Successful requests all answer with the same success type, left empty when
 * there is no result. Any exception, including an unknown type, becomes an error-type reply
 * holding the exception's text. File arguments arrive as nested GFile messages.
 */
package com.syrorio.shelp.mdupload.fs;

import com.syrorio.shelp.mdupload.fs.journal.FSEvent;

import java.util.List;

import utils.message.Message;

public class RemoteFSHandler {
	
	private GenericFS fs;

	public RemoteFSHandler(GenericFS fs) {
		this.fs = fs;
	}

	public Message handle(Message message) {
		int type=message.getType();
		Message response;
		try {
			// Read request: nested GFile, start offset and length. The reply carries the bytes
			// read, which may be fewer than requested near the end of the file.
			if (type==1589723157) {
				GFile path=GFile.fromMessage(message.getNextMessage());
				long start=message.getNextLong();
				int len=message.getNextInt();
				byte[] tmp = fs.readFileChunk(path, start,len);
				response=new Message(1589723177);
				response.append(tmp);
			}else if (type==1589723158) {
				GFile path=GFile.fromMessage(message.getNextMessage());
				long start=message.getNextLong();
				byte[] dat=message.getNextByteArray();
				long lastmod=message.getNextLong();
				// Writes the whole received array at start.
				fs.writeFileChunk(path,start,dat,0,dat.length,lastmod);
				response=null;
			}else if (type==1589723159) {
				// Every element of the request is a GFile message and each is deleted separately,
				// so a failure stops the loop and returns the error reply with earlier files
				// already deleted.
				for (int i=0;i<message.length();i++) {
					GFile del=GFile.fromMessage(message.getAsMessage(i));
					fs.deleteFiles(new GFile[]{del});
				}
				response=null;
			}else if (type==1589723160) {
				GFile path=GFile.fromMessage(message.getNextMessage());
				String name=message.getNextString();
				GFile np=fs.renameFile(path, name);
				response=new Message(1589723177);
				response.append(np.toMessage(this.fs));
			}else if (type==1589723161 || type==1589723168) {
				if (type==1589723161) {
					GFile path=GFile.fromMessage(message.getNextMessage());
					GFile[] tmp = this.fs.listDir(path);
					response=new Message(1589723177);
					for (GFile ge:tmp) response.append(ge.toMessage(this.fs));
				}else{
					GVolume[] tmp=this.fs.listRoots();
					response=new Message(1589723177);
					for (GVolume ge:tmp) response.append(ge.toMessage());
				}
			}else if (type==1589723169 || type==1589723170) {
				GFile path=GFile.fromMessage(message.getNextMessage());
				GFile ge;
				// One type creates the folder at the given path, the other creates a named child
				// taken from the next string.
				if (type==1589723169)
					ge=this.fs.createFolder(path);
				else
					ge=this.fs.createFolder(path,message.getNextString());

				response=new Message(1589723177);
				response.append(ge.toMessage(this.fs));
			}else if (type==1589723171) {
				GFile path=GFile.fromMessage(message.getNextMessage());
				GFile ge=this.fs.getParent(path);
				response=new Message(1589723177);
				response.append(ge.toMessage(this.fs));
			}else if (type==1589723172) {
				GFile path=GFile.fromMessage(message.getNextMessage());
				this.fs.startJournaling(path);
				response=null;
			}else if (type==1589723173) {
				GFile path=GFile.fromMessage(message.getNextMessage());
				this.fs.stopJournaling(path);
				response=null;
			}else if (type==1589723185) {
				GFile file = GFile.fromMessage(message.getNextMessage());
				this.fs.closeFile(file);
				response=null;
			}else if (type==1589723174) {
				GFile journal=GFile.fromMessage(message.getNextMessage());
				GFile file = GFile.fromMessage(message.getNextMessage());
				this.fs.notifyJournalFileCreated(journal,file);
				response=null;
			}else if (type==1589723175) {
				GFile journal=GFile.fromMessage(message.getNextMessage());
				GFile file = GFile.fromMessage(message.getNextMessage());
				this.fs.notifyJournalFileDeleted(journal,file);
				response=null;
			}else if (type==1589723176) {
				GFile journal=GFile.fromMessage(message.getNextMessage());
				long latestEvent=message.getNextLong();
				List<FSEvent> list=this.fs.getJournalEvents(journal,latestEvent);
				response=new Message(1589723177);
				// Each event is appended as its own nested message, in the order the journal
				// returned them.
				for (FSEvent fe:list) response.append(fe.toMessage(this.fs));
			}else if (type==1589723186) {
				GFile file = GFile.fromMessage(message.getNextMessage());
				response=new Message(1589723177);
				response.append(this.fs.getFileSize(file));
			}else if (type==1589723187) {
				GFile file = GFile.fromMessage(message.getNextMessage());
				response=new Message(1589723177);
				response.append(this.fs.getLastModifiedTime(file));
			}else if (type==1589723188) {
				GFile file = GFile.fromMessage(message.getNextMessage());
				boolean entireFile=message.getNextBoolean();
				int[] result= this.fs.getHashes(file,entireFile);
				response=new Message(1589723177);
				// The array may be empty when the file is missing or could not be read.
				response.append(result);
			}else if (type==1589723189) {
				GFile file = GFile.fromMessage(message.getNextMessage());
				long time=message.getNextLong();
				this.fs.setLastModifiedTime(file,time);
				response=null;
			}else {
				throw new Exception("Unrecognised FS message "+type+"/"+Integer.toHexString(type));
			}
			// Operations with no result still answer with an empty success message, so the caller
			// always receives a reply.
			if (response==null) response=new Message(1589723177); 
		}catch(Exception x) {
			x.printStackTrace();
			response=new Message(1589723184);
			response.append(""+x);
		}
		return response;
	}
}
