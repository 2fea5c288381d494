/*
 * Hosts the machine hierarchy, contents and details panels in one split layout, keeps their
 * selections in step, and turns user actions into calls on the TechClient. The client arrives
 * after construction through setTechClient. That call starts loading the saved configuration, and
 * the connect, rename, monitoring and stop actions all need the client to be set. Model and
 * favourite changes trigger a save of the model XML to TechProperties, delayed and merged on a
 * background thread. Stop, upgrade and toolbox runs each add a temporary group backed by a filter
 * processor, and a listener updates each machine's icon in that group as results come in. A
 * layered-pane overlay with its own polling thread shows large screenshots of one machine.
 */
package com.syrorio.shelp.tech.access;

import com.syrorio.CentralDebugging;
import com.syrorio.sgateway.common.AbstractServiceUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.common.properties.WindowBoundsUtil;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResult;
import com.syrorio.shelp.mdupload.SecMsgDecryptionError;
import com.syrorio.shelp.proxy.MiniClient;
import com.syrorio.shelp.proxy.common.ToolBoxConstants;
import com.syrorio.shelp.proxy.techclient.MachineResponseListener;
import com.syrorio.shelp.proxy.techclient.MonitoringOnlyException;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.proxy.types.NetAdapter;
import com.syrorio.shelp.tech.TechUIInterfaceAPI;
import com.syrorio.shelp.tech.access.contents.ContentsMetrics;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineModelChangeAdapter;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.access.model.machine.filters.RunToolMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.filters.StopMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.filters.UpdateMachineFilter;
import com.syrorio.shelp.tech.access.model.subgroups.IconnedMachineGroup;
import com.syrorio.shelp.tech.access.model.subgroups.RunToolMachineGroup;
import com.syrorio.shelp.tech.access.service.ServiceUIListener;
import com.syrorio.shelp.tech.access.utils.MachineMetadataUtil;
import com.syrorio.shelp.tech.access.utils.MachineSelection;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertTreeModel;
import com.syrorio.shelp.tech.gstarted.MonitoringOnlyUtil;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;
import com.syrorio.shelp.tech.hierarchy.utils.TreeSelection;
import com.syrorio.tests.Testing;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import jwrapper.jwutils.test.JWTesting;

import utils.message.Message;
import utils.progtools.MapOfLists;
import utils.string.SafeCmp;
import utils.swing.ScaledShadowImagePanel;
import utils.swing.SwingUtil;
import utils.swing.components.animated.arrow.ArrowAnimatedIcon;
import utils.swing.components.animated.arrow.ArrowedProgressBar;
import utils.swing.glassdialog.ConfirmGlassDialog;
import utils.swing.glassdialog.GlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.HierarchyPanel;
import utils.switches.Switches;

/**
 * Root component for the MachineList viewing application.
 */
public class AccessPanel implements AccessPanelListener, HierarchyPanel.HierarchyResizeListener {

	/**
	 * Split layout with hierarchy, contents and details areas; passing this registers the panel as
	 * its resize listener, so hierarchyResized receives the divider positions.
	 */
	private HierarchyPanel rootComponent = new HierarchyPanel(this);
	/**
	 * Connection and warning dialogs climb from this component to its root pane's parent, so those
	 * methods need the component to be inside a window first.
	 */
	public JComponent getRootComponent() { return rootComponent.getRootComponent(); }
	
	/** enable this for live testing and demonstrations */
	public static boolean TESTING = false;
	
	//** test thumbnails */
	public static BufferedImage TEST_THUMB, TEST_SCREEN;
	
	//** database model */
	private MachineTreeModel machineModel;
	/**
	 * Only handed on to the details panel in initUI; this class never reads it otherwise.
	 */
	private AlertTreeModel alertModel;
	
	//** panel for viewing contents of a machine group */
	private MachineContentsPanel machineContentsPanel;

	//** panel showing details of the selected machines */
	private MachineDetailsPanel machineDetailsPanel;
	
	//** proxy client for this panel */
	private TechClient client;
	
	//** hierarchy */
	private MachineHierarchyPanel hierarchyPanel;
	
	//** callback interface allowing us to talk with the container */
	private TechUIInterfaceAPI techUiInterface;
	
	//** the sole instance of this panel */
	public static AccessPanel INSTANCE;
	
	//** thread requesting machine details */
	private static MonitoringRequestThread mrt;
	
	/** creates a new instance of AccessPanel */
	public AccessPanel(MachineTreeModel machinesModel, AlertTreeModel alertModel, TechUIInterfaceAPI techUiInterface) {
		// INSTANCE and the static request thread are both reassigned by every construction, so a
		// second panel replaces the first one's references and starts another request thread.
		INSTANCE = this;
		this.machineModel = machinesModel;
		this.alertModel = alertModel;
		this.techUiInterface = techUiInterface;
		
		//** kick off request thread */
		mrt = new MonitoringRequestThread();
		// The thread starts with no client; setTechClient passes the client to it later.
		mrt.start();

		// The panels must exist before the save listener is added, and initUI's initial group
		// selection runs before any save listener is registered.
		initUI();
		
		// Only filter processor changes start a save through this listener; favourite changes
		// start one directly in setMachineFavourite.
		machineModel.addModelChangeListener(new SaveStateListener());
		
	}

	
	/**
	 * Needs initUI to have run (machineDetailsPanel is dereferenced) and a non-null client. The
	 * saved configuration is loaded only after the client is in place, on a separate thread so the
	 * caller is not blocked by the model load.
	 */
	public void setTechClient(TechClient client) {
		this.client = client;
		
		mrt.setTechClient(client);
		
		/*** update permissions for the enable monitoring button, etc., as components will be disabled accordingly */
		machineDetailsPanel.updateUIWithPermissions(client.getPermissions());
		
		/** load */
		new LoadConfigurationThread().start();
	}


	/**
	 * Collects available machines in the available group whose name contains "accepttestsessions"
	 * in any case, connects to one chosen at random, then waits 5 s so the launch can proceed. An
	 * exception reading one machine's name only skips that machine.
	 */
	public void testLaunchOneSession() {
		ArrayList<Machine> available = new ArrayList<Machine>();
		MachineGroup mg = machineModel.getAvailableMachinesGroup();
		Iterator<Machine> it = machineModel.getDescendentElements(mg);
		while (it.hasNext()) {
			com.syrorio.shelp.proxy.types.Machine machine = it.next();
			
			if (machine.isAvailable()) {
				try {
					String name = machine.getMachineName().getName();
					if (name.toLowerCase().indexOf("accepttestsessions") != -1) {
						System.out.println ("[TESTING] adding machine " + name +" to available list");
						available.add(machine);						
					}
				} catch (Exception x) {}
			}
		}
		// Shuffling makes get(0) a random choice among the matching machines.
		Collections.shuffle(available);
		com.syrorio.shelp.proxy.types.Machine machine = available.get(0); 
		System.out.println("[TESTING] Launching session to " + machine.getMachineName());
		connectToMachine (machine);
		try {
			Thread.sleep(5000);
		} catch (Exception x) {}
	}

	
	/**
	 * Cycles the UI searching for misbehaviour
	 */
	public void testCycleUi() {
		// Selects each machine of the available group in turn, one second apart, so the contents
		// panel, details panel and request thread all react. It also collects the available
		// machines, and if the testing flag is set it launches sessions to at most two of them,
		// chosen at random. For example, 5 available gives 2 launches and 1 available gives 1.
		ArrayList<Machine> available = new ArrayList<Machine>();
		MachineGroup mg = machineModel.getAvailableMachinesGroup();
		Iterator<Machine> it = machineModel.getDescendentElements(mg);
		while (it.hasNext()) {
			com.syrorio.shelp.proxy.types.Machine machine = it.next();
			
			MachineSelection sel = new MachineSelection();

			/** at least we hit machine details panel now :-) */
			sel = new MachineSelection();
			sel.addMachines(mg, new Machine[] { machine });
			
			System.out.println("[TESTING] selecting machine " + machine.getMachineName());
			// Goes through the normal selection path; it is ignored completely while batch
			// selection is on.
			AccessPanel.this.setSelectedElements(AccessPanel.this, sel, true);
			
			try { Thread.sleep (1000); } catch (Exception x) {} 
			
			if (machine.isAvailable()) {
				System.out.println ("[TESTING] adding machine to available list");
				available.add(machine);
			}
		}
		
		if (Testing.queryTestingBoolean("TEST_TECHUI_CYCLEUI_LAUNCH_ACCESS_SESSIONS")) {

			Collections.shuffle(available);
			/** launch only a few! */
			for (int i=0; i<Math.min(2, available.size()); i++) {
				com.syrorio.shelp.proxy.types.Machine machine = available.get(i); 
				System.out.println("[TESTING] Launching session to " + machine.getMachineName());
				// Reports the attempt with a window of 5 * 60 * 1000 = 300000 ms before the
				// connect call.
				JWTesting.reportAttempt("Launch Session", "", 5 * 60 * 1000);
				connectToMachine (machine);
				
				/** try to ensure each session is actually launched */
				try { Thread.sleep (5000); } catch (Exception x) {}

			}
		}
		// A final 10 s pause before returning to the caller.
		try { Thread.sleep (10000); } catch (Exception x) {}
		
	}

	
	/**
	 * Runs the configuration restore off the caller's thread. Model load and layout restore sit in
	 * separate try blocks, so a failed model load still restores the layout.
	 */
	private class LoadConfigurationThread extends Thread {
		public void run() {
			//** attempt to load the state from last time */
			String accessPanelConfigXML = TechProperties.INSTANCE.getProp(TechProperties.ACCESS_PANEL_CONFIG);
			try {
				machineModel.loadFromXML(accessPanelConfigXML);
			} catch (Throwable t) {
				System.out.println("[AccessPanel] Load of access panel state failed: " + t.getMessage());
				t.printStackTrace();
			}

			try {
				loadAndSetHierarchyLayoutSize();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * Hides the details panel only when the stored value exists and is not "true";
	 * Boolean.parseBoolean gives false for any other text, so "no" also hides it, while a missing
	 * value leaves the panel as is. Divider sizes are stored as "left,centre", e.g. "220,640"
	 * calls setDividerLocations(220, 640).
	 */
	private void loadAndSetHierarchyLayoutSize() {

		/** is details panel visible? */
		String isVisible = TechProperties.INSTANCE.getProp(TechProperties.ACCESS_PANEL_DETAILS_VISIBLE);		
		if (isVisible != null && !Boolean.parseBoolean(isVisible)) {
			// This also writes the same value back to the properties and saves them.
			setDetailsPanelVisiblity(false);
		}

		/** hierarchy size */
		String property = TechProperties.INSTANCE.getProp(TechProperties.PROP_ACCESS_HIERARCHY);
		System.out.println("[AccessPanel] Layout sizes are " + property);
		if (property == null) return;
		// "220,640,10" splits into three parts and is skipped, and so is a value with no comma.
		String[] sizes = property.split(",");
		if (sizes.length != 2) return;
				
		try {
			int leftSize = Integer.parseInt(sizes[0]);
			int centreSize = Integer.parseInt(sizes[1]);
			rootComponent.setDividerLocations(leftSize, centreSize);
		} catch (Throwable t) {
			System.out.println("[AccessPanel] Unable to load hierarchy size configuration '" + property + "'");
		}		
	}

	/**
	 * Both panels listen to the model, and each is placed in a GridLayout(1,1) so it fills its
	 * area of the split layout. The details panel is wrapped in a scroll pane.
	 */
	private void initUI() {
		this.machineContentsPanel = new MachineContentsPanel(machineModel, this);
		this.machineDetailsPanel = new MachineDetailsPanel(this, this.machineModel, this.alertModel);
		
		machineModel.addModelChangeListener(machineDetailsPanel);
		machineModel.addModelChangeListener(machineContentsPanel);
		
		//** add contents panel */
		rootComponent.getContentsPanel().setLayout(new GridLayout(1,1));
		rootComponent.getContentsPanel().add(machineContentsPanel.getRootComponent());

		JScrollPane detailsScrollPane = new JScrollPane(machineDetailsPanel.getRootComponent());
		detailsScrollPane.setBorder(null); //** avoid doubled border */
		
		//** add details panel */
		rootComponent.getDetailsPanel().setLayout(new GridLayout(1,1));
		rootComponent.getDetailsPanel().add(detailsScrollPane);
		
		//** hierarchy pane */
		hierarchyPanel = new MachineHierarchyPanel(this.machineModel, this);
		// The initial selection is the available machines group, pushed to both panels because the
		// source is null.
		setSelectedGroups (null, new MachineGroup[] { machineModel.getAvailableMachinesGroup() });
				
		rootComponent.getHierarchyPanel().setLayout(new GridLayout(1,1));
		rootComponent.getHierarchyPanel().add(hierarchyPanel.getRootComponent());
	}
	
	
	//** ***************************************************************
	//** interface controls 
	
	/** called when a set of elements (machines or groups) are selected
	 * Sets the model of the details panel, as appropriate.
	 */
	public void setSelectedElements(Object source, TreeSelection<MachineGroup, Machine> selection, boolean updateUI) {
		// While batch selection is on, the whole notification is dropped, including the contents
		// panel update.
		if (this.isBatchSelection) return;
		
		/** machines selected in list */
		machineContentsPanel.setSelectedMachines(selection);
		
		/** it's possible no lists were selected as the contents panel already has nothing to select */
		if (selection!=null && selection.getMachineCount() != 0 ) {
			  //** set detail panel to selected machines selected in list, depending on how many machines we have.
				//** if we have one machine only, set the detail panel to show it.
				if (selection.getMachineCount() == 1) {
					// With exactly one machine, the details panel shows it and the request thread
					// is asked to fetch that machine's details first. Two or more machines use the
					// multi-machine view, and null or zero machines clear the details panel.
					machineDetailsPanel.setSelectedMachine(selection);
					
					//** request this machine be subject to updates as quickly as possible */
					mrt.setDetailsRequiredFor(selection.iterator().next());
				} else {
					//** if we have multiple machines, set it to one of the "multiple machines options".
					machineDetailsPanel.setSelectedMachines(selection);
				}
		} else {
			//** user has not selected any machine, so we set the details panel to show nothing queried */
			machineDetailsPanel.initUIWithNoSelection();
		}
	}
	

	/** Called when the selected group has been set, allows UI elements to restyle themselves
	 * and if required update themselves (e.g. repaint, change text, update)
	 * Do not call setSelectedElements in this call.
	 */
	public void setSelectedGroups(Object source, MachineGroup[] selectedGroups) {
		// The panel that raised the change, passed as source, is not told about it again; the
		// other panel is updated.
		if (source != machineContentsPanel) {
			machineContentsPanel.setSelectedGroups (selectedGroups);
		}
		if (source != hierarchyPanel) {
			hierarchyPanel.setSelectedGroups(selectedGroups);
		}
		
		//** get ancestor processor */
		TreeNodeFilterProcessor selectedFilterProcessor = null;
		// Only the first group decides the ancestor filter processor; an empty array gives null.
		// Either way the details panel is then cleared with a null machine.
		if (selectedGroups.length > 0)
			selectedFilterProcessor = machineModel.getFilterAncestor(selectedGroups[0]);
		machineDetailsPanel.setAncestorFilterProcessor(selectedFilterProcessor);
		machineDetailsPanel.setSelectedMachine(null);
	}
	
	/** Called when the selected group has been set, allows UI elements to restyle themselves
	 * and if required update themselves (e.g. repaint, change text, update)
	 * Do not call setSelectedElements in this call.
	 */
	public void setSelectedGroup(Object source, MachineGroup selectedGroup) {
		// Unlike setSelectedGroups, this leaves the details panel and its filter processor
		// unchanged.
		if (source != machineContentsPanel) {
			machineContentsPanel.setSelectedGroup (selectedGroup);
		}
		if (source != hierarchyPanel) {
			hierarchyPanel.setSelectedGroup(selectedGroup);
		}
	}
	
	public TechClient getTechClient() {
		return this.client;
	}

	//** **************************************************************
	//** interface callbacks to the hierarchy component 	
	public void renameSelectedNode(MachineGroup nodeValue) {
		hierarchyPanel.renameSelectedNode(nodeValue);
	}

	
	//** ***************************************************************
	//** serialising functions

	public String saveStateToXML() {
		StringBuffer xml = new StringBuffer();
		machineModel.saveToXML(xml);
		return xml.toString();
	}

	//** *****************************************************************
	//** connection functions
	
	private boolean checkAndShowWarnings(Machine machine) {
		// Returns true straight away when the warnings are null or empty. Otherwise the user's
		// answer to the confirm dialog decides whether connecting goes ahead. getMachineInfo must
		// not be null.
		String warnings = machine.getMachineInfo().getWarnings();
		if (warnings != null && warnings.length() > 0) {
			return GlassOptionPane.showConfirmDialog((RootPaneContainer) getRootComponent().getRootPane().getParent(),
					warnings,  Language.get("NOTIFICATIONS"), null);
		}
		return true;
	}
	
	
	/**
	 * Connect to the given machine.
	 * @param machine
	 */
	public void connectToMachine(Machine machine) {
		
		// Headless machines start in mode 4, the same value the terminal menu entry passes; others
		// start in mode 0. Neither requests a connection nor runs view-only.
		if (machine.isHeadless())
			connectToMachine (machine, null, 4, false, false);
		else
			connectToMachine (machine, null, 0, false, false);
	}
	
	
	/**
	 * Connect to the given machine.
	 * @param machine
	 */
	public void connectToMachine(Machine machine, String windowsSessionID) {
		// Same defaults as the one-argument form, except headless machines also start in mode 0
		// here.
		connectToMachine(machine, windowsSessionID, 0, false, false);
	}
	
	/**
	 * Connect to the given machine with help tech
	 * @param machine machine to connect to
	 * @param windowsSessionID if we are to use a particular windows session
	 * @param requestConnection if request is required
	 * @param viewOnly if this is a view only session
	 * @param startMode the start mode the technician wants to start the session with, for example, screen share only, or desktop only etc.
	 */
	public void connectToMachine(Machine machine, String windowsSessionID, int startMode, boolean requestConnection, boolean viewOnly) {
		/** only can initiate session to an up service */
		if (!machine.isAvailable())
			return;
		// Each guard returns without any message: unavailable machine, machine needing an upgrade,
		// or warnings the user declined.
		if (machine.needsUpgrading()) return;
		
		if (!checkAndShowWarnings(machine)) return;

		// An empty session ID is turned into null, so "" and null behave the same.
		if (windowsSessionID != null && windowsSessionID.length() == 0)
			windowsSessionID = null;
			
		try {
			// The technician's permissions can force a connection request even when the caller
			// passed false.
			boolean mustRequestConnection = requestConnection || client.getTechUser().getPermissions().mustRequestConnection();
			client.startClient(machine.getMachineID(), 
					true,
					true,
					startMode , // start mode
					mustRequestConnection, //request connection
					viewOnly,
					WindowBoundsUtil.getDesiredWindowBounds(),
					windowsSessionID);
		} catch (MonitoringOnlyException x) {
			// MonitoringOnlyException is caught first so it gets its own popup instead of the
			// generic connection-failed message.
			MonitoringOnlyUtil.disallowedPopup(
							(RootPaneContainer) getRootComponent().getRootPane().getParent(), getRootComponent());
		} catch (Exception e) {
			e.printStackTrace();
			GlassOptionPane.showMessageDialog((RootPaneContainer)getRootComponent().getRootPane().getParent(), 
					Language.get("CONNECTION_FAILED") + ": " + e, Language.get("CONNECTION_FAILED"));
		}
	}
	
	/** terminates an access session. Updates the local database and pushes a message to the server via proxy */
	public void terminateSession(AbstractSession object) {
		// Only AccessSession is handled; other session types pass through with no effect. The kill
		// is sent first, then the session is removed from the machine's list and the machine is
		// pushed back into the model so views refresh. If killSession throws, the local list is
		// left unchanged and the error is only printed.
		try {
			if (object instanceof AccessSession) {
				AccessSession session = (AccessSession)object;
				client.killSession(session);
				
				// refresh machine
				Machine machine = session.getMachine();
				machine.getActiveSessions().remove(session);
				
				machineModel.updateMachine(machine);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	
	//** ****************************************************************
	//** machine list functions
	
	/** gives the interface time to set the current machine list */
	public void setMachineList(Machine[] machines) {
		// Machines are added to the model, whose change listeners refresh the panels.
		machineModel.addElements(machines);
	}

	
	/**
	 * Called to supply statistics on the number of machines shown in the contents panel.
	 */
	public void notifyOfContentsStatsChange(ContentsMetrics stats) {
		// Does nothing until initUI has assigned the contents panel.
		if (machineContentsPanel!=null) {
			machineContentsPanel.updateUIWithMetrics(stats);
		}
	}


	public void setElementName(MachineGroup parent, Machine machine, MachineName newMachineName) {
		// The rename goes to the server first, then to the local model.
		client.renameMachine(machine.getMachineID(), newMachineName);
		
		/** ensure machine still selected in pane, while we adjust model */
		boolean restoreSelection = machineContentsPanel.isMachineSelected(machine);
		
		machineModel.renameElement(parent, machine, newMachineName);
		
		if (restoreSelection)
			machineContentsPanel.ensureMachineIsSelected(parent, machine);
	}

	
	public void setMonitoring(MachineSelection selection, boolean on) {
		
		ArrayList<String> ids = new ArrayList<String>();
		// Every selected machine's ID goes into one switchMonitoring call; a failure is only
		// printed. The group and single-machine overloads work the same way.
		for (Machine machine : selection) ids.add(machine.getMachineID());
		try {
			client.switchMonitoring(on, ids);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void moveElements(MachineGroup parentGroup, Machine[] machines, MachineGroup toGroup) {
		// parentGroup is used only in this log line. The move is sent to the server as the target
		// group's path, and the local model is not changed here.
		System.out.println("[AccessPanel] Moving " + machines.length + " machines from " + parentGroup + " to " + toGroup);
		
		//** now actually change */
		client.moveMachines(machines, machineModel.getGroupPath(toGroup));
	}
	
	public void setDetailsPanelVisiblity(boolean isVisible) {
		rootComponent.setDetailsPanelVisible (isVisible);
		machineContentsPanel.setDetailsPanelIsShowing(isVisible);
		// The choice is persisted and read back by loadAndSetHierarchyLayoutSize on the next
		// start.
		TechProperties.INSTANCE.setPropAndSave(TechProperties.ACCESS_PANEL_DETAILS_VISIBLE, Boolean.toString(isVisible));
	}
	
	/**
	 * volatile because the screenshot thread reads it while mouse handlers clear it.
	 */
	volatile boolean bigScreenshotON = false;
	
	/**
	 * Puts a translucent overlay covering the content pane on the modal layer, showing a progress
	 * bar until the first image arrives. A mouse release anywhere on it dismisses it. The
	 * selection must have a first machine, whose ID the request thread polls.
	 */
	public void showBigScreenshot(TreeSelection.SelectedGroup selection) {
		System.out.println(
								"[AccessPanel] Showing large screenshot");

		JRootPane rootPane = SwingUtilities.getRootPane (rootComponent.getRootComponent());
		RootPaneContainer container = (RootPaneContainer) rootPane.getParent();
		JLayeredPane layeredPane = container.getLayeredPane();
	    layeredPane.setOpaque(true);
	    
	    GbPanel  test = new GbPanel() {
			@Override
			public void paintComponent(Graphics g) {
				// An alpha of 150 out of 255 gives about 59% opaque grey; it is filled before
				// super paints so the children draw on top.
				g.setColor(new Color (100, 100, 100, 150));
				g.fillRect(0, 0, getWidth(), getHeight());
				super.paintComponent(g);
			}};
		ArrowedProgressBar bar = new ArrowedProgressBar(Color.WHITE);
		bar.getRootComponent().setOpaque(false);
		bar.on();
	    
	    test.setLayout(new GridLayout(1,1));
	    test.add (bar.getRootComponent(), 0,0,1,1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		test.setOpaque(false);
		
	
	    // Starts at the content pane's size; the listener below keeps it matched to the layered
	    // pane on later resizes.
	    test.setBounds(container.getContentPane().getBounds());
	    
	    ComponentAdapter resizeListener = new ComponentAdapter() {
	    	public void componentResized(ComponentEvent e) {
	    		// The listener removes itself once the overlay has no parent. This covers
	    		// dismissal through the image panel, which removes the overlay but not this
	    		// listener.
	    		if (test.getParent() == null) {
	    			e.getComponent().removeComponentListener(this);
	    			return;
	    		}
	    		test.setBounds(e.getComponent().getBounds());
	    	}
	    };
	    container.getLayeredPane().addComponentListener (resizeListener);
	    

	    test.addMouseListener (new MouseAdapter() {
	    	public void mouseReleased(MouseEvent e) {
	    		// Clearing the flag ends the polling loop after its current iteration; the
	    		// listener and the overlay are then removed directly.
	    		AccessPanel.this.bigScreenshotON = false;
	    		layeredPane.removeComponentListener(resizeListener);
	    		layeredPane.remove(test);
				layeredPane.revalidate();
				layeredPane.repaint();
	    	}
	    }); 

	    // Set before the thread is created so the thread's loop condition is already true when it
	    // starts.
	    bigScreenshotON = true;
	    layeredPane.add(test, JLayeredPane.MODAL_LAYER);
		layeredPane.revalidate();
		layeredPane.repaint(); //** before thread is created, just in case it returns immediately */

		// The lock serialises replacement: any earlier thread is told to die and leaves at its
		// next check, and the new thread starts inside its constructor.
		synchronized (BIG_SCREEN_LOCK) {
			if (bigScreenRequestThread != null)
				bigScreenRequestThread.die();

			bigScreenRequestThread = new BigScreenRequestThread ((selection.getFirstMachine().getID()), test);
		}
	}
	
	/**
	 * Guards creation and replacement of bigScreenRequestThread.
	 */
	Object BIG_SCREEN_LOCK = new Object();
	BigScreenRequestThread bigScreenRequestThread = null;
	
	/** class that repeatedly fetches big screens and shows them in place of the progress bar,
	 * until the overlay is dismissed or the thread is told to die.
	 */	
	class BigScreenRequestThread extends Thread {

		/**
		 * ID of the machine whose screen is polled; fixed for the thread's life.
		 */
		private String machineID;
		/**
		 * volatile so a die() call from the showing thread is seen by the polling loop.
		 */
		private volatile boolean die = false;
		/**
		 * The overlay panel whose progress bar is swapped for the image panel.
		 */
		private GbPanel contentPanel;
		
		/**
		 * The fields are assigned before start(), which runs the thread as soon as it is
		 * constructed.
		 */
		public BigScreenRequestThread (String machineID, GbPanel test) {
			super("BigScreenRequestThread");
			this.contentPanel = test;
			this.machineID = machineID;
			start();
		}
		
		public void die() {
			die = true;
		}
		
		/**
		 * Each pass fetches one screenshot through the client, shows it, then sleeps. The loop
		 * ends when the overlay flag is cleared or die() is called. Exceptions are printed and the
		 * loop carries on.
		 */
		public void run() {
			ScaledShadowImagePanel imagePanel = new ScaledShadowImagePanel(null);
			imagePanel.useDarkerBorder();
			imagePanel.setCenter(true);
			imagePanel.setShowHoverZoom(false);
			imagePanel.setOpaque(false);
			imagePanel.setBackground (new Color (0,0,0,0));

			boolean first = true;
			boolean dismissAttached = false;

			while (AccessPanel.this.bigScreenshotON && !die) {
				long T = System.currentTimeMillis();
				try {
					System.out.println("[AccessPanel] Requesting big screenshot");
					
					Image bigScreen = AccessPanel.this.client.getBigScreen(machineID);
					
					// first is cleared only after a successful fetch, since an exception skips
					// this block, so the progress bar stays until an image arrives. The swap
					// itself runs on the event thread.
					if (first) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								contentPanel.removeAll();
								contentPanel.add (imagePanel, 0, 0, 1, 1, 1, 1, 
								                  GridBagConstraints.CENTER, GridBagConstraints.NONE);
								contentPanel.revalidate();
								contentPanel.repaint();
							}
						});
						first = false;
					}
					// Width comes from the image itself; getWidth(null) needs no observer.
					imagePanel.setImage (bigScreen);
					imagePanel.setWidth (bigScreen.getWidth (null));
					
					// A thread that is replaced while fetching stops here, before it attaches
					// its dismiss listener.
					if (die) return;
					// One dismiss listener is added over all passes, however many images arrive.
					if (!dismissAttached) {
						imagePanel.addMouseListener (new MouseAdapter() {
							public void mouseReleased(MouseEvent e) {
								// This path clears the flag and removes the overlay, but leaves
								// the resize listener to remove itself on the next resize.
								AccessPanel.this.bigScreenshotON = false;
								Container layeredPane = contentPanel.getParent();
								if (layeredPane != null) {
									layeredPane.remove (contentPanel);
									layeredPane.repaint();
								}
							}
						});
						dismissAttached = true;
					}
					
					//** force repaint	*/
					contentPanel.revalidate();
					contentPanel.repaint();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// T becomes the fetch time in milliseconds.
				T = System.currentTimeMillis() - T;
	    		System.out.println("[AccessPanel] Took " + T + "ms to fetch big screenshot");
	    		
	    		try {
	    			// With the switch on, it aims at one request every 20 ms: a 5 ms fetch sleeps
	    			// 15 ms, a 30 ms fetch does not sleep. Otherwise it sleeps at least 500 ms or
	    			// as long as the fetch took: 200 ms gives 500, 1200 ms gives 1200.
	    			if (Switches.SH_1575_bigScreensAsap) {
	    				long delta = 20 - T;
	    				if (delta > 0) {
	    					Thread.sleep (delta);
	    				}
	    			} else {
	    				Thread.sleep (Math.max(500, T));
	    			}
	    		} catch (Exception x) {}
			}
		}
	}

	public void upgradeMachines(Machine[] machine) {
		// The array is copied into a list because the filter takes a list.
		ArrayList<Machine> machineList = new ArrayList<Machine>(machine.length);
		for (Machine m : machine) 
			machineList.add (m);
		
		// A temporary group shows the machines being upgraded; the listener updates their icons
		// and clears them from the group when done (isStop false).
		MachineGroup updateGroup = IconnedMachineGroup.newIconnedGroup(Language.get("UPGRADING") + "...", ImageLoader.getImageIcon("images/blobs/red_3_upgrade.png"));

		ServiceUIListener upgradeListener = new StopOrUpdateServiceListener(updateGroup, false);
		UpdateMachineFilter filter = new UpdateMachineFilter (getTechClient(), machineList, updateGroup, upgradeListener); 
		// Adding the filter processor puts the temporary group into the model.
		machineModel.addFilterProcessor (filter, updateGroup, false);
	}

	public void setAutoUpdating(Machine[] machines, boolean autoUpdate) {
		System.out.println("[AccessPanel] Auto restart " + machines.length + " machines is " + autoUpdate);
		
		try {
			// One call covers all machines; a failure is only printed.
			client.setAutoUpdateServices(machines, autoUpdate);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void configureRemoteMachine(Machine machine) {
		machineDetailsPanel.configureMachine (machine);
	}

	public void setContentsPanelVisible(boolean visible) {
		rootComponent.setContentsPanelVisible(visible);
	}

	//** ********************************************************************************************
	//** 
	//** 
	//** WAKE ON LAN ** 
	//** 
	//** 
	//** ********************************************************************************************	

	//** returns a key identifying if machines are on the same network or not */
	private String getWanID(String wan, NetAdapter[] lans) {
		//** check to see if this ip matches any of the machine's adapters */
		for (int i=0; i<lans.length; i++) {
			if (SafeCmp.equal(wan, lans[i].ip)) {
				return "(server network)";
			}
		}
		
		/** making consistent means we have to check internal too */
		if (wan != null && wan.equals("127.0.0.1"))
			return "(server network)";
		
		return wan;
	}
	
	/**
	 * Groups online machines by WAN key, then for each offline machine picks three random online
	 * machines with the same key. It buffers a wake request from each of them carrying the offline
	 * machine's adapters, and sends all buffered requests in one go at the end. Offline machines
	 * with no info, or with no online machine sharing their key, are skipped.
	 */
	public void doWakeOnLan(Machine[] offlineMachines) {
		//** NB - figure out all the LIVE machines for each LAN */
		MapOfLists map = new MapOfLists(true);

		Iterator<Machine> onlines = machineModel.getDescendentElements(machineModel.getOnlineFilterGroup());
		while (onlines.hasNext()) {
			Machine online = onlines.next();
			MachineInfo info = online.getMachineInfo();
			// An online machine without info cannot be given a key, so it cannot wake anything.
			if (info == null) continue;
			
			String wanip = info.getWanIP();

			//** group machines by their WAN ID */
			NetAdapter[] na = info.getNetAdapters();
			String wanID = getWanID(wanip, na);
			
			if (CentralDebugging.MUPLOAD_WOL)
				System.out.println("[WOL] Online machine " + online.getMachineName() + " = " + wanID);
			map.add(wanID, online);
		}

		Random r = new Random();
		/** for each offline machine we shall pick three online machines on the same network at random */
		for (int i=0; i<offlineMachines.length; i++) {
			Machine offline = offlineMachines[i];
			MachineInfo info = offline.getMachineInfo();
			if (info == null) {
				if (CentralDebugging.MUPLOAD_WOL)
					System.out.println("[WOL] No machine info for " + offline.getMachineName());
				continue;
			}
			
			if (CentralDebugging.MUPLOAD_WOL)
				System.out.println("[WOL] Asked to wake " + offline.getMachineName());

			String wanip = info.getWanIP();
			NetAdapter[] na = info.getNetAdapters();
			for (int z=0; z<na.length; z++) {
				if (CentralDebugging.MUPLOAD_WOL)
				System.out.println("[WOL] Will wake " + na[z].ip + " / " + na[z].mac);
			}
			// The offline machine's key comes from the last info recorded for it.
			String wanID = getWanID(wanip, na);
			if (CentralDebugging.MUPLOAD_WOL)
			System.out.println("[WOL] target WAN ID is " + wanID);

			List possible = map.get(wanID);
			if (possible == null) {
				if (CentralDebugging.MUPLOAD_WOL)
				System.out.println("[WOL] no online machines that appear to be able to wake target");
				continue;
			}
			// Picks are made with replacement, so a network with one online machine sends all
			// three requests from that same machine.
			for (int z=0; z<3; z++) {
				Machine from = (Machine)possible.get(r.nextInt(possible.size()));
				client.bufferWolRequest(from, na);
			}
		}
		try {
			// Buffered requests go out together here; a failure is only printed.
			client.doBufferedWolsNow();
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
	

	//** ********************************************************************************************
	//** 
	//** 
	//** STOP OR FORGET... ** 
	//** 
	//** 
	//** ********************************************************************************************	
	
	public void stopOrForgetMachines(Machine[] machines) {
		// Counts available against offline machines to choose the dialog wording.
		int availableCount = 0, offlineCount = 0;
		for (Machine m : machines) {
			if (m.isAvailable())
				availableCount++;
			else 
				offlineCount++;
		}
		
		ConfirmGlassDialog confirmDialog;
		// The forget wording is used only when every machine is offline; e.g. 3 machines with 1
		// available gives the stop wording, which also covers the two offline ones.
		boolean allForget = (offlineCount == machines.length);
		
        if (!allForget) {
        	confirmDialog = new ConfirmGlassDialog (SwingUtil.getRootPaneContainer(rootComponent.getRootComponent()), Language.get("DISABLE_SG_SERVICE2"), true,
        			ImageLoader.getImageIcon("images/48/general/warning.png"));
            confirmDialog.setButtons (Language.get("KICK_USER"), Language.get("CANCEL"));
    		confirmDialog.setDescription(Language.get("DISABLE_SG_SERVICE_CONFIRM2"));
        } else {
        	confirmDialog = new ConfirmGlassDialog (SwingUtil.getRootPaneContainer(rootComponent.getRootComponent()), Language.get("FORGET_SG_SERVICE2"), true,
        			ImageLoader.getImageIcon("images/48/general/warning.png"));
            confirmDialog.setButtons (Language.get("ACCESS_FORGET"), Language.get("CANCEL"));
            confirmDialog.setDescription(Language.get("FORGET_SG_SERVICE_CONFIRM2"));
        }
        confirmDialog.showDialog();
		if (!confirmDialog.isOKResult())
			return;
		
		/** offline machines we can use in batch!  */
		ArrayList<Machine> offline = new ArrayList<Machine>();
		ArrayList<Machine> stop = new ArrayList<Machine>();
		for (Machine machine : machines) {
			if (!machine.isAvailable()) {
				// Offline machines leave the local model one at a time before the server call, so
				// they disappear from the UI even if that call fails.
				this.machineModel.removeElements(new Machine[] { machine} );
				offline.add(machine);
			} else {
				stop.add(machine);
			}
		}
		
		/** call blocking methods now */
		try {
			// Sent as one batch, even when the list is empty; failures are only printed.
			client.removeOfflineMachine(offline.toArray(new Machine[0]));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		

		// Available machines go into a temporary stopping group, where StopMachineFilter processes
		// them and the listener removes each one from the model when it succeeds.
		if (stop.size() > 0) {
			/** add a folder in which we will process these machines */
			MachineGroup stopGroup = IconnedMachineGroup.newIconnedGroup(Language.get("STOP_SG_STOPPING") + "...", ImageLoader.getImageIcon("images/16/general/poweroff.png"));

			ServiceUIListener stopListener = new StopOrUpdateServiceListener(stopGroup, true);
			StopMachineFilter filter = new StopMachineFilter (getTechClient(), stop, stopGroup, stopListener);
			machineModel.addFilterProcessor (filter, stopGroup, false);
		}
	}

	
	/**
	 * Icons shared by every machine row the listeners mark. progressBar is a single animated
	 * instance set on all machines in progress.
	 */
	private Icon computerPadlock = ImageLoader.getImageIcon("images/16/general/padlock.png");
	private Icon computerIconOk = ImageLoader.getImageIcon("images/16/general/tick.png");
	private Icon computerIconError = ImageLoader.getImageIcon("images/16/general/warning.png");
	private ArrowAnimatedIcon progressBar = new ArrowAnimatedIcon();
	
	/**
	 * Receives progress callbacks from the stop and update filters and reflects them in each
	 * machine's icon. The filter processor has to be supplied through setFilterProcessor before
	 * clearMachine can run in update mode.
	 */
	class StopOrUpdateServiceListener implements ServiceUIListener {
		
		private MachineGroup machineGroup;
		private TreeNodeFilterProcessor filterProcessor;
		private boolean isStop;
		
		public StopOrUpdateServiceListener (MachineGroup machineGroup, boolean isStop) {
			this.isStop = isStop;
			this.machineGroup = machineGroup;
		}
		
		public void startedProcessing(Machine machine) {
			MachineUIMetadata metadata = MachineMetadataUtil.getMetadataFor(machine);
			metadata.setIcon (progressBar);
		}
		
		public void endedProcessing(final Machine machine, Object resultObject) {
			// The filters report an Integer result code; any other type fails this cast.
			int result = ((Integer)resultObject).intValue();
			// OK shows a tick and clears the machine 2 s later. Credentials and machine-password
			// failures show a padlock, and an error shows a warning. Any other code keeps the
			// progress icon.
			if (result == AbstractServiceUtil.RESULT_OK) {
				MachineUIMetadata metadata = MachineMetadataUtil.getMetadataFor(machine);
				metadata.setIcon(computerIconOk);
				AccessPanel.this.machineContentsPanel.getRootComponent().repaint();
				// One daemon timer per machine, so a pending clear does not keep the JVM alive;
				// cancelling it in finally after its single run ends the timer's thread.
				Timer timer = new Timer(true);
				timer.schedule(new TimerTask() {
					public void run() {
						try {
							clearMachine(machine);
						} finally {
							timer.cancel();
						}
					}}, 2000);
			} else {
				MachineUIMetadata metadata = MachineMetadataUtil.getMetadataFor(machine);
				if (result == AbstractServiceUtil.RESULT_CREDENTIALS) {
					metadata.setIcon(computerPadlock);
				} else if (result == AbstractServiceUtil.RESULT_MACHINE_PASSWORD) {
					metadata.setIcon(computerPadlock);
				} else if (result == AbstractServiceUtil.RESULT_ERROR) {
					metadata.setIcon(computerIconError);
				}
				AccessPanel.this.machineContentsPanel.getRootComponent().repaint();
			}
		}
		
		/** called either to remove the machine (stop) or to clean it up (update) */
		protected void clearMachine(Machine machine) {
			// Stop mode removes the machine from the model entirely. Update mode clears its
			// metadata and takes it out of the filter group and the filter's own list, cast to
			// UpdateMachineFilter.
			if (isStop) {
				AccessPanel.this.machineModel.removeElements(new Machine[] { machine} );
			} else {
				machine.setUIMetadata(null);
				AccessPanel.this.machineContentsPanel.getRootComponent().repaint();
				AccessPanel.this.machineModel.removeMachineFromFilter (machine, filterProcessor);
				((UpdateMachineFilter)filterProcessor).removeMachine (machine);
			}
		}
		
		public void finish() {
			// Removes the temporary group and moves the selection back to the available machines
			// group.
			AccessPanel.this.machineModel.removeAllGroupsAndMachines(machineGroup);
			AccessPanel.this.setSelectedGroup (AccessPanel.this, 
					AccessPanel.this.machineModel.getAvailableMachinesGroup());
        }
	
		public void setFilterProcessor(TreeNodeFilterProcessor filterProcessor) {
			this.filterProcessor = filterProcessor;
		}
		
		public void removeMachineFromList(Machine machine) {
			clearMachine (machine);
		}
	}
	
	/**
	 * Same role as StopOrUpdateServiceListener, but for toolbox runs. Each result is handed to the
	 * filter's UI, and machines are never cleared on a timer; they leave the group only through
	 * removeMachineFromList.
	 */
	class RunToolServiceListener implements ServiceUIListener {
		
		private MachineGroup machineGroup;
		private TreeNodeFilterProcessor filterProcessor;
		
		public RunToolServiceListener (MachineGroup machineGroup) {
			this.machineGroup = machineGroup;
		}
		
		public void startedProcessing(Machine machine) {
			MachineUIMetadata metadata = MachineMetadataUtil.getMetadataFor(machine);
			metadata.setIcon (progressBar);
		}
		
		public void endedProcessing(final Machine machine, Object resultObject) {
			// The result must be a ToolBoxResult; the filter processor must already be set, since
			// it is cast to RunToolMachineFilter.
			ToolBoxResult result = (ToolBoxResult) resultObject;
			
			((RunToolMachineFilter)filterProcessor).getUi().setResult(machine, result);
			
			MachineUIMetadata metadata = MachineMetadataUtil.getMetadataFor(machine);
			// A non-empty pre-launch error shows the warning icon; anything else, including a
			// failed run without one, shows the tick.
			if (result.preLaunchError != null && result.preLaunchError.length() > 0) {
				metadata.setIcon(computerIconError);
			} else {
				metadata.setIcon(computerIconOk);
			}
			AccessPanel.this.machineContentsPanel.getRootComponent().repaint();
		}
		
		public void finish() {
			AccessPanel.this.machineModel.removeAllGroupsAndMachines(machineGroup);
			AccessPanel.this.setSelectedGroup (AccessPanel.this, 
					AccessPanel.this.machineModel.getAvailableMachinesGroup());
        }
	
		public void setFilterProcessor(TreeNodeFilterProcessor filterProcessor) {
			this.filterProcessor = filterProcessor;
		}
		
		public void removeMachineFromList(Machine machine) {
			// Metadata is cleared first, so the row repaints without its result icon before it
			// leaves the filter.
			machine.setUIMetadata(null);
			AccessPanel.this.machineContentsPanel.getRootComponent().repaint();
			AccessPanel.this.machineModel.removeMachineFromFilter (machine, filterProcessor);
			((RunToolMachineFilter)filterProcessor).removeMachine (machine);
		}
	}
	
	public void debugSetSearchString(String searchString) {
	}

	public void subscribeToExpensiveThumbs(ArrayList<Machine> paintedMachines) {
		// Skipped until a client is set; the machine shown in the details panel is passed along
		// with the painted ones.
		if (client != null)
			client.subscribeToMachinesExpensive (paintedMachines, machineDetailsPanel.getSelectedMachine());
	}

	
	/**
	 * Non-null while a save is pending or running; read and written only under SAVE_LOCK.
	 */
	SaveXMLThread currentSaveThread = null;
	Object SAVE_LOCK = new Object();
	/**
	 * Merges saves: while one is pending, further changes start nothing new, and the pending
	 * thread serialises after its delay, so it includes them.
	 */
	public class SaveStateListener extends MachineModelChangeAdapter {

		public void filterProcessorChanged() {
			synchronized (SAVE_LOCK) {
				if (currentSaveThread == null) {
					currentSaveThread = new SaveXMLThread();
				}
			}
		}

		
	}

	/**
	 * Starts itself when constructed, waits 1 s so closely spaced changes share one save, then
	 * writes the model XML to the properties.
	 */
	class SaveXMLThread extends Thread {
		public SaveXMLThread() {
			super("Access Panel Save Thread");

			start();
		}
		
		public void run() {
			System.out.println("[AccessPanel] Requested state save.");
			
			try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
			// Serialising and clearing currentSaveThread under the lock means a change arriving
			// during the save waits, then finds null and starts another save, so it is not lost.
			synchronized (SAVE_LOCK) {
				String xml = saveStateToXML();

				// The full XML is printed on every save.
				System.out.println(xml);
				
				TechProperties.INSTANCE.setPropAndSave(TechProperties.ACCESS_PANEL_CONFIG, xml);
				
				currentSaveThread = null;
				
			}
		}
	}

	/**
	 * While true, setSelectedElements ignores all calls.
	 */
	private boolean isBatchSelection = false;
	public void setBatchSelection(boolean isBatchSelection) {
		this.isBatchSelection = isBatchSelection;
	}
	/**
	 * Builds a new popup on each call, offering view-only (mode 0), file transfer (1), diagnostics
	 * (2), terminal (4), dev-only RDP (5) and a request connection (mode 0 with request). Each
	 * entry uses the five-argument connectToMachine, so its availability, upgrade and warning
	 * checks still apply.
	 */
	public JPopupMenu getMachineConnectionMenu(final Machine machine) {
		JPopupMenu popup = new JPopupMenu();
		
		AbstractAction viewOnly = new AbstractAction(Language.get("CONNECT_OPTION_VIEW_ONLY"), ImageLoader.getImageIcon("images/24/computer/screen.png")) {
			public void actionPerformed(ActionEvent e) {
				AccessPanel.this.connectToMachine(machine, null, 0, false, true);
			}
		};
		popup.add (new JMenuItem(viewOnly));
		
		AbstractAction fileTransfer = new AbstractAction(Language.get("CONNECT_OPTION_FILE_TRANSFER"), ImageLoader.getImageIcon("images/24/general/file_transfer.png")) {
			public void actionPerformed(ActionEvent e) {
				AccessPanel.this.connectToMachine(machine, null, 1, false, false);
			}
		};
		popup.add (new JMenuItem(fileTransfer));
		
		AbstractAction diagnostics = new AbstractAction(Language.get("CONNECT_OPTION_DIAGNOSTICS"), ImageLoader.getImageIcon("images/24/general/barchart.png")) {
			public void actionPerformed(ActionEvent e) {
				AccessPanel.this.connectToMachine(machine, null, 2, false, false);
			}
		};
		popup.add (new JMenuItem(diagnostics));
		
		AbstractAction terminal = new AbstractAction(Language.get("CONNECT_OPTION_TERMINAL"), ImageLoader.getImageIcon("images/24/general/console.png")) {
			public void actionPerformed(ActionEvent e) {
				AccessPanel.this.connectToMachine(machine, null, 4, false, false);
			}
		};
		popup.add (new JMenuItem(terminal));
		
		/** only in dev environs */
		if (Switches.SH_expose_as_a_service_dev_code) {
			AbstractAction exposeRDP = new AbstractAction(Language.get("CONNECT_OPTION_EXPOSE_RDP"), ImageLoader.getImageIcon("images/24/general/console.png")) {
				public void actionPerformed(ActionEvent e) {
					AccessPanel.this.connectToMachine(machine, null, 5, false, false);
				}
			};
			popup.add (new JMenuItem(exposeRDP));
		}
		popup.add (new JPopupMenu.Separator());
		AbstractAction request = new AbstractAction(Language.get("CONNECT_OPTION_REQUEST"), ImageLoader.getImageIcon("images/24/general/chat.png")) {
			public void actionPerformed(ActionEvent e) {
				AccessPanel.this.connectToMachine(machine, null, 0, true, false);
			}
		};
		popup.add (new JMenuItem(request));
		
		return popup;
	}

	public void setNotes(Machine machine, String newText) {
		try {
			// Failures are logged and not rethrown, so the caller cannot tell the notes were not
			// saved; setWarnings behaves the same.
			this.client.setNotes(machine, newText);
		} catch (Throwable t) {
			System.out.println("[WARNING] Unable to save notes for " + machine.getMachineID());
			t.printStackTrace();
		}
	}

	public void setWarnings(Machine machine, String newText) {
		try {
			this.client.setWarnings(machine, newText);
		} catch (Throwable t) {
			System.out.println("[WARNING] Unable to save warnings for " + machine.getMachineID());
			t.printStackTrace();
		}
	}

	public void setMonitoring(MachineGroup group, boolean on) {
		ArrayList<String> ids = new ArrayList<String>();
		// Uses the group's getElements, not the descendant iterator used elsewhere.
		for (Machine machine : group.getElements()) ids.add(machine.getMachineID());
		try {
			client.switchMonitoring(on, ids);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setMonitoring(Machine machine, boolean on) {
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(machine.getMachineID());
		try {
			client.switchMonitoring(on, ids);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** debugging function */
	public void testMiniSession(Machine machine) {
		try {
			System.out.println("TESTING - requesting mini session to " + machine.getMachineID());
			// Prints whether the returned mini client is elevated; any failure is only printed.
			MiniClient mc = client.startMiniSession(machine.getMachineID());
			System.out.println("TESTING - got back MiniClient");
			System.out.println(mc.isElevated());
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public byte[] getServiceLogsFor(Machine machine, String password) throws TechClient.PasswordRequiredException, SecMsgDecryptionError, Exception {
		// Unlike most client calls here, exceptions propagate, so the caller can ask for a
		// password when PasswordRequiredException is thrown.
		return client.getLogsViaSecMsg (machine.getMachineID(), password);
	}
	
	/*** hierarchy panel pop some prefs in */
	public void hierarchyResized(int leftSplitLocation, int centreSplitLocation) {
		// A centre position of zero or less is not stored. Saved values use the "left,centre" form
		// that loadAndSetHierarchyLayoutSize parses, e.g. 220 and 640 become "220,640".
		if (centreSplitLocation > 0) {		
			System.out.println("[AccessPanel] Saving layout " + leftSplitLocation + "," + centreSplitLocation);
			
			TechProperties.INSTANCE.setPropAndSaveIn(TechProperties.PROP_ACCESS_HIERARCHY, leftSplitLocation + "," + centreSplitLocation, 3000);			
		}
	}
	public void setBlockMachine(Machine[] machines) {

        ConfirmGlassDialog confirmDialog = new ConfirmGlassDialog (SwingUtil.getRootPaneContainer(rootComponent.getRootComponent()), Language.get("BLOCK_TITLE"), true,
    			ImageLoader.getImageIcon("images/48/general/warning.png"));
        confirmDialog.setButtons (Language.get("ACCESS_BLOCK"), Language.get("CANCEL"));
		confirmDialog.setDescription(Language.get("BLOCK_DESC"));

        confirmDialog.showDialog();
		// Blocking happens only after the user confirms; one call covers all machines and a
		// failure is only printed.
		if (!confirmDialog.isOKResult())
			return;

		try {
			client.addBlockedMachines(machines);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	public void migrateServices(Machine[] availableMachines, String add, String remote) {
		
		try {
			System.out.println("[AccessPanel] Asked to migrate services.");
			System.out.println("[AccessPanel] Migration count is " + availableMachines.length + " add:" + add + ", remote:" + remote);
			
			// All machines go in one call, with add and remote passed unchanged; failures are only
			// printed.
			client.migrateServices(availableMachines, add, remote);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/** the toolbox that's currently loaded into the UI */
	private ToolBox toolBox;
	/**
	 * Holds whichever toolbox was last set; getCurrentToolBox returns it as is.
	 */
	public void setToolBox(ToolBox toolBox) {
		this.toolBox = toolBox;
	}
	public ToolBox getCurrentToolBox() {
		return this.toolBox;
	}
	
	public void runToolBoxItem(Machine[] machines, ToolBoxItem item, int maximumSessionsToUse) {
		
		ArrayList<Machine> machineList = new ArrayList<Machine>(machines.length);
		for (Machine m : machines) {
			// Only machines whose base OS equals the item's target OS go into the filter group.
			if (item.getTargetOperatingSystem() == m.getOsBaseType())
				machineList.add (m);
		}
			
		MachineGroup updateGroup = RunToolMachineGroup.newRunToolMachineGroup(item.getName()+ "...", ImageLoader.getImageIcon("images/16/general/toolbox.png"));
		RunToolServiceListener runToolListener = new RunToolServiceListener(updateGroup);
		RunToolMachineFilter filter = new RunToolMachineFilter (getTechClient(), machineList, updateGroup, runToolListener); 
		machineModel.addFilterProcessor (filter, updateGroup, false);
		
		// Selecting the new group is put on the event queue, after the filter has been added to
		// the model.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				AccessPanel.this.setSelectedGroup(AccessPanel.this, updateGroup);
			}
		});
		
		System.out.println("[AccessPanel] Requesting toolbox item " + item.getName() + " to be run on " + machines.length + " machines");
		// Creating the listener marks every passed machine as started before the run begins.
		final ToolboxItemResponseListener listener = new ToolboxItemResponseListener(machines, runToolListener);
		// Resources are synchronised before the run request is sent.
		ToolBoxConstants.syncResources(client, null, item, null);
		try {
			client.runToolboxItem (machines, item, listener, maximumSessionsToUse);
		} catch (Exception x) {
			x.printStackTrace();
			// If the run call throws, every machine still waiting gets an error result built from
			// the exception.
			listener.endProcessingOfUnfinishedMachines(x);
		}
	}

	/**
	 * Asynchronous handler class
	 */
	class ToolboxItemResponseListener implements MachineResponseListener {
		/**
		 * Machines still waiting for a response; each access is guarded by the list's own monitor.
		 */
		ArrayList<Machine> machinesList = new ArrayList<Machine>();
		private RunToolServiceListener runToolListener;
		public ToolboxItemResponseListener(Machine[] machines, RunToolServiceListener runToolListener) {
			this.runToolListener = runToolListener;
			for (Machine m : machines) {
				synchronized (machinesList) {
					machinesList.add(m);
				}
				runToolListener.startedProcessing(m);
			}
		}
		
		public void endProcessingOfUnfinishedMachines(Exception reason) {
			synchronized (machinesList) {
				// One error result is shared by all remaining machines; the list is left
				// unchanged.
				ToolBoxResult error = ToolBoxResult.createErrorResult(reason);
				for (Machine m : machinesList) {
					runToolListener.endedProcessing(m, error);
				}
			}
		}
		
		public void machineResponse(String machineID, Message response) {
			if (CentralDebugging.MUPLOAD_RUN_RESPONSE_VERBOSE_TC)
				System.out.println("[MUpload] Machine " + machineID + " responded with " + response.toPretty(PC.REFS));
			// The responding machine is found by ID in the model, removed from the pending list,
			// and its message is turned into a result for the listener.
			Machine m = machineModel.getElementWithID(machineID);
			synchronized (machinesList) {
				machinesList.remove(m);
			}
			ToolBoxResult responseResult = ToolBoxResult.fromMessage(response);
			runToolListener.endedProcessing(m, responseResult);
		}
	}


	
	/**
	 * Called when we receive an alert from the server to be shown in the notification panel shown in the corner
	 * @param alert
	 */
	public void showAlertInUI(LocatedAlert alert) {
		// Passed straight to the container's callback interface.
		techUiInterface.showAlert(alert);
	}


	public void ensureElementSelected(MachineGroup mg, Machine machine) {
		// Delegates to the contents panel, the same call setElementName uses to restore a
		// selection.
		machineContentsPanel.ensureMachineIsSelected (mg, machine);
	}


	public boolean isMachineFavourite(Machine machine) {
		return machineModel.isMachineFavourite (machine);
	}


	public void setMachineFavourite(Machine machine, boolean favourite) {
		// After the model change, a favourite triggers the same merged save as a filter change,
		// starting a save thread only if none is pending.
		machineModel.setMachineFavourite (machine, favourite);
		
		/** save adjusts */
		synchronized (SAVE_LOCK) {
			if (currentSaveThread == null) {
				currentSaveThread = new SaveXMLThread();
			}
		}
	}
}
