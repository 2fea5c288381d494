/*
 * Stand-in for the remote access service's monitoring app (virtual app "Remote Access Monitoring"), which is not in
 * the code base. The service forks it through the jwrapper stand-in while monitoring is on and talks to it over
 * JWSockIPC channel 0 in Messages (see com.syrorio.sgateway.mdupload.SimpleGatewayMonitoring). This stand-in watches
 * nothing: for each alert it is given it reports the alert's state as reset (not triggered), 1589731351 with the
 * alert ID; other requests are only logged. It ends when the service closes the channel.
 */
package sgmonitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jwrapper.jwutils.JWSockIPC;
import jwrapper.updater.JWLaunchProperties;

import utils.message.Message;
import utils.message.MessageUtils;

public class MonitoringAppStandIn {

    /** SimpleGatewayMonitoring.ALERTS: the alert list, one serialised alert (tag, version, ID, ...) each. */
    static final int ALERTS = 1589731347;
    static final int ALERT_RESET = 1589731351;

    public static void main(String[] args) throws Exception {
        String name = JWLaunchProperties.getProperty("monitoring_name");
        JWSockIPC ipc = JWSockIPC.connectChild();
        ipc.setupMultipleChannels();
        InputStream in = ipc.getInChannel((short) 0);
        OutputStream out = ipc.getOutChannel((short) 0);
        System.out.println("[MonitoringStandIn] Monitoring " + name);
        try {
            for (;;) {
                Message m = MessageUtils.readMessage(in);
                if (m.getType() == ALERTS) {
                    for (int i = 0; i < m.length(); i++) {
                        Message reset = new Message(ALERT_RESET);
                        reset.append(((Message) m.get(i)).getAsString(2));
                        MessageUtils.writeMessage(out, reset);
                    }
                } else {
                    System.out.println("[MonitoringStandIn] Not handled here: " + m);
                }
            }
        } catch (IOException x) {
            System.out.println("[MonitoringStandIn] Service closed the channel");
        }
        System.exit(0);
    }
}
