package com.syrorio.sgateway;

import bcutil.BCUtil;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.mdupload.LossyClient;
import com.syrorio.shelp.mdupload.LossyTransport;
import com.syrorio.shelp.mdupload.SecMsgDecryptionError;
import com.syrorio.shelp.mdupload.SecureMessenger;
import com.syrorio.shelp.mdupload.SecureMessengerDB;
import com.syrorio.shelp.mdupload.ServerNotRespondingException;
import com.syrorio.shelp.mdupload.transports.UdpClientLossyTransport;
import com.syrorio.shelp.util.OneClock;

import utils.ddebug.DDLog;
import utils.message.Message;
import utils.udp.bidirectional.UDPListener;

/**
 * Background service which holds the gateway configuration
 * and establishes secure connections to servers
 */
public class SimpleGatewayService
{

    /**
     * Guards the config reads and writes made from poll and setup threads.
     */
    static Object config_LOCK = new Object();
    static SimpleGatewayConfig config;
    public static int TRACK_MULTI_UI = 0, TRACK_SECMSG = 1;
    public static boolean SIMULATE_MULTIPLE_MACHINES = false; // local testing only
    public static BigProgressInterface multi_ui;
    public static int multi_count = 1000;

    private static LossyClient lossyclient;
    public static long sgTransientId;

    static int tracking_secMsgSetups = 0;
    /**
     * Guards increments of tracking_secMsgSetups, which several setup threads may perform at once.
     */
    static Object tracking_LOCK = new Object();
    static boolean isMonitoring = false;

    /**
     * Polls one server and owns that server's secure messenger, claim state and pending uploads.
     */
    static class PollThread extends Thread implements UDPListener
    {

        SimpleGatewayID masterid;
        
        private String udpOrHttpServerURL;
        
        /**
         * When set, basic info is sent after the next accepted ID claim, then the flag is cleared.
         */
        private boolean mustSendBasicInfo = false;
        private boolean mustUploadMonitoringSettings = false;
        private long lastUploadMonitoringSettings = 0;

        LossyTransport serverLossyTransport;

        SecureMessenger secmsg;

        /**
         * Zeroed when the test flag forces renegotiation.
         */
        long nextSmSetup = 0;

        /**
         * This is best effort. Any failure, including a secmsg that is still null, is printed and
         * swallowed so that shutdown continues.
         */
        private void sendShutdownNotify()
        {
            // Notify the main server we are shutting down
            try
            {
                Message m = createMessage(1589727251, masterid);
                secmsg.secureSend(m);
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }            
        }
        
        /**
         * Stores the recovery key received for this server, if it has changed
         * @param recKey the new recovery key, or null if none
         */
        private void updateRecoveryKey(String recKey)
        {
            // This is a compare-and-set under config_LOCK, so the config is rewritten only on a
            // real change. For example, stored "k1" and given "k1" returns; stored "k1" and given
            // null stores null; stored null and given null returns. The resave happens after the
            // lock is released.
            try
            {
                synchronized (config_LOCK)
                {
                    String recoveryKey = config.getUrlRecoveryKey(udpOrHttpServerURL);
                    if (recoveryKey != null)
                    {
                        if (recKey != null && recKey.equals(recoveryKey))
                        {
                            return; // already got
                        }
                    }
                    else
                    {
                        if (recKey == null)
                        {
                            return; // already not set
                        }
                    }
                    System.out.println("[SecMsg] Storing recovery key for " + udpOrHttpServerURL + " = " + (recKey != null ? "<set>" : "null"));
                    config.setUrlRecoveryKey(udpOrHttpServerURL, recKey);
                }
                resaveConfig();
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }

        /**
         * Runs on its own thread and loads or negotiates the messenger for one server. It writes
         * the enclosing PollThread's secmsg field, then claims the ID and pushes the initial info.
         */
        class SecureMessengerSetup extends Thread
        {

            String mySgMachineID;
            String serverID;
            LossyTransport server;
            SimpleGatewayID masterid;

            public SecureMessengerSetup(String mySgMachineID, String serverID, LossyTransport server, SimpleGatewayID masterid)
            {
                this.mySgMachineID = mySgMachineID;
                this.serverID = serverID;
                this.server = server;
                this.masterid = masterid;

                // In simulation, each setup gets a random suffix from 0 to 999999, for example
                // "srv_48213", so one process registers as many distinct servers.
                if (SIMULATE_MULTIPLE_MACHINES)
                {
                    this.serverID = serverID + "_" + (int) (Math.random() * 1000000);
                }
            }

            public void run()
            {
                // Establish a secure messenger (load an existing one, or negotiate a new one)
                secmsg = SecureMessengerDB.loadSecureMessenger(serverID, lossyclient, server, new SecureMessengerHandler(masterid, PollThread.this));

                if (secmsg == null)
                { // no SecMsg recognised for this server, create it

                    System.out.println("[SecMsg] Creating new SecMsg for " + serverID + " since none found");
                    if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
                    {
                        DDLog.log(udpOrHttpServerURL, "Creating a new Secure Messenger");
                    }

                    // See if this server has been contacted before...
                    String pkhash;
                    // Both the hash and the recovery key are keyed by the server URL, not by
                    // serverID.
                    synchronized (config_LOCK)
                    {
                        pkhash = config.getUrlPublicKeyHash(udpOrHttpServerURL);
                        System.out.println("[SecMsg] Pkhash (" + udpOrHttpServerURL + ") " + pkhash);
                    }

                    // The recovery key is looked up using the same URL as the pkhash
                    String recKey;
                    synchronized (config_LOCK)
                    {
                        recKey = config.getUrlRecoveryKey(udpOrHttpServerURL);
                        System.out.println("[SecMsg] Reckey (" + udpOrHttpServerURL + ") " + (recKey != null ? "<set>" : "null"));
                    }

                    BCUtil bcu = new BCUtil();
                    // There are three modes. With no stored hash, BCUtil is left as constructed
                    // and a fresh negotiation follows. With a hash and a recovery key, recovery
                    // under this gateway's ID is permitted. With a hash but no key, the existing
                    // key pair must be used without recovery.
                    if (pkhash != null)
                    {
                        // Previously contacted this server...
                        if (recKey != null) // if recovery not authorised, will be null
                        {
                            System.out.println("[SecMsg] Recovery allowed");
                            bcu.setClientRsaKeyPairHash(pkhash, masterid.getID(), recKey);
                        }
                        else
                        {
                            System.out.println("[SecMsg] Recovery not allowed");
                            bcu.setClientRsaKeyPairHashNoRecovery(pkhash);
                        }
                    }

                    // Negotiate new keys with the server
                    try
                    {
                        secmsg = SecureMessenger.createSecureMessengerAsClient(bcu, lossyclient, server, serverID, new SecureMessengerHandler(masterid, PollThread.this), mySgMachineID);
                        if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
                        {
                            DDLog.log(udpOrHttpServerURL, "Created Secure Messenger OK");
                        }
                        
                        // The hash is saved when none was stored, or when the one the negotiation
                        // reports differs from the stored one (a recovered key). A null reported
                        // hash never overwrites a stored one.
                        boolean savePkhash = false;
                        
                        if (pkhash == null)
                        {
                            savePkhash = true; // no hash previously set
                            System.out.println("[SecMsg] Saving new pkhash (none stored)");
                        }
                        else
                        {
                            if (bcu.getSavedPublicKeyAuthHash() == null)
                            {
                                savePkhash = false;
                                System.out.println("[SecMsg] No pubkey hash to save");
                            }
                            else if (!pkhash.equals(bcu.getSavedPublicKeyAuthHash()))
                            {
                                savePkhash = true; // previous information outdated
                                System.out.println("[SecMsg] Saving new pkhash (recovered)");
                            }
                        }
                        if (savePkhash)
                        {
                            // This is re-read because a first negotiation may still report no
                            // hash. In that case nothing is stored and the next setup negotiates
                            // from scratch again.
                            pkhash = bcu.getSavedPublicKeyAuthHash();
                            if (pkhash != null)
                            {
                                synchronized (config_LOCK)
                                {
                                    try
                                    {
                                        System.out.println("[SecMsg] Storing pk hash for " + serverID + " (" + pkhash + ")");
                                        config.setUrlPublicKeyHash(udpOrHttpServerURL, pkhash);
                                        if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
                                        {
                                            DDLog.log(udpOrHttpServerURL, "Storing PKHASH for " + udpOrHttpServerURL);
                                        }
                                        // The store and the resave happen together inside
                                        // config_LOCK.
                                        resaveConfig();
                                    }
                                    catch (Exception x)
                                    {
                                        x.printStackTrace();
                                    }
                                }
                            }

                        }
                        System.out.println("[SecMsg] SecMsg successfully negotiated for " + serverID + ", will claim or verify ID on this server (" + secmsg + ")");

                        // Notify multi-server tester
                        synchronized (tracking_LOCK)
                        {
                            tracking_secMsgSetups++;
                        }

                        // With the defaults (0 against 1) this never fires. Progress is shown only
                        // when TRACK_MULTI_UI is set to TRACK_SECMSG and a UI is attached.
                        if (TRACK_MULTI_UI == TRACK_SECMSG && multi_ui != null)
                        {
                            multi_ui.setProgress(tracking_secMsgSetups, multi_count);
                            System.out.println("Simulated " + tracking_secMsgSetups + " SecMsg setups...");
                        }

                    }
                    catch (ServerNotRespondingException x)
                    {
                        // The secmsg field stays null here, so the verification below will report
                        // that a messenger is needed.
                        System.out.println("[SecMsg] Unable to negotiate new SecMsg with server " + serverID + " - server would not respond, may be too old");
                    }
                    catch (Exception x)
                    {
                        System.out.println("[SecMsg] Unable to negotiate new SecMsg with server " + serverID + " - " + x);
                        x.printStackTrace();
                    }
                }
                else
                {
                    // Secure Messenger already negotiated
                    System.out.println("[SecMsg] Existing SecMsg found for " + serverID);
                    if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
                    {
                        DDLog.log(udpOrHttpServerURL, "Existing Secure Messenger found, will verify");
                    } 
                }

                // Ensure we can connect to the server and claim our ID on it
                System.out.println("[SimpleGatewayService] Trying to claim ID " + masterid.id + " on " + serverID + "...");
                // This runs even when negotiation failed. With nothing cached it marks a messenger
                // as needed and returns false. It may also replace the secmsg field with the
                // cached instance.
                verifySecureMessengerNow(serverID, "post sm-setup");
                
                // The info sends below depend only on the field being non-null, not on the result
                // of the claim above.
                if (PollThread.this.secmsg != null)
                {
                    // Secure messenger available, send basic info immediately
                    if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
                    {
                        DDLog.log(udpOrHttpServerURL, "Sending Basic Info now immediately after new successful Secure Messenger setup");
                    }
                    
                    PollThread.this.sendBasicInfo(getNameFromConfigWithLock());
                    PollThread.this.sendNetworkIfChanged();
                    PollThread.this.sendOSInfoIfChanged();
                    PollThread.this.sendAlertClock(getMyAlertRegistry());
                }
                
            }
        }

        /**
         * This is a one-shot load from storage. After the first verification, only messengers
         * already cached in SecureMessengerDB are used.
         */
        boolean triedToLoad = false;

        /**
         * Claims this gateway's ID on the server using the cached messenger and acts on the
         * response. It returns true when no new messenger is needed, and false when one must be
         * created or awaited. It may clear the server's cached messenger, reset the gateway ID or
         * clear all messengers as side effects.
         */
        private boolean verifySecureMessengerNow(String serverID, String source)
        {

            if (CentralDebugging.SECMSG_TRACE_VERIFY_REQUESTS)
            {
                new Exception("SecureMessenger verification requested").printStackTrace();
            }

            boolean mustCreateSecMsg;
            boolean mustClearSecMsg;
            String clearReason;

            try
            {
                // Don't create a new SecureMessenger for the server until any existing one in the process
                // of being created has completed creation and hence been cached
                SecureMessengerDB.waitForAnyExistingSetup(serverID);

                SecureMessenger fetchedSecmsg = SecureMessengerDB.fetchSecureMessenger(serverID);

                // On initialisation, force load...
                if (fetchedSecmsg == null && !triedToLoad)
                {
                    triedToLoad = true;
                    System.out.println("[SimpleGatewayService] Trying to load SecMsg for " + serverID + " (" + source + ")");
                    fetchedSecmsg = SecureMessengerDB.loadSecureMessenger(serverID, lossyclient, serverLossyTransport, new SecureMessengerHandler(masterid, this));
                    if (fetchedSecmsg != null)
                    {
                        System.out.println("[SimpleGatewayService] Loaded SecMsg for " + serverID + " OK");
                    }
                    else
                    {
                        System.out.println("[SimpleGatewayService] Unable to load SecMsg for " + serverID);
                    }

                }

                if (fetchedSecmsg == null)
                { // no fully negotiated SecMsg available, one must be created

                    if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
                    {
                        DDLog.log(udpOrHttpServerURL, "No existing Secure Messenger was found (null) for server " + serverID);
                    }

                    System.out.println("[SimpleGatewayService] Unable to claim ID " + masterid.id + " - no existing fully negotiated SecMsg was found for server " + serverID);

                    clearReason = "tried to send a message, no SecMsg found (but will not clear...)";
                    mustCreateSecMsg = true;
                    mustClearSecMsg = false;

                }
                else
                {
                    // Secure Messenger found
                    secmsg = fetchedSecmsg;

                    System.out.println("[SimpleGatewayService] Claiming ID " + masterid.getID() + " on " + udpOrHttpServerURL + " with " + secmsg);

                    if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
                    {
                        DDLog.log(udpOrHttpServerURL, "Fetched Secure Messenger, will claim ID");
                    }

                    // The claim carries the gateway ID and the transient ID. Monitoring settings
                    // are appended as one nested message, holding the monitoring flag,
                    // allowMonitoring and allowScripting in that order.
                    Message claim = createMessage(1589706771, masterid);

                    // Include our transient ID with the claim
                    claim.append(sgTransientId);

                    // Refresh monitoring settings every two minutes even if unchanged
                    boolean mustRefreshMonitoringSettings = false;
                    long tnow = SafeClock.currentTimeMillis();
                    // The upload time starts at 0, so the first claim always carries the settings.
                    // After that they ride along at least every 120000 ms (2 * 60 * 1000). The
                    // time is stamped before the transaction, but a claim with no response sets
                    // mustUploadMonitoringSettings again, so settings are resent on the next
                    // claim.
                    if (tnow - lastUploadMonitoringSettings > 2 * 60 * 1000)
                    {
                        mustRefreshMonitoringSettings = true;
                    }
                    
                    // Notify the server of the latest monitoring settings
                    if (mustUploadMonitoringSettings || mustRefreshMonitoringSettings)
                    {
                        if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
                        {
                            DDLog.log(udpOrHttpServerURL, "Will upload monitoring settings along with ID claim");
                        }
                        Message msettings = new Message(1589706759);
                        msettings.append(isMonitoring);
                        msettings.append(config.allowMonitoring);
                        msettings.append(config.allowScripting);
                        claim.append(msettings);
                        lastUploadMonitoringSettings = SafeClock.currentTimeMillis();
                    }

                    Message resp = secmsg.transactSecure(claim);

                    if (resp != null)
                    {
                        // Message(s) received back from server, switch back to normal retries on failure
                        LossyTransport transport = secmsg.getUnderlyingTransport();
                        // The non-response counter exists only on UDP transports. Other transports
                        // skip it.
                        if (transport instanceof UdpClientLossyTransport)
                        {
                            ((UdpClientLossyTransport) transport).resetNonResponseCounter();
                        }

                        int type = resp.getType();
                        if (type == 1589706755)
                        {
                            // ID claim accepted
                            mustUploadMonitoringSettings = false;
                            System.out.println("[SimpleGatewayService] Claimed our ID " + masterid.id + " OK");

                            clearReason = "claimed our ID ok (will not clear)";
                            mustCreateSecMsg = false;
                            mustClearSecMsg = false;

                            if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
                            {
                                DDLog.log(udpOrHttpServerURL, "Claimed our ID OK");
                            }

                            // Each extra property is a nested message. A failure in one is logged
                            // and the loop moves on to the next, so the claim still counts as
                            // accepted.
                            if (resp.length() > 0)
                            {
                                System.out.println("[SimpleGatewayService] ID claim has " + resp.length() + " additional properties");
                                for (int i = 0; i < resp.length(); i++)
                                {
                                    try
                                    {
                                        Message sub = resp.getAsMessage(i);
                                        System.out.println("[SimpleGatewayService] Prop " + sub.getType() + " / " + Integer.toHexString(sub.getType()));
                                        if (sub.getType() == 1589706774)
                                        {
                                            String myUrlRecoveryKey = sub.getAsString(0);
                                            updateRecoveryKey(myUrlRecoveryKey);

                                        }
                                        else if (sub.getType() == 1589706775)
                                        {
                                            updateRecoveryKey(null);

                                        }
                                        else if (sub.getType() == 1589706782)
                                        {
                                            
                                            // The server time is only logged. It does not adjust
                                            // any local clock.
                                            long time = sub.getNextLong();
                                            
                                            System.out.println("[SimpleGatewayService] Server " + udpOrHttpServerURL + " centralised time is " + OneClock.translate(time));
                                            
                                        }
                                        else
                                        {
                                            System.out.println("[SimpleGatewayService] Prop " + sub.getType() + " / " + Integer.toHexString(sub.getType()) + " not recognised, message too new?");
                                        }
                                    }
                                    catch (Exception x)
                                    {
                                        System.out.println("Unable to process additional property on ID claim: " + x);
                                    }
                                }
                            }

                            if (mustSendBasicInfo)
                            {
                                if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
                                {
                                    DDLog.log(udpOrHttpServerURL, "Will upload basic info ID claim");
                                }
                                mustSendBasicInfo = false;
                                sendBasicInfo(getNameFromConfigWithLock());
                            }
                        }
                        else if (type == 1589706773)
                        {

                            // The order matters here. The ID is replaced first, then every cached
                            // messenger is dropped for all servers, not just this one, so that
                            // each later negotiation is made under the new ID. Monitoring settings
                            // are flagged so that the new ID's next claim carries them.
                            System.out.println("[SimpleGatewayService] Asked to split and secure a new ID " + masterid.id + " - this ID is apparently in use on another (duplicated) service");
                            masterid.resetToNewID();

                            disallowRenegotiationsDueToIncomingMessagFail();
                            SecureMessengerDB.clearAllSecureMessengers();
                            resetNextSmSetup();

                            mustUploadMonitoringSettings = true;
                            
                            clearReason = "asked to split our ID";
                            mustCreateSecMsg = true;
                            mustClearSecMsg = true;

                        }
                        else if (type == 1589706754)
                        {
                            // Might already be in use on another machine...
                            System.out.println("[SimpleGatewayService] Unable to claim ID " + masterid.id + " - is this ID in use with some other machine?");

                            if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
                            {
                                DDLog.log(udpOrHttpServerURL, "SPOOFING - ID is in use on another machine (collision?)");
                            }

                            // The messenger is kept and true is returned, so no renegotiation
                            // follows from a collision report.
                            clearReason = "told we were spoofing, ID collision? (will not clear)";
                            mustCreateSecMsg = false;
                            mustClearSecMsg = false;

                        }
                        else if (type == 274596505)
                        {
                            // Server asked for renegotiation
                            clearReason = "server asked us to renegotiate";
                            mustCreateSecMsg = true;
                            mustClearSecMsg = true;

                        }
                        else
                        {
                            System.out.println("[SimpleGatewayService] Unrecognised response to ID claim " + type);
                            clearReason = "received an unrecognised response to an ID claim (" + type + ") (will not clear)";
                            mustCreateSecMsg = false;
                            mustClearSecMsg = false;

                        }
                    }
                    else
                    {
                        // Failed...
                        System.out.println("[SimpleGatewayService] Unable to claim ID " + masterid.id + " - the server did not respond?");

                        // Count the missing response
                        LossyTransport transport = secmsg.getUnderlyingTransport();
                        if (transport instanceof UdpClientLossyTransport)
                        {
                            ((UdpClientLossyTransport) transport).incrementNonResponseCounter();
                        }

                        if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
                        {
                            DDLog.log(udpOrHttpServerURL, "Server did not respond to my Claim ID request");
                        }

                        clearReason = "server did not respond to our ID claim (will not clear)";
                        mustCreateSecMsg = false;
                        mustClearSecMsg = false;

                        // The basic info is queued for the next accepted claim, and the monitoring
                        // settings are forced onto the next claim.
                        sendBasicInfoOnNextValidate(false, getNameFromConfigWithLock()); // don't send now
                        mustUploadMonitoringSettings = true;
                    }
                }


            }
            catch (SecMsgDecryptionError t)
            {
                System.out.println("[SimpleGatewayService] Unable to claim ID " + masterid.id + " - an unexpected issue occurred with secure comms (DECR), will request renegotiation");
                clearReason = "decryption error in ID claim";
                mustCreateSecMsg = true;
                mustClearSecMsg = true;
            }
            catch (NegativeArraySizeException t)
            {
                System.out.println("[SimpleGatewayService] Unable to claim ID " + masterid.id + " - an unexpected issue occurred with secure comms (NASE)");
                clearReason = "error in comms (NASE)";
                mustCreateSecMsg = false;
                mustClearSecMsg = false;
            }
            catch (OutOfMemoryError t)
            {
                System.out.println("[SimpleGatewayService] Unable to claim ID " + masterid.id + " - an unexpected issue occurred with secure comms (OOM)");
                clearReason = "error in comms (OOM)";
                mustCreateSecMsg = false;
                mustClearSecMsg = false;
            }
            catch (Throwable t)
            {
                System.out.println("[SimpleGatewayService] Unable to claim ID " + masterid.id + " - an unexpected issue occurred with secure comms " + t);
                t.printStackTrace();
                clearReason = "error in comms (" + t + ")";
                mustCreateSecMsg = false;
                mustClearSecMsg = false;
            }

            // TESTING
            if (CentralDebugging.SG_TEST_RENEGOTIATE_SECMSG_EVERY_TIME)
            {
                System.out.println("***TESTING: CLEARING SECMSG TO TEST RENEGOTIATION");
                clearReason = "testing, clearing secmsg to test renegotiation";
                mustCreateSecMsg = true;
                mustClearSecMsg = true;
                nextSmSetup = 0;
            }

            // Only three outcomes occur: no action, create only, or clear then create. A messenger
            // is cleared only when a new one is also required.
            if (mustCreateSecMsg)
            {
                if (mustClearSecMsg)
                {
                    System.out.println("[SimpleGatewayService] SecMsg verification failed, clearing SecMsg for " + serverID);
                    SecureMessengerDB.clearSecureMessenger(serverID, clearReason);
                }
                else
                {
                    System.out.println("[SimpleGatewayService] SecMsg verification failed for " + serverID + ", must create or wait for existing secmsg setup");
                }
            }

            return !mustCreateSecMsg;
        }

    }
}
