/*
 * Finds Internet gateways through SSDP. fetchDevices multicasts one M-SEARCH request for
 * InternetGatewayDevice, waits up to socketTimeout ms for a single reply, parses its headers and
 * builds a Device, which then downloads its own description. A timeout returns an empty DeviceList
 * instead of an error, and a reply whose description cannot be fetched is left out.
 */
package utils.upnp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class DiscoverDevices {
	
	public static final String BROADCAST_IP = "239.255.255.250";
	public static final int BROADCAST_PORT = 1900;
	/**
	 * Sent as MX, which tells responders to spread their replies over up to this many seconds.
	 */
	public static final int MAX_DELAY = 1; // seconds
	
	/**
	 * Receive timeout in milliseconds for setSoTimeout; 0 means receive blocks with no limit.
	 */
	private int socketTimeout;

	public DiscoverDevices(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	private static final String getDiscoveryRequest() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("M-SEARCH * HTTP/1.1").append("\r\n");
		buffer.append("HOST: "+BROADCAST_IP+":"+BROADCAST_PORT).append("\r\n");
		buffer.append("MAN: \"ssdp:discover\"").append("\r\n");
		buffer.append("MX:  "+MAX_DELAY).append("\r\n");
		buffer.append("ST: urn:schemas-upnp-org:device:InternetGatewayDevice:1").append("\r\n");
		buffer.append("\r\n");

		return buffer.toString();
	}

	private Device createDeviceFromResponse(InetAddress inetAddress, byte[] bResponse) {
		int maxAge = 0;
		String dateReceived = null;
		String location = null;
		String searchTarget = null;
		String usn = null;
		
		String response = new String(bResponse);
		
		try {
			BufferedReader reader = new BufferedReader(new StringReader(response));
			
			String line = reader.readLine();
			while (line != null) {
				// split the header into their key - value pairs
				int colonIndex = line.indexOf(':');
				
				// Lines without a colon, such as the HTTP status line, are skipped.
				if (colonIndex != -1) {
					String key = line.substring(0, colonIndex).trim();
					String value = line.substring(colonIndex + 1).trim();
					if (key.equalsIgnoreCase("CACHE-CONTROL")) {
						// max-age is not evaluated
					} else if (key.equalsIgnoreCase("DATE")) {
						dateReceived = value;
					} else if (key.equalsIgnoreCase("LOCATION")) {
						location = value;
					} else if (key.equalsIgnoreCase("ST")) {
						searchTarget = value;
					} else if (key.equalsIgnoreCase("USN")) {
						usn = value;
					}
				}
				line = reader.readLine();
			}

			// The Device constructor does network I/O; an IOException from it is printed and null
			// is returned.
			return new Device(inetAddress, maxAge, dateReceived, location, searchTarget, usn);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	public DeviceList fetchDevices() throws IOException {
		DeviceList deviceList = new DeviceList();
		DatagramSocket clientSocket = new DatagramSocket();
		clientSocket.setSoTimeout(socketTimeout);
		
		InetAddress sendIP = InetAddress.getByName(BROADCAST_IP);
		byte[] sendData = getDiscoveryRequest().getBytes();
		// A 100 KiB buffer, large enough for any single UDP datagram.
		byte[] receiveData = new byte[100 * 1024];
		
		DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, sendIP, BROADCAST_PORT);
		clientSocket.send(sendPacket);
		
		try {
			DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
			clientSocket.receive(receivePacket);
			Device device = createDeviceFromResponse(receivePacket.getAddress(), receivePacket.getData());
			if (device != null) deviceList.devices.add(device);
		} catch (SocketTimeoutException x) {
			return deviceList;
		} finally {
			// Closes the socket on every path, including a timeout.
			clientSocket.close();
		}
		return deviceList;
	}

}
