package com.syrorio.sgateway.mdupload;

import build.BuildConstants;

import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import jwrapper.jwutils.JWSockIPC;
import jwrapper.jwutils.JWSystem;

import utils.message.Message;
import utils.message.MessageUtils;

/**
 * Runs the monitoring app (the "Remote Access Monitoring" virtual app) beside the service while
 * monitoring is on. The two talk over JWSockIPC channel 0 in Messages: the service hands the app
 * its alert list (ALERTS, one serialised alert each) and the monitoring requests servers send;
 * everything the app reports comes back to the broadcast listener. Turning monitoring off closes
 * the channel, which ends the app.
 */
public class SimpleGatewayMonitoring {

	/** Service to app: the alerts to watch, each as ResourceSerialiser.alertToMessage gives it. */
	public static final int ALERTS = 1589731347;
	public static final String PROPERTY_NAME = "monitoring_name";
	static final short CHANNEL = 0;

	private Process app;
	private JWSockIPC ipc;
	private OutputStream out;

	public synchronized boolean isOn() {
		return ipc != null;
	}

	public void setOn(SimpleGatewayConfig config, boolean on, MonitoringBroadcastListener listener) throws Exception {
		setOn(config == null ? null : config.getName(), on, listener);
	}

	/** Starts the monitoring app for the named machine, or stops it. */
	public synchronized void setOn(String name, boolean on, final MonitoringBroadcastListener listener) throws Exception {
		if (on == isOn())
			return;
		if (!on) {
			stop();
			return;
		}
		Properties props = new Properties();
		props.setProperty(PROPERTY_NAME, name == null ? "" : name);
		JWSockIPC.setupForIPC(props, true);
		app = JWSystem.forkVirtualApp(BuildConstants.BUNDLE_SG_SERVICE_VAPP_REMOTE_ACCESS_MONITORING, props, new String[0]);
		try {
			ipc = JWSockIPC.connectParent(props);
		} catch (IOException x) {
			app.destroy();
			app = null;
			throw x;
		}
		ipc.setupMultipleChannels();
		out = ipc.getOutChannel(CHANNEL);
		final JWSockIPC link = ipc;
		final InputStream in = ipc.getInChannel(CHANNEL);
		Thread reader = new Thread("MonitoringAppReader") {
			public void run() {
				try {
					for (;;)
						listener.broadcast(MessageUtils.readMessage(in));
				} catch (IOException x) {
					System.out.println("[Monitoring] Monitoring app link closed (" + x.getMessage() + ")");
				}
				synchronized (SimpleGatewayMonitoring.this) {
					if (ipc == link)
						stop();
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	private void stop() {
		if (ipc != null)
			ipc.close();
		ipc = null;
		out = null;
		if (app != null) {
			try {
				if (!app.waitFor(5, TimeUnit.SECONDS))
					app.destroy();
			} catch (InterruptedException x) {
				app.destroy();
			}
			app = null;
		}
	}

	public void sendAlerts(List<Alert> alerts) {
		Message m = new Message(ALERTS);
		for (Alert alert : alerts)
			m.append(ResourceSerialiser.alertToMessage(alert));
		forwardRequest(m);
	}

	/** Hands a message to the monitoring app; dropped when it is not running. */
	public synchronized void forwardRequest(Message m) {
		if (out == null) {
			System.out.println("[Monitoring] Monitoring app not running, dropped " + m.getType());
			return;
		}
		try {
			MessageUtils.writeMessage(out, m);
		} catch (IOException x) {
			System.out.println("[Monitoring] Unable to pass on " + m.getType() + ": " + x);
		}
	}
}
