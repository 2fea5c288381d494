/*
 * Represents a UPnP gateway found by discovery and talks to it over HTTP. The constructor fetches
 * the device description from the location URL at once, extracts the friendly name and UDN, and
 * scans the service blocks for the serviceType, serviceId and controlURL to use. Every later
 * action (status, external address, and adding, listing and deleting port mappings) goes through
 * executeUPnPAction, which posts a SOAP envelope to controlURL and flattens the reply's leaf
 * elements into a map. Listing requests GetGenericPortMappingEntry with index 0, 1, 2 and so on
 * until a request fails.
 */
package utils.upnp;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.stream.StreamUtils;
import utils.string.CharStack;

public class Device {
	
	private int maxAge = 0;
	private String dateReceived = null;
	private String locationURL = null;
	private String searchTarget = null;
	private String usn = null;
	
	private InetAddress inetAddress;
	private String friendlyName = null;
	private String UDN = null;
	
	private String serviceType = null;
	private String serviceId;
	private String controlURL;
	
	public Device(InetAddress inetAddress, int maxAge, String dateReceived, String locationURL, String searchTarget, String usn) throws IOException {
		this.inetAddress = inetAddress;
		this.maxAge = maxAge;
		this.dateReceived = dateReceived;
		this.locationURL = locationURL;
		this.searchTarget = searchTarget;
		this.usn = usn;
		
		requestServiceList();
	}

	/**
	 * Matches one leaf element and captures its tag text and inner text; elements that contain
	 * other elements do not match, so only innermost pairs are collected, e.g.
	 * <controlURL>/ctl</controlURL> gives key controlURL and value /ctl.
	 */
	private static final Pattern xmlPattern = Pattern.compile("<([^\\>]*)>([^\\<]*)<\\/[^\\>]*>");
	private void requestServiceList() throws IOException {
		System.out.println("Querying URL: "+locationURL);
		URLConnection urlConn = new URL(locationURL).openConnection();
		String xmlConfig = StreamUtils.readAllAsString(urlConn.getInputStream());

		// get base url
		String base = getURLBase(xmlConfig);
		friendlyName = getFriendlyName(xmlConfig);
		UDN = getUDN(xmlConfig);
		// Reads the description one service block at a time until the stack is exhausted.
		CharStack cs = new CharStack(xmlConfig);
		while (!cs.isEmpty()) {
			cs.popUntil("<service>", false);
			String service = cs.popUntil("</service>", true);
			
			Matcher matcher = xmlPattern.matcher(service);
			
			// once a WANIPConnection service was found, later services are skipped
			if (serviceType == null || !serviceType.equals("urn:schemas-upnp-org:service:WANIPConnection:1")) {
				// Keys found here overwrite earlier values, so if no WANIPConnection service
				// exists, each field holds the value from the last block that contained it.
				while (matcher.find()) {
					String key = matcher.group(1);
					String value = matcher.group(2);
					if (key.equals("serviceType")) {
						serviceType = value;
					} else if (key.equals("serviceId")) {
						serviceId = value;
					} else if (key.equals("controlURL")) {
						controlURL = base + value;
					}
				}		
			}
			
		}
		
	}
	
	public String getFriendlyName() {
		return friendlyName;
	}
	
	public String getUDN() {
		return UDN;
	}
	
	private String getFriendlyName(String xmlConfig) {
		// Takes the text between the first opening and closing tag; if the closing tag is missing,
		// end is -1 and substring throws StringIndexOutOfBoundsException, which propagates out of
		// the constructor.
		int start = xmlConfig.indexOf("<friendlyName>") + "<friendlyName>".length();
		int end = xmlConfig.indexOf("</friendlyName>");
		return xmlConfig.substring(start, end);
	}

	private String getUDN(String xmlConfig) {
		int start = xmlConfig.indexOf("<UDN>") + "<UDN>".length();
		int end = xmlConfig.indexOf("</UDN>");
		return xmlConfig.substring(start, end);
	}
	
	public void deletePortMapping(PortMapping portMapping) throws IOException {
		deletePortMapping(portMapping.externalPort, portMapping.protocol);
	}

	public void deletePortMapping(int externalPort, String protocol) throws IOException {
		String[] keys = {"NewRemoteHost", "NewExternalPort", "NewProtocol"};
		// The remote host is sent empty and the protocol as given, e.g. TCP.
		String[] values = {"", ""+externalPort, ""+protocol};
		executeUPnPAction(controlURL, serviceType, "DeletePortMapping", keys, values);
	}
	
	private String getURLBase(String xmlConfig) {
		int start = xmlConfig.indexOf("<URLBase>") + "<URLBase>".length();
		int end = xmlConfig.indexOf("</URLBase>");
		if (end < 0) return locationURL.replaceFirst("^(\\w+://[^/]+).*$", "$1");
		return xmlConfig.substring(start, end);
	}

	public int getMaxAge() {
		return maxAge;
	}

	public String getDateReceived() {
		return dateReceived;
	}

	public String getLocationURL() {
		return locationURL;
	}

	public String getSearchTarget() {
		return searchTarget;
	}

	public String getUsn() {
		return usn;
	}

	public InetAddress getInetAddress() {
		return inetAddress;
	} 
	
	public boolean isConnected() throws IOException {
		// A null result, which means a non-200 reply, counts as not connected, as does any status
		// other than Connected.
		Map result = executeUPnPAction(controlURL, serviceType, "GetStatusInfo", new String[]{}, new String[]{});
		if (result != null) {
			String connectionStatus = (String)result.get("NewConnectionStatus");
			if (connectionStatus != null && connectionStatus.equalsIgnoreCase("Connected")) return true;
		}
		return false;
	}
	
	public boolean addPortMapping(PortMapping portMapping) {
		String[] keys = {"NewRemoteHost", "NewExternalPort", "NewProtocol", "NewInternalPort", "NewInternalClient", "NewEnabled", "NewPortMappingDescription", "NewLeaseDuration"};
		// Enabled is fixed at 1 and the lease duration at 0, with an empty remote host.
		String[] values = {"", ""+portMapping.externalPort, portMapping.protocol, ""+portMapping.internalPort, portMapping.internalClient, "1", portMapping.description, "0"};
		
		try {
			Map result = executeUPnPAction(controlURL, serviceType, "AddPortMapping", keys, values);
			// Success needs a 200 reply without an errorCode element; any exception, including one
			// from a null result, is swallowed and gives false.
			if (result.get("errorCode") == null) {
				return true;
			}
		} catch (Throwable t) { }
		
		return false;
	}
	
	public String getExternalIPAddress() throws IOException {
		Map result = executeUPnPAction(controlURL, serviceType, "GetExternalIPAddress", new String[]{}, new String[]{});
		if (result == null) throw new IOException("GetExternalIPAddress request failed");
		return (String)result.get("NewExternalIPAddress");
	}
	
	// returns true, if the portmapping was valid (used with index iteration)
	public boolean getPortMapping(int index, PortMapping portMapping) throws IOException {
		Map result = executeUPnPAction(controlURL, serviceType, "GetGenericPortMappingEntry", new String[]{"NewPortMappingIndex"}, new String[]{""+index});
		
		if (result == null) return false;
		
		try {
			// A missing or non-numeric port leaves the mapping's previous value in place, while
			// missing string fields become null.
			portMapping.externalPort = Integer.parseInt((String)result.get("NewExternalPort"));
		} catch (Exception x) { }
		try {
			portMapping.internalPort = Integer.parseInt((String)result.get("NewInternalPort"));
		} catch (Exception x) { }
		portMapping.remoteHost = (String)result.get("NewRemoteHost");
		portMapping.internalClient = (String)result.get("NewInternalClient");
		portMapping.protocol = (String)result.get("NewProtocol");
		portMapping.enabled = (String)result.get("NewEnabled");
		portMapping.description = (String)result.get("NewPortMappingDescription");
		
		if (result.get("errorCode") == null) return true;
		return false;
	}
	
	/**
	 * Builds the envelope with the action element in the service's namespace, pairing keys[i] with
	 * values[i], so both arrays must have the same length.
	 */
	public static Map executeUPnPAction(String url, String service, String action, String[] keys, String[] values) throws IOException {
		StringBuffer soapMessage = new StringBuffer();
		soapMessage.append("<?xml version=\"1.0\"?>\r\n");
		soapMessage.append("<SOAP-ENV:Envelope ");
		soapMessage.append("xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" ");
		soapMessage.append("SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">");
		soapMessage.append("<SOAP-ENV:Body>");
		soapMessage.append("<m:").append(action).append(" xmlns:m=\"").append(service).append("\">");

		for (int i = 0; i < keys.length; i++) {
			soapMessage.append("<").append(keys[i]).append(">");
			soapMessage.append(values[i]);
			soapMessage.append("</").append(keys[i]).append(">");
		}

		soapMessage.append("</m:").append(action).append(">");
		soapMessage.append("</SOAP-ENV:Body></SOAP-ENV:Envelope>");
		byte[] soapMessageBytes = soapMessage.toString().getBytes();
		
		URL postUrl = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) postUrl.openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "text/xml");
		// The header value is the service type, then #, then the action, e.g.
		// ...:WANIPConnection:1#GetStatusInfo.
		conn.setRequestProperty("SOAPAction", service+"#"+action);
		conn.setRequestProperty("Connection", "Close");
		conn.setRequestProperty("Content-Length", ""+soapMessageBytes.length);
		conn.getOutputStream().write(soapMessageBytes);
		Map result = new HashMap();
		
		// A non-200 reply returns null instead of throwing; callers read null as failure.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			return null;
		} else {
			String res = StreamUtils.readAllAsString(conn.getInputStream());
			Matcher matcher = xmlPattern.matcher(res);
			// A tag that repeats in the reply overwrites its earlier value, so the map holds the
			// last value seen for each tag.
			while (matcher.find()) {
				result.put(matcher.group(1), matcher.group(2));
			}
			conn.disconnect();
			return result;
		}
	}
	
	public void printMappings() throws IOException {
		boolean con = true;
		int index = 0;
		while (con) {
			PortMapping mapping = new PortMapping();
			// Stops at the first index the device rejects, so the indices are assumed to be
			// contiguous from 0.
			con = getPortMapping(index++, mapping);
			if (con) System.out.println("\t"+mapping);
		}
	}

	public ArrayList getPortMappingsByName(String name) throws IOException {
		ArrayList portList = new ArrayList();
		
		boolean con = true;
		int index = 0;
		while (con) {
			PortMapping mapping = new PortMapping();
			con = getPortMapping(index++, mapping);
			if (con) {
				// Only an exact, case-sensitive match on the description is kept.
				if (mapping.description != null && mapping.description.equals(name)) {
					portList.add(mapping);
				}
			}
		}
		
		return portList;
	}

	public void deletePortMappings(ArrayList portMappingsByName) throws IOException {
		for (int i = 0; i < portMappingsByName.size(); i++) {
			PortMapping mapping = (PortMapping)portMappingsByName.get(i);
			deletePortMapping(mapping);
		}
	}
	
}
