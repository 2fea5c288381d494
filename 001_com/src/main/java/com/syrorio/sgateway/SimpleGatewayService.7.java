package com.syrorio.sgateway;

import com.syrorio.CentralDebugging;
import com.syrorio.sgateway.mdupload.MonitoringBroadcastListener;
import com.syrorio.sgateway.mdupload.SimpleGatewayMonitoring;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.mdupload.SecureMessenger;
import com.syrorio.shelp.mdupload.SecureMessengerDB;
import com.syrorio.shelp.proxy.AlertRegistry;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.tests.Testing;
import com.syrorio.utils.NativeEventUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import jwrapper.jwutils.JWSystem;

import utils.ddebug.DDLog;
import utils.message.Message;
import utils.ostools.OS;
import utils.progtools.BatchingTimedThread;
import utils.progtools.BatchingTimedThreadLock;
import utils.switches.Switches;
import utils.udp.bidirectional.UDPListener;

public class SimpleGatewayService {
	static SimpleGatewayConfig config;
	private static ArrayList<PollThread> pollThreads=new ArrayList<PollThread>();
	public static SimpleGatewayID masteridStatic;

	private static SimpleGatewayMonitoring monitoring=new SimpleGatewayMonitoring();
	private static MonitoringBroadcast broadcast=new MonitoringBroadcast();

	private static Object alertRegs_LOCK=new Object();
	private static HashMap<String,AlertRegistry> alertRegs=new HashMap<String,AlertRegistry>();

	static class PollThread extends Thread implements UDPListener {
	    private String serverAddress;

	    /**
	     * Opens a remote access session for the given ID. primaryServerURL must not be null; an
	     * empty value means use this thread's serverAddress.
	     */
	    private void handleConnectRequest(String MyID, String pkhash, String requestedSessionID, String serverBuild, String JwRaVersion, String primaryServerURL, SecureMessenger secmsg) throws Exception {
	    	String targetServerAddress=serverAddress;
	        
	        if (primaryServerURL.length()>0) {
	            targetServerAddress=primaryServerURL;
	        }

		    URL url=new URL(targetServerAddress);
		    String host=url.getHost();
		    int port=url.getPort();
		    if (port==-1) {
		        if (targetServerAddress.toLowerCase().startsWith("https")) {
		            port=443;
		        } else {
		            port=80;
		        }
		    }
		    
		    Properties props=new Properties();
		    props.setProperty("update_url", targetServerAddress);
		    if (targetServerAddress.toLowerCase().startsWith("https")) {
                props.setProperty("update_url", "https://"+host+":"+port+"/access");
            } else {
                props.setProperty("update_url", "http://"+host+":"+port+"/access");    
            }
		    props.setProperty("match_versions", "true");
		    // An automatic restart never launches into a user session.
		    boolean isAutoRestart=(MyID!=null) && ("ACTIVITY_RESTART_SERVICE".equals(MyID));
		    
		    props.setProperty("launch_in_session", "false");
		    props.setProperty("launch_in_specific_session", "false");
            
		    boolean launchInSession=OS.isWindowsVistaOrAbove() && (!isAutoRestart);
		    // With this switch, any Windows version qualifies, not just Vista and later.
		    if (Switches.SH_1509_XP_RDP_SUPPORT) {
		        launchInSession=OS.isWindows() && (!isAutoRestart);
		    }
		    
		    if (launchInSession) {
		        // A requested session ID takes priority over launching into the current session.
		        if (requestedSessionID!=null) {
		            props.setProperty("launch_in_specific_session", requestedSessionID);
		        } else {
		            props.setProperty("launch_in_session", "true");
		        }
		    }
		    
		    props.setProperty("AutomaticCustomerHost", host);
		    props.setProperty("AutomaticCustomerPort", ""+port);
		    props.setProperty("AutomaticCustomerID", MyID);
		    if (SimpleGatewayService.config.sessionsRequirePermission) {
		        props.setProperty("AutomaticCustomerRequest", ""+true);
		    }
		    // A null hash is stored as empty, because Properties rejects null values.
		    if (pkhash==null) {
		    	props.setProperty("shpkhash", "");
		    } else {
		    	props.setProperty("shpkhash", pkhash);
		    }

		    props.setProperty("force_spawn", "true");
		    
		    if (serverBuild==null) {
		        serverBuild="";
		    }
		    
		    // WaitThenPreload sets launch_expect_appversion. A preload is reused only when that
		    // version equals JwRaVersion; otherwise it is cleared so the fork starts fresh.
		    String prelaunchedVersion="";
		    try {
			    Properties preps=JWSystem.getPreparedForkProperties();
			    if (preps!=null) {
			        prelaunchedVersion=preps.getProperty("launch_expect_appversion");
			    }
		    } catch (Exception x) {
		        x.printStackTrace();
		    }
		    System.out.println("[SGPreload] Recent preload verison is ["+prelaunchedVersion+"] vs required ["+JwRaVersion+"]");
		    if (prelaunchedVersion.equals("") || !prelaunchedVersion.equals(JwRaVersion)) {
			    System.out.println("[SGPreload] Unable to use preload (version "+prelaunchedVersion+" != required "+JwRaVersion+"), must start from new");
			    JWSystem.clearPreparedFork();
			}

			// Worked out before forking, from whether the local version folder exists.
			boolean updateRequired=false; // basic, see if the named jwra version is present, if so, no update.  if not present, then it is an update.
		    if (JWSystem.getSpecificVersionAppFolder(JwRaVersion)==null) {
		        System.out.println("[SGLaunch] Specified version "+JwRaVersion+" does not exist, will need to update");
		        updateRequired=true; 
            } else {
                System.out.println("[SGLaunch] Specified version "+JwRaVersion+" Exists, no need to update");
                updateRequired=false;
            }

		    // Runs after the preload check above, so a stale prepared fork has already been
		    // cleared.
		    JWSystem.forkVirtualApp("Remote Access Session", "D", props, new String[0], false, true);
		    
		    if (Switches.SH_XXXX_tellServerIfUpdateOnSgSession) {
		        if (updateRequired) {
		            // Runs on its own thread so messaging the server never delays the launch.
		            TellServerUpdating tsu=new TellServerUpdating(secmsg);
		            tsu.start();
		        }
		    }
		    
		    try {
		        Thread.sleep(2000);
		    } catch (Exception x) { }

		    // now, trigger a preload shortly for the next session
            int[] preloadMS=new int[]{5000-1000};
		    if (updateRequired && Switches.SH_XXXX_noPreloadIfUpdateOnSgSession) {
		        System.out.println("[SGPreload] Update required, will not launch preloaded copy");
		    } else {
		        System.out.println("[SGPreload] No update required, will launch preloaded copy shortly");
                // The same props object is handed over and modified by the preloader after this
                // fork has used it.
                WaitThenPreload preloader=new WaitThenPreload(preloadMS,JwRaVersion, serverBuild, "Remote Access Session", "D", props, new String[0], false, true);
                preloader.start();
            }
	    }
	}

	/**
	 * Tells the server that this session launch needs an update. A null messenger is only logged.
	 */
	static class TellServerUpdating extends Thread {
	    SecureMessenger secmsg;
	    public TellServerUpdating(SecureMessenger secmsg) {
	        this.secmsg=secmsg;
	    }
	    public void run() {
	        if (secmsg!=null) {
                System.out.println("[SGLaunch] Messaging server to let it know we are updating");
                try {
                    Message m=createMessage(1589706783,masteridStatic);
                    secmsg.secureSend(m);
                } catch (Throwable t) {
                    System.out.println("[SGLaunch] Unable to message server to let it know we are updating ("+t+")");
                    t.printStackTrace();
                }
	        } else {
	            System.out.println("[SGLaunch] Unable to message server to let it know we are updating (secmsg is null)");
	        }
        }
	}

    static class WaitThenPreload extends Thread {
        int[] ms;
        String vapp;
        String staticUpdateURL;
        Properties props;
        String[] cmdlineArgs;
        boolean elevate;
        boolean checkUpdate;
        String serverBuild;
        String jwRaVersion;
        public WaitThenPreload(int[] ms, String jwRaVersion, String serverBuild, String vapp, String staticUpdateURL, Properties props, String[] cmdlineArgs, boolean elevate, boolean checkUpdate) {
            this.ms=ms;
            this.serverBuild=serverBuild;
            this.jwRaVersion=jwRaVersion;
            this.vapp=vapp;
            this.staticUpdateURL=staticUpdateURL;
            this.props=props;
            this.cmdlineArgs=cmdlineArgs;
            this.elevate=elevate;
            this.checkUpdate=checkUpdate;
        }

        /**
         * Prepares a forked copy for the next session and records the version it expects, so the
         * next connect request can decide whether to reuse it.
         */
        public void run() {
            try {
                if (Switches.SH_1568_noPreloadActivityRestartSessions) {
                    System.out.println("[SGPreload] Checking app properties are for a standard remote session...");
                    String sessionID=(String) props.get("AutomaticCustomerID");
                    if (sessionID!=null) {
	                    // Activity sessions never get a preload while this switch is on.
	                    if (sessionID.startsWith("ACTIVITY_")) {
	                        System.out.println("[SGPreload] This is an activity session, will not preload"); 
	                        return;
	                    }
	                }
                }
            	System.out.println("[SGPreload] Will wait "+ms[0]+" before starting preload");
                Thread.sleep(ms[0]);
                
                props.setProperty("launch_expect_appname", "Remote Access Session");
                props.setProperty("launch_expect_appversion", jwRaVersion);
                
                JWSystem.prepareForkVirtualApp("Remote Access Session", "D", props, new String[0], false, true);
            	System.out.println("[SGPreload] Updated preload version is "+jwRaVersion);
            	
            } catch (Throwable t) {
                // Any failure discards the prepared fork, so a partial preload is never reused.
                JWSystem.clearPreparedFork();
            }
        }
    }
	
	static class SGEventListener implements NativeEventUtil.NativeEventListener {
		public void sessionDeactivated() {
			// Session activation changes only sleep or wake the service on macOS.
			if (OS.isMacOS()) {
				sleepService();
			}
		}
		public void sessionActivated() {
			if (OS.isMacOS()) {
				awakeService();
			}
		}
		public void powerOrLogoff() {
		    // Power-off, logoff and sleep all send a shutdown notice to every poll thread.
		    for (PollThread pt : pollThreads) {
		        pt.sendShutdownNotify();
		    }
		}
		public void willSleep() {
		    for (PollThread pt : pollThreads) {
                pt.sendShutdownNotify();
            }
		}
		public void didWake() {
		    // nothing needs doing on wake
		}
	}

	static class ServerBroadcast implements Runnable {
		PollThread pt;
		Message authed;
		public ServerBroadcast(PollThread pt, Message authed) {
			this.pt=pt;
			this.authed=authed;
		}
		public void run() {
			// Does nothing if the poll thread has no messenger ID or no messenger is registered
			// under it.
			String secmsg=pt.getServerSecMsgID();
			if (secmsg!=null) {
				SecureMessenger sm=SecureMessengerDB.fetchSecureMessenger(secmsg);
				if (sm!=null) {
					sm.secureSend(authed);
				}
			}
		}
	}
	
	static class MonitoringBroadcast implements MonitoringBroadcastListener {
		public void broadcast(Message msg) {
			try {
				// For this type, the first popped value is the target messenger ID, and the
				// response goes only to that messenger.
				if (msg.getType()==1589706781) {
					String messengerID=(String) msg.pop();
			        
					Message authed=createMessage(msg.getType(),masteridStatic);
					authed.append(msg);
					
				    System.out.println("[Monitoring] Broadcasting run response to "+messengerID+", "+msg.toPretty(PC.REFS));
					SecureMessenger sm=SecureMessengerDB.fetchSecureMessenger(messengerID);
					sm.secureSend(authed);
				} else {
					Message authed=createMessage(msg.getType(),masteridStatic);
			        authed.appendAll(msg);
			        if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(config, "Broadcasting monitored info "+msg);
			        System.out.println("[Monitoring] Broadcasting monitored info "+msg.toPretty(PC.REFS));
			        
			        String alertID=null;
			        boolean mute=false;
			        // Types in this range count as alert messages and are gated by allowScripting;
			        // all other types are gated by allowMonitoring.
			        boolean isAlertMessage=msg.getType()>=1589731348 && msg.getType()<=1589732608;
			        // These two types carry an alert ID in element 0. They reach only the poll
			        // threads that hold that alert.
			        if (msg.getType()==1589731350 || msg.getType()==1589731351) {
			        	alertID=msg.getAsString(0);
			        	isAlertMessage=true;
			        }
			        
					if (isAlertMessage) {
						if (!config.allowScripting) {
							System.out.println("[Monitoring] Muting (dropping) broadcast alert info due to scripting permissions "+msg);
							mute=true;
						}
					} else {
						if (!config.allowMonitoring) {
							System.out.println("[Monitoring] Muting (dropping) broadcast monitoring info due to monitoring permissions "+msg);
							mute=true;
						}
					}
			        
			        if (!mute) {
				        for (int i=0;i<pollThreads.size();i++) {
				        	PollThread pt=pollThreads.get(i);
				        	boolean alertMatched=false;
				        	if (alertID==null) {
				        		alertMatched=true; // passing through to non-alert-specific pt
				        	} else {
				        		if (pt.hasAlert(alertID)) {
				        			alertMatched=true;
				        		}
				        	}
				        	if (alertMatched) {
				        		// Each send runs on the poll thread's own pool, so one slow server
				        		// does not hold up the others.
				        		pt.broadcastPool.runAsync(new ServerBroadcast(pt,authed));
				        	}
				        }
			        }
				}
			} catch (Exception x) {
				if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(masteridStatic, "Failed to broadcast monitored info "+x);
				x.printStackTrace();
			}
		}
	}

	static Object problem_LOCK=new Object();
	/**
	 * The lock keeps concurrent writers from interleaving lines. The file is opened in append
	 * mode, and every error is swallowed.
	 */
	private static void logProblem(String s) {
		synchronized (problem_LOCK) {
		    try {
    			System.out.println("[SimpleGatewayService] ***WARNING Logging problem (file access)");
		        File parent=JWSystem.getAllAppLoggingFolder();
		        File logFile=new File(parent,"problems.txt");
		        PrintStream pout=new PrintStream(new FileOutputStream(logFile,true)); // append
		        pout.println(new Date()+": "+s);
		        pout.flush();
		        pout.close();
		    } catch (Throwable e) {
		        // do nothing, at least it wont blow up
		    }
		}
	}

	/**
	 * Batching interval of 5 s, raised to 5 minutes under testing.
	 */
	private static BatchingTimedThreadLock glolock=new BatchingTimedThreadLock(5000);
	static Object monitoringSwitch_LOCK=new Object();
	static boolean renegotiation_running=false;
	static Object renegotiate_LOCK=new Object();
	static long nextIncomingFailReneg=0;
	static {
		if (Testing.amTesting()) {
			glolock=new BatchingTimedThreadLock(5*60*1000);
		}
	}
	
	static void updateGlobalEvents() {
		if (Testing.amTesting()) {
			// Under testing, updates are batched through glolock; otherwise they run immediately
			// on the caller's thread.
			BatchingTimedThread tester=new BatchingTimedThread(glolock) {
				public void runNow() {
					SimpleGatewayService.doUpdateGlobalEvents();
				}
			};
			tester.startIfNecessary();
		} else {
			doUpdateGlobalEvents();
		}
	}
	
	/**
	 * Gathers alerts from every server registry and forwards them to the monitoring app.
	 */
	static void doUpdateGlobalEvents() {
		ArrayList<Alert> glo=new ArrayList<Alert>();
		ArrayList<LocatedAlert> all=new ArrayList<LocatedAlert>();
		synchronized (alertRegs_LOCK) {
			if (CentralDebugging.SG_ALERTS) System.out.println("[Alerts] Updating GlobalEvents");
    		// Keys are copied under the lock, and the per-alert work below runs outside it. Only
    		// LocatedAlert entries are counted.
    		Object[] servers=alertRegs.keySet().toArray();
    		for (Object server : servers) {
    			ArrayList<ResourceContainer> areg=alertRegs.get(server).getAll();
    			if (CentralDebugging.SG_ALERTS) System.out.println("[Alerts] Server "+server+" has "+areg.size()+" alerts");
    			for (ResourceContainer rc : areg) {
    				if (rc instanceof LocatedAlert) {
    					all.add((LocatedAlert)rc);
    				}
    			}
    		}
		}

		for (LocatedAlert la : all) {
			if (CentralDebugging.SG_ALERTS) System.out.println("[Alerts] -- "+la.getName());
			glo.add(la.getAlert());
		}
		if (CentralDebugging.SG_ALERTS) System.out.println("[Alerts] "+glo.size()+" total alerts");
		// Runs even when there are no alerts. An empty list is never sent.
		updateMonitoringAppStatus();
		if (glo.size()>0) {
			if (monitoring.isOn()) {
				if (!config.allowScripting) {
					if (CentralDebugging.SG_ALERTS) System.out.println("[Alerts] Refusing to send alerts to monitoring app (permission denied)");
				} else {
					if (CentralDebugging.SG_ALERTS) System.out.println("[Alerts] Sending alerts to monitoring app");
					monitoring.sendAlerts(glo);
				}
			} else {
				if (CentralDebugging.SG_ALERTS) System.out.println("[Alerts] Monitoring app is not up, alerts will not be passed on");
			}
		}
	}
}
