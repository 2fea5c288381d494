/*
 * Shows the advanced actions for the machines chosen in the access view as a two-column grid of
 * buttons and wrapped descriptions, and passes each click to the AccessPanelListener. The
 * constructor builds the components and places only the summary label. initUIWithPermissions then
 * adds the rows that the group permissions allow. initSelectedMachines must run before any click,
 * because it stores the MachineSelection that actionPerformed reads. Each time the selection
 * changes, it shows or hides each button with its description based on the selection's counts, and
 * for several machines it puts each count on the button's right side.
 */
package com.syrorio.shelp.tech.access.details;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.utils.MachineSelection;
import com.syrorio.shelp.tech.gstarted.ManagementUtil;
import com.syrorio.shelp.tech.utils.tools.AbstractToolPopup;
import com.syrorio.shelp.tech.utils.tools.PickAndRunToolPopup;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.components.LeftRightButton;
import utils.swing.components.LeftRightButtonInterface;
import utils.swing.components.LeftRightToggleButton;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class AdvancedPanel extends GbPanel implements ActionListener{

	private LeftRightButton stopButton ;
	private LeftRightButton blockButton; 
	private LeftRightButton forgetButton;
	private LeftRightButton configureButton; 
	private LeftRightButton migrateButton; 
	private LeftRightButton runToolButton; 
	private LeftRightButton upgradeButton; 
	
	private AccessPanelListener accessPanelListener;
	/**
	 * Set only by initSelectedMachines and null until then, so every branch of actionPerformed
	 * depends on that call having been made.
	 */
	private MachineSelection  machines;
	
	/**
	 * Toggle buttons whose selected state mirrors the selection and which, when clicked, pass the
	 * new state to the listener.
	 */
	private LeftRightToggleButton autoUpdateButton;
	private LeftRightToggleButton monitorButton; 

	/**
	 * Hidden for a single machine; for several it shows the count, e.g. 3 machines gives "3 "
	 * followed by the ACCESS_MACHINES text.
	 */
	private JLabel summaryLabel;

	/**
	 * Heading placed just above the forget button in initUIWithPermissions, splitting the actions
	 * into two groups.
	 */
	private JLabel advancedLabel; 
	
	public AdvancedPanel(AccessPanelListener accessPanelListener) {
		super(new Insets(3,3,3,3));
		this.accessPanelListener = accessPanelListener;
		
		initUI();
	}
	
	/**
	 * Prefixes the text with html so the JWrapLabel can break it over several lines, in the
	 * smaller example-text style.
	 */
	private JLabel getDescLabel(String text){	
		JLabel descLabel = new JWrapLabel(  "<html>"+text );
		descLabel.setFont(SHStyle.smallerFont);
		descLabel.setForeground( SHStyle.EXAMPLE_TEXT_COLOR );
		return descLabel;
	}
	
	public void initUI() {

		stopButton = new LeftRightButton(Language.get("ACCESS_STOP"), ImageLoader.getImageIcon("images/16/general/poweroff.png") ) ;
		blockButton = new LeftRightButton(Language.get("ACCESS_BLOCK"), ImageLoader.getImageIcon("images/16/general/block.png") );
		forgetButton =  new LeftRightButton(Language.get("ACCESS_FORGET"), ImageLoader.getImageIcon("images/16/general/eraser.png") ); 
		autoUpdateButton = new LeftRightToggleButton( Language.get("SG_RESTART_SERVICE_SHORT"), ImageLoader.getImageIcon("images/blobs/yellow_3_refresh.png"));
		upgradeButton = new LeftRightButton( Language.get("ACCESS_UPDATE"), ImageLoader.getImageIcon("images/blobs/red_3_upgrade.png"));
		monitorButton = new LeftRightToggleButton(Language.get("MONITOR"), ImageLoader.getImageIcon("images/16/general/barchart.png") );

		configureButton  = new LeftRightButton( Language.get("SG_CONFIGURE_SERVICE_SHORT"), ImageLoader.getImageIcon("images/16/general/spanner.png") );
		migrateButton  = new LeftRightButton( Language.get("SG_CONFIGURE_MIGRATE"), ImageLoader.getImageIcon("images/16/general/migrate.png") );
		runToolButton = new LeftRightButton(Language.get("TOOLBOX_RUN"), ImageLoader.getImageIcon("images/16/general/toolbox.png") ) ;

		summaryLabel = new JLabel(Language.get("ADVANCED_MACHINE_SETTINGS"));	
		summaryLabel.setBorder( BorderFactory.createEmptyBorder(3, 0, 5, 0) );
		summaryLabel.setFont( SHStyle.largeFont );
		summaryLabel.setVisible(false);
		
		
		advancedLabel = new JLabel(Language.get("ADVANCED_MACHINE_SETTINGS"));		
		advancedLabel.setBorder( BorderFactory.createEmptyBorder(3, 0, 5, 0) );
		advancedLabel.setFont( SHStyle.largeFont );
		
		int Y =0;
		// Only the summary label goes in now, on row 0 across both columns; the action rows are
		// added later by initUIWithPermissions.
		add(summaryLabel, 0, Y++, 2, 1, 1, 0,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
	}
	
	public void initUIWithPermissions(TechGroupPermissions perms) {
		boolean allowsManagement = accessPanelListener.getTechClient().allowsManagement();
		// With only the summary label present this is 1, so the first action row lands on grid row
		// 1 below it.
		int Y = getComponentCount();
		if (perms.canManagePersistentConnections()) {
			
			// The buttons and descriptions arrays are matched by index, so an entry added to one
			// needs its partner at the same position in the other.
			AbstractButton[] buttons = new AbstractButton [] {monitorButton, upgradeButton, autoUpdateButton, configureButton, runToolButton,  forgetButton, 
				stopButton, blockButton, migrateButton}; 
			
			String[] descriptions = new String [] {Language.get("ACCESS_MONITOR_DESC"), Language.get("ACCESS_UPDATE_DESC"), Language.get("ACCESS_RESTART_DESC"),  Language.get("SG_CONFIGURE_SERVICE_DESC"), Language.get("TOOLBOX_DESCRIPTION"), Language.get("ACCESS_FORGET_DESC"), 
					Language.get("ACCESS_STOP_DESC"), Language.get("ACCESS_BLOCK_DESC"), Language.get("ACCESS_MIGRATE_DESC")	};
						
			for(int i=0; i<buttons.length; i++) {
				AbstractButton button  = buttons[i];
				
				// without management the run tool button stays, so a click can show the disallowed popup
				if ((button==runToolButton ) && (allowsManagement && !perms.canRunTools() )) continue;								
				// Monitoring is left out entirely when the group lacks the monitoring permission.
				if ((button==monitorButton ) && !perms.canManageMonitoring()) continue;
												 
				// The right-hand text, which later holds per-selection counts, is drawn in gray.
				if (button instanceof LeftRightButtonInterface)  ((LeftRightButtonInterface)button).setRightColour( Color.GRAY);
					button.addActionListener(this);
					button.setHorizontalAlignment(SwingConstants.LEFT);
					JLabel descLabel = getDescLabel(descriptions[i]);
					// The heading is inserted before the forget button, so each button is still
					// followed directly by its own description, which setButtonAndDescVisible
					// relies on.
					if (button==forgetButton) add(advancedLabel, 0, Y++, 2, 1, 1, 0,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
					// The button sits in column 0 with no extra width; the description in column 1
					// has weight 1000, so it takes nearly all spare horizontal space.
					add(button,      0, Y, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3,5,3,10));
					add(descLabel,   1, Y++, 1, 1, 1000, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);				
			}
		}
				
		//padding
		add( new JPanel(),0, Y++, 1, 1, 1, 1,GridBagConstraints.CENTER, GridBagConstraints.BOTH );
	} 
		
	/**
	 * Opens the tool picker for one machine with the listener's current toolbox.
	 */
	public void runToolPopup(Machine machine, JComponent button ) {
		runToolPopup(machine, button, accessPanelListener.getCurrentToolBox());
	}
	
	public void runToolPopup(Machine machine, JComponent button, ToolBox toolBox ) {
		// Wraps the machine in a one-element array and passes scripting as 1 when the machine
		// allows it, 0 otherwise.
		runToolPopup(new Machine[] {machine}, AbstractToolPopup.getOSFor(machine), (machine.allowScripting()?1:0), button, toolBox);
	}
	
	public void runToolPopup(Machine[] machines,  int[] operatingSystemsIncluded, int allowScripting, JComponent button, ToolBox toolBox) {
		// The anonymous subclass captures the machines array, so a picked tool runs on exactly
		// those machines through the listener with the chosen session count.
		PickAndRunToolPopup popup = new PickAndRunToolPopup(allowScripting, operatingSystemsIncluded) {
			@Override
			protected void executeTool(ToolBoxItem item, int numSessions) {
				accessPanelListener.runToolBoxItem(   machines, item, numSessions);	
			}	
		};
		popup.show(toolBox, button);
	}
	
	/**
	 * Dispatches by event source; every branch reads the stored MachineSelection, so
	 * initSelectedMachines must have been called first.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == stopButton) {
			accessPanelListener.stopOrForgetMachines( machines.getAvailableMachines());
		} else if (e.getSource()==runToolButton ) {
			// Without management the button still reacts to clicks, but shows the disallowed popup
			// instead of the tool picker.
			if (!accessPanelListener.getTechClient().allowsManagement()) {
				
				ManagementUtil.disallowedPopup(SwingUtil.getRootPaneContainer(this), this, accessPanelListener.getTechClient());
					
			} else {	
				// Only the scriptable machines are passed, together with the operating systems of
				// the whole selection.
				runToolPopup( machines.getScriptableMachines(), AbstractToolPopup.getOSFor(machines), machines.allowsScripting, runToolButton, accessPanelListener.getCurrentToolBox() );	
			}
		} else if (e.getSource() == blockButton) {
			accessPanelListener.setBlockMachine(machines.getAvailableMachines());
		} else if (e.getSource() == forgetButton) {
			// Forget acts on the offline machines, while stop and block act on the available ones,
			// matching the counts shown on each button.
			accessPanelListener.stopOrForgetMachines( machines.getOfflineMachines());
		} else if (e.getSource() == autoUpdateButton) {
			// A toggle button has already changed state when its action fires, so isSelected is
			// the new state; the machines come from getMachinesAutoUpdating with the inverse flag
			// and are sent with the new state.
			boolean enable = autoUpdateButton.isSelected();
			accessPanelListener.setAutoUpdating( machines.getMachinesAutoUpdating(!enable), enable) ;
		} else if (e.getSource() == upgradeButton) {
			accessPanelListener.upgradeMachines(machines.getUpgradeMachines());
		} else if (e.getSource() == monitorButton) {
			boolean enable = monitorButton.isSelected();
			accessPanelListener.setMonitoring(machines, enable) ;
		} else if (e.getSource() == configureButton) {
			// This button is made visible only for a single selected machine with availableCount
			// 1, and only the first available machine is passed.
			accessPanelListener.configureRemoteMachine(machines.getAvailableMachines()[0]);

		} else if (e.getSource() == migrateButton) {

			AddRemoveURLDialog dialog = new AddRemoveURLDialog( SwingUtil.getRootPaneContainer(this));
			dialog.showDialog();
			// Migration is requested only if the dialog returned a URL to add or remove; if both
			// are null, nothing is sent.
			String add = dialog.getAddURL();
			String remove = dialog.getRemoveURL();
			if ((add != null) || (remove != null)) {
				accessPanelListener.migrateServices(machines.getAvailableMachines(), add, remove);
			}
		}
	}

	/**
	 * Finds the button by identity and shows or hides it together with the next component, which
	 * initUIWithPermissions always adds as its description. A button left out for permissions is
	 * not found, and nothing changes.
	 */
	private void setButtonAndDescVisible(AbstractButton button, boolean visible) {
		for(int i=0; i<getComponentCount(); i++) {
			if (getComponent(i)==button) { 
				getComponent(i).setVisible(visible);
				getComponent(i+1).setVisible(visible);
				return;
			}
		}
	}
	
	public void initSelectedMachines(MachineSelection machines) {

		this.machines = machines;
		if (machines.getMachineCount()==1) summaryLabel.setVisible(false);
		else {
			summaryLabel.setText( machines.getMachineCount() + " " + Language.get("ACCESS_MACHINES"));
			summaryLabel.setVisible(true);
		}
		
		int available = machines.availableCount;
		int monitorable = machines.allowsMonitoring; 
		int updatable = machines.needRestartCount; 
		int upgradable = machines.needUpgradeCount;
		// Example: 5 available, 1 needing a restart and 2 needing an upgrade gives 3, which is
		// used only as the migrate button's count.
		int migratable = machines.availableCount - updatable - upgradable;
		boolean singleSelection = (machines.getMachineCount()==1);

		// Each action is shown only when the selection has machines it applies to; run tool,
		// monitor and migrate all follow the monitoring count.
		setButtonAndDescVisible(configureButton, singleSelection && (available==1));
		setButtonAndDescVisible(stopButton, (available>0));
		setButtonAndDescVisible(blockButton, (available>0));
		setButtonAndDescVisible(forgetButton, machines.offlineCount>0);
		setButtonAndDescVisible(runToolButton, (monitorable >0));
		setButtonAndDescVisible(monitorButton, (monitorable >0));
		setButtonAndDescVisible(upgradeButton, (upgradable >0));
		setButtonAndDescVisible(autoUpdateButton, (updatable > 0));
		setButtonAndDescVisible(migrateButton, (monitorable > 0));
		
		// Any non-zero count selects the toggle, so a mixed selection shows as on.
		if (machines.autoUpdating==0) autoUpdateButton.setSelected(false);
		else autoUpdateButton.setSelected(true);
		
		if (machines.monitored==0) monitorButton.setSelected(false);
		else monitorButton.setSelected(true);
		
		// A single selection keeps the existing button texts; for several machines each count goes
		// on the right side, e.g. 4 available machines shows 4 beside Stop.
		if (!singleSelection) {
			//reassign texts if multiple selection
			 
			runToolButton.setLeftRightText(Language.get("TOOLBOX_RUN"), monitorable+"");		 
			stopButton.setLeftRightText(Language.get("ACCESS_STOP"), available+"");
			blockButton.setLeftRightText(Language.get("ACCESS_BLOCK"),  available+"");
			forgetButton.setLeftRightText(Language.get("ACCESS_FORGET"), machines.offlineCount+"");
			autoUpdateButton.setLeftRightText(Language.get("SG_RESTART_SERVICE_SHORT"), updatable  +"");
			upgradeButton.setLeftRightText(Language.get("ACCESS_UPDATE"), upgradable +""); 
			monitorButton.setLeftRightText(Language.get("MONITOR"), monitorable +"");
		 
			migrateButton .setLeftRightText(Language.get("SG_CONFIGURE_MIGRATE"), migratable +"");
		
		}	
	}
}
