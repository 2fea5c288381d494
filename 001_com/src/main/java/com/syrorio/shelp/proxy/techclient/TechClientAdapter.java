package com.syrorio.shelp.proxy.techclient;

import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.TwoTierCodeEntryGlassDialog;

import java.util.ArrayList;

/**
 * Implements every listener method as a no-op, so a subclass overrides only the callbacks it
 * needs.
 */
public class TechClientAdapter implements TechClientListener {

	public void sgUpdatingDuringConnect() {
		// Nothing in base
	}
	
	public void customerListChanged() {
		// Nothing in base
	}

	public void customerLiveListChanged() {	
	}

	public void demoListChanged() {
		// Nothing in base
	}
	
	public void setWarningMessage(String text) {
		// Nothing in base
	}

	public void updateSessionCounts(boolean isJoinedSessionCounts, boolean isEvaluation, int totalSessions,
			int maxSHSessions, int maxSGSessions, int alertedMachines, int alertLimit) {
		// Nothing in base
	}

	public void searchResults(ArrayList results, boolean isFinished) { 
		// Nothing in base
	}

	public void machineAdded(Machine machine) {
		// Nothing in base
	}

	public void machineRemoved(Machine machine) {
		// Nothing in base
	}

	public void machineOnline(Machine machine) {
		// Nothing in base
	}

	public void machineOffline(Machine machine) {
		// Nothing in base
	}

	public void machineDataChanged(Machine machine) {
		// Nothing in base
	}
	
	public void machineFilterableInfoChanged(Machine machine) {
		// Nothing in base
	}

	public void sessionAdded(AccessSession session) {
		// Nothing in base
	}

	public void sessionRemoved(AccessSession session) {
		// Nothing in base
	}

	public void licenseChanged() {
		// Nothing in base
	}

	/**
	 * Returning null gives no two-tier response; subclasses that can prompt for a code must
	 * override this.
	 */
	public TwoTierResponse requestTwoTierCode(boolean showIncorrectWarning, String techEmailAddress, boolean allowRemember) throws TwoTierCodeEntryGlassDialog.SwitchUserException {
		// In base of two tier we return null
		return null;
	}

	public void alertAdded(ResourceContainer alert) {
		// Nothing in base
	}
	
	public void alertRemoved(ResourceContainer alert) {
		// Nothing in base
	}
	
	public void alertChanged(ResourceContainer alert) {
		// Nothing in base
	}
	
	public void newNotificationReceived(Notification newNotification) {
		// Nothing in base
	}
	
}
