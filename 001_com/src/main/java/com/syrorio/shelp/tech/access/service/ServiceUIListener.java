/*
 * Callbacks from the service UI to its host: the start and end of each machine's processing, with
 * the end carrying the result code, and finish on close.
 */
package com.syrorio.shelp.tech.access.service;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;

public interface ServiceUIListener
{

	public void startedProcessing(Machine machine);
	public void endedProcessing(Machine machine, Object result);
	public void removeMachineFromList(Machine machine);
	public void finish();
	public void setFilterProcessor(TreeNodeFilterProcessor treeNodeFilterProcessor);
}
