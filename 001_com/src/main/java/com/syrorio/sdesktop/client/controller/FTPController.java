/*
 * Runs the client side of file transfers against a server over separate command, get, put and CRC
 * message channels. Request/reply commands (listings, renames, deletes, version and folder
 * queries) go through doTransaction, which serializes them on tlock. Gets and puts are queued in
 * two ObjectBuffers and drained by the Getter and Putter threads that run() starts, so run() must
 * be called before any add…Request or cancel… method. The server's protocol version is fetched
 * once and cached, and puts use the CRC helper only when that version is 2.2 or higher.
 */
package com.syrorio.sdesktop.client.controller;

import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.server.controller.ImmediateFileTransferListener;
import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.sdesktop.util.FTPUtil;
import com.syrorio.sdesktop.util.FTPUtilServer;
import com.syrorio.sdesktop.util.FileEntry;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.ObjectBuffer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import utils.files.PathUtil;
import utils.files.RemoteFile;
import utils.message.Message;
import utils.message.MessageReader;
import utils.message.MessageWriter;
import utils.swing.components.path.elements.FTPVolume;

/**The FTPController is the client-side controller for file transfers.
 * It talks to the server over several MessageReader/Writer pairs for
 * file-system commands, getting files, putting files and CRC commands.
 * <br><br>
 * It handles file gets & puts, deletes, renames, new folders and more.
 * Gets and puts are queued and run by two background threads.
 * <br><br>
 * The FTPController knows which version of the communication protocol is in use;
 * puts only use C.R.C. (Cyclical Redundancy Check) when the server supports it.
 * */
public class FTPController extends Thread implements GC, MSG
{
/**
 * The min/mout pair carries request/reply commands, get_in/get_out and put_in/put_out carry
 * transfer data, and the four CRC streams are only handed to utilserver.
 */
ClientController con;
ClientUserInterface gui;
MessageReader min;
MessageWriter mout;
MessageReader get_in;
MessageWriter get_out;
MessageReader put_in;
MessageWriter put_out;
MessageReader crc_serv_in;
MessageWriter crc_serv_out;
MessageReader crc_client_in;
MessageWriter crc_client_out;
FTPUtilServer utilserver;
Object tlock = new Object();
/**
 * Encoded by getEncodedVersion; -1 means the server has not been asked yet.
 */
int FTP_VERSION = -1;
boolean terminated = false;
private long maxFileTransferSize;
Getter getter;
Putter putter;

public void terminate() 
{ 
terminated = true; 

// getter and putter are only assigned in run(), so this catches the null case when terminate comes
// first; the queue error and interrupt wake a thread waiting for work.
try{ gets.setError(new IOException("closed")); getter.interrupt(); }catch(Throwable t) {}
try{ puts.setError(new IOException("closed")); putter.interrupt(); }catch(Throwable t) {}
}

/**
 * For example 2.1 encodes as 200000 + 100 = 200100 and 2.2 as 200200, so plain integer comparison
 * orders versions.
 */
public int getEncodedVersion(double maj, double min) { return (int)(maj*100000 + min*100); } //major 2 digit, minor 3 digit

public void log(String msg, String details)
{
}




public FTPController(ClientController con, ClientUserInterface gui, 
MessageReader min, MessageWriter mout, MessageReader get_in, MessageWriter get_out, 
MessageReader put_in, MessageWriter put_out,
MessageReader crc_c_in, MessageWriter crc_c_out,
MessageReader crc_s_in, MessageWriter crc_s_out, 
long maxFileTransferSize)
{
this.con = con;
this.gui = gui;
this.min = min;
this.mout = mout;
this.get_in = get_in;
this.get_out = get_out;
this.put_in = put_in;
this.put_out = put_out;
this.crc_serv_in = crc_s_in;
this.crc_serv_out = crc_s_out;
this.crc_client_in = crc_c_in;
this.crc_client_out = crc_c_out;
this.maxFileTransferSize = maxFileTransferSize;
utilserver = new FTPUtilServer(crc_serv_in, crc_serv_out, crc_client_in, crc_client_out);
}



/**
 * Once set, every guarded call shows the overlay and throws this Error, which is unchecked and is
 * not caught by the catch(Exception) and catch(IOException) handlers in this class.
 */
Error permission = null;
private void checkPermission()
{
if(permission != null) 
{ 
try{ gui.setTopLeftGreyOverlay("FILE_TRANSFERS_NOT_ALLOWED", 10000); } 
catch(Exception e) {}
throw permission; 
}
}






public void run()
{
// Both worker threads start before the version query, so queued work can begin while the version
// reply is still pending.
getter = new Getter();
getter.start();

putter = new Putter();
putter.start();

getFTPVersion();
}

public int getFTPVersion()
{
if(FTP_VERSION == -1) //need to get FTP version from server
{
try
{
Message m = new Message(458774);
m = doTransaction(m);
// This reply type marks transfers as refused; the thrown Error escapes the catch below, so
// FTP_VERSION stays -1 and later calls ask again.
if(m.getType() == -437977088) { permission = new Error("File transfers not allowed"); checkPermission(); }

if(m.getType() == 458775)
{
double maj = ((Number)m.get(0)).doubleValue();
double min = ((Number)m.get(1)).doubleValue();
FTP_VERSION = getEncodedVersion(maj,min);
}
else { FTP_VERSION = getEncodedVersion(2,1); } //fall back to 2.1
}
catch(Exception e) { FTP_VERSION = getEncodedVersion(2,1); } //fall back to 2.1

System.out.println("[FTPController] FTP Server version is " + FTP_VERSION);
}

return FTP_VERSION;
}

private Message doTransaction(Message m) throws IOException
{
checkPermission();
// Write and read happen under one lock so that, with several threads issuing commands, each reply
// is read by the thread that sent its request.
synchronized(tlock) 
{  
mout.write(m); 
return min.read();
}
}

public void renameLocalFile(String ldir, String oldname, String newname)
{
new File(ldir + File.separatorChar + oldname).renameTo(new File(ldir + File.separatorChar + newname));
}

public void renameRemoteFile(String rdir, String oldname, String newname)
{
Message m = new Message(458788);
m.append(rdir);
m.append(oldname);
m.append(newname);
try{ m = doTransaction(m); }catch(IOException e) {}
}

public void newLocalFolder(String ldir, String folder)
{
new File(ldir + File.separatorChar + folder).mkdirs();
}

public void newRemoteFolder(String rdir, String folder)
{
Message m = new Message(458787);
m.append(rdir);
m.append(folder);
try{ m = doTransaction(m); }catch(IOException e) {}
}

public boolean deleteLocalFile(String dir, String file)
{
checkPermission();
File f = new File(dir + File.separatorChar + file);
return(FTPUtil.deleteFiles(f));
}

public boolean deleteRemoteFile(String dir, String file)
{
checkPermission();
// Servers below 2.2 get no request at all; the return value is true whenever the exchange
// succeeds, whatever the reply holds.
if(getFTPVersion() < getEncodedVersion(2,2)) // < 2.2
{
return false;
}
else
{
Message m = new Message(458772);
m.append(dir);
m.append(file);
try{ m = doTransaction(m); }catch(IOException e) { return false; }
return true;
}
}

public int getRemoteCRC(String dir, String file, long start, long length)
{
checkPermission();
Message m = new Message(458771);
m.append(dir);
m.append(file);
m.append(start);
m.append(length);
// -1 signals a connection failure.
try{ m = doTransaction(m); }catch(IOException e) { return -1; }

return (Integer)m.get(0);
}

String tempdir = null;
String homedir = null;
private void getRemoteTempAndHomeDir() throws IOException
{
Message m = new Message(458784);
// One exchange fills both cached values, so whichever getter runs first also serves the other; on
// failure "./" is returned and nothing is cached.
m = doTransaction(m);
tempdir = m.getNextString();
homedir = m.getNextString();
}


public String getRemoteTempDir()
{
checkPermission();
if(tempdir != null) return tempdir;

try
{
getRemoteTempAndHomeDir();
return tempdir;
}
catch(IOException e) { return "./"; }
}

public String getRemoteHomeDir()
{
checkPermission();
if(homedir != null) return homedir;

try
{
getRemoteTempAndHomeDir();
return homedir;
}
catch(IOException e) { return "./"; }
}


public String[] getRemoteClipboardFiles()
{
checkPermission();
Message m = new Message(458786);
try
{
m = doTransaction(m);
String[] files = new String[m.length()];
for(int i=0; i<files.length; i++) { files[i] = (String)m.get(i); }
return files;
}
catch(IOException e) { return new String[0]; }
}


FTPVolume[] volumes = null;
public FTPVolume[] getRemoteVolumes()
{
checkPermission();
// Only a successful reply is cached; a failed exchange returns a single "/" volume and asks again
// next time.
if(volumes != null) return volumes;

Message m = new Message(458753);
try{ m = doTransaction(m); }catch(IOException e) { return new FTPVolume[] { new FTPVolume("/") }; }

// The reply packs three values per volume, name, path and a flag; for example 7 values give 2
// volumes and the last value is ignored.
int count = m.length()/3;
volumes = new FTPVolume[count];
for(int i=0; i<count; i++)
{
volumes[i] = new FTPVolume(m.getNextString(), m.getNextString(), m.getNextBoolean());
volumes[i].name = PathUtil.makePathNonWindows(volumes[i].name);
volumes[i].path = PathUtil.makePathNonWindows(volumes[i].path);
}

return volumes;
}


String sep = null;
public String getRemoteSeparator()
{
checkPermission();
if(sep != null) return sep;

Message m = new Message(458754);
try{ m = doTransaction(m); }catch(IOException e) { return "/"; }
// Cached like volumes; a failed exchange returns "/" without caching.
sep = (String)m.get(0);


return sep;
}

public long getFileSize(String path)
{
Message m = new Message(458791);
m.append(path);
try{ m = doTransaction(m); }catch(IOException e) { return -1; }

return (Long)m.get(0);
}

public FileEntry[] getRemoteDir(RemoteFile dir)
{
checkPermission();
Message m = new Message(458755);
m.append(dir.getRemotePath());

try
{
m = doTransaction(m);
FileEntry[] files = new FileEntry[m.length()];
for(int i=0; i<files.length; i++)
{
// An entry is either a bare name or a nested message; a bare name with a case-insensitive "|D:|"
// prefix is a folder, so "|d:|docs" becomes folder "docs" with unknown size and date.
if(m.get(i) instanceof String) //plain name entry
{
String name = (String)m.get(i);
if(name.toUpperCase().startsWith("|D:|")) // if name is |D:|NAME
{ String dirname = name.substring(4); files[i] = new FileEntry(dirname, -1, -1, true, false, false, dir); }
else
{ files[i] = new FileEntry(name, -1, -1, false, false, false, dir); }
}
else
{
Message mm = (Message)m.get(i);
files[i] = new FileEntry((String)mm.get(0), (Long)mm.get(1), (Long)mm.get(2), (Boolean)mm.get(3), mm.getAsBoolean(4), mm.getAsBoolean(5), dir);

// Folders never report a size, and a zero date is turned into the same -1 used for unknown values.
if(files[i].folder)
{
files[i].size = -1;
if(files[i].lastmod == 0) files[i].lastmod = -1;
}
}
}

return files;
}
catch(IOException e) { return new FileEntry[0]; } //connection error
}











ObjectBuffer puts = new ObjectBuffer();
ObjectBuffer gets = new ObjectBuffer();

public int addFileGetRequestThenClip(int ID, String localdir, String remotedir, String remotefile, String[] clipfiles)
{ return addFileGetRequest(ID, localdir, remotedir, remotefile, clipfiles); }

public int addFileGetRequest(int ID, String localdir, String remotedir, String remotefile)
{ return addFileGetRequest(ID, localdir, remotedir, remotefile, null); }

public int addFileGetRequest(int ID, String localdir, String remotedir, String remotefile, String[] clipfiles)
{
checkPermission();
Get get = new Get(ID);
get.localdir = localdir;
get.remotedir = remotedir;
get.remotefile = remotefile;
get.clipfiles = clipfiles;

// Duplicates are found through Get.toString, so a request with the same directories and file is
// refused whatever its ID, including the one being received now; -1 tells the caller nothing was
// queued.
if(gets.contains(get) || getter.get.equals(get)) { Debugger.info("File Get Request " + localdir + " <- " + remotedir + " [" + remotefile + "] ignored"); return -1; }
Debugger.info("File Get Request " + localdir + " <- " + remotedir + " [" + remotefile + "] added");
gets.add(get);
return get.ID;
}


public int addFilePutRequestThenPaste(int ID, String localdir, String remotedir, String localfile, String[] clipboardfiles)
{ return addFilePutRequest(ID, localdir, remotedir, localfile, true, clipboardfiles); }

public int addFilePutRequestThenClip(int ID, String localdir, String remotedir, String localfile, String[] clipboardfiles)
{ return addFilePutRequest(ID, localdir, remotedir, localfile, false, clipboardfiles); }

public int addFilePutRequest(int ID, String localdir, String remotedir, String localfile)
{ return addFilePutRequest(ID, localdir, remotedir, localfile, false, null); }

public int addFilePutRequest(int ID, String localdir, String remotedir, String localfile, boolean paste, String[] clipboardfiles)
{
checkPermission();
Put put = new Put(ID);
put.localdir = localdir;
put.remotedir = remotedir;
put.localfile = localfile;
put.thenpaste = paste;
put.clipboardfiles = clipboardfiles;

// Same duplicate rule as for gets, keyed on local dir, local file and remote dir.
if(puts.contains(put) || putter.put.equals(put)) { Debugger.info("File Put Request " + localdir + " [" + localfile + "] -> " + remotedir + " ignored"); return -1; }
Debugger.info("File Put Request " + localdir + " [" + localfile + "] -> " + remotedir + " added");

puts.add(put);
return put.ID;
}


class Get
{
int ID;
String localdir;
String remotedir;
String remotefile;
String[] clipfiles;

public Get(int ID) { this.ID = ID; }
/**
 * Equality compares only the descriptive string, so ID and clipfiles do not affect duplicate
 * detection.
 */
public boolean equals(Object o) { if(o instanceof Get) { return equals((Get)o); } else return super.equals(o); }
public boolean equals(Get g) { return this.toString().equals(g.toString()); }
public String toString() { return "File Get Request " + localdir + " <- " + remotedir + " [" + remotefile + "]"; }
}

class Put
{
int ID;
String localdir;
String remotedir;
String localfile;
boolean thenpaste = false;
String[] clipboardfiles;

public Put(int ID) { this.ID = ID; }
/**
 * Equality ignores ID, thenpaste and clipboardfiles.
 */
public boolean equals(Object o) { if(o instanceof Put) { return equals((Put)o); } else return super.equals(o); }
public boolean equals(Put p) { return this.toString().equals(p.toString()); }
public String toString() { return "File Put Request " + localdir + " [" + localfile + "] -> " + remotedir; }
}

/**
 * Key for removing a queued job by ID alone; it matches any Put or Get whose ID equals its own.
 */
class PutIdObject
{
int ID;

public PutIdObject(int ID) { this.ID = ID; }
public boolean equals(Object o) 
{ 
if(o instanceof Put)
{
Put put = (Put)o;
if(this.ID == put.ID) return true; else return false;
}
else
{
Get put = (Get)o;
if(this.ID == put.ID) return true; else return false;
} 

}
}









/**
 * Single-element array so the same flag can be handed to FTPUtil.putFile, which gets the cancel
 * request while it is running.
 */
boolean[] put_cancel = new boolean[1];

public void cancelPut(int jobID) 
{
System.out.println("[FTPController] Request to cancel put " + jobID);
checkPermission();
System.out.println("[FTPController] Ready to cancel put " + jobID);
puts.remove(new PutIdObject(jobID)); 

System.out.println("[FTPController] " + putter.put.ID + " vs " + jobID);
if(putter.put.ID == jobID) 
{ 
System.out.println("[FTPController] Cancelling current put " + jobID);
// Only the running put is flagged; Putter clears the flag before taking the next job and after
// each put.
put_cancel[0] = true; 
}
}

public void cancelGet(int jobID) 
{
System.out.println("[FTPController] Request to cancel get " + jobID);
checkPermission();
System.out.println("[FTPController] Ready to cancel get " + jobID);
gets.remove(new PutIdObject(jobID));

System.out.println("[FTPController] " + getter.get.ID + " vs " + jobID);
if(getter.get.ID == jobID) 
{ 
System.out.println("[FTPController] Cancelling current get " + jobID);
// The cancel request goes out on its own thread, so the caller does not wait on tlock or the
// server's reply.
new DownloadCanceler().start();
}
}

class DownloadCanceler extends Thread
{
public void run()
{	
try
{
Message m = new Message(458770);
m = doTransaction(m);
}
catch(IOException e) { }
}
}








public void doImmediateFileGet(String remotedir, String remotefile, ImmediateFileTransferListener listener) throws IOException
{
Message m = new Message(458790);
m.append("");
m.append(remotedir);
m.append(remotefile);
// Holding the get_out lock keeps this transfer from interleaving with Getter on the same get
// channel.
synchronized(get_out)
{
get_out.write(m);
FTPUtil.receiveFile(999999, get_in, gui, listener);
}
}



class Getter extends Thread
{
Get get;
Getter() { get = new Get(-1); }

public void run()
{
try
{
while(!terminated)
{
// Resetting to ID -1 before taking the next job keeps duplicate checks and cancelGet from matching
// a job that has already finished while the thread is idle.
get = new Get(-1);
get = (Get)gets.next();
Message m = new Message(458769);
m.append(get.localdir);
m.append(get.remotedir);
m.append(get.remotefile);
synchronized(get_out)
{
get_out.write(m);
FTPUtil.receiveFile(get.ID, get_in, gui);
}
// After a get with clipfiles, those local paths are placed on the system clipboard as files;
// failures here are ignored so the job still reports finished.
try { if(get.clipfiles != null) { ArrayList files = new ArrayList(); for(int i=0; i<get.clipfiles.length; i++) { files.add(new File(get.clipfiles[i])); } ClipboardUtil.setClipboardAsFiles(files); } }catch(Exception e){}
// The progress display is cleared with false only when no further gets are queued.
if(!gets.hasNext()) gui.updateFTPProgress(get.ID, false, null, null, 0, 0, 0);
gui.updateFTPJobFinished(get.ID);
}
}
catch(Throwable t) { t.printStackTrace(); }
}
}

class Putter extends Thread
{
Put put;
Putter() { put = new Put(-1); }

public void run()
{
try
{
while(!terminated)
{
put = new Put(-1);
put_cancel[0] = false;
put = (Put)puts.next();
// Older servers get a null CRC helper, so the put runs without CRC checks.
if(getFTPVersion() < getEncodedVersion(2,2)) //NO CRC for you!
{
FTPUtil.putFile(put.ID, getFTPVersion(), null, put_out, 
put.localdir, put.remotedir, put.localfile, put_cancel, gui, maxFileTransferSize);
}
else
{
FTPUtil.putFile(put.ID, getFTPVersion(), utilserver, put_out, 
put.localdir, put.remotedir, put.localfile, put_cancel, gui, maxFileTransferSize);
}
put_cancel[0] = false;

// thenpaste requires clipboardfiles to be non-null, since the loop reads its length.
if(put.thenpaste) //take care of clipboard options
{
Message m = new Message(458777);
for(int i=0; i<put.clipboardfiles.length; i++)
{ m.append(put.clipboardfiles[i]); }
put_out.write(m);
}
else if(put.clipboardfiles != null)
{
Message m = new Message(458785);
for(int i=0; i<put.clipboardfiles.length; i++)
{ m.append(put.clipboardfiles[i]); }
put_out.write(m);
}

// Sent after every put with the job ID; this is the same message type InputController turns into
// an ftpJobFinished call.
Message m = new Message(458792);
m.append(put.ID);
put_out.write(m);
}
}
catch(Throwable t) { t.printStackTrace(); }
}
}

public void ftpJobFinished(int id)
{
// Same as the get path but with true, and the progress display is cleared only when the put queue
// is empty.
if(!puts.hasNext()) gui.updateFTPProgress(id, true, null, null, 0, 0, 0);
gui.updateFTPJobFinished(id);
}


}
