/*
 * Lazily attaches a MachineUIMetadata to a machine: the first call creates and stores one, and
 * later calls return that same stored object.
 */
package com.syrorio.shelp.tech.access.utils;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.MachineUIMetadata;

public class MachineMetadataUtil {

	public static MachineUIMetadata getMetadataFor(Machine machine){
		 MachineUIMetadata data = (MachineUIMetadata) machine.getUIMetadata();
		 if(data == null){
			 data = new MachineUIMetadata();
				machine.setUIMetadata(data);
		 }
		 return data;
	}
}
