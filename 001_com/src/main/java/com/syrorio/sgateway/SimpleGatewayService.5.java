package com.syrorio.sgateway;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.shelp.mdupload.LossyClient;
import com.syrorio.shelp.mdupload.LossyTestThread;
import com.syrorio.shelp.mdupload.LossyTransport;
import com.syrorio.shelp.mdupload.SecureMessenger;
import com.syrorio.shelp.mdupload.SecureMessengerDB;
import com.syrorio.shelp.mdupload.transports.UdpClientLossyTransport;
import com.syrorio.shelp.util.MachineInUseMonitor;
import com.syrorio.tests.Testing;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import jwrapper.jwutils.test.JWTesting;

import utils.ddebug.DDLog;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.udp.bidirectional.UDPClient;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UDPResponder;

public class SimpleGatewayService 
{
    static Object config_LOCK = new Object();
    static SimpleGatewayConfig config;

    public static boolean SIMULATE_MULTIPLE_MACHINES = false;
    public static String multi_name_override = "multi";

    private static LossyClient lossyclient;

    static class PollThread extends Thread implements UDPListener
    {
        SimpleGatewayID masterid;
        private MachineInUseMonitor inUseMonitor;

        private String udpOrHttpServerURL;
        private UDPClient udpClient;
        private String udpaddr;
        private String serverAddress;
        private boolean isHTTPS = false;
        private String serverVersion = null;

        HashMap<String,Long> timestamps = new HashMap<String,Long>();

        private long httpMillisSleep = 5000;

        private boolean immediatePingNextTime = false;
        private HashMap<String,String> alertsMap = new HashMap<String,String>();
        
        long lastExecutedPoll;
        
        public String getServerSecMsgID() {
            return udpOrHttpServerURL;
        }

        LossyTransport serverLossyTransport;
        SecureMessenger secmsg;
        /**
         * Only a renegotiation request for the current server transport is acted on. The stored
         * messenger is cleared even when the rate limit then blocks a new setup, so it stays
         * cleared until a later attempt is allowed.
         */
        private void transportRequiresSecurityRenegotiation(LossyTransport transport) {
            if(transport == this.serverLossyTransport) {
                SecureMessengerDB.clearSecureMessenger(udpOrHttpServerURL,"transport requested security renegotiation");
                if(canSetupSecureMessengerNow("Server requested renegotiation")) {
                    new SecureMessengerSetup(masterid.getID(), udpOrHttpServerURL, serverLossyTransport,masterid).start(); 
                }
            }
        }
        private void setServerLossyTransport(LossyTransport transport) {
            serverLossyTransport = transport;
            verifyOrSetupSecureMessenger();
        }
        
        /**
         * The base wait and the random spread together keep repeated security setups at least 120
         * s apart, and at most 240 s.
         */
        long SM_SETUP_STDWAIT = 1000*120; //120s
        long SM_SETUP_RANDOM = 1000*120; //120s
        long nextSmSetup = 0;
        boolean rttMeasured = false;
        long latestRTT = 500;
        Object secMsgSetup_LOCK = new Object();
        private void resetNextSmSetup() {
            nextSmSetup = 0;
        }
        /**
         * Sets the earliest time the next setup may run. Normally this is t plus up to
         * SM_SETUP_RANDOM of jitter. With t=120000 the next setup is allowed 120000 to 239999 ms
         * from now. Debug flags replace this with a fixed 10 s.
         */
        private void noSecMsgSetupFor(long t) {
            if(CentralDebugging.DDEBUG_ON || CentralDebugging.SECMSG_NO_BUSY_WAIT){
                nextSmSetup = SafeClock.currentTimeMillis() + 1000*10;
            }
            else {
                nextSmSetup = SafeClock.currentTimeMillis() + t + (int)(SM_SETUP_RANDOM*Math.random());
            }
        }
        /**
         * Check and reserve happen under one lock, so within a window only the first caller gets
         * true. That caller pushes the window forward before returning. Twait is in whole seconds
         * and is only used for logging.
         */
        private boolean canSetupSecureMessengerNow(String reason) {
            synchronized(this.secMsgSetup_LOCK) {
                long Twait = (nextSmSetup - SafeClock.currentTimeMillis()) / 1000;
                if(SafeClock.currentTimeMillis() > nextSmSetup) {
                    noSecMsgSetupFor(SM_SETUP_STDWAIT);
                    return true;
                }
                System.out.println("[SecMsg] Will not renegotiate security ("+reason+") for "+udpOrHttpServerURL+" yet, too soon since last time, "+Twait+"s...");
                if(CentralDebugging.RENEGOTIATION_TRACING) {
                    new Exception("[SecMsg] Will not renegotiate security ("+reason+") for "+udpOrHttpServerURL+" yet, too soon since last time, "+Twait+"s...").printStackTrace();
                }
                return false;
            }
        }
        
        /**
         * Each call starts a new claim thread. When more than 10 are still pending, it logs at
         * most 5 frames of each, interrupts them all and starts none for this call. The list then
         * shrinks only as those threads exit.
         */
        private void verifyOrSetupSecureMessenger() {
            synchronized(claims_LOCK) {
                if(claims.size() > 10) {
                    System.out.println("[SecMsg] ***WARNING Claim threads stacking, N="+claims.size()+", will try to clear all and skip current claim");
                    for(ClaimThread ct : claims) {
                        try {
                            StackTraceElement[] elems = ct.getStackTrace();
                            for(int i=0;i<Math.min(5,elems.length-1);i++) {
                                System.out.println("[ClaimThreadStack] "+ct.getName()+", "+elems[i].getClassName()+"."+elems[i].getMethodName()+" ("+elems[i].getFileName()+":"+elems[i].getLineNumber()+")");
                            }
                        }catch(Throwable e) {
                            
                        }
                        try {
                            ct.interrupt();
                        }catch(Throwable e) {
                            
                        }
                    }
                    return;
                }
                ClaimThread ct = new ClaimThread();
                claims.add(ct);
                ct.start();
                return;    
            }
            
        }
        
        Object claims_LOCK = new Object();
        ArrayList<ClaimThread> claims = new ArrayList<ClaimThread>();
        /**
         * Checks the secure messenger off the caller's thread and starts a setup if verification
         * fails and the rate limit allows it.
         */
        class ClaimThread extends Thread {
            public void run() {
                try {
                if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) {
                    DDLog.log(udpOrHttpServerURL,"Verifying Secure Messaging is set up");
                }
                if(!verifySecureMessengerNow(udpOrHttpServerURL,"claim thread")) {
                    if(canSetupSecureMessengerNow("SecMsg verification failed")) {
                        if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) {
                            DDLog.log(udpOrHttpServerURL,"Secure Messaging is NOT set up, will set up now");
                        }
                        System.out.println("[SimpleGatewayService] Renegotiating security for "+udpOrHttpServerURL);
                        new SecureMessengerSetup(masterid.getID(), udpOrHttpServerURL, serverLossyTransport,masterid).start();
                    }
                }
                }
                finally {
                    // Removal sits in finally so that a failed or interrupted claim still leaves
                    // the list and does not count toward the limit of 10.
                    synchronized(claims_LOCK) {
                        claims.remove(this);
                    }
                }
            }
        }
        
        public PollThread(String addr,SimpleGatewayID masterid)
        {
            super("PollThread");
            System.out.println("[PollThread] Polling "+addr+" "+masterid);
            if(!JWTesting.amTesting()) {
                inUseMonitor = new MachineInUseMonitor(30000);
            }
            
            sendMonitoringSettingsOnNextValidate();
            sendBasicInfoOnNextValidate(false,getNameFromConfigWithLock());
            this.masterid = masterid;
            udpOrHttpServerURL = addr;
            if(addr.toLowerCase().startsWith("udp"))
            {
                udpaddr = addr;
                System.out.println("[PollThread] UDP Address: "+udpaddr);
                addr = "http"+addr.substring(3);
            }
            isHTTPS = addr.toLowerCase().startsWith("https");
            System.out.println("[PollThread] HTTP Address: "+addr);
            serverAddress = addr;
            lastExecutedPoll = System.currentTimeMillis();
            alertsMap = getOwnedAlertsForRegistry(getMyAlertRegistry().getAll()); 
        }
        
        public String getServerURL() {
            return serverAddress;
        }

        public void handleMessage(byte[] dat) {
            handleMessage(dat,null,null,null);
        }
        
        /**
         * Type 3002000 carries one wrapped lossy message and nothing else is read from it.
         * Otherwise a leading nested Message of type 3005000 is unpacked, and each entry goes to
         * the lossy client. The rest is then read from index 0 after that pop.
         */
        public void handleMessage(byte[] dat, Object uid, UDPResponder respond, String remoteSocketIPAddress) {
            int index;
            Message m = MessageUtils.bytesToMessage(dat);

            if(CentralDebugging.SG_ALL_INCOMING_MESSAGES) {
                System.out.println("[SG] Incoming message "+m);
            }
            if(m.getType()==3002000)
            {
                Message lossy = (Message)m.pop();
                lossyclient.lossyMessageReceived(serverLossyTransport, lossy);
                return;
            }
            
            Object peek = m.peek();
            if(peek instanceof utils.message.Message) {
                Message msg = (Message)m.pop();
                if(msg.getType()==3005000) {
                    for(int i=0;i<msg.length();i++) {
                        Message sub = (Message)msg.get(i);
                        if(CentralDebugging.DEBUG_SECMSG_INITIAL_CHAT) {
                            System.out.println("[SecmsgInitial] Incoming message from ping-return "+sub);
                        }
                        lossyclient.lossyMessageReceived(serverLossyTransport,sub);
                    }
                }
            }

            index = 0;
            long timestamp = m.getAsLong(index++);
            if( m.getType()==55430001)
            {
                // server version follows the ID here, so the index is not advanced
                setServerVersion(m.getAsString(index+1));
            }
            else
            {
                setServerVersion(m.getAsString(index++));
            }

            // Replay tracking is per message type, keyed by the decimal type, e.g. "55430008". A
            // type never seen before accepts any timestamp above -99.
            String messagingThreadKey = new StringBuilder().append(m.getType()).toString();
            Long latestMessageReceived = timestamps.get(messagingThreadKey);
            if (latestMessageReceived == null)
            {
                latestMessageReceived = new Long(-99);
            }

            // Skip any message whose timestamp is not newer than the
            // last one seen for this message type.
            if (timestamp <= latestMessageReceived.longValue())
            {
                return; // IGNORE possible replay attack message           
            }
            else    
            {
                timestamps.put(messagingThreadKey, new Long(timestamp));
            }

            switch(m.getType())
            {
            // Each trailing field is read in its own try. A message that ends early leaves the
            // remaining fields as "" instead of failing the whole connect request.
            case 55430001:
            {
                String MyID = (String)m.get(index++);
                String ServerShortVersion ="";
                try{
                    ServerShortVersion = (String)m.get(index++);
                }catch(Exception x){
                }
                String ServerBuild ="";
                try{
                    ServerBuild = (String)m.get(index++);
                }catch(Exception x){
                }
                String JwRaVersion ="";
                try{
                    JwRaVersion = (String)m.get(index++);
                }catch(Exception x){
                }
                String primaryServer ="";
                try{
                    primaryServer = (String)m.get(index++);
                }catch(Exception x){
                    
                }
                
                String requestedSessionID = null;
                // "abc:::s1" splits into ID "abc" and requested session "s1". Without the
                // separator the session stays null.
                if(MyID.contains(":::")){
                    int index2 = MyID.indexOf(":::");
                    if(index2 != -1){
                        requestedSessionID = MyID.substring(index2 + (":::".length())); 
                        MyID = MyID.substring(0, index2);                        
                    }
                    System.out.println("[PollThread] Connection required with ID: "+MyID+" ("+requestedSessionID+")");
                }
                else{
                    System.out.println("[PollThread] Connection required with ID: "+MyID);
                }

                try
                {
                    System.out.println("[PollThread] Server version is "+ServerShortVersion+" / "+ServerBuild);
                    handleConnectRequest(MyID, config.getUrlPublicKeyHash(udpOrHttpServerURL), requestedSessionID, ServerBuild, JwRaVersion, primaryServer,this.secmsg);
                }
                catch(Exception x)
                {
                    x.printStackTrace();
                }
                break;
            }
            case 55430002:
                pingUDP();
                break;
            // The server sets the HTTP poll interval in milliseconds through either of these
            // types.
            case 55430006:
                httpMillisSleep = m.getAsLong(index++);
                break;
            case 55430007:
                httpMillisSleep = m.getAsLong(index++);
                break;
            // The message may end after the timestamp, so pingTime is read only when present.
            // Samples outside 1..9999 ms are ignored. The first valid sample replaces the default
            // of 500. Later ones are blended at 60% old and 40% new, e.g. 500 and 200 give 380.
            case 55430008:
                if(m.length() > index){
                    // old clients don't return pingTime
                    long pingTime = m.getAsLong(index);
                    long rtt = System.currentTimeMillis() - pingTime;
                    if(rtt > 0 && rtt < 10000){
                        // weighted average
                        if(!rttMeasured) {
                            rttMeasured = true;
                            latestRTT = rtt;
                        }
                        else {
                            latestRTT = (long)(latestRTT*0.6 + rtt*0.4);
                        }
                    }
                }
                break;
            case 55430009:
                immediatePingNextTime = true;
                break;
            default:
                System.out.println("[PollThread] WARNING: Unknown message of type ("+m.getType()+")");
                break;
            }
        }
        /**
         * Re-checks all poll threads only when the version changes. The first call always counts
         * as a change because serverVersion starts null.
         */
        private void setServerVersion(String newVersion){
            if(serverVersion == null || !serverVersion.equals(newVersion)){
                serverVersion = newVersion;
                recheckAllPollThreadServerVersions();
            }
        }
        /**
         * Returns only the last 16 characters of the stored hash. A 64-character hash gives its
         * final 16, while a hash of 16 or fewer characters, or null, is returned unchanged.
         */
        private String getPKHashPortion(){
            String pkhashPortion = null;
            // Read the config under its lock
            synchronized(config_LOCK)
            {
                pkhashPortion = config.getUrlPublicKeyHash(udpOrHttpServerURL);
            }
            if(pkhashPortion != null && pkhashPortion.length() > 16){
                pkhashPortion = pkhashPortion.substring(pkhashPortion.length()-16,pkhashPortion.length());
            }else{
                if(CentralDebugging.PKHASH_PORTION_DEBUGGING) {
                    System.out.println("[SimpleGatewayService] pkhashPortion is incorrect or null (null="+(pkhashPortion == null)+")");                            
                }
            }
            return pkhashPortion;
        }
        long lastResolutionTime = 0;
        Object udpPing_LOCK = new Object();
        /**
         * Serialized by udpPing_LOCK, so the client is created once and re-resolution does not
         * overlap a send. The port defaults to 80 when the URL gives none.
         */
        public void pingUDP()
        {
            if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) {
                DDLog.log(config,"Doing UDP Ping");
            }
            synchronized(udpPing_LOCK) {
                try
                {
                    if(udpClient == null)
                    {
                        URL url = new URL(serverAddress);
                        String host = url.getHost();
                        int port = url.getPort();
                        if(port == -1) port = 80;
                        udpClient = new UDPClient(host,port,this);
                        if(CentralDebugging.UDP_VERBOSE) System.out.println("[PollThread] Created UDP client to "+host+":"+port);
                        // Installing the transport also starts secure messenger verification
                        // through setServerLossyTransport.
                        UdpClientLossyTransport temp = new UdpClientLossyTransport(lossyclient);
                        temp.init(udpClient);
                        setServerLossyTransport(temp);
                        lastResolutionTime = System.currentTimeMillis();
                    }
                    else
                    {
                        // Re-resolves the server host at most every 30 s so a DNS change is picked
                        // up. A change is logged when either lookup fails, the host differs or the
                        // port differs.
                        if(System.currentTimeMillis() - lastResolutionTime > 30000){
                            String oldAddress = null;
                            
                            try {
                                oldAddress = udpClient.getHostFor(null);
                            }catch(Throwable t) {
                                
                            }
                            int oldPort = udpClient.getPortFor(null);
                            
                            if(CentralDebugging.SG_DNS_RESOLUTION_DEBUG){
                                System.out.println("[PollThread] [UDP] Rechecking DNS mapping. Old address is "+oldAddress+".");
                            }
    
                            URL url = new URL(serverAddress);
                            String host = url.getHost();
                            int port = url.getPort();
                            if(port == -1) port = 80;
                            udpClient.setTargetAddress(host,port);
                            if(CentralDebugging.SG_DNS_RESOLUTION_DEBUG){
                                System.out.println("[PollThread] [UDP] Rechecking DNS mapping. Updated UDPClient with "+host+".");
                            }
    
                            String newAddress = null;
                            
                            try {
                                newAddress = udpClient.getHostFor(null);
                            }catch(Throwable t) {
                                
                            }
                            int newPort = udpClient.getPortFor(null);
                            
                            if(oldAddress == null || newAddress == null || oldPort != newPort || !(oldAddress.equals(newAddress))){
                                System.out.println("[PollThread] [UDP] Client has detected a host DNS change ("+oldAddress+" -> "+newAddress+")");                                
                            }
                            
                            lastResolutionTime = System.currentTimeMillis();
                        }                    
                    }
                    
                    byte[] dat = MessageUtils.messageToBytes(getPingMessage(getPKHashPortion(),false));
                    udpClient.send(dat);
                }
                catch(IOException x)
                {
                    System.out.println("[SimpleGatewayService] Unable to ping "+udpClient+" "+x);
                }
                catch(Exception x)
                {
                    System.out.println("[SimpleGatewayService] Unable to ping "+udpClient+" "+x);
                    x.printStackTrace();
                }
            }
        }

        /**
         * Availability code sent in the ping: "3" headless, "1" in use, "2" not in use, "0"
         * monitor not available. Simulation and testing always report "2". The headless check
         * comes first, so a headless machine never reports the other codes.
         */
        private String getInUse()
        {
            if(SIMULATE_MULTIPLE_MACHINES)
            {
                return "2"; // NOT available;
            }
            if(Testing.amTesting()) {
                return "2"; // NOT AVAILABLE
            }
            if(inUseMonitor.checkIfHeadless())
            {
                return "3";
            }
            if(inUseMonitor.isAvailable())
            {
                if(inUseMonitor.isInUse())
                {
                    return "1";
                }
                else
                {
                    return "2";
                }
            }
            else
            {
                return "0";
            }
        }


        /** returns 55430000 message */
        private Message getPingMessage(String pkhashPortion,boolean http10)
        {
        	if(CentralDebugging.PKHASH_PORTION_DEBUGGING) {
                System.out.println("[SimpleGatewayService] Pinging with pkhashPortion='"+pkhashPortion+"'");
            }
            // The field order here is positional and must stay the same for the receiver to read
            // it: ID, in-use code, "4.3", false, send time, build version, hash portion, state
            // flags.
            Message message = new Message(55430000);
            if(SIMULATE_MULTIPLE_MACHINES)
            {
                message.append(multi_name_override);
            }
            else
            {
                // Read the config under its lock
                synchronized(config_LOCK)
                {
                    message.append(masterid.getID());
                }
            }
            message.append(getInUse());
            message.append("4.3");
            message.append(false);
            // This send time is what a 55430008 reply can echo back as pingTime for the RTT
            // estimate.
            message.append(System.currentTimeMillis());
            message.append(Version.getSsuiteFullBuildVersion());
            message.append(pkhashPortion);
            
            // Bit 0x01 marks an HTTP/1.0 ping. The other bits are left clear.
            byte state = 0;
            if(http10) {
                state = (byte)(state | 0x01);
            }
            message.append(state);// state flags byte            
            
            return message;
        }

        private String ripOutHostname(String address){
            // Strip protocol, if present
            int doubleSlash = address.indexOf("://");
            if(doubleSlash != -1){
                address = address.substring(doubleSlash + 3);
            }
            // Strip trailing slash
            if(address.endsWith("/")){
                address = address.substring(0, address.length() - 1);
            }
            // Strip any following slashes
            int nextSlash = address.indexOf('/');
            if(nextSlash != -1){
                address = address.substring(0, nextSlash);
            }
            // Remove the port, if present
            int colon = address.indexOf(':');
            if(colon == -1){
                return address;
            }else{
                return address.substring(0, colon);
            }
        }
        
        
        private void lossyTest() {
            // Starts a lossy test thread on the server transport only when LossyTestThread.DEBUG
            // is set.
            if(LossyTestThread.DEBUG) {
                new LossyTestThread(lossyclient, this.serverLossyTransport,masterid.getID());
            }
        }

        /**
         * Set by testKillHttpSocket() for test use.
         */
        boolean testKillHttpOnce = false;
        public void testKillHttpSocket(){
            testKillHttpOnce = true;
        }
        
        private Object PING_SLEEP_LOCK = new Object();
    }
}
