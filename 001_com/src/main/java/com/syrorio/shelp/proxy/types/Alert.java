/*
 * Base type for alerts. It holds an ID, a name, a modification clock, a link to a master alert and
 * an active flag, and it writes them to a Message and to XML. It also tracks a triggered state
 * that it reports through GlobalEvents. Subclasses pass each sampled result to
 * updateTriggeredState: a change, or any sample from a non-BasicAlert, asks for an immediate
 * report. timePassed re-sends the current state on a back-off schedule. The triggered state is not
 * written by toMessage, so copyTriggeredStateFrom carries it over when one alert instance replaces
 * another.
 */
package com.syrorio.shelp.proxy.types;

import bcutil.BCUtil;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.proxy.AlertRegistry;
import com.syrorio.shelp.proxy.types.alerts.BasicAlert;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;
import com.syrorio.shelp.proxy.types.alerts.threshold.CPUThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.TimerEventSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import utils.message.Message;
import utils.osstats.Stats;
import utils.osstats.av.SecurityProduct;
import utils.xml.XML14Util;

public abstract class Alert extends VersionType implements FastXMLInterface,TypeUtil.XMLListener,AlertInput {
	/**
	 * Each new instance gets a fresh random ID; fromMessage, handleXMLElement and importIDfrom
	 * overwrite it.
	 */
	String alertID = nextID();
	String alertName;
	long modifiedClock = 0;
	// ID of the master alert this alert is a corollary for, empty if none
	String masterID = "";;
	
	private boolean active = true;
	
	public boolean isActive() {
		if (this instanceof BasicAlert) {
			return active;
		} else {
			return true;	// threshold type alerts cannot be disabled, they will just sit and watch for the event and take no action
		}
	}
	
	/**
	 * Only a BasicAlert keeps the given value; any other subclass is forced back to true, which
	 * matches isActive.
	 */
	public void setActive(boolean active) {
		if (this instanceof BasicAlert) {
			this.active = active;
		} else {
			this.active = true;
		}
	}
	
	public void importIDfrom(Alert theirs) {
		alertID = theirs.alertID;
	}
	
	public void setIsCorollaryFor(String masterID) { this.masterID = masterID;}
	public String isCorollaryFor() { return masterID; }
	
	private boolean usingDefaultName = true;
	
	public void setUsingDefaultName(boolean u) { usingDefaultName = u; }
	public boolean isUsingDefaultName() { return usingDefaultName; }
	
	/**
	 * Stamps the alert with the registry clock's next value so that changes can be ordered across
	 * the registry.
	 */
	public void updateModifiedClock(AlertRegistry registry) {
		modifiedClock = registry.getClock().updateClock();
	}
	public long getModifiedClock() {
		return modifiedClock;
	}
	
	public abstract boolean canCreateCorollary();
	public abstract String getTypeNameKey();
	public abstract String getTypeDescKey();
	public abstract String getTypeIconKey();
	public abstract String getTypeOverlayKey();
	public abstract Alert createCorollary();

	public abstract String getDefaultName();
	
	/**
	 * Round-trips this alert through ResourceSerialiser to build a second instance, then gives it
	 * a new ID so both can be held side by side.
	 */
	public Alert cloneWithNewID() {
		Alert ret = ResourceSerialiser.alertFromMessage(ResourceSerialiser.alertToMessage(this));
		ret.alertID = nextID();
		return ret;
	}
	
	/**
	 * The "AL-" prefix is followed by the absolute value of a secure random long.
	 */
	public static String nextID() {
		return "AL-" + Math.abs(BCUtil.getSecureRandom().nextLong());
	}
	
	public String getID() { return alertID; }
	
	public void setName(String alertName) { this.alertName = alertName; }
	public String getName() { return alertName; }
	
	/**
	 * Reads fields in exactly the order toMessage writes them (version, ID, name, clock,
	 * default-name flag, master ID, active), so both methods must change together.
	 */
	public void fromMessage(Message message) {
		version = message.getNextByte();
		alertID = message.getNextString();
		alertName = message.getNextString();
		modifiedClock = message.getNextLong();
		usingDefaultName = message.getNextBoolean();
		masterID = message.getNextString();
		active = message.getNextBoolean();
	}
	
	public void toMessage(Message message) {
		message.append(version);
		message.append(alertID);
		// A null name is written as a null string, so the field count stays the same for
		// fromMessage.
		if (alertName!=null) {
			message.append(alertName.toString());
		} else {
			message.append((String)null);
		}
		message.append(modifiedClock);
		message.append(usingDefaultName);
		message.append(masterID);
		message.append(active);
	}
	
	public static Alert createTestAlert() {
		Random r = new Random();
		Alert a = new BasicAlert();
		a.setName("Alert " + r.nextInt(100));
		return a;
	}
	
	@Override
	public void handleXMLElement(String elementName, String value, String attributes) {
		if (elementName.equals("AlertID")) {
			alertID = value;
		} else if (elementName.equals("AlertName")) {
			alertName = XML14Util.unescape(value);
		}
	}
	
	public String getRootTag() {
		return "Alert";
	}
	
	public String toXML() {
		return toXML(0);
	}
	
	/**
	 * Builds the element into a new buffer, indented by the given number of tabs.
	 */
	public String toXML(int tabs) {
		StringBuffer ret = new StringBuffer();
		toXML(ret,tabs);
		return ret.toString();
	}
	
	public void toXML(StringBuffer appendTo, int tabs) {
		String tab = TypeUtil.getTabString(tabs);
		appendTo.append(tab).append("<" + getRootTag() + ">\n");
		TypeUtil.append(appendTo,"AlertID",alertID,tabs+1);
		// A null name is left out of the XML, and handleXMLElement then leaves alertName
		// untouched.
		if (alertName!=null) {
			TypeUtil.append(appendTo,"AlertName",alertName.toString(),tabs+1);
		}
		appendTo.append(tab).append("</" + getRootTag() + ">\n");
	}	
	
	public abstract boolean isServerSideOnly();
	
	public boolean isTriggered() {
		return triggeredState;
	}
	
	public void setTriggeredState(boolean triggeredState) {
		this.triggeredState = triggeredState;
	}
	
	/**
	 * Tag used only in the verbose log lines, so that threshold output can be told apart from
	 * basic-alert output.
	 */
	private String getPrefix() {
		if (amThreshold()) {
			return "ThresholdState";
		} else {
			return "AlertState";
		}
	}
	
	/**
	 * Keyed by ID, so a second alert with the same ID replaces the first in the store.
	 */
	public void storeTriggeredStateInto(HashMap<String,Alert> store) {
		store.put(getID(), this);
	}
	
	/**
	 * If the active flag differs between the two instances, the copied state is dropped: the alert
	 * becomes reset, its change time is set to now, and nextStateReport is set to 0 so that the
	 * next reportState call passes its time check.
	 */
	public void copyTriggeredStateFrom(Alert copyFrom) {
		triggeredState = copyFrom.triggeredState;
		lastStateChange = copyFrom.lastStateChange;
		nextStateReport = copyFrom.nextStateReport;
		if (CentralDebugging.ALERT_STATE_VERBOSE) {
			System.out.println("[" + getPrefix() + "] " + getName() + " pulled next state report time " + copyFrom.nextStateReport);
		}
		if (copyFrom.isActive()!=isActive()) {
			// report state update
			if (CentralDebugging.ALERT_STATE_VERBOSE) {
				System.out.println("[" + getPrefix() + "] " + getName() + " update of active status, will report asap");
			}
			triggeredState = false;
			lastStateChange = SafeClock.currentTimeMillis();
			nextStateReport = 0;	// fire immediately
			
		}
	}
	
	/**
	 * Milliseconds since the triggered state last changed, or since construction if it never
	 * changed.
	 */
	public long getStateAgeMS() {
		return SafeClock.currentTimeMillis() - lastStateChange;
	}
	
	private long lastStateReport = 0, lastStateChange = SafeClock.currentTimeMillis();
	private boolean triggeredState = false;
	
	private long nextStateReport = 0;
	
	/**
	 * Readable arguments for updateTriggeredState.
	 */
	protected static final boolean TRIGGERED = true;
	protected static final boolean RESET = false;
	
	private boolean amThreshold() {
		return !(this instanceof BasicAlert);	// anything other than a basic alert behaves as a threshold
	}
	
	protected void updateTriggeredState(boolean newTriggeredState) {
		// A BasicAlert reports only when the state flips, while a threshold reports on every
		// sample, even if the state is unchanged.
		boolean report = newTriggeredState!=triggeredState || amThreshold();
		
		if (amThreshold()) {
			if (CentralDebugging.ALERT_STATE_VERBOSE) {
				System.out.println("[" + getPrefix() + "] " + getName() + " (" + (report?"will report state NOW":"state is consistent, no report required") + ") (state update: sampled=" + newTriggeredState + " vs ongoing=" + triggeredState + ", threshold=" + amThreshold() + ")");
			}
		} else {
			if (CentralDebugging.ALERT_STATE_VERBOSE) {
				System.out.println("[" + getPrefix() + "] " + getName() + " (threshold) (state update: sampled=" + newTriggeredState + " vs ongoing=" + triggeredState + ", threshold=" + amThreshold() + ")");
			}
		}
		
		if (report) {
			triggeredState = newTriggeredState;
			lastStateChange = SafeClock.currentTimeMillis();
			if (CentralDebugging.ALERT_STATE_VERBOSE) {
				System.out.println("[" + getPrefix() + "] " + getName() + " requesting state report (ongoing state now=" + triggeredState + ")");
			}
			reportState(true);	// state changed (or this is a threshold), report it
		}
	}
	
	public long getLastStateReportAge() {
		return SafeClock.currentTimeMillis() - lastStateReport;
	}
	
	/**
	 * Negative once the scheduled report time has passed.
	 */
	public long getNextStateReportWait() {
		return nextStateReport - SafeClock.currentTimeMillis();
	}
	
	private void reportState(boolean required) {
		if (CentralDebugging.ALERT_STATE_VERBOSE) {
			System.out.println("[" + getPrefix() + "] " + getName() + " " + getLastStateReportAge() + " since last state report, "
					+ getNextStateReportWait() + " until next.");
		}
		if (required && CentralDebugging.ALERT_STATE_VERBOSE) {
			System.out.println("[" + getPrefix() + "] " + getName() + " Forcing a report of state (this is a state CHANGE).");
		}
		
		// The && binds first, so a required report goes out at once only for an active alert.
		// Otherwise a report waits until the scheduled time has passed, and an inactive alert
		// still reports at that point.
		if (isActive() && required || SafeClock.currentTimeMillis() > nextStateReport) {
			if (CentralDebugging.ALERT_STATE_VERBOSE) {
				System.out.println("[" + getPrefix() + "] " + getName() + " reporting state (active=" + isActive() + ") (triggered=" +  triggeredState + ") (required=" + required + ") (nextReport=" + nextStateReport + ")");
			}
			lastStateReport = SafeClock.currentTimeMillis();
			
			// An inactive alert always sends a reset event, whatever its triggered state is.
			if (!isActive()) {
				System.out.println("[" + getPrefix() + "] " + getName() + " inactive, reporting state as reset");
				GlobalEvents.get().alertReset(this);	// force to reset if inactive no matter what the state actually is
			} else if (triggeredState) {
				if (CentralDebugging.ALERT_STATE_VERBOSE) {
					System.out.println("[" + getPrefix() + "] " + getName() + " reporting triggered event");
				}
				GlobalEvents.get().alertTriggered(this);
			} else {
				if (CentralDebugging.ALERT_STATE_VERBOSE) {
					System.out.println("[" + getPrefix() + "] " + getName() + " reporting reset event");
				}
				GlobalEvents.get().alertReset(this);
			}
			
			// Spacing grows as the state ages. Under 15 s since the change, the next report is due
			// in 20 s; under 60 s, in 60 s; under 5 min, in 300 s; after that, in 600 s. For
			// example, a change 30 s ago sets the next report 60 s ahead.
			long tSince = SafeClock.currentTimeMillis() - lastStateChange;
			if (tSince < 15*1000) {
				nextStateReport = SafeClock.currentTimeMillis() + 20*1000;
			} else if (tSince < 60*1000) {
				nextStateReport = SafeClock.currentTimeMillis() + 60*1000;
			} else if (tSince < 5*60*1000) {
				nextStateReport = SafeClock.currentTimeMillis() + 300*1000;
			} else {
				nextStateReport = SafeClock.currentTimeMillis() + 600*1000;
			}
			if (CentralDebugging.ALERT_STATE_VERBOSE) {
				System.out.println("[" + getPrefix() + "] " + getName() + " next report due in " + (nextStateReport - SafeClock.currentTimeMillis()));
			}
		}
	}	
	
	@Override
	public void securityStats(ArrayList<SecurityProduct> stats) {
		// override in relevant AlertInput types
	}
	
	@Override
	public void machineStats(Stats stats) {
		// override in relevant AlertInput types
	}
	
	@Override
	public void timePassed() {
		if (CentralDebugging.ALERT_STATE_VERBOSE) {
			System.out.println("[" + getPrefix() + "] " + getName() + " pushing current state in case re-notification required");
		}
		reportState(false);
	}
	
	@Override
	public void alertTriggered(Alert alert) {
		// override in relevant AlertInput types
	}
	
	@Override
	public void alertReset(Alert alert) {
		// override in relevant AlertInput types
	}
	
	/**
	 * Feeds two CPU thresholds and a timer a CPU figure once a second. The figure starts at 70,
	 * rises by 1 each time and wraps from 100 back to 0, so it crosses both the 75 and the 50
	 * trigger points.
	 */
	public static void main(String[] args) throws Exception {
		TimerEventSource timer = new TimerEventSource();
		timer.setName("MyTimer");
		
		CPUThreshold cpuHigh = new CPUThreshold();
		cpuHigh.setName("CPU High");
		cpuHigh.setTriggerPercent(75);
		cpuHigh.setTriggerOnOver(true);
		
		CPUThreshold cpuLow = new CPUThreshold();
		cpuLow.setName("CPU Low");
		cpuLow.setTriggerOnOver(false);
		cpuLow.setTriggerPercent(50);
		
		ArrayList<AlertInput> all = new ArrayList<>();
		all.add(timer);
		all.add(cpuHigh);
		all.add(cpuLow);
		
		GlobalEvents.get().setAllAlerts(all);
		int fcpu = 70;
		while (true) {
			Thread.sleep(1000);
			System.out.println("CPU: " + fcpu + "%");
			Stats stats = new FakeStats(fcpu);
			GlobalEvents.get().machineStats(stats);
			fcpu++;
			if (fcpu==100) {
				fcpu = 0;
			}
		}
	}
	
	/**
	 * Reports the CPU percentage given to its constructor; every other reading returns 0 or null,
	 * and its update and kill methods do nothing.
	 */
	static class FakeStats implements Stats {
		
		int cpu;
		public FakeStats(int fcpu) {
			cpu = fcpu;
		}
		
		@Override
		public void updateFake() {
			
		}
		
		@Override
		public void update() {
			
		}
		
		@Override
		public String killProcess(String pid) {
			return null;
		}
		
		@Override
		public double getCpuUsagePercent() {
			return cpu;
		}
		
		@Override
		public double getMemoryUsed() {
			return 0;
		}
		
		@Override
		public double getMemoryFree() {
			return 0;
		}
		
		@Override
		public double getDiskUsagePercent() {
			return 0;
		}
		
		@Override
		public DiskSpaceStatistic[] getDiskSpaceStatistic() {
			return null;
		}
		
		@Override
		public ProcessStatistic[] getProcessStatistics() {
			return null;
		}
		
		@Override
		public double getMaxDiskUsagePercent() {
			return 0;
		}
		
		@Override
		public void killProcessListeningOn(int port, boolean tcp, boolean udp) {
		}
		
		@Override
		public double getWifiSignalPercent() {
			return 0;
		}
		
		@Override
		public double getWifiMbitRate() {
			return 0;
		}
		
		@Override
		public String getSerialNumber() {
			return null;
		}
		
		@Override
		public String getMachineModel() {
			return null;
		}
		
		@Override
		public int getBatteryPercent() {
			return 0;
		}
		
		@Override
		public long getUptimeMs() {
			return 0;
		}
		
		@Override
		public String getMachineManufacturer() {
			return null;
		}
		
		@Override
		public String getMachineVersion() {
			return null;
		}
		
		@Override
		public double getMemoryUsedPercent() {
			return 0;
		}
		
	}
	
}
