/*
 * Stand-in for the JWrapper launcher's IPC listener (jwrapper.jwutils.JWSockIPCListener).
 */
package jwrapper.jwutils;

public interface JWSockIPCListener {

    void ipcClosed();
}
