/*
 * Shows a chat conversation as a vertical stack of Swing bubble components inside a scroll pane,
 * while a styled document collects a plain-text transcript of the same messages. Incoming messages
 * go through addMessage on the event thread: a message from the same user as the previous bubble
 * is appended to that bubble, otherwise a new bubble is added through BubbleAdder, which always
 * keeps the typing indicator and a filler panel as the last two grid rows. Background threads
 * handle auto-scrolling, a fading highlight of the latest bubble, and hiding the typing indicator
 * two seconds after the last typing update. Subclasses decide which messages count as technician
 * messages and how outgoing text is sent. Words inside bubbles that parse as URLs are underlined,
 * and a click on one opens it in a browser.
 */
package com.syrorio.sdesktop.util.ui;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.util.DateFormatterUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.utils.Debugger;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import utils.ostools.OS;
import utils.swing.SwingUtil;
import utils.swing.browser.Browser;
import utils.swing.components.JWrapLabel;
import utils.swing.components.avatar.AvatarPanel;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageHelper;
import utils.swing.layout.GbPanel;

public abstract class ChatPanel implements ChatEntryPanel.ChatEntryListener {

	/*************************/
	/* 	Panel Setup        */
	/*************************/
	
	private GbPanel rootComponent = new GbPanel();
	public JPanel getRootComponent() {
		return rootComponent;
	}

	
	/*************************/
	/* 	Panel Components   */
	/*************************/

	StyledDocument chat_doc = new DefaultStyledDocument();
	/**
	 * Most recent ChatBubble, or null after a notification bubble or a clear; addMessage merges a
	 * message into it when the user name matches, so resetting it forces the next message into a
	 * new bubble.
	 */
	ChatBubble lastBubble = null;
	protected JPanel chat_panel_top = new JPanel();
	protected JPanel chat_panel_bottom = new JPanel();
	protected JPanel chatWindowFiller = new JPanel();
	protected GbPanel chatWindow = new GbPanel();
	protected JScrollPane chat_scroll = new JScrollPane(chatWindow);
	private JLabel headerLabel;
	protected RootPaneContainer rpc;
	private boolean showAvatars = true;
	
	/**
	 * Keyed by the display name given to setAvatar; a failed decode stores null, so lookups then
	 * return null and the bubble is built without an avatar image.
	 */
	private HashMap<String, BufferedImage>displayNameToAvatarMap = new HashMap<String, BufferedImage>(); 
	public void setAvatar(byte[] avatarBytes, String username, String displayName) {
		try {
			// Any decoding failure, including a null result from ImageIO.read reaching
			// getScaledAvatar, lands in the catch below.
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(avatarBytes));
			img = getScaledAvatar(img);
			displayNameToAvatarMap.put(displayName, img);
			System.out.println("[ChatPanel] Set avatar for "+displayName);
		} catch (Throwable e) {
			displayNameToAvatarMap.put(displayName, null);
			e.printStackTrace();
		}
	}
	private static final int AVATAR_WIDTH = 48;
	private static final int AVATAR_HEIGHT = AVATAR_WIDTH;
	private static final int AVATAR_BORDER_WIDTH = 1;
	/**
	 * Shrinks the image to fit inside the avatar box less its border, doubled on Retina displays:
	 * the bound is 46x46, or 92x92 with factor 2. A 200x100 image is passed to
	 * scaleDownToFitInside with 46x46; a 40x40 image is returned unchanged because it already
	 * fits.
	 */
	private BufferedImage getScaledAvatar(BufferedImage img) {
		BufferedImage teAAvatar = img;
		int factor = 1;
		if (OS.isOSXRetina()) {
			factor = 2;
		}
		int iw = teAAvatar.getWidth(null);
		int ih = teAAvatar.getHeight(null);
		// leave room for the border on both sides
		int widthBound = factor*(AVATAR_WIDTH-2*AVATAR_BORDER_WIDTH);
		int heightBound = factor*(AVATAR_HEIGHT-2*AVATAR_BORDER_WIDTH);
		widthBound = Math.max(0, widthBound);
		heightBound = Math.max(0, heightBound);
		if (widthBound == 0 || heightBound == 0)
			return img;
		if (widthBound < iw || heightBound < ih) {
			teAAvatar = ImageHelper.scaleDownToFitInside(teAAvatar, widthBound, heightBound, false);
		}
		return teAAvatar;
	}


	private JLabel warningLabel;
	private JPanel warningPanel;
	protected String displayName;
	protected JPanel chatEntryCardPanel;
	protected CardLayout chatEntryCardLayout;
	protected ChatEntryPanel chatEntryPanel;
	protected int chatPanelWidth = 0;
	
	/**
	 * Single background worker that coalesces scroll requests: any number of scrollToBottom calls
	 * made before it next reads the flag produce one scroll burst.
	 */
	class ScrollDownThread extends Thread {
		
		Object lock = new Object();
		boolean scrollDown = true;
		/**
		 * Waits for scroll requests and, when one arrives, moves the
		 * scroll bar to its maximum repeatedly over a short period.
		 */
		public void run() {
			while(true) {
				boolean doScroll;
				synchronized(lock) {
					try {
						// The 50 ms timeout means a request is picked up even if its notify
						// arrived while this thread was busy scrolling and not waiting.
						lock.wait(50);
					} catch (InterruptedException e) {
					}
					doScroll = scrollDown;
					scrollDown = false;
				}
				if (doScroll) {
					// Posts 50 scroll-to-maximum requests 10 ms apart, about half a second in all,
					// so the view stays at the bottom while the newly added bubble is laid out and
					// the scroll maximum keeps growing.
					for (int i=0; i<50; i++) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						SwingUtilities.invokeLater(new Runnable() {
							@Override public void run() {
								// Scroll bar access is posted to the event thread because this
								// loop runs on the worker thread.
								chat_scroll.getVerticalScrollBar().setValue(chat_scroll.getVerticalScrollBar().getMaximum());
							}});
					}
				}
			}
		}
	}
	
	ScrollDownThread scroller;
	/**
	 * Scrolls to the bottom of the Chat Panel in a seperate Thread
	 */
	public void scrollToBottom() {
		// Lazily creates the worker on the first request; it is a daemon so it never keeps the JVM
		// alive.
		if (scroller == null) {
			scroller = new ScrollDownThread();
			scroller.setDaemon(true);
			scroller.start();
		}
		synchronized(scroller.lock) {
			scroller.scrollDown = true;
			scroller.lock.notify();
		}
	}

	public BufferedImage getTechnicianAvatar(String displayName) {
		return displayNameToAvatarMap.get(displayName);
	}
	
	/**
	 * initStyles must run before initGraphics, because initGraphics adds the first date stamp to
	 * the transcript using attr_plain. typingBubble is a field initializer, so it already exists
	 * when the resize listener and BubbleAdder use it.
	 */
	public ChatPanel(RootPaneContainer rpc, String displayName, boolean showAvatars) {
		this.rpc = rpc;
		this.displayName = displayName;
		this.showAvatars = showAvatars;
		initStyles();
		initGraphics();
		initEventHandling();
	}


	public void setFinishListener() {
	};
	
	protected boolean showNotifyButton() {
		return false;
	}
	
	
	/**
	 * Does nothing when no chat bubble is current, for example right after a notification or a
	 * clear.
	 */
	public void highlightLastMessage() {
		if (lastBubble != null)
			new MessageHighlightThread(lastBubble);
	}
	
	/**
	 * Fades a bubble's background from a reddish start color to its normal color in 15 steps 30 ms
	 * apart. Step 1 gives r=(int)(227+28/15)=228, g=(int)(80+175/15)=91, b=(int)(79+176/15)=90.
	 * The thread starts itself from its constructor.
	 */
	class MessageHighlightThread extends Thread {

		private ChatBubble bubble;
		public MessageHighlightThread(ChatBubble bubble) {
			this.bubble = bubble;
			start();
		}
		@Override public void run() {
			final int steps = 15;
			int rStart = 227;
			int gStart = 80;
			int bStart = 79;
			double rStep = ((double)255-rStart)/steps;
			double gStep = ((double)255-gStart)/steps;
			double bStep = ((double)255-bStart)/steps;
			for (int i=1; i<=steps; i++) {
				int r = (int)((rStep*i)+rStart);
				int g = (int)((gStep*i)+gStart);
				int b = (int)((bStep*i)+bStart);
				if (i==steps) {
					b = r = g = 255;
				}
				// The last step uses the bubble's normal background rather than the computed
				// white, so remote bubbles return to their blue.
				final Color c = (i==steps) ? (bubble.isTechnician ? Color.white : SHStyle.CHAT_BACKGROUND_COLOR_BLUE) : new Color(r, g, b);
				SwingUtilities.invokeLater(new Runnable() {
					@Override public void run() {
						bubble.setBackground(c);
						bubble.repaint();
					}});
				
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		}
	}
	
	protected void initGraphics() {
		rootComponent.setOpaque(false);
		JPanel topBottomPanel = new JPanel(new BorderLayout());
		topBottomPanel.add(chat_panel_top, BorderLayout.CENTER);
		topBottomPanel.add(chat_panel_bottom, BorderLayout.SOUTH);
		
		// The large weights let this panel take all the space of the root grid.
		rootComponent.add(
				topBottomPanel, 
				0, 0, 1, 1, 
				1000, 1000, 
				GridBagConstraints.NORTH, 
				GridBagConstraints.BOTH, 
				new Insets(0, 0, 0, 0));
		
		chatEntryCardLayout = new CardLayout();
		chatEntryCardPanel = new JPanel(chatEntryCardLayout);
		chatEntryPanel = new ChatEntryPanel(showNotifyButton(), this);
		chatEntryPanel.setBackground(getEntryPanelBackground());
		// The entry panel is the card named "OK"; further cards can be added to chatEntryCardPanel
		// by subclasses.
		chatEntryCardPanel.add(chatEntryPanel.getRootComponent(), "OK");

		headerLabel = new JLabel(Language.DEFLANG.getString("CHAT_TITLE"), JLabel.CENTER);
		warningLabel = new JWrapLabel("<html>"+Language.DEFLANG.getString("CHAT_WARNING_BLANKED")+"</html>");
		warningLabel.setHorizontalAlignment(JLabel.CENTER);
		warningLabel.setForeground(Color.white);
		warningPanel = new JPanel(new GridLayout(1, 1));
		warningPanel.setBackground(new Color(169, 82, 82));
		warningPanel.add(warningLabel);
		// Hidden until setWarningLabelVisible(true) is called.
		warningPanel.setVisible(false);

		GbPanel headerPanel = new GbPanel(new Insets(0, 0, 0, 0));
		headerPanel.add(headerLabel, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		headerPanel.add(warningPanel, 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);

		chat_panel_top.setLayout(new BorderLayout());
		chat_panel_top.add(BorderLayout.NORTH, headerPanel);
		chat_panel_top.add(BorderLayout.CENTER, chat_scroll);
		chat_panel_top.addComponentListener(new ComponentAdapter() {
			@Override public void componentResized(ComponentEvent arg0) {
				// Keeps the typing indicator's label as wide as the chat area minus its side
				// margins.
				chatPanelWidth = chat_panel_top.getWidth();
				typingBubble.setMaxWidth(chatPanelWidth);
			}});

		chat_panel_bottom.setLayout(new BorderLayout());
		chat_panel_bottom.add(BorderLayout.CENTER, chatEntryCardPanel);

		chat_scroll.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, SHStyle.BORDER_COLOR));
		chatWindowFiller.setBackground(Color.white);
		chat_scroll.getVerticalScrollBar().setUnitIncrement(SHStyle.SCROLL_UNIT_INCREMENT);
		chat_scroll.getVerticalScrollBar().setBlockIncrement(SHStyle.SCROLL_BLOCK_INCREMENT);
		// Runs last so the date stamp goes through BubbleAdder after the scroll pane and chat
		// window are set up.
		addInitialDateStampToChat();
	}
	protected void addComponentsToChatEntryPanel() {
	}
	/**
	 * Changing visibility alters the header's height, so the top panel is revalidated as well as
	 * repainted on the event thread.
	 */
	public void setWarningLabelVisible(final boolean visible) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override public void run() {
				warningPanel.setVisible(visible);
				chat_panel_top.validate();
				chat_panel_top.repaint();
			}});
	}

	/**
	 * A null title hides the header label instead of showing empty text.
	 */
	public void setTitle(String title) {
		if (title!=null) {
			headerLabel.setVisible(true);
			headerLabel.setText(title);
		} else {
			headerLabel.setVisible(false);
		}
	}
	
	protected Color getEntryPanelBackground() {
		return SHStyle.JPANEL_BACKGROUND_COLOR_BLUE;
	}
	private void addInitialDateStampToChat() {
		addNotificationMessageToChat(DateFormatterUtil.formatChatDateFull(System.currentTimeMillis())+"\n\n");
	}

	IsTypingBubble typingBubble = new IsTypingBubble();
	/**
	 * The bottom check comes before the text change because the new text may change the layout
	 * height. Each call either starts a hide thread or pushes the running one's deadline two
	 * seconds further, all under typingBubbleLock.
	 */
	public void updateIsTyping(String usernameAndDisplayName) {
		boolean end = isVerticalScrollerAtBottom();
		typingBubble.setMessage(usernameAndDisplayName);
		if (end) scrollToBottom();
		
		synchronized(typingBubbleLock) {
			if (typingBubbleThread == null) {
				typingBubbleThread = new HideTypingBubbleThread();
				typingBubbleThread.start();
			} else {
				typingBubbleThread.touch();
			}
		}
	}

	Object typingBubbleLock = new Object();
	
	HideTypingBubbleThread typingBubbleThread = null;
	/**
	 * Clears the typing indicator once two seconds pass without a touch. For example, an update at
	 * 0 s and another at 1.5 s move the deadline to 3.5 s; the thread wakes at 2 s, sees the later
	 * deadline and sleeps another 1.5 s.
	 */
	public class HideTypingBubbleThread extends Thread {
		private long targetTime;
		public void touch() {
			targetTime = System.currentTimeMillis()+(2*1000);
		}
		@Override public void run() {
			touch();
			try {
				// Loops instead of sleeping once because touch can move targetTime later while
				// this thread sleeps.
				while (System.currentTimeMillis() < targetTime) {
					long timeToSleep = Math.max(targetTime-System.currentTimeMillis(), 0);
					Thread.sleep(timeToSleep);
				}
			} catch (InterruptedException e) {
			}
			SwingUtilities.invokeLater(new Runnable() {
				@Override public void run() {
					synchronized(typingBubbleLock) {
						// Clears only if this thread is still the registered one; addMessage sets
						// the field to null, so a thread it superseded does not clear a newer
						// indicator.
						if (typingBubbleThread == HideTypingBubbleThread.this) {
							clearTypingBubble();
							typingBubbleThread = null;
						}
					}
				}});

		}
	}

	/**
	 * Adds a centered, non-chat line both as a bubble and as plain transcript text; failures are
	 * printed and swallowed.
	 */
	protected void addNotificationMessageToChat(String message) {
		try {
			MessageBubble dateBubble = new MessageBubble(message);
			addBubbleToChatWindow(dateBubble);

			chat_doc.insertString(chat_doc.getLength(), message, attr_plain);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Inserts a bubble as the next grid row while keeping the typing indicator and the filler as
	 * the final two rows. With 5 components (3 bubbles, typing, filler), both are removed leaving
	 * 3, the bubble goes to row 3, typing to row 4 and the filler to row 5.
	 */
	class BubbleAdder implements Runnable {
		private JComponent bubble;
		public BubbleAdder(JComponent bubble) {
			this.bubble = bubble;
		}
		@Override public void run() {
			if (bubble instanceof IsTypingBubble) {
				chatWindow.remove(bubble);
			} else if (bubble instanceof ChatBubble) {
				lastBubble = (ChatBubble)bubble;
			} else {
				lastBubble = null;
			}
			int currentComponentCount = chatWindow.getComponentCount();
			// When the window is empty, as after clearMessages, there is nothing to remove and the
			// typing indicator and filler are added fresh.
			if (currentComponentCount>0) {
				chatWindow.remove(chatWindowFiller);
				currentComponentCount--;
				chatWindow.remove(typingBubble);
				currentComponentCount--;
			}
			chatWindow.add(bubble, 0, currentComponentCount++, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);

			chatWindow.add(typingBubble, 0, currentComponentCount++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
			// The filler's vertical weight of 1000 takes the leftover height, so bubbles stack
			// from the top instead of spreading out.
			chatWindow.add(chatWindowFiller, 0, currentComponentCount++, 1, 1, 1, 1000, GridBagConstraints.NORTH, GridBagConstraints.BOTH);

			chatWindow.revalidate();
			chatWindow.repaint();
		}
	}
	/**
	 * Runs at once on the event thread so lastBubble is already updated when the next queued
	 * addMessage checks it; from other threads it is posted.
	 */
	private void addBubbleToChatWindow(JComponent bubble) {
		BubbleAdder adder = new BubbleAdder(bubble);
		if (SwingUtilities.isEventDispatchThread()) adder.run();
		else SwingUtilities.invokeLater(adder);
	}
	public StyledDocument getChatDocument() {
		return chat_doc;
	}
	/**
	 * Runs on the event thread: empties both the bubble grid and the transcript, then adds a fresh
	 * date stamp, which rebuilds the typing and filler rows.
	 */
	public void clearMessages() {
		SwingUtilities.invokeLater(new Runnable() {

			@Override public void run() {
				lastBubble = null;
				chatWindow.removeAll();
				try {
					chat_doc.remove(0, chat_doc.getLength());
				} catch (Exception e) {
					Debugger.error("problem removing messages", e);
				}
				addInitialDateStampToChat();
				repaintChatWindow();

			}});


	}

	/**
	 * Everything runs on the event thread. The bottom check happens before the bubble is added so
	 * auto-scroll only follows when the user was already at the end. A message from the same user
	 * name as the last bubble is appended to it and adds only its tab-indented text line to the
	 * transcript; otherwise a new bubble is made and the transcript gets a time and name header
	 * before the text.
	 */
	public void addMessage(final String user_name, final String host_name, final String message) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override public void run() {
				if (CentralDebugging.CHAT_VERBOSE) System.out.println("[Chat] (1)");
				final boolean atTheEnd = isVerticalScrollerAtBottom();
				if (CentralDebugging.CHAT_VERBOSE) System.out.println("[Chat] (2)");
				boolean isTechnician = isTechnicianMessage(user_name, host_name);
				if (CentralDebugging.CHAT_VERBOSE) System.out.println("[Chat] (2.5)");
				try {
					synchronized(typingBubbleLock) {
						// A real message replaces the typing indicator, and clearing the thread
						// field stops any pending hide thread from clearing a later indicator.
						clearTypingBubble();
						typingBubbleThread = null;
					}
					if (CentralDebugging.CHAT_VERBOSE) System.out.println("[Chat] (3)");
					if (lastBubble != null && lastBubble.username.equals(user_name)) {
						lastBubble.appendMessage(message);
					} else {
						if (CentralDebugging.CHAT_VERBOSE) System.out.println("[Chat] (4)");
						BufferedImage technicianAvatar = getTechnicianAvatar(user_name);
						if (CentralDebugging.CHAT_VERBOSE) System.out.println("[Chat] (5)");
						ChatBubble bubble = new ChatBubble(user_name, technicianAvatar, message, isTechnician);
						if (CentralDebugging.CHAT_VERBOSE) System.out.println("[Chat] (6)");
						addBubbleToChatWindow(bubble);
						if (CentralDebugging.CHAT_VERBOSE) System.out.println("[Chat] (7)");
						// Transcript header: newline and time, five spaces and the user name, then
						// a newline, styled by whether the sender is a technician.
						chat_doc.insertString(chat_doc.getLength(), "\n"+DateFormatterUtil.formatChatTime(System.currentTimeMillis()), isTechnician?attr_hname_local:attr_hname_remote);
						chat_doc.insertString(chat_doc.getLength(), "     "+user_name, isTechnician?attr_uname_local:attr_uname_remote);
						chat_doc.insertString(chat_doc.getLength(), "\n", isTechnician?attr_hname_local:attr_hname_remote);
						if (CentralDebugging.CHAT_VERBOSE) System.out.println("[Chat] (8)");
					}
					// force chat window to bottom if it was at the bottom
					if (atTheEnd) {
						if (CentralDebugging.CHAT_VERBOSE) System.out.println("[Chat] (9)");
						scrollToBottom();
						if (CentralDebugging.CHAT_VERBOSE) System.out.println("[Chat] (10)");
					}

					chat_doc.insertString(chat_doc.getLength(), "\t"+message+"\n", isTechnician?attr_message_local:attr_message_remote);
				} catch (Throwable t) {
					if (CentralDebugging.CHAT_VERBOSE) System.out.println("[Chat] Error adding message "+t.getMessage());
					t.printStackTrace();
					Debugger.error("problem adding message", t);

				}
			}});
	}

	private void clearTypingBubble() {
		typingBubble.timeLabel.setText(" ");
		typingBubble.timeLabel.repaint();
	}
	/**
	 * At the bottom means the visible extent ends exactly at the scroll maximum; any gap, even one
	 * pixel, counts as scrolled up.
	 */
	protected boolean isVerticalScrollerAtBottom() {
		JScrollBar vbar = chat_scroll.getVerticalScrollBar();
		return vbar.getMaximum() == vbar.getValue()+vbar.getVisibleAmount();
	}
	protected abstract boolean isTechnicianMessage(String userName, String hostName);
	public void notifyKeyTyped() {
	}
	protected void initEventHandling() {
	}
	public void invokeNotifyMessage() {
	}
	SimpleAttributeSet attr_plain = new SimpleAttributeSet();
	SimpleAttributeSet attr_date = new SimpleAttributeSet();
	SimpleAttributeSet attr_message_local = new SimpleAttributeSet();
	SimpleAttributeSet attr_message_remote = new SimpleAttributeSet();
	SimpleAttributeSet attr_uname_local = new SimpleAttributeSet();
	SimpleAttributeSet attr_uname_remote = new SimpleAttributeSet();
	SimpleAttributeSet attr_hname_local = new SimpleAttributeSet();
	SimpleAttributeSet attr_hname_remote = new SimpleAttributeSet();
	SimpleAttributeSet attr_tiny = new SimpleAttributeSet();
	SimpleAttributeSet attr_underline_local = new SimpleAttributeSet();
	SimpleAttributeSet attr_underline_remote = new SimpleAttributeSet();
	/**
	 * Every style starts as a clone of attr_plain, so each shares 12 pt SansSerif black and
	 * changes only what it sets.
	 */
	protected void initStyles() {

		StyleConstants.setFontSize(attr_plain, 12);
		StyleConstants.setBold(attr_plain, false);
		StyleConstants.setItalic(attr_plain, false);
		StyleConstants.setForeground(attr_plain, Color.black);
		StyleConstants.setFontFamily(attr_plain, "SansSerif");

		attr_tiny = (SimpleAttributeSet)attr_plain.clone();
		// The 6 pt style is used for the blank lines between messages merged into one bubble,
		// keeping the gap small.
		StyleConstants.setFontSize(attr_tiny, 6);

		attr_date = (SimpleAttributeSet)attr_plain.clone();
		StyleConstants.setForeground(attr_date, Color.DARK_GRAY);
		StyleConstants.setAlignment(attr_date, StyleConstants.ALIGN_CENTER);

		// Local (technician) messages
		attr_message_local = (SimpleAttributeSet)attr_plain.clone();
		StyleConstants.setForeground(attr_message_local, Color.blue.darker().darker());

		attr_uname_local = (SimpleAttributeSet)attr_plain.clone();
		StyleConstants.setForeground(attr_uname_local, SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
		StyleConstants.setFontSize(attr_uname_local, SHStyle.smallFont.getSize());
		attr_hname_local = (SimpleAttributeSet)attr_plain.clone();
		StyleConstants.setUnderline(attr_underline_local, true);
		StyleConstants.setForeground(attr_underline_local, SHStyle.EXAMPLE_TEXT_COLOR);

		// Remote messages
		attr_message_remote = (SimpleAttributeSet)attr_plain.clone();
		StyleConstants.setForeground(attr_message_remote, Color.DARK_GRAY.darker());
		attr_uname_remote = (SimpleAttributeSet)attr_plain.clone();
		StyleConstants.setForeground(attr_uname_remote, SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
		StyleConstants.setFontSize(attr_uname_remote, SHStyle.smallFont.getSize());
		attr_hname_remote = (SimpleAttributeSet)attr_plain.clone();
		attr_underline_remote = (SimpleAttributeSet)attr_underline_local.clone();
		StyleConstants.setForeground(attr_underline_remote, SHStyle.EXAMPLE_TEXT_COLOR);

	}

	/**
	 * Takes the text out of the entry field and hands it to the subclass's sendMessage.
	 */
	public void invokeSendMessage() {
		String message = chatEntryPanel.removeEnteredText();
		sendMessage(message);
	}
	
	protected abstract void sendMessage(String message);
	public void setEnabled(boolean b) {
		chat_panel_top.setEnabled(b);
		chat_panel_bottom.setEnabled(b);
		chatEntryPanel.setEnabled(b);
	}

	/**
	 * Reuses the notification bubble's label to show who is typing; a single space as text keeps
	 * the row's height when nothing is shown.
	 */
	class IsTypingBubble extends MessageBubble {
		public IsTypingBubble() {
			super(" ");
			// Turns off HTML rendering so a name containing markup is shown literally.
			timeLabel.putClientProperty("html.disable", Boolean.TRUE);
			timeLabel.setFont(SHStyle.smallerFont);
		}
		public void setMaxWidth(int chatPanelWidth) {
			SwingUtil.setWidth(timeLabel, chatPanelWidth-(20*2));
		}
		/**
		 * Updates directly on the event thread, otherwise posts the update there.
		 */
		public void setMessage(final String message) {
			if (SwingUtilities.isEventDispatchThread()) {
				timeLabel.setText(message);
				timeLabel.repaint();
			} else {
				SwingUtilities.invokeLater(new Runnable() {
					@Override public void run() {
						timeLabel.setText(message);
						timeLabel.repaint();
					}});
			}
		}
	}
	
	/**
	 * Plain centered line of small gray text on white, used for date stamps and as the base of the
	 * typing indicator.
	 */
	class MessageBubble extends GbPanel {
		protected JLabel timeLabel;
		public MessageBubble(String message) {
			setBackground(Color.white);
			this.timeLabel = new JLabel(message);
			timeLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
			timeLabel.setFont(SHStyle.smallFont);
			timeLabel.setHorizontalAlignment(JLabel.CENTER);
			add(timeLabel, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5));
		}
	}

	/**
	 * One sender's block of consecutive messages: an optional avatar, a name and time row for
	 * technicians, and a read-only text pane whose document grows with each appended message.
	 */
	class ChatBubble extends GbPanel {
		private StyledDocument chatBubbleDoc = new DefaultStyledDocument();
		private JTextPane chatBubbleTextPane = new JTextPane(chatBubbleDoc) {

			@Override
		    public Dimension getPreferredSize() {
		        Dimension dim = super.getPreferredSize();
		        dim.width = 50;
		        return dim;
		    }
			
			
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
			}
		};
		
		private AvatarPanel avatarPanel;
		private JLabel timeLabel;
		private boolean localUser;
		private String username;
		private boolean isTechnician;
		private JLabel nameLabel;

		@Override
		public void setBackground(Color c) {
			super.setBackground(c);
			if (avatarPanel != null)
				avatarPanel.setBackground(c);
			if (timeLabel != null)
				timeLabel.setBackground(c);
			if (chatBubbleTextPane != null)
				chatBubbleTextPane.setBackground(c);
		}
		
		public ChatBubble(String username, Image avatar, String message, boolean isTechnician) {

			// Technician bubbles are white, others use the chat blue.
			this(username, avatar, message, isTechnician?Color.white:SHStyle.CHAT_BACKGROUND_COLOR_BLUE, isTechnician);
		}

		private ChatBubble(String username, Image avatar, String message, Color bgColor, boolean isTechnician) {

			this.username = username;
			localUser = isTechnician;
			try {
				addMessage(message, isTechnician);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
			// Only technicians' bubbles show the avatar image; others with an avatar get an
			// image-less AvatarPanel in the bubble color. With no avatar or avatars turned off, no
			// panel is created.
			if (avatar != null && showAvatars) {
				if (isTechnician) {
					avatarPanel = new AvatarPanel(AVATAR_WIDTH, AVATAR_HEIGHT, avatar, null, null);
				} else {
					avatarPanel = new AvatarPanel(AVATAR_WIDTH, AVATAR_HEIGHT, null, null, null);
					avatarPanel.setBackground(bgColor);
				}
			}
			this.setBackground(bgColor);
			chatBubbleTextPane.setFont(SHStyle.normalFont);
			chatBubbleTextPane.setEditable(false);
			chatBubbleTextPane.setBackground(bgColor);
			chatBubbleTextPane.addMouseListener(LINKCONTROLLER);
			timeLabel = new JLabel(DateFormatterUtil.formatChatTime(System.currentTimeMillis()));
			timeLabel.setFont(SHStyle.smallFont);
			this.isTechnician = isTechnician;
			// The user name is escaped because the label renders HTML.
			nameLabel = new JWrapLabel(new String("<html>"+escapeHtml(username)));
			nameLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
			nameLabel.setFont(SHStyle.smallFont);
			nameLabel.setVisible(isTechnician);
			DefaultCaret caret = (DefaultCaret) chatBubbleTextPane.getCaret();
			// With NEVER_UPDATE, inserting text does not move the caret, so appends don't make the
			// pane scroll toward it.
			caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
			
			initUI();
		}
		/**
		 * Inserts the message, then underlines each whitespace-separated word that isURL accepts.
		 * Each word's offset is found with indexOf from the end of the previous word and added to
		 * the message's start in the document. For "hi  there" the split gives "hi", "" and
		 * "there"; the empty word matches at 2, "there" at 4, and the empty word is not treated as
		 * a URL.
		 */
		private void addMessage(String message, boolean isTechnician) throws BadLocationException {
			 int originalStartIndex = chatBubbleDoc.getLength();
			chatBubbleDoc.insertString(chatBubbleDoc.getLength(), message, isTechnician?attr_message_local:attr_message_remote);
			String[] words = message.split("\\s");  // Splits and ignores (that is, consumes) one character of whitespace
	        int searchFrom = 0;
	        for (int i=0; i<words.length; i++) {
	        	int indexOf = message.indexOf(words[i], searchFrom);
	        	searchFrom = indexOf + words[i].length();
	        	boolean isURL = isURL(words[i]);
	        	if (isURL) {
		            chatBubbleDoc.setCharacterAttributes(
		            		originalStartIndex+indexOf, 
		            		words[i].length(), 
		            		isTechnician?attr_underline_local:attr_underline_remote, 
		            		false);
	        	}
	        }
		}
		/**
		 * Merged messages are separated by two tiny-font newlines and keep the style chosen when
		 * the bubble was created.
		 */
		public void appendMessage(String newMessage) {
			try {
				chatBubbleDoc.insertString(chatBubbleDoc.getLength(), "\n\n", attr_tiny);
				addMessage(newMessage, localUser);
				repaintBubble();
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}

		private void repaintBubble() {
			SwingUtilities.invokeLater(new Runnable() {
				@Override public void run() {
					ChatBubble.this.repaint();
				}});
			
		}

		/**
		 * Lays out a grid in which the avatar, if any, spans two rows in column 0 and the
		 * remaining columns shift right by one. Technician bubbles get a name and time row above
		 * the text; other bubbles have only the right-aligned text.
		 */
		private void initUI() {
			SimpleAttributeSet aSet = new SimpleAttributeSet();
			StyleConstants.setLineSpacing(aSet, .3f);
			if (!isTechnician) StyleConstants.setAlignment(aSet, StyleConstants.ALIGN_RIGHT);
			chatBubbleTextPane.setParagraphAttributes(aSet, false);

			int topGap = 5;
			int leftGap = 10;
			int X = 0;
			if (avatarPanel != null) {
				avatarPanel.setBorder(BorderFactory.createLineBorder(SHStyle.BORDER_COLOR_LIGHT));
				add(avatarPanel, X++, 0, 1, 2, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(topGap, leftGap, 0, 10));
				// With an avatar, the avatar's inset supplies the left margin, so the text's left
				// gap drops to zero.
				leftGap = 0;
			}
			if (isTechnician) {
				add(nameLabel, X, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(topGap, leftGap, 0, 0));
				add(timeLabel, X+1, 0, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(topGap, 0, 0, 10));
				add(chatBubbleTextPane, X, 1, 2, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(topGap-2, leftGap-3, topGap-2, 10));
			} else {
				add(chatBubbleTextPane, X, 1, 2, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(topGap, leftGap-3, topGap-3, 10));
			}
		}
		
	}
	/**
	 * Replaces the five HTML-special characters with entities; null becomes an empty string.
	 */
	private static String escapeHtml(String text) {
		if (text == null) return "";
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	private void repaintChatWindow() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override public void run() {
				chatWindow.repaint();
			}});

	}
    


    /**
     * Accepts anything java.net.URL can parse with a known protocol, such as file: or http:,
     * otherwise tries the regex, which also matches forms without a protocol.
     */
    private static boolean isURL(String potentialURL) {
        // try URL's generic parser first (could be file:// as well), then fall back to the regex
    	try {
	        URL url = new URL(potentialURL);
	        return true;
    	} catch (Throwable t) {
    		return URLPATTERN.matcher(potentialURL).matches();
    		
    	}
    }

    /**
     * One shared listener for every bubble's text pane; it keeps no per-pane state.
     */
    private static final LinkController LINKCONTROLLER = new LinkController();
    private static final String PATTERN_STRING = "(?xi)\\b((?:[a-z][\\w-]+:(?:/{1,3}|[a-z0-9%])|www\\d{0,3}[.]|[a-z0-9.\\-]+[.][a-z]{2,4}/)(?:[^\\s()<>]+|\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\))+(?:\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\)|[^\\s`!()\\[\\]{};:'\\\".,<>?]))";
    public static Pattern URLPATTERN = Pattern.compile(
    		PATTERN_STRING,
    		Pattern.CASE_INSENSITIVE);
    
    private static class LinkController extends MouseAdapter implements MouseMotionListener {
        @Override
		public void mouseClicked(MouseEvent event) {
            JTextPane editor = (JTextPane) event.getSource();
            // should only have string content
            if (!editor.isEditable()) {
                Point pt = new Point(event.getX(), event.getY());
                int pos = editor.viewToModel(pt);
                String text = editor.getText();
                if (pos >= 0 && pos<text.length()) {
                	int firstSpace=-1;
                	int lastSpace=-1;
                    for (int i=pos; i>=0; i--) {
                    	if (Character.isWhitespace(text.charAt(i))) {
                    		firstSpace=i+1;
                    		break;
                    	}
                    }
                    if (firstSpace==-1) firstSpace=0;
                    for (int i=pos; i<text.length(); i++) {
                    	if (Character.isWhitespace(text.charAt(i))) {
                    		lastSpace=i;
                    		break;
                    	}
                    }    
                    if (lastSpace==-1) lastSpace=text.length();
                    // A click on a whitespace character sets first to pos+1 and last to pos, so
                    // nothing is opened.
                    if (firstSpace>=lastSpace) return;
                    try {
                        String url = text.substring(firstSpace, lastSpace);
                        if (isURL(url)) {
                            try {
                                Browser.openURL(new URL(url));
                            } catch (MalformedURLException ex) {
                                // if it's a url without a protocol prepend http://
                            	try {
									Browser.openURL(new URL("http://" + url));
								} catch (Exception exx) {
									exx.printStackTrace();
								}
                            } catch (Exception e) {
								e.printStackTrace();
							}
                        }
                    } catch (Throwable t) {
                    	System.out.println("Text = "+text+" First="+firstSpace+" Last="+lastSpace);
                    	t.printStackTrace();
                    }
                }
            }
        }

		@Override public void mouseDragged(MouseEvent e) {
		}
		@Override public void mouseMoved(MouseEvent e) {
		}
    }


	/**
	 * Passes the flag only to the entry panel, unlike setEnabled, which also covers the top and
	 * bottom panels.
	 */
	public void setInputEnabled(boolean b) {
		chatEntryPanel.setInputEnabled(b);
	}
	
}
