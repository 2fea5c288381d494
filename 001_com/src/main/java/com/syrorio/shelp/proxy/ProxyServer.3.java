package com.syrorio.shelp.proxy;

import bcutil.BCUtil;

import com.syrorio.BuildDateUtil;
import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.NodeLinkStatusAdapter;
import com.syrorio.nodelink.utils.ClockChangeListener;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.util.BCUtilMessenger;
import com.syrorio.shelp.util.ConnectionDiagnosis;
import com.syrorio.shelp.util.TrialLogger;
import com.syrorio.shelp.util.security.SecurityUtil;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.entropy.EntropyGatherer;
import com.syrorio.utils.entropy.TimedEntropyWrap;
import com.syrorio.utils.multiplex.MultiplexerInputStream;
import com.syrorio.utils.multiplex.MultiplexerOutputStream;
import com.syrorio.utils.random.GenericRandom;
import com.syrorio.utils.random.ISAAC;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import utils.message.BasicMTTransactionServer;
import utils.message.MTTransactionServer;
import utils.message.Message;
import utils.message.TransactionListener;
import utils.message.TransactionServerListener;
import utils.progtools.statemonitor.CollectionsIntrospector;
import utils.site.transact.TrialUtil;
import utils.switches.Switches;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UnrecognisedPacketHandler;

public class ProxyServer implements MachineChangeListener, NodeLinkFactoryHandler, PC, AccessManager, UDPListener, UnrecognisedPacketHandler, LossyMessageHandler, SecureMessengerListener, SecureMessengerTransportProvider, AlertAllocationListener, NotificationRegistry.NotificationImplementor, ClockChangeListener
{

  public static CollectionsIntrospector STATEMONITOR = new CollectionsIntrospector();

  private Object tech_LOCK = new Object();
  private ArrayList<OutputStream> techs = new ArrayList<OutputStream>();
  private HashMap<OutputStream, TechTransactionListener> techTransListeners = new HashMap<OutputStream, TechTransactionListener>();
  private SessionIDRepository credentialsToSessionIDs = new SessionIDRepository();

  private SessionHistoryRepository historyRepository;

  int LICENSE_MODE = 0;
  boolean monitorOnly = false;
  boolean allowsManagement = false;

  class TwoFactorCode
  {
    String code;
    long timeoutTime;

    public TwoFactorCode(String code)
    {
      this.code = code;
      // A code is accepted for three minutes after it is issued: 1000 * 60 * 3 = 180000 ms.
      this.timeoutTime = System.currentTimeMillis() + 1000 * 60 * 3;
    }

    public boolean matches(String responseCode)
    {
      return this.code.equals(responseCode);
    }

    public boolean hasExpired()
    {
      if (System.currentTimeMillis() > timeoutTime)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
  }

  public void nodeLinkConnected(NodeLink sock)
  {
    Debugger.info("Incoming connection");

    if (Switches.SH_internalProxyServerStateTracking)
    {
      STATEMONITOR.buildCollectionsList(sock, "NodeLink");
    }

    // A condenser node accepts no NodeLink connections at all, whatever the peer sends.
    if (isCondenserNode())
    {
      try
      {
        System.out.println("[CondenserNode] Refusing NL connection: " + sock.getHumanReadableTransportSpecificRemoteIdentifier());
      }
      catch (Exception x)
      {
        System.out.println("[CondenserNode] Refusing NL connection: " + sock);
      }

      sock.stop();
      return;
    }

    try
    {
      // Get the version for compatibility

      long magic = StreamUtils.readLong(sock.getInputStream());

      // Any number of ping longs may come before the real connection magic. Each is echoed back
      // unchanged, and the next long is then read as the magic again.
      while (magic == 653377110706450433L) // The ping version is a true oddity, instead of consuming what is intended to say what kind of connect we have, it just reads off a long and then sends it back as a pong
      {
        StreamUtils.writeLong(sock.getOutputStream(), magic);
        sock.getOutputStream().flush();
        magic = StreamUtils.readLong(sock.getInputStream());
      }

      if (magic == 1994197361387338021L)
      {
        if (CentralDebugging.TECH_CLIENT_HANDLING)
        {
          System.out.println("[TC Handling] Old Tech connected");
        }
        sock.setFriendlyName("OldTech");
        badVersionConnected(sock);
        return;
      }
      if (magic == 694539216749094710L)
      {
        if (CentralDebugging.TECH_CLIENT_HANDLING)
        {
          System.out.println("[TC Handling] Old Cust connected");
        }
        sock.setFriendlyName("OldCust");
        badVersionConnected(sock);
        return;
      }
      if (magic == 9611646359594241L)
      {
        if (CentralDebugging.TECH_CLIENT_HANDLING)
        {
          System.out.println("[TC Handling] Old Service connected");
        }
        sock.setFriendlyName("OldService");
        badVersionConnected(sock);
        return;
      }

      if (magic == 944162751881113601L)
      {
        if (CentralDebugging.TECH_CLIENT_HANDLING)
        {
          System.out.println("[TC Handling] Diagnostic connection");
        }
        sock.setFriendlyName("Diagnosis");
        diagnoseConnection(sock);
        return;
      }

      if (magic == BuildDateUtil.getTechMagicBuildDate())
      {
        if (CentralDebugging.TECH_CLIENT_HANDLING)
        {
          System.out.println("[TC Handling] Valid tech connected");
        }
        sock.setFriendlyName("AnonTech");
        techConnected(sock);
        return;
      }

      if (magic == BuildDateUtil.getCustMagicBuildDate())
      {
        if (CentralDebugging.TECH_CLIENT_HANDLING)
        {
          System.out.println("[TC Handling] Valid customer connected");
        }
        sock.setFriendlyName("AnonCust");
        customerConnected(sock);
        return;
      }

      if (magic == BuildDateUtil.getServiceMagicBuildDate())
      {
        if (CentralDebugging.TECH_CLIENT_HANDLING)
        {
          System.out.println("[TC Handling] Valid service connected");
        }
        sock.setFriendlyName("AnonService");
        serviceConnected(sock);
        return;
      }

      if (magic == BuildDateUtil.getPatchMagicBuildDate())
      {
        if (CentralDebugging.TECH_CLIENT_HANDLING)
        {
          System.out.println("[TC Handling] Valid patch connected");
        }
        sock.setFriendlyName("AnonPatch");
        patchConnected(sock);
        return;
      }

      if (magic == BuildDateUtil.getBigPipeMagicBuildDate())
      {
        if (CentralDebugging.TECH_CLIENT_HANDLING)
        {
          System.out.println("[TC Handling] Valid big pipe connected " + sock);
        }
        sock.setFriendlyName("AnonBigPipe");
        bigPipeConnected(sock);
        return;
      }

      // Any magic not matched above gets the same bad-version reply as the old clients.
      if (CentralDebugging.TECH_CLIENT_HANDLING)
        System.out.println("[TC Handling] Unknown connection " + magic + " (vs " + BuildDateUtil.getTechMagicBuildDate() + "/" + BuildDateUtil.getCustMagicBuildDate() + "/" + BuildDateUtil.getServiceMagicBuildDate() + ")");
      sock.setFriendlyName("UnknownMagic");
      badVersionConnected(sock);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Debugger.warning("Incoming connection failed", e);
    }
  }

  private TechTransactionListener getTechTransactionListenerFor(TechUser user)
  {
    synchronized (tech_LOCK)
    {
      // Linear scan under the tech lock; returns the first listener whose user is equal, or null
      // when none matches.
      for (TechTransactionListener l : techTransListeners.values())
      {
        if (l.techUser.equals(user))
        {
          return l;
        }
      }

      return null;
    }
  }

  private void diagnoseConnection(NodeLink sock)
  {
    // The diagnosis runs on its own thread so that nodeLinkConnected returns at once.
    new ConnectionDiagnoseThread(sock).start();
  }

  class ConnectionDiagnoseThread extends Thread
  {
    NodeLink sock;
    OutputStream out;
    InputStream in;

    public ConnectionDiagnoseThread(NodeLink sock)
    {
      super("ConnectionDiagnoseThread");
      this.sock = sock;
    }

    public void run()
    {
      System.out.println("Connection diagnosis requested from " + sock);
      this.out = sock.getOutputStream();
      this.in = sock.getInputStream();

      try
      {
        // Inform connecting node that we are real:
        StreamUtils.writeInt(sock.getOutputStream(), 1);
        sock.getOutputStream().flush();

        ConnectionDiagnosis diag = new ConnectionDiagnosis();
        // We then serve the remainder of the diagnostic connection and disconnect:
        diag.serveDiagnosis(sock);
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
    }
  }

  public void badVersionConnected(NodeLink sock)
          throws IOException
  {
    // This reply runs on the caller's thread, so nodeLinkConnected stays blocked for the 5 second
    // pause before the link is stopped.
    StreamUtils.writeLong(sock.getOutputStream(), 262650737911143L);
    sock.getOutputStream().flush();
    try
    {
      Thread.sleep(5000L);
    }
    catch (Exception ignored)
    {
    }
    sock.stop();
  }

  private Message getTrialMarkersMessage()
  {
    Message trialMarkers = new Message();
    try
    {
      TrialUtil tu = new TrialUtil(new File("configuration"));
      File markers = tu.getTrialsDir();
      File[] list = markers.listFiles();

      // listFiles gives null when the directory cannot be read; the message is then empty.
      if (list != null)
      {
        for (File marker : list)
        {
          String feature = TrialUtil.getFeatureFromTrialMarker(marker);
          if (feature != null)
          {
            trialMarkers.append(feature);
            trialMarkers.append(tu.getRawLocalTrialMarker(feature));
          }
        }
      }
    }
    catch (Exception x)
    {
      x.printStackTrace();
    }
    return trialMarkers;
  }

  EntropyGatherer ent = new TimedEntropyWrap();
  GenericRandom rnd_sun = new ISAAC();

  public void techConnected(NodeLink sock)
          throws IOException
  {
    if (CentralDebugging.TECH_CLIENT_HANDLING)
    {
      System.out.println("[TC Handling] Setting up security");
    }
    BCUtil bcu = echoAndHandshake(sock, BuildDateUtil.getTechMagicBuildDate());

    if (CentralDebugging.TECH_CLIENT_HANDLING)
    {
      System.out.println("[TC Handling] Security ready");
    }

    if (CentralDebugging.TECH_CLIENT_HANDLING)
    {
      System.out.println("[TC Handling] Reading login");
    }
    Message muser = BCUtilMessenger.readMsg(bcu, sock.getInputStream());
    if (CentralDebugging.TECH_CLIENT_HANDLING)
    {
      System.out.println("[TC Handling] Got login");
    }

    String username = (String) muser.get(0);
    String pass = (String) muser.get(1);
    TrialLogger.logTrialAction("New technician login " + username);

    sock.setFriendlyName("Tech " + username);

    String group = muser.getAsString(2);
    long sessionID = muser.getAsLong(3);
    String twoTierKey = muser.getAsString(4);

    // A blank name or the literal text "null" counts as no username; the log then shows the admin
    // name in its place.
    if ((username != null) && (username.trim().length() == 0))
    {
      username = null;
    }
    if ((username != null) && (username.equalsIgnoreCase("null")))
    {
      username = null;
    }

    // The group gets the same treatment, so a blank or "null" group resolves as no group.
    if (group != null)
    {
      if (group.equalsIgnoreCase("null"))
      {
        group = null;
      }
      else if (group.trim().length() == 0)
      {
        group = null;
      }
    }

    Debugger.info("[Authentication] Valid tech connection attempt " + username + " (U=" + (username == null ? OemBranding.OEM_ADMIN_USERNAME : username) + ") (G=" + group + "), checking password...");

    boolean loginOK = false;
    TechUser loggedInUser = null;

    String ipAddress = null;
    try
    {
      ipAddress = sock.getHumanReadableTransportSpecificRemoteIdentifier();
      System.out.println("[ProxyServer] Incoming IP identified as " + ipAddress);
    }
    catch (Exception e)
    {
      System.out.println("[ProxyServer] Could not identify incoming connection source address (" + e.getMessage() + ")");
    }

    LoginType loginType = new LoginType();
    loggedInUser = doTechnicianLogin(ipAddress, username, pass, group, loginType);

    if (loggedInUser != null)
    {
      loginOK = true;
    }

    if (!loginOK)
    {
      if ((pass != null) && (pass.length() == 0))
      {
        Debugger.info("Password <empty>, disconnecting tech now");
      }
      else
      {
        Debugger.info("Password INCORRECT, disconnecting tech now");
      }
      try
      {
        // Failed logins are answered only after this pause, for empty and wrong passwords alike.
        Thread.sleep(300L);
      }
      catch (Exception ignored)
      {
      }

      StreamUtils.writeInt(sock.getOutputStream(), -1);
      sock.getOutputStream().flush();

      // The pause after sending -1 lets the peer read the failure before the link is stopped.
      try
      {
        Thread.sleep(1000L);
      }
      catch (Exception ignored)
      {
      }
      try
      {
        sock.stop();
      }
      catch (Exception ignored)
      {
      }
      return;
    }

    try
    {
      sock.setFriendlyName("Tech " + loggedInUser.getDefaultName());
    }
    catch (Exception x)
    {
      x.printStackTrace();
    }

    Debugger.info("Password OK, tech connected");

    // Setup the Two Tier Authentication info
    boolean sendTwoTierKey = false;
    String twoTierKeyHostname = null;
    TechGroup loginGroup = loggedInUser.resolveChosenGroupToNamedGroup(ServerConfig.get().getGroupByName(group));
    boolean alreadyTwoTierVerified = false;

    boolean isTechGroupTwoTier = loginGroup != null && loginGroup.isTwoTier && loginGroup.isValidTwoTierConfiguration();
    // The admin check compares object identity with the configured server admin, not login names.
    boolean isServerAdminTwoTier = ServerConfig.get().serverAdmin == loggedInUser && ServerConfig.get().adminTwoTierAuthentication && ServerConfig.get().isValidTwoTierAdminConfiguration();
    if (isTechGroupTwoTier || isServerAdminTwoTier)
    {
      boolean isTwoTierKeyValid = ProxyTwoTierKeyManager.getInstance().isValidKey(loggedInUser, twoTierKey);
      if (isTwoTierKeyValid)
      {
        System.out.println("[ProxyServer] Verfied user " + loggedInUser.login + " with two tier authentication key.");
      }
      else
      {
        // A session ID already stored for this user and group skips the code step.
        if (sessionID != 0)
        {
          System.out.println("[ProxyServer] Session ID is " + sessionID);
          // get the session key for this user
          int groupUniqueID = 0;
          if (loginGroup != null)
          {
            groupUniqueID = loginGroup.uniqueID;
          }
          String keyForUser = getKeyForUser(loggedInUser.uniqueID, groupUniqueID);
          alreadyTwoTierVerified = credentialsToSessionIDs.exists(keyForUser, sessionID);

          if (alreadyTwoTierVerified)
          {
            System.out.println("[ProxyServer] Verfied user " + loggedInUser.login + " with existing session.");
          }
        }
        else
        {
          System.out.println("[ProxyServer] No session ID passed in");
        }

        if (!alreadyTwoTierVerified)
        {
          try
          {
            ArrayList<TwoFactorCode> listOfCodes = new ArrayList<TwoFactorCode>();
            int failedCodeAttempts = 0;
            boolean allowRemember = false;
            String newCode;
            String emailAddress;

            if (isTechGroupTwoTier)
            {
              newCode = TwoTierAuthentication.sendAuthenticationCode(loggedInUser, loginGroup);
              emailAddress = loggedInUser.emailAddress;
              allowRemember = loginGroup.getTwoTierRememberMachine();
            }
            else
            {
              emailAddress = ServerConfig.get().adminTwoTierEmailAddress;
              newCode = TwoTierAuthentication.sendAuthenticationToAdmin(emailAddress);
              allowRemember = ServerConfig.get().adminTwoTierRememberMachine;
            }

            listOfCodes.add(new TwoFactorCode(newCode));

            boolean correctCodeReceived = false;
            while (!correctCodeReceived)
            {
              // Send AuthRequired
              StreamUtils.writeInt(sock.getOutputStream(), 100);
              Message emailMessage = new Message();
              // Send Email Address
              emailMessage.append(emailAddress);
              emailMessage.append(allowRemember);
              BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), emailMessage);
              sock.getOutputStream().flush();

              // Wait for response
              Message readMessage = BCUtilMessenger.readMsg(bcu, sock.getInputStream());
              // Type 110 asks for a fresh code. Older unexpired codes still count, and the loop
              // re-sends the 100 prompt without counting a failed attempt.
              if (readMessage.getType() == 110)
              {
                if (isTechGroupTwoTier)
                {
                  newCode = TwoTierAuthentication.sendAuthenticationCode(loggedInUser, loginGroup);
                }
                else
                {
                  newCode = TwoTierAuthentication.sendAuthenticationToAdmin(emailAddress);
                }
                listOfCodes.add(new TwoFactorCode(newCode));

                // The limit counts codes still held, not resends made. The first code plus five
                // resends makes six and ends the connection, but expired codes pruned after a
                // wrong answer lower the count again.
                if (listOfCodes.size() > 5)
                {
                  throw new Exception("Two tier authentication code retry limit reached. Terminating connection.");
                }
                continue;
              }
              else
              {
                // Any other type is taken as an answer: the code string, then a flag asking for a
                // two-tier key, then a hostname only when that flag is true.
                String responseCode = readMessage.getNextString();
                sendTwoTierKey = readMessage.getNextBoolean();
                if (sendTwoTierKey)
                {
                  twoTierKeyHostname = readMessage.getNextString();
                }

                // Codes are checked newest first and walked backwards so that removing an expired
                // entry never shifts one not yet visited. Expired codes are dropped only here, on
                // a submitted answer; a match stops the walk, so older entries may stay in the
                // list.
                for (int i = listOfCodes.size() - 1; i >= 0; i--)
                {
                  TwoFactorCode code = listOfCodes.get(i);
                  if (code.hasExpired())
                  {
                    listOfCodes.remove(i);
                  }
                  else
                  {
                    correctCodeReceived = code.matches(responseCode);
                    if (correctCodeReceived)
                    {
                      break;
                    }
                  }
                }

                if (!correctCodeReceived)
                {
                  failedCodeAttempts++;
                  // Wrong answers are counted across resends, so the fifth wrong code ends the
                  // connection whatever else happened.
                  if (failedCodeAttempts >= 5)
                  {
                    throw new Exception("Two tier authentication code attempt limit reached. Terminating connection.");
                  }
                }
              }
            }

            // A fresh session ID is made only after a code was verified. A valid two-tier key or
            // an already known session keeps the ID sent by the client, which may be 0.
            if (sessionID == 0)
            {
              sessionID = SecurityUtil.nextSecureID();
            }

          }
          catch (Exception e)
          {
            System.out.println("[ProxyServer] Unable to send and process two tier authentication code (" + e.getMessage() + ")");
            e.printStackTrace();

            // Any failure in the code exchange, including both limits, gives the same -1 reply and
            // closes the link after three seconds.
            StreamUtils.writeInt(sock.getOutputStream(), -1);
            sock.getOutputStream().flush();

            try
            {
              Thread.sleep(3000L);
            }
            catch (Exception ignored)
            {
            }
            try
            {
              sock.stop();
            }
            catch (Exception ignored)
            {
            }
            return;
          }
        }
      }
    }

    // Reply order on success: status 1, then the key string only when one was requested, then the
    // encrypted details message. The client must read them in this order.
    StreamUtils.writeInt(sock.getOutputStream(), 1);

    if (sendTwoTierKey)
    {
      StreamUtils.writeStringUTF8(sock.getOutputStream(), ProxyTwoTierKeyManager.getInstance().generateNewKey(loggedInUser, twoTierKeyHostname));
    }

    Message additionalMessage = new Message();
    // The order of these fields is the order the client reads them. The hostname is always
    // present, as an empty string when none is configured.
    additionalMessage.append(sessionID);
    TransientTechUser u = loggedInUser.getTransientProperties(loginGroup, loginType);
    additionalMessage.append(u.toMessage());
    String hostname = ServerConfig.get().getHostname(loginGroup);
    if (hostname != null)
    {
      additionalMessage.append(hostname);
    }
    else
    {
      additionalMessage.append("");
    }

    additionalMessage.append(historyRepository.getOldestSessionDate());
    additionalMessage.append(LICENSE_MODE);
    additionalMessage.append(monitorOnly);
    additionalMessage.append(allowsManagement);
    additionalMessage.append(getTrialMarkersMessage());
    BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), additionalMessage);
    sock.getOutputStream().flush();

    MultiplexerOutputStream mxout = new MultiplexerOutputStream(sock.getOutputStream());
    MultiplexerInputStream mxin = new MultiplexerInputStream(sock.getInputStream(), "Proxy-TechClientDemultiplexer");
    // Channel 0 of the multiplexer carries the transaction server and channel 1 carries
    // notifications. The notification stream is the key for this tech in techs and
    // techTransListeners.
    final OutputStream notifyOut = mxout.getOutputStream((short) 1);
    if (CentralDebugging.PRINT_GROUP_CONCURRENCY_LIMITING)
           System.out.println("[GroupConcurrencyLimit] Creating tech transaction handler with group " + group + " = " + loginGroup);
    final TechTransactionListener techListener = new TechTransactionListener(sock, mxin, mxout, notifyOut, loggedInUser, loginGroup, bcu, sessionID);
    // The session is stored before the server is set up; the catch below removes it again if setup
    // fails.
    registerSessionID(loggedInUser, loginGroup, sessionID);

    boolean stateTrackingEnabled = Switches.SH_internalProxyServerStateTracking;

    try
    {
      InputStream in = mxin.getInputStream((short) 0, "Tech Server Plane");
      OutputStream out = mxout.getOutputStream((short) 0);
      BasicMTTransactionServer server = new BasicMTTransactionServer(in, out, techListener, 10, 10, false);
      server.addServerListener(new ServerStopListener());

      // DEBUGGER:
      if (Switches.SH_internalProxyServerStateTracking)
      {
        STATEMONITOR.buildCollectionsList(server, "Proxy-Tech-MTTransServer");
      }

      // The tech is added before the link-death listener is attached, so that cleanup always finds
      // the entry to remove.
      synchronized (tech_LOCK)
      {
        techs.add(notifyOut);
        techTransListeners.put(notifyOut, techListener);
      }
      sock.addLinkStatusListener(new NodeLinkStatusAdapter()
      {
        public void linkDead(String reason)
        {
          ProxyServer.this.cleanupTechListener(notifyOut);
        }
      });
      notifyConcurrency();
    }
    catch (Throwable t)
    {
      techListener.removeSessionID();
      cleanupTechListener(notifyOut);
    }
  }

  class ServerStopListener implements TransactionServerListener
  {

    public void serverEnding(MTTransactionServer server, TransactionListener tl)
    {
      System.out.println("[ProxyServer] Transaction server has ended.");
      // The cast holds because this listener is only attached to servers built with a
      // TechTransactionListener.
      TechTransactionListener ttl = (TechTransactionListener) tl;
      ttl.removeSessionID();
    }
  }

  public void registerSessionID(TechUser loggedInUser, TechGroup loginGroup, long sessionID)
  {
    // 0 means no session and is never stored, so such a login can never skip the code step through
    // an existing session later.
    if (sessionID == 0)
    {
      return;
    }
    int groupID = 0;
    if (loginGroup != null)
    {
      groupID = loginGroup.uniqueID;
    }
    credentialsToSessionIDs.add(getKeyForUser(loggedInUser.uniqueID, groupID), sessionID);
  }

  public void deregisterSessionID(TechUser techUser, TechGroup loggedInContext, long sessionID)
  {
    System.out.println("[ProxyServer] Removing session " + sessionID);

    // Mirrors registerSessionID, which never stores 0.
    if (sessionID == 0)
    {
      System.out.println("[ProxyServer] SessionID 0 not removed");
      return;
    }

    // No group maps to group ID 0, the same key form that registerSessionID uses.
    if (loggedInContext != null)
    {
      credentialsToSessionIDs.remove(getKeyForUser(techUser.uniqueID, loggedInContext.uniqueID), sessionID);
    }
    else
    {
      credentialsToSessionIDs.remove(getKeyForUser(techUser.uniqueID, 0), sessionID);
    }
  }

  private String getKeyForUser(int techUserId, int loggedInGroupId)
  {
    // Register, lookup and deregister must build the same key. Group 0 stands for no group, so
    // user 12 without a group gives "12-0".
    return techUserId + "-" + loggedInGroupId;
  }

}
