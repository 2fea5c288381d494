package com.syrorio.sgateway;

import bcutil.BCUtil;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.sgateway.mdupload.SimpleGatewayMonitoring;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.mdupload.LossyTransport;
import com.syrorio.shelp.mdupload.SecureMessenger;
import com.syrorio.shelp.mdupload.SecureMessengerDB;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.fs.LocalFS;
import com.syrorio.shelp.mdupload.fs.RemoteFSHandler;
import com.syrorio.shelp.proxy.AlertRegistry;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.proxy.types.alertlocs.AllMachinesAloc;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;
import com.syrorio.shelp.util.ResourceContainerComparator;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import jwrapper.jwutils.JWSystem;

import utils.ddebug.DDLog;
import utils.message.Message;
import utils.stream.StreamPiper;
import utils.udp.WakeOnLan;

public class SimpleGatewayService
{
	
	/********************* START SECURE MESSENGER HANDLER *********************/
	static class SecureMessengerHandler implements SecureMessengerListener
	{
		SimpleGatewayID masterid;
		PollThread pt;
		
		public SecureMessengerHandler(SimpleGatewayID masterid, PollThread pt)
		{
			this.masterid = masterid;
			this.pt = pt;
		}
		
		@Override
		public void incomingSecureMessage(SecureMessenger incomingSecmsg, String messengerID, Message message, Long respondConv)
		{
			SecureMessenger secresp = SecureMessengerDB.fetchSecureMessenger(messengerID);
			if(secresp != incomingSecmsg)
			{
				System.out.println("***WARNING responding secmsg is not same as incoming for " + messengerID);
			}
			
			if(CentralDebugging.SG_ALL_INCOMING_MESSAGES)
				System.out.println("[SG] Incoming secmsg " + message.toPretty(PC.REFS));
			int type = message.getType();
			if(type == 1589706756)
			{
				System.out.println("[Metadata Upload] Basic info requested from " + messengerID);
				if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
					DDLog.log(messengerID, "Basic info requested from " + messengerID + ", sending now");
				/* type, name, versions */
				Message m = createMessage(1589706757, masterid);
				m.append(config.getName());
				m.append(Version.getSsuiteFullBuildVersion());
				m.append(JWSystem.getAppBundleVersion());
				
				secresp.secureSendNoBlock(m);
			}
			else if(type == 1589706772)
			{
				/* type | password */
				Message response;
				String password = message.getNextString();
				boolean passwordRequired = false;
				if(password == null && config.getPassword() != null)
					passwordRequired = true;
				if(password != null && config.getPassword() != null && !password.equals(config.getPassword()))
					passwordRequired = true;
				
				if(passwordRequired)
				{
					response = new Message(1589706772);
					response.append(true); // error
				}
				else
				{
					File logsFolder = JWSystem.getAllAppLoggingFolder();
					try {
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						ZipOutputStream out = new ZipOutputStream(bout);
						File[] files = logsFolder.listFiles();
						System.out.println("[GetLogs] Logs folder has " + files.length + " files");
						for(File file : files)
						{
							System.out.println("[GetLogs] Processing " + file.getName());
							if(file.getName().endsWith(".log") ||
							   file.getName().endsWith(".txt"))
							{
								long length = file.length();
								long skipBytes = 0;
								if(length > 200000l)
									skipBytes = length - 200000l; /* last 200k bytes */
								System.out.println("[SimpleGatewayService] Request to fetch logs (file access)");
								
								BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
								try {
									in.skip(skipBytes);
									ZipEntry zipEntry = new ZipEntry(file.getName());
									out.putNextEntry(zipEntry);
									StreamPiper.pipe(in, out, false, false, false);
									out.flush();
									out.closeEntry();
								} finally {
									in.close();
								}
							}
						}
						out.close();
						System.out.println("[GetLogs] Returning " + bout.size() + " bytes of data");
						response = new Message(1589706772);
						response.append(false); // no error
						response.append(bout.toByteArray());
					} catch (Throwable t)
					{
						t.printStackTrace();
						response = new Message(-286392320);
					}
				}
				
				System.out.println("[GetLogs] Responding with logs message " + response);
				secresp.secureSendNoBlock(response, respondConv);
			}
			else if(type == 1589706761)
			{
				/* type | password | config bytes */
				Message response = new Message(1589706761);
				String password = message.getNextString();
				boolean passwordRequired = false;
				if(password == null && config.getPassword() != null)
					passwordRequired = true;
				if(password != null && config.getPassword() != null && !password.equals(config.getPassword()))
					passwordRequired = true;
				byte[] data = message.getNextByteArray();
				
				if(passwordRequired)
				{
					response.append(true);
				}else{
					response.append(false); // no error
					
					System.out.println("[SimpleGatewayService] Request from server to store config (file access)");
					File configFile = SimpleGatewayConfig.getConfigLocation();
					synchronized(config_LOCK)
					{
						try {
							FileOutputStream fout = new FileOutputStream(configFile);
							try{
								fout.write(data);
								fout.flush();
							}finally{
								try{fout.close();}catch(Exception x){};
							}
						} catch (Throwable t) {
							response = new Message(-286392320);
							response.append(t.getMessage());
							t.printStackTrace();
						}
						
						promptConfigReload();
					}
				}
				secresp.secureSendNoBlock(response, respondConv);
			}
			else if(type == 1589706770)
			{
				/* type | machine name */
				MachineName name = MachineName.fromMessage(message);
				config.setName(name.toString());
				
				File configFile = SimpleGatewayConfig.getConfigLocation();
				try {
					config.save(configFile, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if(type == 1589706776)
			{
				System.out.println("[SimpleGatewayService] Asked to migrate");
				/* type | add messenger | removal messenger */
				Message madd = message.getNextMessage();
				Message mremove = message.getNextMessage();
				
				Message response = new Message(1589706776);
				secresp.secureSendNoBlock(response, respondConv);
				
				String removeURL = "";
				String addURL = "";
				String publicKeyHash = null;
				if(madd.length() > 0)
				{
					/* url | public key hash */
					addURL = madd.getNextString();
					if(addURL.length() > 0)
					{
						publicKeyHash = madd.getNextString();
						System.out.println("[SimpleGatewayService] Migrating to URL [" + addURL + "] (" + publicKeyHash + ")");
					}
				}
				if(mremove.length() > 0)
				{
					removeURL = mremove.getNextString();
					if(removeURL.length() > 0)
						System.out.println("[SimpleGatewayService] Migrating from URL [" + removeURL + "]");
				}
				
				String[] rawURLs = config.getRawURLs();
				
				ArrayList<String> newURLs = new ArrayList<String>();
				boolean removed = false;
				boolean added = false;
				boolean existsAlready = false;
				for(String url : rawURLs)
				{
					if(url != null && removeURL != null)
					{
						if(!url.equals(removeURL))
						{
							System.out.println("[SimpleGatewayService] Keeping existing URL " + url);
							newURLs.add(url);
							if(addURL != null && url.equals(addURL))
								existsAlready = true;
						}else{
							System.out.println("[SimpleGatewayService] Removing existing URL " + url);
							SecureMessengerDB.clearSecureMessenger(url, "cleared any secmsg for newly added URL");
							removed = true;
							config.removeUrlHashes(url);
						}
					}
				}
				if(addURL != null && !existsAlready && addURL.length() > 0)
				{
					System.out.println("[SimpleGatewayService] Adding new URL " + addURL);
					SecureMessengerDB.clearSecureMessenger(addURL, "cleared any secmsg for newly added URL");
					newURLs.add(addURL);
					
					config.setUrlPublicKeyHash(addURL, publicKeyHash);
				}else{
					System.out.println("[SimpleGatewayService] No need to add new URL " + addURL + " since it is already in the list");
				}
				
				String[] tmp = newURLs.toArray(new String[0]);
				config.setURLs(tmp);
				
				System.out.println("[SimpleGatewayService] Saving migrated config");
				File configFile = SimpleGatewayConfig.getConfigLocation();
				try {
					config.save(configFile, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(type == 1589706760)
			{
				/* type | password */
				Message response = new Message(1589706760);
				String password = message.getNextString();
				boolean passwordRequired = false;
				if(password == null && config.getPassword() != null)
					passwordRequired = true;
				if(password != null && config.getPassword() != null && !password.equals(config.getPassword()))
					passwordRequired = true;
				if(passwordRequired)
				{
					response.append(true);
				}else{
					response.append(false); // no error
					try {
						response.append(config.save(false));
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				secresp.secureSendNoBlock(response, respondConv);
			}
			else if(type == 1589706758)
			{
				/* type | on */
				boolean on = message.getNextBoolean();
				
				if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
				{
					if(on)
						DDLog.log(messengerID, "Monitoring requested to be turned ON");
					else
						DDLog.log(messengerID, "Monitoring requested to be turned OFF");
				}
				
				try {
					synchronized(monitoringSwitch_LOCK)
					{
						System.out.println("[Monitoring] Monitoring requested to be switched " + (on ? "On" : "Off"));
						isMonitoring = on;
						updateMonitoringAppStatus();
						System.out.println("[Monitoring] Monitoring state switched " + (isMonitoring ? "On" : "Off"));
						System.out.println("[Monitoring] Monitoring allowed? " + config.allowMonitoring);
						saveMonitoringState();
					}
					updateGlobalEvents();
				}catch(Exception x)
				{
					System.out.println("[Metadata Upload] Failed to set monitoring to " + on);
					x.printStackTrace();
				}
			}
			else if(type == 1589706769)
			{
				/* type | [ip | mac] */
				DatagramSocket ds = null;
				try {
					ds = new DatagramSocket();
					for(int i = 0; i < message.length(); i += 2)
					{
						byte[] ip = message.getNextByteArray();
						byte[] mac = message.getNextByteArray();
						
						try {
							WakeOnLan.doWOL(ds, ip, mac);
						}catch(Throwable x)
						{
							x.printStackTrace();
						}
					}
				}catch(Throwable t)
				{
					t.printStackTrace();
				}finally{
					try{if(ds != null) ds.close();}catch(Exception x){}
				}
			}
			else if(type == 1589706777)
			{
				/* type | full list | clock | hash | [alert messages] */
				boolean fullList = message.getNextBoolean();
				long alertsModClock = message.getNextLong();
				long alertsHash = message.getNextLong();
				message.getNextMessage();
				
				if(CentralDebugging.SG_ALERTS)
					System.out.println("[Alerts] Received update from " + messengerID +
									   ": " + fullList + ", " + alertsModClock + ", " + alertsHash + " " + message.length());
				
				AlertRegistry alertRegistry = getAlertRegistry(messengerID);
				
				ArrayList<ResourceContainer> all;
				synchronized(alertRegistry.getMapLOCK())
				{
					if(fullList)
						alertRegistry.clearAll();
					
					while(message.hasNext())
					{
						try {
							Alert alert = ResourceSerialiser.alertFromMessage(message.getNextMessage());
							if(CentralDebugging.SG_ALERTS)
								System.out.println("[Alerts] Updating alert " + alert.getName());
							alertRegistry.add(new LocatedAlert(alert, new AllMachinesAloc()));
						} catch (Exception x) {
							x.printStackTrace();
						}
					}
					
					alertRegistry.getClock().setGlobalClock(alertsModClock);
					
					all = alertRegistry.getAll();
					if(CentralDebugging.SG_ALERTS)
						System.out.println("[Alerts] " + all.size() + " total alerts");
					
					pt.alertsMap = getOwnedAlertsForRegistry(all);
				}
				
				// Verify the registry against the hash sent by the server
				{
					if(CentralDebugging.SG_ALERTS)
						System.out.println("[Alerts] AlertRegistry clock is " + alertRegistry.getClock().getCurrentClock());
					
					long hash = 0;
					
					Collections.sort(all, new ResourceContainerComparator());
					
					for(ResourceContainer rc : all)
					{
						if(rc instanceof LocatedAlert)
						{
							LocatedAlert la = (LocatedAlert)rc;
							try {
								if(CentralDebugging.SG_ALERTS)
									System.out.println("[Alerts] Hashing: " + la.getAlert().getID());
								long cur = BCUtil.getPartialSha256of(la.getAlert().getID().getBytes("ASCII"));
								if(CentralDebugging.SG_ALERTS)
									System.out.println("[Alerts] " + la.getAlert() + " hashed to " + cur);
								hash = hash + cur;
								if(CentralDebugging.SG_ALERTS)
									System.out.println("[Alerts] Registry hash is now " + hash);
							} catch (UnsupportedEncodingException x) {
								x.printStackTrace();
							}
						}
					}
					
					if(hash != alertsHash)
					{
						if(fullList)
							System.out.println("[Alerts] ***Warning: received full alert list but hash did not match");
						
						if(CentralDebugging.SG_ALERTS)
							System.out.println("[Alerts] List doesn't match up with serfver, will request full list and set AlertRegistry global clock to zero");
						alertRegistry.getClock().setGlobalClock(0);
					}else{
						if(CentralDebugging.SG_ALERTS)
							System.out.println("[Alerts] Alert list verified OK");
						
					}
				}
				{
					if(CentralDebugging.SG_ALERTS)
						System.out.println("[Alerts] Marking AlertRegistry for saving");
					alertRegistry.scheduleSaveInTenSeconds();
				}
				
				Message clock = createMessage(1589706778, masterid);
				clock.append(alertRegistry.getClock().getCurrentClock());
				
				secresp.secureSendNoBlock(clock, respondConv);
				
				updateGlobalEvents();
			}
			else if(type > 1589723136 && type < 1589727231)
			{
				Message response = remoteFSMessageHandler.handle(message);
				if(response != null)
					secresp.secureSendNoBlock(response, respondConv);
			}
			else if(type == 1589706780)
			{
				message.append(messengerID);
				message.append(pt.serverAddress); // put on server address at end too
				
				forceMonitoringOnForRun();
				updateMonitoringAppStatus();
				
				if(CentralDebugging.MONAPI_SHOW_FORWARDING)
					System.out.println("[Metadata Upload] Forwarding run-respond " + message.toPretty(PC.REFS));
				monitoring.forwardRequest(message);
			}
			else if(type > 1589727232 && type < 1589735424)
			{
				if(isMonitoring)
				{
					if(!monitoring.isOn())
					{
						synchronized(monitoringSwitch_LOCK)
						{
							updateMonitoringAppStatus();
						}
						updateGlobalEvents();
					}
					
					if(monitoring.isOn())
					{
						if(CentralDebugging.MONAPI_SHOW_FORWARDING)
							System.out.println("[Metadata Upload] Forwarding " + message.toPretty(PC.REFS));
						monitoring.forwardRequest(message);
					}
				}else{
					System.out.println("[Metadata Upload] Discarding request to forward monitoring message");
				}
			}
		}
	}
	/********************* END SECURE MESSENGER HANDLER *********************/
	
	static Object config_LOCK = new Object();
	static SimpleGatewayConfig config;
	static RemoteFSHandler remoteFSMessageHandler = new RemoteFSHandler(new LocalFS());
	private static ArrayList<PollThread> pollThreads = new ArrayList<PollThread>();

	
	private static SimpleGatewayMonitoring monitoring = new SimpleGatewayMonitoring();
	static boolean isMonitoring = false;
	static Object monitoringSwitch_LOCK;
	
	
	static boolean renegotiation_running;
	static Object renegotiate_LOCK;
	
	private static void disallowRenegotiationsDueToIncomingMessagFail()
	{
		nextIncomingFailReneg = System.currentTimeMillis() + (1000l * 60l * 10l);
	}
	static long nextIncomingFailReneg;
	
	
	static class SecurityRenegotiationThread extends Thread
	{
		LossyTransport problemSource;
		public SecurityRenegotiationThread(LossyTransport problemSource)
		{
			this.problemSource = problemSource;
		}
		
		public void run()
		{
			synchronized(renegotiate_LOCK)
			{
				if(renegotiation_running)
					return;
				renegotiation_running = true;
			}
			int i;
			// retry up to 10 times, pausing between failed attempts
			for(i = 0; i < 10; i++)
			{
				try{
					for(int z = 0; z < pollThreads.size(); z++)
					{
						PollThread pt = pollThreads.get(z);
						
						pt.transportRequiresSecurityRenegotiation(problemSource);
					}
					break;
				}catch(Exception x)
				{
					x.printStackTrace();
					try{Thread.sleep(2000);}catch(Exception y){}
				}
			}
			synchronized(renegotiate_LOCK)
			{
				renegotiation_running = false;
			}
		}
	}
	
}
