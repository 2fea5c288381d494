package com.syrorio.shelp.tech.hierarchy.model;

import com.syrorio.shelp.proxy.types.Machine;

import java.util.ArrayList;

/**
 * What appending elements to a group did: the elements that are new to it, the ones it already
 * held (updated in place, with the summed counter changes), and the ones it dropped.
 */
public class MachineUpdateResult<TE extends TreeElement> {

	public ArrayList<TE> addedMachines = new ArrayList<TE>();
	public ArrayList<TE> removedMachines = new ArrayList<TE>();
	public ArrayList<TE> updatedMachines = new ArrayList<TE>();
	public Machine.MachineChanges updatedMachineChanges = null;
}
