/*
 * A TreeSelection of machines that keeps running counters, which the base class's
 * addMachineToStats and removeMachineFromStats hooks adjust as machines join or leave. The getters
 * instead filter the current elements on demand. A removal undoes an addition only if the
 * machine's flags are unchanged since it was added, because both hooks read the machine's live
 * state.
 */
package com.syrorio.shelp.tech.access.utils;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.hierarchy.utils.TreeSelection;

import java.util.ArrayList;

import utils.ostools.OS;

public class MachineSelection extends TreeSelection<MachineGroup,Machine> {

	/**
	 * Shared instance with no elements, built through the default constructor.
	 */
	public final static MachineSelection EMPTY = new MachineSelection();
	
	public int offlineCount = 0;//number of machines that are offline
	public int availableCount = 0;
	public int needRestartCount = 0;//number of available machines that need a restart
	public int needUpgradeCount = 0;//number of available machines that need upgrading and do NOT need a restart
	public int monitored = 0;//number of available monitored machines.
	/**
	 * Counts every machine, online or offline, that reports auto-updating.
	 */
	public int autoUpdating = 0;
	/**
	 * Also counted whatever the machine's availability.
	 */
	public int supportsAutoUpdateCount = 0;
	public int supportMonitoring = 0;
	public int allowsMonitoring = 0;
	/**
	 * Counts only available machines that also support monitoring.
	 */
	public int allowsScripting = 0;
	
	/**
	 * These OS counters cover available machines only. Any other OS base type adds to none of
	 * them.
	 */
	public int windows = 0;
	public int linux = 0;
	public int osx = 0;
	
	
	
	@Override
	protected Machine[] initElementArray(int size) {
		return new Machine[size];
	}

	public Machine[] getAvailableMachines(){
		 ArrayList<Machine> list = new ArrayList<Machine>();
		 for(Machine m : this){
			 if(m.isAvailable()){
				 list.add(m);
			 }
		 }
		 // Returns an empty array, never null, when nothing matches.
		 return list.toArray(new Machine[0]);
	}
	
	public Machine[] getScriptableMachines(){
		ArrayList<Machine> list = new ArrayList<Machine>();
		for(Machine m : this){
			if(m.allowScripting()){
				list.add(m);
			}
		}
		return list.toArray(new Machine[0]);
	}
	
	public Machine[] getOfflineMachines(){
		 ArrayList<Machine> list = new ArrayList<Machine>();
		 for(Machine m : this){
			 if(!m.isAvailable()){
				 list.add(m);
			 }
		 }
		 return list.toArray(new Machine[0]);
	}
	
	
	
	/**
	 * With b=true this returns the auto-updating machines and with false the rest, scanning
	 * current state rather than using the counter.
	 */
	public Machine[] getMachinesAutoUpdating(boolean b){
		 ArrayList<Machine> list = new ArrayList<Machine>();
		 for(Machine m : this){
			 if(m.isAutoUpdating() == b){
				 list.add(m);
			 }
		 }
		 return list.toArray(new Machine[0]);
	}
	
	/**
	 * Returns the counter kept by the stats hooks, not a fresh scan.
	 */
	public int getAutoUpdatingCount(){
		return autoUpdating;
	}
	
	/**
	 * Includes offline machines and ones that also need a restart, so it can exceed
	 * needUpgradeCount.
	 */
	public Machine[] getUpgradeMachines(){
		 ArrayList<Machine> list = new ArrayList<Machine>();
		 for(Machine m : this){
			 if(m.needsUpgrading()){
				 list.add(m);
			 }
		 }
		 return list.toArray(new Machine[0]);
	}

	@Override
	protected void addMachineToStats(Machine m) {
		// The base class's bookkeeping runs first; the subclass counters follow.
		super.addMachineToStats(m);
		
		if(m.isAvailable()){
			availableCount++;
			
			if(m.needsRestarting()){
				needRestartCount++;
			}
			else if(m.needsUpgrading()){
				needUpgradeCount++;
			}
			
			if(m.isMonitored()){
				monitored++;
			}
			if(m.supportsMonitoring()){
				supportMonitoring++;
				if(m.allowMonitoring()){
					allowsMonitoring++;
				}
				
				if(m.allowScripting()){
					allowsScripting++;
				}
			}
			
			// OS base type: 0 = Windows, 2 = Linux, 1 = OS X
			if(m.getOsBaseType() == OS.WINDOWS){
				windows++;
			}
			else if(m.getOsBaseType() == OS.LINUX){
				linux++;
			}
			else if(m.getOsBaseType() == OS.MACOS){
				osx++;
			}
		}
		else{
			offlineCount++;
		}
	
		// These last two counters are updated for offline machines as well.
		if(m.supportsAutoUpdating()){
			 supportsAutoUpdateCount++;
		}
		
		if(m.isAutoUpdating()){
			autoUpdating++;
		}
	}
	
	@Override
	protected void removeMachineFromStats(Machine m) {
		// Mirrors addMachineToStats branch for branch, so every counter goes back to its value
		// before the add.
		super.removeMachineFromStats(m);
		
		if(m.isAvailable()){
			availableCount--;
			
			if(m.needsRestarting()){
				needRestartCount--;
			}
			else if(m.needsUpgrading()){
				needUpgradeCount--;
			}
			
			if(m.isMonitored()){
				monitored--;
			}
			if(m.supportsMonitoring()){
				supportMonitoring--;
				if(m.allowMonitoring()){
					allowsMonitoring--;
				}
				
				if(m.allowScripting()){
					allowsScripting--;
				}
			}
			
			// OS base type: 0 = Windows, 2 = Linux, 1 = OS X
			if(m.getOsBaseType() == OS.WINDOWS){
				windows--;
			}
			else if(m.getOsBaseType() == OS.LINUX){
				linux--;
			}
			else if(m.getOsBaseType() == OS.MACOS){
				osx--;
			}
		}
		else{
			offlineCount--;
		}
	
		if(m.supportsAutoUpdating()){
			 supportsAutoUpdateCount--;
		}
		
		if(m.isAutoUpdating()){
			autoUpdating--;
		}
	}
	
}
