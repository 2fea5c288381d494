package com.syrorio.sgateway.mdupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.shelp.proxy.types.Alert;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import utils.message.Message;

public class SimpleGatewayMonitoringTest {

	/**
	 * Monitoring switched on for a config starts the monitoring app (the stand-in, through the
	 * jwrapper stand-in); the alerts handed to it come back, as the app reports their state, to
	 * the broadcast listener.
	 */
	@Test
	public void alertsReachTheBroadcastListener() throws Exception {
		System.setProperty("jwrapper.vapp.Remote Access Monitoring", "sgmonitor.MonitoringAppStandIn");
		final ArrayBlockingQueue<Message> broadcasts = new ArrayBlockingQueue<Message>(10);
		MonitoringBroadcastListener listener = new MonitoringBroadcastListener() {
			public void broadcast(Message msg) {
				broadcasts.add(msg);
			}
		};
		SimpleGatewayConfig config = new SimpleGatewayConfig();
		config.setName("Office/PC1");
		SimpleGatewayMonitoring monitoring = new SimpleGatewayMonitoring();
		monitoring.setOn(config, true, listener);
		try {
			assertTrue(monitoring.isOn());
			Alert a = Alert.createTestAlert();
			Alert b = Alert.createTestAlert();
			monitoring.sendAlerts(Arrays.asList(a, b));
			Message first = broadcasts.poll(30, TimeUnit.SECONDS);
			Message second = broadcasts.poll(30, TimeUnit.SECONDS);
			assertEquals(1589731351, first.getType());
			assertEquals(a.getID(), first.getAsString(0));
			assertEquals(b.getID(), second.getAsString(0));
		} finally {
			monitoring.setOn(config.getName(), false, listener);
		}
		assertFalse(monitoring.isOn());
	}
}
