/*
 * Declares operations keyed by a destination machine string: polling for a connection identifier,
 * getting one or waiting for it, timed waits, and appending messages under an identifier.
 */
package com.syrorio.shelp.proxy;

import utils.message.Message;
import utils.progtools.resume.ThreadCreateCallback;

public interface AccessManager {
	/**
	 * Checked exception with no fields of its own; justPolledWithID is the only method here
	 * declared to throw it.
	 */
	class MachineBlockedException extends Exception {}
	
	public String justPolledWithID(String zeroLevelResCsv, long maxTimeToPollMillis, String usr, String pass, String machineDest, String serverIdentifier, boolean lockOnFailInactive, String password) throws MachineBlockedException;
	public String getConnectionIdOrDoResumableWait(ThreadCreateCallback callback, String machineDest, long millis);
	public void doNotifiableWait(String machineDest, long millis);
	public String getConnectionRequiredID(String machineDest);
	//Identifier for connection with highest priority.
	public void appendAllLossyMessages(String PRID, Message toAppend);
}
