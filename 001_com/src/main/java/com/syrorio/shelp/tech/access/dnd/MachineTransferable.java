/*
 * Wraps an array of group and machine transfer entries as a drag-and-drop payload. The payload is
 * offered under one in-JVM object-reference flavor, so a drop in the same JVM receives the entries
 * array itself.
 */
package com.syrorio.shelp.tech.access.dnd;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;

import java.awt.datatransfer.DataFlavor;

public class MachineTransferable extends TreeTransferable<MachineGroup, Machine> {

	public MachineTransferable(TransferEntry<MachineGroup, Machine>[] machines) {
		super(machines);
	}
	
	public static final DataFlavor[] machineFlavors = { new DataFlavor("application/x-java-jvm-local-objectref", "Machine") };

	@Override
	protected DataFlavor[] initFlavors() {
		return machineFlavors;
	}
	

}
