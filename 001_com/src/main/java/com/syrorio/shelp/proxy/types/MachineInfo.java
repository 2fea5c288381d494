/*
 * Keeps the state of one remote machine: identity and claim keys, names, OS and network details,
 * build versions, notes and warnings, alerts, CPU and memory ring buffers, screenshots and RDP
 * sessions. Setters of filterable fields compare the old and new values and report a change
 * through MachineChange, keyed by the machine ID. The state has three forms. One is XML, written
 * by toXML and read back element by element in handleXMLElement. Another is a versioned Message
 * from toMessage and fromMessage, whose fields must be read in the order they were written. The
 * file form has save and load wrap the long-term Message, and the legacy methods add Rijndael
 * encryption. The transient fields, such as restart and update timers, are left out of every
 * serialized form.
 */
package com.syrorio.shelp.proxy.types;

import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.proxy.MachineChange;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.TimeZone;

import jwrapper.jwutils.JWWindowsOS.RDPSessionInfo;

import utils.encryption.aes.RijndaelDecryptionStream;
import utils.encryption.aes.RijndaelEncryptionStream;
import utils.files.AtomicFileOutputStream;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.ostools.OS;
import utils.progtools.TimeConverter;
import utils.string.SafeCmp;
import utils.xml.XML14Util;

public class MachineInfo implements TypeUtil.XMLListener{
	
	/**
	 * Ten zeros, filled in the static block. They are sent in place of CPU or memory history when
	 * toMessage runs without expensive data, so the reader still finds a pointer and a ten-entry
	 * sub-message in the same position.
	 */
	private static Message EMPTY_STATS_MESSAGE = null;
	private static final Message EMPTY_MESSAGE = new Message();
	private static final boolean TRUNCATE_FRACTIONS_FROM_STATS = true;
	
	/**
	 * Format version that toMessage writes first. fromMessage reads each field added after a given
	 * version only when the stored version exceeds it, so a new field must be appended at the end,
	 * guarded by a check against the current value, before this number is raised.
	 */
	private static final int VER = 14; 
	
	static { 
		EMPTY_STATS_MESSAGE = new Message();
		for(int i = 0; i < 10; i++) EMPTY_STATS_MESSAGE.append(0.0);
	}

	
	
	public long transientRegId;
	public long transientRegStarted;
	public int transientRegChanges;
	public long transientRecoveryKeySent;  
	public long transientOneClockSent;
	
	private String notes;
	private String warnings;
	
	private boolean allowMonitoring = false;
	private boolean allowScripting = true;
	
	private long alertModtime= 0;

	/** Transient data used for restart requests. */
	private long transient_restartLastRequested=0;
	private long transient_restartTotal=0;
	public void restartRequested(){
		transient_restartLastRequested=System.currentTimeMillis();
		transient_restartTotal++;
	}
	/**
	 * Refuses once ten restarts have been requested, logging a warning. Otherwise it allows a new
	 * request only when more than an hour (60*60*1000 = 3,600,000 ms) has passed since
	 * restartRequested last ran. With no earlier request the last time is zero, so the first call
	 * succeeds.
	 */
	public boolean canRequestRestart(){
		if(transient_restartTotal>=10){
			System.out.println("[MRegistry] WARNING [Machine: "+this.getMachineName()+"] seems unable to update or restart, manual update may be required");
			return false;
		}				
		if((System.currentTimeMillis()-transient_restartLastRequested)>60l*60l*1000l)
			return true;
		else return false;
	}
	
	private String machineID, shBuild, jwBuild;
	
	/**Updates if there are changes */
	public void setSHBuildVersion(String ver){
		// notify is computed before the assignment so the comparison sees the old value.
		// SafeCmp.nequal handles null build strings, and nothing is reported when MachineChange
		// does not exist.
		boolean notify=(MachineChange.exists() && SafeCmp.nequal(shBuild, ver));
		shBuild=ver;
		if(notify) MachineChange.machineFilterableInfoChanged(this.machineID);
	}
	/**Updates if there are changes */
	public void setJWBuildVersion(String ver){
		boolean notify=(MachineChange.exists() && SafeCmp.nequal(jwBuild, ver));
		jwBuild=ver;
		if(notify) MachineChange.machineFilterableInfoChanged(this.machineID);
	}
	
	public String getSHBuildVersion(){
		return shBuild;
	}
	public String getJWBuildVersion(){
		return jwBuild;
	}
	
	public MachineName nameCustom, nameInServiceConfig;
	
	
	
	public void setDoneUdpating_Transient(){
		transientAssumeUpdatingUntil=0;
	}
	/** Assumes the machine is updating for the next minute. */
	public void setTemporarilyUpdating_Transient(){
		// amTemporarilyUpdating_Transient turns false on its own once sixty seconds pass, or at
		// once after setDoneUdpating_Transient resets the deadline to zero.
		transientAssumeUpdatingUntil=SafeClock.currentTimeMillis()+60000;
	}
	public boolean amTemporarilyUpdating_Transient(){
		if(SafeClock.currentTimeMillis()<transientAssumeUpdatingUntil) return true;
		else return false;
	}
	public long transientAssumeUpdatingUntil;
	

	
	/**
	 * Concatenates the displayable state with '&' separators, including both stat ring buffers in
	 * slot order and the triggered alerts. Two instances therefore yield equal strings when those
	 * fields print the same. The last three values are appended without separators, and the alert
	 * list is read under alerts_LOCK.
	 */
	public String toComparisonString(){
		StringBuffer sb=new StringBuffer();
		sb.append(this.nameCustom).append("&");
		sb.append(this.shBuild).append("&");
		sb.append(this.jwBuild).append("&");
		for(int i=0;i<cpuPc.length;i++) sb.append(cpuPc[i]).append("&");
		for(int i=0;i<memPc.length;i++) sb.append(memPc[i]).append("&");
		sb.append(disks).append("&");
		sb.append(procs).append("&");
		sb.append(smallHash).append("&");
		sb.append(bigHash).append("&");
		sb.append(consoleUser).append("&");
		sb.append(osBase).append("&");
		sb.append(osVariant).append("&");
		sb.append(is64bit).append("&");
		sb.append(osNameWithBitness).append("&");
		if(hostname!=null) sb.append(hostname.trim()).append("&");
		else sb.append(hostname).append("&");
		for(int i=0;i<localip.length;i++) sb.append(localip[i]).append("&");
		sb.append(wanip).append("&");
		sb.append(allowMonitoring).append("&");
		sb.append(allowScripting).append("&");
		sb.append(alertModtime).append("&");
		synchronized(this.alerts_LOCK){
			sb.append(alertsTriggered.size()).append("&");
			for(String alert:alertsTriggered) sb.append(alert).append("&");
		}
		sb.append(wifiMbit);
		sb.append(wifiSignalPc);
		sb.append(lastRestarted);
		return sb.toString();
	}
	
	private long lastSessionUTC_Transient=0; //just don't persist it
	
	public void setLastSessionTime_Transient(long currentTimeMillis) {
		lastSessionUTC_Transient=currentTimeMillis;
	}
	public long getLastSessionTime_Transient() {
		return lastSessionUTC_Transient;
	}

	public void setAlertModtime(long t) {
		alertModtime=t;
	}
	public long getAlertModtime() {
		return alertModtime;
	}
	
	
	
	
	
	private boolean isMonitoring;
	public void setIsMonitoring(boolean b){
		// XOR is true only when the flag flips, so repeated calls with the same value send no
		// machineDataChanged notice.
		boolean isChanged=this.isMonitoring^b;
		this.isMonitoring=b;
		if(MachineChange.exists() && isChanged) MachineChange.machineDataChanged(this.machineID);
	}
	public boolean isMonitoring(){
		return this.isMonitoring;
	}
	
	
	
	/**
	 * cpuPtr and memPtr index the next slot to overwrite, which is also the oldest sample once the
	 * buffer has wrapped.
	 */
	private int cpuPtr=0;
	private double[] cpuPc = new double[10];
	private int memPtr=0;
	private double[] memPc = new double[10];
	private double wifiMbit=-1;
	private double wifiSignalPc;
	public void addOsBasicStats(double cpu, double mem){
		// Writes, then advances. The pointer wraps to zero at the buffer length, so after 12 calls
		// cpuPtr is 2, slots 2..9 hold samples 3..10, and slots 0 and 1 hold samples 11 and 12.
		cpuPc[cpuPtr++]=cpu;
		memPc[memPtr++]=mem;
		
		if(cpuPtr>=cpuPc.length) cpuPtr=0;
		if(memPtr>=memPc.length) memPtr=0;		
	}
	/** In mbit/s and 0-100pc*/
	public void setWifiStats(double mbit, double signalpc){
		this.wifiMbit=mbit;
		this.wifiSignalPc=signalpc;
	}
	public double getWifiMbit(){
		return this.wifiMbit;
	}
	public double getWifiSignalPc(){
		return this.wifiSignalPc;
	}
	
	/** Returns the ring buffer contents, oldest first. */
	public double[] getCpu(){
		// Starts at the write pointer and walks once around the buffer; the modulo keeps the start
		// index inside the array. With cpuPtr 2 the result is slots 2..9 then 0 and 1, oldest
		// first. After only three samples, slots 3..9 are still 0.0 and come first.
		int ptr=cpuPtr%cpuPc.length;
		double[] tmp=new double[cpuPc.length];
		for(int i=0;i<tmp.length;i++) {
			tmp[i]=cpuPc[ptr++]; 
			if(ptr==tmp.length) ptr=0;
		}
		return tmp;
	}
	
	public double[] getMem(){
		// Same walk as getCpu, over the memory buffer.
		int ptr=memPtr%memPc.length;
		double[] tmp=new double[memPc.length];
		for(int i=0;i<tmp.length;i++) {
			tmp[i]=memPc[ptr++];
			if(ptr==tmp.length) ptr=0;
		}
		return tmp;
	}
	
	private Message disks, procs;
	public void setOsDetailedStats(Message disks, Message procs){
		this.disks=disks;
		this.procs=procs;
	}
	public Message getDetailedProcs(){
		return this.procs;
	}
	public Message getDetailedDisks(){
		return this.disks;
	}
	
	int smallHash=-1;
	private Object smallScreenImage;
	public void setSmallScreenImage(Object o){
		smallScreenImage=o;
	}
	public Object getSmallScreenImage(){
		return smallScreenImage;
	}
	private byte[] screenJpegSmall;
	long smallScreenDelete;
	public void setSmallScreenJpeg(byte[] jpeg){
		this.screenJpegSmall=jpeg;
		// The hash is the current time modulo 2,000,000,000 so it fits in an int; 5,000,000,123 ms
		// gives 1,000,000,123. It changes with each new screenshot and returns to -1 after expiry,
		// so comparing hashes tells whether the picture has changed.
		this.smallHash=(int)(System.currentTimeMillis()%2000000000l);
		// Keeps the screenshot for two minutes (120,000 ms). The stored image object is reset to
		// null so it no longer stands beside an older JPEG.
		smallScreenDelete=System.currentTimeMillis()+2*60*1000l;
		smallScreenImage=null;
	}
	/** Drops the screenshot once it has expired. */
	public byte[] getSmallScreenJpeg(){
		// Expiry is checked only on read, so an expired screenshot stays in memory until this
		// getter runs. getSmallScreenHash alone does not clear it.
		if(System.currentTimeMillis()>smallScreenDelete){
			screenJpegSmall=null;
			smallScreenImage=null;
			smallHash=-1;
		}
		return screenJpegSmall;
	}
	public int getSmallScreenHash(){
		return smallHash;
	}
	

	int bigHash;
	private byte[] screenJpegBig;
	long bigScreenDelete;
	public void setBigScreenJpeg(byte[] jpeg){
		this.screenJpegBig=jpeg;
		// The big screenshot follows the same time-based hash and two-minute expiry as the small
		// one, but has no separate image object to reset.
		this.bigHash=(int)(System.currentTimeMillis()%2000000000l);
		bigScreenDelete=System.currentTimeMillis()+2*60*1000l;
	}
	public byte[] getBigScreenJpeg(){
		if(System.currentTimeMillis()>bigScreenDelete){
			screenJpegBig=null;
			bigHash=-1;
		}
		return screenJpegBig;
	}
	public int getBigScreenHash(){
		return this.bigHash;
	}
	
	private String consoleUser;
	public void setConsoleUser(String username){
		boolean notify=(MachineChange.exists() && SafeCmp.nequal(consoleUser, username));
		
		this.consoleUser=username;
		
		if(notify) MachineChange.machineFilterableInfoChanged(this.machineID);
	}
	public String getConsoleUser(){
		return this.consoleUser;
	}
	
	private int osBase = OS.OTHER;
	private int osVariant = -1;
	private boolean is64bit = false;
	private String osNameWithBitness = "Unknown";
	public void setOS(int os, int variant, boolean is64, String osnameWB){
		// Compares the old OS summary before overwriting it, so a changed summary triggers
		// machineFilterableInfoChanged. Changes to base, variant or bitness alone are not
		// compared.
		boolean notify=(MachineChange.exists() && (SafeCmp.nequal(this.osNameWithBitness, osnameWB) || SafeCmp.nequal(this.hostname, hostname)));
		
		this.osBase = os;
		this.osVariant = variant;
		this.is64bit = is64;
		this.osNameWithBitness = osnameWB;
		
		if(notify) MachineChange.machineFilterableInfoChanged(this.machineID);
	}
	


	private String hostname;
	public void setHostname(String hostname) {
		// Reports only when the hostname actually differs; SafeCmp.nequal accepts null on either
		// side.
		boolean notify=SafeCmp.nequal(this.hostname, hostname);
		
		this.hostname = hostname;
		
		if(notify) MachineChange.machineFilterableInfoChanged(this.machineID);
	}
	
	
	private long lastRestarted=0;
	/** Stores the restart time in UTC, derived from the current time and the uptime. */
	public void setUptimeMs(long uptimeMs) {
		// With an uptime of 3,600,000 ms the stored restart time is one hour before now, converted
		// to UTC from the JVM default time zone.
		lastRestarted=TimeConverter.toUTC(System.currentTimeMillis()-uptimeMs, TimeZone.getDefault()); 
	}
	public void setLastRestarted(long time){
		lastRestarted=time;
	}

	private String[] localip = new String[0];
	private String wanip;
	public void setIpsMacWanIP(String[] localIP, String wanIP) {
		boolean notify=false; 
		
		// Sorting happens before the comparison, so the stored list and the new one are compared
		// in sorted form. Entries with an empty IP part and null entries are dropped here.
		localIP=sortIPMacStrings(localIP); //puts the Ethernet ones at top of list
		
		if(SafeCmp.nequal(this.localip, localIP)) notify=true;
		// An empty WAN IP leaves the stored one untouched and cannot trigger a notice. wanIP must
		// not be null, because length() is called on it.
		if(wanIP.length()>0)
			if(SafeCmp.nequal(this.wanip, wanIP)) notify=true;

		this.localip = localIP;
		if(wanIP.length()>0) this.wanip=wanIP;
		
		if(notify) MachineChange.machineFilterableInfoChanged(this.machineID);

	}
	
	public int getOS() {
		return this.osBase;
	}
	
	public int getOsVariant() {
		return this.osVariant;
	}
	
	public boolean is64bit() {
		return this.is64bit;
	}

	public String getOsNameWithBitness() {
		return osNameWithBitness;
	}

	/** UTC time. Can be converted to local using a time converter. */
	public long getLastRestartedUTC(){
		return lastRestarted;
	}
	
	public long getLastRestartedLocal(){
		return TimeConverter.toLocalTime(lastRestarted, TimeZone.getDefault());
	}

	public String getHostname() {
		return hostname;
	}
	
	public String[] getLocalIpMacs() {
		return localip;
	}

	/** Converts the local IP/MAC/adapter strings into NetAdapter objects. */
	public NetAdapter[] getNetAdapters(){
		// Each entry is split on '/' with limit -1 so trailing empty parts survive. Missing MAC or
		// adapter parts become empty strings, and a null entry gives an adapter with an empty IP.
		NetAdapter[] all = new NetAdapter[localip.length];
		for(int i=0; i<localip.length; i++){
			String[] tmp = (localip[i]==null ? "" : localip[i]).split("/", -1);
			NetAdapter na = new NetAdapter(tmp[0], tmp.length>1 ? tmp[1] : "", tmp.length>2 ? tmp[2] : "");
			all[i] = na;
		}
		return all;
	}
	
	public String getWanIP() {
		return wanip;
	}

	
	public Long auth1 = 0l;
	public Long auth2 = 0l;
	/**
	 * Zero in both keys marks a machine that has not been claimed yet.
	 */
	public boolean verifyUnclaimed(){
		if(auth1.longValue()==0 && auth2.longValue()==0) return true;
		else return false;
	}
	public boolean verifyID(Long claim1, Long claim2){
		// Compares unboxed values, so a null claim throws NullPointerException.
		if(auth1.longValue()==claim1.longValue() && auth2.longValue()==claim2.longValue()) return true;
		else return false;
	}
	public boolean claimID(Long claim1, Long claim2){
		// The first claim wins. Once either key is nonzero, later claims return false and leave
		// both keys unchanged.
		if(auth1.longValue()==0 && auth2.longValue()==0){
			auth1 = claim1; 
			auth2 = claim2;
			return true;
		}
		else return false;
	}
	
	public String getMachineID() {
		return this.machineID;
	}

	public boolean hasBasicInfo() {
		if(this.nameCustom!=null) return true;
		else return false;
	}
	
	/** Tries to get the best, but if it has nothing, then we reconstruct the pattern from the machineID. The machine ID 
	 * should follow the same pattern as the MachineName object. */
	public MachineName getMachineName() {
		// Falls back from the custom name to the service-config name, and last to parsing the
		// machine ID, which is expected to follow the MachineName pattern.
		if(nameCustom!=null) return this.nameCustom;
		if(nameInServiceConfig!=null) return this.nameInServiceConfig;
		return MachineName.extractFromNameWithGroup(this.getMachineID());
	}

	/** Sets the custom name. */
	public void setOverwriteName(MachineName machineName){
		// machineName must not be null, since equals is called on it. A null nameCustom counts as
		// a change.
		boolean notify=(MachineChange.exists() && !machineName.equals(this.nameCustom));
		this.nameCustom=machineName;
		if(notify) MachineChange.machineFilterableInfoChanged(this.machineID);
	}
	
	public void setServiceConfigAndOverrideName(MachineName machineName){
		boolean notify=false;
		
		// The custom name is overwritten only when the service-config name itself changes. A
		// custom name set through setOverwriteName therefore survives repeated calls with the same
		// service-config name.
		boolean overwriteName = (!machineName.equals(nameInServiceConfig));
		if(overwriteName){
			nameInServiceConfig=machineName;
			nameCustom = machineName;
			if(MachineChange.exists()) notify=true;
		}
		
		if(notify) MachineChange.machineFilterableInfoChanged(this.machineID);
	}
	
	long lastRequestedBasics=0;
	public long lastRequestedBasics(){
		return this.lastRequestedBasics;
	}
	public boolean shouldRequestBasics(){
		// Throttles to one request per 60,000 ms. willRequestBasics records the time, so it must
		// be called when a request is sent or this stays true.
		if(System.currentTimeMillis()-lastRequestedBasics>60000) return true;
		else return false;
	}
	public void willRequestBasics(){
		lastRequestedBasics=System.currentTimeMillis();
	}
	
	/**
	 * Guards alertsTriggered; toXML, toMessage and toComparisonString hold it while they iterate
	 * the list.
	 */
	private Object alerts_LOCK = new Object();
	private ArrayList<String> alertsTriggered = new ArrayList<String>();
	public void clearAllTriggers(){
		synchronized(alerts_LOCK){
			alertsTriggered.clear();
		}
	}
	public boolean hasTriggeredAlerts(){
		synchronized(alerts_LOCK){
			return alertsTriggered.size()>0;
		}
	}
	public void alertTriggered(String id){
		synchronized(alerts_LOCK){
			// Duplicates are skipped, so an ID added through this method appears in the list once.
			if(alertsTriggered.contains(id)==false) alertsTriggered.add(id);
		}
	}
	public void alertReset(String id){
		synchronized(alerts_LOCK){
			while(alertsTriggered.contains(id)) alertsTriggered.remove(id);
		}
	}
	
	public boolean isAlertTriggered(String id){
		if(alertsTriggered.size()==0) return false;
		synchronized(alerts_LOCK){
			return alertsTriggered.indexOf(id)!=-1;
		}
	}
	/** Returns a copy of the triggered alert IDs. */
	public ArrayList<String> getTriggeredAlertIDs(){
		synchronized(alerts_LOCK){
			// The copy is taken under the lock, so callers can iterate it while alerts are
			// triggered or reset.
			return new ArrayList<String>(this.alertsTriggered);
		}
	}


	public MachineInfo(String id) {
		this.machineID = id;
	}

	// **** XML FUNCTIONS *** //
	
	public void toXML(StringBuffer buffer, int tabCount) {
		
		// Each child element is written one tab level deeper than the MachineInfo tag.
		String tab = TypeUtil.getTabString(tabCount);
		
        buffer.append(tab).append("<" + "MachineInfo" + ">" + "\n");
        
        TypeUtil.append(buffer, "MachineID", machineID, tabCount+1);
        // The name written is the best one getMachineName finds, and handleXMLElement reads it
        // back into nameInServiceConfig.
        TypeUtil.append(buffer, "Name", getMachineName().toString(), tabCount+1);
        TypeUtil.append(buffer, "OSBaseType", osBase, tabCount+1);
        TypeUtil.append(buffer, "OSVariant", osVariant, tabCount+1);
        TypeUtil.append(buffer, "OSLinuxArch", is64bit, tabCount+1);
        TypeUtil.append(buffer, "OSSummary", osNameWithBitness, tabCount+1);
        TypeUtil.append(buffer, "Hostname", hostname, tabCount+1);
        TypeUtil.append(buffer, "LastRestarted", lastRestarted, tabCount+1);
        
        // The size element comes before the indexed entries, because handleXMLElement allocates
        // the array when it sees the size and places each LocalIP by its index attribute.
        TypeUtil.append(buffer, "LocalIPSize", localip.length, tabCount+1);
        for(int i=0; i<localip.length; i++){
        	TypeUtil.append(buffer, "LocalIP", localip[i], Integer.toString(i), tabCount+1);
        }
        TypeUtil.append(buffer, "WanIP", wanip, tabCount+1);
        
        TypeUtil.append(buffer, "SHBuild", shBuild, tabCount+1);
        TypeUtil.append(buffer, "JWBuild", jwBuild, tabCount+1);
        
        // Notes and warnings are XML-escaped here and unescaped in handleXMLElement.
        TypeUtil.append(buffer, "Notes", XML14Util.escape(this.notes), tabCount+1);
        TypeUtil.append(buffer, "Warnings", XML14Util.escape(this.warnings), tabCount+1);
        
        TypeUtil.append(buffer, "AlertModtime", alertModtime, tabCount+1);
        synchronized(alerts_LOCK){
        // Same pattern as the IP list: reading the size element clears the existing triggers, then
        // each indexed entry adds one alert back.
        TypeUtil.append(buffer, "AlertsTriggeredSize", alertsTriggered.size(), tabCount+1);
        for(int i=0; i<alertsTriggered.size(); i++){
        	TypeUtil.append(buffer, "AlertTrigggered", alertsTriggered.get(i), Integer.toString(i), tabCount+1);
        }
        }

        buffer.append(tab).append("</" + "MachineInfo" + ">" + "\n");

		
	}

	/**
	 * Fills fields from one parsed element at a time, and unknown element names are ignored.
	 * Numeric elements go through parseInt, parseLong or parseBoolean, so a malformed number
	 * throws NumberFormatException.
	 */
	@SuppressWarnings("unused")
	public void handleXMLElement(String element, String value, String attribute) {

		
        if(element.equals("MachineID")) machineID = value;
        else if(element.equals("Name")) nameInServiceConfig = MachineName.extractFromNameWithGroup(value);
        else if(element.equals("OSBaseType")) osBase = Integer.parseInt(value);
        else if(element.equals("OSVariant")) osVariant = Integer.parseInt(value);
        else if(element.equals("OSLinuxArch")) is64bit = Boolean.parseBoolean(value);
        else if(element.equals("OSSummary")) osNameWithBitness = value;
        else if(element.equals("Hostname")) hostname = value;
        else if(element.equals("LastRestarted")) lastRestarted = Long.parseLong(value);
        
        else if(element.equals("WanIP")) wanip = value;
        
        else if(element.equals("SHBuild")) shBuild = value;
        else if(element.equals("JWBuild")) jwBuild = value;
        
        else if(element.equals("Notes")) notes = XML14Util.unescape(value);
        else if(element.equals("Warnings")) warnings = XML14Util.unescape(value);
        
        else if(element.equals("AlertModtime")) alertModtime = Long.parseLong(value);
        
        else if(element.equals("LocalIPSize")){
            // This branch must stay ahead of the startsWith("LocalIP") test below, which would
            // also match "LocalIPSize". A new array of the given size replaces the old one, with
            // every entry null until filled.
            int size = Integer.parseInt(value);
            localip = new String[size];
        }
        else if(element.startsWith("LocalIP")){
        	// Indices outside the current array are ignored, so an entry read before its size
        	// element is lost.
        	int index = Integer.parseInt(attribute);
        	if(index>=0 && index<localip.length) localip[index] = value;
        }
        else if(element.equals("AlertsTriggeredSize")){
            // The size value itself is not used. Clearing here lets the following entries rebuild
            // the set without stale alerts.
            clearAllTriggers();
        }
        else if(element.startsWith("AlertTriggered") || element.startsWith("AlertTrigggered")){
        	alertTriggered(value);
        }
	}

	// **** MESSAGE FUNCTIONS *** //
	
	/** If longTermStorage, only processes fields that need to be saved. */
	public Message toMessage(boolean expensive, boolean longTermStorage) {
		
		// Writes the version, the ID and the name flags first. longTermStorage adds the two claim
		// keys and omits the console user, CPU and memory history, disk and process data, and RDP
		// sessions. expensive decides whether history, details and the small screenshot are sent
		// or replaced by empty placeholders. fromMessage must be called with the same
		// longTermStorage value.
		Message m = new Message();
		m.append(VER);
		m.append(this.machineID);
		
		// Each optional name is preceded by a presence flag, so the reader knows whether a
		// MachineName follows.
		m.append(this.nameCustom!=null);
		if(this.nameCustom!=null) this.nameCustom.toMessage(m);
		m.append(this.nameInServiceConfig!=null);
		if(this.nameInServiceConfig!=null) this.nameInServiceConfig.toMessage(m);
		
		if(longTermStorage){
			m.append(this.auth1);
			m.append(this.auth2);
		}
		
		m.append(this.osBase);
		m.append(this.osVariant);
		m.append(this.is64bit);
		
		if(!longTermStorage){

			m.append(this.consoleUser);
			
			if(expensive) {
				// History values are floored before sending, so 37.9 arrives as 37.0. The write
				// pointer goes with them so the reader can restore the oldest-first order.
				m.append(cpuPtr);
				Message sub = new Message();
				for(int i=0; i<cpuPc.length; i++){
					sub.append(Math.floor(cpuPc[i]));
				}
				m.append(sub);
			}else{
				// A placeholder pointer of 0 and ten zeros keep the message layout identical when
				// expensive data is withheld.
				m.append(0);
				m.append(EMPTY_STATS_MESSAGE);
			}
			
			if(expensive) {
				m.append(memPtr);
				Message sub = new Message();
				for(int i=0; i<memPc.length; i++){
					sub.append(Math.floor(memPc[i]));
				}
				m.append(sub);
			}else{
				m.append(0);
				m.append(EMPTY_STATS_MESSAGE);
			}
	
			if(expensive){
				m.append(disks);
				m.append(procs);
			}else{
				m.append(EMPTY_MESSAGE);
				m.append(EMPTY_MESSAGE);
			}
			
		}
		
		m.append(this.osNameWithBitness);
		m.append(this.hostname);
		
		//small screen content
		m.append(expensive);
		// The expensive flag written just above tells the reader whether a screenshot byte array
		// follows. A missing or expired screenshot is sent as an empty array, which the reader
		// stores as null.
		if(expensive){
			// The getter is used rather than the field so that an expired screenshot is cleared
			// first and not sent.
			byte[] thumb=this.getSmallScreenJpeg();
			if(thumb!=null) m.append(thumb);
			else m.append(new byte[0]);
		}
		
		//local ip
		Message ips = new Message();
		// The IP entries go in their own sub-message so the reader can size its array from that
		// message's length.
		for(int i=0; i<this.localip.length; i++) ips.append(this.localip[i]);
		m.append(ips);
		m.append(this.wanip);

		m.append(this.shBuild);
		m.append(this.jwBuild);
		m.append(this.notes);
		m.append(this.isMonitoring);
		
		m.append(this.allowMonitoring);
		m.append(this.allowScripting);
		
		m.append(this.warnings);
		m.append(this.alertModtime);
		
		//RDP sessions
		if(longTermStorage==false){
			// A null session array is sent as a count of zero. Each session becomes its own
			// sub-message built by rdpSessionInfoToMessage.
			if(this.rdpSessions!=null){
				m.append(this.rdpSessions.length);
				for(RDPSessionInfo session : this.rdpSessions){
					m.append(rdpSessionInfoToMessage(session));
				}
			}else{
				m.append(0);
			}
		}
		
		synchronized(this.alerts_LOCK){
			m.append(alertsTriggered.size());
			for(String alert : alertsTriggered){
				m.append(alert);
			}
		}
		
		m.append(this.wifiMbit);
		// Only the signal percentage is floored; the link speed keeps its fraction and starts at
		// -1 until setWifiStats runs.
		m.append(Math.floor(this.wifiSignalPc));
		m.append(this.lastRestarted);

		return m;
	}
	
	public static RDPSessionInfo rdpSessionInfoFromMessage(Message m){
		// Reads the four fields in the order rdpSessionInfoToMessage writes them.
		RDPSessionInfo info = new RDPSessionInfo();
		info.sessionID = m.getNextInt();
		info.state = m.getNextInt();
		info.username = m.getNextString();
		info.winStationName = m.getNextString();
		return info;
	}
	public static Message rdpSessionInfoToMessage(RDPSessionInfo info){
		Message m = new Message();
		m.append(info.sessionID);
		m.append(info.state);
		m.append(info.username);
		m.append(info.winStationName);
		return m;
	}
	
	/** If persistent, only processes fields important to be saved. */
	public static MachineInfo fromMessage(Message m, boolean longTermStorage) {
		// Reads fields in the order toMessage writes them. If longTermStorage differs from the
		// flag used when writing, every later field is misread. Fields added after an old version
		// are read only when FVER exceeds that version; otherwise they keep their defaults.
		int FVER = m.getNextInt();
		
		MachineInfo minfo = new MachineInfo(m.getNextString());
		if(FVER>4){
			boolean nameExists = m.getNextBoolean();
			if(nameExists) minfo.nameCustom = MachineName.fromMessage(m);
			nameExists = m.getNextBoolean();
			if(nameExists) minfo.nameInServiceConfig = MachineName.fromMessage(m);
		}else {
			// Version 4 and older stored only a name string, which becomes the custom name.
			minfo.nameCustom = MachineName.extractFromNameWithGroup(m.getNextString());
		}
		
		if(longTermStorage){
			minfo.auth1 = m.getNextLong();
			minfo.auth2 = m.getNextLong();
		}
		
		minfo.osBase = m.getNextInt();
		minfo.osVariant = m.getNextInt();
		minfo.is64bit = m.getNextBoolean();
		
		if(!longTermStorage){
			minfo.consoleUser = m.getNextString();
			
			int cpuPtr = m.getNextInt();
			Message sub = m.getNextMessage();
			// An empty history sub-message keeps the default ten-slot buffer. Otherwise the buffer
			// takes the received length, and the pointer is reset to 0 if it falls outside it.
			if(sub.length()>0){
				minfo.cpuPc = new double[sub.length()];
				for(int i=0; i<sub.length(); i++){
					minfo.cpuPc[i]=sub.getNextDouble();
				}
			}
			minfo.cpuPtr = (cpuPtr>=0 && cpuPtr<minfo.cpuPc.length) ? cpuPtr : 0;

			int memPtr = m.getNextInt();
			sub = m.getNextMessage();
			sub.resetIndex();
			if(sub.length()>0){
				minfo.memPc = new double[sub.length()];
				for(int i=0; i<sub.length(); i++){
					minfo.memPc[i]=sub.getNextDouble();
				}
			}
			minfo.memPtr = (memPtr>=0 && memPtr<minfo.memPc.length) ? memPtr : 0;
			
			minfo.disks = m.getNextMessage();
			minfo.procs = m.getNextMessage();

		}
		
		if(FVER>0){
			minfo.osNameWithBitness = m.getNextString();
			minfo.hostname = m.getNextString();
		}
		
		if(FVER>1){
			boolean expensive = m.getNextBoolean();
			if(expensive){
				byte[] small = m.getNextByteArray();
				if(small.length>0){
					minfo.screenJpegSmall=small;
					// A received screenshot lives for four minutes (240,000 ms) from loading,
					// twice what setSmallScreenJpeg allows, and its hash keeps the default -1.
					minfo.smallScreenDelete = System.currentTimeMillis() + 4*60*1000l;
				}else {
					minfo.screenJpegSmall=null;
				}
			}
		}
		
		if(FVER>2){
			Message tmp = m.getNextMessage();
			String[] ips = new String[tmp.length()];
			for(int i=0; i<ips.length; i++){
				ips[i] = tmp.getAsString(i);
			}
			minfo.localip = ips;
			minfo.wanip = m.getNextString();
		}
		
		if(FVER>3){
			minfo.shBuild = m.getNextString();
			minfo.jwBuild = m.getNextString();
		}
		if(FVER>5){
			minfo.notes = m.getNextString();
		}
		
		if(FVER>6){
			minfo.isMonitoring = m.getNextBoolean();
		}
		
		if(FVER>7){
			minfo.allowMonitoring = m.getNextBoolean();
			minfo.allowScripting = m.getNextBoolean();
		}
		
		if(FVER>8){
			minfo.warnings = m.getNextString();
		}
		
		if(FVER>9){
			minfo.alertModtime = m.getNextLong();
		}
		
		if(FVER>10 && longTermStorage==false){
			int count = m.getNextInt();
			ArrayList<RDPSessionInfo> sessions = new ArrayList<RDPSessionInfo>();
			// Reading stops at the stated count, or earlier once i reaches the outer message's
			// length.
			for(int i=0; i<count && i<m.length(); i++){
				sessions.add(rdpSessionInfoFromMessage(m.getNextMessage()));
			}
			minfo.rdpSessions = sessions.toArray(new RDPSessionInfo[0]);
		}
		
		if(FVER>11){
			int count = m.getNextInt();
			// alertTriggered is used so that duplicate IDs in the message collapse into one entry.
			minfo.alertsTriggered.clear();
			for(int i=0; i<count; i++){
				minfo.alertTriggered(m.getNextString());
			}
		}
		
		if(FVER>12){
			double wifiMbit = m.getNextDouble();
			double wifiPc = m.getNextDouble();
			minfo.setWifiStats(wifiMbit, wifiPc);
		}
		
		if(FVER>13){
			long lastRestarted = m.getNextLong();
			minfo.setLastRestarted(lastRestarted);
		}
		
		return minfo;
	}
	
	public void legacy_save(File f){
		
		try {
			// Writes through an atomic file stream wrapped in Rijndael encryption with a fixed key
			// string. An IOException is printed and swallowed.
			RijndaelEncryptionStream rout = new RijndaelEncryptionStream(new BufferedOutputStream(new AtomicFileOutputStream(f)),
					"LEGACY_MACHINE_INFO_KEY_PLACEHOLDER");
			this.save(rout);
			rout.close();
		} catch (IOException x) {
			x.printStackTrace();
		}
		
	}
	
	public void save(OutputStream rout) throws IOException{
		// Always the long-term, non-expensive form: claim keys are kept, while live stats,
		// screenshots and RDP sessions are left out.
		MessageUtils.writeMessageNoFlush(rout, this.toMessage(false, true));
	}
	
	public static MachineInfo load(InputStream in) throws IOException{
		
		// A null message from readMessage is returned as a null MachineInfo rather than an
		// exception.
		Message m = MessageUtils.readMessage(in);
		if(m == null)
			return null;
		
		return MachineInfo.fromMessage(m, true);
	}
	
	public static MachineInfo legacy_load(File f){
		
		if(!f.exists())
			return null;
		
		try {
		    AtomicFileOutputStream.prepareForReading(f);
		    
			RijndaelDecryptionStream rin = new RijndaelDecryptionStream(new BufferedInputStream(new FileInputStream(f)),
					"LEGACY_MACHINE_INFO_KEY_PLACEHOLDER");

			try {
				MachineInfo info = load(rin);
				// A file that decrypts to no message is deleted, as is one that throws IOException
				// during reading, so the next load starts without it.
				if(info == null) {
					f.delete();
				}
				return info;
			}
			finally{
				rin.close();
			}
		} 
		catch (IOException x){ 
			f.delete();
			x.printStackTrace();
			return null;
		}
		
	}
	

	/**
	 * Builds a randomized instance for tests. The ten stat samples fill each ring buffer exactly
	 * once, so both pointers end back at 0.
	 */
	public static MachineInfo createTestData(String id){
		MachineInfo inf = new MachineInfo(id);
		Random r = new Random();
		
		// setServiceConfigAndOverrideName sets both the service-config name and the custom name.
		inf.setServiceConfigAndOverrideName(MachineName.extractFromNameWithGroup("Group "+r.nextInt(5)+"/"+"SubGroup "+r.nextInt(5)+
				"/"+Customer.firstNames[r.nextInt(Customer.firstNames.length)]+"'s server ["+r.nextInt()+"]"));
		inf.setOS(r.nextInt(4), r.nextInt(6)+1, false, "OS Name Blah "+r.nextInt(100));
		inf.setHostname("Random Hostname " + r.nextInt(1000));
		inf.setConsoleUser("User"+r.nextInt(10));
		
		inf.setIpsMacWanIP(new String[]{//IP/MAC/ADAPTER
				"192.168.1."+r.nextInt(250)+"/72:00:00:a5:52:f2/en0",
				"192.168.1."+r.nextInt(250)+"/72:00:00:a5:52:f1/p2p0"
		}, r.nextInt(250)+"."+r.nextInt(250)+"."+r.nextInt(250)+"."+r.nextInt(250));
		
		inf.allowMonitoring = r.nextBoolean();
		
		inf.alertsTriggered.add("AL-1");
		inf.alertsTriggered.add("AL-2");
		
		inf.rdpSessions = new RDPSessionInfo[r.nextInt(5)];
		for(int i=0; i<inf.rdpSessions.length; i++){
			inf.rdpSessions[i] = new RDPSessionInfo();
			inf.rdpSessions[i].sessionID = i;
			inf.rdpSessions[i].state = i;
			inf.rdpSessions[i].username = "User "+i;
			inf.rdpSessions[i].winStationName = "Station "+i;
		}
		
		double base = Math.random()*100; //random starting point
		double cpubase = Math.random()*60;
		
		for(int z=0; z<10; z++){
			double mem = base + (Math.random()-0.5)*5;
			mem = Math.max(mem, 0);
			mem = Math.min(mem, 100);
			double cpu = cpubase + (Math.random()-0.5)*20;
			cpu = Math.max(cpu, 0);
			cpu = Math.min(cpu, 100);
			inf.addOsBasicStats(cpu, mem);
		}

		Message disks = new Message();
		int count = r.nextInt(15);
		for(int z=0; z<count; z++){
			disks.append("Some Disk Named " + z);
			disks.append((double)r.nextInt(100));
		}
		Message procs = new Message();
		count=r.nextInt(15);
		for(int z=0; z<count; z++){
			procs.append("Process "+z);
			procs.append((double)r.nextInt(100));
		}
		Message nets = new Message();
		count=r.nextInt(10);
		for(int z=0; z<count; z++){
			nets.append("192.168.1." + z +"/AA:BB:CC:DD:EE:FF:"+z+"/adapter " + z);
		}
		inf.setOsDetailedStats(disks, procs);
		
		return inf;
	}


	public boolean matchesFilter(String filter) {
		// Each field is lowercased but filter is not, so callers must pass a lowercase filter to
		// get a case-insensitive match. The first field that contains it returns true, and the
		// name from getMachineName is checked last.
		if(hostname!=null && hostname.toLowerCase().contains(filter)) return true;
		for(int i=0; i<localip.length; i++){
			if(localip[i]!=null && localip[i].toLowerCase().contains(filter)) return true;
		}
		if(wanip!=null && wanip.toLowerCase().contains(filter)) return true;
		if(consoleUser!=null && consoleUser.toLowerCase().contains(filter)) return true;
		if(osNameWithBitness!=null && osNameWithBitness.toLowerCase().contains(filter)) return true;
		if(notes!=null && notes.toLowerCase().contains(filter)) return true;
		if(warnings!=null && warnings.toLowerCase().contains(filter)) return true;
		MachineName name = getMachineName();
		if(name!=null && name.toString().toLowerCase().contains(filter)) return true;
		return false;
	}

	public void setNotes(String notes){
		// SafeCmp.nequal handles null on either side, so clearing notes to null still counts as a
		// change.
		boolean notify=SafeCmp.nequal(this.notes, notes);
		this.notes=notes;
		if(notify) MachineChange.machineFilterableInfoChanged(this.machineID);
	}

	public String getNotes() {
		return this.notes;
	}
	
	public void setWarnings(String warnings){
		boolean notify=SafeCmp.nequal(this.warnings, warnings);
		this.warnings=warnings;
		if(notify) MachineChange.machineFilterableInfoChanged(this.machineID);
	}
	public String getWarnings(){
		return this.warnings;
	}
	
	public void setAllowMonitoring(boolean allowMonitoring){
		boolean notify=false;
		if(this.allowMonitoring!=allowMonitoring) notify=true;
		this.allowMonitoring=allowMonitoring;
		if(notify) MachineChange.machineFilterableInfoChanged(this.machineID);
	}
	public void setAllowScripting(boolean allowScripting){
		boolean notify=false;
		if(this.allowScripting!=allowScripting) notify=true;
		this.allowScripting=allowScripting;
		if(notify) MachineChange.machineFilterableInfoChanged(this.machineID);
	}
	
	public boolean allowMonitoring(){
		return this.allowMonitoring;
	}
	public boolean allowScripting(){
		return this.allowScripting;
	}

	/**
	 * Puts IP/MACs first if they are Ethernet adapters.
	 * Also drops IP/MAC/adapter entries with an empty IP part, and null entries. 
	 * */
	private static String[] sortIPMacStrings(String[] ips) {
		// Entries that split into exactly three parts (IP/MAC/adapter) are kept only with a
		// nonempty IP. They go to the front when the adapter name starts with "en" or "eth". Any
		// other entry, including a single value, is appended after them in input order. Because
		// split drops trailing empty strings, "A/B/" has two parts and is kept without the IP
		// check.
		ArrayList<String> list = new ArrayList<String>();
		ArrayList<String> priorityList = new ArrayList<String>();
		for(String s : ips){
			if(s==null) continue;
			String[] parts = s.split("/");
			if(parts.length!=3) list.add(s);
			else{
				if(parts[0].length()>0) {
					if(parts[2].startsWith("en") || parts[2].startsWith("eth")) priorityList.add(s);
					else list.add(s);
				}
			}
		}
		for(String s : list) priorityList.add(s);
		return priorityList.toArray(new String[0]);
	}
	
	public static void main(String[] args)
	{
		// The sample prints [A/B/en1, 123/123/eth0, 0, /a/a/2, 1/2/th1, /1//vm1]. "/a/a/2" and
		// "/1//vm1" split into four parts, so they escape the empty-IP check, and "1/2/th1" is not
		// an Ethernet name.
		String[] s = new String[]{
			"A/B/en1",
			"0",
			null,
			"/a/a/2",
			"1/2/th1",
			"/1//vm1",
			"123/123/eth0"
		};
		System.out.println(Arrays.toString(sortIPMacStrings(s)));
	}

	RDPSessionInfo[] rdpSessions = null;
	public RDPSessionInfo[] getRDPSessions() {
		return rdpSessions;
	}
	public int getRDPSessionCount() {
		if(rdpSessions==null) return 0;
		return rdpSessions.length;
	}
	public void setRDPSessions(RDPSessionInfo[] rdpSessions) {
		this.rdpSessions = rdpSessions;
	}
	
	public double getLatestCPU(){
		// Steps back one slot from the write pointer, wrapping from 0 to the last index. With
		// cpuPtr 0 after exactly ten samples it returns slot 9, the newest.
		int ptr=cpuPtr%cpuPc.length;
		if(--ptr<0) ptr=cpuPc.length-1;
		return this.cpuPc[ptr];
	}
	public double getLatestMem(){
		// Same step back as getLatestCPU, over the memory buffer.
		int ptr=memPtr%memPc.length;
		if(--ptr<0) ptr=memPc.length-1;
		return this.memPc[ptr];
	}
}
