package com.syrorio.sdesktop.client.gui;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.vis.NLOptimisationFeed;
import com.syrorio.sdesktop.client.gui.tools.api.Tool;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.util.PortRedirector;
import com.syrorio.sdesktop.util.ui.ChatPanel;
import com.syrorio.shelp.common.ConnectedTarget;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClientAdapter;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.tech.video.TechVideoRepository;
import com.syrorio.shelp.tech.video.VideoRecorder;
import com.syrorio.shelp.util.ScreenDimension;
import com.syrorio.utils.CursorInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;

/**
 * The technician's session window: the remote screen as the ScreenController hands it over, the
 * mouse and keys sent to the remote side through the controller (unless the session is view-only),
 * the chat and terminal beside it, clipboard, files and remote commands in its menus, the session's
 * tools in its tool bar, and the connection state and errors in its status line and over the
 * screen. Headless (no frame) it keeps the same state and shows nothing. Closing it ends the
 * session: a recording is finished and uploaded.
 */
public class SessionWindow implements ClientUserInterface, NodeLinkStatusListener
{
	private final ClientController controller;
	private final JPanel root = new JPanel(new BorderLayout());
	private final ScreenView screen = new ScreenView();
	private final JLabel status = new JLabel(" ");
	private final JTextArea terminal = new JTextArea(10, 60);
	private final JPanel terminalPanel = new JPanel(new BorderLayout());
	private final ChatPanel chat;
	private final Tool[] tools;
	private final JComponent[] toolButtons;
	private TechClient client;
	private JFrame frame;
	private volatile Rectangle grabRectangle = new Rectangle();
	private volatile BufferedImage image;
	private volatile String centreMessage;
	private volatile long centreMessageUntil;
	private int fileJobs = 0;

	public SessionWindow(ClientController controller, final String techName, boolean viewOnly, boolean headless) {
		this.controller = controller;
		chat = new ChatPanel(null, techName, false) {
			protected boolean isTechnicianMessage(String user, String host) {
				return !"server".equals(host);
			}

			protected void sendMessage(String message) {
				SessionWindow.this.controller.sendMessage(message);
			}

			public void notifyKeyTyped() {
				SessionWindow.this.controller.notifyTechnicianTyping(techName);
			}
		};
		chat.getRootComponent().setPreferredSize(new Dimension(260, 200));
		tools = Tool.getAllTools(this, controller);
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolButtons = new JComponent[tools.length];
		for (int i = 0; i < tools.length; i++) {
			tools[i].loadFrom(TechProperties.INSTANCE.getMyProperties(), false);
			toolButtons[i] = tools[i].initToolButtonUI(null).getRootComponent();
			toolButtons[i].setEnabled(false);
			toolBar.add(toolButtons[i]);
		}
		final JTextField terminalInput = new JTextField();
		terminalInput.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				byte[] line = (terminalInput.getText() + "\n").getBytes();
				SessionWindow.this.controller.sendTerminalControl(line, 0, line.length);
				terminalInput.setText("");
			}
		});
		terminal.setEditable(false);
		terminalPanel.add(new JScrollPane(terminal), BorderLayout.CENTER);
		terminalPanel.add(terminalInput, BorderLayout.SOUTH);
		terminalPanel.setVisible(false);
		JPanel south = new JPanel(new BorderLayout());
		south.add(terminalPanel, BorderLayout.CENTER);
		south.add(status, BorderLayout.SOUTH);
		root.add(toolBar, BorderLayout.NORTH);
		root.add(new JScrollPane(screen), BorderLayout.CENTER);
		root.add(chat.getRootComponent(), BorderLayout.EAST);
		root.add(south, BorderLayout.SOUTH);
		controller.setControlEnabled(!viewOnly);
		if (!viewOnly) listenForInput();
		if (!headless) {
			frame = new SimpleHelpLiquidLnfFrame();
			frame.setTitle(Language.get("TECH_SESSION_TITLE"));
			frame.setJMenuBar(createMenus());
			frame.getContentPane().add(root);
			frame.setSize(1100, 750);
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					new Thread(SessionWindow.this::closeSession, "SessionWindowClose").start();
				}
			});
			frame.setVisible(true);
		}
	}

	/**
	 * The session's technician client, once connected: the tools, disabled until then, are enabled
	 * but for those the technician's permissions rule out (a forced recording starts, and can't be
	 * paused), and the recording is uploaded for it when the session closes.
	 */
	public void setTechClient(TechClient client) {
		this.client = client;
		for (int i = 0; i < tools.length; i++) {
			toolButtons[i].setEnabled(tools[i].isPermitted(client.getPermissions()));
		}
	}

	/**
	 * Ends the session: a recording is finished in the technician's repository and, if the
	 * technician may upload, sent to the server through a new client (the session's own closes
	 * with the session's link), which converts it for the web; then the program exits.
	 */
	public void closeSession() {
		try {
			VideoRecorder.getInstance().die();
		} catch (Exception x) {
			x.printStackTrace();
		}
		AbstractSession session = ConnectedTarget.TARGET;
		if (client != null && session != null && client.getPermissions().canUpload() && TechVideoRepository.getVideoFileFor(session).exists()) {
			try {
				new TechClient(client, true, new TechClientAdapter()).uploadVideo(session);
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
		System.exit(0);
	}

	/** The component the remote screen is drawn on, at its own size (one remote pixel a pixel). */
	public JComponent getScreenComponent() {
		return screen;
	}

	private void listenForInput() {
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				screen.requestFocusInWindow();
				controller.sendMouseDown(e.getX(), e.getY(), e.getModifiers(), e.getButton());
			}

			public void mouseReleased(MouseEvent e) {
				controller.sendMouseUp(e.getX(), e.getY(), e.getModifiers(), e.getButton());
			}

			public void mouseMoved(MouseEvent e) {
				controller.sendMouseMove(e.getX(), e.getY());
			}

			public void mouseDragged(MouseEvent e) {
				controller.sendMouseMove(e.getX(), e.getY());
			}

			public void mouseWheelMoved(MouseWheelEvent e) {
				controller.sendMouseWheel(e.getWheelRotation());
			}
		};
		screen.addMouseListener(mouse);
		screen.addMouseMotionListener(mouse);
		screen.addMouseWheelListener(mouse);
		screen.setFocusable(true);
		screen.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() != KeyEvent.VK_UNDEFINED) controller.sendKeyDown(e.getKeyCode(), e.getModifiers(), e.getID());
				e.consume();
			}

			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() != KeyEvent.VK_UNDEFINED) controller.sendKeyUp(e.getKeyCode(), e.getModifiers(), e.getID());
				e.consume();
			}
		});
	}

	private JMenuBar createMenus() {
		JMenuBar bar = new JMenuBar();
		JMenu session = menu(bar, "SESSION");
		item(session, "SEND_CTRL_ALT_DEL", new Runnable() {
			public void run() {
				controller.sendControlAltDelete();
			}
		});
		item(session, "REBOOT", new Runnable() {
			public void run() {
				controller.sendRemoteReboot(false, false);
			}
		});
		item(session, "CLOSE_SESSION", new Runnable() {
			public void run() {
				closeSession();
			}
		});
		JMenu clipboard = menu(bar, "CLIPBOARD");
		item(clipboard, "SEND_CLIPBOARD", new Runnable() {
			public void run() {
				controller.sendClipboard();
			}
		});
		item(clipboard, "FETCH_CLIPBOARD", new Runnable() {
			public void run() {
				controller.fetchClipboard(false);
			}
		});
		JMenu files = menu(bar, "FILES");
		item(files, "SEND_FILE", new Runnable() {
			public void run() {
				JFileChooser chooser = new JFileChooser();
				if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) return;
				File file = chooser.getSelectedFile();
				controller.addPutRequest(++fileJobs, file.getParent(), controller.getRemoteHomeDir(), file.getName());
			}
		});
		item(files, "GET_FILE", new Runnable() {
			public void run() {
				String remote = JOptionPane.showInputDialog(frame, Language.get("GET_FILE"), controller.getRemoteHomeDir() + controller.getRemoteSeparator());
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (remote == null || chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) return;
				int slash = remote.lastIndexOf(controller.getRemoteSeparator());
				controller.addGetRequest(++fileJobs, chooser.getSelectedFile().getPath(), remote.substring(0, slash + 1), remote.substring(slash + 1));
			}
		});
		JMenu view = menu(bar, "VIEW");
		view.add(toggle("CHAT_TITLE", chat.getRootComponent()));
		view.add(toggle("TERMINAL", terminalPanel));
		return bar;
	}

	private static JMenu menu(JMenuBar bar, String key) {
		return bar.add(new JMenu(Language.get(key)));
	}

	/** A menu item that runs its action off the event thread (most wait for the remote side). */
	private static void item(JMenu menu, String key, final Runnable action) {
		menu.add(new JMenuItem(Language.get(key))).addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new Thread(action, "SessionWindowAction").start();
			}
		});
	}

	private AbstractButton toggle(String key, final JComponent shown) {
		final JCheckBoxMenuItem item = new JCheckBoxMenuItem(Language.get(key), shown.isVisible());
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				shown.setVisible(item.isSelected());
				root.revalidate();
			}
		});
		return item;
	}

	private void setStatus(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				status.setText(text);
			}
		});
	}

	/** The text shown over the screen now, or null. */
	private String getCentreMessage() {
		return System.currentTimeMillis() < centreMessageUntil ? centreMessage : null;
	}

	/** Draws the remote screen, and the centre message over it. */
	class ScreenView extends JComponent {
		protected void paintComponent(Graphics g) {
			g.setColor(Color.DARK_GRAY);
			g.fillRect(0, 0, getWidth(), getHeight());
			BufferedImage shown = image;
			if (shown != null) g.drawImage(shown, 0, 0, null);
			String message = getCentreMessage();
			if (message != null) {
				Rectangle visible = getVisibleRect();
				FontMetrics metrics = g.getFontMetrics();
				int w = metrics.stringWidth(message) + 40, h = metrics.getHeight() + 30;
				int x = visible.x + (visible.width - w) / 2, y = visible.y + (visible.height - h) / 2;
				g.setColor(new Color(60, 60, 60, 220));
				g.fillRoundRect(x, y, w, h, 16, 16);
				g.setColor(Color.WHITE);
				g.drawString(message, x + 20, y + 15 + metrics.getAscent());
			}
		}
	}

	public Rectangle getGrabRectangle() {
		return grabRectangle;
	}

	/** A new remote screen size: the view takes it, and the whole screen is asked for, and kept coming. */
	public void setScreenSize(int x, int y, int w, int h, ScreenDimension[] screens) {
		boolean first = grabRectangle.isEmpty();
		grabRectangle = new Rectangle(x, y, w, h);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				screen.setPreferredSize(new Dimension(grabRectangle.width, grabRectangle.height));
				screen.revalidate();
			}
		});
		controller.notifyGrabRectangleHasChanged();
		if (first) controller.setContinuousRequestScreen(true);
	}

	public void setPointerLocation(int x, int y) {
	}

	public void setScreenPng(int x, int y, byte[] png) {
		BufferedImage shown = image;
		Graphics g = null;
		try {
			if (shown != null) {
				g = shown.getGraphics();
				g.drawImage(ImageIO.read(new ByteArrayInputStream(png)), x - grabRectangle.x, y - grabRectangle.y, null);
			}
		} catch (Exception x1) {
			x1.printStackTrace();
		} finally {
			if (g != null) g.dispose();
		}
		screen.repaint();
	}

	public void setScreenImage(BufferedImage image, Rectangle[] changedRects) {
		this.image = image;
		for (Rectangle changed : changedRects) screen.repaint(changed);
	}

	public void clearScreenImage() {
		image = null;
		screen.repaint();
	}

	public String requestMachinePassword() {
		JPasswordField password = new JPasswordField();
		if (frame == null || JOptionPane.showConfirmDialog(frame, password, Language.get("COMPUTER_REQUIRES_PASSWORD"),
				JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return null;
		return new String(password.getPassword());
	}

	public void promptForRdpConsoleSwitch() {
	}

	public void addMessage(String user, String host, String message) {
		chat.addMessage(user, host, message);
	}

	public void updateCustomerIsTyping(String name) {
		chat.updateIsTyping(name);
	}

	public void disableChat() {
		chat.setInputEnabled(false);
	}

	public void connected() {
	}

	public void firstConnect() {
	}

	public void setConnected(boolean connected, String host) {
		setStatus(connected ? Language.get("SUCCESSFULLY_CONNECTED") + " (" + host + ")" : Language.get("CONNECTION_CLOSED"));
	}

	public void disableDesktop() {
		setCentreGreyOverlay(Language.get("DESKTOP_NOT_SHARED"));
	}

	public void showServerDisabledMessage() {
		setTopLeftGreyOverlay(Language.get("REMOTE_CONTROL_OFF"), 5000);
	}

	/** The server's licence wait happens on its side; there is nothing to show for it here. */
	public void doLicenseWait(int evalUses, int evalWait) {
	}

	public JFrame getParentFrame() {
		return frame;
	}

	public void promptMmoveFailure() {
	}

	public void stopReconnectsForRemoteClose() {
	}

	public void updateFTPJobFinished(int jobID) {
		setStatus(Language.get("FILE_TRANSFER_DONE"));
	}

	public void updateFTPProgress(int jobID, boolean forwards, String from, String to, int block, long total, int written) {
		if (from != null) setStatus(from + " -> " + to + " " + written + "/" + total);
	}

	public void updateFTPProgress(int jobID, long size) {
	}

	public void updateFTPProgressError(int jobID, String err) {
		setStatus(err);
	}

	public void keyLayoutAvailable() {
	}

	public void setPortRedirector(PortRedirector i) {
	}

	public void setCentreGreyOverlay(String message) {
		setCentreGreyOverlay(message, Long.MAX_VALUE / 2);
	}

	public void setCentreGreyOverlay(String message, long wait) {
		centreMessage = message;
		centreMessageUntil = System.currentTimeMillis() + wait;
		setStatus(message);
		screen.repaint();
	}

	public void setTopLeftGreyOverlay(String message) {
		setStatus(message);
	}

	public void setTopLeftGreyOverlay(String message, long wait) {
		setStatus(message);
	}

	/** With all hotkeys sent, Tab and Shift-Tab go to the remote side instead of moving the focus. */
	public void sendAllHotkeysToRemoteMachine(boolean turningOn) {
		screen.setFocusTraversalKeysEnabled(!turningOn);
	}

	public void setRemoteCursor(CursorInfo cInfo) {
	}

	public void showBlankScreenOrBlockedInputWarning(boolean screenError) {
	}

	public void expectReboot() {
	}

	public void expectCustomerTerminate() {
		setCentreGreyOverlay(Language.get("SESSION_ENDED"));
	}

	public void expectSessionDeactivated() {
	}

	public void expectSessionActivated() {
	}

	public void expectSleep() {
	}

	public void expectPowerOrLogoff() {
	}

	public void expectWake() {
	}

	public void setCanUninstallSG(boolean canUninstallSG) {
	}

	public void requestEntireScreenForRecording() {
		controller.requestScreenResend();
	}

	public NLOptimisationFeed getNLOptimisationFeed() {
		return null;
	}

	public void upgradeStarted(int currentVersion, int targetVersion) {
	}

	public void upgradeComplete() {
	}

	public void upgradeFailed(boolean didStageOneWork) {
	}

	public void recommendTcp() {
	}

	public void receivedTerminalOutput(final byte[] terminalData) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				terminal.append(new String(terminalData));
			}
		});
	}

	public void linkOK(NodeLink link) {
		setStatus(Language.get("SUCCESSFULLY_CONNECTED"));
	}

	public void linkDown(NodeLink link, Throwable reason) {
		setStatus(reason == null ? Language.get("CUSTOMER_LINK_DOWN") : reason.getMessage());
	}

	public void linkDead(NodeLink link, String reason) {
		setCentreGreyOverlay(Language.get("CONNECTION_CLOSED"));
	}
}
