/*
 * Combines sub-alerts into one debounced composite alert. Trigger and reset groups of sub-alerts
 * are evaluated as boolean expressions whenever a sub-alert reports a trigger or reset, and the
 * result flips an internal state with a timestamp. Sub-alert states live in a static map shared by
 * every instance and keyed by sub-alert ID. timePassed makes the internal state visible only after
 * it has lasted longer than triggerMS or resetMS. Events, ticks and stats go down to the
 * sub-alerts first, and the group setup round-trips through nested Messages.
 */
package com.syrorio.shelp.proxy.types.alerts;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.AlertInput;
import com.syrorio.shelp.proxy.types.TrackedAlert;

import java.util.ArrayList;
import java.util.HashMap;

import utils.message.Message;
import utils.osstats.Stats;
import utils.osstats.av.SecurityProduct;

public class BasicAlert extends Alert implements TrackedAlert, AlertInput {

	public static final String ID = "BasicAlert";

	public BasicAlert() {
		setActive(false);
	}

	@Override
	public String toString() {
		// Only the size of each group is listed, not the sub-alert names; getTriggersAsString
		// gives the readable expression.
		StringBuffer sb = new StringBuffer();
		sb.append("BasicAlert: " + getName()).append('\n');
		sb.append("  Trigger time : " + triggerMS).append('\n');
		sb.append("  Trigger thresholds AND : " + triggerIntraGroupsAND).append('\n');
		for (ArrayList<Alert> group : triggerIDs) {
			sb.append("  Trigger threshold Group (" + group.size() + ")").append('\n');
		}
		sb.append("  Reset time : " + resetMS).append('\n');
		sb.append("  Reset thresholds AND : " + resetIntraGroupsAND).append('\n');
		for (ArrayList<Alert> group : resetIDs) {
			sb.append("  Reset threshold Group (" + group.size() + ")").append('\n');
		}
		return sb.toString();
	}

	/**
	 * Time of the last internal state flip, starting at construction. timePassed measures stateAge
	 * from here, so a new alert stays pending for resetMS before it reports reset.
	 */
	long myStateTime = SafeClock.currentTimeMillis();
	/**
	 * Internal state before the delay is applied; it can differ from isTriggered() until the
	 * trigger or reset delay has passed.
	 */
	boolean myState = false;

	/*
	 * Stores the triggered state of this alert and of all its sub-alerts into
	 * the given store, keyed on their string IDs
	 */
	@Override
	public void storeTriggeredStateInto(HashMap<String, Alert> store) {
		// The superclass stores this alert's own state first. Then each sub-alert, once per
		// distinct ID, stores its own state and its children's.
		super.storeTriggeredStateInto(store);
		HashMap<String, Alert> mine = getSubAlertsMap();
		for (String id : mine.keySet()) {
			Alert myAlert = mine.get(id);
			myAlert.storeTriggeredStateInto(store);
		}
	}

	/*
	 * This allows MY state to carry the other's state forward as long as the
	 * sub-alerts have corresponding IDs
	 */
	@Override
	public void copyTriggeredStateFrom(Alert alert) {
		super.copyTriggeredStateFrom(alert);
		// Precondition: alert must be a BasicAlert, otherwise this cast throws ClassCastException.
		BasicAlert ba = (BasicAlert) alert;
		// Carrying the flip time over keeps the pending delay running instead of restarting it.
		myStateTime = ba.myStateTime;
		myState = ba.myState;
		HashMap<String, Alert> mine = getSubAlertsMap();
		HashMap<String, Alert> theirs = ((BasicAlert) alert).getSubAlertsMap();
		// Only sub-alerts whose ID exists on both sides are copied; sub-alerts found only here
		// keep their current state.
		for (String id : mine.keySet()) {
			Alert theirAlert = theirs.get(id);
			if (theirAlert != null) {
				Alert myAlert = mine.get(id);
				myAlert.copyTriggeredStateFrom(theirAlert);
			}
		}
	}

	private HashMap<String, Alert> getSubAlertsMap() {
		// Duplicate IDs collapse to one entry. Resets are added second, so a reset-group alert
		// replaces a trigger-group alert with the same ID.
		HashMap<String, Alert> map = new HashMap<String, Alert>();
		for (ArrayList<Alert> triggers : triggerIDs) {
			for (Alert alert : triggers) {
				map.put(alert.getID(), alert);
			}
		}
		for (ArrayList<Alert> resets : resetIDs) {
			for (Alert alert : resets) {
				map.put(alert.getID(), alert);
			}
		}
		return map;
	}

	/**
	 * When true, a group holds if all its members are triggered and the expression holds if any
	 * group does. When false, a group holds if any member is triggered and the expression needs
	 * all groups.
	 */
	boolean triggerIntraGroupsAND = false;
	boolean resetIntraGroupsAND = false;

	// Each inner list is one group of alerts
	ArrayList<ArrayList<Alert>> triggerIDs = new ArrayList<ArrayList<Alert>>();
	ArrayList<ArrayList<Alert>> resetIDs = new ArrayList<ArrayList<Alert>>();
	/**
	 * Delays in milliseconds, 30000 by default: how long the internal state must last before
	 * timePassed makes it visible.
	 */
	long triggerMS = 1000 * 30;
	long resetMS = 1000 * 30;

	/**
	 * The list is kept by reference, so later changes by the caller change this alert's groups.
	 */
	public void setTrigger(boolean intraGroupsAND, ArrayList<ArrayList<Alert>> triggers, long ms) {
		triggerIntraGroupsAND = intraGroupsAND;
		triggerIDs = triggers;
		triggerMS = ms;
	}

	public void setReset(boolean intraGroupsAND, ArrayList<ArrayList<Alert>> resets, long ms) {
		resetIntraGroupsAND = intraGroupsAND;
		resetIDs = resets;
		resetMS = ms;
	}

	/**
	 * Demo with 10 ms delays. Triggering TRIG-1 makes the single AND trigger group true, so after
	 * 100 ms timePassed reports triggered. Resetting TRIG-1 and triggering RESET-1 then makes the
	 * trigger expression false and the reset one true, so the next tick reports reset.
	 */
	public static void main(String args[]) throws Exception {
		CentralDebugging.ALERT_BASIC_ALERT_LOGIC = true;
		CentralDebugging.ALERT_BASIC_ALERT = true;
		BasicAlert ba = new BasicAlert();
		ba.setName("BASIC");
		FakeAlert f1 = new FakeAlert();
		FakeAlert f2 = new FakeAlert();
		f1.setName("TRIG-1");
		f2.setName("RESET-1");
		ArrayList<ArrayList<Alert>> trigs = new ArrayList<ArrayList<Alert>>();
		ArrayList<ArrayList<Alert>> resets = new ArrayList<ArrayList<Alert>>();
		ArrayList<Alert> a1 = new ArrayList<Alert>();
		ArrayList<Alert> a2 = new ArrayList<Alert>();
		a1.add(f1);
		a2.add(f2);
		trigs.add(a1);
		resets.add(a2);
		ba.setTrigger(true, trigs, 10);
		ba.setReset(true, resets, 10);

		ba.alertTriggered(f1);
		Thread.sleep(100);
		ba.timePassed();

		ba.alertReset(f1);
		ba.alertTriggered(f2);
		Thread.sleep(100);
		ba.timePassed();
	}

	/**
	 * Stub sub-alert for the demo; forceState sets its visible state directly through
	 * updateTriggeredState.
	 */
	static class FakeAlert extends Alert {
		@Override
		public String getTypeNameKey() {
			return null;
		}

		@Override
		public boolean canCreateCorollary() {
			return true;
		}

		@Override
		public String getTypeDescKey() {
			return null;
		}

		@Override
		public String getTypeIconKey() {
			return null;
		}

		@Override
		public String getTypeOverlayKey() {
			return null;
		}

		@Override
		public String getDefaultName() {
			return "ERROR";
		}

		protected void subFromMessage(Message m) {
		}

		protected Message subToMessage() {
			return null;
		}

		@Override
		public boolean isServerSideOnly() {
			return false;
		}

		public void forceState(boolean triggered) {
			updateTriggeredState(triggered);
		}

		@Override
		public Alert createCorollary() {
			return this;
		}
	}

	public long getTriggerTimeMS() {
		return triggerMS;
	}

	public long getResetTimeMS() {
		return resetMS;
	}

	public boolean getTriggerIntraGroupsAND() {
		return triggerIntraGroupsAND;
	}

	public boolean getResetIntraGroupsAND() {
		return resetIntraGroupsAND;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<ArrayList<Alert>> getTriggers() {
		return triggerIDs;
	}

	public ArrayList<ArrayList<Alert>> getResets() {
		return resetIDs;
	}

	/**
	 * Flattened snapshot of the trigger groups, then the reset groups, taken at construction. An
	 * alert placed in several groups appears once per placement and so gets each forwarded call
	 * that many times. remove does nothing.
	 */
	static class AlertIterator {
		ArrayList<Alert> all = new ArrayList<Alert>();

		public AlertIterator(ArrayList<ArrayList<Alert>> one, ArrayList<ArrayList<Alert>> two) {
			add(one);
			add(two);
		}

		void add(ArrayList<ArrayList<Alert>> one) {
			for (ArrayList<Alert> list : one) {
				for (Alert alert : list) {
					all.add(alert);
				}
			}
		}

		int index = 0;

		public boolean hasNext() {
			if (index < all.size())
				return true;
			return false;
		}

		public Alert next() {
			return all.get(index++);
		}

		public void remove() {
		}
	}

	private AlertIterator getIt() {
		return new AlertIterator(triggerIDs, resetIDs);
	}

	/**
	 * Shared by every BasicAlert in the process and keyed by sub-alert ID, so two composites
	 * watching the same ID see the same recorded state. The lock guards each single get or put.
	 */
	static Object states_LOCK = new Object();
	static HashMap<String, Boolean> states = new HashMap<String, Boolean>();

	private static boolean getStateOf(String id) {
		Boolean b;
		synchronized (states_LOCK) {
			b = states.get(id);
		}
		// An ID that was never reported counts as reset.
		if (b == null)
			return false;
		return b;
	}

	private static void setStateOf(String id, boolean triggered) {
		synchronized (states_LOCK) {
			states.put(id, triggered);
		}
	}

	@Override
	public void fromMessage(Message m) {
		// Reads in the order toMessage writes: superclass fields, then a trigger message (delay,
		// AND flag, groups), then a reset message with the same layout.
		super.fromMessage(m);
		Message triga = m.getNextMessage();
		triggerMS = triga.getNextLong();
		triggerIntraGroupsAND = triga.getNextBoolean();
		triggerIDs = listFromMessage(triga.getNextMessage());
		Message reset = m.getNextMessage();
		resetMS = reset.getNextLong();
		resetIntraGroupsAND = reset.getNextBoolean();
		resetIDs = listFromMessage(reset.getNextMessage());
	}

	@Override
	public void toMessage(Message m) {
		super.toMessage(m);
		Message triga = new Message();
		triga.append(triggerMS);
		triga.append(triggerIntraGroupsAND);
		triga.append(listToMessage(triggerIDs));
		Message reset = new Message();
		reset.append(resetMS);
		reset.append(resetIntraGroupsAND);
		reset.append(listToMessage(resetIDs));
		m.append(triga);
		m.append(reset);
	}

	private ArrayList<ArrayList<Alert>> listFromMessage(Message m) {
		ArrayList<ArrayList<Alert>> groups = new ArrayList<ArrayList<Alert>>();
		while (m.hasNext()) {
			Message group = m.getNextMessage();
			ArrayList<Alert> list = new ArrayList<Alert>();
			while (group.hasNext()) {
				Message alert = group.getNextMessage();
				list.add(ResourceSerialiser.alertFromMessage(alert));
			}
			// Groups with no alerts are dropped, so empty groups never reach the expression
			// evaluation after a round trip.
			if (list.size() > 0)
				groups.add(list);
		}
		return groups;
	}

	private Message listToMessage(ArrayList<ArrayList<Alert>> ids) {
		Message groups = new Message();
		for (ArrayList<Alert> list : ids) {
			Message group = new Message();
			for (Alert alert : list) {
				group.append(ResourceSerialiser.alertToMessage(alert));
			}
			// A group whose message has zero length is not written, matching the read side.
			if (group.length() > 0)
				groups.append(group);
		}
		return groups;
	}

	@Override
	public boolean isServerSideOnly() {
		return false;
	}

	// * The reset of another alert
	@Override
	public void alertReset(Alert sub) {
		// The event goes to every sub-alert before it is recorded, so nested composites update
		// their own state too.
		AlertIterator it = getIt();
		while (it.hasNext())
			it.next().alertReset(sub);
		if (CentralDebugging.ALERT_BASIC_ALERT_THRESHOLDS)
			System.out.println("[BasicAlert] " + getName() + " other alert reset " + sub.getName());
		// The state of sub is recorded even if sub is in none of this alert's groups; only
		// sub-alerts listed in the groups affect updateMyState.
		setStateOf(sub.getID(), false);
		updateMyState();
	}

	// * The trigger of another alert
	@Override
	public void alertTriggered(Alert sub) {
		AlertIterator it = getIt();
		while (it.hasNext())
			it.next().alertTriggered(sub);
		if (CentralDebugging.ALERT_BASIC_ALERT_THRESHOLDS)
			System.out.println("[BasicAlert] " + getName() + " other alert triggered " + sub.getName());
		setStateOf(sub.getID(), true);
		updateMyState();
	}

	// / Threshold stuff
	private boolean getGroupState(boolean intraGroupsAND, ArrayList<Alert> ids) {
		// For an empty group, all stays true and any stays false, so it holds under AND and fails
		// under OR.
		boolean all = true;
		boolean any = false;
		for (Alert id : ids) {
			if (getStateOf(id.getID())) {
				if (CentralDebugging.ALERT_BASIC_ALERT_THRESHOLDS)
					System.out.println("[BasicAlert] " + getName() + " state of child " + id.getName() + " is triggered");
				any = true;
			} else {
				if (CentralDebugging.ALERT_BASIC_ALERT_THRESHOLDS)
					System.out.println("[BasicAlert] " + getName() + " state of child " + id.getName() + " is reset");
				all = false;
			}
		}
		boolean groupState = intraGroupsAND ? all : any;
		return groupState;
	}

	/**
	 * Example with intraGroupsAND true and groups [A,B],[C]: if only C is triggered, group one is
	 * false and group two true, so groupsAny gives true. With no groups the result is true when
	 * intraGroupsAND is false and false when it is true.
	 */
	private boolean getExpressionState(boolean intraGroupsAND, ArrayList<ArrayList<Alert>> list) {
		boolean stateTriggered = false;
		boolean groupsAll = true;
		boolean groupsAny = false; // Are any of the groups true
		if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC)
			System.out.println("[AlExpState] Begin (intraGroupsAND=" + intraGroupsAND + ")");
		// intraGroupsAND = false : (AND of ORs)
		// intraGroupsAND = true : (OR of ANDs)
		for (ArrayList<Alert> ids : list) {
			if (getGroupState(intraGroupsAND, ids)) {
				if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC)
					System.out.println("[AlExpState] Group ON");
				groupsAny = true;
			} else {
				if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC)
					System.out.println("[AlExpState] Group OFF");
				groupsAll = false;
			}
		}
		if (intraGroupsAND) {
			// OR of ANDs - one of the groups is true
			if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC)
				System.out.println("[AlExpState] Expression is AND of groups");
			stateTriggered = groupsAny;
		} else {
			// AND of ORs - all are true
			if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC)
				System.out.println("[AlExpState] Expression is OR of groups");
			stateTriggered = groupsAll;
		}
		if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC)
			System.out.println("[AlExpState] Returning " + stateTriggered);
		return stateTriggered;
	}

	/**
	 * The internal state goes true whenever the trigger expression holds. It goes false only when
	 * the trigger expression fails and the reset expression holds, and otherwise stays as it is.
	 * The timestamp changes only on an actual flip, so repeated events do not restart the delay.
	 */
	private void updateMyState() {
		if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC)
			System.out.println("[AlExpState] Init " + triggerIDs.size() + " trigger groups");
		if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC)
			System.out.println("[AlExpState] Init " + resetIDs.size() + " reset groups");
		boolean amTriggered = getExpressionState(triggerIntraGroupsAND, triggerIDs);
		boolean amReset = getExpressionState(resetIntraGroupsAND, resetIDs);
		if (CentralDebugging.ALERT_BASIC_ALERT_THRESHOLDS)
			System.out.println(
					"[BasicAlert] " + getName() + " checked thresholds (" + amTriggered + "/" + amReset + ")");
		// The trigger check wins when both expressions hold.
		if (amTriggered) {
			if (!myState) {
				// new state
				myState = true;
				myStateTime = SafeClock.currentTimeMillis();
			}
		} else {
			if (amReset) {
				if (myState) {
					// new state
					myState = false;
					myStateTime = SafeClock.currentTimeMillis();
				}
			}
		}
	}

	@Override
	public void timePassed() {
		AlertIterator it = getIt();
		while (it.hasNext())
			it.next().timePassed();

		// Example: with triggerMS 30000 and a flip to true at time T, ticks before T+30000 leave
		// the visible state unchanged, and the first tick after it reports triggered.
		long stateAge = SafeClock.currentTimeMillis() - myStateTime;
		if (CentralDebugging.ALERT_BASIC_ALERT) {
			System.out.println("[BasicAlert] " + getName() + " time passed" + " (visibleState=" + isTriggered() + ")"
					+ " (internalState=" + myState + ")" + " (cur=" + stateAge + " vs tr=" + triggerMS + " / re="
					+ resetMS + ")");
		}

		if (myState) {
			if (stateAge > triggerMS) {
				if (CentralDebugging.ALERT_BASIC_ALERT) {
					System.out.println("[BasicAlert] " + getName() + " Updating ongoing state to triggered");
				}
				// This runs again on every tick once the delay has passed, not only on the first.
				updateTriggeredState(true);
			}
		} else {
			if (stateAge > resetMS) {
				if (CentralDebugging.ALERT_BASIC_ALERT) {
					System.out.println("[BasicAlert] " + getName() + " Updating ongoing state to reset");
				}
				updateTriggeredState(false);
			} // otherwise still pending
		}

		// The superclass tick runs last, after this tick's visible state has been settled.
		super.timePassed();
	}

	@Override
	public void securityStats(ArrayList<SecurityProduct> stats) {
		if (CentralDebugging.ALERT_BASIC_ALERT_INPUTS) {
			System.out.println("[BasicAlert] " + getName() + " Received security stats");
		}
		// Stats go to every sub-alert; this alert does not evaluate them itself.
		AlertIterator it = getIt();
		while (it.hasNext()) {
			Alert alert = it.next();
			if (CentralDebugging.ALERT_BASIC_ALERT_INPUTS) {
				System.out.println("[BasicAlert] " + getName() + " passing stats to " + alert);
			}
			alert.securityStats(stats);
		}
	}

	@Override
	public void machineStats(Stats stats) {
		if (CentralDebugging.ALERT_BASIC_ALERT_INPUTS) {
			System.out.println("[BasicAlert] " + getName() + " Received machine stats");
		}
		AlertIterator it = getIt();
		while (it.hasNext()) {
			Alert alert = it.next();
			if (CentralDebugging.ALERT_BASIC_ALERT_INPUTS) {
				System.out.println("[BasicAlert] " + getName() + " passing stats to " + alert);
			}
			alert.machineStats(stats);
		}
	}

	@Override
	public String getTypeNameKey() {
		return null;
	}

	@Override
	public String getTypeDescKey() {
		return null;
	}

	@Override
	public String getTypeIconKey() {
		return null;
	}

	@Override
	public String getTypeOverlayKey() {
		return null;
	}

	@Override
	public String getDefaultName() {
		return "ERROR";
	}

	@Override
	public Alert createCorollary() {
		return this;
	}

	@Override
	public boolean canCreateCorollary() {
		return true;
	}

	public String getTriggersAsString() {
		String result = getAlertsAsString(triggerIDs, triggerIntraGroupsAND);
		// The result is empty when there are no groups or when every group is empty.
		if (result.length() == 0)
			return Language.get("ALERT_TRIGGERS_NONE");
		return result;
	}

	public String getResetsAsString() {
		String result = getAlertsAsString(resetIDs, resetIntraGroupsAND);
		if (result.length() == 0)
			return Language.get("ALERT_RESETS_NONE");
		return result;
	}

	/**
	 * Between groups the word is the opposite of the one inside groups, and only groups with more
	 * than one member get parentheses. For [[A,B],[C]] with intraGroupAND true, the result is " (A
	 * AND B)  OR C" using the looked-up words. An empty list gives an empty string.
	 */
	private String getAlertsAsString(ArrayList<ArrayList<Alert>> alertIDs, boolean intraGroupAND) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < alertIDs.size(); i++) {
			if (i > 0)
				buffer.append(" ").append(!intraGroupAND ? Language.get("AND") : Language.get("OR")).append(" ");
			ArrayList<Alert> group = alertIDs.get(i);
			if (group.size() > 1)
				buffer.append(" (");
			for (int j = 0; j < group.size(); j++) {
				Alert alert = group.get(j);
				if (j > 0)
					buffer.append(" ").append(intraGroupAND ? Language.get("AND") : Language.get("OR")).append(" ");
				buffer.append(alert.getName());
			}
			if (group.size() > 1)
				buffer.append(") ");
		}
		return buffer.toString();
	}
}
