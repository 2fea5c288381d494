package com.syrorio.shelp.proxy;

import bcutil.BCUtil;
import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.utils.ClockChangeListener;
import com.syrorio.nodelink.utils.NoSyncMap;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.sdesktop.SessionDescription;
import com.syrorio.sdesktop.SessionPerformance;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.mdupload.fs.RemoteFSHandler;
import com.syrorio.shelp.proxy.logging.access.AccessSessionSummaryEvent;
import com.syrorio.shelp.proxy.logging.support.SupportSessionSummaryEvent;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.util.TrialLogger;
import com.syrorio.shelp.util.WebTransactionToken;
import com.syrorio.utils.StreamUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import utils.files.AtomicFileOutputStream;
import utils.loggingframework.LoggingFramework;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.progtools.Cache;
import utils.switches.Switches;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UDPResponder;
import utils.udp.bidirectional.UnrecognisedPacketHandler;

public class ProxyServer implements MachineChangeListener, NodeLinkFactoryHandler, PC, AccessManager, UDPListener, UnrecognisedPacketHandler, LossyMessageHandler, SecureMessengerListener, SecureMessengerTransportProvider, AlertAllocationListener, NotificationRegistry.NotificationImplementor, ClockChangeListener {

  private RemoteFSHandler localFSHandler = new RemoteFSHandler(localFS);

  private SessionHistoryRepository historyRepository;

  MonitoringAPI monitoring = new MonitoringAPI();

  // guards the servers lookup
  Object reload_LOCK = new Object();

  private HashMap<String, IpPortServers> servers = new HashMap/* IpPortServers */();

  Node[] forwardingNodes = new Node[0];

  /**
   * Runs under reload_LOCK so the map cannot be replaced mid-loop; entries without a tcp server
   * are skipped.
   */
  private void clearPortServerBuffers() {
    synchronized (reload_LOCK) {
      HashMap<String, IpPortServers> oldServers = servers;
      Object[] obsolete = oldServers.values().toArray();
      for (int i = 0; i < obsolete.length; i++) {
        IpPortServers ps = (IpPortServers) obsolete[i];
        if (Switches.SH_1468_debugging)
          System.out.println(
              "[SH-1468] Clearing any timed out connections in the port server now (full duplex http buffers)");
        if (ps.tcp != null)
          ps.tcp.clearTimedOut();
      }
    }
  }

  static int FRULE_LIMIT = 20000;

  NoSyncMap fwdRules = new NoSyncMap(FRULE_LIMIT);

  class ForwardRule {
    int fid;
    long liveFor;

    private long lastUsed = SafeClock.currentTimeMillis(); // time of last use; long disuse expires the rule

    UDPResponder pos;
    Object pos_UID;
    UDPResponder neg;
    Object neg_UID;

    /**
     * Expiry depends only on idle time: exactly FORWARD_RULES_EXPIRE_AFTER ms idle is not yet
     * expired.
     */
    private boolean hasExpired() {
      if (SafeClock.currentTimeMillis() - lastUsed > FORWARD_RULES_EXPIRE_AFTER) {
        return true; // not used for a while, remove them
      }
      return false;
    }

    private void used() {
      lastUsed = SafeClock.currentTimeMillis();
    }
  }

  private void clearUdpForwardRules() {
    if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES)
      System.out.println("[UDP Forwarding] Clearing old forward rules");
    // Visits every slot up to FRULE_LIMIT, so each call does 20000 lookups whatever the number of
    // live rules; empty slots are skipped.
    for (int i = 0; i < FRULE_LIMIT; i++) { // TODO optimise
      ForwardRule rule = (ForwardRule) fwdRules.get(i);
      if (rule == null)
        continue;
      if (rule.hasExpired()) {
        System.out.println("[ProxyServer] Expired udp fwd " + rule.fid);
        fwdRules.delete(i);
      }
    }
  }

  private int createUdpForwardRule(long liveFor, String assocNode) {
    ForwardRule rule = new ForwardRule();
    rule.liveFor = liveFor;
    // The rule id is its slot index in fwdRules, so ids fall in 0..FRULE_LIMIT-1 and the expiry
    // scan finds rules by it.
    rule.fid = fwdRules.addToFreeIndex(rule);
    // Restarts the idle clock once the rule is stored.
    rule.used();
    System.out.println("[ProxyServer] Started udp fwd " + rule.fid);
    // Called after the id is known, since the session is tied to the rule by that id.
    associateSessionWithUdpFwd(assocNode, rule.fid);
    if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES)
      System.out.println("[UDP Forwarding] Created UDP forwarding rule " + rule.fid);
    return rule.fid;
  }

  /**
   * prepareForReading is called before the file is opened; the stream is closed on success and on
   * failure, and the IOException is rethrown.
   */
  static byte[] readFile(File f) throws IOException {
    AtomicFileOutputStream.prepareForReading(f);
    InputStream fin = null;
    byte[] dat;
    try {
      fin = new BufferedInputStream(new FileInputStream(f));
      dat = StreamUtils.readAll(fin);
    } catch (IOException x) {
      try {
        fin.close();
      } catch (Throwable t) {
      }
      throw x;
    }
    fin.close();
    return dat;
  }

  // Web Transaction Tokens

  Object wtoks_LOCK = new Object();
  /**
   * Tokens are keyed by their ref as a Long; both registration and lookup box the same long, so
   * keys match by value.
   */
  Cache/* WebTransactionToken */ wtoks = new Cache("WebTransactionTokens", 10000);

  public void registerWebTransactionToken(long ref, long auth1, long auth2, BCUtil bcu, TechUser techUser) {
    WebTransactionToken wtok = new WebTransactionToken(bcu, ref, auth1, auth2);
    wtok.setTechUser(techUser);
    Long REF = new Long(ref);
    synchronized (wtoks_LOCK) {
      wtoks.addToCache(REF, wtok);
    }
  }

  /**
   * Expects type 55430015 holding the token ref and an encrypted payload, which decrypts to auth1,
   * auth2 and one inner message. A wrapped reply is returned only on success; deregistration and
   * every failure both return a zero-length array, since exceptions are printed and never
   * propagated.
   */
  public byte/* wrapped Message */ [] processWebTransaction(byte[] enc) {
    try {
      if (CentralDebugging.PX_VERBOSE_WTOK)
        System.out.println("[Wtok] Incoming wtrans " + enc.length);
      Message inc = MessageUtils.bytesToMessage(enc);
      if (CentralDebugging.PX_VERBOSE_WTOK)
        System.out.println("[Wtok] Incoming wtrans message " + inc.getType());
      if (inc.getType() == 55430015) {
        long ref = inc.getNextLong();
        byte[] edat = inc.getNextByteArray();
        if (CentralDebugging.PX_VERBOSE_WTOK)
          System.out.println("[Wtok] Wtrans for ref " + ref);
        Long REF = new Long(ref);
        WebTransactionToken wtok = (WebTransactionToken) wtoks.getFromCache(REF);
        if (wtok == null) {
          System.out.println("[Wtok] WebTransactionToken not found for ref " + ref);
          throw new Exception("WTOK not found for ref " + ref);
        }
        // The auth values sit inside the encrypted payload, so they can only be checked after
        // unwrapping with this token's own BCU.
        Message req = MessageUtils.bytesToMessage(wtok.getBCU().unwrap(edat));
        if (CentralDebugging.PX_VERBOSE_WTOK)
          System.out.println("[Wtok] Wtok request " + req.getType() + " x" + req.length());
        long auth1 = req.getNextLong();
        long auth2 = req.getNextLong();
        if (wtok.checkAuth(auth1, auth2)) {
          Message msg = req.getNextMessage();
          if (msg.getType() == 130003) {
            if (CentralDebugging.PX_VERBOSE_WTOK)
              System.out.println("[Wtok] Wtok " + REF + " deregistering");
            // Removal happens under wtoks_LOCK, as registration does.
            synchronized (wtoks_LOCK) {
              wtoks.removeFromCache(REF);
            }
            return new byte[0];
          } else {
            if (CentralDebugging.PX_VERBOSE_WTOK)
              System.out.println("[Wtok] Wtok msg " + msg.getType() + " x" + msg.length());
            Message ret = doWebTransaction((TechUser) wtok.getTechUser(), msg);
            if (CentralDebugging.PX_VERBOSE_WTOK)
              System.out.println("[Wtok] Wtok response " + ret.getType());
            // The reply is wrapped with the same BCU the request was unwrapped with.
            return wtok.getBCU().wrap(MessageUtils.messageToBytes(ret));
          }
        } else {
          System.out.println("[Wtok] WebTransactionToken not authorised for ref " + ref);
          throw new Exception("WTOK refused due to incorrect authentication");
        }
      } else {
        throw new Exception("Message was not expected WTRANS_ENC, instead was " + inc.getType());
      }
    } catch (Exception x) {
      x.printStackTrace();
    }
    // TODO even if it fails, the failure should be wrapped and returned
    return new byte[0];
  }

  /**
   * Never throws: any Throwable becomes Message(-1), and unrecognised types still get Message(1).
   */
  public Message doWebTransaction(TechUser techUser, Message m) {
    int type = m.getType();
    System.out.println(m);
    Message ret;
    try {
      if (type == 47000) {
        String id = m.getNextString();
        Message inner = m.getNextMessage();
        Message back;
        if (id.equals("SG_Server")) {
          // this server
          back = localFSHandler.handle(inner);
        } else {
          // remote machine
          back = monitoring.transactMessage(id, inner);
        }
        if (back == null)
          throw new Exception("No response received for FS message " + inner.getType() + " to " + id);
        // Only this reply type counts as success; any other reply must carry an error string
        // first, which becomes the exception text.
        if (back.getType() == 1589723177) {
          ret = new Message(1);
        } else {
          throw new Exception(back.getNextString());
        }
      } else if (type == 48000) {
        String id = m.getNextString();
        Message inner = m.getNextMessage();
        Message back;
        if (id.equals("SG_Server")) {
          // this server
          back = localFSHandler.handle(inner);
        } else {
          // remote machine
          back = monitoring.transactMessage(id, inner);
        }
        // The handler's reply is passed back wrapped in Message(1) without checking its type.
        ret = new Message(1);
        ret.append(back);
      } else if (type == 68000) {
        System.out.println("[ProxyServer] [WebTransaction] Received session summary");
        // The summary is read by index, not by cursor: element 0 is the summary and element 1 an
        // optional performance message.
        Message subMessage = (Message) m.get(0);
        SessionDescription sessionDescription = SessionDescription.fromMessage(subMessage);
        // Log the end session event
        if (sessionDescription.isCustomerSession()) {
          SupportSessionSummaryEvent endSessionEvent = SupportSessionSummaryEvent.createEvent(techUser,
              (SessionDescription.SupportSessionDescription) sessionDescription);
          LoggingFramework.INSTANCE.logEvent(endSessionEvent);
        } else {
          AccessSessionSummaryEvent endSessionEvent = AccessSessionSummaryEvent.createEvent(techUser,
              (SessionDescription.AccessSessionDescription) sessionDescription);
          LoggingFramework.INSTANCE.logEvent(endSessionEvent);
        }
        // The event is already logged at this point, so a history write failure still leaves the
        // event logged while replying -1.
        try {
          historyRepository.addPostSessionDetails(sessionDescription);
          ret = new Message(1);
        } catch (IOException x) {
          x.printStackTrace();
          ret = new Message(-1);
        }
        // then handle an attached session performance message, if any
        try {
          if (m.length() > 1 && m.getType(1) == 4) {
            // first get another layer
            Message extra = m.getAsMessage(1);
            if (extra.getType() == 68003) {
              // Handled recursively as a 68003 transaction; its reply is discarded.
              doWebTransaction(techUser, extra);
            }
          }
        } catch (Exception x) {
          x.printStackTrace();
        }
      } else if (type == 19100) {
        System.out.println("[ProxyServer] [WebTransaction] Saving properties.");
        saveProperties(techUser, m);
        ret = new Message(1);
      } else if (type == 68003) {
        SessionPerformance perf = new SessionPerformance(m.getNextMessage());
        if (CentralDebugging.DUMP_SESSION_PERFORMANCE_ALWAYS)
          System.out.println("Session performance: " + perf);
        if (TrialLogger.isTrial()) {
          TrialLogger.logTrialAction("Session performance: " + perf);
        }
        ret = new Message(1);
      } else if (type == 68004) {
        // create a fresh UDP forwarding rule
        String assocNode = m.getNextString(); // associating new UDP forwarding rule with session
        try {
          if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES)
            System.out.println("[WT UDP Forwarding] asked for new UDP forward rule");
          // A throw here is reported as -1 with the error text before any rule is created.
          ServerConfig.get();
          // 300 * 1000 = 300000 ms, i.e. five minutes.
          int fid = createUdpForwardRule(300 * 1000, assocNode);
          ret = new Message(1);
          ret.append(fid);
          if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES)
            System.out.println("[WT UDP Forwarding] sending back new rule " + fid);
        } catch (Throwable t) {
          t.printStackTrace();
          System.out.println("[WT UDP Forwarding] Failed to create UDP rule: " + t);
          ret = new Message(-1);
          ret.append("" + t);
        }
      } else if (type == 68005) {
        try {
          int fwdID = m.getNextInt();
          if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES)
            System.out.println("[WT UDP Forwarding] asked to cancel fwd " + fwdID);
          // ask each forwarding node to cancel the rule
          Node[] nodes = forwardingNodes;
          for (Node node : nodes) {
            node.cancelForwarding(fwdID);
          }
          ret = new Message(1);
        } catch (Throwable t) {
          t.printStackTrace();
          System.out.println("[WT UDP Forwarding] Failed to cancel FWD rule: " + t);
          ret = new Message(-1);
          ret.append("" + t);
        }
      } else {
        // unrecognised type
        ret = new Message(1);
      }
    } catch (Throwable t) {
      t.printStackTrace();
      ret = new Message(-1);
    }
    return ret;
  }

}
