/*
 * Describes a remote customer machine: its type, detected OS, user, country, request domain and
 * URL, free-form key/value details, and network addresses. A new instance fills OS, username and
 * country from the local JVM, and detectNetworkSettings adds the hostname and local IPs. The same
 * state travels in two forms. A Message writes and reads fields in one fixed order, with the
 * superclass's fields first. Nested XML elements are parsed one at a time by handleXMLElement,
 * with the superclass's elements written last. Details are two parallel arrays indexed together,
 * and equals and hashCode depend on the customer ID alone.
 */
package com.syrorio.shelp.proxy.types;

import com.syrorio.shelp.common.Language;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import jwrapper.jwutils.JWGenericOS;
import jwrapper.jwutils.JWWindowsOS;

import utils.message.Message;
import utils.osstats.ip.IpStats;
import utils.ostools.OS;
import utils.xml.XML14Util;

public class Customer extends AbstractMachine {

	/**
	 * These are the values stored in type and tested by isSH, isSG and isDemo; the Message and XML
	 * constructors start as TYPE_SH before the stored type is read.
	 */
	public static final byte TYPE_SH = 0;
	public static final byte TYPE_SG = 1;
	public static final byte TYPE_DEMO = 2;

	private byte type;
	private String customerID;
	private long waitingFor;
	private String remoteUsername;
	private String country;
	private String requestDomain;
	private String requestURL;

	private String[] localIPs;
	private String localHostname;
	private String wanIP;

	// keys/values
	private String[] detailsKeys = new String[0];
	/**
	 * Parallel to detailsKeys: entry i holds the value for key i, so both arrays must keep the
	 * same length, since every loop indexes values by the key count.
	 */
	private String[] detailsValues = new String[0];

	private int osBaseType;
	private int osVariant;
	private int osLinuxArch;
	
	private String osSummary;

	/**
	 * Order matters here: the static OS fields are read only after the isWindows call below, and
	 * the summary with bitness comes from the native wrapper.
	 */
	private void detectOS(){
		OS.isWindows(); // initialise OS stats.
		osBaseType = OS.base_type;
		osVariant = OS.variant;
		osLinuxArch = OS.linux_arch;
		
		osSummary = JWGenericOS.getInstance().getOSNameWithBitness();
	}
	
	/**
	 * Captures the local JVM's OS, user.name and country; country becomes the country code plus
	 * timezone in brackets, e.g. "US (America/New_York)", and a missing property shows as the text
	 * null.
	 */
	public Customer(byte type){
		detectOS();
		
		this.type = type;
		remoteUsername = System.getProperty("user.name");

		country = System.getProperty("user.country") + " ("
				+ System.getProperty("user.timezone") + ")";
	}

	/**
	 * Local detection runs first through this(TYPE_SH), then fromMessage overwrites every field it
	 * set, type included.
	 */
	public Customer(Message m) {
		this(TYPE_SH);
		fromMessage(m);
	}

	/**
	 * Field order here is the wire format and must mirror fromMessage exactly. Details go as a
	 * count followed by key,value pairs, and a null key array or a null or empty IP array writes
	 * count 0, which the reader turns into an empty array. Requires detailsValues to be at least
	 * as long as detailsKeys.
	 */
	public Message toMessage(){
		Message m = new Message();
		super.toMessage(m);
		
		m.append(type);
		m.append(osBaseType);
		m.append(osVariant);
		m.append(osLinuxArch);
		m.append(osSummary);
		m.append(customerID);
		m.append(waitingFor);

		m.append(remoteUsername);
		m.append(country);
		m.append(requestDomain);
		m.append(requestURL);
		
		if(detailsKeys != null){
			m.append(detailsKeys.length);
			for(int i=0; i<detailsKeys.length; i++){
				String key = detailsKeys[i];
				String value = detailsValues[i];
				
				m.append(key);
				m.append(value);
			}
		}else{
			m.append(0);
		}

		m.append(localHostname);
		if(localIPs != null && localIPs.length !=0){
			m.append(localIPs.length);
			for(int i=0; i<localIPs.length; i++){
				m.append(localIPs[i]);
			}
		}else{
			m.append(0);
		}
		m.append(wanIP);
		
		return m;
	}

	public void fromMessage(Message m){
		// Superclass fields come first, matching the order toMessage writes them.
		super.fromMessage(m);
		type = m.getNextByte();
		osBaseType = m.getNextInt();
		osVariant = m.getNextInt();
		osLinuxArch = m.getNextInt();
		osSummary = m.getNextString();
		customerID = m.getNextString();
		
		waitingFor = m.getNextLong();
		remoteUsername = m.getNextString();
		country = m.getNextString();
		requestDomain = m.getNextString();
		requestURL = m.getNextString();

		// Rebuilds both detail arrays from count pairs; a count of 0 yields two empty arrays,
		// never null.
		int count = m.getNextInt();
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		
		for(int i=0; i<count; i++){
			keys.add(m.getNextString());
			values.add(m.getNextString());
		}
		detailsKeys = keys.toArray(new String[keys.size()]);
		detailsValues = values.toArray(new String[values.size()]);
		
		// Hostname, IPs and WAN IP are read only when the inherited version is above zero;
		// otherwise these fields keep their earlier values.
		if(version > 0){
			localHostname = m.getNextString();
			count = m.getNextInt();
			ArrayList<String> ips = new ArrayList<String>();
			for(int i=0; i<count; i++){
				ips.add(m.getNextString());
			}
			localIPs = ips.toArray(new String[ips.size()]);
			wanIP = m.getNextString();
		}
	}

	public Customer(byte type, String customerID) {
		this(type);
		setCustomerID(customerID);
	}

	/**
	 * Writes one Customer element with its own fields one level deeper, then the superclass's
	 * fields inside the same element. Each count (DetailsSize, IPSize) is written before its
	 * indexed items, which handleXMLElement relies on to size the arrays, and a null IP array is
	 * written as IPSize 0.
	 */
	public void toXML(StringBuffer buffer, int tabCount) {
		String tabs = TypeUtil.getTabString(tabCount);
		buffer.append(tabs).append("<Customer>\n");
		TypeUtil.append(buffer, "Type", type, tabCount+1);
		
		TypeUtil.append(buffer, "OSBaseType", osBaseType, tabCount + 1);
		TypeUtil.append(buffer, "OSVariant", osVariant, tabCount + 1);
		TypeUtil.append(buffer, "OSLinuxArch", osLinuxArch, tabCount + 1);
		TypeUtil.append(buffer, "OSSummary", osSummary, tabCount + 1);
		
		TypeUtil.append(buffer, "CustomerID", customerID, tabCount+1);
		TypeUtil.append(buffer, "WaitingFor", waitingFor, tabCount+1);
		TypeUtil.append(buffer, "RemoteUsername", remoteUsername, tabCount+1);
		TypeUtil.append(buffer, "Country", country, tabCount+1);
		TypeUtil.append(buffer, "RequestDomain", requestDomain, tabCount+1);
		TypeUtil.append(buffer, "RequestURL", requestURL, tabCount+1);

		TypeUtil.append(buffer, "DetailsSize", detailsKeys.length, tabCount+1);
		for(int i=0; i<detailsKeys.length; i++){
			TypeUtil.append(buffer, "Key", detailsKeys[i], Integer.toString(i), tabCount+1);
			TypeUtil.append(buffer, "Value", detailsValues[i], Integer.toString(i), tabCount+1);
		}

		TypeUtil.append(buffer, "Hostname", localHostname, tabCount + 1);
		TypeUtil.append(buffer, "WanIP", wanIP, tabCount + 1);

		if(localIPs != null){
			TypeUtil.append(buffer, "IPSize", localIPs.length, tabCount + 1);
			for (int i = 0; i < localIPs.length; i++) {
				TypeUtil.append(buffer, "IPElement", localIPs[i], Integer.toString(i), tabCount + 1);
			}
		}else{
			TypeUtil.append(buffer, "IPSize", 0L, tabCount + 1);
		}

		super.toXML(buffer, tabCount + 1);
		
		buffer.append(tabs).append("</Customer>\n");
	}

	/**
	 * Called once per parsed element; unknown names go to the superclass. An indexed item lands
	 * only if an earlier size element allocated a large enough array: with DetailsSize 2, a Key
	 * with attribute 5 is dropped. A later size element discards items already read. IPElement,
	 * Key and Value match by prefix, and detail text is unescaped on the way in.
	 */
	public void handleXMLElement(String element, String value, String attribute) {
		if (element.equals("Type")) {
			type = Byte.parseByte(value);
		} else if (element.equals("OSBaseType")) {
			osBaseType = Integer.parseInt(value);
		} else if (element.equals("OSVariant")) {
			osVariant = Integer.parseInt(value);
		} else if (element.equals("OSLinuxArch")) {
			osLinuxArch = Integer.parseInt(value);
		} else if (element.equals("OSSummary")) {
			osSummary = value;
		} else if (element.equals("CustomerID")) {
			customerID = value;
		} else if (element.equals("WaitingFor")) {
			waitingFor = Long.parseLong(value);
		} else if (element.equals("RemoteUsername")) {
			remoteUsername = value;
		} else if (element.equals("Country")) {
			country = value;
		} else if (element.equals("RequestDomain")) {
			requestDomain = value;
		} else if (element.equals("RequestURL")) {
			requestURL = value;
		} else if (element.equals("Hostname")){
			localHostname = value;
		} else if (element.equals("WanIP")){
			wanIP = value;
		} else if (element.equals("IPSize")) {
			int size = Integer.parseInt(value);
			localIPs = new String[size];
		} else if (element.startsWith("IPElement")) {
			int index = Integer.parseInt(attribute);
			if(localIPs != null && index >= 0 && index < localIPs.length){
				localIPs[index] = value;
			}
		} else if (element.equals("DetailsSize")){
			int size = Integer.parseInt(value);
			detailsKeys = new String[size];
			detailsValues = new String[size];
		} else if(element.startsWith("Key")){
			int index = Integer.parseInt(attribute);
			if(detailsKeys != null && index >= 0 && index < detailsKeys.length){
				detailsKeys[index] = XML14Util.unescape(value);
			}
		}else if(element.startsWith("Value")){
			int index = Integer.parseInt(attribute);
			if(detailsValues != null && index >= 0 && index < detailsValues.length){
				detailsValues[index] = XML14Util.unescape(value);
			}
		} else{
			super.handleXMLElement(element, value, attribute);
		}
	}
	public String getRootTag() {
		return "Customer";
	}

	public boolean isSH() {
		if (type == TYPE_SH) return true;
		return false;
	}

	public boolean isSG() {
		if (type == TYPE_SG) return true;
		return false;
	}

	public boolean isDemo() {
		if (type == TYPE_DEMO) return true;
		return false;
	}

	public void setCustomerID(String customerID) {
		this.customerID = customerID;
	}

	public long getWaitingFor() {
		return waitingFor;
	}

	public void setWaitingFor(long waitingFor) {
		this.waitingFor = waitingFor;
	}

	public String getRemoteUsername() {
		return remoteUsername;
	}

	public void setRemoteUsername(String remoteUsername) {
		this.remoteUsername = remoteUsername;
	}

	public void setWanIP(String wanIP){
		this.wanIP = wanIP;
	}
	
	public String getWanIP(){
		return wanIP;
	}
	
	public String getHostname(){
		return localHostname;
	}
	
	public String[] getLocalIPs(){
		return localIPs;
	}
	
	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getRequestDomain() {
		return requestDomain;
	}

	public void setRequestDomain(String requestDomain) {
		this.requestDomain = requestDomain;
	}
	
	public String getRequestURL() {
		return requestURL;
	}

	public void setRequestURL(String requestURL) {
		this.requestURL = requestURL;
	}

	public String[] getDetailsKeys() {
		return detailsKeys;
	}

	public void setDetailsKeys(String[] detailsKeys) {
		this.detailsKeys = detailsKeys;
	}

	public String[] getDetailsValues() {
		return detailsValues;
	}

	public void setDetailsValues(String[] detailsValues) {
		this.detailsValues = detailsValues;
	}

	/**
	 * The key "ID" (in any case when ignoreCase is set) maps to customerID rather than to a
	 * detail. Otherwise the first detail whose key matches wins, with the exact match checked
	 * before the case-insensitive one at each index, and no match gives null. Detail keys must be
	 * non-null, and key must be non-null when ignoreCase is set.
	 */
	public String getValue(String key, boolean ignoreCase){
		if("ID".equals(key) || (ignoreCase && key.toLowerCase().equals("id"))){
			return customerID;
		}
		
		if(detailsKeys == null) return null;
		
		for(int i=0; i<detailsKeys.length; i++){
			if(detailsKeys[i].equals(key)) return detailsValues[i];
			if(ignoreCase && detailsKeys[i].toLowerCase().equals(key.toLowerCase())){
				return detailsValues[i];
			}
		}
		
		return null;
	}

	/**
	 * Each detail becomes a line prefixed by indent tabs. The remaining fields follow as tab-led
	 * "label: value" pairs with labels from Language, and domain and URL appear only when set.
	 */
	public String toLogString(int indent) {
		StringBuffer buffer = new StringBuffer();
		
		for(int i =0 ; i<indent; i++) buffer.append("\t");
		for(int i=0; i < detailsKeys.length; i++){
			for(int j=0; j<indent; j++) buffer.append("\t");
			buffer.append(detailsKeys[i]).append(": ")
					.append(detailsValues[i]);
			
			buffer.append("\n");
		}
		
		buffer.append("\t").append(Language.get("OPERATING_SYSTEM")).append(": ").append(getOsSummary());
		buffer.append("\t").append(Language.get("USERNAME")).append(": ").append(remoteUsername);
		buffer.append("\t").append(Language.get("COUNTRY")).append(": ").append(country);
		if(requestDomain != null){
			buffer.append("\t").append(Language.get("CONNECT_DOMAIN")).append(": ").append(requestDomain);
		}
		if(requestURL != null){
			buffer.append("\t").append(Language.get("CONNECT_URL")).append(": ").append(requestURL);
		}
		buffer.append("\t").append(Language.get("HOSTNAME")).append(": ").append(localHostname);
		buffer.append("\t").append(Language.get("WAN IP")).append(": ").append(wanIP);
		buffer.append("\t").append(Language.get("LAN IP")).append(": ").append(getLocalIPsAsString());
		
		return buffer.toString();
	}

	/**
	 * Joins entries in array order with " / ", so entries A and B give "A / B"; a null array gives
	 * an empty string.
	 */
	public String getLocalIPsAsString(){
		if(localIPs == null) return "";
		StringBuffer result = new StringBuffer();
		for(int i=0; i<localIPs.length; i++){
			if(i>0) result.append(" / ");
			result.append(localIPs[i]);
		}
		return result.toString();
	}
	
	public String toString() {
		return toString(true);
	}

	/**
	 * Builds a one-line summary. For example, a detail Name=X with ID 7 gives " (Name:X) [ID:7:ID]
	 * (OS:...)", followed by country, OS user and any domain or URL.
	 */
	public String toString(boolean includeId) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < detailsKeys.length; i++) {
			buffer.append(" (").append(detailsKeys[i]).append(":").append(detailsValues[i])
					.append(")");
		}

		if(includeId) buffer.append(" [ID:").append(getCustomerID()).append(":ID]");
		buffer.append(" (OS:").append(super.toString()).append(")");
		buffer.append(" (Country:").append(country).append(")");
		buffer.append(" (OS User:").append(remoteUsername).append(")");
		if (requestDomain != null) {
			buffer.append(" (Domain:").append(requestDomain).append(")");
		}
		if (requestURL != null) {
			buffer.append(" (URL:").append(requestURL).append(")");
		}
		return buffer.toString();
	}

	/**
	 * Tries a Name detail ignoring case, then a detail whose key is empty, then the value found
	 * for the first detail's key, and finally customerID. A first key of ID maps to customerID.
	 * For keys {Company, Life} with no Name, the Company value is returned.
	 */
	public String getUsefulHumanReadableName(){
		String nameIfExists = getValue("Name", true);
		if(nameIfExists != null) return nameIfExists;
		
		nameIfExists = getValue("", true);
		if(nameIfExists != null) return nameIfExists;
		
		if(detailsKeys != null && detailsKeys.length > 0){
			nameIfExists = getValue(detailsKeys[0], true);
			if(nameIfExists != null) return nameIfExists;
		}
		
		return customerID;
	}
	
	public String getCustomerID() {
		return customerID;
	}

	public boolean hasDetails() {
		if (detailsKeys != null && detailsKeys.length > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Equality rests on the customer ID alone, so differing details or OS do not matter; hashCode
	 * hashes the same field and gives 0 for a null ID.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof Customer))
			return false;
		Customer type = (Customer) o;
		return getCustomerID().equals(type.getCustomerID());
	}

	public int hashCode() {
		return customerID == null ? 0 : customerID.hashCode();
	}

	/**
	 * Copies only waitingFor; every other field of this instance is kept.
	 */
	public void copyDataFrom(Customer other) {
		setWaitingFor(other.getWaitingFor());
	}

	/**
	 * Starts from a locally detected TYPE_SH customer and lets parsed elements overwrite its
	 * fields; any field absent from the XML keeps its detected or default value.
	 */
	public static Customer fromXML(String xml) {
		Customer customer = new Customer(TYPE_SH);
		TypeUtil.fromXML(xml, customer);
		return customer;
	}

	public final static String firstNames[] = new String[] { "George",
			"Antony", "Bob", "Phil", "Megatron", "Scott", "Mark", "Tony",
			"Anderson", "O'Connor" };
	public final static String lastNames[] = new String[] { "Prime",
			"Hartwell", "Miguel", "Clooney", "Optimus", "Putin", "Blair",
			"Bush", "Franco" };
	public final static String companyNames[] = new String[] {
			"Examplesoft Ltd", "Northwind Widgets", "Microsoft Monicles",
			"Byzantine Bakeries and Baggery" };

	static int prev = 0;

	/**
	 * Builds a random customer for tests. It uses a random long as the ID, a name from firstNames
	 * and lastNames, a company from companyNames, and the details Name, Company and Life in that
	 * order.
	 */
	public static Customer createTestCustomer() {
		Customer customer = new Customer(TYPE_SH);
		Random r = new Random();
		customer.setCustomerID("" + r.nextLong());

		String name = firstNames[r.nextInt(firstNames.length)] + " "
				+ lastNames[r.nextInt(lastNames.length)];
		String company = companyNames[r.nextInt(companyNames.length)];

		// nextInt(30000) gives 0..29999 and the max lifts 0 to 1, so waitingFor lies in 1..29999.
		customer.setWaitingFor(r.nextInt(30000));
		customer.setWaitingFor(Math.max(1, customer.getWaitingFor()));
		
		// Base type 0, 1 or 2 picks the summary prefix below, and variant lies in 1..7;
		// osLinuxArch keeps its detected value.
		customer.osBaseType = r.nextInt(3);
		customer.osVariant = r.nextInt(7) + 1;

		switch(customer.osBaseType){
		case 0:
			customer.osSummary = "Windows v" + r.nextInt(1000);
			break;
		case 1:
			customer.osSummary = "MacOS v" + r.nextInt(1000);
			break;
		case 2:
			customer.osSummary = "Linux v" + r.nextInt(1000);
			break;
		}
		
		customer.setDetailsKeys(new String[] { "Name", "Company", "Life" });
		customer.setDetailsValues(new String[] { name, company, "Yes" });
		return customer;
	}

	public String getOsSummary(){
		return osSummary;
	}
	public int getOsBaseType() {
		return osBaseType;
	}
	public int getOsVariant() {
		return osVariant;
	}

	public int getOsLinuxArch(){
		return osLinuxArch;
	}
	
	/**
	 * Resets the hostname and the local IP list. On Windows it first tries the native adapter
	 * query, and any throwable there is printed and leads to the fallback. Afterwards the list is
	 * never null and is sorted as strings, not numerically.
	 */
	public void detectNetworkSettings(){
		localHostname = JWGenericOS.getInstance().getHostname();
		localIPs = null;
		
		if(OS.isWindows()){
			try{
				JWWindowsOS.NetworkAdapterInfo[] networkInfo = JWWindowsOS.getWindowsInstance().getNetworkInfo();
				if(networkInfo != null){
					localIPs = new String[networkInfo.length];
					for(int i=0; i<localIPs.length; i++){
						localIPs[i] = networkInfo[i].ipAddress;
					}
				}
			}catch(Throwable t){
				System.out.println("[Customer] Unable to use native API query for network stats");
				t.printStackTrace();
				localIPs = null;
			}
		}
		
		if(localIPs == null){
			// Fall back to the "ip/mac" pairs, keeping the part before the slash
			try{
				String[] pairs = IpStats.getIpMacPairs();
				localIPs = new String[pairs.length];
				for(int i=0 ; i<localIPs.length; i++){
					localIPs[i] = pairs[i].substring(0, pairs[i].indexOf('/')).trim();
				}
			}catch(Throwable tt){
				tt.printStackTrace();		
			}
		}
	
		// This empty array covers the case where both sources gave nothing, so callers such as
		// matchesFilter never see a null list.
		if(localIPs == null){
			localIPs = new String[0];
		}
		
		Arrays.sort(localIPs);
	}

	/**
	 * Runs a contains check against lower-cased fields, so letters in filter must already be lower
	 * case to match; the superclass check runs first. Detail values are searched, but detail keys
	 * are not. Expects localIPs and detailsValues to be non-null.
	 */
	@Override
	public boolean matchesFilter(String filter){
		if(super.matchesFilter(filter)) return true;
		
		if(remoteUsername != null && remoteUsername.toLowerCase().contains(filter)) return true;
		if(country != null && country.toLowerCase().contains(filter)) return true;
		if(requestDomain != null && requestDomain.toLowerCase().contains(filter)) return true;
		if(requestURL != null && requestURL.toLowerCase().contains(filter)) return true;
		
		for(String s : localIPs){
			if(s != null && s.toLowerCase().contains(filter)) return true;
		}
		
		if(localHostname != null && localHostname.toLowerCase().contains(filter)) return true;
		if(wanIP != null && wanIP.toLowerCase().contains(filter)) return true;
		
		for(String s : detailsValues){
			if(s != null && s.toLowerCase().contains(filter)) return true;
		}
		
		return false;
	}
	
	// Overrides the detected OS info.
	public void debugSetOSInfo(int os, int variant, String summary) {
		this.osBaseType = os;
		this.osVariant = variant;
		this.osSummary = summary;
	}
}
