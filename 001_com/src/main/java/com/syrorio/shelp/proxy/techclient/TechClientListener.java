/*
 * Declares the callbacks a TechClient user implements to hear about changes to customer, demo and
 * machine lists, sessions, the licence, alerts and notifications, plus search results and session
 * counts. requestTwoTierCode is the only callback that returns data: the implementer prompts for a
 * code and answers with a TwoTierResponse, or throws SwitchUserException. TechClientAdapter
 * implements every method as empty and returns null from requestTwoTierCode, so subclasses
 * override only what they need.
 */
package com.syrorio.shelp.proxy.techclient;

import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.TwoTierCodeEntryGlassDialog;

import java.util.ArrayList;

public interface TechClientListener {
	
	public void sgUpdatingDuringConnect();
	
	public void customerListChanged();
	public void customerLiveListChanged();

	public void demoListChanged();
	
	public void setWarningMessage(String text);
	
	public void updateSessionCounts(boolean isJoinedSessionCounts, boolean isEvaluation, int totalSessions, int maxSHSessions, int maxSGSessions, int alertedMachines, int alertLimit);

	public TwoTierResponse requestTwoTierCode(boolean showIncorrectWarning, String techEmailAddress, boolean allowRemember) throws TwoTierCodeEntryGlassDialog.SwitchUserException;

	public void searchResults(ArrayList results, boolean isFinished);
	
	public void machineAdded(Machine machine);
	public void machineRemoved(Machine machine);
	
	public void machineOnline(Machine machine);
	public void machineOffline(Machine machine);
	
	public void machineDataChanged(Machine machine);
	public void machineFilterableInfoChanged(Machine machine);

	public void sessionAdded(AccessSession session);
	public void sessionRemoved(AccessSession session);
	
	public void licenseChanged();

	public void alertAdded(ResourceContainer alert);
	public void alertRemoved(ResourceContainer alert);
	public void alertChanged(ResourceContainer alert);
	
	public void newNotificationReceived(Notification newNotification);
	
	/**
	 * Answer to a two-tier code prompt: whether to switch user, the code that was typed, and
	 * whether to remember this machine.
	 */
	public static class TwoTierResponse {
		public boolean switchUser;
		public String enteredCode;
		public boolean rememberMachine;
	}
}
