package com.syrorio.sgateway.mdupload;

import utils.message.Message;

/** Gets what the monitoring app reports, for the service to pass on to its servers. */
public interface MonitoringBroadcastListener {

	public void broadcast(Message msg);
}
