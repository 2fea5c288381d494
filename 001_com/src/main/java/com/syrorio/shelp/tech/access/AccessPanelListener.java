/*
 * Declares the actions a machine access panel can request from its owner: opening and ending
 * remote sessions, turning monitoring on and off, upgrades, wake-on-LAN, notes and warnings,
 * service logs, tool box runs and favourites. It inherits the generic tree callbacks with groups
 * fixed to MachineGroup and elements fixed to Machine. No implementation or required call order
 * appears here; each method is a contract for whatever class implements it.
 */
package com.syrorio.shelp.tech.access;

import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.mdupload.SecMsgDecryptionError;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.utils.MachineSelection;
import com.syrorio.shelp.tech.hierarchy.utils.TreeSelection;

import java.util.ArrayList;

import javax.swing.JPopupMenu;

/**
 * Binding TG to MachineGroup and TE to Machine makes the inherited selection, rename and move
 * callbacks work directly on machine groups and machines.
 */
public interface AccessPanelListener extends HierarchyPanelListener<MachineGroup, Machine> {
	void connectToMachine( Machine targetMachine);
	void connectToMachine( Machine targetMachine, String splashMessage);
	/**
	 * Fullest of the three connect overloads; only this one takes a port and the
	 * window-arrangement and reconnect flags.
	 */
	void connectToMachine( Machine targetMachine, String splashMessage, int port, boolean organiseWindow, boolean reconnect);
	void terminateSession(AbstractSession session);
	void setMonitoring(MachineSelection machineSelection, boolean monitoring);
	void setMonitoring( MachineGroup mGroup, boolean monitoring);
	void setMonitoring( Machine mGroup, boolean monitoring);
	void upgradeMachines( Machine[] machineNames);
	void setAutoUpdating( Machine[] machines, boolean autoUpdating);
	void showBigScreenshot(TreeSelection.SelectedGroup mGroup);
	void stopOrForgetMachines(Machine[] machines);
	void doWakeOnLan(Machine[] machines);
	void configureRemoteMachine(Machine machine);
	void setNotes(Machine machine, String notes);
	void setWarnings(Machine machine, String notes);
	/**
	 * Besides the two named checked exceptions, the signature also declares plain Exception, so
	 * callers must catch Exception.
	 */
	byte[] getServiceLogsFor(Machine machine, String logName) throws TechClient.PasswordRequiredException, SecMsgDecryptionError, Exception;
	void testMiniSession(Machine machine);
	void setBlockMachine(Machine[] machine);
	void migrateServices(Machine[] machines, String sourceService, String targetService);
	ToolBox getCurrentToolBox();
	/**
	 * The timeout's unit is not fixed by this signature.
	 */
	void runToolBoxItem(Machine[] machines, ToolBoxItem toolBoxItem, int timeout);
	JPopupMenu getMachineConnectionMenu(Machine machine);
	void showAlertInUI(LocatedAlert filteredAlert);
	boolean isMachineFavourite(Machine machine);
	void setMachineFavourite(Machine machine, boolean isFavourite);
	/**
	 * Takes ArrayList rather than List, so callers holding another List type must copy into an
	 * ArrayList first.
	 */
	void subscribeToExpensiveThumbs(ArrayList<Machine> lastSelectedMachines);
}
