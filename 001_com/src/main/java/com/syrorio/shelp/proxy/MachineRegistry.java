/*
 * Keeps an in-memory registry of remote machines keyed by ID, refreshed each time a machine polls
 * in through machinePolled. Requests go back to each machine over the channel it last polled on: a
 * BigPipe handler, a plain UDP responder, or a queue of HTTP request ids that the machine pops
 * later. Each RegisteredMachine holds the Machine record, expiry and contact times, buffered lossy
 * messages, pending requests and notifiers of parked threads. The map is guarded by map_LOCK and
 * per-machine state by general_LOCK and udp_LOCK. A poller thread forces expiry scans so silent
 * machines are marked offline.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.CentralDebugging;
import com.syrorio.VersionUtil;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.proxy.logging.access.RemoteMachineOffline;
import com.syrorio.shelp.proxy.logging.access.RemoteMachineOnline;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.proxy.types.interfaces.MachineRegistryInterface;
import com.syrorio.shelp.util.SafeAltClock;
import com.syrorio.utils.Debugger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import utils.ddebug.DDLog;
import utils.loggingframework.LoggingFramework;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.progtools.Cache;
import utils.progtools.collections.FixedSizeLinkedList;
import utils.progtools.resume.TCNFireListener;
import utils.progtools.resume.TccMap;
import utils.progtools.resume.TccStopException;
import utils.progtools.resume.ThreadCreateCallback;
import utils.progtools.resume.ThreadCreateNotifier;
import utils.udp.bidirectional.UDPResponder;

/**
 * One instance owns the machine map and the poller thread that its constructor starts.
 */
public class MachineRegistry implements MachineRegistryInterface {
    
    /**
     * Sentinel connection id. Over plain UDP it sends message type 55430002 carrying only the
     * clock stamp and the short version, not a full connection request. Over BigPipe or HTTP it is
     * delivered like any other connection id.
     */
    public static final String REQUEST_AVAILABILITY_CHECK = "++%%RequestAvailabilityCheck%%++";
    /**
     * Sentinel connection id. Over plain UDP, requestMachineConnection returns true without
     * sending anything. Over BigPipe or HTTP it is passed on like any other connection id.
     */
    public static final String PROCESS_LOSSY_MESSAGES = "++%%ProcessLossyMessages%%++";
    
    /**
     * Grace period added to a machine's expiry date before it is flagged as unavailable.
     */
    long TOLERANCE = 20000;
    /**
     * Time of the last getMachineNamesAdvanced call. The poller reads it and skips its own forced
     * scan when another caller scanned within the last 20 s.
     */
    long lastPolled = 0;
    /**
     * Guards machineIDToRegisteredMachineMap. Methods hold it only for the lookup or change itself
     * and do per-machine work after releasing it.
     */
    Object map_LOCK = new Object();
    /**
     * LinkedHashMap keeps insertion order, so snapshots and first-match searches walk machines in
     * the order they were first registered.
     */
    LinkedHashMap<String, RegisteredMachine> machineIDToRegisteredMachineMap;
    /**
     * The ID must be registered, because getMachineByID returns null for unknown IDs. The info
     * comes from the machine DB through regMachineToMachine, which also stores it on the shared
     * Machine.
     */
    public MachineInfo getMachineInfo(String machineID) {
        return getMachineByID(machineID).getMachineInfo();
    }   
    public MachineName getMachineName(String machineID) {
        RegisteredMachine m;
        synchronized (map_LOCK) {
            m = machineIDToRegisteredMachineMap.get(machineID);
        }
        
        // Null for an unknown ID or for an entry without a Machine.
        if (m != null && m.machine != null) {
            return m.machine.getMachineName();
        }
        
        return null;
    }
    

    public String getMachineWanIP(String machineID) {
        RegisteredMachine m;
        synchronized (map_LOCK) {
            m = machineIDToRegisteredMachineMap.get(machineID);
        }
        
        if (m == null) {
            return null;
        }
        
        // This is the address given on the most recent machinePolled call. It is null for entries
        // loaded from disk until their machine polls.
        return m.remoteSocketIPAddress;
    }
    
    /**
     * Background thread that forces an expiry scan, so machines still go offline when nothing else
     * asks for the machine list.
     */
    class MachineRegistryPoller extends Thread {
        public MachineRegistryPoller() {
            super("MachineRegistryPoller");
        }

        public void run() {
            while (true) {
                try {
                    // The check runs every 10 s against a 20 s idle threshold. A forced scan
                    // therefore follows roughly 20 to 30 s after the last scan by any caller.
                    Thread.sleep(10000);
                }
                catch (InterruptedException x) {
                    // Interruption only ends the current sleep; the loop keeps running.
                    x.printStackTrace();
                }
                
                if (System.currentTimeMillis() - lastPolled > 20000) {
                    /*
                     * Force an access to the registry so that an event has a chance to fire
                     * indicating that a machine has gone off-line
                     */
                    getMachineNamesAdvanced();
                }
            }
        }
    }

    /**
     * The map is created before the poller starts because the poller's first scan reads it.
     */
    public MachineRegistry() {
        machineIDToRegisteredMachineMap = new LinkedHashMap<String, RegisteredMachine>();
        new MachineRegistryPoller().start();
    }

    public void loadMachinesFrom(MachineDB machineDB) {
        long defaultTimeout = ServerConfig.get().defaultMachineTimeoutMS;

        // The disk load must come first because the ID list is read from the freshly loaded DB.
        machineDB.loadAllFromDisk();

        final String[] ids = machineDB.getAllMachineIDs();
        // A null ID list leaves the map as it was.
        if (ids == null) {
            return;
        }

        for (String machineID : ids) {
            // The expiryDate passed here is the configured timeout value itself, not now plus the
            // timeout. Entries start unavailable and become available only when their machine
            // polls, which resets the expiry to poll time plus the announced period.
            final RegisteredMachine regMach = new RegisteredMachine(machineID, defaultTimeout);
            regMach.machine.setAvailable(false);
            machineIDToRegisteredMachineMap.put(machineID, regMach);
        }
    }

    public String getVersionOf(String machineID) {
        RegisteredMachine m;
        synchronized (map_LOCK) {
            m = machineIDToRegisteredMachineMap.get(machineID);
        }
        
        if (m != null) {
            // This is the access service version reported on the latest poll. It is null until the
            // machine has polled.
            return m.machine.getAccessServiceVersion();
        }
        
        return null;
    }
    
    public boolean canProvideGuaranteedDelivery (String machineID) {
        RegisteredMachine m;
        synchronized (map_LOCK) {
            m = machineIDToRegisteredMachineMap.get(machineID);
        }
        
        // BigPipe must be tested before isUdpResponderValid, because a BigPipe handler also counts
        // as a valid UDP responder and would otherwise report false.
        if (m != null) {
            if (m.isFromBigPipe()) {
                /*
                 * BigPipe can provide guaranteed delivery so should be used whenever possible
                 */
                return true;
            }
            
            if (m.isUdpResponderValid()) {
                return false;
            }
            
            /*
             * No UDP capabilities, therefore must be HTTP(S) which is also guaranteed delivery
             */
            return true;
        }
        
        // Unknown machines report false.
        return false;
    }
    
    public void passMachineBigPipeActivity(String machineID, String activity) {
        if (CentralDebugging.CLUSTERING_MESSAGES) System.out.println("[Clustering] Looking up machine in MachineRegistry");
        RegisteredMachine m;
        synchronized (map_LOCK) {
            m = machineIDToRegisteredMachineMap.get(machineID);
        }
        
        // The activity is queued only when the machine has no valid responder. When a UDP or
        // BigPipe responder is set, only a stack trace is printed and the activity is not
        // delivered.
        if (m != null) {
            if (m.isUdpResponderValid()) {
                if (CentralDebugging.CLUSTERING_MESSAGES) System.out.println("[Clustering] Got machine, but query method is UDP!?");
                new Exception("[BigPipe] UNABLE TO PASS UDP MESSAGE TO MACHINE!").printStackTrace();
            }
            else {
                if (CentralDebugging.CLUSTERING_MESSAGES) System.out.println("[Clustering] Adding in HTTP activity request");
                m.addHTTPRequest(activity);
            }
        }
    }
    
    
    public void passMachineBigPipeMessage(String machineID, Message message) {
        if (CentralDebugging.CLUSTERING_MESSAGES) System.out.println("[Clustering] Looking up machine in MachineRegistry");
        RegisteredMachine m;
        synchronized (map_LOCK) {
            m = machineIDToRegisteredMachineMap.get(machineID);
        }
        
        if (m != null) {
            if (m.isUdpResponderValid()) {
                if (CentralDebugging.CLUSTERING_MESSAGES) System.out.println("[Clustering] Got machine, but query method is UDP!?");
                new Exception("[BigPipe] UNABLE TO PASS UDP MESSAGE TO MACHINE!").printStackTrace();
            }
            else {
                // Only UDP_LOSSY_RESPONSE wrappers are handled. The first nested message is
                // unwrapped with getNextMessage and buffered, and other message types are ignored.
                if (message.getType() == PC.UDP_LOSSY_RESPONSE) {
                    if (CentralDebugging.CLUSTERING_MESSAGES) System.out.println("[Clustering] Got machine, about to try and pass in Lossy message");
                    Message ret = message.getNextMessage();
                    if (CentralDebugging.CLUSTERING_MESSAGES) System.out.println("[Clustering] Adding in Lossy message " + ret);
                    m.addLossyMessage(ret);
                }
            }
        }
        else {
            if (CentralDebugging.CLUSTERING_MESSAGES) System.out.println("[Clustering] null message?");
        }    
    }

    public boolean passMachineLossyMessage(String machineID, Message message) {
        RegisteredMachine m;
        synchronized(map_LOCK) {
            m = machineIDToRegisteredMachineMap.get(machineID);
        }
        
        if (CentralDebugging.DDEBUG_PROXYSERVER_SECMSG) DDLog.log(machineID, "Asked to send lossy message to " + machineID + " " + m + " " + (m != null ? m.udpResponder : null) + " " + (m != null ? m.udpUID : null));  
        
        // With a UDP or BigPipe responder, the message is wrapped in a UDP_LOSSY_RESPONSE and sent
        // at once. True means the responder accepted it, and false means the send threw. Without a
        // responder, the message is buffered in the machine until appendAllLossyMessages drains
        // it.
        if (m != null) {
            if (m.isUdpResponderValid()) {
                Message msg = new Message(PC.UDP_LOSSY_RESPONSE);
                msg.append(message);
                byte[] dat = MessageUtils.messageToBytes(msg);
                try {
                    if (CentralDebugging.DDEBUG_PROXYSERVER_SECMSG) DDLog.log(machineID, "Sending UDP message now");
                    m.respondUdp(dat);
                    return true;
                }
                catch (Exception x) {
                    x.printStackTrace();
                }                
            } else {
                m.addLossyMessage(message);
                return true;                
            }
        }        
        // Unknown machine, or the send failed.
        return false;        
    }
    
    /**
     * Request a client-specific (via machineID) restart, disconnect, change URL,
     * change serverID etc.
     */
    public boolean requestMachineAutomatedActivity(String machineID, String activity) {       
        RegisteredMachine m;
        synchronized(map_LOCK) {
            m = machineIDToRegisteredMachineMap.get(machineID);
        }
        
        if (m != null) {
            // Any activity starting with ACTIVITY_CLEAR_VERSION also sets
            // WebDownloadServer.FAKE_VERSION to a value stamped with the current time, with
            // FAKE_VERSION_UNTIL 90000 ms ahead. This happens before delivery and regardless of
            // its outcome.
            if (activity.startsWith("ACTIVITY_CLEAR_VERSION")) {
                WebDownloadServer.FAKE_VERSION = "SSuite-4-3-REP-" + System.currentTimeMillis();
                WebDownloadServer.FAKE_VERSION_UNTIL = System.currentTimeMillis() + 90000;
            }
            
            // BigPipe is checked first because a BigPipe handler also passes isUdpResponderValid.
            // A BigPipe IOException ends at return false and does not try another channel.
            if (m.isFromBigPipe()) {
                Debugger.info("Adding BPH activity request for " + machineID + " (" + activity + ")");
                try {
                    m.respondBigPipeActivity(activity);
                    return true;
                }
                catch (IOException x) {
                    System.out.println("Unable to respond via BPH to " + machineID + " - " + x);
                }                
            }
            else if (m.isUdpResponderValid()) {
                Debugger.info("Sending activity request for " + machineID + " (" + activity + ")");
                
                // Uses the same type and field order as a non-sentinel connection request in
                // requestMachineConnection, with the current time as stamp and the activity in
                // place of the connection id. The fields are stamp, activity, short version, full
                // version, remote-access version, then the condenser URL or an empty string.
                Message msg = new Message(55430001);
                msg.append(System.currentTimeMillis());
                msg.append(activity);
                
                msg.append(VersionUtil.getShortVersion());
                msg.append(VersionUtil.getVersion());
                msg.append(WebDownloadServer.getRemoteAccessJwVersion());
                if (ProxyServer.INSTANCE.isCondenserNode()) msg.append(ServerConfig.get().condenserForURL);
                else msg.append("");
                
                byte[] dat = MessageUtils.messageToBytes(msg);
                try {
                    // The same bytes are sent three times, 50 ms apart. An exception on any send
                    // stops the loop and returns false, even if earlier copies went out.
                    for (int i = 0; i < 3; i++) {
                        m.respondUdp(dat);                        
                        try {Thread.sleep(50);} catch (Exception x) {}                        
                    }
                    return true;
                }                
                catch (Exception x) {
                    Debugger.warning("Failed to send actvity request to " + machineID + " " + x);
                }
            }
            else {
                Debugger.info("Adding activity request for " + machineID + " (" + activity + ")");                
                // For an HTTP-only machine, the activity waits in the request queue until
                // getMachineRequestIdOrNull pops it. Entries older than 1000 minutes are dropped
                // when the queue is checked.
                m.addHTTPRequest(activity);
                return true;             
            }
        }
        
        return false;
    }
    
    public void requestMachineProcessLossyMessages(String machineID) {
        // clockStamp is now and nAttempts is 0. Over plain UDP this returns true without sending,
        // and over BigPipe or HTTP it queues the sentinel. The result is ignored.
        requestMachineConnection(machineID, PROCESS_LOSSY_MESSAGES, null, false, System.currentTimeMillis(), 0, false);
    }
    
    public void requestMachineAvailabilityCheck(String machineID) {
        // Over plain UDP this sends one availability-check datagram. The boolean result is
        // ignored; for UDP with nAttempts 0 it would be false.
        requestMachineConnection(machineID, REQUEST_AVAILABILITY_CHECK, null, false, System.currentTimeMillis(), 0, false);
    }
    
    
    
    public ConnectRequester createMachineConnectionRequester(String machineID, String connectionID, String windowsSessionID) {
        return new ConnectRequester(machineID, connectionID, windowsSessionID);
    }
    
    
    /**
     * makeFirstConnectionRequest counts attempts and reports whether the machine may connect.
     * trySubsequentConnectionPoke re-sends at most every 2.5 s. Both reuse the clock stamp taken
     * at construction, so every request for this connection carries the same stamp.
     */
    class ConnectRequester {
        String machineID;
        String connectionID;
        long requestClockStamp;
        int nAttempts = 0;
        boolean firstAttempt = true;
        long nextUdpPokeAt;
        private String windowsSessionID;
        public ConnectRequester(String machineID, String connectionID, String windowsSessionID) {
            this.machineID = machineID;
            this.connectionID = connectionID;
            this.windowsSessionID = windowsSessionID;
            this.requestClockStamp =  System.currentTimeMillis();
        }
        
        public boolean makeFirstConnectionRequest() {
            nAttempts++;
            // The first poke is pushed 500 ms ahead so it does not immediately duplicate this
            // request.
            nextUdpPokeAt = System.currentTimeMillis() + 500;
            // Over plain UDP the result is true only from the third call onward: calls 1 and 2
            // return false and call 3 returns true. BigPipe and HTTP return true on success at the
            // first call. Only the first call logs, because firstAttempt is cleared afterwards.
            boolean okToConnect = MachineRegistry.this.requestMachineConnection(machineID, connectionID, windowsSessionID, firstAttempt, requestClockStamp, nAttempts, false);
            firstAttempt = false;
            return okToConnect;
        }
        
        public void trySubsequentConnectionPoke() {
            // Passes nAttempts 0 and isUdpReRequest true. BigPipe and HTTP machines then return at
            // once without queuing again, while UDP machines get another datagram. Example: a
            // first request at t=0 sets the next poke to 500; a poke at 600 sends and schedules
            // the next for 3100.
            if (System.currentTimeMillis() > nextUdpPokeAt) {
                MachineRegistry.this.requestMachineConnection(machineID, connectionID, this.windowsSessionID, false, requestClockStamp, 0, true);
                nextUdpPokeAt = System.currentTimeMillis() + 2500;
            }
        }        
    }

    /**
     * True means the machine can be told to connect. That is the case once a BigPipe or HTTP
     * request is delivered or queued, or on UDP from the third attempt. It returns false on send
     * failure, for an unknown machine, or for earlier UDP attempts.
     */
    private boolean requestMachineConnection(String machineID, String connectionID, String windowsSessionID, boolean firstAttempt, long clockStamp, int nAttempts, boolean isUdpReRequest) {       
        RegisteredMachine m;
        synchronized(map_LOCK) {
            m = machineIDToRegisteredMachineMap.get(machineID);
        }
        
        if (m != null) {
            if (m.isFromBigPipe()) {
                if (isUdpReRequest) {
                    // BigPipe delivery is guaranteed, so the first request is not repeated
                    return true;
                }
                Debugger.info("Adding BPH connection request for " + machineID + " (" + connectionID + ")");
                try {
                    // A non-blank Windows session ID is appended after ':::' to the connection id
                    // on every channel.
                    if (windowsSessionID != null && windowsSessionID.trim().length() > 0) {
                        m.respondBigPipeActivity(connectionID + ":::" + windowsSessionID);
                    }
                    else {
                        m.respondBigPipeActivity(connectionID);
                    }
                    return true;
                }
                catch (IOException x) {
                    System.out.println("Unable to respond via BPH to " + machineID + " - " + x);
                    return false;
                }
            }
            else if (m.isUdpResponderValid()) {                
                if (firstAttempt) Debugger.info("Sending connection request for " + machineID + " (" + connectionID + ") (" + nAttempts + ") (" + isUdpReRequest + ") (" + m.udpResponder + " / " + m.udpUID + ")");
                
                // passMachineLossyMessage already sends lossy messages directly when a UDP
                // responder exists, so there is nothing to request.
                if (connectionID.equals(PROCESS_LOSSY_MESSAGES)) {
                    return true;
                }

                Message msg;
                
                if (connectionID.equals(REQUEST_AVAILABILITY_CHECK)) {
                    msg = new Message(55430002);
                    msg.append(clockStamp);
                    msg.append(VersionUtil.getShortVersion());                    
                }
                else {
                    msg = new Message(55430001);
                    msg.append(clockStamp);
                    if (windowsSessionID != null && windowsSessionID.trim().length() > 0) {
                        msg.append(connectionID + ":::" + windowsSessionID);
                    }
                    else {
                        msg.append(connectionID);
                    }
    
                    msg.append(VersionUtil.getShortVersion());
                    msg.append(VersionUtil.getVersion());
                    msg.append(WebDownloadServer.getRemoteAccessJwVersion());
                    if (ProxyServer.INSTANCE.isCondenserNode()) msg.append(ServerConfig.get().condenserForURL);
                    else msg.append("");               
                }
                
                byte[] dat = MessageUtils.messageToBytes(msg);
                try {
                    m.respondUdp(dat);
                }                
                catch (Exception x) {
                    if (firstAttempt) Debugger.warning("Failed to send connection request to " + machineID + " " + x);
                    return false;
                }
                
                /* 
                 * Only report OK to connect once several UDP requests have been sent
                 */
                if (nAttempts >= 3) {
                    return true;
                }
                
                // Re-requests pass nAttempts 0 and so return false after sending. Readiness comes
                // only from makeFirstConnectionRequest.
                return false;
            }
            else {
                if (isUdpReRequest) {
                    /**
                     * We only have one HTTP request so we shouldn't repeat ourselves
                     */
                    return true;
                }
                
                if (windowsSessionID != null && windowsSessionID.trim().length() > 0) {
                    m.addHTTPRequest(connectionID + ":::" + windowsSessionID);
                }
                else {
                    m.addHTTPRequest(connectionID);
                }
                return true;
            }
        }
        
        // Unknown machine. Only the first attempt logs, and with the verbose flag it lists every
        // registered ID.
        if (firstAttempt) {
            Debugger.warning("No machine with ID " + machineID + " found in Machine Registry, will keep trying for specified timeout...");
            
            if(CentralDebugging.PX_VERBOSE_MACHINELIST_ON_NOT_FOUND) {
                Iterator<String> it = machineIDToRegisteredMachineMap.keySet().iterator();
                while (it.hasNext()) {
                    Debugger.warning("Machine: " + it.next());
                }
            }
        }
        
        return false;
    }

    /**
     * Map used to suspend request handling until a connection id for a machine becomes available.
     */
    TccMap resumeMap = new TccMap(new SafeAltClock());

    
    /**
     * Returns the next pending connection id for the machine, or registers a resumable wait
     * and stops the current thread via TccStopException.
     */
    public String getConnectionIdOrdoResumableWait(ThreadCreateCallback callback, String machineID, long ms) {
		// An unknown machine returns null at once without waiting.
		RegisteredMachine m;
		synchronized (map_LOCK) {
			m = machineIDToRegisteredMachineMap.get(machineID);
		}

	    if (m == null) {
	        return null;
	    }

	    // The check and the registration happen under one hold of general_LOCK, and addHTTPRequest
	    // and wakeAndProcessNow take the same lock. A request queued concurrently is therefore
	    // either seen by the check or fires the newly registered notifier.
	    synchronized (m.general_LOCK) {
	        String connectionID = getMachineRequestIdOrNull(m, machineID);
	        if (connectionID == null) {
	            // The notifier is registered with the TccMap for up to ms and attached to the
	            // machine, so the next addHTTPRequest or addLossyMessage fires it.
	            // TccStopException then unwinds the calling thread.
	            ThreadCreateNotifier tcn = resumeMap.doResumableWait(callback, ms);
	            m.addToBeNotified(tcn);
	            throw new TccStopException();
            }
	        return connectionID;
        }
		
		
    }
    
	public void doNotifiableWait(String machineID, long ms) {
		RegisteredMachine m;
		synchronized (map_LOCK) {
			m = machineIDToRegisteredMachineMap.get(machineID);
		}

		// wakeAndProcessNow calls notifyAll on this same lock whenever a request or lossy message
		// is queued, which ends the wait early. With ms 0, Object.wait waits until notified. A
		// timeout and a wake-up look the same, so callers must check the queue again.
		synchronized (m.wakeme_LOCK) {
	        try {
	            m.wakeme_LOCK.wait(ms);
            }
            catch (Throwable x) {
	            // Ignore which means the thread will just wake up at the timeout
            }			
		}
    }
    
    /**
     * Per-machine restart log for version 4.1 machines, read and updated only under
     * restarts41_LOCK.
     */
    Cache restarts41 = new Cache("MachineRegistry", 8000);
	Object restarts41_LOCK = new Object();
    /**
     * Time of the last logged restart and the number of restarts for one machine.
     */
    class TimeCount {
        long time;
        int total;
    }

    /**
     * Runs after every poll. Nothing happens unless the machine is auto-updating with a known
     * version starting with "4.". Version 4.1 goes through the rate-limited restart below; other
     * 4.x machines are judged by build.
     */
    private void checkMachineAutoUpdate(String machineID) {
        RegisteredMachine m;
        synchronized (map_LOCK) {
            m = machineIDToRegisteredMachineMap.get(machineID);
        }
        
        if (m == null) return;
        
    	if (CentralDebugging.PX_VERBOSE_MACHINE_AUTO_UDPATES) System.out.println("[MRegistry] [" + machineID + "] machine " + m.machine.getMachineName() + " polling");        
        
    	if (m.machine.isAutoUpdating()) {
    	   	if (CentralDebugging.PX_VERBOSE_MACHINE_AUTO_UDPATES) System.out.println("[MRegistry] [" + machineID + "] we are autoupdating");
    		
    		String mver = m.machine.getVersion();
    		if (mver == null) {
    		   	if (CentralDebugging.PX_VERBOSE_MACHINE_AUTO_UDPATES) System.out.println("[MRegistry] [" + machineID + "] Machine version is null");
    			return;
    		}

    	   	if (CentralDebugging.PX_VERBOSE_MACHINE_AUTO_UDPATES) System.out.println("[MRegistry] [" + machineID + "] machine ver is " + mver);
    		if (!mver.startsWith("4.")) return;
    		
    		if (mver.equals("4.1")) { 
    		   	if (CentralDebugging.PX_VERBOSE_MACHINE_AUTO_UDPATES) System.out.println("[MRegistry] [" + machineID + "] restarting 4.1");

    		    
    		    boolean mayRestart = false;
    		    
	    		// 4.1 machines are restarted at most once an hour, and only a limited number of times
    		    synchronized (restarts41_LOCK) {
		    		long tnow = System.currentTimeMillis();
		    		TimeCount log = (TimeCount)restarts41.getFromCache(machineID);
		    		// A fresh log has time 0, so it is always more than an hour old and the first
		    		// restart is allowed.
		    		if (log == null) {
		    			log = new TimeCount();
		    			log.time = 0; log.total = 0;
		    		}
	
	    		    // total > 5 refuses once six restarts are logged. Example: restarts at hours 0
	    		    // to 5 bring total to 6, and the next eligible poll returns here.
	    		    if (log.total > 5) {
	    		    	System.out.println("[MRegistry] WARNING [Machine: " + machineID + "] was restarted too many times, refusing to restart, manual update may be required");
	    		        return;
	    		    }
	    		    
	    		    // 3600000 ms is one hour since the last logged restart.
	    		    if ((tnow - log.time) > 3600000) {
	    		    	if (CentralDebugging.PX_VERBOSE_MACHINE_AUTO_UDPATES) System.out.println("[MRegistry] [" + machineID + "] was restarted more than an hour ago (OK to restart)");
	    		    	mayRestart = true;
	    		    }
	    		    else {
	    		    	if (CentralDebugging.PX_VERBOSE_MACHINE_AUTO_UDPATES) System.out.println("[MRegistry] [" + machineID + "] was restarted recently (" + (tnow-log.time) + ") so cannot restart yet");
	    		    }
	    		    
	    		    // The log is updated inside the lock, so a concurrent poll for the same
	    		    // machine sees the new time and cannot also pass.
	    		    if (mayRestart) {
		    		    log.time = System.currentTimeMillis();
		    		    log.total++;
		    		    restarts41.addToCache(machineID, log);
	    		    }
    		    }
	    		
	    		// The restart request is sent after restarts41_LOCK is released, so network I/O
	    		// does not hold up other machines' checks.
	    		if (mayRestart) {
		    		requestMachineAutomatedActivity(machineID, "ACTIVITY_RESTART_SERVICE");
	    		}
    		}
    		else {
    		   	if (CentralDebugging.PX_VERBOSE_MACHINE_AUTO_UDPATES) System.out.println("[MRegistry] [" + machineID + "] checking info");
    		    
    			boolean mustUpdateNow = false;
    			
    			String mbuild = m.machine.getBuild();
    			if (mbuild == null) {
    			   	if (CentralDebugging.PX_VERBOSE_MACHINE_AUTO_UDPATES) System.out.println("[MRegistry] [" + machineID + "] No known build (not being uploaded)");
    				mustUpdateNow = true;
    			}
    			else {
    			   	if (CentralDebugging.PX_VERBOSE_MACHINE_AUTO_UDPATES) System.out.println("[MRegistry] [" + machineID + "] Machine build is " + mbuild + " vs " + com.syrorio.sdesktop.util.Version.getSsuiteFullBuildVersion());
    				// Builds are compared as plain strings with String.compareTo, character by
    				// character. A machine build that sorts before the server's full build needs
    				// an update, and a missing build always does.
    				if (mbuild.compareTo(Version.getSsuiteFullBuildVersion()) < 0) {
    					mustUpdateNow = true;
    				}
    			}
    			
    			if (mustUpdateNow) {
    				MachineInfo mi = ProxyServer.INSTANCE.getMachineDB().getInfoFor(m.machine.getMachineID());
    			   	if (CentralDebugging.PX_VERBOSE_MACHINE_AUTO_UDPATES) System.out.println("[MRegistry] [" + machineID + "] Update is required for " + mi.getMachineName());
    				// canRequestRestart and restartRequested on the stored MachineInfo decide how
    				// often a restart may be asked for.
    				if (mi.canRequestRestart()) {
	    			    System.out.println("[MRegistry] [" + machineID + "] Asking " + mi.getMachineName() + " to update from " + mi.getSHBuildVersion() + " to ours (" + Version.getBuildDate() + ")");
    					mi.restartRequested();
    					
    		    		requestMachineAutomatedActivity(machineID, "ACTIVITY_RESTART_SERVICE");
    				}
    				else
        			   	if (CentralDebugging.PX_VERBOSE_MACHINE_AUTO_UDPATES) System.out.println("[MRegistry] [" + machineID + "] Machine needs updating but have already requested recently.");
    			}    			
    		}
    	}
    	else {
    	   	if (CentralDebugging.PX_VERBOSE_MACHINE_AUTO_UDPATES) System.out.println("[MRegistry] [" + machineID + "] Not autoupdating.");    		
    	}    	
    }    
    
    /**
     * Pops the next pending request id for the given machine, or returns null if there is none.
     */
	public String getMachineRequestIdOrNull(String machineID) {
        RegisteredMachine m;
        synchronized (map_LOCK) {
            m = machineIDToRegisteredMachineMap.get(machineID);
        }

        // A null from an unknown ID passes through and yields null.
        return getMachineRequestIdOrNull(m, machineID);
	}

	/**
	 * Pops the next pending request id of the registered machine, or returns null if there is none.
	 */
    private String getMachineRequestIdOrNull(RegisteredMachine m, String machineID) {
        if (m != null) {
        	if (CentralDebugging.PX_VERBOSE_MACHINE_AUTO_UDPATES) System.out.println("[MRegistry] machine " + m.machine.getMachineName() + " with id " + machineID + " polling");
            	
            String popHTTPRequest;
            
            synchronized(m.general_LOCK) {
                // getHTTPRequestCount first prunes requests older than 1000 minutes, or clears the
                // queue when a responder is set, so only a live request is popped. The count and
                // the pop share one hold of general_LOCK, so another pop cannot empty the queue in
                // between.
                int requestSize = m.getHTTPRequestCount();
                if (requestSize > 0) {
                	if (CentralDebugging.PX_VERBOSE_MACHINE_AUTO_UDPATES) System.out.println("[MRegistry] a request is waiting (size=" + requestSize + ") for " + machineID);
                    popHTTPRequest = m.popHTTPRequest();
                	if (CentralDebugging.PX_VERBOSE_MACHINE_AUTO_UDPATES) System.out.println("[MRegistry] request is " + popHTTPRequest + " for " + machineID);
                    return popHTTPRequest;
                }
            }
        }
        
        return null;
    }

    public void appendAllLossyMessages(String machineID, Message appendTo) {
        RegisteredMachine m;
        synchronized (map_LOCK) {
            m = machineIDToRegisteredMachineMap.get(machineID);
        }
        // The whole buffer is taken and reset in one step, retyped LOSSY_MULTIPLE_BATCH and
        // appended as a single nested message. The ID must be registered.
        Message lm = m.getAndClearLossyMessages();
        lm.setType(PC.LOSSY_MULTIPLE_BATCH);
        appendTo.append(lm);
    }
    
    /**
     * Static, so the startup notice in reportOnline prints once per JVM even across registry
     * instances.
     */
    private static boolean firstMachineOnlineEvent = true;
    
    
    /**
     * Records a poll. It creates or refreshes the entry, updates the reported state and the reply
     * channel, fires added, changed and online notifications, and runs the auto-update check. It
     * returns the machine's name as a string.
     */
    public String machinePolled(String machineID, long millis, String inUse, String versionOnly, String build, String pkHashPortion, boolean isHTTP10, Object udpUID, UDPResponder udpRespond, String remoteSocketIPAddress) throws AccessManager.MachineBlockedException {
        RegisteredMachine m;
        boolean reportOnline = false;
        boolean notifyAdded = false;

        long tnow = System.currentTimeMillis();
        
        // The block setting is read before map_LOCK is taken.
        boolean isBlocked = ServerConfig.get().isMachineBlocked(machineID);
        
        synchronized (map_LOCK) {
            m = machineIDToRegisteredMachineMap.get(machineID);
            
            // A blocked machine that is registered is marked unavailable, removed, reported as
            // removed, and its name is returned. An unknown blocked machine gets
            // MachineBlockedException instead.
            if (isBlocked) {
                if (CentralDebugging.PX_VERBOSE_MACHINE_POLLING) System.out.println("[MRegistry] Machine " + machineID + " polled but is blocked");
                if (m != null) {
                    m.machine.setAvailable(false);
                    machineIDToRegisteredMachineMap.remove(machineID);
                    ProxyServer.INSTANCE.notifyRemoved(machineID, m.machine);
                    return "" + m.machine.getMachineName();
                } else {
                    throw new AccessManager.MachineBlockedException();
                }
            }         
    
            if (m == null) {
                if (CentralDebugging.PX_VERBOSE_MACHINE_POLLING) System.out.println("[MRegistry] New machine " + machineID + " just polled");
                notifyAdded = true;
                // Expiry is poll time plus the period the machine announced, and
                // getMachineNamesAdvanced marks it offline once TOLERANCE more has passed.
                // Example: millis 60000 at tnow T gives expiry T+60000, and the machine is offline
                // after T+80000.
                m = new RegisteredMachine(machineID, tnow + millis);
                synchronized (map_LOCK) {
                    machineIDToRegisteredMachineMap.put(machineID, m);             
                    reportOnline = true;                    
                }
            }
            else {
                if (CentralDebugging.PX_VERBOSE_MACHINE_POLLING) System.out.println("[MRegistry] Machine " + machineID + " polled");                    
                m.expiryDate = tnow + millis;
                // Returning from unavailable, for example after being loaded from disk or
                // expiring, triggers the online event below.
                if (!m.machine.isAvailable()) {
                    reportOnline = true;                    
                }
            }
        }
                
        // Field updates from here on run outside map_LOCK.
        m.remoteSocketIPAddress = remoteSocketIPAddress;
        m.machine.setAvailable(true);
        // The snapshot is taken after the address and availability are set. Only the later updates
        // to versions, problem flags and in-use state can therefore trigger
        // notifyMachineDataChanged.
        String origCmp = m.machine.toComparisonString();
        
        m.lastContact = tnow;
        m.machine.setAccessServiceVersion(versionOnly);
        m.machine.setAccessServiceBuild(build);
        
        try {
            String serverHash = ProxyServer.INSTANCE.getPublicKeyHashPortion();
            // A mismatch is flagged only when both hashes are known and differ. A missing hash on
            // either side, or any exception, clears the flag.
            if (serverHash != null && pkHashPortion != null && !serverHash.equals(pkHashPortion) ) {
                m.machine.setProblemHashMismatch(true);
            }
            else {
                m.machine.setProblemHashMismatch(false);
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
            m.machine.setProblemHashMismatch(false);
        }

        try {
            m.machine.setProblemHTTP10Problem(isHTTP10);
        }
        catch (Throwable t) {
            t.printStackTrace();
            m.machine.setProblemHTTP10Problem(false);
        }        
                        
        if (CentralDebugging.PX_VERBOSE_MACHINE_POLLING) System.out.println("[MRegistry] Machine " + machineID + " polling info: build=" + build + " / ver=" + versionOnly + " / name=" + m.machine.getMachineName() + " / req=" + m.getHTTPRequestCount() + " udpID=" + udpUID);
        if (inUse != null) {
            try {
                int previousInUse = m.machine.isInUse();
                
                // A non-numeric inUse makes parseInt throw, which sets IN_USE_UNKNOWN, while a
                // null inUse leaves the state unchanged. Only a change from IN_USE_YES to
                // IN_USE_NO records the time use ended.
                int newInUse = Integer.parseInt(inUse);
                m.machine.setInUse(newInUse);
                if (newInUse == Machine.IN_USE_NO && previousInUse == Machine.IN_USE_YES) {
                    m.machine.setLastInUseTimeMillis(System.currentTimeMillis());
                }
            }
            catch (Throwable t) {
                t.printStackTrace();
                m.machine.setInUse(Machine.IN_USE_UNKNOWN);
            }
        }
        
        // Remember how this machine last polled so that requests can be sent back the same way
        synchronized (m.udp_LOCK) {
            // Both fields are overwritten on every poll, even with nulls. A machine that last
            // polled without a responder therefore falls back to the HTTP request queue.
            m.udpUID = udpUID;
            m.udpResponder = udpRespond;            
        }
        
        if (CentralDebugging.DDEBUG_PROXYSERVER_SECMSG) DDLog.log(machineID, "Machine " + machineID + " (" + m.machine.getMachineName() + ") polled from " + m.udpResponder + " / " + m.udpUID);
        // Added listeners are notified only after the fields above are set, and getMachineByID
        // also attaches the MachineInfo.
        if (notifyAdded) ProxyServer.INSTANCE.notifyAdded(machineID, getMachineByID(machineID));
        
        String newCmp = m.machine.toComparisonString();
        if (!origCmp.equals(newCmp)) {
            ProxyServer.INSTANCE.notifyMachineDataChanged(machineID);
        }
        
        checkMachineAutoUpdate(machineID);

        // The online event is reported last, after all state is updated.
        if (reportOnline) {
            if (CentralDebugging.PX_VERBOSE_MACHINE_POLLING) System.out.println("[MRegistry] Reporting machine " + machineID + " [" + m.machine.getMachineName() + "] as online");
            reportOnline(m.machine.getMachineName(), remoteSocketIPAddress);
        }   
        
        return "" + m.machine.getMachineName();
    }
    
    private void reportOnline(MachineName machineName, String remoteSocketIPAddress) {
        // Online events are skipped while the server is within 5 minutes of startup, and only the
        // first skip prints a notice.
        if (! ProxyServer.INSTANCE.isWithin5MinutesOfStartup()) {
            RemoteMachineOnline onlineEvent = RemoteMachineOnline.createEvent( machineName.toString(),
                                                                               remoteSocketIPAddress);
            LoggingFramework.INSTANCE.logEvent(onlineEvent);
        } else {
            if (firstMachineOnlineEvent) {
                firstMachineOnlineEvent = false;
                System.out.println("[MachineRegistry] Warning: Server will not report 'Machine Online' events for 5 minutes after startup. Skipping event...");
            }
        }
    }

    public long getMachineMapSize() {
        synchronized (map_LOCK) {
            return machineIDToRegisteredMachineMap.size();            
        }
    }
    
    /**
     * This returns the registry's own Machine object after stamping it with the last contact time
     * and the current MachineInfo from the machine DB. Callers share that object and can see later
     * changes.
     */
    private Machine regMachineToMachine(RegisteredMachine val) {
        MachineInfo mi = ProxyServer.INSTANCE.getMachineDB().getInfoFor(val.machine.getMachineID());            
        if (mi.hasBasicInfo() == false) ProxyServer.INSTANCE.noBasicInfoFor(mi);

        Machine machine = val.machine;
        machine.setLastPingTimeMillis(val.lastContact);
        machine.setMachineInfo(mi);
        
        return machine;
    }
    
    public Machine getMachineByID(String id) {
        RegisteredMachine val;
        synchronized (map_LOCK) {
            val = machineIDToRegisteredMachineMap.get(id);
        }
        if (val == null) {
            return null;
        }
        else
            return regMachineToMachine(val);
    }

    private ArrayList<RegisteredMachine> getAllRegisteredMachines() {
        // Values are copied under map_LOCK so callers can iterate without the lock. Entries added
        // or removed afterwards do not affect the returned list.
        ArrayList<RegisteredMachine> all = new ArrayList<RegisteredMachine>();
        synchronized (map_LOCK) {
            Iterator<String> keys = machineIDToRegisteredMachineMap.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                RegisteredMachine val = machineIDToRegisteredMachineMap.get(key);
                all.add(val);
            }
        }
        return all;
    }

    /**
     * Returns all registered machines, flagging expired ones as unavailable.
     */
    public Machine[] getMachineNamesAdvanced() {
        // Recorded first so the poller sees that a scan just happened.
        lastPolled = System.currentTimeMillis();
        
        ArrayList<RegisteredMachine> regs = getAllRegisteredMachines();
        Machine[] names = new Machine[regs.size()];
        for (int i = 0; i < regs.size(); i++) {
            RegisteredMachine val = regs.get(i);
            // Expired means past expiryDate plus TOLERANCE. The offline event is logged only on
            // the change from available, so repeated scans do not log it again.
            if (System.currentTimeMillis() > (val.expiryDate + TOLERANCE)) {
                /*
                 * If the machine expiry-date has been exceeded, we need to flag it as being
                 * unavailable
                 */
                if (val.machine.isAvailable()) {
                    RemoteMachineOffline offlineEvent = RemoteMachineOffline.createEvent(val.machine.getMachineName().toString(),
                                                                                         val.remoteSocketIPAddress);
                    LoggingFramework.INSTANCE.logEvent(offlineEvent);
                    
                    val.machine.setAvailable(false);
                }
            }
            
            names[i] = regMachineToMachine(val);
        }
        
        return names;
    }

    /**
     * A queued request id with its creation time. It is used for connection ids and activities,
     * not only restarts.
     */
    public static class RestartRequest {

        long time;
        String id;

        public RestartRequest(String id) {
            this.id = id;
            time = System.currentTimeMillis();
        }

        /**
         * Checks to see if the current restart request is too old (based on the current
         * system time)
         */
        public boolean isTooOld() {
            // 1000 * 60 * 1000 ms is 60,000,000 ms, or 1000 minutes (about 16.7 hours).
            if ((System.currentTimeMillis() - time) > 1000 * 60 * 1000) { return true; }

            return false;
        }
    }

    /**
     * Per-machine state, which also listens for fired notifiers so it can prune its resumes list.
     */
    public static class RegisteredMachine implements TCNFireListener {

        Machine machine;
        
        /**
         * Lossy messages are buffered up to this many bytes, but at least BUFFER_MIN_MSGS
         * messages are always kept.
         */
        int BUFFER_MAX_BYTES = 20000;
        /**
         * Example: with three small messages already buffered for a total of 19000 bytes, a
         * 500-byte message gives 19500 < 20000 and is kept. A following 600-byte message would
         * reach 20100 and is discarded.
         */
        int BUFFER_MIN_MSGS = 3;
        /**
         * Pending request ids, oldest at the head, in a FixedSizeLinkedList created with size 5.
         */
        FixedSizeLinkedList<RestartRequest> requests = new FixedSizeLinkedList<RestartRequest>(5);
        
        Message bufferedLossyMessages = new Message();
        int bytesBuffered = 0;
        boolean discardPrinted = false;

        long expiryDate; /* the time when this record expires */
        long lastContact;
        String remoteSocketIPAddress;
        
        /**
         * Remote ID and responder from the last poll. Both must be non-null for UDP or BigPipe
         * sends, and machinePolled and the send methods write or use them under udp_LOCK.
         */
        Object udpUID;
        UDPResponder udpResponder;      
        
        /**
         * general_LOCK guards the request queue, the lossy buffer and the resumes list. udp_LOCK
         * serialises sends on the responder.
         */
        Object general_LOCK = new Object();
        Object udp_LOCK = new Object();
        
        private Object wakeme_LOCK = new Object();
        
        /**
         * Notifiers of threads parked in getConnectionIdOrdoResumableWait. wakeAndProcessNow fires
         * and clears them, and tcnFired prunes the fired ones.
         */
        List<ThreadCreateNotifier> resumes = Collections.synchronizedList(new ArrayList<ThreadCreateNotifier>());
        long lastCleared = 0;
        
		/**
		 * Runs whenever a registered notifier fires. Pruning happens at most once every 5 s and
		 * keeps only notifiers that have not fired yet.
		 */
		public void tcnFired(ThreadCreateNotifier notifier) {
			synchronized (general_LOCK) {
				long T = System.currentTimeMillis();

				/* Only clear after 5s */
				if (T - lastCleared > 5000) {
					lastCleared = T;
					
					
					if (CentralDebugging.PX_THREAD_CREATE_CALLBACK) System.out.println("[Px-TccMap] Scanning for resumes (" + resumes.size() + ")");
					List<ThreadCreateNotifier> newResumes = Collections.synchronizedList(new ArrayList<ThreadCreateNotifier>());
					for (Iterator<ThreadCreateNotifier> it = resumes.iterator(); it.hasNext();) {
						ThreadCreateNotifier tcn = it.next();
						if (!tcn.hasFired()) {
							newResumes.add(tcn);
							if (CentralDebugging.PX_THREAD_CREATE_CALLBACK) System.out.println("[Px-TccMap] Retaining " + tcn);
						}
						else
							if (CentralDebugging.PX_THREAD_CREATE_CALLBACK) System.out.println("[Px-TccMap] Dropping " + tcn);
					}
					
					// The list is replaced rather than edited in place, which leaves any iterator
					// over the old list untouched.
					resumes = newResumes;
				}
			}
		}

		public void addToBeNotified(ThreadCreateNotifier not) {
			synchronized (general_LOCK) {
				// Registering this machine as a listener means any fire of the notifier calls
				// tcnFired.
				not.addTCNFireListener(this);
				resumes.add(not);
			}
		}
        
        public RegisteredMachine(String machineID, long expiryDate) {
            this.machine = new Machine(machineID);
            this.expiryDate = expiryDate;
            this.lastContact = 0;
        }
        
        /**
         * A BigPipe connection is a responder that is a BigPipeHandler. It also needs a udpUID, so
         * it counts as a valid UDP responder as well.
         */
        public boolean isFromBigPipe() {
            if (isUdpResponderValid()) {
                return udpResponder instanceof BigPipeHandler;
            }
            else {
                return false;
            }
        }
        
        public void respondBigPipeLossy(byte [] dat) throws IOException  {
            synchronized(udp_LOCK) {
                respondUdp(dat);
            }
        }
        
        /**
         * Precondition: isFromBigPipe() is true, because the responder is cast to BigPipeHandler.
         * Callers check it first.
         */
        public void respondBigPipeActivity(String activity) throws IOException {
            synchronized(udp_LOCK) {
                ((BigPipeHandler)udpResponder).sendActivity(activity, udpUID);
            }
        }
        
        public boolean isUdpResponderValid() {
            return (udpResponder != null && udpUID != null);
        }
        
        /**
         * Precondition: isUdpResponderValid() is true.
         */
        public void respondUdp(byte [] dat) throws IOException {
            synchronized (udp_LOCK) {
                udpResponder.send(dat, udpUID);
            }
        }

        /**
         * Get (and clear) ALL outstanding messages as one single message
         */
        public Message getAndClearLossyMessages() {
            synchronized (general_LOCK) {
                // The buffer is swapped for a fresh one, so messages added after this call go to
                // the next batch.
                Message m = bufferedLossyMessages;
                bufferedLossyMessages = new Message();
                bytesBuffered = 0;
                discardPrinted = false;
                
                return m;
            }
        }

        public void addLossyMessage(Message msg) {
            synchronized (general_LOCK) {
                int size = MessageUtils.roughSize(msg);
                // The first BUFFER_MIN_MSGS entries, counted by the buffer's length(), are kept
                // whatever their size. Later ones are kept only while the running byte total stays
                // under BUFFER_MAX_BYTES.
                if (bufferedLossyMessages.length() < BUFFER_MIN_MSGS) {
                    // OK even if over size
                    bufferedLossyMessages.append(msg.cloneShallow());
                    bytesBuffered += size;
                }
                else if (bytesBuffered + size < BUFFER_MAX_BYTES) {
                    bufferedLossyMessages.append(msg.cloneShallow());
                    bytesBuffered += size;
                }
                else {
                    discardPrinted = true;
                    if (machine != null) {
                        System.out.println("[MRegistry] Discarded message " + msg.getType() + " (~" + size + "b) (" + machine.getMachineID() + ")");
                    }
                    else {
                        System.out.println("[MRegistry] Discarded message " + msg.getType() + " (~" + size + "b) (-)");
                    }
                }

				// Waiters are woken whether or not the message was kept.
				wakeAndProcessNow();
            }
        }

        private void processHTTPRestartRequests() {
            synchronized (general_LOCK) {
                // With a UDP or BigPipe responder, any queued requests are discarded, because
                // requests for such machines go over the responder instead.
                if (isUdpResponderValid()) {
                    requests.clear();
                    return;
                }
                
                
                if (CentralDebugging.PX_VERBOSE_RESTART_REQUESTS) System.out.println("[MachineRegistry][ProcessRequests] Current requests size is " + requests.size());
                RestartRequest head = requests.peek();  // peek head
                boolean isEmpty = requests.size() == 0;
                // Only the head is tested, which relies on requests being appended in creation
                // order so that expired ones sit at the front.
                while ((head != null) && head.isTooOld()) {
                    if (CentralDebugging.PX_VERBOSE_RESTART_REQUESTS) System.out.println("[MachineRegistry][ProcessRequests] Removing old restart request (age=" + head.time + " id=" + head.id + ")");
                    requests.pop(); // remove old head
                    head = requests.peek(); // peek 'new' head
                }
    
                if (CentralDebugging.PX_VERBOSE_RESTART_REQUESTS) {
                    if (!isEmpty) {
                        if (head != null) { // Not empty list
                            System.out.println("[MachineRegistry][ProcessRequests] Age of new kept head is " + head.time);
                        }
                        else {
                            System.out.println("[MachineRegistry][ProcessRequests] Request list is now empty (trimmed)");
                        }
                    }            
                }
            }
        }

		/**
		 * Wakes threads waiting in doNotifiableWait and fires all pending resumable waits
		 */
		private void wakeAndProcessNow() {
			// Plain waiters in doNotifiableWait are woken first, then every parked resumable wait
			// is fired and the list is emptied.
			synchronized (wakeme_LOCK) {
				try {
					wakeme_LOCK.notifyAll();
				} catch (Exception e) {
					// Ignore
				}
			}

	        synchronized (general_LOCK) {
	        	for (Iterator<ThreadCreateNotifier> it = resumes.iterator();it.hasNext();) {
	        		ThreadCreateNotifier val = it.next();
	        		val.fire(null);
	        	}
	        	resumes.clear();
			}
        }

        public void addHTTPRequest(String id) {
            synchronized (general_LOCK) {
                requests.put(new RestartRequest(id));
            }

            // wakeAndProcessNow takes general_LOCK again itself after the put has released it.
            wakeAndProcessNow();
        }

        public String popHTTPRequest() {
            synchronized (general_LOCK) {
                
                // Pops the oldest request. Callers usually check getHTTPRequestCount first, so
                // expired entries are already gone.
                RestartRequest request = requests.pop();
                if (request == null) {
                    if (CentralDebugging.PX_VERBOSE_RESTART_REQUESTS) System.out.println("[MachineRegistry][ProcessRequests] Popped HTTP request is null?");
                    return null;
                }
                
                if (CentralDebugging.PX_VERBOSE_RESTART_REQUESTS) System.out.println("[MachineRegistry][ProcessRequests] Popped HTTP request " + request.id);
                
                return request.id;
            }
        }

        public int getHTTPRequestCount() {
            synchronized(general_LOCK) {
                // Pruning first makes the count reflect only live requests.
                processHTTPRestartRequests();
                return requests.size();
            }
        }
    }

	@Override
	public void switchMonitoring(boolean on, final String machineID) {
		// Unknown IDs are ignored.
		final RegisteredMachine registeredMachine = machineIDToRegisteredMachineMap.get(machineID);
		if (registeredMachine != null) {
			registeredMachine.machine.setMonitored(on);
		}
	}

	@Override
	public void removeOfflineMachine(final String machineID) {
		final RegisteredMachine registeredMachine;
		synchronized (map_LOCK) {
			// The entry is removed regardless of availability, and listeners are notified only if
			// one existed.
			registeredMachine = machineIDToRegisteredMachineMap.remove(machineID);
		}
		if (registeredMachine != null) {
			ProxyServer.INSTANCE.notifyRemoved(machineID, registeredMachine.machine);
		}
	}
	
	public Machine getMachineByName(String machineName) {
	    // Linear scan of a snapshot that returns the first exact name match in registration order.
	    // MachineInfo is not refreshed.
	    for (RegisteredMachine m : getAllRegisteredMachines()) {
	        if (m.machine.getMachineName().toString().equals(machineName)) { 
	            return m.machine;
	        }
	    }
	    
	    return null;
	}
	
    /**
     * Returns the distinct group paths of in-group machines that the tech user may see in the
     * given context, ordered by machine name.
     */
    @Override
    public String[][] getMachineGroupList(final TechUser techUser, TechGroup loggedInContext) {
        
        final ArrayList<RegisteredMachine> regs = getAllRegisteredMachines();
        final ArrayList<Machine> machines = new ArrayList<>();

        for (RegisteredMachine m : regs) {
            Machine machine = regMachineToMachine(m);
            
            if (machine.getMachineName().isInGroup()) {    // only use inside group machines                
                if (techUser.canLoggedInTechUserSeeMachine(machine, loggedInContext))  {
                    machines.add(machine);
                }
            }
        }
        
        // sort machines by name
        Collections.sort(machines, new Comparator<Machine>() {
            @Override
            public int compare(Machine o1, Machine o2) {
                // Null machines sort last. The rest are ordered by the string form of their names.
                if(o1 == null && o2 == null){
                    return 0;
                }
                if(o1 == null){
                    return 1;
                }
                if(o2 == null){
                    return -1;
                }
                return o1.getMachineName().toString().compareTo(o2.getMachineName().toString());
            }
        });
            
        final ArrayList<String[]> result = new ArrayList<>();
        
        String[] previousGroups = null;

        // Only consecutive equal group arrays are merged. Example: machines whose groups, in name
        // order, are A, A, B, A give the list A, B, A.
        for (int i = 0; i < machines.size(); i++) {
            final Machine m = machines.get(i);
            			
			if (previousGroups != null) {
                final boolean isEqual = Arrays.equals(previousGroups, m.getMachineName().getGroup());
                if (!isEqual) {
                    result.add(previousGroups);
                    previousGroups = m.getMachineName().getGroup();
                } // else the current group is equal to the last cached group                
            } else if (previousGroups == null) {
                previousGroups = m.getMachineName().getGroup();
            }
        }

        if (previousGroups != null) {
            result.add(previousGroups);
        }
        
        return result.toArray(new String[0][]);
    }
    
    /**
     * Registers 10000 randomly generated machines directly in the map and the machine DB, without
     * polls or notifications.
     */
    public void createSyntheticMachines() {
    	System.out.println("**************** DEBUG ****************");
    	
    	int count = 10000;
    	System.out.println("Creating " + count + " synthetic machines");
    	
    	Machine[] syntheticMachines = Machine.createRandomMachines(count);
		for (Machine m : syntheticMachines) {
			// Each expires 600,000 ms (ten minutes) after creation and is never polled, so it goes
			// offline once TOLERANCE more has passed.
			RegisteredMachine regMachine = new RegisteredMachine(m.getMachineID(), System.currentTimeMillis() + 10 * 60 * 1000);
			regMachine.machine = m;
			
			synchronized (map_LOCK) {
				machineIDToRegisteredMachineMap.put(m.getMachineID(), regMachine);
			}
			
			// regMachineToMachine reads MachineInfo from the machine DB, so each synthetic
			// machine's info is stored there as well.
			ProxyServer.INSTANCE.getMachineDB().map.put(m.getMachineID(), m.getMachineInfo());
		}

	}
    
    public Machine getFirstMachineMatchingFilter(String filter) {
        for (RegisteredMachine m : getAllRegisteredMachines()) {
            // Returns the first available machine in registration order whose matchesFilter
            // accepts the filter, or null.
            if (m.machine.isAvailable() && m.machine.matchesFilter(filter)) { 
                return m.machine;
            }
        }
        
        return null;
    }
    

}
