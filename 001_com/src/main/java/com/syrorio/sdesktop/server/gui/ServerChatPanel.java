/*
 * Extends ChatPanel with a row of clear, transcript, minimize and close-session buttons under the
 * chat entry area. Typed messages and typing notices go out through the ServerController, and at
 * session end the entry area switches to a finished card. Each button exists twice, as a labelled
 * copy and an icon-only copy, held in two GbPanels; button_panel shows one of them at a time, and
 * ResizeComponentListener chooses which by comparing the panel width with
 * requiredWidthForTextButtons. Buttons and the finished panel are built in initGraphics, so event
 * wiring and setAvatar rely on it having run. Closing goes through a confirmation dialog run on a
 * QuitThread, while finish is the FinishedPanel callback.
 */
package com.syrorio.sdesktop.server.gui;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.sdesktop.interfaces.ServerController;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.util.TranscriptSaver;
import com.syrorio.sdesktop.util.ui.ChatPanel;
import com.syrorio.sdesktop.util.ui.FinishedPanel;
import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import utils.files.FileUtil;
import utils.swing.SwingUtil;
import utils.swing.aa.AntiAliasingEnforcer;
import utils.swing.cui.types.CUIField;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SegmentedButtonGroup;
import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;
import utils.swing.dialog.OKCancelDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ServerChatPanel extends ChatPanel implements FinishedPanel.FinishListener
{
	private ServerController controller;
	private GbPanel button_panel_text;
	private GbPanel button_panel_notext;
	private JButton clearNoText;
	private JButton clearText;
	public JButton saveNoText;
	public JButton saveText;
	private JButton quitNoText;
	private JButton quitText;
	/**
	 * Minimum width of button_panel at which the labelled row is shown instead of the icon-only
	 * row; it is set in initGraphics.
	 */
	private int requiredWidthForTextButtons;
	private JPanel button_panel;
	private ServerUserInterface ui;
	private boolean hideChat;
	private JButton minimizeNoText;
	private JButton minimizeText;

	private FinishedPanel finishedPanel;
	private boolean isAccessSession;

	/**
	 * Carries hideChat from the constructor arguments into initGraphics, since no constructor
	 * statement of this class runs before super(...) returns.
	 */
	private static final ThreadLocal<Boolean> PENDING_HIDE_CHAT = new ThreadLocal<Boolean>();

	private static String stashHideChat(String displayName, boolean hideChat)
	{
		// The argument is evaluated before the superclass constructor starts, so the flag is
		// already stored if initGraphics is reached from it.
		PENDING_HIDE_CHAT.set(hideChat);
		return displayName;
	}

	public ServerChatPanel(ResourceBundle lang, ServerUserInterface ui, RootPaneContainer rpc,
			ServerController controller, String displayName, boolean hideChat, boolean isAccessSession)
	{
		// When super(...) returns, the buttons must already exist, because
		// initServerChatPanelEventHandling below adds listeners to all eight of them.
		super(rpc, stashHideChat(displayName, hideChat), true);
		this.isAccessSession = isAccessSession;
		this.controller = controller;
		this.ui = ui;
		this.hideChat = hideChat;
		initServerChatPanelEventHandling();
	}

	@Override
	public void setAvatar(byte[] avatarBytes, String username, String displayName)
	{
		super.setAvatar(avatarBytes, username, displayName);
		// finishedPanel comes from initGraphics, so this needs the graphics to be initialised
		// first.
		finishedPanel.setTechnicianName(displayName);
	}

	// Access sessions keep the chat entry panel instead of the finished card.
	public void showEndOfSession()
	{
		if (isAccessSession)
			return;
		// The "FINISHED" card is registered in initGraphics together with the finished panel.
		chatEntryCardLayout.show(chatEntryCardPanel, "FINISHED");
		chatEntryCardPanel.repaint();
	}

	public void connectionTerminated()
	{
		// The card switch is queued on the event thread, but the button states below change at
		// once on the calling thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				showEndOfSession();
			}
		});

		// Transcript saving is re-enabled so that the chat can still be saved after the end, while
		// both close-session buttons are disabled.
		saveNoText.setEnabled(true);
		saveText.setEnabled(true);
		quitNoText.setEnabled(false);
		quitText.setEnabled(false);
	}

	@Override
	public void setInputEnabled(boolean b)
	{
		super.setInputEnabled(b);
		clearNoText.setEnabled(b);
		clearText.setEnabled(b);
		// Saving follows the input state here, so calling this with false after
		// connectionTerminated disables saving again.
		saveNoText.setEnabled(b);
		saveText.setEnabled(b);
	}

	@Override
	protected void sendMessage(String message)
	{
		// With no controller, as in main, the message is dropped. The "server" host name makes
		// isTechnicianMessage treat it as not from a technician.
		if (controller != null)
			controller.broadcastMessage(message, displayName, "server");
	}

	public void setDirty(boolean b)
	{
	}

	@Override
	protected void initGraphics()
	{
		// Takes the flag stashed by the constructor and removes it so it cannot carry over to a
		// later panel built on the same thread.
		Boolean pendingHideChat = PENDING_HIDE_CHAT.get();
		if (pendingHideChat != null)
		{
			hideChat = pendingHideChat;
			PENDING_HIDE_CHAT.remove();
		}
		super.initGraphics();

		quitNoText = new JButton(Language.get("CLOSE_SESSION"));
		quitText = new JButton(Language.get("CLOSE_SESSION"));
		SHButtonUI.makeButtonRed(quitText);
		SHButtonUI.makeButtonRed(quitNoText);

		clearText = new JButton(Language.get("CHAT_CLEAR"));
		saveText = new JButton(Language.get("CHAT_TRANSCRIPT"));
		clearNoText = new JButton(ImageLoader.getImageIcon("images/16/general/eraser.png"));
		clearNoText.setToolTipText(Language.get("CHAT_CLEAR"));
		saveNoText = new JButton(ImageLoader.getImageIcon("images/16/general/page.png"));
		saveNoText.setToolTipText(Language.get("CHAT_TRANSCRIPT"));
		
		minimizeText = new JButton(ImageLoader.getImageIcon("images/16/computer/minimize.png"));
		minimizeNoText = new JButton(ImageLoader.getImageIcon("images/16/computer/minimize.png"));


		button_panel = new JPanel(new GridLayout(1, 1));
		button_panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
		button_panel.addComponentListener(new ResizeComponentListener());
		// GridLayout(1, 1) makes whichever button row is present fill the whole panel.
		button_panel.setBackground(getEntryPanelBackground());

		button_panel_notext = new GbPanel();
		button_panel_text = new GbPanel();

		// 10 px wider than the icon (26 px for a 16 px icon); the placeholder icon is as wide as its word.
		SwingUtil.setWidth(minimizeText, minimizeText.getIcon().getIconWidth() + 10);
		SwingUtil.setWidth(minimizeNoText, minimizeNoText.getIcon().getIconWidth() + 10);


		finishedPanel = new FinishedPanel(this);
		finishedPanel.setBackground(getEntryPanelBackground());
		chatEntryCardPanel.add(finishedPanel.getRootComponent(), "FINISHED");

		// With chat hidden, only the close-session buttons are laid out; clear, save and minimize
		// are still created and get listeners but are never added.
		if (!hideChat)
		{
			button_panel_text.setBackground(getEntryPanelBackground());
			button_panel_notext.setBackground(getEntryPanelBackground());
			chatEntryPanel.getRootComponent().add(button_panel, BorderLayout.SOUTH);

			SegmentedButtonGroup.createSegmentedButtonGroup(new AbstractButton[]
			{ clearText, saveText });
			SwingUtil.setSizesToWidest(new JComponent[]
				{ clearText, saveText, quitText });

			button_panel_text.add(clearText, 0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH,
					new Insets(0, 5, 2, 0));
			button_panel_text.add(saveText, 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
					new Insets(0, 0, 2, 0));
			button_panel_text.add(minimizeText, 2, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH,
					new Insets(0, 5, 2, 5));
			button_panel_text.add(quitText, 3, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH,
					new Insets(0, 0, 2, 5));
			// Clear, save and quit share a common width, hence the factor 3. The 20 is the sum of
			// the row's horizontal insets (5+5+5+5). With 90 px buttons and a 26 px minimize
			// button (a 16 px icon) this gives 316.
			requiredWidthForTextButtons = clearText.getPreferredSize().width * 3 + 20
					+ minimizeText.getPreferredSize().width;

			SegmentedButtonGroup.createSegmentedButtonGroup(new AbstractButton[]
			{ clearNoText, saveNoText });
			button_panel_notext.add(clearNoText, 0, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
					GridBagConstraints.BOTH, new Insets(0, 5, 2, 0));
			button_panel_notext.add(saveNoText, 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, new Insets(0, 0, 2, 0));
			button_panel_notext.add(minimizeNoText, 2, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
					GridBagConstraints.BOTH, new Insets(0, 5, 2, 5));
			button_panel_notext.add(quitNoText, 3, 0, 1, 1, 1, 0, GridBagConstraints.EAST,
					GridBagConstraints.BOTH, new Insets(0, 0, 2, 5));
			button_panel.add(button_panel_text);
		}
		else
		{
			chatEntryPanel.getRootComponent().add(button_panel, BorderLayout.SOUTH);

			button_panel_text.add(quitText, 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 0, 0));
			// Only the close-session button is counted here; with a 90 px button the row switches
			// to icons below 110 px.
			requiredWidthForTextButtons = quitText.getPreferredSize().width + 20;

			button_panel_notext.add(quitNoText, 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 0));
			button_panel.add(button_panel_text);
		}
	}

	protected void initServerChatPanelEventHandling()
	{
		// One shared handler tells the buttons apart by event source, so each labelled button and
		// its icon twin act the same.
		ButtonActionHandler handler = new ButtonActionHandler();
		clearText.addActionListener(handler);
		clearNoText.addActionListener(handler);
		saveText.addActionListener(handler);
		saveNoText.addActionListener(handler);
		quitNoText.addActionListener(handler);
		quitText.addActionListener(handler);
		minimizeText.addActionListener(handler);
		minimizeNoText.addActionListener(handler);
	}

	class ButtonActionHandler implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			Object o = e.getSource();
			if ((o == saveText) || (o == saveNoText))
			{
				saveTranscript();
			}
			else if ((o == clearText) || (o == clearNoText))
			{
				clearMessages();
			}
			else if ((o == quitText) || (o == quitNoText))
			{
				// QuitThread starts itself in its constructor, so the confirmation runs on its own
				// thread and actionPerformed returns at once.
				new QuitThread(e.getSource());
			}
			else if ((o == minimizeNoText) || (o == minimizeText))
			{
				// Minimizing only acts when the container is a JFrame; otherwise the click does
				// nothing.
				if (rpc != null && rpc instanceof JFrame)
				{
					final JFrame frame = (JFrame) rpc;
					final int width = 300;
					final int height = 400;
					frame.setSize(width, height);
					final Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
					final Dimension dim = defaultToolkit.getScreenSize();
					final Insets screenInsets = defaultToolkit.getScreenInsets(frame.getGraphicsConfiguration());
					// The frame is placed in the bottom-right corner of the usable screen: on a
					// 1920x1080 screen with a 40 px bottom inset, x = 1920 - 0 - 300 = 1620 and y
					// = 1080 - 40 - 400 = 640.
					final int x = dim.width - screenInsets.right - width;
					final int y = dim.height - screenInsets.bottom - height;
					frame.setLocation(x, y);
				}
			}
		}
	}

	class QuitThread extends Thread
	{
		private Object source;

		public QuitThread(Object source)
		{
			this.source = source;
			start();
		}

		@Override
		public void run()
		{
			RootPaneContainer rpc = null;
			if (source instanceof Component)
				rpc = SwingUtil.getRootPaneContainer((Component) source);
			OKCancelDialog dialog = new OKCancelDialog(rpc, 390, 80
					+ SimpleHelpLiquidLnfFrame.EMPTY_WINDOW_DECORATIONS_HEIGHT, Language.get("CONFIRM_CLOSE_TITLE"),
					true, ImageLoader.getImageIcon("images/48/general/warning.png"))
			{
				@Override
				protected String getOKButtonText()
				{
					return Language.get("CLOSE_SESSION");
				}

				@Override
				protected String getCancelButtonText()
				{
					return Language.get("CANCEL");
				}

				@Override
				protected String getDescription()
				{
					return Language.get("CONFIRM_CLOSE_CUSTOMER");
				}

				@Override
				protected CUIField[] initFields()
				{
					return new CUIField[0];
				}

				@Override
				protected void collectDataAfterOKPressed()
				{

				}
			};

			try
			{
				// A failure loading the branding logo is printed and ignored, so the dialog still
				// appears.
				dialog.setDialogIconImage(ClientBranding.get().getLogo32(true).getImage());
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}

			dialog.showDialog();

			// Only OK disconnects, with false; finish uses true. Cancel or closing the dialog
			// leaves the session running.
			if (dialog.isOK())
				controller.disconnect(false);
		}
	}

	/**
	 * Standalone test harness: the panel gets no controller, UI or container, and an avatar is
	 * read from avatar.png in the working directory only if that file exists.
	 */
	public static void main(String[] args) throws IOException
	{
		AntiAliasingEnforcer.tryToSetAllFontsAntialiased();
		JFrame frame = SimpleHelpLiquidLnfFrame.getTestFrame();
		Language.loadTranslations();
		System.out.println("CONFIRM_CLOSE_CUSTOMER = " + Language.get("CONFIRM_CLOSE_CUSTOMER"));
		File avatarFile = new File("avatar.png");
		byte[] avatar = null;
		if (avatarFile.exists())
			avatar = FileUtil.readFile(avatarFile);
		final ServerChatPanel chatPanel = new ServerChatPanel(Language.DEFLANG, null, null, null, null, false, false);
		chatPanel.setAvatar(avatar, "localhost", "localhost");
		frame.getContentPane().add(chatPanel.getRootComponent());
		frame.setVisible(true);

		new Thread()
		{
			@Override
			public void run()
			{
				chatPanel.addMessage(
						"Customer names can also be very long especially if they are default remote access service names with all the guff",
						"server",
						"This is a very long message. The idea is that this is the sort of thing that you might see frequently when someone is unhappy.");

				boolean alternate = true;
				int alternator = 0;

				// Loops without end, adding a message roughly every 100 ms, with alternator
				// switching between the "server" sender and the "localhost" sender, and then
				// sending a typing notice.
				while (true)
				{
					alternator++;
					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}

					if (alternate == false)
					{
						if ((System.currentTimeMillis() % 5) == 0)
							chatPanel
									.addMessage(
											"Customer names can also be very long especially if they are default remote access service names with all the guff",
											"server",
											"This is a very long message. The idea is that this is the sort of thing that you might see frequently when someone is unhappy.");
						else
							chatPanel
									.addMessage(
											"localhost",
											"localhost",
											"Customer names can also be very long especially if they are default remote access service names with all the guff. Customer names can also be very long especially if they are default remote access service names with all the guff");
					}
					else
					{
						if ((alternator % 2) == 0)
							chatPanel
									.addMessage(
											"Customer names can also be very long especially if they are default remote access service names with all the guff",
											"server",
											"This is a very long message. The idea is that this is the sort of thing that you might see frequently when someone is unhappy.");
						else
							chatPanel
									.addMessage(
											"localhost",
											"localhost",
											"Customer names can also be very long especially if they are default remote access service names with all the guff. Customer names can also be very long especially if they are default remote access service names with all the guff");
					}

					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}

					System.out.println("Update is typing...");
					String s = "w lkasjd lkajs ldjasl kdjlaks jdlaksj dlkajs ldkjasl kdjlaskj dlakjs ldkasj ldkals kdjlaksj ldkjas lkdjal ksjdlkajs ldkjals kdjla ksjooooot";
					// Cuts the typing name to its first 40 characters before appending the
					// translated suffix.
					if (s.length() > 40)
						s = s.substring(0, 40);
					chatPanel.updateIsTyping(s + " " + Language.get("IS_TYPING"));
				}
			}
		}.start();
	}

	@Override
	protected boolean isTechnicianMessage(String user_name, String host_name)
	{
		// Any host other than "server" counts as a technician; host_name must be non-null.
		return !host_name.equals("server");
	}

	class ResizeComponentListener extends ComponentAdapter
	{
		/**
		 * Starts true because initGraphics puts the labelled row into button_panel first.
		 */
		private boolean textVisible = true;

		@Override
		public void componentResized(ComponentEvent e)
		{
			Component c = (Component) e.getSource();
			// The rows are swapped only when the width crosses the threshold, not on every resize.
			// With a threshold of 316, a width of 300 switches to icons, and 316 or more switches
			// back to labels.
			if ((requiredWidthForTextButtons > c.getWidth()) && (textVisible))
			{
				textVisible = false;
				button_panel.removeAll();
				button_panel.add(button_panel_notext);
				button_panel.revalidate();
				button_panel.repaint();
			}
			else if ((requiredWidthForTextButtons <= c.getWidth()) && (!textVisible))
			{
				textVisible = true;
				button_panel.removeAll();
				button_panel.add(button_panel_text);
				button_panel.revalidate();
				button_panel.repaint();
			}
		}
	}

	@Override
	public void notifyKeyTyped()
	{
		// The typing notice carries this panel's display name and is skipped when there is no
		// controller.
		if (controller != null)
			controller.notifyThatUserIsTyping(displayName);
	}

	public void saveTranscript()
	{
		// The transcript is saved from the superclass's chat document, using the container as
		// parent.
		TranscriptSaver.saveTranscript(rpc, super.getChatDocument());
	}

	public void reconnect()
	{
	}

	// Called from finished panel
	public void finish()
	{
		// The frame is hidden before disconnecting; unlike sendMessage, this requires a non-null
		// controller.
		if (rpc != null && rpc instanceof JFrame)
		{
			((JFrame)rpc).setVisible(false);
		}
		controller.disconnect(true);
	}
}
