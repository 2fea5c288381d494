/*
 * Shows the detail area for whatever is selected in a machine tree: nothing, one machine, several
 * machines, a filter-specific action page, or a configure page. Exactly one of these is the only
 * child of rootComponent, and setCoreComponent or initUIWithConfigureForMachine swaps it.
 * Selection calls and model updates lead to initUIWithSingleMachine or initUIForMultipleMachines.
 * The single-machine path refreshes the button bar, the file pane, the tables and reusable label
 * rows for disks, processes and network, all read from the machine's MachineInfo. Button clicks
 * and notes edits go out through the AccessPanelListener. The filter processor must be set through
 * setAncestorFilterProcessor before a selection call for its page to replace the normal view.
 */
package com.syrorio.shelp.tech.access;

import com.syrorio.shelp.mdupload.fs.FSPane.DoTransition;
import aurelienribon.slidinglayout.SLAnimator;
import aurelienribon.slidinglayout.SLConfig;
import aurelienribon.slidinglayout.SLKeyframe;
import aurelienribon.slidinglayout.SLPanel;
import aurelienribon.slidinglayout.SLSide;
import aurelienribon.slidinglayout.SLTransition;

import com.syrorio.sdesktop.util.Version;
import com.syrorio.sgateway.ServiceConfigureListener;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.mdupload.fs.FSPane;
import com.syrorio.shelp.mdupload.fs.GFile;
import com.syrorio.shelp.mdupload.fs.TechClientFS;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.proxy.types.NetAdapter;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.access.details.ActiveSessionTable;
import com.syrorio.shelp.tech.access.details.AdvancedPanel;
import com.syrorio.shelp.tech.access.details.MachineAlertsTable;
import com.syrorio.shelp.tech.access.details.MachineConfigurePanel;
import com.syrorio.shelp.tech.access.details.ProblemsPanel;
import com.syrorio.shelp.tech.access.details.RDPSessionTable;
import com.syrorio.shelp.tech.access.details.SystemPanel;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineModelChangeListener;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.access.model.machine.filters.RunToolMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.filters.StopMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.filters.UpdateMachineFilter;
import com.syrorio.shelp.tech.access.service.StopSGServiceUI;
import com.syrorio.shelp.tech.access.service.UpdateSGServiceUI;
import com.syrorio.shelp.tech.access.utils.MachineSelection;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertTreeModel;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;
import com.syrorio.shelp.tech.hierarchy.utils.TreeSelection;
import com.syrorio.shelp.tech.utils.StrippedContentPanel;
import com.syrorio.shelp.util.swing.CopyToClipboardButton;
import com.syrorio.shelp.util.swing.ShPopupMenuButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.RootPaneContainer;
import javax.swing.Timer;

import utils.message.Message;
import utils.progtools.Cache;
import utils.swing.MiniStatGraph;
import utils.swing.MiniStatGraphPanel;
import utils.swing.SwingUtil;
import utils.swing.components.JEditableLabel;
import utils.swing.components.JWrapLabel;
import utils.swing.components.switches.steelcheckbox.ColorDef;
import utils.swing.components.switches.steelcheckbox.SteelCheckBox;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.SegmentedButtonGroup;
import utils.swing.icons.MultiIcon;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * One object serves as model listener, editable-label listener, configure listener and action
 * listener, so every button, table and configure panel here registers this same instance and its
 * handlers share the selection fields below.
 */
public class MachineDetailsPanel implements MachineModelChangeListener, JEditableLabel.EditListener, ServiceConfigureListener, ActionListener
{
	/**
	 * A 1x1 GridLayout makes the single child fill the whole area; the core-component swapping
	 * relies on there being at most one child.
	 */
	private JPanel rootComponent = new JPanel(new GridLayout(1, 1));

	/**
	 * Holds the button bar at the top and the sliding view container in the centre; it is the core
	 * component only for an ordinary single-machine selection.
	 */
	private JPanel containerSingle = new JPanel();
	private SLPanel containerSliding = new SLPanel();
	/**
	 * Receives the titled sections added through singleWrapper in initUI, and is also wrapped by
	 * scrollContent for the info view.
	 */
	private GbPanel contentSingle = new GbPanel();
	private StrippedContentPanel singleWrapper = new StrippedContentPanel(contentSingle, false);
	/**
	 * This AdvancedPanel instance is shown for a multi-machine selection and also serves the
	 * run-tool popup; advancedPanel is a second instance used as the single machine's advanced
	 * view.
	 */
	private AdvancedPanel contentMultiple;
	/**
	 * Holds the MachineConfigurePanel while a machine is being configured; its content is replaced
	 * on each configure request.
	 */
	private JPanel contentConfigure = new JPanel(new BorderLayout());

	/**
	 * Formats disk and process percentages with one decimal place, for example 42.37 becomes
	 * "42.4".
	 */
	private DecimalFormat df = new DecimalFormat("0.0");

	public JPanel getRootComponent()
	{
		return rootComponent;
	}

	private MachineTreeModel model;

	private SystemPanel system = new SystemPanel(this);
	private ProblemsPanel problemsPanel = new ProblemsPanel();
	private FSPane fsPanel = new FSPane();
	private NotesPanel notesPanel = new NotesPanel();
	private AdvancedPanel advancedPanel;
	private ActiveSessionTable sessionTable;

	private RDPSessionTable rdpSessionTable;

	private MachineAlertsTable alertTable;

	private MiniStatGraphPanel cpuGraph = new MiniStatGraphPanel(new MiniStatGraph(AccessStyle.MINISTAT_BG, MiniStatGraph.GREEN, 100D));
	private MiniStatGraphPanel memGraph = new MiniStatGraphPanel(new MiniStatGraph(AccessStyle.MINISTAT_BG, MiniStatGraph.BLUE, 100D));

	/**
	 * Every user action, permission lookup and TechClient access in this panel goes through this
	 * listener; it is fixed at construction.
	 */
	private AccessPanelListener accessPanelListener;

	/**
	 * First machine of the current single selection, or null after an empty single selection;
	 * initUIForMultipleMachines and initUIWithNoSelection leave it unchanged. Button handlers,
	 * notes and link text all read it.
	 */
	private Machine machine;
	/**
	 * Updated only when a non-null single selection arrives, so after an empty selection it still
	 * names the previous group.
	 */
	private MachineGroup parentGroup;
	/**
	 * After each selection call that runs to completion, at most one of selection and
	 * multipleSelection is non-null.
	 */
	private TreeSelection<MachineGroup, Machine>.SelectedGroup selection;
	private MachineSelection multipleSelection;

	/**
	 * initUI runs last, after alertModel is stored, because the alert table is built from
	 * alertModel during initUI.
	 */
	public MachineDetailsPanel(AccessPanelListener accessPanelListener, MachineTreeModel machineModel, AlertTreeModel alertModel)
	{
		this.accessPanelListener = accessPanelListener;
		this.model = machineModel;
		this.alertModel = alertModel;
		initUI();
	}

	JPanel buttonBar = new JPanel();
	/**
	 * The popup menu is requested from the listener each time it opens, so it always targets the
	 * machine selected at that moment.
	 */
	ShPopupMenuButton connect = new ShPopupMenuButton(Language.DEFLANG.getString("CONNECT"), null)
	{
		@Override
		public JPopupMenu getPopupMenu()
		{
			return accessPanelListener.getMachineConnectionMenu(machine);
		}
	};
	JButton terminalConnect = new JButton(Language.get("CONNECT"));
	JPanel viewsPanel = new JPanel();
	JToggleButton infoViewButton = new JToggleButton(ImageLoader.getImageIcon("images/16/general/details_blue.png"));
	JToggleButton fileViewButton = new JToggleButton(ImageLoader.getImageIcon("images/16/computer/folder.png"));
	JToggleButton notesViewButton = new JToggleButton(ImageLoader.getImageIcon("images/16/general/notes.png"));
	JToggleButton advancedButton = new JToggleButton(ImageLoader.getImageIcon("images/16/general/cog.png"));

	JButton upgradeButton = new JButton(Language.get("ACCESS_UPDATE"));

	JButton runTool = new JButton(ImageLoader.getImageIcon("images/16/general/toolbox.png"));

	JButton wol = new JButton(Language.get("SG_DO_WOL"));
	JButton linkButton = new JButton(ImageLoader.getImageIcon("images/16/general/internet.png"));
	JToggleButton favouriteButton = new JToggleButton(ImageLoader.getImageIcon("images/16/general/star.png"));

	private SteelCheckBox monitorButton;
	private JLabel monitorLabel;
	private JLabel linkLabelURL;
	private JLabel linkLabelTech;
	private JLabel linkLabelCmd;
	private CopyToClipboardButton copyLinkButtonURL;
	private CopyToClipboardButton copyLinkButtonTech;
	private CopyToClipboardButton copyLinkButtonCmd;
	private JPanel linkPanel;
	private JPanel linkPanelURL;
	private JPanel linkPanelTech;
	private JPanel linkPanelCmd;

	/**
	 * The first four sources are handled in every selection mode. View switches and the connect,
	 * wake and upgrade actions run only when no multi-machine selection is active.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if(e.getSource() == monitorButton)
		{
			accessPanelListener.setMonitoring(machine, monitorButton.isSelected());
		}
		else if(e.getSource() == runTool)
		{
			// Anchors the tool popup on the run-tool button and targets the first machine of the
			// single selection.
			contentMultiple.runToolPopup(selection.getFirstMachine(), runTool);
		}
		else if(e.getSource() == linkButton)
		{
			showLinksFor(machine);
		}
		else if(e.getSource() == favouriteButton)
		{
			accessPanelListener.setMachineFavourite(machine, favouriteButton.isSelected());
		}
		else if(multipleSelection == null)
		{
			// All remaining sources are buttons registered in initButtonBar, so the cast holds for
			// them.
			final AbstractButton source = (AbstractButton) e.getSource();

			if(e.getSource() == infoViewButton)
			{
				switchToInfoView();
			}
			else if(e.getSource() == fileViewButton)
			{
				switchToFileView();
			}
			else if(e.getSource() == notesViewButton)
			{
				switchToNotesView();
			}
			else if(e.getSource() == advancedButton)
			{
				switchToAdvancedView();
			}
			else
			{
				// Disables the clicked button for 1500 ms with a one-shot Swing timer, so one
				// click starts at most one connect, wake or upgrade request in that window; the
				// timer re-enables and repaints it.
				source.setEnabled(false);
				Timer reenableTimer = new Timer(1500, new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						source.setEnabled(true);
						source.repaint();
					}
				});
				reenableTimer.setRepeats(false);
				reenableTimer.start();

				// The popup button is matched by its inner source button, because that inner
				// button is what fires the event.
				if(e.getSource() == connect.getSourceButton())
				{
					accessPanelListener.connectToMachine(machine);
				}
				else if(e.getSource() == terminalConnect)
				{
					// Uses the listener's five-argument connect overload with fixed arguments for
					// headless machines.
					accessPanelListener.connectToMachine(machine, null, 4, false, false);
				}
				else if(e.getSource() == wol)
				{
					// The listener takes arrays, so the single machine is wrapped in a one-element
					// array here and for the upgrade call below.
					accessPanelListener.doWakeOnLan(new Machine[] { machine });
				}
				else if(e.getSource() == upgradeButton)
				{
					accessPanelListener.upgradeMachines(new Machine[] { machine });
				}
			}
		}
	}

	/**
	 * One layout per view. Each is a 1x1 grid on containerSliding that holds a single component.
	 */
	SLConfig contentConfig;
	SLConfig fileConfig;
	SLConfig notesConfig;
	SLConfig advancedConfig;
	JScrollPane scrollContent;
	JScrollPane advancedContent;

	/**
	 * Must run after advancedPanel exists, because advancedContent wraps it; initUI builds
	 * advancedPanel before calling this. The container starts on contentConfig, which matches the
	 * initial value of modeCurrent.
	 */
	private void initSlidingConfigs()
	{
		scrollContent = new JScrollPane(contentSingle);
		scrollContent.setBorder(BorderFactory.createEmptyBorder());
		advancedContent = new JScrollPane(advancedPanel);
		advancedContent.setBorder(BorderFactory.createEmptyBorder());

		scrollContent.getVerticalScrollBar().setUnitIncrement(SHStyle.SCROLL_UNIT_INCREMENT);
		scrollContent.getVerticalScrollBar().setBlockIncrement(SHStyle.SCROLL_BLOCK_INCREMENT);

		advancedContent.getVerticalScrollBar().setUnitIncrement(SHStyle.SCROLL_UNIT_INCREMENT);
		advancedContent.getVerticalScrollBar().setBlockIncrement(SHStyle.SCROLL_BLOCK_INCREMENT);

		// Config for content
		contentConfig = new SLConfig(containerSliding).gap(0, 0).col(1f).row(1f).place(0, 0, scrollContent);
		// Config for files
		fileConfig = new SLConfig(containerSliding).gap(0, 0).col(1f).row(1f).place(0, 0, fsPanel);
		// Config for notes
		notesConfig = new SLConfig(containerSliding).gap(0, 0).col(1f).row(1f).place(0, 0, notesPanel);
		// Config for advanced
		advancedConfig = new SLConfig(containerSliding).gap(0, 0).col(1f).row(1f).place(0, 0, advancedContent);
		// The tween manager must be set before any transition is created in switchToNewView.
		containerSliding.setTweenManager(SLAnimator.createTweenManager());
		containerSliding.initialize(contentConfig);
	}

	// Modes
	final int mode_CONTENT = 0;
	/**
	 * Mode numbers follow the left-to-right order of the view buttons, and switchToNewView
	 * compares them to decide the slide direction.
	 */
	final int mode_FILES = 1;
	final int mode_NOTES = 2;
	final int mode_ADVANCED = 3;

	/**
	 * Duration passed to every keyframe, so every view change animates for the same time.
	 */
	float modeTime = 0.5f;

	// Start on content
	int modeCurrent = mode_CONTENT;

	/**
	 * Does nothing if the requested mode is already current. A higher mode slides in from the
	 * right and a lower one from the left; for example, NOTES (2) to FILES (1) enters from the
	 * left. modeCurrent changes as soon as the transition starts, not when it ends.
	 */
	private void switchToNewView(SLConfig myConfig, int myMode, Component myComponent)
	{
		if(modeCurrent != myMode)
		{
			SLSide mySide = myMode > modeCurrent ? SLSide.RIGHT : SLSide.LEFT;
			SLTransition trans = containerSliding.createTransition().push(
					new SLKeyframe(myConfig, modeTime).setStartSide(mySide, myComponent));
			new DoTransition(trans).start();
			modeCurrent = myMode;
		}
	}

	// The selected mode at the time that the
	// "machine isn't available" view kicked in.
	int modeAvailable = mode_CONTENT;

	/**
	 * Remembers the mode that was showing so switchToPreviousAvailable can return to it, then
	 * forces the info view.
	 */
	private void switchToUnavailable()
	{
		modeAvailable = modeCurrent;
		switchToInfoView();
	}

	/**
	 * Replays the mode saved by switchToUnavailable; each value of modeAvailable maps to its own
	 * switch method.
	 */
	private void switchToPreviousAvailable()
	{
		if(modeAvailable == mode_CONTENT)
			switchToInfoView();
		else if(modeAvailable == mode_FILES)
			switchToFileView();
		else if(modeAvailable == mode_NOTES)
			switchToNotesView();
		else if(modeAvailable == mode_ADVANCED)
			switchToAdvancedView();
	}

	private void switchToInfoView()
	{
		switchToNewView(contentConfig, mode_CONTENT, scrollContent);
	}

	private void switchToFileView()
	{
		switchToNewView(fileConfig, mode_FILES, fsPanel);
	}

	private void switchToNotesView()
	{
		switchToNewView(notesConfig, mode_NOTES, notesPanel);
	}

	private void switchToAdvancedView()
	{
		switchToNewView(advancedConfig, mode_ADVANCED, advancedContent);
	}

	/**
	 * Toggles the links strip; the link texts are rebuilt only when the strip opens.
	 */
	private void showLinksFor(Machine machine)
	{
		if(linkPanel.isVisible())
		{
			linkPanel.setVisible(false);
		}
		else
		{
			setLinkText(machine);
			linkPanel.setVisible(true);
		}
	}

	private void setLinkText(Machine machine)
	{
		String machineName = machine.getMachineName().toString();
		String machineID = machine.getMachineID();

		try
		{
			machineName = URLEncoder.encode(machineName, "UTF-8");
		}
		catch(UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}

		TechClient client = accessPanelListener.getTechClient();
		String linkByID = new StringBuilder("http://").append(client.getHost()).append(":").append(client.getPort())
				.append("/technician?machine=").append(machineID).toString();

		// The protocol link and the command-line link carry only the machine ID.
		String linkByTechClient = new StringBuilder(String.valueOf(OemBranding.OEM_PROTOCOL_NAME)).append("://?JW_machine=")
				.append(machineID).toString();

		String linkByCmdLine = new StringBuilder("TechClient.exe JWVAPP SessionUI JW_launchapi=yes JW_machine=").append(machineID)
				.toString();

		linkLabelURL.setText(linkByID);
		linkLabelTech.setText(linkByTechClient);
		linkLabelCmd.setText(linkByCmdLine);
	}

	/**
	 * Builds three identical rows, each with a caption on the west, the link label in the centre
	 * and a copy button on the east. Each label reports a preferred width of 10, so long links
	 * cannot widen the bar; BorderLayout still stretches the centre label to the space left over.
	 */
	private void initLinksPanel()
	{
		JLabel descURL = new JLabel(Language.get("ACCESS_URL_LABEL") + ": ");
		linkLabelURL = new JLabel("")
		{
			@Override
			public Dimension getPreferredSize()
			{
				Dimension dim = super.getPreferredSize();
				dim.width = 10;
				return dim;
			}
		};
		descURL.setForeground(AccessStyle.GROUP_TITLE_FONT_COLOR);
		// The copy button reads the label text at click time, so it always copies what setLinkText
		// last wrote.
		copyLinkButtonURL = new CopyToClipboardButton()
		{
			@Override
			public String getClipboardText()
			{
				return linkLabelURL.getText();
			}
		};
		descURL.setFont(AccessStyle.GROUP_MONITOR_FONT);
		linkLabelURL.setFont(AccessStyle.GROUP_MONITOR_FONT);

		linkPanelURL = new JPanel(new BorderLayout(5, 5));
		linkPanelURL.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0,
				AccessStyle.GROUP_TITLE_BORDER_TOP), BorderFactory.createEmptyBorder(5, 10, 5, 10)));
		linkPanelURL.setBackground(SHStyle.BACKGROUND_COLOR);
		linkPanelURL.add(descURL, "West");
		linkPanelURL.add(linkLabelURL, "Center");
		linkPanelURL.add(copyLinkButtonURL.getRootComponent(), "East");

		JLabel descTech = new JLabel(Language.get("ACCESS_TECH_URL_LABEL") + ": ");
		linkLabelTech = new JLabel("")
		{
			@Override
			public Dimension getPreferredSize()
			{
				Dimension dim = super.getPreferredSize();
				dim.width = 10;
				return dim;
			}
		};
		descTech.setForeground(AccessStyle.GROUP_TITLE_FONT_COLOR);
		copyLinkButtonTech = new CopyToClipboardButton()
		{
			@Override
			public String getClipboardText()
			{
				return linkLabelTech.getText();
			}
		};
		descTech.setFont(AccessStyle.GROUP_MONITOR_FONT);
		linkLabelTech.setFont(AccessStyle.GROUP_MONITOR_FONT);

		linkPanelTech = new JPanel(new BorderLayout(5, 5));
		linkPanelTech.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0,
				AccessStyle.GROUP_TITLE_BORDER_TOP), BorderFactory.createEmptyBorder(5, 10, 5, 10)));
		linkPanelTech.setBackground(SHStyle.BACKGROUND_COLOR);
		linkPanelTech.add(descTech, "West");
		linkPanelTech.add(linkLabelTech, "Center");
		linkPanelTech.add(copyLinkButtonTech.getRootComponent(), "East");

		JLabel descCmd = new JLabel(Language.get("ACCESS_TECH_CMD_LABEL") + ": ");
		linkLabelCmd = new JLabel("")
		{
			@Override
			public Dimension getPreferredSize()
			{
				Dimension dim = super.getPreferredSize();
				dim.width = 10;
				return dim;
			}
		};
		descCmd.setForeground(AccessStyle.GROUP_TITLE_FONT_COLOR);
		copyLinkButtonCmd = new CopyToClipboardButton()
		{
			@Override
			public String getClipboardText()
			{
				return linkLabelCmd.getText();
			}
		};
		descCmd.setFont(AccessStyle.GROUP_MONITOR_FONT);
		linkLabelCmd.setFont(AccessStyle.GROUP_MONITOR_FONT);

		linkPanelCmd = new JPanel(new BorderLayout(5, 5));
		linkPanelCmd.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0,
				AccessStyle.GROUP_TITLE_BORDER_TOP), BorderFactory.createEmptyBorder(5, 10, 5, 10)));
		linkPanelCmd.setBackground(SHStyle.BACKGROUND_COLOR);
		linkPanelCmd.add(descCmd, "West");
		linkPanelCmd.add(linkLabelCmd, "Center");
		linkPanelCmd.add(copyLinkButtonCmd.getRootComponent(), "East");

		// Gives the three captions the width of the widest one so the link columns line up.
		SwingUtil.setSizesToWidest(new JComponent[] { descURL, descTech, descCmd });

		linkPanel = new JPanel();
		linkPanel.setLayout(new GridLayout(3, 1));
		linkPanel.add(linkPanelURL);
		linkPanel.add(linkPanelTech);
		linkPanel.add(linkPanelCmd);
		// Starts hidden; showLinksFor toggles it.
		linkPanel.setVisible(false);
	}

	private void initButtonBar()
	{
		buttonBar.setLayout(new BorderLayout());
		buttonBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, AccessStyle.DETAILS_CONTENT_BORDER));
		buttonBar.setBackground(SHStyle.BACKGROUND_COLOR);

		infoViewButton.setToolTipText(Language.get("ACCESS_INFO_TOOLTIP"));
		fileViewButton.setToolTipText(Language.get("ACCESS_FILES_TOOLTIP"));
		notesViewButton.setToolTipText(Language.get("ACCESS_NOTES_TOOLTIP"));
		advancedButton.setToolTipText(Language.get("ACCESS_ADVANCED_TOOLTIP"));
		runTool.setToolTipText(Language.get("TOOLBOX_RUN"));

		// Gives the four view toggles a segmented look; the ButtonGroup below makes them mutually
		// exclusive.
		SegmentedButtonGroup.createSegmentedButtonGroup(infoViewButton, fileViewButton, notesViewButton, advancedButton);

		viewsPanel.setLayout(new GridLayout(1, 3));
		viewsPanel.add(infoViewButton);
		viewsPanel.add(fileViewButton);
		viewsPanel.add(notesViewButton);
		viewsPanel.add(advancedButton);

		// Make sure that info view is selected, without triggering any of the
		// listeners
		infoViewButton.setSelected(true);

		viewsPanel.setBackground(SHStyle.BACKGROUND_COLOR);
		ButtonGroup bg = new ButtonGroup();
		bg.add(infoViewButton);
		bg.add(fileViewButton);
		bg.add(notesViewButton);
		bg.add(advancedButton);

		JPanel middlePanel = new JPanel(new FlowLayout());
		middlePanel.setBackground(SHStyle.BACKGROUND_COLOR);

		middlePanel.add(connect);
		middlePanel.add(terminalConnect);
		middlePanel.add(upgradeButton);
		middlePanel.add(wol);
		middlePanel.add(runTool);
		middlePanel.add(viewsPanel);

		JPanel smallButtonsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));

		smallButtonsPanel.setBackground(SHStyle.BACKGROUND_COLOR);
		smallButtonsPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

		smallButtonsPanel.add(linkButton);
		smallButtonsPanel.add(favouriteButton);

		linkButton.setToolTipText(Language.get("ACCESS_LINK_TOOLTIP"));
		favouriteButton.setToolTipText(Language.get("ACCESS_FAVOURITE_TOOLTIP"));

		// Do this after adding of items
		SwingUtil.setWidth(linkButton, fileViewButton.getPreferredSize().width);
		// Gives the link and favourite buttons the same width as a view toggle's preferred width,
		// which exists only once the toggle has its icon.
		SwingUtil.setWidth(favouriteButton, fileViewButton.getPreferredSize().width);

		// Right hand panel to hold the MONITOR stuff
		JPanel monitorPanel = new JPanel(new BorderLayout(5, 5));
		// Holds the monitor caption, the monitor switch and the two small buttons on the right
		// side of the bar.
		monitorPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		monitorPanel.setBackground(SHStyle.BACKGROUND_COLOR);

		monitorButton = new SteelCheckBox(ColorDef.GREEN);
		monitorButton.setBackground(SHStyle.BACKGROUND_COLOR);
		// The monitor switch reports through actionPerformed, which sends its selected state to
		// the listener for the current machine.
		monitorButton.addActionListener(this);

		monitorLabel = new JLabel(Language.get("MONITOR"));
		monitorLabel.setFont(AccessStyle.GROUP_MONITOR_FONT);
		monitorLabel.setForeground(AccessStyle.GROUP_TITLE_FONT_COLOR);

		monitorPanel.add(monitorLabel, "West");
		monitorPanel.add(monitorButton, "Center");
		monitorPanel.add(smallButtonsPanel, "East");

		buttonBar.add(middlePanel, "West");
		buttonBar.add(monitorPanel, "East");

		terminalConnect.addActionListener(this);
		connect.addActionListener(this);
		wol.addActionListener(this);
		runTool.addActionListener(this);
		upgradeButton.addActionListener(this);
		linkButton.addActionListener(this);
		favouriteButton.addActionListener(this);
		// The view toggles get listeners only here, after info view was preselected, so that
		// preselection triggers no view switch.
		infoViewButton.addActionListener(this);
		fileViewButton.addActionListener(this);
		notesViewButton.addActionListener(this);
		advancedButton.addActionListener(this);

		// Make the buttons match each other's height to stop the whole bar changing height
		final int targetHeight = connect.getPreferredSize().height;
		// These height settings keep the bar from changing height as buttons are shown and hidden
		// per machine.
		SwingUtil.setHeight(terminalConnect, targetHeight);
		SwingUtil.setHeight(wol, targetHeight);
		SwingUtil.setHeight(runTool, targetHeight);
		SwingUtil.setHeight(upgradeButton, targetHeight);
		SwingUtil.setHeight(linkButton, targetHeight);
		SwingUtil.setHeight(favouriteButton, targetHeight);
		SwingUtil.setHeight(infoViewButton, targetHeight);
		SwingUtil.setHeight(fileViewButton, targetHeight);
		SwingUtil.setHeight(notesViewButton, targetHeight);
		SwingUtil.setHeight(advancedButton, targetHeight);

		// Built last and placed south, so opening the links strip makes the bar grow downward
		// under the buttons.
		initLinksPanel();

		buttonBar.add(linkPanel, "South");
	}

	/**
	 * Order matters. The tables and advancedPanel must exist before initSlidingConfigs wraps them,
	 * and sections are added to singleWrapper in display order: system, problems, stats, sessions,
	 * RDP, alerts, disks, processes, network. The version label goes last.
	 */
	private void initUI()
	{
		contentMultiple = new AdvancedPanel(accessPanelListener);
		sessionTable = new ActiveSessionTable(model, accessPanelListener);
		rdpSessionTable = new RDPSessionTable(model, accessPanelListener);
		alertTable = new MachineAlertsTable(alertModel, accessPanelListener);
		advancedPanel = new AdvancedPanel(accessPanelListener);
		initButtonBar();
		containerSingle.setLayout(new BorderLayout());
		containerSingle.add(BorderLayout.NORTH, buttonBar);
		containerSingle.add(BorderLayout.CENTER, containerSliding);
		containerSingle.setBackground(SHStyle.BACKGROUND_COLOR);
		containerSliding.setBackground(SHStyle.BACKGROUND_COLOR);
		initSlidingConfigs();

		systemSection = singleWrapper.addContent(system, null);

		problemsPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		problemsSection = singleWrapper.addContent(problemsPanel, null, false);
		// The problems section stays hidden until a selected machine reports a problem.
		problemsSection.setVisible(false);

		Dimension size = new Dimension(150, 60);
		cpuGraph.setSize(size);
		memGraph.setSize(size);
		cpuGraph.setPreferredSize(size);
		memGraph.setPreferredSize(size);
		cpuGraph.setMinimumSize(size);
		memGraph.setMinimumSize(size);

		cpuLabel = new JLabel();
		memLabel = new JLabel();
		// Negative values show the titles alone, with no percentages, until real data arrives.
		setLatestCPUandMem(-1D, -1D);
		cpuLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		memLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		memLabel.setHorizontalAlignment(JLabel.CENTER);

		GbPanel panel = new GbPanel();
		// Columns run CPU label, CPU graph, memory graph, memory label. The graphs anchor towards
		// each other, so the labels sit on the outer sides.
		panel.add(cpuLabel, 0, 0, 1, 1, 0, 1, GridBagConstraints.EAST, 0, new Insets(0, 5, 0, 5));
		panel.add(cpuGraph, 1, 0, 1, 1, 0, 1, GridBagConstraints.EAST, 0, new Insets(0, 5, 0, 5));
		panel.add(memGraph, 2, 0, 1, 1, 0, 1, GridBagConstraints.WEST, 0, new Insets(0, 5, 0, 5));
		panel.add(memLabel, 3, 0, 1, 1, 0, 1, GridBagConstraints.WEST, 0, new Insets(0, 5, 0, 5));

		statsSection = singleWrapper.addContent(panel, null);
		sessionSection = singleWrapper.addContent(sessionTable.getRootComponent(), Language.get("ACTIVE_SESSIONS"));
		rdpSection = singleWrapper.addContent(rdpSessionTable.getRootComponent(), Language.get("RDP_SESSIONS"));
		// Expanding the alerts section loads the machine's full alert list and not only the
		// triggered ones.
		alertSection = singleWrapper.addContent(alertTable.getRootComponent(), Language.get("ALERTS"),
				new StrippedContentPanel.StrippedContentPanelListener()
				{

					@Override
					public void sectionExpanded()
					{
						loadAllAlerts();
					}
				}, Language.get("TOOLTIP_SHOW_ALL_ALERTS"));

		disksPanel = new GbPanel();
		disksPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		disksSection = singleWrapper.addContent(disksPanel, Language.get("ACCESS_DISK_USAGE"));

		cpuPanel = new GbPanel();
		cpuPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		cpuSection = singleWrapper.addContent(cpuPanel, Language.get("ACCESS_PROCESS_OFFENDERS"));

		networkPanel = new GbPanel();
		networkPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		networkSection = singleWrapper.addContent(networkPanel, Language.get("ACCESS_NETWORK_IPS"));

		JPanel versionPanel = new JPanel(new GridLayout(1, 1));
		versionLabel = new JLabel();
		versionLabel.setFont(SHStyle.smallFont);
		versionLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
		versionLabel.setHorizontalAlignment(JLabel.CENTER);
		versionLabel.setVerticalAlignment(JLabel.BOTTOM);
		versionPanel.add(versionLabel);
		contentSingle.add(versionPanel, 0, contentSingle.getComponentCount(), 1, 1, 10, 1, GridBagConstraints.CENTER,
				GridBagConstraints.VERTICAL);

		// Force the alert title button to be the
		// same height as the others. Other buttons will
		// grow to this size when components are added
		// or removed
		final int targetHeight = connect.getPreferredSize().height;
		alertSection.setButtonHeight(targetHeight);
	}

	private StrippedContentPanel.TitledSection alertSection;
	private JPanel problemsSection;
	private JPanel systemSection;
	private JPanel sessionSection;
	private JPanel rdpSection;
	private JPanel statsSection;
	private JPanel cpuSection;
	private JPanel disksSection;
	private JPanel networkSection;
	private JLabel versionLabel;

	private GbPanel cpuPanel;
	private GbPanel disksPanel;
	private GbPanel networkPanel;

	private Image previousScreenshot;
	private int previousScreenshotHashcode;

	/**
	 * Locale percent formatter; it expects a fraction, so callers divide by 100 first.
	 */
	NumberFormat percentFormat = NumberFormat.getPercentInstance();

	/**
	 * A negative value means no data: the title is shown alone, with each space turned into an
	 * HTML line break. Otherwise the value is rounded to a whole percent and shown in large type
	 * above the title; for example, cpu 37.6 rounds to 38, becomes 0.38 and is formatted as "38%".
	 */
	private void setLatestCPUandMem(double cpu, double mem)
	{
		String cpuTitle = Language.get("CPU_USAGE_TITLE");

		if(cpu < 0D)
		{
			cpuTitle = cpuTitle.replace(" ", "<br>");
			cpuTitle = "<html><p align=center>" + cpuTitle;
		}
		else
		{
			double roundedCpu = Math.round(cpu);
			roundedCpu = roundedCpu / 100D;
			cpuTitle = "<html><p align=center><font size=6>" + percentFormat.format(roundedCpu) + "</font><br>" + cpuTitle;
		}

		cpuLabel.setText(cpuTitle);

		String memTitle = Language.get("MEMORY_USAGE_TITLE");

		if(mem < 0D)
		{
			memTitle = memTitle.replace(" ", "<br>");
			memTitle = "<html><p align=center>" + memTitle;
		}
		else
		{
			double roundedMem = Math.round(mem);
			roundedMem = roundedMem / 100D;
			memTitle = "<html><p align=center><font size=6>" + percentFormat.format(roundedMem) + "</font><br>" + memTitle;
		}

		memLabel.setText(memTitle);

	}

	private JLabel memLabel;
	private JLabel cpuLabel;
	/**
	 * Both flags stay false until updateUIWithPermissions runs; initButtonBarFor combines them
	 * with each machine's state.
	 */
	private boolean canManageMonitoring = false;
	private boolean canUpgradeMachines = false;

	/**
	 * Pushes permissions into both AdvancedPanel instances and the system panel. Upgrade and
	 * monitor visibility set here is narrowed again per machine in initButtonBarFor.
	 */
	public void updateUIWithPermissions(TechGroupPermissions permissions)
	{
		contentMultiple.initUIWithPermissions(permissions);
		advancedPanel.initUIWithPermissions(permissions);

		canUpgradeMachines = permissions.canManagePersistentConnections();
		upgradeButton.setVisible(canUpgradeMachines);

		system.initUIWithPermissions(permissions);

		canManageMonitoring = permissions.canManageMonitoring();
		monitorLabel.setVisible(canManageMonitoring);
		monitorButton.setVisible(canManageMonitoring);
	}

	/**
	 * Uses the background's red channel as its grey level. Severity 0 returns that grey; higher
	 * severity raises red towards 255 and lowers green and blue by up to 60. For example, grey 240
	 * at severity 0.5 gives red 247, green 210 and blue 210. Callers clamp severity to the range 0
	 * to 1.
	 */
	private Color getColorForSeverity(double severity)
	{
		int grey = SHStyle.BACKGROUND_COLOR.getRed();
		int red = grey + (int) ((255 - grey) * severity);
		int green = grey - (int) (60 * severity);
		int blue = grey - (int) (60 * severity);
		Color sev = new Color(Math.min(255, red), Math.min(255, green), Math.min(255, blue));
		return sev;
	}

	/**
	 * Guards replacement of configurePanel, so a selection change and a configure request cannot
	 * interleave their updates to it.
	 */
	private Object CONFIGURE_LOCK = new Object();
	private MachineConfigurePanel configurePanel;

	/**
	 * Clears the single selection and expects the TreeSelection to be a MachineSelection. A stop,
	 * update or run-tool filter shows its own page for all selected elements and returns.
	 * Otherwise the machines load into contentMultiple.
	 */
	public void initUIForMultipleMachines(TreeSelection<MachineGroup, Machine> selection)
	{
		this.selection = null;
		multipleSelection = (MachineSelection) selection;

		if(selectedFilterProcessor instanceof StopMachineFilter)
		{
			StopSGServiceUI ui = ((StopMachineFilter) selectedFilterProcessor).getUi();
			setCoreComponent(ui.getRootComponent());
			ui.setSelectedMachines(selection.getAllElements());
			return;
		}

		else if(selectedFilterProcessor instanceof UpdateMachineFilter)
		{
			UpdateSGServiceUI ui = ((UpdateMachineFilter) selectedFilterProcessor).getUi();
			setCoreComponent(ui.getRootComponent());
			ui.setSelectedMachines(selection.getAllElements());

			return;
		}

		else if(selectedFilterProcessor instanceof RunToolMachineFilter)
		{
			RunToolMachineFilter.RunToolMachineUI ui = ((RunToolMachineFilter) selectedFilterProcessor).getUi();
			setCoreComponent(ui.getRootComponent());
			ui.setSelectedMachines(selection.getAllElements());

			return;
		}

		contentMultiple.initSelectedMachines(multipleSelection);
		setCoreComponent(contentMultiple);
		rootComponent.repaint();
	}

	/**
	 * Puts contentConfigure in place only if it is not already the child, then builds a new
	 * configure panel for the machine. The panel reports back through done or cancelled on this
	 * object.
	 */
	private void initUIWithConfigureForMachine(Machine machine)
	{
		if(rootComponent.getComponentCount() == 0 || rootComponent.getComponent(0) != contentConfigure)
		{
			rootComponent.removeAll();
			rootComponent.add(contentConfigure);
		}

		contentConfigure.removeAll();

		synchronized(CONFIGURE_LOCK)
		{
			configurePanel = new MachineConfigurePanel(machine, accessPanelListener, this);
			configurePanel.getRootComponent().setBorder(BorderFactory.createEmptyBorder(0, 0, 20, 0));
			contentConfigure.add(configurePanel.getRootComponent(), BorderLayout.CENTER);
		}

		rootComponent.revalidate();
		rootComponent.repaint();
	}

	/**
	 * Returns false when either selection is null; otherwise it compares the first machines by
	 * machine ID, not by identity, so a refreshed Machine object with the same ID still counts as
	 * already selected.
	 */
	private boolean isAlreadySelected(TreeSelection<MachineGroup, Machine>.SelectedGroup newSelection)
	{
		if(selection == null)
		{
			return false;
		}

		if(newSelection == null)
		{
			return false;
		}

		Machine current = selection.getFirstMachine();
		Machine newMachine = newSelection.getFirstMachine();

		if(current.getMachineID().equals(newMachine.getMachineID()))
		{
			return true;
		}

		return false;
	}

	/**
	 * Maps a row and column in a row-major grid to a child index; for example, width 3, row 2,
	 * column 1 gives index 7. It returns null when the index is past the last child.
	 */
	public JComponent getChild(JPanel parent, int row, int column, int width)
	{
		int index = row * width + column;

		if(index >= parent.getComponentCount())
		{
			return null;
		}

		return (JComponent) parent.getComponent(index);
	}

	/**
	 * Clears both selections and shows an empty panel; machine keeps its last value.
	 */
	public void initUIWithNoSelection()
	{
		selection = null;
		multipleSelection = null;
		setCoreComponent(new JPanel());
	}

	public void initUIWithSingleMachine(TreeSelection<MachineGroup, Machine>.SelectedGroup selection)
	{
		// If the machine being configured is selected again, the configure page stays up and
		// nothing is refreshed. Any other selection ends configuration with stopConfiguring(false)
		// and shows the contents panel again.
		synchronized(CONFIGURE_LOCK)
		{
			// Keep the configure page if the machine being configured is reselected
			if(isAlreadySelected(selection) && configurePanel != null && configurePanel.isConfiguring(selection.getFirstMachine()))
			{
				return;
			}

			if(configurePanel != null)
			{
				configurePanel.stopConfiguring(false);
				configurePanel = null;
				accessPanelListener.setContentsPanelVisible(true);
			}
		}

		this.selection = selection;
		multipleSelection = null;

		if(selection == null)
		{
			machine = null;
		}
		else
		{
			machine = selection.getFirstMachine();
			parentGroup = selection.group;
		}

		// No machine: shows an empty panel and skips all section updates.
		if(machine == null)
		{
			setCoreComponent(new JPanel());
			return;
		}

		if(!containerSingle.isVisible())
		{
			containerSingle.setVisible(true);
		}

		// When a stop, update or run-tool filter is active, its page replaces the detail view and
		// gets a one-element array holding the selected machine.
		if(selectedFilterProcessor instanceof StopMachineFilter)
		{
			StopSGServiceUI ui = ((StopMachineFilter) selectedFilterProcessor).getUi();
			setCoreComponent(ui.getRootComponent());
			ui.setSelectedMachines(new Machine[] { selection.getFirstMachine() });
		}

		else if(selectedFilterProcessor instanceof UpdateMachineFilter)
		{
			UpdateSGServiceUI ui = ((UpdateMachineFilter) selectedFilterProcessor).getUi();
			setCoreComponent(ui.getRootComponent());
			ui.setSelectedMachines(new Machine[] { selection.getFirstMachine() });
		}

		else if(selectedFilterProcessor instanceof RunToolMachineFilter)
		{
			RunToolMachineFilter.RunToolMachineUI ui = ((RunToolMachineFilter) selectedFilterProcessor).getUi();
			setCoreComponent(ui.getRootComponent());
			ui.setSelectedMachines(new Machine[] { selection.getFirstMachine() });
		}

		else
		{
			// Ordinary path: every section below is refreshed from the machine's current state, so
			// calling this again after a model update redraws everything.
			setCoreComponent(containerSingle);

			// Top navigation bar - content, file view, advanced
			initButtonBarFor(machine);

			// Files loader
			initFSPaneFor(machine);

			sessionTable.setSessions(machine.getActiveSessions());
			rdpSessionTable.setSessions(machine, machine.getRDPSessions());
			alertTable.setTriggeredAlerts(machine);

			boolean showMetrics = accessPanelListener.getTechClient().getPermissions().canViewMetrics();

			MachineInfo info = machine.getMachineInfo();

			system.initSystemPanelWith(machine);
			system.setVisible(true);

			// Problems
			if(machine.hasAnyProblem())
			{
				problemsSection.setVisible(true);
				problemsPanel.initFor(machine);
			}
			else
			{
				problemsSection.setVisible(false);
			}

			// Advanced tab
			MachineSelection sel = new MachineSelection();
			// The advanced view gets a new one-machine selection under the same group, so it works
			// on just this machine.
			sel.addMachines(selection.group, new Machine[] { machine });
			advancedPanel.initSelectedMachines(sel);

			notesPanel.initForMachine(machine);
			updateNotesIcon();
			setLinkText(machine);
			// setSelected fires no ActionEvent, so syncing the favourite toggle does not call
			// setMachineFavourite again.
			favouriteButton.setSelected(accessPanelListener.isMachineFavourite(machine));

			// Active sessions
			if(machine.isAvailable() && machine.getActiveSessionCount() > 0)
			{
				// The session, RDP and alert sections appear only for an available machine that
				// has at least one item of that kind.
				sessionSection.setVisible(true);
			}
			else
			{
				sessionSection.setVisible(false);
			}
			// RDP sessions
			rdpSection.setVisible(machine.isAvailable() && machine.getRDPSessionCount() > 0);

			// Alerts
			alertSection.setVisible(machine.isAvailable() && machine.getMachineInfo().getTriggeredAlertIDs().size() > 0);

			Insets tableInsets = new Insets(0, 0, 0, 0);
			// Machine stats
			if(info != null && machine.isAvailable() && machine.allowMonitoring() && machine.isMonitored() && showMetrics)
			{
				// Stats, disks and processes need machine info, availability, monitoring allowed
				// and switched on, and the metrics permission; if any is missing, the else branch
				// hides all three.
				statsSection.setVisible(true);

				cpuGraph.setData(info.getCpu());
				memGraph.setData(info.getMem());

				setLatestCPUandMem(info.getLatestCPU(), info.getLatestMem());

				// The disk message holds pairs of name and percent, read in sequence after
				// resetIndex. The loop steps by 2 over the message length, so each pass reads one
				// pair. NaN and infinite values are dropped, and the rows are sorted highest
				// first.
				Message m = info.getDetailedDisks();
				try
				{
					if(m != null)
					{
						m.resetIndex();
						ArrayList<DiskRow> diskRows = new ArrayList<DiskRow>();

						// Build list
						for(int i = 0; i < m.length(); i += 2)
						{
							DiskRow row = new DiskRow();
							row.name = m.getNextString();
							row.val = m.getNextDouble();
							if(!Double.isNaN(row.val) && !Double.isInfinite(row.val))
							{
								diskRows.add(row);
							}
						}

						Collections.sort(diskRows);
						for(int rowIndex = 0; rowIndex < diskRows.size(); rowIndex++)
						{
							DiskRow row = diskRows.get(rowIndex);
							String name = row.name;
							double val = row.val;

							// Label rows are reused by position. The row at index 0 always shows
							// the fullest disk, and new rows are created only when this refresh
							// has more entries than any refresh before it.
							DiskLabels labels = getDiskRow(rowIndex, tableInsets);
							labels.left.setText(df.format(val) + " %");
							labels.right.setText(name);
							if(name != null)
							{
								System.out.println("[MachineDetailsPanel] Got name " + rowIndex + ") '" + name + "'");
							}
							// Show a background severity based on percentage used
							double severity = Math.min(1D, Math.max(0D, (val - 50D) / 50D));
							// Severity is 0 up to 50% used, then rises linearly to 1 at 100%; for
							// example, 75% gives 0.5, a pale red background.
							Color color = getColorForSeverity(severity);
							labels.left.setBackground(color);
							labels.icon.setBackground(color);
						}

						// Other rows that need deletion?
						int count = diskRows.size();
						// Removes leftover rows from the end backwards, so list indices stay
						// valid; for example, 5 old rows and 3 new entries remove indices 4 and 3
						// with their three labels each.
						for(int i = diskLabelList.size() - 1; i >= count; i--)
						{
							DiskLabels labels = diskLabelList.remove(i);
							disksPanel.remove(labels.icon);
							disksPanel.remove(labels.left);
							disksPanel.remove(labels.right);
						}
						disksSection.setVisible(m.length() > 0);
						disksPanel.revalidate();
						disksPanel.repaint();
					}
					else
					{
						disksSection.setVisible(false);
					}
				}
				catch(Throwable t)
				{
					disksSection.setVisible(false);
					System.out.println("[MachineDetailsPanel] Problem processing disks section");
					System.out.println(m);
					t.printStackTrace();
				}

				// Process data uses the same name and percent pair layout and the same reuse, sort
				// and trim steps, with its own label list.
				Message m1 = info.getDetailedProcs();
				try
				{
					if(m1 != null)
					{
						m1.resetIndex();
						ArrayList<ProcessRow> processRows = new ArrayList<ProcessRow>();

						// Build list
						for(int i = 0; i < m1.length(); i += 2)
						{
							ProcessRow row = new ProcessRow();
							row.name = m1.getNextString();
							row.val = m1.getNextDouble();
							processRows.add(row);
						}

						Collections.sort(processRows);
						for(int rowIndex = 0; rowIndex < processRows.size(); rowIndex++)
						{
							ProcessRow row = processRows.get(rowIndex);

							CPULabels labels = getCPURow(rowIndex, tableInsets);
							labels.left.setText(df.format(row.val) + " %");
							labels.right.setText(row.name);
							// Show a background severity based on percentage used
							double severity = Math.min(1D, Math.max(0D, (row.val - 50D) / 50D));
							Color color = getColorForSeverity(severity);
							labels.left.setBackground(color);
							labels.icon.setBackground(color);
						}

						// Other rows that need deletion?
						int count = processRows.size();
						for(int i = cpuLabelList.size() - 1; i >= count; i--)
						{
							CPULabels labels = cpuLabelList.remove(i);
							cpuPanel.remove(labels.icon);
							cpuPanel.remove(labels.left);
							cpuPanel.remove(labels.right);
						}
						cpuSection.setVisible(m1.length() != 0);

						cpuPanel.revalidate();
						cpuPanel.repaint();
					}
					else
					{
						cpuSection.setVisible(false);
					}
				}
				catch(Throwable t)
				{
					cpuSection.setVisible(false);
					System.out.println("[MachineDetailsPanel] Problem processing CPU section");
					System.out.println(m1);
					t.printStackTrace();
				}

			}
			else
			{
				cpuSection.setVisible(false);
				disksSection.setVisible(false);
				statsSection.setVisible(false);
			}

			// Screenshot of the machine
			if(machine.isAvailable() && machine.allowMonitoring())
			{
				// Decodes the JPEG bytes with ImageIO when no image is held or the hash differs.
				// If decoding throws, the previous image stays; missing bytes or missing info
				// clear it.
				if(info != null)
				{
					if(previousScreenshot == null || previousScreenshotHashcode == 0
							|| previousScreenshotHashcode != info.getSmallScreenHash())
					{
						try
						{
							if(info.getSmallScreenJpeg() != null)
							{
								previousScreenshot = ImageIO.read(new ByteArrayInputStream(info.getSmallScreenJpeg()));
							}
							else
							{
								previousScreenshot = null;
							}
						}
						catch(Throwable t)
						{
							t.printStackTrace();
						}
					}
				}
				else
				{
					previousScreenshot = null;
				}
				system.setImage(previousScreenshot);
			}
			else
			{
				system.setImage(null);
			}

			// Network shot
			if(info != null && machine.isAvailable() && showMetrics)
			{
				// The network section needs a non-blank WAN IP; a null IP is treated as empty.
				String wip = info.getWanIP();

				try
				{

					if(wip == null)
					{
						wip = "";
					}

					if(wip.trim().length() > 0)
					{
						// rowIndex counts the rows used: two optional Wi-Fi rows, one WAN row,
						// then one row per adapter.
						int rowIndex = 0;

						// WIFI stats
						double mbit = info.getWifiMbit();
						double signal = info.getWifiSignalPc();
						// The Wi-Fi rows appear only when SHOW_WIFI_STATS is set and the rate is
						// not -1; the signal is clamped to 0 to 100 first.
						if(mbit != -1 && SHOW_WIFI_STATS)
						{
							if(signal > 100D) signal = 100D;
							if(signal < 0D) signal = 0D;

							NetworkLabels labels = getNetworkRow(rowIndex, tableInsets);
							labels.icon.setIcon(ImageLoader.getImageIcon("images/16/computer/wifi_speed.png"));
							labels.icon.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 6));
							labels.name.setText(Language.get("WIFI_MBIT_RATE"));
							labels.ip.setText("" + mbit + " mbps");
							labels.mac.setText("");
							rowIndex++;

							// WIFI stats
							labels = getNetworkRow(rowIndex, tableInsets);
							labels.icon.setIcon(ImageLoader.getImageIcon("images/16/computer/wifi_signal.png"));
							labels.icon.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 6));
							labels.name.setText(Language.get("WIFI_SIGNAL_PC"));
							labels.ip.setText("" + (int) signal + "%");
							labels.mac.setText("");

							Icon green = ImageLoader.getImageIcon("images/blobs/wifi_green.png");
							Icon red = ImageLoader.getImageIcon("images/blobs/wifi_red.png");
							Icon[] icons = new Icon[10];
							int N = 0;
							// Ten blobs with thresholds 5, 15, ... 95; for example, a signal of 42
							// turns the first four green and the other six red.
							for(int i = 5; i < 100; i += 10)
							{
								if(i <= signal)
									icons[N++] = green;
								else
									icons[N++] = red;
							}

							MultiIcon mi = new MultiIcon(icons, 0);
							labels.mac.setIcon(mi);
							rowIndex++;
						}

						// WAN details
						NetworkLabels labels = getNetworkRow(rowIndex, tableInsets);
						labels.icon.setIcon(ImageLoader.getImageIcon("images/16/general/internet.png"));
						labels.icon.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 6));
						labels.name.setText("WAN");
						// HTML text lets the "IP:" prefix show in grey while the address keeps the
						// normal colour.
						labels.ip.setText("<html><font color=#626262>IP:</font> " + wip);
						labels.mac.setText("");

						// LAN details
						NetAdapter[] all = info.getNetAdapters();
						for(int k = 0; k < all.length; k++)
						{
							NetAdapter na = all[k];
							rowIndex++;
							labels = getNetworkRow(rowIndex, tableInsets);
							labels.icon.setIcon(ImageLoader.getImageIcon("images/16/computer/server_connect.png"));
							labels.icon.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 6));
							labels.name.setText("<html>" + na.name);
							labels.ip.setText("<html><font color=#626262>IP:</font> " + na.ip);
							labels.mac.setText("<html><font color=#626262>Mac:</font> " + na.mac);
						}
						// After this step rowIndex is one past the last used row. For example, no
						// Wi-Fi and two adapters use rows 0 to 2, so rows from 3 upward are
						// removed.
						rowIndex++;

						// Other rows that need deletion?
						for(int i = networkLabelList.size() - 1; i >= rowIndex; i--)
						{
							labels = networkLabelList.remove(i);
							networkPanel.remove(labels.icon);
							networkPanel.remove(labels.ip);
							networkPanel.remove(labels.mac);
							networkPanel.remove(labels.name);
						}
						networkSection.setVisible(true);

						networkPanel.revalidate();
						networkPanel.repaint();
					}
					else
					{
						networkSection.setVisible(false);
					}
				}
				catch(Throwable t)
				{
					// The exception handler hides the section, if it exists, and logs the WAN IP
					// it was working with.
					if(networkSection != null)
					{
						networkSection.setVisible(false);
					}
					System.out.println("[MachineDetailsPanel] Problem processing IP/LAN section");
					System.out.println(wip);
					t.printStackTrace();
				}
			}
			else
			{
				if(networkSection != null)
				{
					networkSection.setVisible(false);
				}
			}

			// Service build version
			if(machine.getAccessServiceVersion() != null)
			{
				// The label shows the service version, the tooltip adds the build, and without a
				// version a single space keeps the label from collapsing.
				versionLabel.setText(Language.get("SERVICE_VERSION") + " " + machine.getAccessServiceVersion());
				versionLabel.setToolTipText(Language.get("SERVICE_VERSION") + " " + machine.getAccessServiceVersion() + " - "
						+ machine.getBuild());
			}
			else
			{
				versionLabel.setText(" ");
				versionLabel.setToolTipText("");
			}

			singleWrapper.setBackgroundColours();
		}
		rootComponent.repaint();
	}

	/**
	 * Adds the overlay blob when either the notes or the warnings are non-empty; treats null the
	 * same as empty. machine must be non-null because its info is read.
	 */
	private void updateNotesIcon()
	{
		// Update notes icon with overlay if have notes or warnings
		ImageIcon notesIcon = ImageLoader.getImageIcon("images/16/general/notes.png");
		String notes = machine.getMachineInfo().getNotes();
		String warnings = machine.getMachineInfo().getWarnings();

		if((notes == null || notes.length() == 0) && (warnings == null || warnings.length() == 0))
		{
			notesViewButton.setIcon(notesIcon);
		}
		else
		{
			notesViewButton.setIcon(ImageLoader.getOverlayedIcon(notesIcon,
					ImageLoader.getImageIcon("images/overlays/blob_overlay.png"), true));
		}
	}

	/**
	 * File access depends only on whether the machine's build supports it, as judged by Version.
	 */
	private boolean canAccessFiles(Machine machine)
	{
		return Version.canProvideFsyncAccess(machine.getBuild());
	}

	/**
	 * ID of the machine the file pane is bound to. "none selected" after an unsupported machine
	 * forces a full re-init when a supported one is picked next.
	 */
	String lastMachineID = "";
	/**
	 * Maps machine IDs to the last directory browsed there, so the file view reopens where it was
	 * left.
	 */
	Cache dirs = new Cache("MachineDetailsPanel", 250);

	/**
	 * Sets the remote OS type on every call, because the previous machine may have used the other
	 * OS family. It stores the current directory under the previous ID before switching, and it
	 * reinitialises only when the machine ID changes, so refreshes of the same machine keep the
	 * browsing state. The window is taken from the root pane's parent, so this needs the panel to
	 * be on screen.
	 */
	private void initFSPaneFor(Machine machine)
	{
		// This needs to be done every time, because the pane could
		// be displaying either UNIX or WINDOWS items depending on
		// what the machine we were displaying previously was.
		fsPanel.setRemoteOS(machine.getOsBaseType());

		// We have to maintain a cache of the remembered last directory
		// for each machine, so that we can return to them when the
		// file panel is revisited.
		dirs.addToCache(lastMachineID, fsPanel.getCurrentDir());

		if(!canAccessFiles(machine))
		{
			fsPanel.initUI((RootPaneContainer) getRootComponent().getRootPane().getParent(), null, null);
			lastMachineID = "none selected";
		}
		else if(!machine.getMachineID().equals(lastMachineID))
		{
			lastMachineID = machine.getMachineID();
			System.out.println("[FSPane] Initing file access for " + lastMachineID + " (" + dirs.getFromCache(lastMachineID) + ")");
			fsPanel.setMonitoringOnly(accessPanelListener.getTechClient().isMonitoringOnly());
			fsPanel.initUI((RootPaneContainer) getRootComponent().getRootPane().getParent(), new TechClientFS(
					accessPanelListener.getTechClient(), lastMachineID), (GFile) dirs.getFromCache(lastMachineID));
		}
	}

	boolean unavailableView = false;

	private void initButtonBarFor(Machine machine)
	{
		boolean canCopyFiles = accessPanelListener.getTechClient().getTechUser().getPermissions().canCopyFiles();

		// Connect buttons
		connect.setVisible(machine.isAvailable() && !machine.needsUpgrading() && !machine.isHeadless());
		// Headless machines get the terminal connect button and the others get the popup connect
		// button; neither shows while the machine is unavailable or needs upgrading.
		terminalConnect.setVisible(machine.isAvailable() && !machine.needsUpgrading() && machine.isHeadless());

		boolean shouldBeVisible = canCopyFiles && machine.isAvailable() && machine.supportsMonitoring() && machine.allowScripting();

		// The files toggle is removed from the views layout, not just hidden, and put back at
		// index 1 after the info toggle; its visibility flag marks whether it is currently in the
		// layout.
		if(shouldBeVisible && !fileViewButton.isVisible())
		{
			viewsPanel.add(fileViewButton, 1);
			viewsPanel.revalidate();
			viewsPanel.repaint();
		}
		else if(!shouldBeVisible && fileViewButton.isVisible())
		{
			viewsPanel.remove(fileViewButton);
			viewsPanel.revalidate();
			viewsPanel.repaint();
		}
		fileViewButton.setVisible(shouldBeVisible);

		upgradeButton.setVisible(canUpgradeMachines && machine.isAvailable() && machine.needsUpgrading());
		fsPanel.setVisible(machine.isAvailable() && !machine.needsUpgrading() && canCopyFiles);

		// Toggle between showing details selected and the
		// previous selection
		if(!machine.isAvailable())
		{
			// On the first unavailable refresh the current view is saved and info is forced; the
			// next available refresh restores the saved view. Repeated refreshes in the same state
			// change nothing.
			if(!unavailableView)
			{
				unavailableView = true;
				switchToUnavailable();
			}
		}
		else if(unavailableView)
		{
			unavailableView = false;
			switchToPreviousAvailable();
		}

		// The run-tool button shows for available machines and wake-on-LAN only for unavailable
		// ones.
		runTool.setVisible(machine.isAvailable());

		// Wake on LAN for any machine that isn't available
		wol.setVisible(!machine.isAvailable());

		// Show Monitoring slider?
		if(canManageMonitoring && machine.isAvailable() && machine.allowMonitoring())
		{
			// The switch shows only when the technician may manage monitoring and the machine
			// allows it; its state mirrors the machine's monitored flag.
			monitorButton.setVisible(true);
			monitorButton.setSelected(machine.isMonitored());
			monitorLabel.setVisible(true);
			monitorLabel.setIcon(null);
			monitorLabel.setText(Language.get("MONITOR"));
		}
		else
		{
			monitorButton.setVisible(false);
			// Tell the user monitoring would work, but they're blocked from doing it.
			if(canManageMonitoring && machine.isAvailable() && machine.supportsMonitoring())
			{
				// The machine supports monitoring but does not allow it, so a padlock caption
				// replaces the switch.
				monitorLabel.setVisible(true);
				monitorLabel.setIcon(ImageLoader.getImageIcon("images/16/general/padlock.png"));
				monitorLabel.setText(Language.get("MONITOR_DENIED"));
			}
			else
			{
				monitorLabel.setVisible(false);
			}
		}
	}

	/**
	 * Network label rows indexed by row number; they grow through createNewNetworkRowForIndex and
	 * are trimmed at the end of each refresh.
	 */
	ArrayList<NetworkLabels> networkLabelList = new ArrayList<NetworkLabels>();

	class NetworkLabels
	{
		JLabel icon;
		JLabel name;
		JLabel ip;
		JLabel mac;
	}

	/**
	 * The negated compare sorts in descending order; for example, 90, 40, 75 become 90, 75, 40.
	 */
	class DiskRow implements Comparable<DiskRow>
	{
		String name;
		double val;

		@Override
		public int compareTo(DiskRow o)
		{
			return -Double.compare(this.val, o.val);
		}
	}

	class ProcessRow implements Comparable<ProcessRow>
	{
		String name;
		double val;

		@Override
		public int compareTo(ProcessRow o)
		{
			return -Double.compare(this.val, o.val);
		}
	}

	class DiskLabels
	{
		JLabel icon;
		JLabel left;
		JLabel right;
	}

	class CPULabels
	{
		JLabel icon;
		JLabel left;
		JLabel right;
	}

	ArrayList<DiskLabels> diskLabelList = new ArrayList<DiskLabels>();
	ArrayList<CPULabels> cpuLabelList = new ArrayList<CPULabels>();

	/**
	 * Reuses an existing row or creates a new one. Creation appends to the list, so callers
	 * request indices in order without gaps, as the refresh loops do.
	 */
	private NetworkLabels getNetworkRow(int rowIndex, Insets tableInsets)
	{
		if(rowIndex < networkLabelList.size())
		{
			return networkLabelList.get(rowIndex);
		}
		return createNewNetworkRowForIndex(rowIndex, tableInsets);
	}

	private CPULabels getCPURow(int rowIndex, Insets tableInsets)
	{
		if(rowIndex < cpuLabelList.size())
		{
			return cpuLabelList.get(rowIndex);
		}
		return createNewCPURowForIndex(rowIndex, tableInsets);
	}

	private DiskLabels getDiskRow(int rowIndex, Insets tableInsets)
	{
		if(rowIndex < diskLabelList.size())
		{
			return diskLabelList.get(rowIndex);
		}
		return createNewDiskRowForIndex(rowIndex, tableInsets);
	}

	/**
	 * Columns are icon, wrapping name with weight 10, then IP and MAC with weight 3 each, so the
	 * name takes most of the spare width.
	 */
	private NetworkLabels createNewNetworkRowForIndex(int rowIndex, Insets tableInsets)
	{
		NetworkLabels labels = new NetworkLabels();
		labels.icon = new JLabel();
		labels.name = new JWrapLabel();
		labels.ip = new JLabel();
		labels.mac = new JLabel();

		networkPanel.add(labels.icon, 0, rowIndex, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				tableInsets);
		networkPanel.add(labels.name, 1, rowIndex, 1, 1, 10, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 5, 0, 0));
		networkPanel.add(labels.ip, 2, rowIndex, 1, 1, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 5, 0, 0));
		networkPanel.add(labels.mac, 3, rowIndex, 1, 1, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 5, 0, 0));

		networkLabelList.add(labels);

		return labels;
	}

	/**
	 * The percent label is opaque so the severity colour shows behind it, and the name column's
	 * weight of 1000 takes nearly all the spare width.
	 */
	private CPULabels createNewCPURowForIndex(int rowIndex, Insets tableInsets)
	{
		CPULabels labels = new CPULabels();
		labels.left = new JLabel("", JLabel.RIGHT);
		labels.right = new JLabel("", JLabel.LEFT);
		labels.icon = new JLabel(ImageLoader.getImageIcon("images/16/computer/cmd.png"));

		labels.left.setOpaque(true);
		labels.left.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
		labels.icon.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 6));

		cpuPanel.add(labels.icon, 0, rowIndex, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				tableInsets);
		cpuPanel.add(labels.left, 1, rowIndex, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				tableInsets);
		cpuPanel.add(labels.right, 2, rowIndex, 1, 1, 1000, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 5, 0, 0));

		cpuLabelList.add(labels);

		return labels;
	}

	/**
	 * Same layout as a process row, with a disk icon.
	 */
	private DiskLabels createNewDiskRowForIndex(int rowIndex, Insets tableInsets)
	{
		DiskLabels labels = new DiskLabels();
		labels.left = new JLabel("", JLabel.RIGHT);
		labels.right = new JLabel("", JLabel.LEFT);
		labels.icon = new JLabel(ImageLoader.getImageIcon("images/16/computer/diskarray.png"));

		labels.left.setOpaque(true);
		labels.left.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
		labels.icon.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 6));

		disksPanel.add(labels.icon, 0, rowIndex, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				tableInsets);
		disksPanel.add(labels.left, 1, rowIndex, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				tableInsets);
		disksPanel.add(labels.right, 2, rowIndex, 1, 1, 1000, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 5, 0, 0));

		diskLabelList.add(labels);

		return labels;
	}

	/**
	 * Compares by identity, so showing the component already on screen does nothing. On a change
	 * it revalidates only; callers repaint.
	 */
	private void setCoreComponent(JPanel newComponent)
	{
		if(rootComponent.getComponentCount() == 0 || rootComponent.getComponent(0) != newComponent)
		{
			rootComponent.removeAll();
			rootComponent.add(newComponent);
			rootComponent.revalidate();
		}
	}

	/**
	 * Group and session events are ignored; only machinesChanged refreshes this view.
	 */
	@Override
	public void groupsRemoved(MachineGroup parentGroup, MachineGroup[] removedChildren, int[] removedIndices)
	{
	}

	@Override
	public void groupsAdded(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices)
	{
	}

	@Override
	public void sessionsAdded(MachineGroup parentGroup, Machine machine, AbstractSession[] addedSessions)
	{
	}

	@Override
	public void sessionsRemoved(MachineGroup parentGroup, Machine machine, AbstractSession[] removedSessions)
	{
	}

	/**
	 * Rebuilds the single-machine view when the selected machine appears among the updated ones,
	 * compared with equals. Inserted and removed machines and multi-selections are ignored.
	 */
	@Override
	public void machinesChanged(MachineGroup parent, Machine[] inserted, Machine[] removed, Machine[] updated,
			Machine.MachineChanges updateResults)
	{
		if(selection != null)
		{
			Machine machine = selection.getFirstMachine();

			if(machine == null)
			{
				return;
			}

			if(updated != null && updated.length > 0)
			{
				for(Machine m : updated)
				{
					if(m.equals(machine))
					{
						// UI refresh
						initUIWithSingleMachine(selection);
					}
				}
			}
		}
	}

	public Machine getSelectedMachine()
	{
		return machine;
	}

	/**
	 * Only the first selected group is used; a null selection shows an empty panel.
	 */
	public void setSelectedMachine(TreeSelection<MachineGroup, Machine> selection)
	{
		if(selection != null)
		{
			initUIWithSingleMachine(selection.getFirstSelectedGroup());
		}
		else
		{
			initUIWithSingleMachine(null);
		}
	}

	/**
	 * A null selection falls back to the empty single-machine view.
	 */
	public void setSelectedMachines(TreeSelection<MachineGroup, Machine> selection)
	{
		if(selection != null)
		{
			initUIForMultipleMachines(selection);
		}
		else
		{
			initUIWithSingleMachine(null);
		}
	}

	/**
	 * Captured when editing starts, so a selection change during the edit still renames the
	 * machine that was being edited.
	 */
	private MachineGroup parentGroupOfMachineToRename = null;
	private Machine machineToRename = null;

	@Override
	public void editableLabelStartEdit()
	{
		machineToRename = machine;
		parentGroupOfMachineToRename = parentGroup;
	}

	/**
	 * Keeps the group part of the old MachineName and replaces only the text.
	 */
	@Override
	public void editableLabelValueSet(String newMachineName)
	{
		if(machineToRename != null)
		{
			MachineName newName = new MachineName(newMachineName, machineToRename.getMachineName().getGroup());
			accessPanelListener.setElementName(parentGroupOfMachineToRename, machineToRename, newName);
		}
	}

	public void configureMachine(Machine machine)
	{
		// Show configure pages
		accessPanelListener.setContentsPanelVisible(false);
		// The contents panel stays hidden until done, cancelled or a different selection ends
		// configuration.
		initUIWithConfigureForMachine(machine);
	}

	/**
	 * Ends configuration with stopConfiguring(true), rebuilds the view for the stored selection
	 * and shows the contents panel again; cancelled does the same with false.
	 */
	@Override
	public void done()
	{
		if(configurePanel != null)
		{
			configurePanel.stopConfiguring(true);
		}
		configurePanel = null;
		initUIWithSingleMachine(selection);
		accessPanelListener.setContentsPanelVisible(true);
	}

	@Override
	public void cancelled()
	{
		if(configurePanel != null)
		{
			configurePanel.stopConfiguring(false);
		}
		configurePanel = null;
		initUIWithSingleMachine(selection);
		accessPanelListener.setContentsPanelVisible(true);
	}

	public void setAncestorFilterProcessor(TreeNodeFilterProcessor<MachineGroup, Machine> selectedFilterProcessor)
	{
		// Only stored; it takes effect at the next selection call.
		this.selectedFilterProcessor = selectedFilterProcessor;
	}

	private TreeNodeFilterProcessor	selectedFilterProcessor;

	@Override
	public void filterProcessorChanged()
	{
	}

	public void showBigScreenshot()
	{
		// Passes the whole single selection to the listener.
		accessPanelListener.showBigScreenshot(selection);
	}

	private AlertTreeModel alertModel;

	/**
	 * Two text areas for notes and notifications. Gaining focus snapshots both texts and sets
	 * amEditing; losing focus sends only the texts that changed.
	 */
	private class NotesPanel extends JPanel implements FocusListener
	{
		private JTextArea notesArea = new JTextArea();
		private JTextArea warningsArea = new JTextArea();

		private String preChangeText;
		private String preChangeWarnings;
		private boolean amEditing = false;

		private JPanel titledNotesSection;
		private JPanel titledWarningsSection;

		public NotesPanel()
		{
			super(new GridLayout(2, 1));
			setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			notesArea.addFocusListener(this);
			warningsArea.addFocusListener(this);

			JScrollPane scroller = new JScrollPane(notesArea);
			titledNotesSection = StrippedContentPanel.createTitledSection(scroller, Language.get("NOTES"));
			add(titledNotesSection);

			JScrollPane scroller2 = new JScrollPane(warningsArea);
			titledWarningsSection = StrippedContentPanel.createTitledSection(scroller2, Language.get("NOTIFICATIONS"));
			add(titledWarningsSection);
		}

		public void initForMachine(Machine m)
		{
			// While the user is typing, model refreshes leave the text areas alone so the edit is
			// not overwritten.
			if(!amEditing)
			{
				notesArea.setText(m.getMachineInfo().getNotes());
				warningsArea.setText(m.getMachineInfo().getWarnings());
			}
		}

		@Override
		public void focusGained(FocusEvent e)
		{
			this.preChangeWarnings = warningsArea.getText();
			this.preChangeText = notesArea.getText();
			amEditing = true;
		}

		@Override
		public void focusLost(FocusEvent e)
		{
			amEditing = false;
			String newText = notesArea.getText();
			if(!newText.equals(preChangeText))
			{
				// Writes to the machine selected when focus is lost, then refreshes the notes
				// icon.
				accessPanelListener.setNotes(machine, newText);
				updateNotesIcon();
			}
			String newWarnings = warningsArea.getText();
			if(!newWarnings.equals(preChangeWarnings))
			{
				accessPanelListener.setWarnings(machine, newWarnings);
				updateNotesIcon();
			}
		}
	}

	@SuppressWarnings("serial")
	class WarningPanel extends GbPanel
	{
		public WarningPanel()
		{
			// The background is set through super because this class ignores every later
			// setBackground call.
			super.setBackground(AccessStyle.WARNING_PANEL_BACKGROUND);
		}

		// The background stays fixed at the warning colour
		@Override
		public void setBackground(Color c)
		{
		}
	}

	/**
	 * Asks the tech client for every alert ID of the machine and resolves each through alertModel.
	 * IDs that do not resolve to a LocatedAlert are skipped.
	 */
	private void loadAllAlerts()
	{
		ArrayList<LocatedAlert> alerts = new ArrayList<LocatedAlert>();

		for(String id : accessPanelListener.getTechClient().getAllAlertIDsForMachine(machine))
		{
			ResourceContainer le = alertModel.getElementWithID(id);
			if(le instanceof LocatedAlert)
			{
				if(le != null)
				{
					alerts.add((LocatedAlert) le);
				}
			}
		}

		alertTable.setAllAlerts(alerts);
	}

	/**
	 * Gates the two Wi-Fi rows in the network section; while it is false, no Wi-Fi rows are built.
	 */
	private static boolean SHOW_WIFI_STATS = false;

}
