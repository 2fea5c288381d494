package com.syrorio.sdesktop.server.controller;

import static org.junit.Assert.assertEquals;

import bcutil.BCUtil;
import bcutil.BCUtilInputStream;
import bcutil.BCUtilOutputStream;

import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.NodeLinkFactoryServer;
import com.syrorio.nodelink.loc.LocalEndpoint;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.sdesktop.util.FTPUtil;
import com.syrorio.sdesktop.util.FTPUtilServer;
import com.syrorio.shelp.common.Language;
import com.syrorio.utils.CompressionUtil;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.multiplex.MultiplexerInputStream;
import com.syrorio.utils.multiplex.MultiplexerOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import utils.message.Message;
import utils.message.MessageReader;
import utils.message.MessageUtils;
import utils.message.MessageWriter;

/**
 * A technician's session with the shared side over a loopback NodeLink pair: the technician end
 * writes and reads each channel as its controllers do. It needs a display (Robot, clipboard,
 * screen), so it runs in a JVM of its own under Debian's xvfb-run.
 */
public class SessionHostTest {

	private static void runUnderXvfb(String part) throws Exception {
		Process p = new ProcessBuilder("xvfb-run", "-a", "-s", "-screen 0 640x480x24", System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Check.class.getName(), part).inheritIO().start();
		assertEquals(0, p.waitFor(100, TimeUnit.SECONDS) ? p.exitValue() : -1);
	}

	/** Input, screen, chat and clipboard. */
	@Test(timeout = 120000)
	public void servesTheDesktop() throws Exception {
		runUnderXvfb("desktop");
	}

	/** File transfer both ways, async commands and the terminal. */
	@Test(timeout = 120000)
	public void copiesFilesAndRunsCommands() throws Exception {
		runUnderXvfb("files");
	}

	public static class Check {
		static MessageReader[] r = new MessageReader[14];
		static MessageWriter[] w = new MessageWriter[14];

		static void check(boolean ok, String what) {
			System.out.println("[SessionHostTest] " + what + ": " + (ok ? "ok" : "FAILED"));
			if (!ok) System.exit(1);
		}

		static Message readType(MessageReader in, int type) throws Exception {
			Message m;
			while ((m = in.read()).getType() != type) {
			}
			return m;
		}

		public static void main(String[] args) {
			try {
				run(args);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			System.exit(1);
		}

		static void run(String[] args) throws Exception {
			final JTextField field = new JTextField();
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					JFrame f = new JFrame();
					f.setUndecorated(true);
					f.add(field);
					f.setBounds(100, 100, 300, 40);
					f.setVisible(true);
				}
			});

			Node server = new Node();
			server.acceptIncomingOn(new LocalEndpoint("SESSION-HOST-TEST"));
			final BlockingQueue<NodeLink> accepted = new ArrayBlockingQueue<NodeLink>(1);
			new NodeLinkFactoryServer(server, new NodeLinkFactoryHandler() {
				public void nodeLinkConnected(NodeLink link) {
					accepted.add(link);
				}
			});
			Node me = new Node();
			Node them = new Node();
			me.setRemoteNodeAddress(them, new LocalEndpoint("SESSION-HOST-TEST"));
			NodeLink tech = new NodeLink(me, them, 30000, NodeLink.DEFAULT_RECONNECT_TIMEOUT);
			final NodeLink shared = accepted.poll(30, TimeUnit.SECONDS);

			final BlockingQueue<String> chatWindow = new ArrayBlockingQueue<String>(10);
			final SDesktopServerController ctrl = new SDesktopServerController(Language.DEFLANG);
			// as backwardsConnection sets them from the customer's ConnectionSettings
			ctrl.RDP = ctrl.FTP = ctrl.CHAT = true;
			ctrl.gui = (ServerUserInterface) Proxy.newProxyInstance(ServerUserInterface.class.getClassLoader(),
					new Class[] { ServerUserInterface.class }, new InvocationHandler() {
						public Object invoke(Object proxy, Method method, Object[] a) {
							if (method.getName().equals("receiveMessage")) chatWindow.add((String) a[0]);
							return null;
						}
					});

			// the two ends agree BCUtil session keys, as each does with the relay
			final BCUtil customerKeys = new BCUtil();
			BCUtil technicianKeys = new BCUtil();
			technicianKeys.setServerRsaKeyPair(BCUtil.generateRsaKeyPair(), null);
			Thread handshake = new Thread() {
				public void run() {
					try {
						customerKeys.handshake(shared.getInputStream(), shared.getOutputStream(), true, null);
					} catch (IOException x) {
						x.printStackTrace();
					}
				}
			};
			handshake.start();
			technicianKeys.handshake(tech.getInputStream(), tech.getOutputStream(), false, null);
			handshake.join();
			ctrl.new SocketSetup(null, null, shared, 0, "127.0.0.1", 80, null, customerKeys, null).start();

			// the technician's half of the set-up, as Controller.connectToProxy and newConnection do it
			InputStream in = new BCUtilInputStream(tech.getInputStream(), technicianKeys);
			OutputStream out = new BCUtilOutputStream(tech.getOutputStream(), technicianKeys);
			out.write(8);
			out.flush();
			in.read();
			MessageUtils.readMessage(in);
			StreamUtils.writeInt(out, 1195447384);
			Message bits = new Message(1195447384);
			bits.append(0);
			bits.append(-1L);
			Message tools = new Message(1195447385);
			tools.append(msg(1, 0x00F00002, true));
			bits.append(tools);
			bits.append(false);
			bits.append(false);
			MessageUtils.writeMessage(out, bits);
			StreamUtils.writeInt(out, 1195447383);
			out.flush();
			MultiplexerInputStream tin = new MultiplexerInputStream(in, "tech");
			MultiplexerOutputStream tout = new MultiplexerOutputStream(out);
			InputStream fin = tin.getInputStream((short) 0, "Socket Setup");
			OutputStream fout = tout.getOutputStream((short) 0);
			check(StreamUtils.readInt(fin) == -4517462, "the session is accepted without a machine password");
			StreamUtils.writeInt(fout, 12);
			fout.flush();
			check(StreamUtils.readInt(fin) == -286348613 && StreamUtils.readInt(fin) == -17895697, "the channels are granted");
			StreamUtils.writeBytes(fout, "tech".getBytes("UTF8"));
			fout.flush();
			check(StreamUtils.readInt(fin) == 287484603, "the technician's name is taken");
			StreamUtils.writeBytes(fout, "".getBytes("UTF8"));
			fout.flush();
			check(StreamUtils.readInt(fin) == -1412623820 && StreamUtils.readInt(fin) == 516824782, "no password is needed and the licence is fine");
			StreamUtils.readInt(fin);
			StreamUtils.readInt(fin);
			StreamUtils.readInt(fin);
			for (int i = 0; i < 14; i++) {
				r[i] = new MessageReader(tin.getInputStream((short) i, "tech " + i));
				w[i] = new MessageWriter(tout.getOutputStream((short) i));
			}
			if (args[0].equals("desktop")) checkDesktop(field, chatWindow);
			else checkFilesAndTerminal();
			System.exit(0);
		}

		static Message batch(Message... input) {
			Message m = new Message(65554);
			for (int i = 0; i < input.length; i++) m.append(input[i]);
			return m;
		}

		static Message msg(int type, Object... values) {
			Message m = new Message(type);
			for (int i = 0; i < values.length; i++) {
				if (values[i] instanceof Integer) m.append((Integer) values[i]);
				else if (values[i] instanceof Boolean) m.append((Boolean) values[i]);
				else if (values[i] instanceof byte[]) m.append((byte[]) values[i]);
				else m.append((String) values[i]);
			}
			return m;
		}

		static void checkDesktop(JTextField field, BlockingQueue<String> chatWindow) throws Exception {
			// a click on the field, then typed text
			w[0].write(batch(msg(131074, 16, 1, 250, 120), msg(131075, 16, 1, 250, 120)));
			Thread.sleep(500);
			w[0].write(batch(msg(65559, "Hi there")));
			for (int i = 0; i < 50 && !field.getText().equals("Hi there"); i++) Thread.sleep(100);
			check(field.getText().equals("Hi there"), "typed text reaches the shared screen (" + field.getText() + ")");

			// continuous screen updates of the whole screen
			w[1].write(msg(196609, (0 << 16) | 0, (640 << 16) | 480, 1828978771));
			w[1].write(msg(196624, true));
			check(readType(r[1], 196617).length() > 0, "a screen update arrives");

			w[3].write(msg(327681, "hello"));
			Message line = readType(r[3], 327681);
			check(line.getAsString(0).equals("hello") && line.getAsString(1).equals("tech"), "a chat line comes back to the technicians");
			check("hello".equals(chatWindow.poll(5, TimeUnit.SECONDS)), "a chat line reaches the customer's window");

			// this JVM owns the clipboard from here on, so reading it needs no round trip through X
			ClipboardUtil.setClipboardAsText("before");
			w[2].write(msg(MSG.CLIP_PUTSTRING, CompressionUtil.compressString("from the technician", "UTF-8")));
			for (int i = 0; i < 50 && !"from the technician".equals(clipboardText()); i++) Thread.sleep(100);
			check("from the technician".equals(clipboardText()), "clipboard text is put on the shared side");
			ClipboardUtil.setClipboardAsText("from the customer");
			w[2].write(new Message(MSG.CLIP_GETSTRING));
			Message clip = readType(r[2], MSG.CLIP_PUTSTRING);
			check(CompressionUtil.decompressString((byte[]) clip.get(0), "UTF-8").equals("from the customer"), "clipboard text is fetched from the shared side");
		}

		static String clipboardText() {
			try {
				return ClipboardUtil.getClipboardAsText();
			} catch (Exception x) {
				return null;
			}
		}

		static void checkFilesAndTerminal() throws Exception {
			File local = Files.createTempDirectory("tech").toFile();
			File remote = Files.createTempDirectory("shared").toFile();
			File back = Files.createTempDirectory("back").toFile();
			byte[] data = new byte[300000];
			new Random(3).nextBytes(data);
			Files.write(new File(local, "a.bin").toPath(), data);

			w[5].write(new Message(458774));
			check(r[5].read().getType() == 458775, "the file transfer version is answered");
			FTPUtilServer crc = new FTPUtilServer(r[9], w[9], r[8], w[8]);
			FTPUtil.putFile(7, 200200, crc, w[7], local.getPath(), remote.getPath(), "a.bin", -1);
			w[7].write(msg(458792, 7));
			check(readType(r[0], 458792).getAsInt(0) == 7, "the put is reported finished");
			check(Arrays.equals(data, Files.readAllBytes(new File(remote, "a.bin").toPath())), "a file is copied to the shared side intact");

			w[6].write(msg(458769, back.getPath(), remote.getPath(), "a.bin"));
			FTPUtil.receiveFile(8, r[6]);
			check(Arrays.equals(data, Files.readAllBytes(new File(back, "a.bin").toPath())), "the file is copied back intact");

			Message command = new Message(524288);
			command.append("conversation");
			command.append(new Message(-1061158876));
			w[10].write(command);
			Message answer = readType(r[10], 524289);
			check(answer.getAsString(0).equals("conversation") && answer.getAsMessage(1).getType() == -286392320, "Ctrl-Alt-Del is answered unsupported");

			w[13].write(msg(655362, "echo hi-$((40+2))\n".getBytes()));
			StringBuilder out = new StringBuilder();
			while (out.indexOf("hi-42") < 0) {
				out.append(new String((byte[]) readType(r[13], 655363).get(0)));
			}
			check(true, "a terminal command's output is read");
		}
	}
}
