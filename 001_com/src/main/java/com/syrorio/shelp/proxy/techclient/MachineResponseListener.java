/*
 * Callback that receives a reply Message together with its machine's ID.
 */
package com.syrorio.shelp.proxy.techclient;

import utils.message.Message;

public interface MachineResponseListener {
	public void machineResponse(String machineID, Message message);
}
