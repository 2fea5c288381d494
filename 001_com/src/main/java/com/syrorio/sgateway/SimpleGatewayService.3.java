package com.syrorio.sgateway;
import com.syrorio.VersionUtil;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.nodelink.utils.ThreadPool;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.sgateway.mdupload.MonitoringMessages;
import com.syrorio.sgateway.mdupload.SimpleGatewayMonitoring;
import com.syrorio.shelp.mdupload.LossyTransport;
import com.syrorio.shelp.mdupload.SecureMessenger;
import com.syrorio.shelp.proxy.AlertRegistry;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.util.MachineInUseMonitor;
import com.syrorio.utils.NativeEventUtil;
import com.syrorio.utils.NativeLibraryLoader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import jwrapper.JWParameteriser;
import jwrapper.jwutils.JWMacOS;
import jwrapper.jwutils.JWSystem;
import jwrapper.jwutils.JWWindowsOS;
import jwrapper.updater.JWLaunchProperties;
import utils.files.FileLockUtil;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.ostools.OS;
import utils.site.transact.ShNotificationUtil;
import utils.udp.bidirectional.UDPClient;
import utils.udp.bidirectional.UDPListener;

public class SimpleGatewayService  {
  static Object config_LOCK=new Object();
  static SimpleGatewayConfig config;
  
  private static SGEventListener nativeEventListener=new SGEventListener();
  private static ArrayList<PollThread> pollThreads=new ArrayList<PollThread>();
  private static SimpleGatewayMonitoring monitoring=new SimpleGatewayMonitoring();
  private static MonitoringBroadcast broadcast=new MonitoringBroadcast();
  private static Object alertRegs_LOCK=new Object();
  private static HashMap<String,AlertRegistry> alertRegs=new HashMap<String,AlertRegistry>();
  
  /**
   * The new config is built and resaved under config_LOCK. The monitoring status and basic-info
   * refresh run only after the lock is released.
   */
  private static void reloadConfig() throws Exception
  {
      synchronized(config_LOCK)
      {
          System.out.println("[SimpleGatewayService] Reloading config.");
          
          File configFile=SimpleGatewayConfig.getConfigLocation();          
          config=new SimpleGatewayConfig(configFile);
          // A resave happens only when macro substitution changed something, so the resolved
          // values are kept on disk.
          if (config.subsituteMacros())
          {
              System.out.println("[SimpleGatewayService] Macros resolved. Resaving.");
              resaveConfig();
          }
      }
      updateMonitoringAppStatus();
      resendBasicInfo();
  }
  
  private static void loadNativeLibraries()
  {
      try
      {
          NativeLibraryLoader.loadLibrary(JWSystem.getAppFolder());
      } catch (Throwable t)
      {
          System.out.println("[SimpleGatewayService] Unable to load native libraries.");
          t.printStackTrace();
      }
  }
  
  /**
   * Picks one poll thread's server by serverVersion and points the update URL at it. Null slots
   * and threads whose serverVersion is still null are skipped. If no thread has reported a version
   * yet, nothing changes.
   */
  private static void recheckAllPollThreadServerVersions() 
  {
      String max=null;
      String address=null;
      
      for (int i=0;i<pollThreads.size();i++)
      {
          PollThread thread=pollThreads.get(i);
          if (thread==null) continue;
          
          // The current pick is replaced whenever VersionUtil.isLaterThan(max, candidate) holds,
          // so the argument order decides which version wins.
          if (thread.serverVersion!=null && (max==null || VersionUtil.isLaterThan(max, thread.serverVersion)))
          {
              max=thread.serverVersion;
              address=thread.getServerURL();
          }
      }
      
      if (max==null || address==null) return;
      
      try
      {
          setLatestServerURL(SimpleGatewayServiceConfigure.getUpdateUrlFromShUrl(address));
      } catch (Throwable t)
      {
          t.printStackTrace();
      }
  }
  
  /**
   * The relative path puts version.txt in the working directory. Any failure is silently ignored.
   */
  private static void writeVersionTxtFile() 
  {
      try
      {
          System.out.println("[SimpleGatewayService] Version file saving (file access)");
          FileOutputStream fout=new FileOutputStream("version.txt");
          fout.write(VersionUtil.getVersion().getBytes());
          fout.close();
          System.out.println("[SimpleGatewayService] SimpleGateway Service v"+VersionUtil.getVersion());
      } catch (Throwable e)
      { }
  }

  private static void registerNativeEventListener() 
  {
      try
      {
          // Only macOS and Windows register the native listener. Other platforms skip it.
          if (OS.isMacOS() || OS.isWindows()) NativeEventUtil.getInstance().addEventListener(nativeEventListener);
      } catch (Throwable t)
      {
          System.out.println("[SimpleGatewayService] Unable to register native listener.");
          t.printStackTrace();
      }
  }

  /**
   * A daemon thread, so it never keeps the JVM alive. It checks only while sh_testing_token exists
   * in the shared folder, and rechecks every 30 s.
   */
  static class VappCheckThread extends Thread
  {
      public VappCheckThread()
      {
          setDaemon(true);
          setName("VappCheckThread");
      }
      
      public void run()
      {
          for (;;)
          {
              File shared=JWSystem.getAllAppVersionsSharedFolder();
              File testing=new File(shared,"sh_testing_token");
              if (testing.exists())
              {
                  System.out.println("[SimpleGatewayService] Checking virtual app is correct...");
                  
                  String tmp=JWLaunchProperties.getProperty("gu_virt_app");
                  if (!tmp.equals("Remote Access Service")) 
                  {
                      System.out.println("***WARNING RA SERVICE VAPP CHANGED: "+JWLaunchProperties.getAsString());
                      
                      ShNotificationUtil util=new ShNotificationUtil("SG Service");
                      try
                      {
                          util.reportDefined("RA Service Vapp Changed","RA Service vapp changed to "+tmp);
                      } catch (Exception x)
                      {x.printStackTrace();}
                      
                      // Stops after the first mismatch, so the change is reported once.
                      return;
                  }
              }
              
              try
              {
                  Thread.sleep(30000L);
              } catch (Exception e)
              { }
          }
      }
  }
  
  static Object sessionTracking_LOCK=new Object();
  static SessionsTracker sessionsTracker;
  private static long TRACK_SESSIONS_AND_EXIT_MIN_ZERO_TIME = 2*60000L;
  
  /**
   * Polls every 10 s. While the session tracker lock file is held, the exit deadline is pushed two
   * minutes ahead. For example, if the last check that saw the lock was at t=0, exitAt is 120000
   * ms, and the service is removed and the JVM exits at the first check after that. A fresh
   * tracker also gets a two-minute grace period from construction.
   */
  static class SessionsTracker extends Thread
  {
      long exitAt=System.currentTimeMillis()+TRACK_SESSIONS_AND_EXIT_MIN_ZERO_TIME;
      
      public void run()
      {
          for (;;)
          {
              try
              {
                  Thread.sleep(10000L);
              } catch (Exception e)
              { }
              
              synchronized(sessionTracking_LOCK)
              {
                  if (FileLockUtil.isFileCurrentlyLocked(AutomaticCustomer.getSessionTrackerLockFile()))
                  {
                      exitAt=System.currentTimeMillis()+TRACK_SESSIONS_AND_EXIT_MIN_ZERO_TIME;
                  } else
                  {
                      if (System.currentTimeMillis()>exitAt)
                      {
                          System.out.println("[SessionsTracker] Zero sessions for minimum wait period, stopping service and exiting...");
                          removeOSService();
                          
                          try
                          {
                              Thread.sleep(3000L);
                          } catch (Exception e)
                          { }
                          
                          // This exit runs while sessionTracking_LOCK is still held.
                          System.exit(0);
                      }
                  }
              }
          }
      }
      
      /**
       * Failures are only logged, so the exit that follows still happens.
       */
      private void removeOSService()
      {
          try
          {
              File parentDirectory=JWSystem.getAllAppVersionsSharedFolder();
              File targetDirectory=new File(parentDirectory,"SimpleGatewayService");

              File starter=JWSystem.getLauncherLocationForVirtualApp(targetDirectory,"SimpleGatewayService");
              File stopper=JWSystem.getLauncherLocationForVirtualApp(targetDirectory,"StopSimpleGatewayService");

              Properties lprops=new Properties();
              lprops.setProperty(ManageRemoteAccessService.PROPERTY_START_LAUNCHER_PATH,starter.getCanonicalPath());
              lprops.setProperty(ManageRemoteAccessService.PROPERTY_STOP_LAUNCHER_PATH,stopper.getCanonicalPath());

              SimpleGatewayServiceConfigure.initManageServiceVirtualApp(lprops, ManageRemoteAccessService.VALUE_ACTION_REMOVE,null);
          } catch (Throwable t)
          {
              System.out.println("[SessionsTracker] Unable to stop service ("+t+")");
              t.printStackTrace();
          }
      }
  }
  
  /**
   * Returns null when the shared SimpleGatewayService folder or its start launcher is missing, or
   * on any exception. On macOS the parameters come from the launcher's parameterisation file, not
   * from the launcher itself.
   */
  public static Properties sessionGetAccessServiceLaunchPropsOrNull(boolean useInheritedSourceLauncher) 
  {
      try
      {
          File parentDirectory=JWSystem.getAllAppVersionsSharedFolder();
          File targetDirectory=new File(parentDirectory,"SimpleGatewayService");
          
          if (!targetDirectory.exists())
          {
              System.out.println("[SimpleGatewayService] SimpleGatewayService shortcut folder does not exist yet");
              return null;
          }
          
          File starter=JWSystem.getLauncherLocationForVirtualApp(targetDirectory,"SimpleGatewayService");

          File target=starter;
          System.out.println("[SimpleGatewayService] Identifying RA start launcher as "+target);
          if (!starter.exists())
          {
              System.out.println("[SimpleGatewayService] SG shortcut does not exist yet");
              return null;
          }
          
          if (OS.isMacOS())
          {
              target=JWMacOS.getParameterisationFile(target);
              
              if (!target.exists())
              {
                  System.out.println("[SimpleGatewayService] SG shortcut does not exist yet");
                  return null;
              }
              System.out.println("[SimpleGatewayService] MacOS, so getting dynprops file as "+target);
          }

          JWParameteriser jwp=new JWParameteriser();
          Properties props=jwp.getParameters(target);          
          System.out.println("[SimpleGatewayService] Loaded clean RA launch props as: "+props);
          

          // Properties rejects null values. If the inherited launched_from_dynprops is absent,
          // this throws, and the method returns null.
          if (useInheritedSourceLauncher) props.setProperty("launched_from_dynprops",JWLaunchProperties.getProperty("launched_from_dynprops"));
          else props.setProperty("launched_from_dynprops",starter.getCanonicalPath());
          System.out.println("[SimpleGatewayService] Set launched from dynprop as "+props.getProperty("launched_from_dynprops"));
                  
          return props;
      } catch (IOException x)
      {x.printStackTrace();return null;}
      catch (Exception x)
      {x.printStackTrace();return null;}
  }
  
  static class PollThread extends Thread implements UDPListener
  {
      ThreadPool broadcastPool=new ThreadPool("PollBroadcast",2,3,5);
      SimpleGatewayService parent;
      SimpleGatewayID masterid;
      boolean iAmObsolete=false;
      private MachineInUseMonitor inUseMonitor;
      private String udpOrHttpServerURL;
      private UDPClient udpClient;
      private String udpaddr;
      private String serverAddress;
      private String hostnameOfServerAddress;
      private boolean isHTTPS=false;
      private String ipServerAddress;
      private String serverVersion=null;
      HashMap<String,Long> timestamps=new HashMap<String,Long>();
    
      private long httpMillisSleep=5*1000L;
    
      private boolean immediatePingNextTime=false;
      private boolean mustSendBasicInfo=false;
      private boolean mustUploadMonitoringSettings=false;
      private long lastUploadMonitoringSettings=0;

      //values last uploaded, used to detect changes
      private String previousUsername=null;
      private Message previousHostname=null,previousOS=null;

      long lastExecutedPoll;
      LossyTransport serverLossyTransport;
      SecureMessenger secmsg;
      
      JWWindowsOS.RDPSessionInfo[] previousRDPSessions=null;
      
      public int totalAlerts() 
      {
          return alertsMap.size();
      }
      
      private HashMap<String,String> alertsMap=new HashMap<String,String>();
    
      public boolean hasAlert(String ID)
      {return alertsMap.containsKey(ID);}

      public void sendMonitoringSettingsOnNextValidate() {
          mustUploadMonitoringSettings=true;
      }

      /**
       * The flag is set before any immediate send. A failed immediate send is only printed, and
       * the next validate still sends.
       */
      public void sendBasicInfoOnNextValidate(boolean sendNowToo,String nameFromConfig) 
      {
          mustSendBasicInfo=true;
          if (sendNowToo)
          {
              try 
              {
                  sendBasicInfo(nameFromConfig);
              } catch (Exception x)
              { x.printStackTrace(); }
          }
      }
    
      /**
       * A null name is uploaded as "Unknown". The field order here (name, suite build, bundle
       * version, alert clock) is the order the message is read in.
       */
      private void sendBasicInfo(String nameFromConfig) {
    	  System.out.println("[SimpleGatewayService] Uploading basic info");
          Message m=createMessage(1589706757,masterid); // basic info upload
          if (nameFromConfig==null) m.append("Unknown"); else m.append(nameFromConfig);
          m.append(Version.getSsuiteFullBuildVersion());
          m.append(JWSystem.getAppBundleVersion());
          m.append(getMyAlertRegistry().getClock().getCurrentClock());
          secmsg.secureSend(m);
          
          // Clearing these forces the username, hostname and OS uploads below to go out
          // unconditionally. previousRDPSessions is left as is, so RDP info follows only when it
          // differs.
          previousUsername=null;
          previousHostname=null;
          previousOS=null;
          
          //send all subsequent info
          sendUsernameIfChanged();
          sendNetworkIfChanged();
          sendRDPIfChanged();
          sendOSInfoIfChanged();
      }
      
      private AlertRegistry getMyAlertRegistry() {
          return getAlertRegistry(udpOrHttpServerURL);
      }
      /**
       * Does nothing until secmsg exists. Failures are only logged.
       */
      private void sendAlertClock(AlertRegistry areg)
      {
          try 
          {
              if (this.secmsg==null) return;
              
              long curClock = areg.getClock().getCurrentClock();
              Message m=createMessage(1589706778,masterid); // alert clock upload
              m.append(curClock); 
              System.out.println("[Alerts] Sending alert clock "+curClock);
              secmsg.secureSend(m);
          } catch (Throwable t)
          { System.out.println("[SimpleGatewayService] Unable to send alert clock: "+t.getMessage()+" ("+t.getClass()+")"); }
      }
      
      /**
       * The whole built message, header included, is compared with the last one via
       * Message.equals. previousOS is only reached when no exception was thrown, so a failed send
       * is retried on the next call.
       */
      private void sendOSInfoIfChanged() {
          try 
          {
              if (this.secmsg==null) return;

              Message m=createMessage(1589727236,masterid); // OS info upload
              MonitoringMessages.appendOSInfo(m);
              boolean send=(previousOS==null || !m.equals(previousOS));
              if (send)
              {
            	  if (previousOS!=null) System.out.println("[SimpleGatewayService] OS has changed, uploading.");
            	  else System.out.println("[SimpleGatewayService] Uploading OS data.");
                  secmsg.secureSend(m);
              }
              previousOS=m;
          } catch (Throwable t)
          { System.out.println("[SimpleGatewayService] Unable to log new OS info: "+t.getMessage()+" ("+t.getClass()+")"); }            
      }
      
      private void sendNetworkIfChanged() {
          try 
          {
              if (this.secmsg==null) return;

              Message m=createMessage(1589727250,masterid); // network info upload
              MonitoringMessages.appendHostname(m);
              boolean send=(previousHostname==null || !m.equals(previousHostname));
              if (send)
              {
            	  if (previousHostname!=null) System.out.println("[SimpleGatewayService] Hostname has changed, uploading.");
            	  else System.out.println("[SimpleGatewayService] Uploading hostname data.");
                  secmsg.secureSend(m);
              }
              previousHostname=m;
          } catch (Throwable t)
          { System.out.println("[SimpleGatewayService] Unable to log new network info: "+t.getMessage()+" ("+t.getClass()+")"); }  
      }
      
      /**
       * Windows only. A null session list is never sent, but it still replaces
       * previousRDPSessions. That way the next non-null list is uploaded as new.
       */
      private void sendRDPIfChanged() {
          if (!OS.isWindows()) return;
          
          try
          {
              if (this.secmsg==null) return;                

              JWWindowsOS.RDPSessionInfo[] sessionInfo=JWWindowsOS.getWindowsInstance().getRDPSessionInfos();
              boolean send=sessionInfo!=null;
              if (send && previousRDPSessions!=null) if (Arrays.equals(previousRDPSessions,sessionInfo)) send=false;
              
              if (send)
              {
                  Message m=createMessage(1589727252,masterid); // RDP session info upload
                  m.append(sessionInfo.length);
                  for (JWWindowsOS.RDPSessionInfo info:sessionInfo)
                      m.append(MachineInfo.rdpSessionInfoToMessage(info));

                  if (previousRDPSessions!=null) System.out.println("[SimpleGatewayService] RDP session information has changed, uploading.");
                  else System.out.println("[SimpleGatewayService] Uploading RDP session information");
                  secmsg.secureSend(m);
              }
              previousRDPSessions=sessionInfo;              
          } catch (Throwable t)
          { System.out.println("[SimpleGatewayService] Unable to send RDP information: "+t.getMessage()+" ("+t.getClass()+")"); }  
      }
      
      /**
       * The username is compared as a string before any message is built. previousUsername
       * advances only after secureSend returns, so a failed upload is retried.
       */
      private void sendUsernameIfChanged() 
      {
          try 
          {
              if (this.secmsg==null) return;
              
              String newUsername=MonitoringMessages.getUsername();
              boolean send=previousUsername==null || !newUsername.equals(previousUsername);

              if (send)
              {
            	  if (previousUsername!=null) System.out.println("[SimpleGatewayService] Username has changed. Uploading.");
            	  else System.out.println("[SimpleGatewayService] Uploading username data.");
                Message m=createMessage(1589727233,masterid); // username upload
                MonitoringMessages.appendUsername(m);
                secmsg.secureSend(m);
                previousUsername=newUsername;
              }
          } catch (Throwable t)
          { System.out.println("[SimpleGatewayService] Unable to log new username: "+t.getMessage()+" ("+t.getClass()+")"); }                          
      }
  }
  
  /**
   * Every upload starts with the type, then id, auth1 and auth2 in this order.
   */
  private static Message createMessage(int type,SimpleGatewayID masterid)
  {
      Message m=new Message(type);
      m.append(masterid.id);
      m.append(masterid.auth1);
      m.append(masterid.auth2);
      return m;
  }
  
  static int tracking_secMsgSetups=0;
  static Object tracking_LOCK=new Object();
   
  static Object monitoringSwitch_LOCK;
  static int monitoringStateVER = 1;
  static boolean isMonitoring=false;
  
  static long forceSubProcessUntil = 0;
  /**
   * 5 minutes gives 300000 ms past now.
   */
  public static void forceMonitoringOnForRun() {forceMonitoringOnFor(5);}
  public static void forceMonitoringOnFor(int minutes) {
      // minutes*60000 is int arithmetic, so values above 35791 overflow.
      forceSubProcessUntil = SafeClock.currentTimeMillis()+(minutes*60000);
  }
  /**
   * Keys are copied with toArray before lookup. Any registry holding at least one alert counts, as
   * do the saved monitoring flag and an unexpired forced window.
   */
  private static boolean amMonitoringOrAlerting() {
      boolean anyAlerts = false;
      synchronized (alertRegs_LOCK) {
          for (Object key : alertRegs.keySet().toArray()) {
              AlertRegistry reg = alertRegs.get(key);
              if (reg.size()>0) anyAlerts = true;
          }
      }
      return isMonitoring || anyAlerts || SafeClock.currentTimeMillis()<forceSubProcessUntil;
  }
  static long nextMonitoringLaunchAllowed = 0;
  /**
   * After a failed launch, further launch attempts are refused for 60 s. Closing has no such
   * back-off.
   */
  private static void updateMonitoringAppStatus()
  {
      if (amMonitoringOrAlerting()) {
          if (!monitoring.isOn())
          {
              System.out.println("[Monitoring] Launching monitoring app");
              if (System.currentTimeMillis()<nextMonitoringLaunchAllowed) System.out.println("[Monitoring] ***WARNING Monitoring app failed to launch too recently, must wait");
              else
              {
                  try
                  {
                      monitoring.setOn(config.getName(),true,broadcast);
                      System.out.println("[Monitoring] Monitoring app launched OK");
                  } catch (Exception x)
                  {
                      System.out.println("[Monitoring] Unable to launch monitoring app, will not re-attempt for 60s");
                      x.printStackTrace();

                      nextMonitoringLaunchAllowed = System.currentTimeMillis()+60000;
                  }
              }                            
          }
      } else {
          if (monitoring.isOn()) 
          {
              System.out.println("[Monitoring] Closing monitoring app (not required)");
              try {
                  monitoring.setOn(config.getName(), false, broadcast);
                  System.out.println("[Monitoring] Monitoring app closed OK");
              } catch (Exception x) {
                  System.out.println("[Monitoring] Unable to launch monitoring app");
                  x.printStackTrace();
              }
          }
      }
  }
  
  /**
   * Falls back to "monitoring.settings" relative to the working directory when there is no shared
   * folder.
   */
  private static File getMonitoringStateFile (){
      File parent=JWSystem.getAllAppVersionsSharedFolder();
      if (parent==null) return new File("monitoring.settings");      
      return new File(parent,"monitoring.settings");
  }
  
  /**
   * The layout is an int format version followed by the boolean. loadMonitoringState reads them in
   * the same order.
   */
  private static void saveMonitoringState (){
       Message msg = new Message();
       msg.append(monitoringStateVER);
       msg.append(isMonitoring);
       
       System.out.println("[SimpleGatewayService] Saving monitoring state  (file access)");
       try {
           OutputStream out = new FileOutputStream (getMonitoringStateFile());
           MessageUtils.writeMessage(out, msg);
           out.close();
       } catch (Exception x){
           x.printStackTrace();
       }
  }
  
  /**
   * A missing file means monitoring stays off. Any other read error is printed and also leaves it
   * off.
   */
  private static void loadMonitoringState (){
       boolean savedMonitoring = false;
       try {
           System.out.println("[SimpleGatewayService] Loading monitoring state (file access)");
           InputStream in = new FileInputStream (getMonitoringStateFile());
           Message msg = MessageUtils.readMessage(in);
           in.close();
           
           int version = msg.getNextInt();
           savedMonitoring = msg.getNextBoolean(); 
       } catch (FileNotFoundException f){
           //no saved state yet, monitoring stays off
       } catch (Exception x){
           x.printStackTrace();
       }

       System.out.println("[SimpleGatewayService] Monitoring state is "+(savedMonitoring?"On":"Off"));
       // The app status and global events are refreshed even when the saved value matches the
       // current one.
       synchronized (monitoringSwitch_LOCK)
       {
           if (savedMonitoring != isMonitoring){
               isMonitoring = savedMonitoring;               
           }
           try 
           {
               updateMonitoringAppStatus();
               updateGlobalEvents();
           } catch (Exception x)
           {x.printStackTrace();}
       }
  }
  
}
