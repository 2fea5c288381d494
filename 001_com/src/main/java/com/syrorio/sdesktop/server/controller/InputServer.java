package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.util.HumanInputTracker;

import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

import utils.message.Message;
import utils.message.MessageReader;
import utils.message.MessageWriter;
import utils.ostools.OS;

/**
 * Input channel (channel 0; the technician's InputController reads the replies): plays the
 * technician's keys and mouse on this desktop through a Robot. Keys are java.awt.event.KeyEvent
 * codes and mouse buttons InputEvent button masks, as the technician's Controller sends them; mouse
 * positions are in the shared screen's coordinates. Replies: at the start, the server this session
 * came through as the default for a remote-access service install (109226 url, no proxy) and
 * whether that service can be uninstalled here (104857, never here); 122333 when remote control is
 * off, 113595 when the desktop is not shared, 458792 when a file put has finished.
 */
public class InputServer extends ChannelServer implements HumanInputTracker {
	/** Characters typed with shift on a US layout, and the key under each. */
	private static final String SHIFTED = "~!@#$%^&*()_+{}|:\"<>?";
	private static final String UNSHIFTED = "`1234567890-=[]\\;',./";

	Robot robot;
	ScreenServer screen;
	boolean desktopAllowed;
	boolean allowWiggle = true;
	boolean alterNumLock = true;
	boolean toldDisabled = false;
	long lastInput = 0;
	HashMap<String, RandomAccessFile> openFiles = new HashMap<String, RandomAccessFile>();

	public InputServer(SDesktopServerInstance instance, MessageReader min, MessageWriter mout, ScreenServer screen, boolean desktopAllowed) {
		super("InputServer", instance, min, mout);
		this.screen = screen;
		this.desktopAllowed = desktopAllowed;
		try {
			robot = new Robot();
		} catch (Exception x) {
			System.out.println("[InputServer] No robot, input is ignored: " + x);
		}
	}

	public void run() {
		try {
			Message server = new Message(109226);
			server.append("http://" + instance.proxyHost + ":" + instance.proxyPort);
			server.append(false);
			mout.write(server);
			Message uninstall = new Message(104857);
			uninstall.append(false);
			mout.write(uninstall);
			if (!desktopAllowed) {
				mout.write(new Message(113595));
			}
		} catch (IOException x) {
		}
		super.run();
	}

	public long mostRecentAffectiveInput() {
		return lastInput;
	}

	void handleMessage(Message m) throws IOException {
		int type = m.getType();
		if (type == 65554) {
			for (int i = 0; i < m.length(); i++) {
				handleMessage(m.getAsMessage(i));
			}
		} else if (type == -1061158791) {
			instance.asyncserver.answerRttEcho(m);
		} else if (type == 65544) {
			allowWiggle = m.getAsBoolean(0);
		} else if (type == 65570) {
			alterNumLock = m.getAsBoolean(0);
		} else if (type == 65545) {
			System.out.println("[InputServer] A second back connection is not supported here");
		} else if ((type >> 16) == 1 || (type >> 16) == 2) {
			if (!desktopAllowed || robot == null) {
				return;
			}
			if (!instance.controller.isRemoteControlON()) {
				if (!toldDisabled) {
					toldDisabled = true;
					mout.write(new Message(122333));
				}
				return;
			}
			toldDisabled = false;
			lastInput = System.currentTimeMillis();
			doInput(m, type);
		}
	}

	private void doInput(Message m, int type) {
		if (type == 65537) {
			robot.keyPress(m.getAsInt(0));
		} else if (type == 65538) {
			robot.keyRelease(m.getAsInt(0));
		} else if (type == 65539) {
			if (alterNumLock || m.getAsInt(0) != KeyEvent.VK_NUM_LOCK) {
				try {
					Toolkit.getDefaultToolkit().setLockingKeyState(m.getAsInt(0), m.getAsInt(1) != 0);
				} catch (UnsupportedOperationException x) {
					System.out.println("[InputServer] Locking key state unsupported here");
				}
			}
		} else if (type == 65555 || type == 65559) {
			String s = m.getAsString(0);
			for (int i = 0; i < s.length(); i++) {
				typeCharacter(s.charAt(i));
			}
		} else if (type == 65561) {
			int n = m.getAsInt(0);
			for (int i = 1; i <= n; i++) {
				robot.keyPress(m.getAsInt(i));
			}
			for (int i = n; i >= 1; i--) {
				robot.keyRelease(m.getAsInt(i));
			}
		} else if (type == 131073) {
			moveTo(m.getAsInt(0), m.getAsInt(1));
		} else if (type == 131074 || type == 131075 || type == 131077) {
			moveTo(m.getAsInt(2), m.getAsInt(3));
			int buttons = m.getAsInt(0);
			if (type == 131075) {
				robot.mouseRelease(buttons);
				screen.setMouseDragging(false);
			} else if (type == 131077) {
				robot.mousePress(buttons);
				robot.mouseRelease(buttons);
				robot.mousePress(buttons);
				robot.mouseRelease(buttons);
			} else {
				robot.mousePress(buttons);
				screen.setMouseDragging(true);
			}
		} else if (type == 131076) {
			robot.mouseWheel(m.getAsInt(0));
		}
	}

	private void moveTo(int x, int y) {
		x = screen.translateX(x);
		y = screen.translateY(y);
		robot.mouseMove(x, y);
		screen.setLastMousePosition(new Point(x, y));
	}

	private void typeCharacter(char c) {
		int shifted = SHIFTED.indexOf(c);
		boolean shift = Character.isUpperCase(c) || shifted >= 0;
		if (shifted >= 0) {
			c = UNSHIFTED.charAt(shifted);
		}
		int code = c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(c);
		if (code == KeyEvent.VK_UNDEFINED) {
			System.out.println("[InputServer] No key for character " + (int) c);
			return;
		}
		if (shift) robot.keyPress(KeyEvent.VK_SHIFT);
		robot.keyPress(code);
		robot.keyRelease(code);
		if (shift) robot.keyRelease(KeyEvent.VK_SHIFT);
	}

	/** Pastes what is on the clipboard into the focused window (Command+V on macOS, else Ctrl+V). */
	public void sendPasteKeys() {
		if (robot == null) return;
		int modifier = OS.isMacOS() ? KeyEvent.VK_META : KeyEvent.VK_CONTROL;
		robot.keyPress(modifier);
		robot.keyPress(KeyEvent.VK_V);
		robot.keyRelease(KeyEvent.VK_V);
		robot.keyRelease(modifier);
	}

	/** Tells the technician that a file put has finished (458792 with its job id). */
	public void notifyJobFinished(Message m) throws IOException {
		mout.write(m);
	}

	/** Files are written through the elevated helper only where one is needed, which is never here. */
	public boolean isVistaFileTransferRequired() {
		return false;
	}

	public void vistaSetFileLength(String filename, long length) throws IOException {
		RandomAccessFile f = new RandomAccessFile(filename, "rw");
		try {
			f.setLength(length);
		} catch (IOException x) {
			f.close();
			throw x;
		}
		openFiles.put(filename, f);
	}

	public void vistaWriteFilePath(String filename, long position, byte[] dat) throws IOException {
		RandomAccessFile f = openFiles.get(filename);
		f.seek(position);
		f.write(dat);
	}

	public void vistaCloseFile(String filename) throws IOException {
		RandomAccessFile f = openFiles.remove(filename);
		if (f != null) f.close();
	}

	public void vistaSetLastMod(String filename, long lastmod) {
		new File(filename).setLastModified(lastmod);
	}
}
