package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.util.regex.Pattern;

import utils.message.Message;
import utils.osstats.Stats;
import utils.string.SimpleRegex;

/**
 * Triggers if a particular process appears or goes missing.
 *
 */
public class ProcRunningThreshold extends Alert {
	public static final Object ID = "ProcRunningTrigger";

	String nameMatch = "bad.exe";
	boolean running = true;
	
	/**
	 * Constructor
	 */
	public ProcRunningThreshold(){
	}
	
	/**
	 * Sets the trigger details for the given parameters
	 * @param procNameMatch simple name of the process
	 * @param triggerOnRunning true to trigger if process is running, else stopped running
	 */
	public void setTriggerOnProcess(String procNameMatch, boolean triggerOnRunning) {
		this.running = triggerOnRunning;
		this.nameMatch = procNameMatch;
	}
	
	/**
	 * @return simple name of the process
	 */
	public String getProcessName(){
		return this.nameMatch;
	}

	/**
	 * @return true if the trigger activates if the process is running
	 */
	public boolean getTriggerIfRunning(){
		return running;
	}
	
	/**
	 * @return a string resource key that points to the type name for this trigger
	 */
	@Override
	public String getTypeNameKey() {
		return "ALERT_PROC_RUN_NAME";
	}

	/**
	 * @return a string resource key that points to the short description for this trigger
	 */
	@Override
	public String getTypeDescKey() {
		return "ALERT_PROC_RUN_DESC";
	}

	/**
	 * @return a string resource key that points to the icon for this trigger
	 */
	@Override
	public String getTypeIconKey() {
		return "images/48/general/desktop_layout.png";
	}
	
	/**
	 * @return a string resource key that points to the overlay icon for this trigger
	 */
	@Override
	public String getTypeOverlayKey(){
		return "images/24/general/play.png";
	}

	/**
	 * @return false always
	 */
	@Override
	public boolean isServerSideOnly(){
		return false;
	}

	/**
	 * @return sensible default name for the alert 
	 */
	@Override
	public String getDefaultName() {
		if (running){
			return Language.get("ALERT_PROC_RUNNING", new Object[]{nameMatch});
		}else{
			return Language.get("ALERT_PROC_NOTRUNNING", new Object[]{nameMatch});
		}
	}

	/**
	 * Clones the trigger with a new ID and the opposite nature.
	 * @return the opposite trigger
	 */
	@Override
	public Alert createCorollary(){
		ProcRunningThreshold out = (ProcRunningThreshold)cloneWithNewID();
		// The opposite keeps the same process name and flips only running or stopped.
		out.running = !out.running;
		return out;
	}
	
	/**
	 * @return true, this trigger can create its opposite
	 */
	@Override
	public boolean canCreateCorollary(){
		return true;
	}
	
	/**
	 * Runs the test on the stats sent
	 * @param stats data from the machine
	 */
	@Override
	public void machineStats(Stats stats){
		if (CentralDebugging.ALERT_PROC_RUNNING_DEBUG) System.out.println("[ProcRunningThreshold] Checking to see if process "+nameMatch+" running="+running);
		// Every ".exe" in the string is removed, not only a trailing one, so "bad.exe" is matched
		// as "bad". A null name fails here, before any process is checked.
		String match = nameMatch.replace(".exe", "");
		if (CentralDebugging.ALERT_PROC_RUNNING_DEBUG) System.out.println("[ProcRunningThreshold] Reworking match to '"+match+"'");
		
		Stats.ProcessStatistic[] procs = stats.getProcessStatistics();
		boolean isRunning = false;
		
		// An empty name is not special-cased here as "any process". The pattern is used exactly as
		// SimpleRegex builds it.
		Pattern search = SimpleRegex.simpleToPattern(match, false);
		
		for (Stats.ProcessStatistic proc : procs){
			if (CentralDebugging.ALERT_PROC_RUNNING_DEBUG) System.out.println("\tFound process:'"+proc.name+"'");
			
			// The whole process name must match the pattern.
			if (search.matcher(proc.name).matches()){
				if (CentralDebugging.ALERT_PROC_RUNNING_DEBUG) System.out.println("\tMatched the above process!");
				isRunning = true;
				// Only existence matters, so the search stops at the first match.
				break;
			}
		}

		//Work out our state
		boolean state;
		// The trigger is set when the observed state equals the wanted one, and reset otherwise.
		if (running && isRunning){
			state = true;
		}else if (!running && !isRunning){
			state = true;
		}else{
			state = false;
		}
		
		if (CentralDebugging.ALERT_PROC_RUNNING_DEBUG) System.out.println("\tResult is running="+running+" and isRunning="+isRunning+". Final state="+state);

		//Fire state
		this.updateTriggeredState(state);
	}
	
	/**
	 * Writes the trigger details to the message
	 */
	@Override
	public void toMessage(Message m) {
		super.toMessage(m);
		// The write order nameMatch, running must stay in step with fromMessage.
		m.append(nameMatch);
		m.append(running);
	}

	/**
	 * Reads the trigger details from the message
	 */
	@Override
	public void fromMessage(Message m) {
		super.fromMessage(m);
		nameMatch = m.getNextString();
		running = m.getNextBoolean();
	}
}
