package com.syrorio.sdesktop.server.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bcutil.BCUtil;

import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.NodeLinkFactoryServer;
import com.syrorio.nodelink.loc.LocalEndpoint;
import com.syrorio.sdesktop.client.controller.ClipboardController;
import com.syrorio.sdesktop.client.controller.CommandResponseListener;
import com.syrorio.sdesktop.client.controller.Controller;
import com.syrorio.sdesktop.client.controller.PortRedirectController;
import com.syrorio.sdesktop.client.gui.SessionWindow;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.server.gui.ServerGUI;
import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.sdesktop.util.PortRedirector;
import com.syrorio.shelp.common.ConnectedTarget;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.video.VideoUtils;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.ProxyServerStartupTest;
import com.syrorio.shelp.proxy.TransientTechUser;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClientAdapter;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.video.TechVideoRepository;
import com.syrorio.shelp.tech.video.VideoPlayer;
import com.syrorio.shelp.tech.video.VideoRecorder;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import utils.dataservice.gziplist.ChunkHeader;
import utils.dataservice.local.datalist.split.SplitByteArrayList;
import utils.message.Message;
import utils.message.MessageReader;
import utils.message.MessageWriter;
import utils.message.MessageUtils;

/**
 * A technician's Controller in the program's session window and the shared side's SocketSetup,
 * with the customer's window, over a loopback NodeLink pair (no relay). It needs a display (Robot,
 * clipboard, screen), so it runs in a JVM of its own under Debian's xvfb-run; the session window
 * stands on the right half of the screen, beside what it shows of the left half.
 */
public class SessionHostTest {

	private static void runUnderXvfb(String root, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("xvfb-run", "-a", "-s", "-screen 0 1280x480x24", System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "-Djwrapper.root=" + root, Check.class.getName()));
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).inheritIO().start();
		assertEquals(0, p.waitFor(100, TimeUnit.SECONDS) ? p.exitValue() : -1);
	}

	private static void runUnderXvfb(String part) throws Exception {
		runUnderXvfb(Files.createTempDirectory("session").toString(), part);
	}

	/** Screen and input through the session window, the customer's window, chat and clipboard. */
	@Test(timeout = 120000)
	public void servesTheDesktop() throws Exception {
		runUnderXvfb("desktop");
	}

	/** File transfer both ways, async commands and the terminal. */
	@Test(timeout = 120000)
	public void copiesFilesAndRunsCommands() throws Exception {
		runUnderXvfb("files");
	}

	/** Clipboard files the shared side sends are saved in the folder the technician asked for, and in no other. */
	@Test(timeout = 30000)
	public void savesClipboardFilesOnlyInTheFolderAskedFor() throws Exception {
		File asked = Files.createTempDirectory("asked").toFile();
		File other = Files.createTempDirectory("other").toFile();
		Controller tech = new Controller(false);
		tech.saveRemoteClipboard(asked);
		for (File folder : new File[] { asked, other }) {
			ByteArrayOutputStream packets = new ByteArrayOutputStream();
			Message start = new Message(MSG.CLIP_PACKETS_START);
			start.append(folder.getAbsolutePath());
			Message head = new Message(262147);
			head.append("a.txt");
			head.append(2L);
			Message data = new Message(262148);
			data.append("hi".getBytes(), 0, 2);
			for (Message m : new Message[] { start, head, data, new Message(262149) }) MessageUtils.writeMessage(packets, m);
			MessageReader in = new MessageReader(new ByteArrayInputStream(packets.toByteArray()));
			try {
				new ClipboardController(tech, null, in, null).handleMessage(in.read());
			} catch (IOException refused) {
			}
		}
		assertTrue("the clipboard file is saved in the folder asked for", new File(asked, "a.txt").isFile());
		assertFalse("nothing is saved in a folder not asked for", new File(other, "a.txt").exists());
	}

	/** The technician's SOCKS listener (port redirection) takes connections from this machine alone, not from its other addresses. */
	@Test(timeout = 30000)
	public void socksListensOnThisMachineOnly() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		PortRedirector redirector = new PortRedirector(new MessageReader(new PipedInputStream(new PipedOutputStream())),
				new MessageWriter(new ByteArrayOutputStream()));
		redirector.setSocks(true, port);
		try {
			Socket local = null;
			for (int i = 0; local == null && i < 100; i++) {
				try {
					local = new Socket(InetAddress.getLoopbackAddress(), port);
				} catch (ConnectException notYet) {
					Thread.sleep(100);
				}
			}
			assertTrue("SOCKS takes connections on 127.0.0.1", local != null);
			local.close();
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					if (address.isLoopbackAddress() || !(address instanceof Inet4Address)) continue;
					try (Socket other = new Socket(address, port)) {
						fail("SOCKS takes connections on " + address);
					} catch (ConnectException refused) {
					}
				}
			}
		} finally {
			redirector.setSocks(false, port);
		}
	}

	/** A remote redirection asks the remote side to listen (589827) and opens no port here. */
	@Test(timeout = 10000)
	public void remoteRedirectionListensOnTheRemoteSide() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		PipedOutputStream toRemote = new PipedOutputStream();
		MessageReader remote = new MessageReader(new PipedInputStream(toRemote, 65536));
		new PortRedirectController(null, null, new MessageReader(new PipedInputStream(new PipedOutputStream())), new MessageWriter(toRemote))
				.addRemoteRedirection(port, "127.0.0.1", 22, 5L);
		Message asked = remote.read();
		assertEquals(589827, asked.getType());
		assertEquals(port, asked.getAsInt(0));
		try (ServerSocket stillFree = new ServerSocket(port)) {
		}
	}

	/**
	 * A forced recording in the session window: the screen updates are recorded; closing the session finishes the
	 * recording in the technician's repository, where VideoPlayer plays its frames back, and uploads it to the
	 * server (started here), which converts it and serves it on its /session/ page.
	 */
	@Test(timeout = 180000)
	public void recordsUploadsAndServesTheSession() throws Exception {
		int port = ProxyServerStartupTest.startServer();
		File root = Files.createTempDirectory("recording").toFile();
		AccessSession session = new AccessSession(new Machine((String) null), "recorded-session");
		runUnderXvfb(root.getPath(), "recording", "" + port, "" + session.getStartTime());

		File recording = VideoUtils.getVideoFileName(new File(root, "shared/videos/access"), session, ".svf");
		assertTrue("the recording is finished in the repository", recording.exists() && !TechVideoRepository.getLockFileFor(recording).exists());
		VideoPlayer player = new VideoPlayer(recording, false);
		player.loadVideo();
		JComponent screen = (JComponent) player.getRootComponent().getComponent(0);
		screen.setSize(1280, 480);
		player.playFromIndex(0);
		BufferedImage shown = new BufferedImage(1280, 480, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 100 && !playedBack(shown); i++, Thread.sleep(200)) screen.paint(shown.getGraphics());
		assertTrue("VideoPlayer shows the recorded field on the black screen", playedBack(shown));
		// closing the player while it plays (the window's close) ends its thread before the recording is closed
		List<Throwable> failures = new CopyOnWriteArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> failures.add(failure));
		player.playFromIndex(0);
		player.cleanup();
		Thread.sleep(500);
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertTrue("the player's thread fails after its close: " + failures, failures.isEmpty());

		File converted = VideoUtils.getServerVideoFile(session.getStartTime(), session.getSessionID(), ".html");
		for (int i = 0; i < 100 && !(converted.exists() && new File(VideoUtils.VIDEOS_FOLDER, "encodingqueue").length() == 0); i++) Thread.sleep(200);
		TechClient tech = new TechClient("en", null, "127.0.0.1", port, OemBranding.OEM_ADMIN_USERNAME, "password", null, -1, false, new TechClientAdapter());
		TechClient.VideoDetails details = tech.getVideoDetailsForSession(session);
		assertTrue("the recording is uploaded whole and converted", details.existsOnServer && details.lengthInBytes == recording.length() && details.htmlExistsOnServer);
		// every frame of the recording (end of a screen batch, cursor move) is in the page
		SplitByteArrayList messages = new SplitByteArrayList(recording, new ChunkHeader(), VideoRecorder.MAX_VIDEO_SIZE);
		int frames = 0;
		for (long i = 0; i < messages.size(); i++) {
			int type = MessageUtils.bytesToMessage(messages.getBytes(i)).getType();
			if (type == VideoRecorder.MESSAGE_TYPE_ENDBATCH || type == VideoRecorder.MESSAGE_TYPE_CURSORPOS) frames++;
		}
		String page;
		try (InputStream in = new URL("http://127.0.0.1:" + port + "/session/" + details.videoID).openStream()) {
			page = new String(in.readAllBytes(), "UTF-8");
		}
		assertTrue("the server serves the converted recording", page.contains("<canvas") && page.contains("data:image/png;base64,")
				&& page.contains("frames[" + (frames - 1) + "]") && !page.contains("frames[" + frames + "]"));
	}

	/** Whether the image shows the white field, and the black screen below it (cached chunks too) near black. */
	private static boolean playedBack(BufferedImage shown) {
		boolean black = true;
		for (int x = 0; x < 600; x++)
			for (int y = 200; y < 470; y++) black &= (shown.getRGB(x, y) & 0xe0e0e0) == 0;
		return black && (shown.getRGB(300, 120) & 0xffffff) == 0xffffff;
	}

	public static class Check {
		/** What the shared side's window and the technician's session window were told, as {method name, arguments}. */
		static final List<Object[]> calls = new ArrayList<Object[]>();
		static Controller tech;
		static SessionWindow window;
		static JPanel customerWindow = new JPanel(new BorderLayout());

		static void check(boolean ok, String what) {
			System.out.println("[SessionHostTest] " + what + ": " + (ok ? "ok" : "FAILED"));
			if (!ok) System.exit(1);
		}

		/** Waits up to 20 s for a call to the named method, and returns its arguments. */
		static Object[] waitFor(String method, int skip) throws InterruptedException {
			for (int t = 0; t < 200; t++) {
				synchronized (calls) {
					int left = skip;
					for (Object[] call : calls) {
						if (call[0].equals(method) && left-- <= 0) return (Object[]) call[1];
					}
				}
				Thread.sleep(100);
			}
			return null;
		}

		static void record(String method, Object... a) {
			synchronized (calls) {
				calls.add(new Object[] { method, a });
			}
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
			String part = args[0];
			// the shipped English texts (the tests run in 001_com/target/server-home)
			Language.loadTranslationsFrom(new File("../../server/lib"), "en");
			// the session window first, so that nothing covers the field afterwards
			tech = new Controller(false);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					window = new SessionWindow(tech, "tech", false, false) {
						public void setConnected(boolean connected, String host) {
							record("setConnected", connected, host);
							super.setConnected(connected, host);
						}

						public void addMessage(String user, String host, String message) {
							record("addMessage", user, host, message);
							super.addMessage(user, host, message);
						}

						public void setTopLeftGreyOverlay(String message, long wait) {
							record("setTopLeftGreyOverlay", message, wait);
							super.setTopLeftGreyOverlay(message, wait);
						}

						public void updateFTPJobFinished(int jobID) {
							record("updateFTPJobFinished", jobID);
							super.updateFTPJobFinished(jobID);
						}

						public void receivedTerminalOutput(byte[] terminalData) {
							record("receivedTerminalOutput", terminalData);
							super.receivedTerminalOutput(terminalData);
						}
					};
				}
			});
			// moved to the right half once the display has placed it (a move before that may be undone)
			for (int still = 0; still < 5; still++, Thread.sleep(100)) {
				if (window.getParentFrame().getX() != 640) {
					still = 0;
					window.getParentFrame().setBounds(640, 0, 640, 480);
				}
			}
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
			// asked until answered: the factory server's accepters may not be listening yet
			NodeLink techLink = new NodeLink(me, them, 30000, NodeLink.DEFAULT_RECONNECT_TIMEOUT, false, false, true);
			final NodeLink shared = accepted.poll(30, TimeUnit.SECONDS);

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
			technicianKeys.handshake(techLink.getInputStream(), techLink.getOutputStream(), false, null);
			handshake.join();

			SDesktopServerController ctrl = new SDesktopServerController(Language.DEFLANG);
			ServerGUI customer = new ServerGUI(Language.DEFLANG, new JInternalFrame(), customerWindow, false, false) {
				public void receiveMessage(String message, String user, String host) {
					record("receiveMessage", message, user, host);
					super.receiveMessage(message, user, host);
				}
			};
			customer.init(ctrl, "Customer");
			ctrl.setGUI(customer);
			// as backwardsConnection sets them from the customer's ConnectionSettings
			ctrl.RDP = ctrl.FTP = ctrl.CHAT = true;
			ctrl.new SocketSetup(null, null, shared, 0, "127.0.0.1", 80, null, customerKeys, null).start();

			tech.setGUI(window);
			tech.connectToProxy(null, null, "127.0.0.1", -1, techLink, techLink.getInputStream(), techLink.getOutputStream(), "tech",
					null, null, technicianKeys, 0, new TransientTechUser());
			check(waitFor("setConnected", 0) != null, "the technician is connected");

			if (part.equals("desktop")) checkDesktop(field);
			else if (part.equals("recording")) checkRecording(field, Integer.parseInt(args[1]), Long.parseLong(args[2]));
			else checkFilesAndTerminal();
			System.exit(0);
		}

		/** What the session window shows of the shared screen's top left (400x140), as the display has it. */
		static BufferedImage shown() throws Exception {
			return new Robot().createScreenCapture(new Rectangle(window.getScreenComponent().getLocationOnScreen(), new java.awt.Dimension(400, 140)));
		}

		/** Waits up to 20 s for the window to show the white field, with dark text on it (more than a caret) or not. */
		static boolean fieldShown(boolean withText) throws Exception {
			for (int i = 0; i < 100; i++, Thread.sleep(200)) {
				BufferedImage image = shown();
				int darkColumns = 0;
				for (int x = 100; x < 200; x++) {
					boolean dark = false;
					for (int y = 105; y < 135; y++) {
						dark |= (image.getRGB(x, y) & 0xffffff) < 0x808080;
					}
					if (dark) darkColumns++;
				}
				if ((image.getRGB(300, 120) & 0xffffff) == 0xffffff && darkColumns > 8 == withText) return true;
			}
			return false;
		}

		/** A click on the field and typed keys, on the session window's screen. */
		static void type(JTextField field, String text) throws Exception {
			JComponent screen = window.getScreenComponent();
			long now = System.currentTimeMillis();
			screen.dispatchEvent(new MouseEvent(screen, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_MASK, 250, 120, 1, false, MouseEvent.BUTTON1));
			screen.dispatchEvent(new MouseEvent(screen, MouseEvent.MOUSE_RELEASED, now, InputEvent.BUTTON1_MASK, 250, 120, 1, false, MouseEvent.BUTTON1));
			Thread.sleep(800);
			for (char c : text.toCharArray()) {
				int code = KeyEvent.getExtendedKeyCodeForChar(c);
				screen.dispatchEvent(new KeyEvent(screen, KeyEvent.KEY_PRESSED, now, 0, code, c));
				screen.dispatchEvent(new KeyEvent(screen, KeyEvent.KEY_RELEASED, now, 0, code, c));
			}
			for (int i = 0; i < 50 && !field.getText().equals(text); i++) Thread.sleep(100);
			check(field.getText().equals(text), "a click and keys on the session window type into the shared screen (" + field.getText() + ")");
			check(fieldShown(true), "the session window shows the typed text on the white field");
		}

		static void checkDesktop(JTextField field) throws Exception {
			check(fieldShown(false), "the session window shows the shared screen (the empty field)");
			check(((JLabel) ((BorderLayout) customerWindow.getLayout()).getLayoutComponent(BorderLayout.NORTH)).getText().contains("tech"),
					"the customer's window shows the technician connected");
			type(field, "hi there");

			tech.sendMessage("hello");
			Object[] line = waitFor("addMessage", 0);
			check(line != null && line[0].equals("tech") && line[2].equals("hello"), "a chat line comes back to the technician");
			check("hello".equals(waitFor("receiveMessage", 0)[0]), "a chat line reaches the customer's window");

			ClipboardUtil.setClipboardAsText("from the customer");
			tech.fetchClipboard(true);
			Object[] notice;
			for (int i = 0; (notice = waitFor("setTopLeftGreyOverlay", i)) != null && !notice[0].equals(Language.DEFLANG.getString("CLIPBOARD_RECEIVED")); i++) {
			}
			check(notice != null && "from the customer".equals(ClipboardUtil.getClipboardAsText()),
					"clipboard text is fetched from the shared side");
		}

		/** The technician's group forces recording; the session's close (from its menu) uploads the recording and exits. */
		static void checkRecording(JTextField field, int port, long start) throws Exception {
			check(fieldShown(false), "the session window shows the shared screen (the empty field)");
			AccessSession session = new AccessSession(new Machine((String) null), "recorded-session");
			session.setStartTime(start);
			ConnectedTarget.TARGET = session; // as TechClient.connect sets it
			TechClient client = new TechClient("en", null, "127.0.0.1", port, OemBranding.OEM_ADMIN_USERNAME, "password", null, -1, false, new TechClientAdapter());
			client.getPermissions().setMustAlwaysRecord(true);
			window.setTechClient(client); // as the session UI does once connected
			check(!VideoRecorder.getInstance().isPaused(), "the forced recording runs");
			type(field, "recorded");
			Thread.sleep(2000);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					for (java.awt.Component item : window.getParentFrame().getJMenuBar().getMenu(0).getMenuComponents())
						if (Language.get("CLOSE_SESSION").equals(((JMenuItem) item).getText())) ((JMenuItem) item).doClick();
				}
			});
			Thread.sleep(60000);
			check(false, "the session's close exits");
		}

		static void checkFilesAndTerminal() throws Exception {
			File local = Files.createTempDirectory("tech").toFile();
			File remote = Files.createTempDirectory("shared").toFile();
			File back = Files.createTempDirectory("back").toFile();
			byte[] data = new byte[300000];
			new Random(3).nextBytes(data);
			Files.write(new File(local, "a.bin").toPath(), data);

			Thread.sleep(1000); // the file transfer controller starts its workers
			tech.addPutRequest(7, local.getPath(), remote.getPath(), "a.bin");
			check(waitFor("updateFTPJobFinished", 0) != null, "the put is reported finished");
			check(Arrays.equals(data, Files.readAllBytes(new File(remote, "a.bin").toPath())), "a file is copied to the shared side intact");
			tech.addGetRequest(8, back.getPath(), remote.getPath(), "a.bin");
			check(waitFor("updateFTPJobFinished", 1) != null, "the get is reported finished");
			check(Arrays.equals(data, Files.readAllBytes(new File(back, "a.bin").toPath())), "the file is copied back intact");

			final BlockingQueue<Message> answers = new ArrayBlockingQueue<Message>(1);
			tech.doAsyncRemoteCommand(new CommandResponseListener() {
				public void response(Message m) {
					answers.add(m);
				}
			}, new Message(-1061158876));
			check(answers.poll(20, TimeUnit.SECONDS).getType() == -286392320, "Ctrl-Alt-Del is answered unsupported");

			byte[] command = "echo hi-$((40+2))\n".getBytes();
			tech.sendTerminalControl(command, 0, command.length);
			StringBuilder out = new StringBuilder();
			for (int i = 0; out.indexOf("hi-42") < 0; i++) {
				Object[] output = waitFor("receivedTerminalOutput", i);
				check(output != null, "terminal output arrives");
				out.append(new String((byte[]) output[0]));
			}
			check(true, "a terminal command's output is read");
		}
	}
}
