/*
 * Stops locally running gateway services by reading each service's port from a port file and
 * sending a shutdown command to it over a localhost socket. stopService handles every port file
 * for the installation type, and stopJustMyService handles only the current one; both go through
 * terminateService. forceKillMyV4Service instead kills whatever process listens on the current v4
 * port. Failures are printed, never thrown.
 */
package com.syrorio.sgateway;

import com.syrorio.sgateway.common.SGPortUtil;
import com.syrorio.utils.StreamUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import utils.osstats.OsStats;

public class SimpleGatewayServiceStop {

	/** kills the process listening on our own port, even if it is not responding to "Shutdown" requests */
	public static void forceKillMyV4Service() {
		try {
			File myPortFile = SGPortUtil.getSGPortFile(true);
			int sport = SGPortUtil.getSgPortFromFile(myPortFile, true);
			OsStats.getOsStats().killProcessListeningOn(sport, true, true);
		} catch(Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Returns -1 on any failure, the same value a port file uses to mean the service is not
	 * running.
	 */
	public static int getMySGPort() {
		File myPortFile = SGPortUtil.getSGPortFile(true);
		try {
			return(SGPortUtil.getSgPortFromFile(myPortFile, true));
		} catch(Exception e) {
			return(-1);
		}
	}

	public static void stopJustMyService(final boolean v4Installation, final boolean returnImmediately) {
		File myPortFile = SGPortUtil.getSGPortFile(v4Installation);
		terminateService(myPortFile, v4Installation, returnImmediately);
	}

	public static void stopService(final boolean v4Installation, final boolean returnImmediately) {
		File[] sgPortFiles = SGPortUtil.getSGPortFiles(v4Installation);
		System.out.println("[SimpleGatewayServiceStop] Found "+sgPortFiles.length+" port files");
		for(int i=0;i<sgPortFiles.length;i++) {
			File portFile = sgPortFiles[i];
			terminateService(portFile, v4Installation, returnImmediately);
		}
	}

	private static void terminateService(final File portFile, final boolean v4Installation, final boolean returnImmediately) {
		String id = SGPortUtil.getSgPortFileUsername(portFile);
		System.out.println("[SimpleGatewayServiceStop] SGPort user is '" + id + "'");
		
		try {
			// A port of -1 ends the attempt without opening a socket.
			int sport = SGPortUtil.getSgPortFromFile(portFile, v4Installation);
			if(sport == -1) {
				System.out.println("[SimpleGatewayServiceStop] (" + id + ") SimpleGatewayService is not running");
				return;
			} else {
				System.out.println("[SimpleGatewayServiceStop] (" + id + ") Requesting service shutdown (" + sport + ")");
			}

			Socket sock = new Socket("localhost", sport);
			try {
				try {
					// A 180000 ms (three minute) read timeout keeps a hung service from blocking
					// the reply read forever; failure to set it is ignored.
					sock.setSoTimeout(180000);
				} catch(Exception e) {}

				OutputStream out = sock.getOutputStream();
				InputStream in = sock.getInputStream();

				StreamUtils.writeStringISO88591(out, "SimpleGatewayService:Shutdown");
				out.flush();

				String response = StreamUtils.readNStringISO88591(in, 10000);
				// The reply is compared case-insensitively, and anything else is only logged.
				if(response.equalsIgnoreCase("SimpleGatewayService:OK")) {
					System.out.println("[SimpleGatewayServiceStop] (" + id + ") SimpleGatewayService shutdown OK");

					String osname = System.getProperty("os.name");
					// The four second pause happens only when the OS name contains "win" and the
					// caller did not ask to return immediately.
					if(osname != null && osname.toLowerCase().indexOf("win") != -1 && !returnImmediately) {
						System.out.println("PLEASE NOTE: if SimpleGateway is installed as a Windows service it will automatically restart.  If you want to shut it down for good you should do this through the Services control panel (Control Panel / Admin Tools)");
						Thread.sleep(4000L);
					}
				}
				else {
					System.out.println("Unexpected response from SimpleGatewayService - [" + response  + "] (" + id + ")");
				}
			} finally {
				try {
					System.out.println("[SimpleGatewayServiceStop] Performing socket close");
					sock.close();
					System.out.println("[SimpleGatewayServiceStop] Socket cleanup complete");
				} catch(Throwable t) {}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			System.out.println("[SimpleGatewayServiceStop] (" + id + ") SimpleGatewayService is not running");
		}
	}
	
	/**
	 * Stops all v4 services, waits five seconds and exits the JVM.
	 */
	public static void main(String[] args) throws Exception {
		stopService(true, false);
		try {Thread.sleep(5000L);} catch(Exception e) {}
		System.exit(0);
	}
}
