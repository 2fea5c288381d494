/*
 * Shows a machine's availability as an HTML label next to a StatusIcon that draws the matching
 * blob. setMachine stores the machine, hands it to the icon and builds the full status text.
 * updateTimer can then be called repeatedly to refresh only the grey "in use … ago" suffix of idle
 * machines. updateTimer reuses the machineStatus word computed by setMachine, so setMachine must
 * run first.
 */
package com.syrorio.shelp.tech.access.contents.ui;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.util.ElapsedTimeFormatter;

import javax.swing.JLabel;

public class MachineStatusLabel extends JLabel
{
	// Icon class to update the blob on and off
	private StatusIcon icon = new StatusIcon();
	/**
	 * Localized status word chosen by setMachine, kept so updateTimer can rebuild the text; empty
	 * when in-use is unknown.
	 */
	private String machineStatus;
	
	private ElapsedTimeFormatter etf = new ElapsedTimeFormatter();
	private Machine machine;
	public MachineStatusLabel(){
		
		setIcon(icon);

	}
	
	public String getMachineStateText(){
		return machineStatus;
		
	}
	
	public void updateTimer()
	{
		if(machine == null) {
			return;
		}
		// Only idle machines (available, no sessions, in-use NO) carry a time suffix; any other
		// state keeps the text setMachine built.
		if (machine.isAvailable() && machine.getActiveSessionCount() <= 0 && (machine.isInUse() == Machine.IN_USE_NO)) {
			String lastUsedTime = getLastUsedTimeString();
			// Skipped when a restart or upgrade notice occupies the grey suffix, so the timer
			// never overwrites it, and when no last-use time exists (null).
			if ((!machine.needsRestarting() && !machine.needsUpgrading()) && (lastUsedTime != null && lastUsedTime.length()>0) ) {
				setText("<html>"+machineStatus+" <font color=\"#999999\">"+lastUsedTime+"</font>");				
			}
		}
	}

	public void setMachine(Machine machine){
		
		this.machine = machine;
		icon.setMachine(machine);
		if(machine.isAvailable()){
			String lastUsedTime = "";
			machineStatus = "";
			// Branch order sets precedence: an active session wins over the in-use flag, so a
			// machine in session shows IN_SESSION even if also flagged in use.
			if (machine.getActiveSessionCount()>0) {
				machineStatus = Language.get("IN_SESSION"); 
			} else if (machine.isInUse() == Machine.IN_USE_YES) {
				machineStatus = Language.get("MACHINE_IN_USE");
			} else if (machine.isInUse() == Machine.IN_USE_UNKNOWN) {
				machineStatus = "";
			} else if (machine.isInUse() == Machine.IN_USE_NO) {
				machineStatus = Language.get("MACHINE_NOT_IN_USE");
				lastUsedTime = getLastUsedTimeString();
			}
			String text;
			// A restart notice wins over an upgrade notice, which wins over the last-used suffix;
			// with an empty status word the notice is shown alone, without parentheses.
			if (machine.needsRestarting()) {
				if(machineStatus != null && machineStatus.length()>0){
				text = machineStatus + " <font color=\"#999999\">(" + Language.get("NEEDS_UPDATING") + ")</font>";
				}else{
					text = Language.get("NEEDS_UPDATING");
				}
			} else if (machine.needsUpgrading()) {
				if(machineStatus != null && machineStatus.length()>0){
					text = machineStatus + " <font color=\"#999999\">(" + Language.get("NEEDS_UPGRADING") + ")</font>";
				}else{
					text = Language.get("NEEDS_UPGRADING");
				}
			} else if (lastUsedTime != null && lastUsedTime.length()>0) {
				text = machineStatus+" <font color=\"#999999\">" + lastUsedTime + "</font>";
			} else {
				text = machineStatus;
			}
			// The "<html>" prefix makes JLabel render the font tags; the offline branch needs
			// none.
			text = "<html>"+text;
			setText(text);
		}
		else{
			machineStatus = Language.get("OFFLINE");
			setText(machineStatus);
		}
		
		
		
	}
	
	
	private String getLastUsedTimeString()
	{
		long time = machine.getLastInUseTimeMillis();
		// Zero means no last-use time is recorded; returning null makes both callers skip the
		// suffix.
		if (time == 0)
		{
			return null;
		}
		long diff = System.currentTimeMillis() - time;

		// Example: 2750 ms becomes 2000 ms; 400 ms is raised to 1000 ms, so the text never reads
		// zero seconds.
		if(diff<1000)
			diff = 1000;
		else // truncate second part off so it doesn't jump when we round it to full second
			diff = (diff/1000)*1000;
		return "(" + Language.get("MACHINE_IN_USE") + " " + etf.getFormattedTimeAgo(diff) + ")";
	}

	
	
}
