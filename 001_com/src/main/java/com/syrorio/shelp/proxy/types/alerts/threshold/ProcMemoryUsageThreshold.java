package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.alerts.threshold.generic.SimpleProcessThreshold;

import java.util.regex.Pattern;

import utils.message.Message;
import utils.osstats.Stats;
import utils.string.SimpleRegex;

/**
 * Triggers if the memory used by a matching process (or any process) rises or
 * falls above/below a specific percentage.
 *
 */
public class ProcMemoryUsageThreshold extends Alert implements SimpleProcessThreshold {
	public static final Object ID = "ProcMemoryUsageTrigger";

	double trig = 90;
	boolean over = true;
	String procMatch;
	
	/**
	 * Constructor
	 */
	public ProcMemoryUsageThreshold(){
	}
	
	/**
	 * Sets whether to trigger when over or under the percentage
	 * @param triggerOnOver true to trigger when over the given percentage (default true)
	 */
	public void setTriggerOnOver(boolean triggerOnOver) {
		this.over = triggerOnOver;
	}

	/**
	 * Sets the percentage of memory in use by a particular process at which to trigger.
	 * @param percent percent of memory used (default 90.0)
	 */
	public void setTriggerPercent(double percent){
		this.trig = percent;
	}
	
	/**
	 * Gets the trigger percentage of memory in use.
	 * @return percentage of memory used at which to trigger
	 */
	public double getTriggerPercent(){
		return this.trig;
	}
	
	/**
	 * @return true if only need be over the given value to trigger
	 */
	public boolean getTriggerOnOver(){
		return this.over;
	}
	
	/**
	 * Sets the process matching the pattern to look for.
	 * @param match simple matching string for process to look for
	 */
	public void setMatchString(String match){
		this.procMatch = match;
	}
	
	/**
	 * @return process match string
	 */
	public String getMatchString(){
		return this.procMatch;
	}
	
	/**
	 * @return false always, an empty match string matches any process
	 */
	public boolean isMatchRequired(){
		return false;
	}
	
	/**
	 * @return a string resource key that points to the type name for this trigger
	 */
	@Override
	public String getTypeNameKey() {
		return "ALERT_PROC_MEM_NAME";
	}

	/**
	 * @return a string resource key that points to the short description for this trigger
	 */
	@Override
	public String getTypeDescKey() {
		return "ALERT_PROC_MEM_DESC";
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
		return "images/24/computer/memory.png";
	}

	/**
	 * @return false always
	 */
	@Override
	public boolean isServerSideOnly(){
		return false;
	}
	
	/**
	 * @return resource key for the configuration dialog
	 */
	public String getResourceKey() {
		return "ALERT_CONFIG_TRIGGER_MEMORY_LVL";
	}

	/**
	 * @return sensible default name for the alert 
	 */
	@Override
	public String getDefaultName() {
		if (over){
			// trig is a double, so a percent of 90 is shown as "90.0%".
			return Language.get("ALERT_PROC_MEM_OVER", new Object[]{getProcName(), ""+trig+"%"});
			
		}else{
			return Language.get("ALERT_PROC_MEM_UNDER", new Object[]{getProcName(), ""+trig+"%"});
		}
	}
	
	/**
	 * Clones the trigger with a new ID and the opposite nature.
	 * @return the opposite trigger
	 */
	@Override
	public Alert createCorollary(){
		ProcMemoryUsageThreshold out = (ProcMemoryUsageThreshold)cloneWithNewID();
		// The opposite keeps the same percent and match string and only flips direction. Because
		// of the strict comparisons, a value exactly at the percent satisfies neither.
		out.over = !out.over;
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
		Stats.ProcessStatistic[] procs = stats.getProcessStatistics();
		// Starts at 0, so if no process matches, an "under" trigger fires (0 is below any positive
		// percent) and an "over" trigger does not.
		double max = 0;
		
		//Setup stuff
		if (procMatch == null){
			// A null match becomes empty, which means any process. This is written back to the
			// field, so toMessage later sends "" rather than null.
			procMatch = "";
		}
		
		Pattern search = null;
		if (procMatch.length() > 0){
			// The pattern is rebuilt from the current match string on every stats update, so a
			// changed match string takes effect at the next update.
			search = SimpleRegex.simpleToPattern(procMatch, false);
		}
		
		for (Stats.ProcessStatistic proc : procs){
			if (search == null){
				max = Math.max(max, proc.memPercentage);
			}else{
				// matches() must match the whole process name, not just a substring of it.
				if (search.matcher(proc.name).matches()){
					max = Math.max(max, proc.memPercentage);
				}
			}
		}

		//Work out our state
		boolean state;
		// Both comparisons are strict. With trig 90 and max exactly 90.0, neither the over nor the
		// under variant triggers.
		if (over && (max > trig)){
			state = true;
		}else if (!over && (max < trig)){
			state = true;
		}else{
			state = false;
		}

		//Fire state
		this.updateTriggeredState(state);
	}
	
	/**
	 * Writes the trigger details to the message
	 */
	@Override
	public void toMessage(Message m) {
		super.toMessage(m);
		// The write order trig, over, procMatch must stay in step with the read order in
		// fromMessage.
		m.append(trig);
		m.append(over);
		m.append(procMatch);
	}

	/**
	 * Reads the trigger details from the message
	 */
	@Override
	public void fromMessage(Message m) {
		super.fromMessage(m);
		trig = m.getNextDouble();
		over = m.getNextBoolean();
		procMatch = m.getNextString();
	}
	
	/**
	 * @return the process name to show on the screen
	 */
	private String getProcName(){
		if (procMatch == null){
			// This also normalises a null field to empty, so the default name reads "any" before
			// any stats have arrived.
			procMatch = "";
		}
		
		if (procMatch.length() == 0){
			return Language.get("ALERT_ANY");
		}else{
			return "'"+procMatch+"'";
		}
	}
}
