/*
 * Plain holder for one NAT port mapping, filled by Device.getPortMapping or by callers before
 * addPortMapping.
 */
package utils.upnp;

public class PortMapping {
	
	public int internalPort;
	public int externalPort;
	public String remoteHost;
	public String internalClient;
	public String protocol;
	public String enabled;
	public String description;
	
	public String toString() {
		return "NAT mapping ["+description+", "+protocol+", "+enabled+"] "+
			internalClient+":"+internalPort+" -> "+remoteHost+":"+externalPort;
	}
	
}
