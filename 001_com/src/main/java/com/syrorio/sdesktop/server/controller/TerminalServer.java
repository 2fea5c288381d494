package com.syrorio.sdesktop.server.controller;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import utils.message.Message;
import utils.message.MessageReader;
import utils.message.MessageWriter;
import utils.ostools.OS;

/**
 * Terminal channel (the technician's TerminalController): the first message starts a shell (cmd.exe
 * on Windows, else /bin/sh -i, with its errors on its output); 655362 bytes go to its input, its
 * output goes back as 655363, and 655364 (columns, rows) is passed on as COLUMNS/LINES when it
 * comes before the shell starts.
 */
class TerminalServer extends ChannelServer {
	Process shell;
	int columns = 80, rows = 24;

	TerminalServer(SDesktopServerInstance instance, MessageReader min, MessageWriter mout) {
		super("TerminalServer", instance, min, mout);
	}

	void handleMessage(Message m) throws IOException {
		if (m.getType() == 655364) {
			columns = m.getAsInt(0);
			rows = m.getAsInt(1);
			if (shell == null) return;
		}
		if (shell == null) startShell();
		if (m.getType() == 655362) {
			shell.getOutputStream().write((byte[]) m.get(0));
			shell.getOutputStream().flush();
		}
	}

	private void startShell() throws IOException {
		ProcessBuilder pb = new ProcessBuilder(OS.isWindows() ? Arrays.asList("cmd.exe") : Arrays.asList("/bin/sh", "-i"));
		pb.redirectErrorStream(true);
		pb.environment().put("COLUMNS", "" + columns);
		pb.environment().put("LINES", "" + rows);
		pb.directory(new java.io.File(System.getProperty("user.home")));
		shell = pb.start();
		Thread pump = new Thread("TerminalServer-Output") {
			public void run() {
				try {
					InputStream in = shell.getInputStream();
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) > 0) {
						Message out = new Message(655363);
						out.append(buf, 0, n);
						mout.write(out);
					}
				} catch (IOException x) {
					System.out.println("[TerminalServer] " + x);
				}
			}
		};
		pump.setDaemon(true);
		pump.start();
	}

	public void cleanUp(boolean lastConnectionAlive) {
		if (shell != null) shell.destroy();
	}
}
