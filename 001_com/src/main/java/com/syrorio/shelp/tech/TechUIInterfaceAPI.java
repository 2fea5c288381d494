/*
 * Declares the two display calls, for an alert and for a machine, that an implementing technician
 * UI provides.
 */
package com.syrorio.shelp.tech;

import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;

public interface TechUIInterfaceAPI {

	void showAlert(LocatedAlert alert);

	void showMachine(Machine machine);

}
