package com.syrorio.shelp.proxy;

import bcutil.BCUtil;
import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.utils.ClockChangeListener;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.sgateway.SimpleGatewayID;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.mdupload.LossyClient;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.LossyTestThread;
import com.syrorio.shelp.mdupload.LossyTransport;
import com.syrorio.shelp.mdupload.LossyUtils;
import com.syrorio.shelp.mdupload.SecMsgDecryptionError;
import com.syrorio.shelp.mdupload.SecureMessenger;
import com.syrorio.shelp.mdupload.SecureMessengerDB;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.mdupload.transports.MachineRegistryLossyTransport;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.util.OneClock;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;

import utils.ddebug.DDLog;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UnrecognisedPacketHandler;

public class ProxyServer
	implements MachineChangeListener,
				NodeLinkFactoryHandler,
				PC,
				AccessManager,
				UDPListener,
				UnrecognisedPacketHandler,
				LossyMessageHandler,
				SecureMessengerListener,
				SecureMessengerTransportProvider,
				AlertAllocationListener,
				NotificationRegistry.NotificationImplementor,
				ClockChangeListener
{
	
	
	/** Identifies this server instance; sent to clients when a
	 * 	security renegotiation is allowed.
	 * */
	public static long SERVER_INSTANCE_ID;
	
	private MachineRegistry machineRegistry = 
					new MachineRegistry();
	private MachineDB machineDB = new MachineDB();
	
	LossyClient lossyclient;

	AsymmetricCipherKeyPair rsakeys;
	
	MonitoringAPI monitoring = new MonitoringAPI();
	
	//------------------------------------------------------------------
	// Lossy Encryption
	//------------------------------------------------------------------
	
	// Renegotiation rate limiting
	static int MAX_RENEGOTIATIONS_PER_SEC = 10;
	long renegotiations = 0L;
	long lastTime = 0L;
	Object renegotiation_LOCK = new Object();
	
	/**
	 * Dispatches asynchronous lossy messages by type. An unparseable message is printed and
	 * dropped. A message from a non-current protocol is dropped without a reply.
	 */
	public void handleAsyncMessage
						(	byte[] data, 
							LossyTransport respond,
							Long respondConversation			)
	{
		if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
		{
			DDLog.log(respondConversation, "Handle Async Message " + data.length + " bytes");
		}
		
		Message m = MessageUtils.bytesToMessage(data);
		
		if ((CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) && (m == null))
		{
			DDLog.log(respondConversation, "Async Message was NULL!");
		}
		
		if (m == null)
		{
			System.out.println("[Lossy] Invalid message received " + data.length + " " + respond);
			return;
		}
				
		int type = m.getType();
		
		if ( ! LossyUtils.isCurrentProtocol(type))
		{
			// Non-current protocol or spam, ignored
			return;
		}

		if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
		{
			DDLog.log(respondConversation, "Async Message type " + type);
		}
				
		if (type == 274596353) 
		{
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
			{
				DDLog.log(respondConversation, "Renegotiation request");
			}

			boolean allow = true;
			// The window resets when more than 1000 ms have passed since it opened, and the count
			// restarts at 1. With the limit of 10, the first ten requests in one window are
			// allowed and the eleventh is denied. Because lastTime starts at 0, the first request
			// always opens a new window.
			synchronized (renegotiation_LOCK)
			{
				renegotiations ++;
				if ((System.currentTimeMillis() - lastTime) > 1000)
				{
					lastTime = System.currentTimeMillis();
					renegotiations = 1;
					allow = true;
				}
				else if (renegotiations > MAX_RENEGOTIATIONS_PER_SEC)
				{
					allow = false;
					if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
					{
						DDLog.log(respondConversation, "Denying renegotiation request (too frequent)");
					}
				}
				else
				{
					allow = true;
				}				
			}
			
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
			{
				DDLog.log(respondConversation, "Allowing renegotiation request");
			}
			
			String smClientID = (String)m.pop();			

			// Debugging - establish machine name or ID alias so logs are in human terms
			if (CentralDebugging.DDEBUG_ON)
			{
				DDLog.alias(smClientID, respondConversation);
			}
						
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
			{
				DDLog.log(respondConversation, "SG Client is " + smClientID);
			}
			
			if (CentralDebugging.LOSSY_SECURITY)
			{
				System.out.println("[SecureMsg] Client " + smClientID + " asking to renegotiate security (" + respondConversation + ")");
			}
			
			// Are we busy creating another renegotiation in another async reneg thread
			boolean concurrencyOK = SecureMessenger.canSetupNow();
			
			// Both the per-second rate check and SecureMessenger.canSetupNow() must pass.
			// Otherwise the client gets the deny reply and has to ask again later.
			if (allow && concurrencyOK)
			{				
				m = new Message(274596354);	// OK, reneg for you
				m.append(SERVER_INSTANCE_ID);
				
				if (CentralDebugging.RENEGOTIATION_TRACING)
				{
					System.out.println("[Server SecMsg Reneg] Allowing new SecMsg renegotiation (our inst id " + SERVER_INSTANCE_ID + ")");
				}
				
				
				// DEBUG_TIMING is a static on BCUtil, so it is set on every grant, before the
				// instance is built.
				if (CentralDebugging.RENEGOTIATION_TRACING)
				{
					BCUtil.DEBUG_TIMING = true;
				}
				else
				{
					BCUtil.DEBUG_TIMING = false;
				}

				BCUtil bcu = new BCUtil();
				bcu.setServerRsaKeyPair(rsakeys, getGlobalRecoveryKey());
				
				// Setup runs asynchronously. The reply below is sent before the key exchange has
				// finished, and later exchange messages arrive as the follow-up renegotiation
				// type.
				SecureMessenger.createSecureMessengerAsServerAsync(bcu, lossyclient, respond, smClientID, this, respondConversation);
			
				if (CentralDebugging.LOSSY_SECURITY)
				{
					System.out.println("[SecureMsg] Responding with ready to renegotiate");
				}
			
				if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
				{
					DDLog.log(respondConversation, "Responding to let client know we have created an async SecureMessenger to handle renegotiation");
				}
			}
			else
			{
				m = new Message(274596445);
				
				if (CentralDebugging.RENEGOTIATION_TRACING)
				{
					System.out.println("[Server SecMsg Reneg] Denying new SecMsg renegotiation (allowed=" + allow + ") (conc=" + concurrencyOK + ")");
				}
								
				if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
				{
					DDLog.log(respondConversation, "Responding to let client know that it must wait to renegotiate security");
				}
			}
			
			
			// Sent guaranteed for both the grant and the deny, so the client always learns the
			// outcome.
			lossyclient.sendGuaranteed(respond, MessageUtils.messageToBytes(m), respondConversation);		
		}
		else if (type == 274596355)
		{
			if (CentralDebugging.LOSSY_SECURITY)
				System.out.println("[SecureMsg] Additional security renegotiation message");
		
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
			{
				DDLog.log(respondConversation, "Passing renegotiation message to SM");
			}

			// The trailing true matches the call for incoming secure messages below.
			SecureMessenger.handleIncomingSecurityNegotiation(data, respond, respondConversation, true);
		}
		else if ((type == 274596444) || (type == 274596432))
		{
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
			{
				DDLog.log(respondConversation, "Passing Secure Message to SecureMessenger for lookup");
			}
			try
			{
				SecureMessenger.handleIncomingSecureMessage(data, respond, respondConversation, true);
			}
			catch (SecMsgDecryptionError x)
			{
				if (CentralDebugging.DDEBUG_PROXYSERVER_SECMSG)
				{
					DDLog.log(respondConversation, "SecMsg not found for " + respondConversation + " asking to renegotiate");
				}
				if (CentralDebugging.PX_DEBUG_RENEGOTIATE)
				{
					System.out.println("[SecMsg] SecMsg not found for " + respondConversation + " asking to renegotiate");
				}
				Message doh = new Message(274596505);
				lossyclient.sendLossy(respond, MessageUtils.messageToBytes(doh), respondConversation);				
			}
			catch (Exception x)
			{
				x.printStackTrace();
			}
		}
		else if (type == 3003000)
		{
			System.out.println("[LossyMessageTest] Message " + m + ", appending and echoing");
			// echo
			m.setType(m.getType() + 1);
			m.append("(server response)");

			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
			{
				DDLog.log(respondConversation, "Echoing Lossy Message");
			}

			// send lossy
			lossyclient.sendLossy(respond, MessageUtils.messageToBytes(m), respondConversation);
		}
		else if (type == 3006000)
		{
			System.out.println("[LossyMessageTest] G-Message " + m + ", appending and echoing");
			// echo
			m.setType(m.getType() + 1);
			m.append("(server response)");
			
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
			{
				DDLog.log(respondConversation, "Echoing Guaranteed Message");
			}

			// send guaranteed
			lossyclient.sendGuaranteed(respond, MessageUtils.messageToBytes(m), respondConversation);
		}
		else if (type == 3004000)
		{
			// Handle the special case of getting a request to perform a lossy test
			String machineID = (String)m.pop();
			
			// Debugging - establish machine name or ID alias so logs are in human terms
			if (CentralDebugging.DDEBUG_ON)
			{
				DDLog.alias(machineID, respondConversation);
			}

			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
			{
				DDLog.log(respondConversation, "Asked to run a Lossy Test against SH machine " + machineID + " running now");
			}
			 
			System.out.println("[LossyMessageTest] Asked to run a lossy test against machine " + machineID);
			
			// A new transport object is built on every call. Machine lookup goes through the
			// registry under this ID.
			LossyTransport transport = getLossyTransportFor(machineID);
			lossyTest(transport);
		}
	}
	
	/** Access to the message transport */
	public LossyClient getLossyClient()
	{
		return lossyclient;
	}
	
	/** Access to machine names */
	public String getMachineHumanName(String machineID)
	{
		MachineName name = machineRegistry.getMachineName(machineID);
		if (name == null)
		{
			// An unknown machine ID yields an empty string rather than null.
			return "";
		}
		return "" + name;		
	}
	
	/**
	 * Retrieve the LossyTransport record for the machine with this
	 * registered machineID
	 */
	public LossyTransport getLossyTransportFor(String machineID)
	{
		return new MachineRegistryLossyTransport(machineRegistry, machineID);
	}

	
	private void lossyTest(LossyTransport sgLossyTransport)
	{
		// The constructed thread object is not kept here.
		new LossyTestThread(lossyclient, sgLossyTransport);
	}
	
	
	public SecureMessengerListener getListener()
	{
		return this;
	}

	// **** This is the call that starts off the secure messaging interaction once the key
	// **** exchange has completed
	
	// **** The secmsg param is the Secure Messenger we are responding on

	public void incomingSecureMessage(SecureMessenger incomingSecmsg, String messengerID, Message message, Long respondConv)
	{
		SecureMessenger secresp = SecureMessengerDB.fetchSecureMessenger(messengerID);	// Responding messengerID
		// A mismatch is only logged. All replies below go through secresp, the messenger
		// registered under messengerID.
		if (secresp != incomingSecmsg)
		{
			System.out.println("***WARNING responding secmsg is not same as incoming for " + messengerID);
		}
		
		int type = message.getType();

		// Both bounds are exclusive. These messages are dropped before the machine ID and auth
		// fields are read.
		if ((type > 1589723136) && (type < 1589727231))
		{
			if (CentralDebugging.MUPLOAD_ALL)
				System.out.println("[Access DB] Stray incoming FSync message (" + type + "/" + Integer.toHexString(type) + "), ignored");
			return;
		}
		
		// Debugging - establish machine name or ID alias so logs are in human terms
		if (CentralDebugging.DDEBUG_ON)
		{
			DDLog.alias(messengerID, respondConv);
		}

		if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
		{
			DDLog.log(respondConv, "Incoming Secure Message for " + messengerID + ", message type is " + type);
		}
		
		if (CentralDebugging.MUPLOAD_ALL)
		{
			System.out.println("Incoming Secure Message for " + messengerID + ", message type is " + type);	
		}
		
		// First get the machineID and authority keys
		String machineID = null;
		// The layout is a long machine ID followed by two long auth keys. A non-long first field
		// ends handling, but the auth reads are not guarded.
		try
		{
			machineID = SimpleGatewayID.getID(message.getNextLong());
		} 
		catch (ClassCastException x)
		{
			x.printStackTrace();
			System.out.println("Bad secure message: " + message);
			return;
		}
		
		Long auth1 = new Long(message.getNextLong());
		Long auth2 = new Long(message.getNextLong());
		
		// Debugging - establish machine name or ID alias so logs are in human terms
		if (CentralDebugging.DDEBUG_ON)
		{
			MachineInfo info = machineDB.getInfoFor(machineID);
			if (info.hasBasicInfo())
			{
				DDLog.aliasMaster(info.getMachineName(), info.getMachineID());	// master lookup
				DDLog.alias(info.getMachineName(), messengerID);
				DDLog.alias(info.getMachineName(), respondConv);
			}
		}
		
		if (CentralDebugging.MUPLOAD_ALL)
		{
			
			System.out.println("[Access DB] Incoming SecMsg " + message.toPretty(PC.REFS));		
		}

		
		switch (type)
		{
			case 1589706753 :	// ignored
						break;
						
			case 1589706771 :	// Incoming ID claim
						{


							MachineInfo info = machineDB.getInfoFor(machineID);
							
							if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
							{
								DDLog.log(machineID, "Incoming ID claim for " + messengerID);
							}
							
							// Verify our information about this machine
							// (claiming the ID or confirming it if previously claimed)
														
							boolean unclaimed = info.verifyUnclaimed();
																				
							boolean claimedOK = false;
							
							if (unclaimed)
							{
								claimedOK = info.claimID(auth1, auth2);
							}
							else
							{
								claimedOK = info.verifyID(auth1, auth2);
							}
							
							if (claimedOK)
							{
								// Only a fresh claim changes stored data, so only that case is
								// persisted.
								if (unclaimed)
								{
									machineDB.notifyInfoChanged(info);
									if (CentralDebugging.MUPLOAD_ALL)
										System.out.println("[Access DB] ID claimed " + machineID);
									
									if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
									{
										DDLog.log(machineID, "ID Claimed from new");
									}
								}
								else
								{
									if (CentralDebugging.MUPLOAD_ALL)
										System.out.println("[Access DB] ID verified " + machineID);
									
									if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)	
									{
										DDLog.log(machineID, "ID Verified (has been claimed by this machine previously)");
									}									
								}
								// Check if there is an embedded transient registration ID reported
								// by the service. If so, process it
								
								boolean forceNewID = false;	// for test
								
								if (message.hasNext())
								{
									int msgType = message.getNextType();
									if (msgType == 2)
									{
										long transientId = message.getNextLong();
										
										// Check for nodes with duplicate machine IDs
										long prevId = info.transientRegId;
										info.transientRegId = transientId;
										long T = SafeClock.currentTimeMillis();
										boolean clear = false;
										if (T - info.transientRegStarted > 10 * 60000)
										{
											clear = true;
										}
										else
										if ((prevId != transientId) || forceNewID)
										{
											info.transientRegChanges ++;
											if ((info.transientRegChanges > 20) || forceNewID)
											{
												// Server side recovery for the case where a proxy
												// service has more than one node connecting as it
												
												System.out.println("[Access DB] Duplicate service detected, requesting split");
												
												Message m = new Message(1589706773);
												secresp.secureSendNoBlock(m, respondConv);
												
												// The messenger is cleared after the split request,
												// so further traffic on this messengerID needs a new
												// key exchange.
												SecureMessengerDB.clearSecureMessenger(messengerID, "asked service to split ID, avoiding sending uninterpretable messages");
												
												// restart the change counting window
												clear = true;
											}
											else
											{
												System.out.println("[Access DB] Transient ID change (" + transientId + " != " + prevId + ") for " + info.getMachineName());
											
												Machine machine = machineRegistry.getMachineByID(info.getMachineID());
												if (machine != null)
												{
													System.out.println("[MachineRegistry] Machine " + machine.getMachineID() + " has restarted. Notifying tech clients.");
													// A single change of transient ID is treated as a
													// restart of a registered machine, and tech clients
													// are told it is online.
													MachineChange.machineOnline(machineID, machine);
												}
											}
										}
										// A restart sets the window start, the counter and the
										// stored ID together.
										if (clear)
										{
											info.transientRegStarted = T;
											info.transientRegChanges = 0;
											info.transientRegId = transientId;
										}
									}
								}
																
								// The reply collects optional sub-messages for central time and
								// recovery key. Failures while building either are caught, so the
								// acknowledgement is still sent.
								Message m = new Message(1589706755);
								
								// Periodically send the central time to the remote node
								try
								{
									long tnow = SafeClock.currentTimeMillis();
									
									
									// Central time is sent to each machine at most once every 60
									// seconds, tracked per MachineInfo.
									if (tnow > info.transientOneClockSent + 60000)	// once every 60 seconds, send the time
									{
										info.transientOneClockSent = tnow;
										
										Message sub = new Message(1589706782);
										sub.append(OneClock.getCentralTimeNow());
										m.append(sub);
									}
								}
								catch (Throwable t)
								{
									t.printStackTrace();
								}
								
								
								// Periodically send the recovery key to the remote node
								try
								{
								
									long tnow = SafeClock.currentTimeMillis();
									boolean timeToSendKey = false;
									
									// On the first send, the last-sent time is backdated by a
									// random 0 to 5 minutes, so the first key goes out within 5
									// minutes. For example, a random value of 0.4 backdates it 2
									// minutes, and the key is due 3 minutes later. This spreads
									// key sends across machines instead of all at once.
									if (info.transientRecoveryKeySent == 0)
									{
										info.transientRecoveryKeySent = SafeClock.currentTimeMillis() - (long)(Math.random() * 5 * 60000);
									}
									
									if (tnow > info.transientRecoveryKeySent + (5 * 60000))	// once every 5 minutes, send recovery key
									{
										timeToSendKey = true;
										info.transientRecoveryKeySent = tnow;
									}
									
									// A fresh claim always gets the key at once, regardless of the
									// timer.
									if (unclaimed || timeToSendKey)
									{
										if (CentralDebugging.PX_VERBOSE_RECOVERY_KEY)
										{
											System.out.println("Sending recovery key to " + info.getMachineName());
										}
										
										BCUtil bcu = new BCUtil();
										bcu.setServerRsaKeyPair(rsakeys, getGlobalRecoveryKey());
										String clientRecoveryKey = bcu.buildClientRecoveryKeyFrom(machineID);
																				
										Message sub;
										
										// Without a client recovery key, a different sub-message
										// type is sent with no payload.
										if (clientRecoveryKey != null)
										{
											sub = new Message(1589706774);
											sub.append(clientRecoveryKey);
										}
										else
										{
											sub = new Message(1589706775);
										}
										
										m.append(sub);
									}									
								}
								catch (Throwable e)
								{
								}
								
								// Reply with ok
								secresp.secureSendNoBlock(m, respondConv);
								
								// Record any changes in monitoring settings
								if (message.hasNext())
								{
									Message sub = message.getNextMessage();
									int subType = sub.getType();
									if (subType == 1589706759)
									{
										boolean save = false;
										boolean isMonitoring = sub.getNextBoolean();

										if (isMonitoring != info.isMonitoring())
										{
											info.setIsMonitoring(isMonitoring);
											save = true;
										}
																				
										// A length over 1 means the two permission flags follow
										// the monitoring flag. Older senders send only the
										// monitoring flag.
										if (sub.length() > 1)
										{
											boolean allowMonitoring = sub.getNextBoolean();
											boolean allowScripting = sub.getNextBoolean();
											
											if ((info.allowMonitoring() != allowMonitoring) || (info.allowScripting() != allowScripting))
											{
												info.setAllowMonitoring(allowMonitoring);
												info.setAllowScripting(allowScripting);
												save = true;
											}											
										}

										// Changes are persisted only when a value actually
										// differs.
										if (save)
										{
											machineDB.notifyInfoChanged(info);											
										}
									}
								}
								
								
								// Check if information about the client has been stored
								if ( ! info.hasBasicInfo())
								{
									info.willRequestBasics();
									if (CentralDebugging.MUPLOAD_ALL)
										System.out.println("[Access DB] (Post-Claim) Requesting basic info from " + machineID);
									
									if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
									{
										DDLog.log(machineID, "Requesting basic info from SG machine " + machineID + " immediately after ID claim/verify");
									}									
									
									// Get basic information, then system information
									monitoring.requestBasicInfo(secresp);
								}
								else
								{
									if (CentralDebugging.MUPLOAD_ALL)
										System.out.println("[Access DB] Have basic info for " + machineID + " (" + info.getMachineName() + ")");																		
								}
								
								
							}
							else
							{
								// Claim rejected
								Message m = new Message(1589706754);
								secresp.secureSendNoBlock(m, respondConv);
							}	
						}
						break;
						
			default :
			
						{
							MachineInfo info = machineDB.getInfoFor(machineID);
							
							// Request basic info before the ID is verified
							if ( ! info.hasBasicInfo() && info.shouldRequestBasics())
							{
								info.willRequestBasics();
								if (CentralDebugging.MUPLOAD_ALL)
									System.out.println("[Access DB] (Any) Requesting basic info from " + machineID);
								
								if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
								{
									DDLog.log(machineID, "Requesting basic info from SG machine " + machineID + " immediately before secure message processing");
								}									
								
								// Get basic information, then system information
								monitoring.requestBasicInfo(secresp);
							}
							
							// Verify that the sender owns this machine ID
							boolean verify = info.verifyID(auth1, auth2);
													
							if ( ! verify)
							{
								// A machine that was never claimed gets its ID claimed now
								if (info.verifyUnclaimed())
								{
									info.claimID(auth1, auth2);
									machineDB.notifyInfoChanged(info);
									
									if (CentralDebugging.MUPLOAD_ALL)
										System.out.println("[Access DB] ID claimed out of sequence " + machineID);
									
									if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
									{
										DDLog.log(machineID, "WEIRD this machine doesn't have a claimed ID! we will treat this as a claim though");
									}																		
								}
								else
								{									
									// protect from the spoofer
									
									// Instruct the client to send a claim message
									Message m = new Message(1589706754);
									secresp.secureSendNoBlock(m, respondConv);
									
									if (CentralDebugging.MUPLOAD_ALL)
										System.out.println("Unverified message from " + info.getMachineName());
									
									if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
									{
										DDLog.log(machineID, "DANGER SPOOFING - this machine does NOT OWN THIS ID");
									}
									
									return;
								}
							}
							
							// Only reached once the sender owns machineID, either verified or just
							// claimed.
							processMachineUploadMessage(machineID, info, message);
						}
		}
	}
	
	
}
