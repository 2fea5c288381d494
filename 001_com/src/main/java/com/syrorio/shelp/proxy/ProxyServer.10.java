package com.syrorio.shelp.proxy;
import com.syrorio.CentralDebugging;
import com.syrorio.VersionUtil;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.NodelinkOutOfBandListener;
import com.syrorio.nodelink.utils.ByteArrayUtils;
import com.syrorio.nodelink.utils.ClockChangeListener;
import com.syrorio.nodelink.utils.NoSyncMap;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.mdupload.LossyClient;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.mdupload.transports.UdpResponderLossyTransport;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.Machine;
import java.util.LinkedList;

import utils.ddebug.DDLog;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.progtools.collections.FixedSizeMap;
import utils.progtools.resume.ThreadCreateCallback;
import utils.switches.Switches;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UDPResponder;
import utils.udp.bidirectional.UnrecognisedPacketHandler;

/**
 * This is a multiconnection proxy server handler
 */
public class ProxyServer implements MachineChangeListener, NodeLinkFactoryHandler, PC, AccessManager, UDPListener, UnrecognisedPacketHandler, LossyMessageHandler, SecureMessengerListener,
        SecureMessengerTransportProvider, AlertAllocationListener, NotificationRegistry.NotificationImplementor, ClockChangeListener {
    
    private CustomerRegistry customerRegistry = new CustomerRegistry(); // A registry to create / get customer objects. Does nothing else.
    private MachineRegistry machineRegistry = new MachineRegistry(); // A registry that keeps track of remote machines that are polling
    private NodelinkRegistry sgnlregistry = new NodelinkRegistry(machineRegistry);// A registry that keeps track of all SG NodeLinks and the machine it is connected to
    private long startTime; // The time this server started
    LossyClient lossyclient; //Lossy Client
    
    NoSyncMap fwdRules = new NoSyncMap(FRULE_LIMIT);
    class ForwardRule {
    	int  fid;
    	long liveFor;
    	private long lastUsed = SafeClock.currentTimeMillis();
    	
    	UDPResponder pos;
    	Object pos_UID;
    	UDPResponder  neg;
    	Object neg_UID;
    	
    	private boolean hasExpired() {
    		if (SafeClock.currentTimeMillis() - lastUsed > FORWARD_RULES_EXPIRE_AFTER) return true;
    		return false;
    	}
    	
    	private void used() {
    		lastUsed = SafeClock.currentTimeMillis();
    	}
    }

    /**
     * A node link status listener that explicitly tells the other side whether the link is down or OK,
     * and stops both links when the first one dies.
     */
    class ChainedFailureNotifier implements NodeLinkStatusListener {
        NodeLink from;
        NodeLink to;
        boolean died = false;

        public ChainedFailureNotifier(NodeLink from, NodeLink to) {
            this.from = from;
            this.to = to;
            from.addLinkStatusListener(this);
        }

        public void linkDead(NodeLink link, String reason) {
            if (died) return;
            died = true;

            //If from dies, so does to by simply closing the node
            System.out.println("[ChainedFailure] Stopping "+from);
            System.out.println("[ChainedFailure] Stopping "+to);
            
            try {
                from.stop();
            } catch (Throwable t) {
            }
            try {
                to.stop();
            } catch (Throwable t) {
            }
        }

        public void linkDown(NodeLink link, Throwable reason) {
            //Down just means we send an OOB link down message
            if ((reason+"").indexOf("no Endpoint address") == -1) reason.printStackTrace();
            if (CentralDebugging.OOB_LINK_VERBOSE) {
                System.out.println("Sending OOB Link DOWN!");
            }
            FailureNotificationSender notify = new FailureNotificationSender(to, true);
            notify.start();
        }

        public void linkOK(NodeLink link) {
            if (CentralDebugging.OOB_LINK_VERBOSE) {
                System.out.println("Sending OOB Link OK!");
            }
            FailureNotificationSender notify = new FailureNotificationSender(to, false);
            notify.start();

        }
    }

    class FailureNotificationSender extends Thread {
        NodeLink to;
        boolean down;

        public FailureNotificationSender(NodeLink to, boolean down) {
            super("FailureNotificationSender");
            this.to = to;
            this.down = down;
        }

        public void run() {
            //Send it a few times to make sure it gets through, they must handle duplicates
            for (int i = 0; i < 3; i++) {
                try {
                    if (down) to.sendOutOfBandData_Unecrypted("LinkDown",new byte[0]);
                    else to.sendOutOfBandData_Unecrypted("LinkOK",new byte[0]);
                } catch (Throwable t) {
                }
                try {
                    Thread.sleep(1000);
                } catch (Throwable t) {

                }
            }
        }

    }

	public String getConnectionIdOrDoResumableWait(ThreadCreateCallback threadCreator, String machineID, long timeoutms) {
		return machineRegistry.getConnectionIdOrdoResumableWait(threadCreator, machineID, timeoutms);
	}

	public void doNotifiableWait(String machineID, long timeoutms) {
		machineRegistry.doNotifiableWait(machineID, timeoutms);		
	}

	public String getConnectionRequiredID(String machineID) {
		return machineRegistry.getMachineRequestIdOrNull(machineID);
	}

	public void appendAllLossyMessages(String machineID, Message appendTo) {
		machineRegistry.appendAllLossyMessages(machineID, appendTo);		
	}

	public void handleRemoteLogs(String machineID, String logMsg) {
	}
	
	public String justPolledWithID(String machineID, long timeoutMS, String status, String SGVersion, String environdata, String hashportion, boolean usingHTTP10, String whoami) throws MachineBlockedException {
		return justPolledWithID(machineID, timeoutMS, status, SGVersion, environdata, hashportion, usingHTTP10, null, null, whoami);
	}
	
    public String justPolledWithID(String machineID, long timeoutMS, String status, String SGVersion, String environdata, String hashportion, boolean usingHTTP10, Object udp_uid, UDPResponder udp_responder, String whoami) throws MachineBlockedException {
        if (CentralDebugging.DDEBUG_ON) DDLog.alias(machineID, udp_uid);
        if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(udp_uid, "SG Machine polled from "+whoami);
        if (CentralDebugging.VERY_LARGE_SCALE_SG) {
            if (timeoutMS > 1*60*60*1000) timeoutMS = 1*60*60*1000;
        } else {
	        ServerConfig config = ServerConfig.get();
	        if (timeoutMS > config.defaultMachineTimeoutMS) timeoutMS = config.defaultMachineTimeoutMS; 
        }
        // Tell the node of every link to this machine that the machine can be contacted
		LinkedList<NodeLink> lst = sgnlregistry.getNodelinksForMachine(machineID);
		if (lst != null) {
			for (int i = 0; i < lst.size(); i++) {
				NodeLink nl = lst.get(i);
				nl.getMyNode().machineIsContactable();
			}
		}
		
        return machineRegistry.machinePolled(machineID, timeoutMS, status, SGVersion, environdata, hashportion, usingHTTP10, udp_uid, udp_responder, whoami);
    }
	
    public long getMachineCount() {
        return machineRegistry.getMachineMapSize(); // Don't do anything else, Use Machine Registry
    }

    public Machine[] getMachineDetails() {
        // Create an array of machine names
        return machineRegistry.getMachineNamesAdvanced(); // Don't do anything else, Use Machine Registry
    }

    public Customer[] getCustomerDetails(TechUser user) {
        // Create an array of customer objects
        return customerRegistry.getCustomerListAdvanced(user); // Don't do anything else, Use Customer Registry
    }

	public void handleMessage(byte[] message, Object uid, UDPResponder response, String whoami) {
        if (CentralDebugging.DDEBUG_ON) DDLog.alias("UDP Handling", uid);
        if (CentralDebugging.DDEBUG_PROXYSERVER_MESSAGING) DDLog.log(uid, "UDP handle message "+message.length+" bytes");
        if (CentralDebugging.UDP_VERBOSE) System.out.println("Incoming UDP message");
        
        try {
	        Message m = MessageUtils.bytesToMessage(message);
	        
	        handleMessage(m,  uid, response, whoami);
        } catch (Throwable t) {
        	//To preserve stability, an error in the UDP handler will NOT be allowed to crash the system
        	//Only log the error and prevent the UDP message from being handled
        	System.out.println("[ProxyServer] WARNING an error in the UDP message handler occurred. Ignoring the error to preserve stability.");
        	t.printStackTrace();
        }

    }
	public void handleMessage(Message m, Object uid, UDPResponder response, String whoami) {
		long T = System.currentTimeMillis(); //Report time used in the the UDP handler
		
        try {
	        if (CentralDebugging.UDP_VERBOSE) System.out.println("Incoming UDP "+m);	        
	        int mtype = m.getType();
	        
	        if (mtype == 55430003) {
	            //UDP test message, echoed back to the sender
	            if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(uid, "SG UDP Test message - will respond");
	            Message reply = new Message(55430003);
	            try {
	            	if (m.length() > 0) reply.append(m.getAsInt(0));
	            } catch (Exception ignore) {}
	            try {
	                if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(uid, "Sending SG UDP Test message response");
	                response.send(MessageUtils.messageToBytes(reply), uid);
	            } catch (Exception e) {
	            }
	            
	            T = System.currentTimeMillis()-T;
	            if (T > 10) System.out.println("[ProxyServer] UDP message processing took "+T+"ms");
	            return;
	        } else if (mtype == 2001000) {
		            //UDP Handshake
		            
		            if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(uid, "UDP WHOAMI");
		            
		            if (CentralDebugging.DISALLOW_UDP_SESSIONS) {
		            	//Do nothing
		            	return;
		            }
		            
		            ServerConfig config = ServerConfig.get();
		            Message reply = new Message(2001000);
		            reply.append(response.getHostFor(uid));
		            reply.append(response.getPortFor(uid));
		            if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(uid, "Responding to UDP WHOAMI");
		            
		            try {
		                response.send(MessageUtils.messageToBytes(reply), uid);
		            } catch (Exception e) {
		            }
		            
		            T = System.currentTimeMillis()-T;
		            if (T > 10) System.out.println("[ProxyServer] UDP message processing took "+T+"ms");
		            return;
	        		
		    } else if (mtype == 3001000) {
		    	   if (CentralDebugging.DDEBUG_PROXYSERVER_MESSAGING) DDLog.log(uid,"UDP Lossy Message");
		    	   Message lmessage = (Message) m.pop();
		    	   if (isCondenserNode()) {
		    	       System.out.println("[BigPipe] UDP forwarding is UNIMPLEMENTED");
		           } else {
		    		   lossyclient.lossyMessageReceived(new UdpResponderLossyTransport(response,uid),lmessage);
		           }
		    }
	        
	        if (isCondenserNode()) {
	            System.out.println("[BigPipe] UDP forwarding is UNIMPLEMENTED");
	            return;
	        }
	        
	        
	        if (mtype == 55430000) { 
	            //UDP Poll message
	            String mid = (String) m.get(0);
	            String status = m.get(1)+"";
	            String sgversion = (String) m.get(2);
	            long seqid = 0;
	            String environdata = null;
	            String hashportion = null;
	            byte udpFeatures = 0x00;
	            if (m.length() > 4) seqid = m.getAsLong(4);
	            if (m.length() > 5) environdata = (String) m.get(5);
	            if (m.length() > 6) hashportion = (String) m.get(6);
	            if (m.length() > 7) udpFeatures = m.getAsByte(7);
	            
	            boolean isHTTP10 = (udpFeatures & 0x01) == 0x01;
	            
	            if (CentralDebugging.DDEBUG_ON) DDLog.alias(mid, uid);
	            if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(uid, "UDP Polling message");
	            if (CentralDebugging.UDP_VERBOSE) System.out.println("UDP polling "+mid+" "+status+" "+sgversion);
	            try {
	                if (CentralDebugging.VERY_LARGE_SCALE_SG) justPolledWithID(mid, 1*60*60*1000, status, sgversion, environdata, hashportion, isHTTP10, uid, response, whoami);
	                else justPolledWithID(mid, ServerConfig.get().defaultMachineTimeoutMS, status, sgversion, environdata, hashportion, isHTTP10, uid, response, whoami);
	            } catch (AccessManager.MachineBlockedException e) {
	            }
	            
	            Message reply = new Message(55430008);
	            reply.append(System.currentTimeMillis());
	            reply.append(VersionUtil.getShortVersion());
	            reply.append(seqid);
	            
	            try {
	                response.send(MessageUtils.messageToBytes(reply), uid);
	            } catch (Exception x) {
	                x.printStackTrace();
	            }
	            if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(uid, "Done processing UDP message");
	            
	            T = System.currentTimeMillis()-T;
	            if (T > 10) System.out.println("[ProxyServer] UDP message processing took "+T+"ms");
	            return;
	        } else {
	            // Nothing to do here anymore..
	            
	            T = System.currentTimeMillis()-T;
	            if (T > 10) System.out.println("[ProxyServer] UDP message processing took "+T+"ms");
	            return;
	        }
        } catch (Throwable t) {
        	//To preserve stability, an error in the UDP handler will NOT be allowed to crash the system
        	//Only log the error and prevent the UDP message from being handled
        	System.out.println("[ProxyServer] WARNING an error in the UDP message handler occurred. Ignoring the error to preserve stability.");
        	t.printStackTrace();
        	return;
        }

    }

	public void unrecognisedUdpPacket(byte[] data, int dataLength,
			Object uid, UDPResponder response) {
		long T = System.currentTimeMillis(); //Report time used in the the UDP handler
		int fwd = ByteArrayUtils.readInt(data,0);
	    if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES_ALLPACKETS) System.out.println("[UDP Forwarding] incoming non-standard packet "+fwd);

		if (fwd == 55430004) {
		    if (CentralDebugging.NL_UDP_TRANSPORT_VERBOSE_EVERY_PACKET_RECEIVED) System.out.println("[ProxyServer UDP] @"+uid+" <<"+dataLength);
		    ServerConfig config = ServerConfig.get();
		    int fid = ByteArrayUtils.readShort(data,4);
				
	        if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES_ALLPACKETS) System.out.println("[UDP Forwarding] fid is "+fid);
		    
	         int FID = Math.abs(fid);
	         ForwardRule rule = (ForwardRule) fwdRules.get(FID);

	         if (Switches.SH_1468_updateUdpFwdRuleFromIncomingPacket) {
	             if (rule != null) {
	                 rule.pos_UID = uid;
	             }
	             
	         }
	         
		    int target = -fid; //Reply to the target not the sender
		    if (rule == null) {
		        
		        if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES_ALLPACKETS) System.out.println("[UDP Forwarding] rule "+fid+" not found");
		        
		        return;
		    }
		        
		    
	        if (rule.hasExpired()) {
	            //rule is expired delete
	            System.out.println("[ProxyServer] In use but expired udp fwd "+rule.fid);
	            fwdRules.delete(FID); //free again
	            if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES_ALLPACKETS) System.out.println("[UDP Forwarding] rule "+fid+" has expired, removing");
	            return;
	        }
	        
	        //Rule used refresh
	        rule.used();
	        try {
	            if (rule.pos == null && (fid > 0)) {
	                if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES_ALLPACKETS) System.out.println("[UDP Forwarding] pos side "+uid+" registered for rule "+fid);
	            	rule.pos = response;
	            	rule.pos_UID = uid;
	            } else if (rule.neg == null && (fid < 0)) {
	                if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES_ALLPACKETS) System.out.println("[UDP Forwarding] neg side "+uid+" registered for rule "+fid);
	            	rule.neg = response;
	            	rule.neg_UID = uid;
	            }
                
	            
		        if (target > 0) {
		            if (rule.pos == null) return;
		            
		            if (CentralDebugging.NL_UDP_TRANSPORT_VERBOSE_EVERY_PACKET_SENT) System.out.println("[ProxyServer UDP] ^"+rule.pos.getSocketInfo()+" @"+rule.pos_UID+" >>"+(dataLength-6));
		            
		            rule.pos.sendUnwrapped(data, 6, dataLength-6, rule.pos_UID);
		        } else {
		            if (rule.neg == null) return;
		            
		            if (CentralDebugging.NL_UDP_TRANSPORT_VERBOSE_EVERY_PACKET_SENT) System.out.println("[ProxyServer UDP] ^"+rule.neg.getSocketInfo()+" @"+rule.neg_UID+" >>"+(dataLength-6));
		            
		            rule.neg.sendUnwrapped(data, 6, dataLength-6, rule.neg_UID);
		        }
	        } catch (Exception x) {
	            if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES) System.out.println("[UDP Forwarding] Rule "+fid+" shut down ("+x+")");
	            
	            if (x instanceof IllegalArgumentException) {
	                System.out.println("ERROR tried to send "+data.length+" 6 "+dataLength);
	                x.printStackTrace();
	            }
	        }
			
			T = System.currentTimeMillis()-T;
            if (T > 10) System.out.println("[ProxyServer] UDP FWD message processing took "+T+"ms");
			return;
		}
	
        if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(uid, "Unrecognised UDP packet "+data.length+" bytes (NOT a FWD packet!)");
		
        T = System.currentTimeMillis()-T;
        if (T > 10) System.out.println("[ProxyServer] UDP FWD message processing took "+T+"ms");
	}

	static class AccessHandler {

        private FixedSizeMap<String,String> requestMap = new FixedSizeMap<String, String>(10,100);
        private FixedSizeMap<String,String> connectMap = new FixedSizeMap<String, String>(10,100);
        private FixedSizeMap<String,Object> deniedMap  = new FixedSizeMap<String, Object>(10,100);
        private FixedSizeMap<String,Object> cancelledMap  = new FixedSizeMap<String, Object>(10,100);

		public static final AccessHandler INSTANCE = new AccessHandler();

		// Each query consumes the stored entry
		public boolean isAccessDeniedForMachine(String id) {
			synchronized (deniedMap) {
				if (deniedMap.remove(id) != null) return true;
			}
			return false;
		}

		public boolean hasRequestBeenCancelled(String requestID) {
			synchronized (cancelledMap) {
				if (cancelledMap.remove(requestID) != null) return true;
			}
			return false;
		}
		public void cancelRequest(String requestID) {
			synchronized (cancelledMap) {
				cancelledMap.put(requestID, new Object());
			}
		}
		
		public void denyAccessForMachine(String id) {
			synchronized (deniedMap) {
				deniedMap.put(id, new Object());
			}
		}

		public String didATechnicianRequestAccess(String id) {
			synchronized (requestMap) {
				return requestMap.remove(id);
			}
		}
		public String didATechnicianRequestConnection(String id) {
			synchronized (connectMap) {
				return connectMap.remove(id);
			}
		}
		
		public void requestAccessForMachine(String id, String displayName) {
			synchronized (requestMap) {
				requestMap.put(id, displayName);
			}
		}
		
		public void requestConnectionsForMachine(String id, String displayName) {
			synchronized (connectMap) {
				connectMap.put(id, displayName);
			}			
		}
	}
	
	public boolean isWithin5MinutesOfStartup() {
		if (System.currentTimeMillis() - startTime < 5 * 60 * 1000) return true;
		return false;
	}

	class SGSessionOOBDataProcessor implements NodelinkOutOfBandListener {

		public void outOfBandData(String type, byte[] oobData) {
			int mtype = Integer.parseInt(type);
			Message message = MessageUtils.bytesToMessage(oobData);
			
			switch (mtype) {
				default:
			}
		}
	}

	
	class CustomerOOBDataProcessor implements NodelinkOutOfBandListener {


		public void outOfBandData(String type, byte[] data) {
			int mtype = Integer.parseInt(type);
			
			switch (mtype) {
			default:
			}
		}
	}
	
	static int MAX_RENEGOTIATIONS_PER_SEC = 10;
	long renegotiations = 0L;
	long lastTime = 0L;
	Object renegotiation_LOCK = new Object();
	
}
