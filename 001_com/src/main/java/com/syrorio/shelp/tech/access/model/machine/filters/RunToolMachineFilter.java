/*
 * Limits the machine tree to a list of machines supplied by the caller and owns a Swing panel that
 * shows a ToolBoxResult for each of them. The constructor registers the filter with the
 * ServiceUIListener before it builds the panel. Results arrive through setResult, are stored by
 * machine ID and are shown when setSelectedMachines picks a machine. The panel's two buttons
 * report back to the listener, one to remove the selected machine and one to finish, and
 * removeMachine shrinks the list that includes reads.
 */
package com.syrorio.shelp.tech.access.model.machine.filters;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.ToolBoxResult;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.service.ServiceUIListener;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;
import com.syrorio.shelp.tech.toolbox.ToolBoxResultUI;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import utils.swing.SwingUtil;
import utils.swing.layout.GbPanel;

public class RunToolMachineFilter extends  TreeNodeFilterProcessor<MachineGroup,Machine>{


	private MachineGroup rootGroup;
	/**
	 * Holds the same list object that is passed to the constructor, so removals made here or by
	 * the caller are both seen by includes.
	 */
	private List<Machine> machinesToUpdate;
	private RunToolMachineUI ui;

	//--------------------------------------------------------------------
	public RunToolMachineUI getUi() {
		return ui;
	}
	
	//--------------------------------------------------------------------
	public RunToolMachineFilter(TechClient client,
			ArrayList<Machine> machines,
			MachineGroup rootGroup,
			ServiceUIListener listener){
		this.machinesToUpdate = machines;
		this.rootGroup = rootGroup;
		// The listener receives this filter before the panel exists, so getUi returns null until
		// the next line completes.
		listener.setFilterProcessor(this);
		ui = new RunToolMachineUI(client, machines.toArray(new Machine[0]),listener);
	}
	
	//--------------------------------------------------------------------
	public void removeMachine(Machine m){
		machinesToUpdate.remove(m);
	}
	
	
	//--------------------------------------------------------------------
	@Override
	public boolean includes(Machine m){
		// Membership uses List.contains, that is equals on Machine, which is a linear scan of the
		// list.
		return machinesToUpdate.contains(m);
	}
		
	//--------------------------------------------------------------------
	@Override
	public MachineGroup getRoot() {
		return rootGroup;
	}
	
	//--------------------------------------------------------------------
	@Override
	public String getMetadata(){
		return "RUNTOOL";
	}

	//--------------------------------------------------------------------
	@Override
	public void saveToXML(StringBuffer xml){}

	//--------------------------------------------------------------------
	@Override
	public boolean removeIfEmpty() {
		return true;
	}

	//--------------------------------------------------------------------
	@Override
	public String getXMLIdentifier() {
		return null;
	}

	
	//--------------------------------------------------------------------
	public static class RunToolMachineUI implements ActionListener{

		
		/**
		 * Results are keyed by the machine's ID string, so a second setResult for the same ID
		 * replaces the first.
		 */
		private HashMap<String, ToolBoxResult>machineIDToResultMap = new HashMap<>();  
		
		private ServiceUIListener listener;
		private JPanel rootComponent = new JPanel();

		private ToolBoxResultUI resultsUI = new ToolBoxResultUI(); 
		private JButton clearThisMachine = new JButton();
		private JButton clearAllResults = new JButton();
		
		private Machine selectedMachine;
		
		//--------------------------------------------------------------------
		public RunToolMachineUI(TechClient client, 
				Machine[] array,
				ServiceUIListener listener) {
			this.listener = listener;
			initUI();
		}

		//--------------------------------------------------------------------
		private void initUI(){
			clearThisMachine.setText(Language.get("TOOLBOX_CLEAR_MACHINE"));
			clearAllResults.setText(Language.get("TOOLBOX_CLEAR_ALL_RESULTS"));
			
			clearThisMachine.addActionListener(this);
			clearAllResults.addActionListener(this);
			
			GbPanel buttonPanel = new GbPanel(new Insets(3,3,3,3));
			buttonPanel.add(clearThisMachine,0,0,1,1,1,0,GridBagConstraints.EAST,GridBagConstraints.NONE);
			buttonPanel.add(clearAllResults,1,0,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE);
			
			rootComponent.setLayout(new BorderLayout());
			rootComponent.add(resultsUI.rootComponent,BorderLayout.CENTER);
			rootComponent.add(buttonPanel,BorderLayout.SOUTH);
			
			SwingUtil.setSizesToWidest(clearThisMachine, clearAllResults);
		}
		
		//--------------------------------------------------------------------
		public JPanel getRootComponent() {
			return rootComponent;
		}

		//--------------------------------------------------------------------
		public void setSelectedMachines(Machine[] machines) {
			// Only the first element is used, so the array must hold at least one machine; if no
			// result is stored for its ID, the map lookup yields null and that null is passed to
			// resultsUI.load.
			selectedMachine = machines[0];
			resultsUI.load(machineIDToResultMap.get(selectedMachine.getID()));
		}

		//--------------------------------------------------------------------
		public void setResult(Machine machine, ToolBoxResult result) {
			machineIDToResultMap.put(machine.getID(), result);
		}

		//--------------------------------------------------------------------
		@Override
		public void actionPerformed(ActionEvent e) {
			// Any event whose source is not clearThisMachine calls listener.finish(); in this
			// class, clearAllResults is the only other button that reports here.
			if (e.getSource() == clearThisMachine){
				listener.removeMachineFromList(selectedMachine);	
			}else{
				listener.finish();
			}
		}
	}
}
