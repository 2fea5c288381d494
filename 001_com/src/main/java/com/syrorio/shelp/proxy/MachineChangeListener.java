package com.syrorio.shelp.proxy;

import java.io.IOException;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Machine;

/** Told of the changes to the remote-access machines that technicians are shown (see MachineChange). */
public interface MachineChangeListener {

	void notifyOnline(String id, Machine machine);

	void notifyOffline(String id, Machine machine);

	void notifyMachineDataChanged(String id);

	void notifyBasicFilterableInfoChanged(String id);

	void notifySessionAdded(String id, AccessSession session);

	void notifySessionRemoved(String id, AccessSession session);

	void serviceConnected(NodeLink sock) throws IOException;
}
