package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.sdesktop.util.FTPUtil;
import com.syrorio.sdesktop.util.FTPUtilServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.CRC32;

import utils.message.Message;
import utils.message.MessageReader;
import utils.message.MessageWriter;

/**
 * File transfer on channels 5-9 (the technician's FTPController): requests and replies on 5; files
 * the technician gets are sent on 6 and files it puts arrive on 7 (FTPUtil's putFile/receiveFile);
 * 8 and 9 carry the CRC resume checks of FTPUtilServer in both directions. With file transfer off,
 * every request is answered -437977088.
 */
class FTPServer extends ChannelServer {
	MessageReader get_in, put_in;
	MessageWriter get_out, put_out;
	FTPUtilServer utilserver;
	boolean allowed;
	long maxFileTransferSize;
	boolean[] cancel = new boolean[1];

	FTPServer(SDesktopServerInstance instance, MessageReader[] in, MessageWriter[] out, boolean allowed, long maxFileTransferSize) {
		super("FTPServer", instance, in[0], out[0]);
		get_in = in[1];
		get_out = out[1];
		put_in = in[2];
		put_out = out[2];
		this.allowed = allowed;
		this.maxFileTransferSize = maxFileTransferSize;
		// requests from the technician arrive on 8, this side's requests go out on 9
		utilserver = new FTPUtilServer(in[3], out[3], in[4], out[4]);
		if (allowed) {
			Thread getter = new Thread("FTPServer-Get") { public void run() { serveGets(); } };
			getter.setDaemon(true);
			getter.start();
			Thread putter = new Thread("FTPServer-Put") { public void run() { servePuts(); } };
			putter.setDaemon(true);
			putter.start();
		}
	}

	void serveGets() {
		try {
			while (!die) {
				Message m = get_in.read();
				// 458769 or 458790: local folder (technician side), remote folder, remote file
				cancel[0] = false;
				try {
					FTPUtil.putFile(-1, 200200, utilserver, get_out, m.getAsString(1), m.getAsString(0), m.getAsString(2), cancel, null, maxFileTransferSize);
				} catch (IOException e) {
					System.out.println("[FTPServer] Get of " + m.getAsString(2) + " failed: " + e);
				}
			}
		} catch (IOException e) {
			System.out.println("[FTPServer] " + e);
		}
	}

	void servePuts() {
		try {
			while (!die) {
				FTPUtil.receiveFile(-1, put_in, instance.inputserver);
			}
		} catch (IOException e) {
			System.out.println("[FTPServer] " + e);
		}
	}

	void handleMessage(Message m) throws IOException {
		mout.write(allowed ? answer(m) : new Message(-437977088));
	}

	Message answer(Message m) throws IOException {
		int type = m.getType();
		Message r = new Message(type);
		if (type == 458774) {
			r = new Message(458775);
			r.append(2);
			r.append(2);
		} else if (type == 458788) {
			new File(m.getAsString(0), m.getAsString(1)).renameTo(new File(m.getAsString(0), m.getAsString(2)));
		} else if (type == 458787) {
			new File(m.getAsString(0), m.getAsString(1)).mkdirs();
		} else if (type == 458772) {
			r.append(FTPUtil.deleteFiles(new File(m.getAsString(0), m.getAsString(1))));
		} else if (type == 458771) {
			r.append(crc(new File(m.getAsString(0), m.getAsString(1)), m.getAsLong(2), m.getAsLong(3)));
		} else if (type == 458784) {
			r.append(System.getProperty("java.io.tmpdir"));
			r.append(System.getProperty("user.home"));
		} else if (type == 458786) {
			try {
				List files = ClipboardUtil.getClipboardAsFiles();
				for (int i = 0; i < files.size(); i++) {
					r.append(((File) files.get(i)).getAbsolutePath());
				}
			} catch (Exception x) {
			}
		} else if (type == 458753) {
			File[] roots = File.listRoots();
			for (int i = 0; i < roots.length; i++) {
				r.append(roots[i].getPath());
				r.append(roots[i].getPath());
				r.append(false);
			}
		} else if (type == 458754) {
			r.append(File.separator);
		} else if (type == 458791) {
			r.append(new File(m.getAsString(0)).length());
		} else if (type == 458755) {
			File[] files = new File(m.getAsString(0)).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				Message entry = new Message();
				entry.append(files[i].getName());
				entry.append(files[i].length());
				entry.append(files[i].lastModified());
				entry.append(files[i].isDirectory());
				entry.append(files[i].isHidden());
				entry.append(false);
				r.append(entry);
			}
		} else if (type == 458770) {
			cancel[0] = true;
		}
		return r;
	}

	static int crc(File f, long start, long length) throws IOException {
		CRC32 crc = new CRC32();
		InputStream in = new FileInputStream(f);
		try {
			in.skip(start);
			byte[] buf = new byte[8192];
			int n;
			while (length > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, length))) > 0) {
				crc.update(buf, 0, n);
				length -= n;
			}
		} finally {
			in.close();
		}
		return (int) crc.getValue();
	}

	public void die() {
		super.die();
		cancel[0] = true;
	}
}
