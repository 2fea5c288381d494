package com.syrorio.sgateway;

import bcutil.BCUtil;

import build.BuildConstants;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.sgateway.common.SGPortUtil;
import com.syrorio.shelp.mdupload.LossyClient;
import com.syrorio.shelp.mdupload.SecureMessenger;
import com.syrorio.shelp.mdupload.SecureMessengerDB;
import com.syrorio.shelp.util.FixedByteBuffer;
import com.syrorio.tests.TestUtils;
import com.syrorio.tests.Testing;
import com.syrorio.utils.ChModUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.ImageIcon;
import jwrapper.jwutils.JWLogging;
import jwrapper.jwutils.JWMacOS;
import jwrapper.jwutils.JWService;
import jwrapper.jwutils.JWSockIPC;
import jwrapper.jwutils.JWSystem;
import jwrapper.jwutils.test.JWTestControl;
import jwrapper.jwutils.test.JWTesting;
import jwrapper.logging.StdLogging;
import jwrapper.updater.JWLaunchProperties;
import jwrapper.updater.LogFolderCleaner;

import utils.ddebug.DDLog;
import utils.files.FileLockUtil;
import utils.ostools.OS;
import utils.ostools.osx.OSXAdapter;
import utils.progtools.HiccupThread;
import utils.swing.images.ImageLoader;

public class SimpleGatewayService
{
   static Object config_LOCK = new Object();
   static SimpleGatewayConfig config;

   static boolean DEBUG_NO_CHMOD = false;

   public static boolean SIMULATE_MULTIPLE_MACHINES = false;

   private static Object SERVICE_SLEEP_LOCK = new Object();
   private static boolean perUserServiceIsAsleep = false;
   private static boolean sleepStatusChanged = false;

   private static ArrayList<PollThread> pollThreads = new ArrayList<PollThread>();

   private static LossyClient lossyclient;

   public static SimpleGatewayID masteridStatic;
   public static long sgTransientId;

   static class ExitThread extends Thread
   {
      ServerSocket ssock;

      public ExitThread(ServerSocket ssock)
      {
         super("ExitThread");
         this.ssock = ssock;
      }

      public void run()
      {
         try
         {
            while (true)
            {
               // Each connection is handed to its own thread, so a slow client does not block
               // further accepts.
               Socket sock = ssock.accept();
               new ExitRequestThread(sock).start();
            }
         }
         catch (OutOfMemoryError x)
         {
            try
            {
               Thread.sleep(3000);
            }
            catch (Throwable t)
            {
            }
            System.exit(0);
         }
         catch (Exception x)
         {
            x.printStackTrace();
         }
      }
   }

   public static PrintStream REAL_STDOUT = null;

   private static boolean TRACK_SESSIONS_AND_EXIT_ON_ZERO = false;
   private static long TRACK_SESSIONS_AND_EXIT_MIN_ZERO_TIME = 2 * 60 * 1000;

   private static FileLockUtil.LockResult lockForSGPort;

   private static LivenessUpdater livenessUpdater;

   static class LivenessUpdater extends Thread
   {
      public LivenessUpdater()
      {
         // Starts itself from the constructor, so creating the object is enough.
         start();
      }

      public void run()
      {
         // Refreshes the liveness file every 10 seconds for the life of the process. Failures are
         // ignored and retried on the next cycle.
         while (true)
         {
            try
            {
               updateLivenessFile();
            }
            catch (Exception x)
            {
            }

            try
            {
               Thread.sleep(1000 * 10);
            }
            catch (Exception x)
            {
            }
         }
      }
   }

   static boolean test_POLLING = false;
   static boolean test_POLLING_CYCLE = false;

   static SessionsTracker sessionsTracker;

   public static void main(String[] args) throws Exception
   {

      if (args.length > 0 && args[0].equals("-exitOnZeroSessions"))
      {
         TRACK_SESSIONS_AND_EXIT_ON_ZERO = true;
         try
         {
            // The argument is in seconds. If it is missing or not a number, the 2-minute default
            // stays. For example "30" gives 30000 ms.
            TRACK_SESSIONS_AND_EXIT_MIN_ZERO_TIME = Long.parseLong(args[1]) * 1000;
         }
         catch (Throwable t)
         {

         }

         sessionsTracker = new SessionsTracker();
         sessionsTracker.start();
      }

      if (!Testing.amTesting())
      {
         new VappCheckThread().start();
      }

      if (Testing.amTesting())
      {
         JWTesting.createFakeAllAppVersionsSharedFolder(JWLaunchProperties.getProperty("INFO_SG_NAME"));
         System.out.println("[RA Testing] using fake config folder " + JWSystem.getAllAppVersionsSharedFolder());
         System.out.println("[RA Testing] setting up IPC");
         JWSockIPC ipc = JWSockIPC.connectChild();
         ipc.setupMultipleChannels();
         System.out.println("[RA Testing] IPC ok starting command handler");
         new TestCommandThread(ipc).start();
      }

      if (Testing.amTesting())
      {
         if (JWLaunchProperties.getPropertyPossiblyNull("INFO_SG_POLLING_CYCLE") != null)
         {
            System.out.println("[RA Testing] Will cycle polling on and off");
            test_POLLING_CYCLE = true;
         }
         if (JWLaunchProperties.getPropertyPossiblyNull("INFO_SG_DEFER") != null)
         {
            System.out.println("[RA Testing] Control deferred, will poll automatically");
            test_POLLING = true;
         }
         else
         {
            if (JWLaunchProperties.getPropertyPossiblyNull("INFO_SG_BEGIN_POLLING") != null)
            {
               System.out.println("[RA Testing] Polling automatically");
               test_POLLING = true;
            }
            else
            {
               System.out.println("[RA Testing] Will wait until asked to poll");
               checkTestPollWait();
            }
         }
      }

      String SGPORT = "Not set";
      // Set before any AWT class loads, so the macOS process runs as a UI element.
      System.setProperty("apple.awt.UIElement", "true");
      // Saved before injectIntoStdout runs below, so it keeps the stream that was in place at
      // startup.
      REAL_STDOUT = System.out;

      recalculateNextCheckDue();

      final boolean SHOW_NO_UI = JWLaunchProperties.getProperty("show_no_ui").equals("true");

      if (!SHOW_NO_UI)
      {
         try
         {
            ImageIcon image = ImageLoader.getImageIcon("images/logos/logo/SH_Green_256x256.png");
            OSXAdapter.setDockIcon(image.getImage());
         }
         catch (Throwable t)
         {
         }
         try
         {
            JWMacOS.setMyOSXAppName(BuildConstants.BUNDLE_SG_SERVICE + " Service");
         }
         catch (Throwable t)
         {
         }
      }

      try
      {
         // The 2L makes the product a long. For example, if the two MB constants summed to 5, the
         // threshold would be 1024000 * 2 * 5 = 10240000 bytes.
         LogFolderCleaner.cleanLogFilesLargerThan(JWSystem.getMyLogFile().getParentFile(), 1024000 * 2L * (StdLogging.DEF_INITIAL_MB + StdLogging.DEF_CIRCULAR_MB));
      }
      catch (Throwable t)
      {
      }

      try
      {
         FixedByteBuffer.injectIntoStdout();
      }
      catch (Throwable t)
      {
         t.printStackTrace();
      }

      try
      {
         CentralDebugging.loadDebugSettings("SimpleGatewayService", false);
      }
      catch (Throwable t)
      {
      }

      HiccupThread.startup();

      try
      {
         // These print the values in effect before the overrides below are set.
         System.out.println("[SimpleGatewayService] TTL = " + java.security.Security.getProperty("networkaddress.cache.ttl"));
         System.out.println("[SimpleGatewayService] Negative TTL = " + java.security.Security.getProperty("networkaddress.cache.negative.ttl"));
      }
      catch (Throwable t)
      {

      }

      try
      {
         System.out.println("[SimpleGatewayService] SH Version: " + Version.getSsuiteFullBuildVersion());
      }
      catch (Throwable t)
      {

      }

      try
      {
         Class clazz = Class.forName("sun.net.InetAddressCachePolicy");
         Field f = clazz.getDeclaredField("cachePolicy");
         f.setAccessible(true);
         System.out.println("[SimpleGatewayService] Verified TTL = " + f.getInt(null));
         Field n = clazz.getDeclaredField("negativeCachePolicy");
         n.setAccessible(true);
         System.out.println("[SimpleGatewayService] Verified Negative TTL = " + n.getInt(null));

      }
      catch (Throwable t)
      {

      }

      try
      {
         System.out.println("Trying to enable service recovery (on windows only)");
         JWService.setServiceRestartOnFailure(JWService.getDefaultServiceName(), true, false);
      }
      catch (Throwable t)
      {
         t.printStackTrace();
      }

      // Set before any network activity later in startup, so DNS results expire after 30 seconds
      // and failed lookups after 10.
      java.security.Security.setProperty("networkaddress.cache.ttl", "30");
      java.security.Security.setProperty("networkaddress.cache.negative.ttl", "10");

      // Connect and read timeouts are 35 seconds. At most 2 keep-alive connections are kept per
      // destination.
      System.setProperty("sun.net.client.defaultConnectTimeout", "35000");
      System.setProperty("sun.net.client.defaultReadTimeout", "35000");
      System.setProperty("http.agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-GB; rv:1.8.1.16) Gecko/20080702 Firefox/2.0.0.16");
      System.setProperty("http.keepAlive", "true");
      System.setProperty("http.maxConnections", "2");

      loadNativeLibraries();
      registerNativeEventListener();

      writeVersionTxtFile();

      SecureMessenger.compressAllSends(true);
      // Drawn fresh on every process start, unlike the persisted master id.
      sgTransientId = BCUtil.getSecureRandom().nextLong();

      try
      {
         if (!JWTesting.amTesting() && !SIMULATE_MULTIPLE_MACHINES)
         {
            File sgportFile = SGPortUtil.getSGPortFile(true);

            System.out.println("[SimpleGatewayService] Got port file " + sgportFile + " (exists=" + sgportFile.exists() + ")");

            // Waits up to 60 seconds for the lock. A null result becomes an IOException, which
            // reaches the outer Throwable handler and exits with status 1.
            lockForSGPort = SGPortUtil.getLockForSGPortOrTimeout(sgportFile, 60000);

            if (lockForSGPort == null)
            {
               System.out.println("************************************************************************************");
               System.out.println("* [Error] The service was unable to lock the lock file. After trying for 60 seconds it is giving up.");
               System.out.println("************************************************************************************");
               throw new IOException("Service was unable to lock lock file for " + sgportFile.getAbsolutePath());
            }

            System.out.println("[SimpleGatewayService] Got lock file " + lockForSGPort.lockFile.getAbsolutePath() + " (exists=" + lockForSGPort.lockFile.exists() + ")");

            // try two ports offset by the current directory, otherwise
            // use a random free port
            ServerSocket ssock = null;

            try
            {
               if (ssock == null)
               {
                  // Tries two offset ports in turn. A bind failure is swallowed so the next choice
                  // is tried. Binding to localhost keeps the socket off external interfaces.
                  ssock = new ServerSocket(5653 + modCurrentDirToValue5000(), 0, InetAddress.getByName("localhost"));
               }
            }
            catch (Exception x)
            {
            }

            try
            {
               if (ssock == null)
               {
                  ssock = new ServerSocket(56563 + modCurrentDirToValue5000(), 0, InetAddress.getByName("localhost"));
               }
            }
            catch (Exception x)
            {
            }

            if (ssock == null)
            {
               // Port 0 lets the OS pick any free port. Failure here is not caught locally.
               ssock = new ServerSocket(0, 0, InetAddress.getByName("localhost"));
            }

            int port = ssock.getLocalPort();

            System.out.println("[SimpleGatewayService] SG Port file writing  (file access). Bound to port " + port);

            // The port file is written only after binding succeeded, as the decimal port number in
            // UTF-8 with no newline.
            FileOutputStream fout = new FileOutputStream(sgportFile);
            fout.write(("" + port).getBytes("UTF8"));
            fout.flush();
            fout.close();

            if (!DEBUG_NO_CHMOD)
               ChModUtil.chmodReadForAllMacOnly(new File("."));

            // Started only in the non-test, single-machine path. Test runs get no exit socket.
            new ExitThread(ssock).start();
         }

         lossyclient = new LossyClient();
         lossyclient.init(new LossyClientSgListener(), BCUtil.getSecureRandom());

         SimpleGatewayID masterid = SimpleGatewayID.loadOrCreate(SIMULATE_MULTIPLE_MACHINES);

         masteridStatic = masterid;

         if (OS.isWindows())
         {
            livenessUpdater = new LivenessUpdater();
         }

         File configFile = SimpleGatewayConfig.getConfigLocation();

         System.out.println("[SimpleGatewayService] Loading config from " + configFile);

         try
         {
            reloadConfig();
         }
         catch (Exception x)
         {
            System.out.println("[SimpleGatewayService] No config file found (serviceconfig.xml), creating empty config");
            config = new SimpleGatewayConfig();
            config.subsituteMacros();
            config.allowMonitoring = true;
            config.allowRecovery = true;
            config.allowScripting = true;
            resaveConfig();
         }

         String deferTestControlHost = null;

         if (Testing.amTesting())
         {
            System.out.println("[RA Testing] Creating fake config");

            String serverURL = JWLaunchProperties.getProperty("INFO_SG_URL");
            String myname = JWLaunchProperties.getProperty("INFO_SG_NAME");
            String mygroup = JWLaunchProperties.getProperty("INFO_SG_GROUP");
            deferTestControlHost = JWLaunchProperties.getPropertyPossiblyNull("INFO_SG_DEFER");

            System.out.println("[RA Testing] Will run against " + serverURL);
            System.out.println("[RA Testing] Will be named " + myname + " inside " + mygroup);

            // Test launches override the URL and name and persist them, so later reloads see the
            // same values.
            config.setURLs(new String[] { serverURL });
            config.setName(mygroup + myname);

            System.out.println("[RA Testing] using fake config folder " + JWSystem.getAllAppVersionsSharedFolder());

            resaveConfig();
         }

         System.out.println("[SimpleGatewayService] Setting proxy from config file");

         SimpleGatewayConfig.setJavaUrlProxyFromConfig(config);

         if (!DEBUG_NO_CHMOD)
            ChModUtil.chmodReadForAllMacOnly(new File("."));

         if (!DEBUG_NO_CHMOD)
            ChModUtil.chmodFreeForAllMacOnly(configFile);

         if (CentralDebugging.DDEBUG_ON)
            DDLog.setProcess("Remote Access Service");

         if (CentralDebugging.DDEBUG_ON)
            DDLog.aliasMaster(config.getName(), masterid.getID());

         if (CentralDebugging.DDEBUG_ON)
            DDLog.alias(config.getName(), "" + masterid.id);

         if (CentralDebugging.DDEBUG_ON)
            DDLog.alias(config.getName(), config);

         if (CentralDebugging.DDEBUG_ON)
            DDLog.log(config, "Loading all Secure Messengers");

         System.out.println("[SimpleGatewayService] Picking up Secure Messengers DB");
         SecureMessengerDB.setDatabaseFolder(new File(JWSystem.getAllAppVersionsSharedFolder(), "secmsg"), null, 1000);

         // A newly created master id invalidates all stored secure messengers.
         if (masterid.isNew())
         {
            System.out.println("[SimpleGatewayService] New ID, removing all SecMsgs");
            if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
               DDLog.log(config, "Master ID is new, removing all Secure Messengers");
            SecureMessengerDB.clearAllSecureMessengers();
         }

         if (TRACK_SESSIONS_AND_EXIT_ON_ZERO)
         {
            System.out.println("[SimpleGatewayService] Will exit on zero sessions (after " + TRACK_SESSIONS_AND_EXIT_MIN_ZERO_TIME + "ms)");
         }
         
         System.out.println("[SimpleGatewayService] Writing success");

         if (!SIMULATE_MULTIPLE_MACHINES)
         {
            try
            {
               // Result 1 marks a successful launch. The failure handlers below write 2.
               JWLogging.writeProcessResult(1);
            }
            catch (Throwable t)
            {
            }
         }
         if (OS.isWindows())
         {
            addToWindowsFirewall();
         }
         if (deferTestControlHost != null)
         {
            JWTestControl.shareJWT(new SGTestInstance(), deferTestControlHost, TestUtils.TESTCONTROL_PORT);

            JWTesting.reportSuccess("Remote Access Service Launch");
         }

         boolean checkPolling = true;

         while (true)
         {
            synchronized (config_LOCK)
            {
               // The reload check sits left of the OR so it runs on every pass, even while a poll
               // recheck is already pending; checkPolling starts true so the first pass builds the
               // poll threads.
               checkPolling = reloadConfigIfRequired(configFile) || checkPolling;

               // Without the uniqueness lock this process polls nothing and keeps retrying every 5
               // seconds. The wait releases only SERVICE_SLEEP_LOCK, so config_LOCK stays held for
               // those 5 seconds.
               if (!perUserServiceIsAsleep && !tryGrabUniquenessLock())
               {
                  synchronized (SERVICE_SLEEP_LOCK)
                  {
                     SERVICE_SLEEP_LOCK.wait(5000);
                  }
                  continue;
               }

               if (checkPolling || sleepStatusChanged)
               {
                  System.out.println("[SimpleGatewayService] Checking polling status");

                  sleepStatusChanged = false;

                  HashMap<String, String> requiredURLsMap = new HashMap<String, String>();

                  // While asleep the required set is empty, so every existing poll thread is
                  // marked obsolete and none is started.
                  String[] urls;
                  if (perUserServiceIsAsleep)
                  {
                     urls = new String[0];
                  }
                  else
                  {
                     urls = config.getSafeURLs();
                  }

                  // Keying by URL collapses duplicate entries, so each distinct URL gets one
                  // thread.
                  for (int i = 0; i < urls.length; i++)
                  {
                     requiredURLsMap.put(urls[i], urls[i]);
                     System.out.println("[SimpleGatewayService] Required URL: " + urls[i]);
                  }

                  ArrayList<PollThread> newthreads = new ArrayList<PollThread>();

                  // Threads whose URL is still required are kept and their URL is removed from the
                  // map. Whatever remains in the map afterwards needs a new thread.
                  for (PollThread pt : pollThreads)
                  {
                     if (!requiredURLsMap.containsKey(pt.udpOrHttpServerURL))
                     {
                        System.out.println("[SimpleGatewayService] Thread for URL " + pt.udpOrHttpServerURL + " no longer required");
                        pt.iAmObsolete = true;
                     }
                     else
                     {
                        System.out.println("[SimpleGatewayService] Thread for URL " + pt.udpOrHttpServerURL + " still required");
                        requiredURLsMap.remove(pt.udpOrHttpServerURL);
                        newthreads.add(pt);
                     }
                  }

                  for (String uncateredForURL : requiredURLsMap.keySet())
                  {
                     System.out.println("[SimpleGatewayService] Thread for URL " + uncateredForURL + " now required");
                     newthreads.add(poll(uncateredForURL, masterid));
                  }

                  // The field is swapped for a new list rather than edited in place. Obsolete
                  // threads are only flagged here and drop out of the list.
                  pollThreads = newthreads;

                  recheckAllPollThreadServerVersions();

                  System.out.println("[SimpleGatewayService] Loading monitoring state");
                  loadMonitoringState();

                  checkPolling = false;
               }

               // A thread that has not polled for 7 minutes (420000 ms) gets interrupted. Its
               // timestamp is reset first, so it is interrupted at most once per 7 minutes and not
               // on every 5-second pass.
               long stuckMins = 7;
               long stuckPoller = System.currentTimeMillis() - stuckMins * 60000L;

               for (PollThread pt : pollThreads)
               {
                  if (pt.lastExecutedPoll < stuckPoller)
                  {
                     System.out.println("[SimpleGatewayService] Poll thread for " + pt.serverAddress + " appears to be stuck (done nothing for " + stuckMins + " mins), will try to wake up");
                     pt.lastExecutedPoll = System.currentTimeMillis(); // reset
                     if (!Testing.amTesting())
                        pt.interrupt();
                  }
               }
            }

            // promptConfigReload notifies this lock, so a reload check can start before the 5
            // seconds are up.
            synchronized (SERVICE_SLEEP_LOCK)
            {
               SERVICE_SLEEP_LOCK.wait(5000);
            }
         }

      }
      catch (BindException t)
      {
         JWLogging.appendProcessTrace(t);
         JWLogging.writeProcessResult(2);
         System.out.println("An instance of the SimpleGateway Service is already running (" + SGPORT + ")");
         System.out.println("Exit in 5 seconds...");
         Thread.sleep(5000);
         System.exit(1);

      }
      catch (Throwable t)
      {
         JWLogging.appendProcessTrace(t);
         JWLogging.writeProcessResult(2);

         t.printStackTrace();
         Thread.sleep(5000);
         System.exit(1);
      }
   }

   private static boolean reloadConfigIfRequired(File configFile)
   {
      // Any difference in modification time triggers a reload, whether the file is newer or older.
      if (configFile.lastModified() != config.getLastModified())
      {
         try
         {
            System.out.println("[SimpleGatewayService] Re-reading config file");

            reloadConfig();

            if (CentralDebugging.DDEBUG_ON)
               DDLog.alias(config.getName(), config);

            if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
               DDLog.log(config, "Config reloaded");

            SimpleGatewayConfig.setJavaUrlProxyFromConfig(config);

            return true;
         }
         catch (Exception x)
         {
            // The loaded config's timestamp is unchanged on failure, so the next loop pass retries
            // the read after this 15-second pause.
            x.printStackTrace();
            // don't crash, just wait 15 seconds then re-read it (as we might
            // have been caught while resaving)
            try
            {
               Thread.sleep(15000);
               return false;
            }
            catch (InterruptedException e)
            {
               e.printStackTrace();
               return false;
            }
         }
      }

      return false;
   }

   private static void resaveConfig()
         throws Exception
   {
      // Intrinsic locks are reentrant, so calling this while config_LOCK is already held does not
      // deadlock.
      synchronized (config_LOCK)
      {
         System.out.println("[SimpleGatewayService] Saving config.");
         File configFile = SimpleGatewayConfig.getConfigLocation();
         config.save(configFile, true);
      }
   }

   private static void resendBasicInfo()
   {
      try
      {
         String configName = getNameFromConfigWithLock();

         for (int i = 0; i < pollThreads.size(); i++)
         {
            // Failures are caught per thread, so one failing poll thread does not stop the rest
            // from being updated.
            try
            {
               PollThread pt = pollThreads.get(i);

               pt.sendMonitoringSettingsOnNextValidate();
               pt.sendBasicInfoOnNextValidate(false, configName);

               pt.wakeUpAndPingNow();
            }
            catch (Exception x)
            {
               x.printStackTrace();
            }
         }
      }
      catch (Exception x)
      {
         x.printStackTrace();
      }
   }

   private static void promptConfigReload()
   {
      // notify wakes the main loop's wait early, but only if it is currently waiting.
      synchronized (SERVICE_SLEEP_LOCK)
      {
         SERVICE_SLEEP_LOCK.notify();
      }
   }
}
