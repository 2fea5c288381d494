/*
 * Holds the devices a discovery run found and filters them by their live connection status. Each
 * query method calls isConnected on every device, which sends one SOAP request per device per
 * call.
 */
package utils.upnp;

import java.io.IOException;
import java.util.ArrayList;

public class DeviceList {
	
	/**
	 * Filled directly by DiscoverDevices.fetchDevices.
	 */
	ArrayList devices = new ArrayList();
	
	public Device getFirstConnectedDevice() throws IOException {
		Device[] devices = getConnectedDevices();
		if (devices.length == 0) return null;
		return devices[0];
	}
	
	public int getNumberOfConnectedDevices() throws IOException {
		return getConnectedDevices().length;
	}

	public Device[] getConnectedDevices() throws IOException {
		ArrayList list = new ArrayList();
		for (int i = 0; i < devices.size(); i++) {
			Device device = (Device)devices.get(i);
			if (device.isConnected()) list.add(device);
		}
		Device[] result = new Device[list.size()];
		list.toArray(result);
		return result;
	}

}
