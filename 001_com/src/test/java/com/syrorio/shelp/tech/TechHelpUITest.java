package com.syrorio.shelp.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.Test;

import utils.dataservice.gziplist.ChunkHeader;
import utils.dataservice.local.datalist.split.SplitByteArrayList;
import utils.message.Message;
import utils.message.MessageUtils;

import com.syrorio.sgateway.ServiceConfigureListener;
import com.syrorio.shelp.common.ConnectedTarget;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.ProxyServerStartupTest;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClientAdapter;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanel;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.contents.grid.MachineButtonsPanel;
import com.syrorio.shelp.tech.access.details.MachineConfigurePanel;
import com.syrorio.shelp.tech.access.details.SystemPanel;
import com.syrorio.shelp.tech.video.AbstractMessageProcessor;
import com.syrorio.shelp.tech.video.TechVideoRepository;
import com.syrorio.shelp.tech.video.VideoRecorder;

public class TechHelpUITest {

	private static int port;

	/** The relay server of ProxyServerStartupTest, started once for this class's JVM. */
	private static synchronized int server() throws Exception {
		if (port == 0) port = ProxyServerStartupTest.startServer();
		return port;
	}

	/**
	 * The relay server of ProxyServerStartupTest runs in this JVM; the technician program runs against it in a JVM of
	 * its own under Debian's xvfb-run, with the server as its update URL: a wrong password brings the login back with
	 * the error, the right one opens the Access panel once the machine list is fetched; View > Session recordings
	 * lists a recording of the technician's repository and opens it in a player window.
	 */
	@Test(timeout = 240000)
	public void technicianLogsInThroughTheStartAndSeesTheAccessPanel() throws Exception {
		int port = server();
		Process p = new ProcessBuilder("xvfb-run", "-a", System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Djwrapper.root=tech-jwrapper", "-Djwlp.update_url=http://127.0.0.1:" + port, Check.class.getName()).inheritIO().start();
		assertEquals(0, p.waitFor(200, TimeUnit.SECONDS) ? p.exitValue() : -1);
	}

	/**
	 * In a machine's grid card, the restart button shown for a machine whose service needs a restart sets it
	 * auto-updating, as the Advanced panel's Restart does, so the server restarts its service.
	 */
	@Test(timeout = 60000)
	public void gridRestartButtonRestartsTheMachine() throws Exception {
		TechClient tech = new TechClient("en", null, "127.0.0.1", server(), OemBranding.OEM_ADMIN_USERNAME, "password", null, -1, false, new TechClientAdapter());
		List<String> calls = new ArrayList<String>();
		AccessPanelListener listener = (AccessPanelListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AccessPanelListener.class },
				(proxy, method, args) -> {
					if (method.getName().equals("getTechClient")) return tech;
					calls.add(method.getName() + (args == null ? "" : " " + Arrays.deepToString(args)));
					return null;
				});
		Machine machine = new Machine("Office/pc1");
		machine.setAvailable(true);
		machine.setAccessServiceVersion("4.2");
		assertTrue(machine.needsRestarting());
		MachineButtonsPanel buttons = new MachineButtonsPanel(listener);
		buttons.initFor(machine);
		JPanel row = buttons.getRootComponent();
		JLabel restart = (JLabel) row.getComponent(1);
		SwingUtilities.invokeAndWait(() -> restart.dispatchEvent(new MouseEvent(restart, MouseEvent.MOUSE_PRESSED,
				System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
		assertEquals(List.of("setAutoUpdating [[" + machine + "], true]"), calls);
	}

	/** The details' system panel shows a machine whose info is not known yet (null), its uptime row hidden. */
	@Test
	public void systemPanelShowsAMachineWithoutInfo() throws Exception {
		SystemPanel panel = new SystemPanel(null);
		Machine machine = new Machine("Office/pc1");
		machine.setAvailable(true);
		SwingUtilities.invokeAndWait(() -> panel.initSystemPanelWith(machine));
		panel.updatePingTimeLabel();
		assertFalse(find(panel, JLabel.class, l -> Language.get("LAST_RESTARTED").equals(l.getText())).isVisible());
	}

	/**
	 * Configuring a machine that can't be reached: the error is shown on the event thread, and once the user
	 * closes it the configuring is cancelled.
	 */
	@Test(timeout = 60000)
	public void configureErrorIsShownOnTheEventThread() throws Exception {
		List<String> offEventThread = new CopyOnWriteArrayList<String>();
		RepaintManager checking = new RepaintManager() {
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
				if (!SwingUtilities.isEventDispatchThread()) offEventThread.add(Thread.currentThread().getName() + " " + c.getClass().getName());
				super.addDirtyRegion(c, x, y, w, h);
			}
		};
		CountDownLatch placed = new CountDownLatch(1), cancelled = new CountDownLatch(1);
		AccessPanelListener listener = (AccessPanelListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AccessPanelListener.class },
				(proxy, method, args) -> {
					placed.await(); // no technician client: the configure fails at once
					return null;
				});
		ServiceConfigureListener service = (ServiceConfigureListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ServiceConfigureListener.class }, (proxy, method, args) -> {
					if (method.getName().equals("cancelled")) cancelled.countDown();
					return null;
				});
		Machine machine = new Machine("Office/pc1");
		machine.setAccessServiceVersion("4.2");
		JInternalFrame window = new JInternalFrame(); // built before the check begins
		RepaintManager.setCurrentManager(checking);
		SwingUtilities.invokeAndWait(() -> window.getContentPane().add(new MachineConfigurePanel(machine, listener, service).getRootComponent()));
		placed.countDown();
		JButton ok;
		while ((ok = find(window, JButton.class, b -> "OK".equals(b.getText()))) == null) Thread.sleep(100);
		SwingUtilities.invokeLater(ok::doClick);
		assertTrue(cancelled.await(10, TimeUnit.SECONDS));
		assertEquals(List.of(), offEventThread);
	}

	private static <T extends Component> T find(Component c, Class<T> type, Predicate<T> test) {
		if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, test);
				if (found != null) return found;
			}
		return null;
	}

	/**
	 * A recording's player paused and played again while it processes a frame: play() waits for that frame
	 * instead of replaying the recording alongside it, and playback goes on to the end.
	 */
	@Test(timeout = 60000)
	public void playRightAfterPauseWaitsForTheFrameBeingProcessed() throws Exception {
		File file = File.createTempFile("player", ".svf");
		file.delete();
		SplitByteArrayList list = new SplitByteArrayList(file, new ChunkHeader(new byte[0]), 1024 * 1024);
		for (int i = 0; i < 5; i++)
			list.addBytes(i * 20, MessageUtils.messageToBytes(new Message(VideoRecorder.MESSAGE_TYPE_ENDBATCH)));
		list.writeHeader();
		list.close();
		boolean[] inFrame = new boolean[1], overlapped = new boolean[1];
		AbstractMessageProcessor player = new AbstractMessageProcessor(new SplitByteArrayList(file, new ChunkHeader(), 1024 * 1024)) {
			boolean pausedOnce;

			protected boolean isRealTime() { return true; }

			public void processEndFrame(boolean skip, long timeFromStart) {
				synchronized (inFrame) {
					if (inFrame[0]) overlapped[0] = true;
				}
				if (skip || pausedOnce) return;
				pausedOnce = true;
				synchronized (inFrame) {
					inFrame[0] = true;
				}
				// the user presses pause, then play, while this frame is processed
				Thread user = new Thread(() -> { pause(); play(); });
				user.start();
				while (user.getState() != Thread.State.BLOCKED && user.getState() != Thread.State.TERMINATED) Thread.onSpinWait();
				synchronized (inFrame) {
					inFrame[0] = false;
				}
			}

			public void processUpdatedScreen(java.awt.Rectangle rectChanged) {}
			public void processCursorImage(com.syrorio.utils.CursorInfo cursorInfo) {}
			public void processCursorLocation(boolean realTimeProcessing, int x, int y) {}
			public void processRequestRectangle(java.awt.Rectangle sizeChanged) {}
			public void processScreenSize(int width, int height) {}
		};
		player.start();
		player.join();
		assertFalse("play() replayed the recording while a frame was processed", overlapped[0]);
	}

	public static class Check {
		public static void main(String[] args) throws Exception {
			Thread program = new Thread(() -> {
				try {
					TechHelpUI.main(args);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			program.start();
			logIn("wrong");
			find(JLabel.class, l -> Language.get("QUEUE_PASSWORD_INCORRECT_TITLE").equals(l.getText()));
			logIn("password");
			program.join();
			if (AccessPanel.INSTANCE == null || AccessPanel.INSTANCE.getTechClient() == null || !AccessPanel.INSTANCE.getRootComponent().isShowing()) System.exit(1);

			// a short recording of a white screen in the repository
			ConnectedTarget.TARGET = AccessSession.createTestSession();
			VideoRecorder recorder = VideoRecorder.getInstance();
			recorder.setScreenSize(64, 64);
			recorder.setPaused(false);
			BufferedImage white = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			white.getGraphics().fillRect(0, 0, 64, 64);
			recorder.captureEntireScreen(white, 64, 64);
			Thread.sleep(1000);
			recorder.finish();
			File recording = TechVideoRepository.getVideoFileFor(ConnectedTarget.TARGET);
			JMenu view = find(JMenu.class, m -> Language.get("VIEW").equals(m.getText()));
			SwingUtilities.invokeLater(() -> view.getItem(0).doClick());
			JList<?> list = find(JList.class, l -> IntStream.range(0, l.getModel().getSize()).anyMatch(i -> recording.equals(l.getModel().getElementAt(i))));
			SwingUtilities.invokeAndWait(() -> list.setSelectedValue(recording, false));
			JButton ok = find(JButton.class, b -> "OK".equals(b.getText()));
			SwingUtilities.invokeLater(() -> ok.doClick());
			find(JFrame.class, f -> recording.getName().equals(f.getTitle()));
			System.exit(0);
		}

		private static void logIn(String password) throws Exception {
			JPasswordField field = find(JPasswordField.class, f -> true);
			SwingUtilities.invokeAndWait(() -> {
				field.setText(password);
				field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
			});
		}

		static <T extends Component> T find(Class<T> type, Predicate<T> test) throws Exception {
			while (true) {
				for (Window w : Window.getWindows()) {
					T found = TechHelpUITest.find(w, type, t -> t.isShowing() && test.test(t));
					if (found != null) return found;
				}
				Thread.sleep(200);
			}
		}
	}
}
