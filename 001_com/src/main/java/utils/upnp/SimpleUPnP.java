/*
 * Entry point for one-shot UPnP port-forwarding tasks. Each instance clears the JVM-wide default
 * ProxySelector when built, and close restores the saved one; the three static helpers call close
 * in a finally block. The helpers discover gateways, keep those reporting Connected, and then
 * check, add or remove mappings identified by a description string, printing errors or returning
 * false instead of throwing. main runs a manual round trip on each connected gateway: it prints
 * the device's state, adds a test mapping, lists mappings, removes the test mapping by description
 * and lists again.
 */
package utils.upnp;

import java.io.IOException;
import java.net.ProxySelector;
import java.util.ArrayList;

public class SimpleUPnP {

	/**
	 * Used as the discovery receive timeout, in milliseconds.
	 */
	private int socketTimeout = 10000;
	private ProxySelector defaultProxy;
	
	static final boolean VERBOSE = false;
	
	public SimpleUPnP(int waitMilliseconds) {
		// Calls this() first so the proxy is saved and cleared before the timeout is set.
		this();
		socketTimeout = waitMilliseconds;
	}
	
	public SimpleUPnP() {
		// The default is process-wide, so clearing it affects every thread until close restores
		// it.
		defaultProxy = ProxySelector.getDefault();
		// disable proxy for this session, if any
		ProxySelector.setDefault(null);		
	}
	
	public void close() {
		ProxySelector.setDefault(defaultProxy);
	}
	
	public DeviceList query() throws IOException {
		return new DiscoverDevices(socketTimeout).fetchDevices();
	}
	
	public static boolean mappingExists(String descriptionNoSpace) {
		SimpleUPnP upnp = new SimpleUPnP();
		try {
			DeviceList list = upnp.query();
			Device[] connectedDevices = list.getConnectedDevices();
	    	for (int i = 0; i < list.getNumberOfConnectedDevices(); i++) {
	    		Device device = connectedDevices[i];
		    	ArrayList portMappingsByName = device.getPortMappingsByName(descriptionNoSpace);
		    	// Returns true at the first device that has a mapping with this description.
		    	if (portMappingsByName != null && portMappingsByName.size() > 0) return true;
	    	}
		} catch (Throwable t) {
			// Any failure during discovery or querying is reported as no mapping.
			return false;
		} finally {
			upnp.close();
		}
		return false;
	}

	public static void openPortToHost(String descriptionNoSpace, int port, String internalClientIP) {
		SimpleUPnP upnp = new SimpleUPnP();
		try {
			DeviceList list = upnp.query();
			Device[] connectedDevices = list.getConnectedDevices();
	    	for (int i = 0; i < list.getNumberOfConnectedDevices(); i++) {
	    		Device device = connectedDevices[i];
	    		// map internal port to external - port forwarding
	            PortMapping mapping = new PortMapping();
	            mapping.description = descriptionNoSpace;
	            mapping.enabled = "1";
	            mapping.externalPort = port;
	            mapping.internalPort = port;
	            mapping.internalClient = internalClientIP;
	            mapping.remoteHost = "";
	            // Maps the same port number internally and externally, over TCP only.
	            mapping.protocol = "TCP";
	            if (device.addPortMapping(mapping)) {
	            	System.out.println("[PortMap] Port forwarding to "+internalClientIP+":"+port+" successful.");
	            }
	    	}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			upnp.close();
		}
	}
	
	public static void removeMappings(String descriptionNoSpace) {
		SimpleUPnP upnp = new SimpleUPnP();
		try {
			DeviceList list = upnp.query();
			Device[] connectedDevices = list.getConnectedDevices();
	    	for (int i = 0; i < list.getNumberOfConnectedDevices(); i++) {
	    		Device device = connectedDevices[i];
	    		
	    		// Each device has its own try, so a failure on one device does not stop work on
	    		// the rest.
	    		try {
			    	ArrayList portMappingsByName = device.getPortMappingsByName(descriptionNoSpace);
			    	for (int ii = 0; ii < portMappingsByName.size(); ii++) {
			    		device.deletePortMapping((PortMapping)portMappingsByName.get(ii));
			    	}
	    		} catch (Throwable ignore) { ignore.printStackTrace(); }
	    		
	    		// Printed for each device even if nothing matched or the deletion failed.
	    		System.out.println("[PortMap] Removed port mapping ("+i+").");
	    	}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			upnp.close();
		}
	}

	public static void main(String[] args) throws IOException {

		System.out.println("Welcome to the UPnP Tester");
		System.out.println("--------------------------");
		System.out.println();
		
		SimpleUPnP upnp = new SimpleUPnP();

		System.out.println("Broadcasting discovery message...");
		DeviceList list = upnp.query();
		// The total counts every parsed reply, and fetchDevices keeps at most one.
		System.out.println("Received a response from "+list.devices.size()+" devices ("+list.getNumberOfConnectedDevices()+" connected).");
		Device[] connectedDevices = list.getConnectedDevices();
    	for (int i = 0; i < list.getNumberOfConnectedDevices(); i++) {
			System.out.println("--------------------------");
			System.out.println("Communicating with device "+i);
	    	Device device = connectedDevices[i];
			System.out.println("Friendly name: "+device.getFriendlyName());
	    	System.out.println("UDN: "+device.getUDN());
	    	System.out.println("External IP: "+device.getExternalIPAddress());
	    	System.out.println("Printing out port mappings now:");
	    	device.printMappings();
	    	
            PortMapping mapping = new PortMapping();
            mapping.description = "SimpleHelpTest";
            mapping.enabled = "1";
            mapping.externalPort = 54123;
            mapping.internalPort = 54123;
            mapping.internalClient = "192.168.1.120"; // TODO set this
            mapping.remoteHost = "";
            mapping.protocol = "TCP";

            System.out.println("Adding new port mapping:");
            System.out.println("\t"+mapping);
            // Returns on the first failure; nothing added earlier is removed.
            if (!device.addPortMapping(mapping)) {
            	System.out.println("Adding the port failed! Exiting...");
            	return;
            }
            System.out.println("Printing out port mappings now:");
            device.printMappings();
            
			System.out.println("Removing the added mapping.");
	    	// Removes every mapping with the test description, not only the one just added.
	    	ArrayList portMappingsByName = device.getPortMappingsByName("SimpleHelpTest");
	    	device.deletePortMappings(portMappingsByName);
            System.out.println("Printing out port mappings now:");
	    	device.printMappings();
		}		
	}
}
