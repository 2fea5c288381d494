/*
 * Stand-in for the JWrapper datagram-socket tracer (jwrapper.jwutils.network.JWDatagramSockets). It keeps the
 * trace switches; socket activity is not intercepted here.
 */
package jwrapper.jwutils.network;

public class JWDatagramSockets {

    boolean printActivity;
    boolean traceBinds;
    boolean traceClosures;

    public static JWDatagramSockets interceptSockets() {
        System.out.println("[JWDatagramSockets] Socket tracing is not available in this runtime");
        return new JWDatagramSockets();
    }

    public void printAllSocketActivity(boolean on) {
        printActivity = on;
    }

    public void traceAllSocketBinds(boolean on) {
        traceBinds = on;
    }

    public void traceAllSocketClosures(boolean on) {
        traceClosures = on;
    }
}
