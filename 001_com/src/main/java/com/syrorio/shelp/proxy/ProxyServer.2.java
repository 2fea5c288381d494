package com.syrorio.shelp.proxy;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLinkConversation;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.utils.ClockChangeListener;
import com.syrorio.nodelink.utils.ForwardCheck;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.nodelink.utils.SslToTcp;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.entropy.EntropyGatherer;
import com.syrorio.utils.entropy.TimedEntropyWrap;
import com.syrorio.utils.random.GenericRandom;
import com.syrorio.utils.random.ISAAC;
import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.progtools.Counter;
import utils.switches.Switches;
import utils.udp.bidirectional.PooledUDPServer;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UnrecognisedPacketHandler;

public class ProxyServer implements MachineChangeListener,NodeLinkFactoryHandler,PC,AccessManager,UDPListener,UnrecognisedPacketHandler,LossyMessageHandler,SecureMessengerListener,SecureMessengerTransportProvider,AlertAllocationListener,NotificationRegistry.NotificationImplementor,ClockChangeListener
{
		private AlertRegistry alertRegistry = new AlertRegistry(); 
		
		/**
		 * Guards techTransListeners.
		 */
		private Object tech_LOCK = new Object();
		private HashMap<OutputStream,TechTransactionListener> techTransListeners = new HashMap<>();

		private ReloadThread reloadThread = new ReloadThread();
		
		MonitoringAPI monitoring = new MonitoringAPI();

		Counter counter = new Counter();
		
		EntropyGatherer ent = new TimedEntropyWrap();
		GenericRandom rnd_sun = new ISAAC();
		
		/**
		 * Guards sh_live_list and sg_live_list.
		 */
		Object live_LOCK = new Object();
		LinkedList<ShConcurrencyPiper> sh_live_list = new LinkedList<ShConcurrencyPiper>();
		LinkedList<SgConcurrencyPiper> sg_live_list = new LinkedList<SgConcurrencyPiper>();
		
		abstract interface ConcurrencyPiper
		{
				abstract void killConnections();

				abstract boolean claimOneSession();
				abstract void releaseOneSession();

				abstract boolean setClaimedSessionCount(int claimedSessions);
				abstract boolean associateFwdID(String fwdID,ForwardCheck checkForwardPassword);
				abstract boolean linkFwdID(String fwdID,ForwardCheck checkForwardPassword);
				abstract boolean linkUdpFwdID(String udpFwdID,int forwardedPort);
		}
		
		private void processSessionAttributes(ConcurrencyPiper piper)
		{
				// Counts add up in the shared counter; nothing here clears it between dumps.
				counter.add("TotalEvents", 1.0);
				
					if(piper instanceof ShConcurrencyPiper)
					{
							ShConcurrencyPiper pipe = (ShConcurrencyPiper)piper;

							counter.add("TechUser:" + pipe.techUser.login, 1.0);
							
							// Each attribute is wrapped on its own so one that cannot be read does
							// not stop the rest from being counted.
							try
							{ counter.add("RemoteIdent:" + pipe.outSock.getHumanReadableTransportSpecificRemoteIdentifier(), 1.0); } catch(Exception ofc) {}
							
							try
							{ counter.add("TechGroup:" + pipe.loggedInContext.getName(), 1.0); } catch(Exception ofc) {} 
							
							try
							{ counter.add("IsRemoteSupport", 1.0); } catch(Exception ofc) {}
							
							try
							{ counter.add("ExtraSessions:" + pipe.extraSessions, 1.0); } catch(Exception ofc) {}
							
							try
							{ counter.add("Transport:" + pipe.outSock.getTransportInfo(), 1.0); } catch(Exception ofc) {}
							
							try
							{ counter.add("LinkedFwds:" + pipe.linkedFwds.size(), 1.0); } catch(Exception ofc) {}
							
							try
							{ counter.add("LinkedUdpFwds:" + pipe.linkedUdpFwds.size(), 1.0); } catch(Exception ofc) {}
							
							try
							{ counter.add("HasUdpFwds:" + (pipe.linkedUdpFwds.size() > 0), 1.0); } catch(Exception ofc) {}

							// Rounds down to a 100 ms bucket so similar RTTs share one counter
							// key, e.g. 347 becomes 300.
							long rtt = pipe.outSock.getSmoothedRTT();
							rtt -= (rtt % 100);
							
							try
							{ counter.add("RTT:" + rtt, 1.0); } catch(Exception ofc) {}
					}
					else if(piper instanceof SgConcurrencyPiper)
					{
							SgConcurrencyPiper pipe = (SgConcurrencyPiper)piper;
						
							counter.add("TechUser:" + pipe.techUser.login, 1.0);
							
							try
							{ counter.add("RemoteIdent:" + pipe.outSock.getHumanReadableTransportSpecificRemoteIdentifier(), 1.0); } catch(Exception ofc) {}
							
							try
							{ counter.add("TechGroup:" + pipe.loggedInContext.getName(), 1.0); } catch(Exception ofc) {}
							
							try
							{ counter.add("IsRemoteAccess", 1.0); } catch(Exception ofc) {}

							try
							{ counter.add("ExtraSessions:" + pipe.extraSessions, 1.0); } catch(Exception ofc) {}
							
							try
							{ counter.add("AccessMachine:" + pipe.session.getMachine().getMachineName().toString(), 1.0); } catch(Exception ofc) {}
							
							try
							{ counter.add("Transport:" + pipe.outSock.getTransportInfo(), 1.0); } catch(Exception ofc) {}
							
							try
							{ counter.add("LinkedFwds:" + pipe.linkedFwds.size(), 1.0); } catch(Exception ofc) {}
							
							try
							{ counter.add("LinkedUdpFwds:" + pipe.linkedUdpFwds.size(), 1.0); } catch(Exception ofc) {}
							
							try
							{ counter.add("HasUdpFwds:" + (pipe.linkedUdpFwds.size() > 0), 1.0); } catch(Exception ofc) {}

							long rtt = pipe.outSock.getSmoothedRTT();
							rtt -= (rtt % 100);
							
							try
							{ counter.add("RTT:" + rtt, 1.0); } catch(Exception ofc) {}
					}
		}
		
		private void gatherAndDumpSessionAttributes()
		{
				// Holding live_LOCK keeps both lists from changing while they are iterated.
				synchronized(live_LOCK)
				{
						Iterator<ShConcurrencyPiper> it = sh_live_list.iterator();
						while(it.hasNext())
						{
								ConcurrencyPiper cpipe = it.next();
								processSessionAttributes(cpipe);
						}

						Iterator<SgConcurrencyPiper> it2 = sg_live_list.iterator();
						while(it2.hasNext())
						{
								ConcurrencyPiper cpipe = it2.next();
								processSessionAttributes(cpipe);
						}
			
						counter.sortByValue(false);
						
						System.out.println("Session Analysis around Clock Change:");
						System.out.println(counter.toString());
				}
		}
		
		public void systemClockChangeDetected(long ms)
		{
				// The shift is signed; jumps of more than 15 seconds in either direction trigger a
				// dump.
				if(Math.abs(ms)>15*1000)
				{
						gatherAndDumpSessionAttributes();
				}
		}
		
		class EntropyThread extends Thread
		{
				public EntropyThread()
				{
						super("EntropyThread");
				}
				
				public void run()
				{
						Debugger.info("Gathering entropy (this may take a minute - all connections will be blocked until enough entropy has been gathered for secure connections)...");
					
						// seed our random source
						seed = ent.getBytes(256);
						rnd_sun.init(seed);
						
						Debugger.info("Gathered entropy...");
				}
		}

		
		
		/**
		 * Asks the monitoring API to upload thumbnails for the given machine
		 * @param from identifier for debugging, allows us to quicly determine who triggered the request
		 * @param machineID
		 */
		public void requestThumbInfoIfMonitoring(String from,String machineID)
		{
				if(Switches.SH_1501_debugging)
				{
						System.out.println("[SH-1501] (" + from + ") Requesting info from " + machineID);
				}
				
				if(CentralDebugging.MUPLOAD_ALL)
				{
						System.out.println("[Monitoring] (" + from + ") Requesting info from " + machineID);
				}
				
				
						monitoring.uploadThumbnails(machineID);
		}
		
		class ThumbnailThread extends Thread
		{
				Object LOCK = new Object();
				
				public ThumbnailThread()
				{
						super("ThumbnailThread");
				}
				
				public void run()
				{
						HashMap<String,Boolean> required = new HashMap<>(100); // K,V = machineCode,<dont care>
						
						while(true)
						{
								TechTransactionListener[] array;
								
								// Only the snapshot is taken under tech_LOCK, so the expensive
								// subscription calls and the sleeps below run without blocking
								// changes to the listener map.
								synchronized(tech_LOCK)
								{
										array = new TechTransactionListener[techTransListeners.values().size()];
										techTransListeners.values().toArray(array);
								}
								
								required.clear();
								
								ArrayList<String> all = new ArrayList<>();
								
								for(int i=0;i<array.length;i++)
								{
										try
										{
												TechTransactionListener tech = array[i];
												
												String tmp[] = tech.getAllSubscribedExpensive();
												
												for(int k=0;k<tmp.length;k++)
												{
														if(Switches.SH_1501_thumbnailThreadUnique)
														{
																required.put(tmp[k], Boolean.TRUE);
														}
														else
														{
																all.add(tmp[k]);
														}
												}
										}
										catch(Exception x){x.printStackTrace();}
								}
								
								Iterator<String> keys = required.keySet().iterator();
								
								// With the unique switch each machine is requested once per pass
								// however many techs subscribe to it; otherwise once per
								// subscription.
								int count = Switches.SH_1501_thumbnailThreadUnique ? required.size() : all.size();
								// Spreads one pass over about 45 seconds: 90 machines gives 500 ms
								// each. From 4501 machines on the result drops below 10 and is
								// raised to 10 ms, so a pass then lasts longer, e.g. 10000
								// machines take 100 seconds.
								long sleepEach = (45000/Math.max(count,1)); // full cycle every 45 seconds
								sleepEach = Math.max(sleepEach,10);
								
								if(Switches.SH_1501_thumbnailThreadUnique)
								{
										System.out.println("[ProxyServer] Expensive subscription to " + required.keySet().size() + " machines");
										
										while(keys.hasNext())
										{
												String key = keys.next();
											
												{
														requestThumbInfoIfMonitoring("TThread",key);
														try{Thread.sleep(sleepEach);}catch(Exception ofc){}
												}
										}
								}
								else
								{
										for(int i=0;i<all.size();i++)
										{
												{
														requestThumbInfoIfMonitoring("TThread",all.get(i));
														try{Thread.sleep(sleepEach);}catch(Exception ofc){}
												}
										}
								}
								
								// With no subscriptions the loop still pauses 50 ms between
								// passes.
								try{Thread.sleep(50);}catch(Exception ofc){}
						}
				}
		}
				
		class ReloadThread extends Thread
		{
				public ReloadThread()
				{
						super("ReloadThread");
				}
			
				public void run()
				{
						// check the config file at regular intervals and reload it when it changes
						File file = new File(ServerConfig.DEFAULT_FILENAME);
						// The first timestamp is taken as the baseline, so a file already changed
						// before this thread starts does not trigger a reload.
						long lastModified = file.lastModified();
						
						long lastClearedUdpRules = SafeClock.currentTimeMillis();
						
						while(true)
						{
								try
								{
										if(lastModified != file.lastModified())
										{
												lastModified = file.lastModified(); 
												reloadConfigFromFile();
										}
								}
								catch(Throwable t)
								{
										t.printStackTrace();
								}
								
								try{Thread.sleep(10*1000L);}catch(Exception ofc){}
								
								try
								{
										// regularly clear the UDP forward rules and the server buffers we have left open for NAT unpunching:
										if(SafeClock.currentTimeMillis() - lastClearedUdpRules > 5*60*1000L)
										{
												clearUdpForwardRules();
												
												if(Switches.SH_1468_fullDuplexPacketWaitTimeout)
												{
														clearPortServerBuffers();
												}
												
												lastClearedUdpRules = SafeClock.currentTimeMillis();
										}
								}
								catch(Throwable t)
								{
										t.printStackTrace();
								}
						}
				}
		}
		
		private void checkReloadNow()
		{
				try
				{
						// Interrupting wakes ReloadThread from its 10 second sleep, whose catch
						// swallows the interrupt, so the file check runs at once instead of up to
						// 10 seconds later.
						reloadThread.interrupt();
				}
				catch(Throwable t)
				{
						t.printStackTrace();
				}
		}
		
		public void makeServerDeadInWater()
		{
				// reload_LOCK is held for good, so once this runs reloadConfigFromFile can never
				// run again; the servers map is not emptied and this method never returns.
				synchronized(reload_LOCK)
				{
						HashMap<String,IpPortServers> oldServers = servers;
						
						Object[] obsolete = oldServers.values().toArray();
						for(int i=0;i<obsolete.length;i++)
						{
								// stop that server:
								IpPortServers ps = (IpPortServers)obsolete[i];
								
								String ip = ps.getIP();
								int port = ps.getPort(); 
								
								if(ip == null)
								{
										System.out.println("[Server Reload] Shutting down on ALL:" + port);
								}
								else
								{
										System.out.println("[Server Reload] Shutting down on " + ip + ":" + port);
								}
								
								ps.shutdown();
						}
						
						// Looping puts the thread back to sleep if it is interrupted.
						while(true)
						{
								try
								{
										Thread.sleep(2000000000000L);
								}
								catch(Exception e){}
						}
				}
		}
		
		Object reload_LOCK = new Object();
		
		/**
		 * Reloads the config file, stops servers if required and also checks the server has
		 * bound to all the correct ports
		 */
		public void reloadConfigFromFile()
		{
				System.out.println("[Server Reload] Reloading config file...");
			
				try
				{
						synchronized(reload_LOCK)
						{
								// Loaded into a new object and only then published with
								// ServerConfig.set, so a load that throws leaves the previous
								// config active and skips the rest of this reload.
								ServerConfig config = new ServerConfig();
								config.loadConfig(new File(ServerConfig.DEFAULT_FILENAME));
						
								ServerConfig.set(config);
								
								// Runs after set, on the config just published.
								ServerConfig.get().migrateSettings(alertRegistry);
								
								try
								{
										SslToTcp.setKeystorePasswords(config.keystoreStorePassword,config.keystoreKeyPassword);
								}
								catch(Throwable t)
								{
										Debugger.error("[Server Config] Unable to set SSL Keystore: " + t.getMessage(),t);
								}
								
								SslToTcp.setSslEnforcement(false,false);
								
								try
								{
										MasterLog.resetMasterLog();
								}
								catch(Throwable t)
								{
										Debugger.error("[Server Reload] Unable to update Master Log: " + t.getMessage(),t);
								}
						
								int[] portList = ServerConfig.get().portList;
				
								String[] comboList = ServerConfig.get().ipPortPairsList;
								
								// now compare the ports/combos with the ports/combos we're actually bound to
								HashMap<String,IpPortServers> oldServers = servers;
								// The new map starts empty and receives only servers kept from the
								// old one; those still missing are bound further down, after
								// anything left in oldServers has been shut down, so a port given
								// up by an obsolete server can be bound again within the same
								// reload.
								servers = new HashMap<>();
						
								// for each port that is meant to be started:
								
								if(comboList == null)
								{
										for(int i=0;i<portList.length;i++)
										{
												int port = portList[i];
										
												String key = "ALL:" + port;
										
												// Taking the entry out of oldServers leaves only
												// obsolete servers behind for the shutdown loop
												// below.
												IpPortServers existing = oldServers.remove(key); // remove from oldServers, so each server is only referenced once from oldServers
										
												if(existing != null)
												{
														System.out.println("[Server Reload] Already bound to ALL:" + port + " OK");
														// move to new list
														servers.put(key,existing);
												}
										}
								}
								else
								{
										for(int k=0;k<comboList.length;k++)
										{			
												// Config combo strings are used directly as keys,
												// while startServer stores under ip + ":" + port, so
												// a combo is only recognised as already bound on the
												// next reload if it is written exactly in that form.
												String key = comboList[k];
										
												IpPortServers existing = oldServers.remove(key); // remove from oldServers, so each server is only referenced once from oldServers
										
												if(existing != null)
												{
														System.out.println("[Server Reload] Already bound to " + comboList[k] + " OK");
														// move to new list
														servers.put(key,existing);
												}
										}
								}
								
								// any that remain in oldServers must no longer be used, we need to destroy them:
								
								Object[] obsolete = oldServers.values().toArray();
								for(int i=0;i<obsolete.length;i++)
								{
										// stop that server:
										IpPortServers ps = (IpPortServers)obsolete[i];
										
										String ip = ps.getIP();
										int port = ps.getPort(); 
										
										if(ip == null)
										{
												System.out.println("[Server Reload] Shutting down on ALL:" + port);
										}
										else
										{
												System.out.println("[Server Reload] Shutting down on " + ip + ":" + port);
										}
										
										ps.shutdown();
								}
								
								// finally for each port that is meant to be started:
								// any that aren't in oldServers must be started:
								int BindAttempts = 15;
								
								if(comboList == null)
								{
										for(int i=0;i<portList.length;i++)
										{
												int port = portList[i];
										
												String key = "ALL:" + port;
												
												IpPortServers existing = servers.get(key);
												
												if(existing == null)
												{
														for(int k=0;k<BindAttempts+1;k++)
														{												
																try
																{
																		System.out.println("[Server Reload] Binding to ALL:" + port + "...");
																		startServer(null,port);
																		break;
																}
																catch(BindException x)
																{
																		System.out.println("[Server Reload] Failed to bind to ALL:" + port + ", will retry in 2 seconds..."); 
																
																		if(k==BindAttempts)
																		{
																				System.out.println("[Server Reload] Unable to bind to ALL:" + port);
																		}
																		else
																		{
																				try{Thread.sleep(2*1000L);}catch(Exception ofc){}
																		}
																}
														}
												}
										}
								}
								else
								{
										for(int k=0;k<comboList.length;k++)
										{
												String key = comboList[k];
												
												IpPortServers existing = servers.get(key);
												
												if(existing == null)
												{
														for(int m=0;m<BindAttempts+1;m++)
														{												
																try
																{
																		System.out.println("[Server Reload] Binding to " + comboList[k] + "...");
																	
																		startServer(ServerConfig.getHostFromIpAndPort(comboList[k]),ServerConfig.getPortFromIpAndPort(comboList[k]));
																
																		break;
																}
																catch(BindException x)
																{
																		System.out.println("[Server Reload] Failed to bind to " + comboList[k] + ", will retry in 2 seconds..."); 
																
																		if(m==BindAttempts)
																		{
																				System.out.println("[Server Reload] Unable to bind to " + comboList[k]);
																		}
																		else
																		{
																				try{Thread.sleep(2*1000L);}catch(Exception ofc){}
																		}
																}
														}
												}
										}
								}
						}
				}
				catch(Throwable t)
				{
						t.printStackTrace();
				}
		}
		
		private HashMap<String,IpPortServers> servers = new HashMap<>();
		
		public void testTerminateAllTcp()
		{
				Object[] servs = servers.values().toArray();
				for(int i=0;i<servs.length;i++)
				{
						IpPortServers ips = (IpPortServers)servs[i];
						ips.tcp.testKillAllTcp();
				}
		}
		
		/**
		 * Starts a TCP server and UDP server on the given port(s). The IP address can be null (accept on all IP addresses), otherwise it is registered as a non-wildcard connection
		 */
		void startServer(String ip,int port) throws BindException,Exception
		{
				if(ip == null)
				{
						PortServer ps = new PortServer(ProxyServerStartup.me,port,this,this);
						PooledUDPServer udp = null;
						
						// UDP is started only when ATTEMPT_UDP_TO_SERVER is false.
						if(!CentralDebugging.ATTEMPT_UDP_TO_SERVER)
						{
								// now start UDP
								try
								{
										udp = new PooledUDPServer(port,this);
										udp.setUnrecognisedPacketHandler(this);
										udp.startWithShPoolSettings();

										System.out.println("[ProxyServer] Bound to UDP port ALL:" + port + " OK");
								}
								catch(Exception x)
								{
										x.printStackTrace();
										
										Debugger.error("[ProxyServer] Failed to bind to UDP port " + port + " on all available IPs");
								}
						}
						
						System.out.println("[ProxyServer] Bound to TCP port ALL:" + port + " OK");
						
						// if we've made it this far then add to the list:
						IpPortServers ips = new IpPortServers(ps,udp);
						servers.put("ALL:" + port,ips);
				}
				else
				{
						PortServer ps = new PortServer(ProxyServerStartup.me,ip,port,this,this);
						PooledUDPServer udp = null;
						 
						if(!CentralDebugging.ATTEMPT_UDP_TO_SERVER)
						{
								try
								{
										udp = new PooledUDPServer(port,InetAddress.getByName(ip),this);
										udp.setUnrecognisedPacketHandler(this);
										udp.startWithShPoolSettings();

										System.out.println("[ProxyServer] Bound to UDP port " + ip + ":" + port + " OK");
								}
								catch(Exception x)
								{
										x.printStackTrace();
										
										Debugger.error("[ProxyServer] Failed to bind to UDP port " + port + " on specific IP address " + ip);
								}
						}
						
						System.out.println("[ProxyServer] Bound to TCP port " + ip + ":" + port + " OK"); 
						
						IpPortServers ips = new IpPortServers(ps,udp);
						servers.put(ip + ":" + port,ips);
				}
		}
		
		/**
		 * Starts as an empty array rather than null; setForwardingNodes replaces the reference.
		 */
		Node[] forwardingNodes = new Node[]{};
		byte[] seed;
		
		/**
		 * Sets the forwarding nodes
		 * @param nodes Nodes to forward requests to
		 */
		public void setForwardingNodes(Node[] nodes)
		{
				this.forwardingNodes = nodes;
		}		
		
		/**
		 * Starts a thread for the given node that listens for node transactions (including transactions relating to UDP forwarding)
		 * @param me
		 */
		public void listenForNodeTransactions(Node me)
		{
				System.out.println("[ProxyServer] Starting node transact listener for " + me);
				new NodeTransactListener(me).start();
		}
		
		class NodeTransactListener extends Thread
		{
				Node node;
				
				public NodeTransactListener(Node node)
				{
						this.node = node;
				}
			
				public void run()
				{
						// Packets for this conversation id are read forever; the node is told to
						// keep it open permanently so they are kept rather than dropped.
						NodeLinkConversation conv = new NodeLinkConversation(55430010);
						// make sure all messages on this id are heard, otherwise they are dumped and ignored:
						node.keepConversationOpenForever(conv);
						node.setConversationOpen(conv,Long.MAX_VALUE); // open on a permanent basis, listen for knocks on the door only
				
						while(true)
						{
								byte[] packet = node.nextPacketFromSpecific(conv);
							
								try
								{
										Message msg = MessageUtils.bytesToMessage(packet);
										
										// Request carrying a sender name and an associated node
										// name; the reply reuses the same type and holds the new
										// rule id.
										if(msg.getType() == 55430011)
										{
												String from = msg.getNextString(); 
												String assocNode = msg.getNextString();
												
												try
												{
														// new UDP rule
														if(CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES)
														{
																System.out.println("[UDP Forwarding] asked for new UDP forward rule");
														}
														
														ServerConfig.get();
														
														// The rule is created with a five minute lifetime.
														int fid = createUdpForwardRule(5*60*1000L,assocNode);
														
														Message ret = new Message(55430011);
														ret.append(fid);
												
														if(CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES)
														{
																System.out.println("[UDP Forwarding] sending back new rule " + fid);
														}
														
														// The reply goes back to the node named in the
														// request, not to this listener's own node.
														node.sendToSpecific(MessageUtils.messageToBytes(ret),new Node(from),conv,0,true);
														
												}
												catch(Throwable t)
												{
														t.printStackTrace();
														
														System.out.println("Failed to create UDP rule: " + t);
												}
										}
										else if(msg.getType() == 55430012)
										{
												try
												{
														int fwdID = msg.getNextInt();
													
														if(CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES)
														{
																System.out.println("[Forwarding] asked to cancel fwd " + fwdID + " on " + node);
														}
														
														node.cancelForwarding(fwdID);
												}
												catch(Throwable t)
												{
														t.printStackTrace();
														
														System.out.println("Failed to cancel FWD rule: " + t);
												}												
										}
										
								}
								catch(Exception e){}
								
								// Short pause after every packet before reading the next.
								try{Thread.sleep(20);}catch(Exception ee){}
						}
				}
		}
}
