package com.syrorio.sdesktop.client.controller;

import bcutil.BCUtil;
import bcutil.BCUtilInputStream;
import bcutil.BCUtilOutputStream;

import com.syrorio.BuildDateUtil;
import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStats;
import com.syrorio.nodelink.utils.BandwidthBuckets;
import com.syrorio.nodelink.utils.RTTBuckets;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.nodelink.vis.NLOptimisationFeed;
import com.syrorio.sdesktop.ArrayToMessage;
import com.syrorio.sdesktop.SessionPerformanceReporter;
import com.syrorio.sdesktop.Util;
import com.syrorio.sdesktop.client.gui.tools.api.Tool;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.server.controller.ImmediateFileTransferListener;
import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.sdesktop.util.FTPUtil;
import com.syrorio.sdesktop.util.FileEntry;
import com.syrorio.sdesktop.util.SendKey;
import com.syrorio.sdesktop.util.TransportCommsLine;
import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.SessionProperties;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResult;
import com.syrorio.shelp.proxy.TransientTechUser;
import com.syrorio.shelp.tech.ElevationGlassDialog;
import com.syrorio.shelp.tech.video.VideoRecorder;
import com.syrorio.shelp.util.ErrorDialogs;
import com.syrorio.shelp.util.MutableBoolean;
import com.syrorio.shelp.util.ObsoleteShServerNodeTransactor;
import com.syrorio.shelp.util.OneClock;
import com.syrorio.shelp.util.PasswordSpecification;
import com.syrorio.shelp.util.SHelpNodelinkConnector;
import com.syrorio.shelp.util.SHelpNodelinkPatcher;
import com.syrorio.shelp.util.SHelpUdpNlNatHpMk2;
import com.syrorio.shelp.util.WebTransactor;
import com.syrorio.shelp.util.security.SecurityUtil;
import com.syrorio.utils.ProcessResultMessage;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.blowfish.Blowfish;
import com.syrorio.utils.blowfish.BlowfishDecryptionStream;
import com.syrorio.utils.blowfish.BlowfishEncryptionStream;
import com.syrorio.utils.entropy.EntropyGatherer;
import com.syrorio.utils.multiplex.MultiplexerInputStream;
import com.syrorio.utils.multiplex.MultiplexerOutputStream;
import com.syrorio.utils.multiplex.MultiplexingInput;
import com.syrorio.utils.multiplex.MultiplexingOutput;
import com.syrorio.utils.random.GenericRandom;
import com.syrorio.utils.rsa.RSADecryptor;
import com.syrorio.utils.streamenc.ChunkFilter;

import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.swing.RootPaneContainer;

import jwrapper.jwutils.JWSystem;
import jwrapper.logging.ProcessResult;

import utils.files.RemoteFile;
import utils.keymapping.KeyMapping;
import utils.message.Message;
import utils.message.MessageReader;
import utils.message.MessageUtils;
import utils.message.MessageWriter;
import utils.swing.components.path.elements.FTPVolume;
import utils.switches.Switches;

/** Technician-side session controller */

public class Controller implements ClientController, MSG {

  /**
   * Set by setGUI and used for overlays, password prompts and connection state, so it must be set
   * before connectToProxy, whose failure handler also calls it.
   */
  ClientUserInterface gui;

  /**
   * Per-channel controllers, created in newConnection; until then they are null, and the wrappers
   * below either check for null or let the call fail.
   */
  ClipboardController clip_controller;
  FTPController ftp_controller;
  InputController input_controller;
  ScreenController screen_controller;
  AsyncCommandsController cmds_controller;
  PortRedirectController port_controller;
  SoundController sound_controller;

  TransportCommsLine transport_line; // set up when the session is patched; may be null

  /**
   * Forwarding ID of the replacement patched link's node, taken in connectToProxy;
   * CancelUdpForwarding and CancelNonUdpForwarding both ask the server to cancel this rule.
   */
  int sessionFwdID;
  /**
   * Read from the first message after encryption is set up; machinePropertiesFile uses it to name
   * this machine's preferences file.
   */
  String remoteMachineID;

  /**
   * Writer and reader pairs, one per multiplexed channel, filled in newConnection in a fixed
   * channel order; many senders below return early while their writer is still null, so input
   * before connection is dropped.
   */
  MessageWriter input_writer = null;
  MessageReader input_reader = null;
  MessageWriter screen_writer = null;
  MessageReader screen_reader = null;
  MessageWriter clipboard_writer = null;
  MessageReader clipboard_reader = null;
  MessageWriter chat_writer = null;
  MessageReader chat_reader = null;
  MessageWriter wboard_writer = null;
  MessageReader wboard_reader = null;
  MessageWriter ftp_writer = null;
  MessageReader ftp_reader = null;
  MessageWriter ftp_writer1 = null;
  MessageReader ftp_reader1 = null;
  MessageWriter ftp_writer2 = null;
  MessageReader ftp_reader2 = null;
  MessageWriter ftp_writer3 = null;
  MessageReader ftp_reader3 = null;
  MessageWriter ftp_writer4 = null;
  MessageReader ftp_reader4 = null;
  MessageWriter cmds_writer = null;
  MessageReader cmds_reader = null;
  MessageWriter port_writer = null;
  MessageReader port_reader = null;
  MessageWriter sound_writer = null;
  MessageReader sound_reader = null;
  MessageWriter terminal_writer = null;
  MessageReader terminal_reader = null;

  Object DATA_LOCK = new Object();
  /**
   * Session Blowfish cipher keyed with the RSA-decrypted key from setupStaticEncryption; it
   * decrypts the extra keys in createMoreSecureKeys and encrypts the username and password when
   * BCUtil streams are not in use.
   */
  Blowfish blowfish;
  byte[] blowfish_key;
  /**
   * Recorded from the server's reply during newConnection, where only the value -17895697 sets it
   * true.
   */
  boolean encryption_on = true;
  byte[] seed = null;
  /**
   * Supplies the forwarding API used in place of ObsoleteShServerNodeTransactor when
   * SH_1582_useWebTransactorInsteadOfNodeTransactor is on, so it must be set before any UDP setup
   * or forwarding cancel takes that path.
   */
  WebTransactor wtrans;
  /**
   * Replaced with a fresh specification on each newConnection; it records whether the remote needs
   * a machine password and holds the password that verifyPassword sends.
   */
  PasswordSpecification pspec;

  public void ftpJobFinished(int job) {
    ftp_controller.ftpJobFinished(job);
  }

  public void setWebTransactor(WebTransactor wtrans) {
    this.wtrans = wtrans;
  }

  private void reloadSecuritySettings() {
    synchronized (DATA_LOCK) {
    }
  }

  /**
   * Field initialisers run before this body, so batch_input_writer already exists here; it is made
   * a daemon so it does not keep the JVM alive, and it loops until terminate sets terminated.
   */
  public Controller(boolean lightweightOnly) {
    this.lightweightOnly = lightweightOnly;
    reloadSecuritySettings();
    // create input batch writer...
    batch_input_writer.setDaemon(true);
    batch_input_writer.start();
  }

  public void setGUI(ClientUserInterface gui) {
    this.gui = gui;
  }

  /**
   * Is the current "direct" NL a UDP one?
   * 
   * @return true if it is.
   */
  public boolean isDirectSocketUDP() {
    // Flow control on the direct NodeLink is taken as the sign of a UDP link; directSocket is only
    // assigned once connectToProxy has patched a direct link, so this needs a connected session.
    return directSocket.isUsingFlowControl();
  }

  /**
   * Tells the screen pipe to attempt to lower bandwidth to a good level BUT without any
   * direct requirements.
   */
  public void setFlexibleUdpBandwidth() {
    System.out.println("[Controller] Told to set screen pipe to flexible UDP bandwidth");
    // Only sent over a UDP direct link; a lone false asks the remote for flexible bandwidth, while
    // setFixedUdpBandwidth sends true followed by the target under the same message type.
    if (isDirectSocketUDP()) {
      Message m = new Message(-1061158792);
      m.append(false);
      doAsyncRemoteCommand(new IgnoredCommandResponseListener(), m);
    } else {
      System.out.println("[Controller] ERROR Direct socket is not UDP?");
    }
  }

  /**
   * Tells the screen pipe to attempt to lower bandwidth to a certain fixed level BUT
   * without any direct requirements.
   * 
   * @param kbps throughput target
   */
  public void setFixedUdpBandwidth(double kbps) {
    System.out.println("[Controller] Told to set screen pipe to fixed UDP bandwidth at "
        + kbps + "KB/s");
    if (isDirectSocketUDP()) {
      Message m = new Message(-1061158792);
      m.append(true);
      // The target follows the true flag as a double, so a 250 KB/s request carries true then
      // 250.0.
      m.append(kbps);
      doAsyncRemoteCommand(new IgnoredCommandResponseListener(), m);
    } else {
      System.out.println("[Controller] ERROR Direct socket is not UDP?");
    }
  }

  String last_username = "ERROR";
  String last_thishost = "UNKNOWN";
  /**
   * Address given to connectToProxy; reestablishNonUdpTransport dials it again, and the UDP switch
   * uses it when no local server address has been set.
   */
  String connectedServerHost;
  int connectedServerPort;
  /**
   * Set by setLocalServerAddress; when non-null, reestablishUdpTransport uses it in place of the
   * connected server address.
   */
  String localServerHost;
  int localServerPort;
  /**
   * Holds the technician's permissions and maximum file transfer size, both read while the session
   * is being built.
   */
  private TransientTechUser techUser;
  /**
   * Created in newConnection; sendTerminalControl uses it directly, whereas setWinSize checks it
   * for null first.
   */
  private TerminalController terminalController;

  public void sendMessage(String message) {
    // Chat text goes straight to the chat channel; any failure, including a chat writer that is
    // still null before connection, is swallowed, so the message is simply lost.
    Message m = new Message(327681);
    m.append(message);
    try {
      chat_writer.write(m);
    } catch (Exception x) {
    }
  }

  /**
   * The file operations below forward to ftp_controller, which newConnection creates; job IDs,
   * return values and failures come from it.
   */
  public void doImmediateFileGet(String remotedir, String remotefile,
      ImmediateFileTransferListener listener) throws IOException {
    ftp_controller.doImmediateFileGet(remotedir, remotefile, listener);
  }

  public int addGetThenClipRequest(int ID, String localdir, String remotedir,
      String remotefile, String[] clipfiles) {
    return ftp_controller.addFileGetRequestThenClip(ID, localdir, remotedir, remotefile,
        clipfiles);
  }

  public int addGetRequest(int ID, String localdir, String remotedir, String remotefile) {
    return ftp_controller.addFileGetRequest(ID, localdir, remotedir, remotefile);
  }

  public int addPutRequest(int ID, String localdir, String remotedir, String localfile) {
    return ftp_controller.addFilePutRequest(ID, localdir, remotedir, localfile);
  }

  public int addPutThenPasteRequest(int ID, String localdir, String remotedir,
      String localfile, String[] clipboardfiles) {
    return ftp_controller.addFilePutRequestThenPaste(ID, localdir, remotedir, localfile,
        clipboardfiles);
  }

  public int addPutThenClipRequest(int ID, String localdir, String remotedir,
      String localfile, String[] clipboardfiles) {

    return ftp_controller.addFilePutRequestThenClip(ID, localdir, remotedir, localfile,
        clipboardfiles);

  }

  public void cancelPut(int jobID) {
    ftp_controller.cancelPut(jobID);
  }

  public void cancelGet(int jobID) {
    ftp_controller.cancelGet(jobID);
  }

  public void newLocalFolder(String ldir, String folder) {
    ftp_controller.newLocalFolder(ldir, folder);
  }

  public void newRemoteFolder(String rdir, String folder) {
    ftp_controller.newRemoteFolder(rdir, folder);
  }

  public void renameLocalFile(String ldir, String oldname, String newname) {
    ftp_controller.renameLocalFile(ldir, oldname, newname);
  }

  public void renameRemoteFile(String rdir, String oldname, String newname) {
    ftp_controller.renameRemoteFile(rdir, oldname, newname);
  }

  public boolean deleteLocalFile(String dir, String file) {
    return ftp_controller.deleteLocalFile(dir, file);
  }

  public boolean deleteRemoteFile(String dir, String file) {
    return ftp_controller.deleteRemoteFile(dir, file);
  }

  public String getConnectedServerIp() {
    return connectedServerHost;
  }

  public int getConnectedServerPort() {
    return connectedServerPort;
  }

  /*******************************************************************/
  /** Multiplexer Utils **/
  /*******************************************************************/

  public InputStream nextInput(MultiplexingInput mxin, int N, String name) {
    // N is cast to short, the multiplexer's channel number type; the reader and writer for a
    // feature are opened on the same number on both sides.
    return mxin.getInputStream((short) N, name);
  }

  public MessageReader nextReader(MultiplexingInput mxin, int N, String name,
      ChunkFilter priority) {
    InputStream in = mxin.getInputStream((short) N, name);
    return new MessageReader(in);
  }

  public OutputStream nextOutput(MultiplexingOutput mxout, int N) {
    return mxout.getOutputStream((short) N);
  }

  public MessageWriter nextWriter(MultiplexingOutput mxout, int N, ChunkFilter priority) {
    OutputStream out = mxout.getOutputStream((short) N);
    return new MessageWriter(out);
  }

  public PasswordSpecification getPasswordSpecification() {
    return pspec; // may be null before connect
  }

  /**
   * Pass any connection details that might be needed by this controller at a future
   * stage.
   * 
   * @param host
   * @param port
   */
  public void setLocalServerAddress(String host, int port) {
    // Port -1 given to connectToProxy marks an internal server, and these values then feed its UDP
    // path; reestablishUdpTransport also prefers them to the connected server address.
    this.localServerHost = host;
    this.localServerPort = port;
  }

  /*******************************************************************/
  /** Connection establishment **/
  /*******************************************************************/
  public void connectToProxy(SHelpNodelinkPatcher patcherDirect,
      SHelpNodelinkPatcher patcherReplace, String host, int port, NodeLink sock,
      InputStream in, OutputStream out, String myname,
      PasswordSpecification reconnectPassword, NLOptimisationFeed feed, BCUtil bcu,
      int initialMode, TransientTechUser techUser)
      throws Exception {
    try {
      // The connected address is stored first so that later transport switches can dial the same
      // server.
      sock.setFriendlyName("ServerTransportLine");
      connectedServerHost = host;
      connectedServerPort = port;
      this.techUser = techUser;

      MultiplexingInput mxin = null;
      MultiplexingOutput mxout = null;

      System.out.println("[Controller] Establishing session encryption");
      byte[][] secKeys = null;
      Object[] streams = null;

      // Two exclusive ways to encrypt: BCUtil wrappers around the caller's streams, or an
      // RSA/Blowfish handshake followed by four session keys. Keys 0 and 1 secure this link, and
      // keys 2 and 3 secure any direct link set up later. secKeys stays null in BCUtil mode, so
      // each later use repeats this same test.
      if (CentralDebugging.USE_BCU_FOR_SESSION) {
        in = new BCUtilInputStream(in, bcu);
        out = new BCUtilOutputStream(out, bcu);

        System.out.println("[SDServer] Streams created");
        // In BCUtil mode the byte 8 is written and one byte is read back and logged, so the
        // wrapped streams are exercised before any message flows.
        out.write(8); /* send any byte and read back a check value */
        out.flush();
        System.out.println("[SDServer] Read Check: " + in.read());
      } else {
        // Order matters: the Blowfish key must be in place before createMoreSecureKeys can decrypt
        // the four keys that follow it on the same stream.
        setupStaticEncryption(in, out);
        secKeys = createMoreSecureKeys(in, out, 4);

        /* ================ Begin outer secure layer ===================== */
        streams = secureStreams(in, out, secKeys[0], secKeys[1]);
        in = (InputStream) streams[0];
        out = (OutputStream) streams[1];
      }

      // The server opens with a message holding its machine ID string, then its base OS type and
      // variant as ints; the two ints decide which tools' desired states are sent.
      Message uniqueIDMessage = MessageUtils.readMessage(in);
      remoteMachineID = uniqueIDMessage.getAsString(0);
      int remoteBaseType = uniqueIDMessage.getAsInt(1);
      int remoteVariant = uniqueIDMessage.getAsInt(2);
      System.out.println("[Controller] Got remote machine ID: " + remoteMachineID);

      // The protocol marker is written here as a raw int and used again below as the type of the
      // options message.
      StreamUtils.writeInt(out, 1195447384); /* tell the server we expect this protocol */
      out.flush();

      // Session options go in this order: initial mode, maximum file transfer size, a nested tools
      // message, then the two packet-loss debug flags; the remote reads them by position.
      Message bits = new Message(1195447384);
      bits.append(initialMode);
      bits.append(techUser.maxFileTransferSize);

      Message toolsMessage = new Message(1195447385);
      loadAndAppendToolsDesiredState(toolsMessage, remoteBaseType, remoteVariant);
      bits.append(toolsMessage);

      bits.append(CentralDebugging.DEBUG_NL_PACKET_LOSS_LONG);
      bits.append(CentralDebugging.DEBUG_NL_PACKET_LOSS_VERY_LONG);

      // The very-long flag wins when both are set, so 300 rather than 60 goes to
      // NodeLink.setDebugPacketLoss.
      if (CentralDebugging.DEBUG_NL_PACKET_LOSS_VERY_LONG) {
        NodeLink.setDebugPacketLoss(300);
      } else if (CentralDebugging.DEBUG_NL_PACKET_LOSS_LONG) {
        NodeLink.setDebugPacketLoss(60);
      }

      MessageUtils.writeMessage(out, bits);
      out.flush();

      boolean tryAndWaitForProxiedUDP = false;

      // If the server supports secondary "direct" node links we will need to patch those
      // in
      if (patcherDirect != null) {
        // The original link's node becomes transportAssocNode, which later forwarding calls and
        // patches keep using even after that link is stopped below.
        transportAssocNode = sock.getMyNode();

        // Here we issue two initial patch requests. One is to get the "direct" socket,
        // the other will "replace" the existing transport.

        transport_line = new TransportCommsLine();
        transport_line.in = in;
        transport_line.out = out;

        // 1. issue direct patch
        int patchID = BCUtil.getSecureRandom().nextInt();

        // Direct patch: the marker 1195447392 and a random patch ID are sent, one int reply is
        // read and discarded, then finishPatch completes the direct link over the same streams.
        StreamUtils.writeInt(out, 1195447392);
        StreamUtils.writeInt(out, patchID);
        out.flush();

        StreamUtils.readInt(in); // response

        System.out.println(
            "[Controller] Trying to establish basic patched connection under fwdID "
                + patchID);

        directSocket = patcherDirect.finishPatch(false, patchID, null, in, out,
            transportAssocNode, false);

        in = directSocket.getInputStream(); // new raw streams
        out = directSocket.getOutputStream();

        // The new direct link gets its own encryption layer (keys 2 and 3 in Blowfish mode) before
        // anything else is written to it.
        if (CentralDebugging.USE_BCU_FOR_SESSION) {
          in = new BCUtilInputStream(in, bcu);
          out = new BCUtilOutputStream(out, bcu);
        } else {
          streams = secureStreams(in, out, secKeys[2], secKeys[3]);
          in = (InputStream) streams[0];
          out = (OutputStream) streams[1];
        }

        // 2. issue replacement patch
        directSocket.addAllLinkStatusListenersFrom(sock);

        // Replacement patch: a second random ID is sent over the now-encrypted direct link and
        // acknowledged the same way, then patcherReplace builds the link that takes over from sock
        // as the session transport.
        patchID = BCUtil.getSecureRandom().nextInt();

        StreamUtils.writeInt(out, patchID);
        out.flush();
        StreamUtils.readInt(in); // response

        System.out
            .println("[Controller] Trying to establish replacement patched connection "
                + "under fwdID " + patchID);

        NodeLink sockReplace = patcherReplace.finishPatch(false, patchID, null, in, out,
            transportAssocNode, true);

        // This is the forwarding ID cancelled when the session is closed or cleared.
        sessionFwdID = sockReplace.getMyNode().getForwardingID();

        System.out
            .println("[Controller] Associated session with patch " + patchID + ", fwdID "
                + sessionFwdID);

        transportSocket = sockReplace;
        // ensure streams also set up on the transport link
        transport_line.in = new BCUtilInputStream(sockReplace.getInputStream(), bcu);
        // transport_line wraps the replacement link with BCUtil streams whatever
        // USE_BCU_FOR_SESSION says; later transport switches exchange their control data over it.
        transport_line.out = new BCUtilOutputStream(sockReplace.getOutputStream(), bcu);
        // greeting exchange over the transport link
        StreamUtils.writeStringUTF8(transport_line.out, "Hello DesktopServer");
        // The greeting is written and the peer's reply string is read and printed, which proves
        // the transport line works both ways before the original link is stopped.
        transport_line.out.flush();
        System.out.println(StreamUtils.readStringUTF8(transport_line.in));
        // Listeners were already copied to the direct link, so they are removed from the old link
        // before it is stopped; from here on sock refers to the replacement link.
        sock.removeAllLinkStatusListeners();
        sock.stopImmediate();
        sock = sockReplace; // continue talking over the replacement
        // terminate in TANDEM with the other
        directSocket.terminateInTandem(transportSocket);
        System.out.println("[Controller] Got basic connections");

      }

      // Port -1 means an internal server; the two branches differ in whether the local server
      // address or the given host and port would be used for a proxied UDP link.
      if (port == -1) // internal
      {
        System.out.println("[Controller] Internal server connection");
        if (CentralDebugging.ATTEMPT_UDP_DIRECT) {
          if (tryAndWaitForProxiedUDP && this.localServerHost != null
              && CentralDebugging.UDP_DURING_SDEMO) {
            StreamUtils.writeInt(out, 1195447382);
            out.flush();

            NodeLink direct;
            if (Switches.SH_1582_useWebTransactorInsteadOfNodeTransactor) {

              direct = SHelpUdpNlNatHpMk2.establishProxiedUDP(
                  wtrans.getNLForwardingAPI(transportAssocNode), this.localServerHost,
                  this.localServerPort, in, out);

            } else {

              direct = SHelpUdpNlNatHpMk2.establishProxiedUDP(
                  new ObsoleteShServerNodeTransactor(transportAssocNode, sock),
                  this.localServerHost, this.localServerPort, in, out);
            }

            if (direct != null) {
              System.out.println("++++++++++++++++++++++++++++++++++++++++++++");
              System.out.println("+++++++    Switching to PX-UDP NL    +++++++");
              System.out.println("++++++++++++++++++++++++++++++++++++++++++++");
              directSocket = direct;

              in = direct.getInputStream(); // new streams
              out = direct.getOutputStream();

              if (CentralDebugging.USE_BCU_FOR_SESSION) {
                in = new BCUtilInputStream(in, bcu);
                out = new BCUtilOutputStream(out, bcu);
              } else {
                streams = secureStreams(in, out, secKeys[2], secKeys[3]);
                in = (InputStream) streams[0];
                out = (OutputStream) streams[1];
              }

              direct.terminateInTandem(transportSocket);
              direct.addAllLinkStatusListenersFrom(sock);

              if (feed != null) {
                direct.setOptimisationFeed(feed);
              }
            }
          } else {
            // With ATTEMPT_UDP_DIRECT on and no proxied UDP attempt, this code tells the server
            // not to wait for one, keeping both ends in step before the multiplexer starts.
            StreamUtils.writeInt(out, 1195447383);
            out.flush();

            System.out.println("--------------------------------------------");
            System.out.println("-------   Not attempting PX-UDP NL   -------");
            System.out.println("--------------------------------------------");
          }
        }
      } else {
        if (CentralDebugging.ATTEMPT_UDP_DIRECT) {
          if (tryAndWaitForProxiedUDP) {
            StreamUtils.writeInt(out, 1195447382);
            out.flush();

            NodeLink direct;

            if (Switches.SH_1582_useWebTransactorInsteadOfNodeTransactor) {

              direct = SHelpUdpNlNatHpMk2.establishProxiedUDP(
                  wtrans.getNLForwardingAPI(transportAssocNode), host, port, in, out);
            } else {
              direct = SHelpUdpNlNatHpMk2.establishProxiedUDP(
                  new ObsoleteShServerNodeTransactor(transportAssocNode, sock), host,
                  port, in, out);
            }

            if (direct != null) {
              System.out.println("********************************************");
              System.out.println("*******    Switching to PX-UDP NL    *******");
              System.out.println("********************************************");
              directSocket = direct;

              in = direct.getInputStream(); // new streams
              out = direct.getOutputStream();

              if (CentralDebugging.USE_BCU_FOR_SESSION) {
                in = new BCUtilInputStream(in, bcu);
                out = new BCUtilOutputStream(out, bcu);
              } else {
                streams = secureStreams(in, out, secKeys[2], secKeys[3]);
                in = (InputStream) streams[0];
                out = (OutputStream) streams[1];
              }

              direct.terminateInTandem(transportSocket);
              direct.addAllLinkStatusListenersFrom(sock);

              if (feed != null) {
                direct.setOptimisationFeed(feed);
              }
            }
          } else {
            StreamUtils.writeInt(out, 1195447383);
            out.flush();

            System.out.println("--------------------------------------------");
            System.out.println("-------   Not attempting PX-UDP NL   -------");
            System.out.println("--------------------------------------------");

          }
        }
      }

      // Every channel is now carried by the multiplexer over the current in and out: the encrypted
      // direct link when patching happened, otherwise the encrypted original link.
      mxin = new MultiplexerInputStream(in,
          "Controller-SessionDemultiplexer"); // multiplexed streams over the session
      mxout = new MultiplexerOutputStream(out);

      System.out.println("[Controller] Wrote native protocol");

      // A blank or all-space technician name is replaced by the localised remote technician name.
      if (myname.trim().length() == 0) {
        newConnection(sock, mxin, mxout, Language.DEFLANG.getString("REMOTE_TECH_NAME"),
            "xxxxyyyy", "127.0.0.1", reconnectPassword);
      } else {
        newConnection(sock, mxin, mxout, myname, "xxxxyyyy", "127.0.0.1",
            reconnectPassword);
      }

      // Only patched sessions upgrade. Saved machine preferences holding exactly two transport
      // codes take priority; otherwise permissions and the UDP and DIRECT properties decide. The
      // codes go to switchTransports, where 0 is direct UDP, 1 is proxied UDP and anything else is
      // non-UDP.
      if (patcherDirect != null) {
        int[] desired = getConnectedMachinePrefs().getDesiredLocalAndRemoteTransport();
        if (desired != null && desired.length == 2) {
          System.out.println("[Controller] Will attempt a desired-upgrade to "
              + Arrays.toString(desired));
          int local = desired[0];
          int remote = desired[1];

          // A desired local code of 1 gives a one-stage proxied UDP upgrade, and 0 gives proxied
          // then direct UDP in two stages. Any other pair is tried as given in one stage, so [2,
          // 5] runs AutoUpgrade(2, 5).
          if (local == 1) {
            AutoUpgrade au = new AutoUpgrade(1, 1);
            au.start();
          } else if (local == 0) {
            AutoUpgrade au = new AutoUpgrade(1, 1, 0, 0);
            au.start();
          } else {
            AutoUpgrade au = new AutoUpgrade(local, remote);
            au.start();
          }
        } else {
          // Both properties default to true. With both set, the upgrade goes to proxied and then
          // to direct; with only UDP set it stops at proxied; with UDP off, or without UDP
          // permission, nothing is started.
          if (techUser.getPermissions().canUseUDP()) {
            if (TechProperties.INSTANCE.getBooleanProp(TechProperties.PROP_UDP, true)
                && TechProperties.INSTANCE.getBooleanProp(TechProperties.PROP_DIRECT,
                    true)) {
              System.out.println(
                  "[Controller] Will attempt to auto-upgrade to UDP Direct (no PS)");
              AutoUpgrade au = new AutoUpgrade(1, 1, 0, 0);
              au.start();
            } else if (TechProperties.INSTANCE.getBooleanProp(TechProperties.PROP_UDP,
                true)) {
              System.out.println("[Controller] Will attempt to auto-upgrade to Proxied-UDP");
              AutoUpgrade au = new AutoUpgrade(1, 1);
              au.start();
            }
          }
        }
      }
    } catch (Exception x) {
      // On failure the user sees the message for 60 seconds, clearConnection stops the links and
      // cancels forwarding, and the exception is rethrown; a Throwable that is not an Exception is
      // wrapped with itself as the cause.
      gui.setCentreGreyOverlay(
          Language.DEFLANG.getString("CONNECTION_FAILED") + ". " + x.getMessage(), 60000);
      x.printStackTrace();
      clearConnection();
      throw x;
    } catch (Throwable x) {
      gui.setCentreGreyOverlay(
          Language.DEFLANG.getString("CONNECTION_FAILED") + ". " + x.getMessage(), 60000);
      x.printStackTrace();
      clearConnection();
      Exception xx = new Exception(x.getMessage());
      xx.initCause(x);
      throw xx;
    }
  }

  /**
   * Each tool loads its settings from the technician properties, including technician-side
   * settings for tools that are technician-side only. Only tools shown for the remote OS type and
   * variant add their desired state, so the tools message holds a varying number of nested
   * messages.
   */
  private void loadAndAppendToolsDesiredState(Message toolsMessage, int remoteBaseType,
      int remoteVariant) {
    Tool[] allTools = Tool.getAllToolsNoUI();
    for (int i = 0; i < allTools.length; i++) {

      boolean needToLoadTechnicainSide = allTools[i].isTechnicianSideOnly();
      allTools[i].loadFrom(TechProperties.INSTANCE.getMyProperties(),
          needToLoadTechnicainSide);
      if (allTools[i].showForThisRemoteOS(remoteBaseType, remoteVariant)) {
        toolsMessage.append(allTools[i].getDesiredStateAsMessage());
      }
    }
  }

  /** Authenticates over the multiplexed session and starts all the controllers **/
  private void newConnection(NodeLink s, MultiplexingInput mxin, MultiplexingOutput mxout,
      String username, String password, String ip, PasswordSpecification reconnectPassword)
      throws Exception {
    // The link passed in becomes socket, the non-UDP session link used for RTT, stats and
    // low-latency settings.
    socket = s;

    // Channel count announced to the remote after acceptance; the remote must reply -286348613 to
    // accept it.
    int REAL_SOCKET_COUNT = 12;

    try {
      // Screen settings are loaded before the handshake, each in its own try so one bad property
      // leaves the others intact. Colour depth is read within 4..255 with default 10, and update
      // delay within 40..5000 with default 83.
      setColourDepth(
          SessionProperties.INSTANCE.getIntProp(SessionProperties.PROP_COLDEPTH, 10, 4, 255));
    } catch (Exception x) {
    }
    try {
      setUpdateDelay(SessionProperties.INSTANCE.getIntProp(SessionProperties.PROP_UPDATEDELAY,
          83, 40, 5000));
    } catch (Exception x) {
    }
    try {
      setColour(true);
    } catch (Exception x) {
    }
    try {
      // Filter 51 is chosen unless changes are allowed and the property is anything other than
      // "large", which picks 52; setFiltering may still replace either with 53 or 51.
      if (!CentralDebugging.ALLOW_CHANGE_FILTERING_SIZE) {
        setFiltering(51);
      } else {
        if (SessionProperties.INSTANCE.getProp(SessionProperties.PROP_FILTERING)
            .equalsIgnoreCase("large")) {
          setFiltering(51);
        } else {
          setFiltering(52);
        }
      }
    } catch (Exception x) {
    }

    // Channel 0 carries the setup handshake first; the input channel later opens the same number.
    InputStream fin = mxin.getInputStream((short) 0, "Socket Setup");
    OutputStream fout = mxout.getOutputStream((short) 0);
    System.out.println("[Controller] Waiting for acceptance on mxin:0 (" + fin + ")");

    int ret = StreamUtils.readInt(fin);

    System.out.println(
        "[Controller] Checking remote response + requirements (" + Integer.toHexString(ret)
            + ")");

    // Acceptance reply: -4517462 accepts without a password and -572662307 accepts but needs one.
    // 1430580991 and -1091846421 are refusals with their own messages, and anything else counts as
    // lost sync. Each refusal stops the link before throwing.
    pspec = new PasswordSpecification();
    pspec.setPasswordRequired(false);

    if (ret == 1430580991) {
      try {
        s.stop();
      } catch (Exception ignore) {
      }
      throw new Exception("This host has been banned");
    } else if (ret == -1091846421) {
      try {
        s.stop();
      } catch (Exception ignore) {
      }
      throw new Exception(
          "To prevent malicious attacks this host must wait before the server will allow it to try to connect again");
    } else if (ret == -572662307) {
      pspec.setPasswordRequired(true);
    } else if (ret != -4517462) {
      try {
        s.stop();
      } catch (Exception ignore) {
      }
      throw new Exception("out of sync, please try again");
    }

    System.out.println("[Controller] Machine password required");

    // A reconnect reuses the stored password without prompting; an empty or cancelled prompt
    // aborts with "Invalid Password" before any channels are requested.
    if (pspec.REQUIRED) {
      if (reconnectPassword != null) {
        pspec.setPassword(reconnectPassword.PASSWORD);
      } else {
        String newPassword = gui.requestMachinePassword();
        if (newPassword == null || newPassword.length() == 0) // we have cancelled
        {
          throw new IOException("Invalid Password");
        }

        pspec.setPassword(newPassword);
      }
    }

    System.out.println("[Controller] Requesting channels");

    // Tell the Remote the number of sockets that we need...
    StreamUtils.writeInt(fout, REAL_SOCKET_COUNT);
    fout.flush();

    // Any other reply to the channel request stops the link, and the value received goes into the
    // error message.
    ret = StreamUtils.readInt(fin);
    if (ret != -286348613) {
      try {
        s.stop();
      } catch (Exception x) {
      }
      throw new Exception("requested too many sockets (" + ret + ")");
    }

    // The next int decides encryption_on; only -17895697 switches it on.
    ret = StreamUtils.readInt(fin);
    if (ret == -17895697) {
      System.out.println("[Controller] Setting up encryption");
      encryption_on = true;
    } else {
      encryption_on = false;
    }

    // Verify the user
    verifyUser(fout, fin, username);

    // Verify the password
    verifyPassword(fout, fin, password);

    System.out.println("[Controller] Encryption OK");

    // begin license check wait
    int license = StreamUtils.readInt(fin);
    // License exchange: -295244186 aborts. Otherwise two ints follow, evaluation uses and wait,
    // and unless the license value is 516824782 the GUI shows a licence wait with them. One more
    // int is then read before the channels are opened.
    if (license == -295244186) {
      throw new Exception("Server has corrupt license");
    }

    int eval_uses = StreamUtils.readInt(fin);
    int eval_wait = StreamUtils.readInt(fin);
    if (license != 516824782) {
      gui.doLicenseWait(eval_uses, eval_wait);
    }

    int SERVER_N = 0;

    license = StreamUtils.readInt(fin);

    System.out.println("[Controller] Starting all controllers");

    ChunkFilter low_priority = Util.low_priority;
    ChunkFilter med_priority = Util.med_priority;
    ChunkFilter high_priority = Util.high_priority;

    // Channels are numbered in creation order from 0: input 0, screen 1, clipboard 2, chat 3,
    // whiteboard 4, FTP 5 to 9, async commands 10, port redirection 11, sound 12, terminal 13. The
    // remote must use the same numbers, so reordering these blocks breaks the session.
    this.input_writer = nextWriter(mxout, SERVER_N, high_priority);
    this.input_reader = nextReader(mxin, SERVER_N, "Session Input", high_priority);
    SERVER_N++;
    this.input_controller = new InputController(this, gui, input_reader);
    input_controller.start(); /** Create an input controller */

    this.screen_writer = nextWriter(mxout, SERVER_N, high_priority);
    this.screen_reader = nextReader(mxin, SERVER_N, "Session Screen Updates",
        high_priority);
    SERVER_N++;
    this.screen_controller = new ScreenController(this, gui, screen_reader,
        lightweightOnly);
    screen_controller.start(); /** Create a screen controller */

    this.clipboard_writer = nextWriter(mxout, SERVER_N, low_priority);
    this.clipboard_reader = nextReader(mxin, SERVER_N, "Session Clipboard", low_priority);
    SERVER_N++;
    this.clip_controller = new ClipboardController(this, gui, clipboard_reader,
        clipboard_writer);
    clip_controller.start(); /** Create a clipboard controller */

    this.chat_writer = nextWriter(mxout, SERVER_N, med_priority);
    this.chat_reader = nextReader(mxin, SERVER_N, "Session Chat", med_priority);
    SERVER_N++;
    ChatController chat_controller = new ChatController(this, gui, chat_reader,
        chat_writer);
    chat_controller.start(); /** Create a chat controller */

    this.wboard_writer = nextWriter(mxout, SERVER_N, low_priority);
    this.wboard_reader = nextReader(mxin, SERVER_N, "Session Whiteboard", low_priority);
    SERVER_N++;
    WhiteboardController wboard_controller = new WhiteboardController(this, gui,
        wboard_reader, wboard_writer);
    wboard_controller.start(); /** Create a whiteboard controller */

    this.ftp_writer = nextWriter(mxout, SERVER_N, high_priority);
    this.ftp_reader = nextReader(mxin, SERVER_N, "Session FTP Main (1/5)", high_priority);
    SERVER_N++;
    this.ftp_writer1 = nextWriter(mxout, SERVER_N, low_priority);
    this.ftp_reader1 = nextReader(mxin, SERVER_N, "Session FTP 2", low_priority);
    SERVER_N++;
    this.ftp_writer2 = nextWriter(mxout, SERVER_N, low_priority);
    this.ftp_reader2 = nextReader(mxin, SERVER_N, "Session FTP 3", low_priority);
    SERVER_N++;
    this.ftp_writer3 = nextWriter(mxout, SERVER_N, high_priority);
    this.ftp_reader3 = nextReader(mxin, SERVER_N, "Session FTP 4", high_priority);
    SERVER_N++;
    this.ftp_writer4 = nextWriter(mxout, SERVER_N, high_priority);
    this.ftp_reader4 = nextReader(mxin, SERVER_N, "Session FTP 5", high_priority);
    SERVER_N++;
    // The FTP controller gets all five FTP channel pairs plus the technician's maximum transfer
    // size.
    ftp_controller = new FTPController(this, gui, ftp_reader, ftp_writer, ftp_reader1,
        ftp_writer1, ftp_reader2, ftp_writer2, ftp_reader3, ftp_writer3, ftp_reader4,
        ftp_writer4, techUser.maxFileTransferSize);
    ftp_controller.start(); /** Create an FTP controller */

    this.cmds_writer = nextWriter(mxout, SERVER_N, med_priority);
    this.cmds_reader = nextReader(mxin, SERVER_N, "Session Async Commands", med_priority);
    SERVER_N++;
    cmds_controller = new AsyncCommandsController(this, gui, cmds_reader, cmds_writer);
    cmds_controller.start(); /** Create an async commands controller */

    this.port_writer = nextWriter(mxout, SERVER_N, med_priority);
    this.port_reader = nextReader(mxin, SERVER_N, "Session Port Redirection",
        med_priority);
    SERVER_N++;
    port_controller = new PortRedirectController(this, gui, port_reader, port_writer);
    gui.setPortRedirector(
        port_controller.getRedirector()); /** Create a port redirect controller */

    this.sound_writer = nextWriter(mxout, SERVER_N, high_priority);
    this.sound_reader = nextReader(mxin, SERVER_N, "Session Sound", high_priority);
    SERVER_N++;
    sound_controller = new SoundController(this, gui, sound_reader, sound_writer);
    sound_controller.start(); /** Create a sound controller */

    terminal_writer = nextWriter(mxout, SERVER_N, high_priority);
    terminal_reader = nextReader(mxin, SERVER_N, "Terminal", high_priority);
    SERVER_N++;
    terminalController = new TerminalController(this, gui, terminal_reader,
        terminal_writer);

    // Lightweight sessions ask the remote for normal process priority and others for high; the
    // request goes over the async command channel opened just above.
    try {
      if (lightweightOnly) {
        setProcessHighPriority(false);
      } else {
        setProcessHighPriority(true);
      }
    } catch (Exception x) {
    }

    // gui.firstConnect runs once per Controller, while connected and setConnected run on every
    // successful connection.
    if (firstConnect) {
      firstConnect = false;
      gui.firstConnect();
    }
    gui.connected();

    // The first connection creates the RTTWriter and later reconnections keep it; it is a daemon
    // and stops once terminate sets terminated.
    if (rttwriter == null) {
      rttwriter = new RTTWriter();
      rttwriter.setDaemon(true);
      rttwriter.start();
    }

    gui.setConnected(true, ip);

  }

  boolean firstConnect = true;

  /** Verify (or set up authenticated) a username with the other machine. **/
  private void verifyUser(OutputStream fout, InputStream fin, String username)
      throws IOException {

    // The username is sent as UTF-8 bytes, raw under BCUtil or encrypted with the session Blowfish
    // cipher. Only reply 287484603 accepts; -1146478063 and -859037167 map to specific errors, and
    // any other value to "Bad User".
    byte[] utf8 = username.getBytes("UTF8");

    if (CentralDebugging.USE_BCU_FOR_SESSION) {

      StreamUtils.writeBytes(fout, utf8);
      fout.flush();
    } else {
      byte[] encb = blowfish.encryptSecure(utf8, 0, utf8.length, true);

      StreamUtils.writeBytes(fout, encb);
      fout.flush();
    }

    int response = StreamUtils.readInt(fin);

    if (response != 287484603) {
      if (response == -1146478063) {
        throw new IOException("Invalid Username");
      } else if (response == -859037167) {
        throw new IOException("User not allowed");
      } else {
        throw new IOException("Bad User");
      }
    }
  }

  /** Set up a new full encryption layer with the remote server. **/
  private void setupStaticEncryption(InputStream fin, OutputStream fout)
      throws IOException {
    // Key exchange: both parts of this side's RSA public key are sent as UTF-8 strings, then the
    // next byte block from the server is RSA-decrypted into the Blowfish key that initialises
    // blowfish.
    System.out.println("[Controller] Setting up static encryption");
    // our rsa public key
    String[] pub_key = SecurityUtil.getMyPublicKey();

    // send the server our public key
    StreamUtils.writeStringUTF8(fout, pub_key[0]);
    StreamUtils.writeStringUTF8(fout, pub_key[1]);
    fout.flush();

    // read the blowfish key sent by the server
    RSADecryptor rsa_dec = SecurityUtil.getMyRSADecryptor();
    byte[] enc_blowfish = StreamUtils.readNBytes(fin, 5000000);
    blowfish_key = rsa_dec.decrypt(enc_blowfish);
    blowfish = new Blowfish();
    blowfish.init(blowfish_key);
  }

  public byte[][] createMoreSecureKeys(InputStream in, OutputStream out, int count)
      throws IOException {
    // Reads count byte blocks and decrypts each with the session Blowfish cipher into one key;
    // connectToProxy asks for 4. Nothing is written here, so the final flush only pushes out data
    // already buffered.
    byte[][] keys = new byte[count][];
    for (int i = 0; i < count; i++) {
      byte[] key = blowfish.decryptSecure(StreamUtils.readNBytes(in, 5000000), 0, true);
      keys[i] = key;
    }
    out.flush();
    return keys;
  }

  public Object[] secureStreams(InputStream in, OutputStream out, byte[] inkey,
      byte[] outkey) throws IOException {
    Object[] tmp = new Object[2];
    // Element 0 decrypts with inkey and element 1 encrypts with outkey. The output side is
    // buffered, so callers must flush after each handshake write or the peer never receives the
    // data.
    tmp[0] = new BufferedInputStream(
        new BlowfishDecryptionStream(new BufferedInputStream(in), inkey));
    tmp[1] = new BufferedOutputStream(
        new BlowfishEncryptionStream(new BufferedOutputStream(out), outkey));
    System.out.println("[Controller] Streams secured");
    return tmp;
  }

  /** Prompt for and send a password to the server machine. **/

  private void verifyPassword(OutputStream fout, InputStream fin, String password)
      throws IOException {

    // The password parameter is not what gets sent: when a password is required pspec.PASSWORD
    // goes out, otherwise a single zero byte. Reply 1126292666 means retry, so the user is
    // prompted and the loop sends again. attempts counts from 10 down to 0 inclusive, allowing at
    // most 11 sends. Any other reply ends the loop, and only -1412623820 counts as success.
    boolean passwordOK = false;
    int attempts = 10;
    int response = 1126292666;

    while (!passwordOK && attempts >= 0) {
      attempts--;

      if (pspec.REQUIRED) {
        byte[] hashb = pspec.PASSWORD.getBytes("UTF8");

        if (CentralDebugging.USE_BCU_FOR_SESSION) {

          StreamUtils.writeBytes(fout, hashb);
          fout.flush();
        } else {
          byte[] encb = blowfish.encryptSecure(hashb, 0, hashb.length, true);

          StreamUtils.writeBytes(fout, encb);
          fout.flush();
        }
      } else {
        StreamUtils.writeBytes(fout,
            new byte[1]); // send a single empty byte (for no password)
        fout.flush();
      }

      response = StreamUtils.readInt(fin);
      if (response != 1126292666) {
        passwordOK = true; // break out
      } else {
        String newPassword = gui.requestMachinePassword();
        if (newPassword == null || newPassword.length() == 0) {
          break; // we have cancelled
        }
        pspec.setPassword(newPassword);
      }
    }

    if (response != -1412623820) {
      throw new IOException("Invalid Password");
    }

  }

  /*******************************************************************/
  /** Clearing-up **/
  /*******************************************************************/

  public void closeConnection() {
    // The stack trace shows who asked to close. Failures stopping either link, including a missing
    // link, are only logged. Both links are nulled before the cancel, so the RTT estimate falls
    // back to 5000 ms and CancelUdpForwarding skips its request, while transportSocket is left set
    // for CancelNonUdpForwarding.
    new Exception("***Explicit Connection Close Requested***").printStackTrace();

    try {
      directSocket.stop();
    } catch (Exception x2) {
      System.out.println(
          "[Controller] Ignored problem (" + x2 + ") closing connection:");
    }
    try {
      socket.stop();
    } catch (Exception x) {
      System.out.println(
          "[Controller] Ignored problem (" + x + ") closing connection:");
    }
    this.socket = null;
    this.directSocket = null;
    cancelSessionOrTimeout();
    this.gui.setCentreGreyOverlay(Language.get("CONNECTION_CLOSED"), 60000);
  }

  /**
   * Returns -1 when there is no direct link; getNonUdpRtt does the same for the non-UDP link.
   */
  public long getUdpRtt() {
    if (directSocket != null) {
      return directSocket.getSmoothedRTT();
    }
    return -1;
  }

  public long getNonUdpRtt() {
    if (socket != null) {
      return socket.getSmoothedRTT();
    }
    return -1;
  }

  /**
   * Takes the larger of the two smoothed RTTs, floors it at 350 ms and doubles it. With a UDP RTT
   * of 120 and no other link, max is 120, raised to 350 and returned as 700. With neither link the
   * result is 5000.
   */
  public int getSafeRttEstimateForServerTransactions() {
    long max = Math.max(getUdpRtt(), getNonUdpRtt());
    if (max == -1) {
      return 5000; // no sessions active
    }

    max = Math.max(350, max);
    max *= 2; // double for safety.

    return (int) max;
  }

  private void cancelSessionOrTimeout() {
    // attempt to cancel session in a timeout window

    cancelSessionOrBlock(getSafeRttEstimateForServerTransactions());

  }

  /**
   * Both cancel requests run at once on their own threads and share one deadline, timeout ms from
   * now; each join waits at least 5 ms. Afterwards the method sleeps for at most 700 ms before
   * returning, so callers block for roughly the timeout plus that sleep.
   */
  private void cancelSessionOrBlock(int timeout) {
    System.out.println("[Controller] Trying to cancel session FWD on server");

    CancelUdpForwarding udp = new CancelUdpForwarding();
    udp.start();

    CancelNonUdpForwarding nonudp = new CancelNonUdpForwarding();
    nonudp.start();

    long end = System.currentTimeMillis() + timeout;
    long max = Math.max(5, end - System.currentTimeMillis());

    try {
      udp.join(max);
    } catch (Exception x) {
    }
    max = Math.max(5, end - System.currentTimeMillis());
    try {
      nonudp.join(max);
    } catch (Exception x) {
    }
    max = Math.min(700, System.currentTimeMillis() - timeout);
    try {
      // wait a little longer so we can exit cleanly
      Thread.sleep(max);
    } catch (Exception x) {
      x.printStackTrace();
    }
  }

  /**
   * Asks the server to cancel sessionFwdID, through the web transactor or an
   * ObsoleteShServerNodeTransactor bound to the direct link; nothing is sent when directSocket is
   * null, and errors are only printed.
   */
  class CancelUdpForwarding extends Thread {
    @Override
    public void run() {
      setName("CancelUdpForwarding");
      try {
        if (directSocket != null) {
          if (Switches.SH_1582_useWebTransactorInsteadOfNodeTransactor) {
            wtrans.getNLForwardingAPI(transportAssocNode)
                .cancelForwardingRule(sessionFwdID);
          } else {
            new ObsoleteShServerNodeTransactor(transportAssocNode, directSocket)
                .cancelForwardingRule(sessionFwdID);
          }

        }
      } catch (Exception x) {
        x.printStackTrace();
      }
    }
  }

  /**
   * Same cancel as CancelUdpForwarding, but bound to transportSocket, which the close methods do
   * not null, so the rule can still be cancelled after the direct link is gone.
   */
  class CancelNonUdpForwarding extends Thread {
    @Override
    public void run() {
      setName("CancelNonUdpForwarding");
      try {
        if (transportSocket != null) {
          if (Switches.SH_1582_useWebTransactorInsteadOfNodeTransactor) {
            wtrans.getNLForwardingAPI(transportAssocNode)
                .cancelForwardingRule(sessionFwdID);
          } else {
            new ObsoleteShServerNodeTransactor(transportAssocNode, transportSocket)
                .cancelForwardingRule(sessionFwdID);
          }
        }
      } catch (Exception x) {
        x.printStackTrace();
      }
    }
  }

  /**
   * Once true, the RTTWriter and BatchInputWriter loops end; nothing sets it back to false.
   */
  boolean terminated = false;

  /**
   * Cancels forwarding first, while RTTs may still be known, then stops the batch writer through
   * the flag and an interrupt that cuts its 50 ms wait short, then terminates file transfers.
   */
  public void terminate() {
    cancelSessionOrTimeout();
    terminated = true;
    try {
      batch_input_writer.interrupt();
    } catch (Throwable ignore) {
    }
    try {
      ftp_controller.terminate();
    } catch (Throwable x) {
    }

  }

  /**
   * Unlike closeConnection, this marks the GUI disconnected first and null-checks both links
   * before stopping them; with both nulled, the forwarding cancel waits the 5000 ms fallback.
   */
  public void clearConnection() {
    System.out.println("[Controller] Stopping the direct socket");
    this.gui.setConnected(false, "");
    try {
      if (directSocket != null) {
        directSocket.stop();
      }
    } catch (Exception x) {
      System.out.println(
          "[Controller] Ignored problem (" + x + ") closing connection:");
    }
    directSocket = null;
    System.out.println("[Controller] Stopping the socket");
    try {
      if (socket != null) {
        socket.stop();
      }
    } catch (Exception x) {
      System.out.println(
          "[Controller] Ignored problem (" + x + ") closing connection:");
    }
    socket = null;
    System.out.println("[Controller] Cancelling the forwarding rules");
    cancelSessionOrBlock(getSafeRttEstimateForServerTransactions());
  }

  /*******************************************************************/
  /** Requests, settings controls enabled / disabled etc. **/
  /*******************************************************************/

  boolean block_control = false;

  /**
   * While control is blocked, sendBatchedInputNow still empties the input buffer but writes
   * nothing, so queued input is dropped rather than delayed.
   */
  public void setControlEnabled(boolean b) {
    block_control = !b;
  }

  /**
   * Encoding sent in screen requests: setColour uses 3 for colour and 5 for grey, and isColour
   * tests for 3.
   */
  int enc = 3;

  public void setEncoding(int enc) {
    this.enc = enc;
  }

  /**
   * In the minimal encoding only fil - 50 is packed, into two bits, so the value must stay within
   * 50..53.
   */
  int fil = 51;

  public int getFiltering() {
    return fil;
  }

  /**
   * Lightweight sessions are held at 53 whatever is asked; without ALLOW_CHANGE_FILTERING_SIZE the
   * value stays 51.
   */
  public void setFiltering(int fil) {
    if (lightweightOnly) {
      this.fil = 53;
    } else if (!CentralDebugging.ALLOW_CHANGE_FILTERING_SIZE) {
      this.fil = 51;
    } else {
      this.fil = fil;
    }
  }

  /**
   * Scaling code: with 151, requestScreen and sendMouseMove double coordinates; with 152 they
   * quadruple them; with 150 they are sent unchanged.
   */
  int scal = 150;

  public void setCompression(int comp) {
  } // compression is not configurable

  /**
   * Fixed at 105, since setCompression ignores its argument; it is packed as comp - 100 in three
   * bits.
   */
  int comp = 105;

  /**
   * Replaced from session properties on connect; the minimal encoding gives it eight bits, so it
   * must stay below 256.
   */
  int coldepth = 16;

  public int getColourDepth() {
    return coldepth;
  }

  public void setColourDepth(int depth) {
    this.coldepth = depth;
  }

  int updelay = 50;

  /**
   * Sets how often we should send screen update requests.
   * 
   * @param delay minimum time between update requests in milliseconds
   */

  public void setUpdateDelay(long delay) {
    // Clamped to 1..5000 ms, so 0 becomes 1 and 9000 becomes 5000; 5000 also fits the 14 bits the
    // minimal screen request gives this field.
    updelay = Math.max(1, Math.min(5000, (int) delay));
  }

  public int getUpdateDelay() {
    return this.updelay;
  }

  /**
   * A new screen is requested only when the scale actually changes, because stored coordinates no
   * longer match.
   */
  public void setScaling(int scal) {
    if (this.scal != scal) {
      this.scal = scal;
      requestScreenResend();
    } else {
      this.scal = scal;
    }
  }

  public boolean isColour() {
    if (enc == 3) {
      return true;
    } // Otherwise we're grey
    return false;
  }

  /**
   * Lightweight sessions stay in colour encoding 3 whatever is asked.
   */
  public void setColour(boolean col) {
    if (lightweightOnly) {
      enc = 3;
    } else {
      if (col) {
        enc = 3;
      } else {
        enc = 5;
      }
    }
  }

  /**
   * socket is the non-UDP session link (the replacement link once patched). transportAssocNode is
   * the original link's node, transportSocket the replacement link kept for cancelling forwarding
   * and for tandem termination, and directSocket the link whose transport switchTransports
   * replaces.
   */
  NodeLink socket;
  Node transportAssocNode; // associated node (used to stop forwarding)
  NodeLink transportSocket;
  NodeLink directSocket;

  public String getCustomerOrMachineID() {
    return customerOrMachineID;
  }

  public void setPreviouslyConnectedID(String id) {
    customerOrMachineID = id;
  }

  String customerOrMachineID;

  /**
   * Set by setContinuousRequestScreen; LLDelayThread reads it to decide whether low latency comes
   * back on.
   */
  boolean continuous_request = false;

  Object msg_out_lock = new Object();

  Object input_out_lock = new Object();
  /**
   * Pending input messages guarded by input_out_lock; bufferInput fills the list and
   * sendBatchedInputNow empties it.
   */
  ArrayList input_out_buffer = new ArrayList();

  RTTWriter rttwriter;

  BatchInputWriter batch_input_writer = new BatchInputWriter();

  boolean lightweightOnly;

  /**
   * Set by the first disableInitialLL call and not cleared, so later non-forced calls start no new
   * thread.
   */
  LLDelayThread initialNLL = null;

  /**
   * Turns low latency off on both links for 5 seconds, then back on only if continuous screen
   * requests are still wanted; failures on either link are ignored.
   */
  class LLDelayThread extends Thread {
    @Override
    public void run() {
      System.out.println("[Controller] Disabling LL for a short while");
      try {
        socket.setLowLatencyRequired(false);
      } catch (Exception x) {
      }
      try {
        if (directSocket != null) {
          directSocket.setLowLatencyRequired(false);
        }
      } catch (Exception x) {
      }
      try {
        Thread.sleep(5000);
      } catch (Exception x) {
      }
      System.out.println("[Controller] Re-enabling LL");
      if (continuous_request) {
        try {
          socket.setLowLatencyRequired(true);
        } catch (Exception x) {
        }
        try {
          if (directSocket != null) {
            directSocket.setLowLatencyRequired(true);
          }
        } catch (Exception x) {
        }
      }
    }
  }

  /**
   * force discards the remembered thread so a new 5-second pause always starts, which
   * reestablishUdpTransport uses after each switch.
   */
  public void disableInitialLL(boolean force) {
    if (force) {
      initialNLL = null;
    }

    if (initialNLL == null) {
      initialNLL = new LLDelayThread();
      initialNLL.start();
    }
  }

  /**
   * Continuous screen requests slow file transfers and ask both links for low latency; turning
   * them off reverses both. socket is used without a null check inside the try, so a missing link
   * is simply ignored.
   */
  public void setContinuousRequestScreen(boolean b) {
    continuous_request = b;

    if (continuous_request) {
      FTPUtil.SLOW_DOWN_FOREVER();
      try {
        socket.setLowLatencyRequired(true);
      } catch (Exception x) {
      }
      try {
        if (directSocket != null) {
          directSocket.setLowLatencyRequired(true);
        }
      } catch (Exception x) {
      }
    } else {
      FTPUtil.SPEED_UP_FOREVER();
      try {
        socket.setLowLatencyRequired(false);
      } catch (Exception x) {
      }
      try {
        if (directSocket != null) {
          directSocket.setLowLatencyRequired(false);
        }
      } catch (Exception x) {
      }
    }

    // After the latency setting, the first call in a session pauses low latency for 5 seconds, and
    // a separate thread sends the flag once the screen writer exists.
    disableInitialLL(false);
    new ContinuousScreenRequest(b).start();
  }

  /**
   * Echo messages are written back on the screen channel as received; IOExceptions are ignored.
   */
  public void respondScreenEcho(Message m) {
    try {
      screen_writer.write(m);
    } catch (IOException x) {
    }
  }

  class ContinuousScreenRequest extends Thread {

    Message m = new Message(196624);

    public ContinuousScreenRequest(boolean b) {
      m.append(b);
    }

    public void run() {
      // Polls every 100 ms for up to 30 seconds for newConnection to create the screen writer;
      // past the limit it tries the write anyway and prints any failure.
      long timeout = System.currentTimeMillis() + 30000;
      while (screen_writer == null) {
        try {
          Thread.sleep(100);
        } catch (Exception x) {
        }
        if (System.currentTimeMillis() > timeout) {
          break;
        }
      }
      try {
        screen_writer.write(m);
      } catch (Exception x) {
        x.printStackTrace();
      }
    }
  }

  public void optimizeConnection() {
  }

  /**
   * Sequence number for screen flushes; waitForFlush matches replies against it.
   */
  int FLUSH_COUNTER = 0;

  /**
   * Each waitForScreenFlush call waits up to 10 seconds. Replies carrying another flush number are
   * skipped and the loop waits again, while a null reply ends it with a timeout. With flushes 3
   * and 4 outstanding and 4 awaited, the reply for 3 is passed over.
   */
  private void waitForFlush(int n) throws Exception {
    Integer flushPacket = new Integer(n);
    Message flushret = null;
    do {
      flushret = screen_controller.waitForScreenFlush(10000);
    } while (flushret != null && !flushret.get(0).equals(flushPacket));
    if (flushret == null) {
      throw new Exception("timed out");
    }
  }

  /**
   * Sends a flush marker on the screen channel and blocks until the screen controller reports the
   * same number back.
   */
  private void doScreenFlush() throws Exception {
    int n = FLUSH_COUNTER++;
    Message flush = new Message(196615);
    flush.append(n);

    screen_writer.write(flush);
    waitForFlush(n);
  }

  /**
   * Sends the 196627 message first, then the image request; requestScreenResend does the reverse,
   * asking for the screen before sending 196627.
   */
  public void requestScreenResendAsPngs(Rectangle areaRequest) {
    if (screen_writer == null) {
      return;
    }
    try {
      Message cls = new Message(196627);
      screen_writer.write(cls);
    } catch (NullPointerException x) {
    } catch (Throwable x) {
    }
    try {
      requestScreenAsPngs(areaRequest);
    } catch (Exception x) {
    }
  }

  /**
   * requestScreen is tried before the null check because it checks the writer itself and may be
   * throttled by the 200 ms limit.
   */
  public void requestScreenResend() {
    try {
      requestScreen();
    } catch (Exception x) {
    }
    if (screen_writer == null) {
      return;
    }
    try {
      Message cls = new Message(196627);
      screen_writer.write(cls);
    } catch (NullPointerException x) {
    } catch (Throwable x) {
    }
  }

  /**
   * At most one rectangle thread runs at a time; changes made while it is alive are picked up by
   * its second request.
   */
  public void notifyGrabRectangleHasChanged() {
    boolean startNewThread = false;
    if (grThread == null) {
      startNewThread = true;
    } else {
      startNewThread = !grThread.isAlive();
    }
    if (gui != null && startNewThread) {
      grThread = new GrabRectangleChangeThread();
      grThread.start();
    }
  }

  Object grScreenRequest_LOCK = new Object();
  GrabRectangleChangeThread grThread = null;

  /**
   * Requests the grab rectangle twice, 300 ms apart, with force set so the 200 ms throttle is
   * bypassed; the lock keeps the read, request and recorder update of each pass together.
   */
  class GrabRectangleChangeThread extends Thread {
    public void run() {
      synchronized (grScreenRequest_LOCK) {
        Rectangle rect = gui.getGrabRectangle();
        requestScreen(rect.x, rect.y, rect.width, rect.height, true);
        if (VideoRecorder.getInstance() != null) {
          VideoRecorder.getInstance().setRequestRectangle(rect);
        }
      }
      try {
        Thread.sleep(300);
      } catch (Exception x) {
      }
      synchronized (grScreenRequest_LOCK) {
        Rectangle rect = gui.getGrabRectangle();
        requestScreen(rect.x, rect.y, rect.width, rect.height, true);
        if (VideoRecorder.getInstance() != null) {
          VideoRecorder.getInstance().setRequestRectangle(rect);
        }
      }

    }
  }

  /**
   * Once set by requestScreenAsPngs it replaces the GUI grab rectangle in every later
   * requestScreen() call; passing null goes back to the grab rectangle.
   */
  private Rectangle requestArea;

  public void requestScreenAsPngs(Rectangle requestArea) {
    System.out.println("[Controller] Requesting screen as images");

    this.requestArea = requestArea;

    int N = 0;
    // Waits in 500 ms steps for the screen writer and gives up after 30 checks, about 15 seconds;
    // requestArea is already stored, so later requests still use it.
    while (screen_writer == null) {
      System.out.println("[Controller] Waiting for screen writer (" + N + ")...");
      try {
        if (N == 30) {
          return;
        }
        Thread.sleep(500);
      } catch (Exception x) {
      }
      N++;
    }

    if (screen_writer == null) {
      return;
    }

    System.out.println("[Controller] Screen writer OK");
    try {

      // The area is appended as x, y, width, height only when given; a null area sends the message
      // with no arguments.
      Message m = new Message(196630);
      if (requestArea != null) {
        m.append(requestArea.x);
        m.append(requestArea.y);
        m.append(requestArea.width);
        m.append(requestArea.height);
      }
      screen_writer.write(m);

    } catch (NullPointerException t) {
      t.printStackTrace();
    } catch (Throwable t) {
      t.printStackTrace();
    }
    requestScreen();
  }

  public void requestScreen() {

    Rectangle rect = gui.getGrabRectangle();
    if (requestArea != null) {
      rect = requestArea;
    }

    requestScreen(rect.x, rect.y, rect.width, rect.height);

  }

  long lastScreenGrabRequest = 0;

  public void requestScreen(int x, int y, int w, int h) {
    requestScreen(x, y, w, h, false);
  }

  private static final long DEFAULT_TOOL_TIMEOUT = 30 * 1000;

  /**
   * Drops requests without a screen writer and, unless forced, those within 200 ms of the previous
   * one. The timestamp is updated before the write, so a failed write still counts against the
   * throttle.
   */
  public void requestScreen(int x, int y, int w, int h, boolean force) {

    if (screen_writer == null) {
      return;
    }

    if ((System.currentTimeMillis() - lastScreenGrabRequest) < 200 && !force) {
      return; // at most one request every 200ms unless forced
    }

    lastScreenGrabRequest = System.currentTimeMillis();

    try {
      Message m = new Message(196609);

      // Coordinates are scaled like mouse moves: with scal 151 a rectangle at 100, 50 sized 400 by
      // 300 is sent as 200, 100, 800 by 600.
      if (scal == 151) {
        x *= 2;
        y *= 2;
        w *= 2;
        h *= 2;
      } else if (scal == 152) {
        x *= 4;
        y *= 4;
        w *= 4;
        h *= 4;
      }

      // Minimal encoding packs x and y into one int, w and h into another (16 bits each), and the
      // settings into a third. With defaults enc 3, fil 51, comp 105, scal 150, coldepth 16,
      // updelay 50 it builds 13, then 109, then 436, then 111632, and sends 1828978738.
      if (CentralDebugging.SCR_USE_MINIMAL_ENCODING) {

        int tmp = (x << 16) | y;
        m.append(tmp);

        tmp = (w << 16) | h;
        m.append(tmp);

        tmp = (enc << 2) | (fil - 50);
        tmp = (tmp << 3) | (comp - 100);
        tmp = (tmp << 2) | (scal - 150);
        tmp = (tmp << 8) | coldepth;
        tmp = (tmp << 14) | updelay;

        m.append(tmp);

      } else {
        m.append(x);
        m.append(y);
        m.append(w);
        m.append(h);
        m.append(enc);
        m.append(fil);
        m.append(comp);
        m.append(scal);
        m.append(coldepth);
        m.append(updelay);
      }

      // false means the cursor is not sent within 250 ms of real mouse input, since those events
      // already carry it.
      sendMouseMoveIfNecessary(false); // send any pending cursor position first

      screen_writer.write(m);

    } catch (NullPointerException t) {
    } catch (Throwable t) {
    }
  }

  /**
   * Locking key state is batched as the key code followed by 1 for on or 0 for off.
   */
  public void sendLockingKey(int code, boolean on) {
    if (input_writer == null) {
      return;
    }

    try {
      Message m = new Message(65539);
      m.append(code);
      if (on) {
        m.append(1);
      } else {
        m.append(0);
      }
      bufferInput(m);
    } catch (NullPointerException x) {
    } catch (Throwable x) {
    }
  }

  public void ignoreCurrentClipboard() {
    if (clip_controller != null) {
      clip_controller.ignoreCurrentClipboard();
    }
  }

  public boolean sendClipboardAndPaste() {
    if (clip_controller != null) {
      return clip_controller.sendClipboardAndPaste();
    }
    return false;
  }

  /**
   * Runs on its own thread so the caller does not wait for the clipboard controller to send the
   * files.
   */
  public void sendFilesAndPaste(List files) {
    (new FileSendPaste(files)).start();
  }

  public boolean sendClipboard() {
    if (clip_controller != null) {
      return clip_controller.sendClipboard();
    }
    return false;
  }

  /**
   * The fetch runs on a new thread; without a clipboard controller it only logs.
   */
  public void fetchClipboard(boolean textOnly) {
    ClipFetch cf = new ClipFetch(textOnly);
    cf.start();
  }

  class FileSendPaste extends Thread {
    List files;

    public FileSendPaste(List files) {
      this.files = files;
    }

    public void run() {
      if (clip_controller != null) {
        clip_controller.sendFilesAndPaste(files);
      }
    }
  }

  class ClipFetch extends Thread {
    boolean textOnly;

    public ClipFetch(boolean textOnly) {
      this.textOnly = textOnly;
    }

    public void run() {
      if (clip_controller != null) {
        clip_controller.fetchClipboard(textOnly);
      } else {
        System.out.println(
            "[Controller] Unable to fetch clipboard as the clip_controller is null.");
      }
    }
  }

  /**
   * Nothing is sent for a null card name; the reply only decides which overlay the user sees.
   */
  public void installCallingCard(String cardName, boolean createDesktopShortcut,
      boolean createMenuShortcut, boolean automaticallyLogin) {
    if (cardName != null) {
      Message callingCardMessage = new Message(-1061158815);
      callingCardMessage.append(cardName);
      callingCardMessage.append(createDesktopShortcut);
      callingCardMessage.append(createMenuShortcut);
      callingCardMessage.append(automaticallyLogin);
      this.doAsyncRemoteCommand(new CallingCardResponseResponseListener(),
          callingCardMessage);
    }

  }

  class CallingCardResponseResponseListener implements CommandResponseListener {
    public void response(Message m) {
      // -286392320 is handled as the error reply here and in the other listeners; any other type
      // counts as success.
      if (m.getType() == -286392320) {
        try {
          gui.setTopLeftGreyOverlay(
              Language.DEFLANG.getString("INSTALL_CALLING_CARD_FAILED"), 10000);
          System.out.println("[Controller] " + m);
          return;
        } catch (Exception x) {
          return;
        }
      } else {
        gui.setTopLeftGreyOverlay(
            Language.DEFLANG.getString("INSTALL_CALLING_CARD_WORKED"), 10000);
      }
    }
  }

  /**
   * The uninstall request is nested inside an elevation wrapper, so ElevationAndRunListener gets
   * elevation first and then sends the inner message with the uninstall listener.
   */
  public void requestSimpleGatewayUninstallation() {
    try {
      Message elevationWrapper = new Message(65558);
      Message m = new Message(65553);
      elevationWrapper.append(m);

      String message = Language.DEFLANG.getString("REQ_UNINSTALL_RA_SESSION") + "...";

      try {
        gui.setTopLeftGreyOverlay(message, 3000);
      } catch (Exception x) {
      }

      this.doAsyncRemoteCommand(
          new ElevationAndRunListener(new SimpleGatewayUninstallationListener(), message),
          elevationWrapper);
    } catch (Throwable x) {
      x.printStackTrace();
    }
  }

  public void sendElevateMouseMove() {
    sendElevateMouseMove(null, null);
  }

  /**
   * The no-argument form sends null username and password; the reply goes to ElevationListener.
   */
  public void sendElevateMouseMove(String username, String password) {
    try {
      Message m = new Message(65557);
      m.append(username);
      m.append(password);

      try {
        gui.setTopLeftGreyOverlay(
            Language.DEFLANG.getString("REQ_ELEVATION") + "...", 3000);
      } catch (Exception x) {
      }
      this.doAsyncRemoteCommand(new ElevationListener(), m);
    } catch (Throwable t) {
    }
  }

  class ElevationListener implements CommandResponseListener {
    public void response(Message m) {
      // A 65557 reply carries a ProcessResult: success shows an overlay, an error opens a dialog,
      // and any other outcome is only printed.
      if (m.getType() == 65557) {
        ProcessResult result = ProcessResultMessage.fromMessage((Message) m.get(0));
        System.out.println(result);

        if (result.isOK()) {

          try {
            gui.setTopLeftGreyOverlay(Language.DEFLANG.getString("REQ_ELEVATION_OK"),
                3000);
          } catch (Exception x) {
          }

        } else if (result.isError()) {

          showErrorDialogFor(result, Language.DEFLANG.getString("REQ_ELEVATION_ERROR"));

        }

      } else if (m.getType() == -286392320) {
        String message = m.get(0) + "";
        String stacktrace = m.get(1) + "";

        System.out.println("[Controller] Error requesting elevation - " + message);
        System.out.println(stacktrace);

        showErrorDialogFor(Language.DEFLANG.getString("REQ_ELEVATION_ERROR"), message,
            stacktrace);

        try {
          gui.setTopLeftGreyOverlay(Language.DEFLANG.getString("REQ_ELEVATION_ERROR"),
              10000);
        } catch (Exception x) {
        }
      }
    }
  }

  public void requestSimpleGatewayInstallation(SimpleGatewayConfig config,
      boolean installShortcuts) {
    try {
      Message elevationWrapper = new Message(65558);
      Message m = new Message(65552);
      // The gateway config is saved to bytes and sent with the shortcut flag, nested in the same
      // elevation wrapper as the uninstall.
      byte[] cbytes = config.save(true);
      m.append(cbytes);
      m.append(installShortcuts);
      elevationWrapper.append(m);

      String message = Language.DEFLANG.getString("REQ_INSTALL_RA_SESSION") + "...";

      try {
        gui.setTopLeftGreyOverlay(message, 3000);
      } catch (Exception x) {
      }

      this.doAsyncRemoteCommand(
          new ElevationAndRunListener(new SimpleGatewayInstallationListener(), message),
          elevationWrapper);

    } catch (Throwable x) {
      x.printStackTrace();
    }
  }

  /**
   * Drives an elevated command: the remote first answers the wrapper, then this listener either
   * sends the inner message or asks the user for credentials.
   */
  class ElevationAndRunListener implements CommandResponseListener {

    private CommandResponseListener secondaryListener;

    private String contentGUIMessage;

    public ElevationAndRunListener(CommandResponseListener secondaryListener,
        String contentGUIMessage) {
      this.secondaryListener = secondaryListener;
      this.contentGUIMessage = contentGUIMessage;
    }

    public void response(Message m) {
      // Elevation succeeded: the wrapped message comes back as element 0 and is sent on its own
      // with the secondary listener, which may be null.
      if (m.getType() == 65558) {
        System.out.println("[Controller] Elevation OK - sending secondary message");

        try {
          gui.setTopLeftGreyOverlay(contentGUIMessage, 3000);
        } catch (Exception x) {
        }

        Message contentMessage = (Message) m.get(0);

        doAsyncRemoteCommand(secondaryListener, contentMessage);

      } else if (m.getType() == -421134336) {
        // Credentials needed: a dialog asks the user. The wrapper is re-sent with the inner
        // message, the remote-prompt flag, username and password, and this listener handles the
        // reply, so the exchange repeats until success, error or a dialog with no username and no
        // remote prompt.
        ElevationGlassDialog dialog = new ElevationGlassDialog(
            (RootPaneContainer) gui.getParentFrame().getRootPane().getParent(),
            Language.DEFLANG.getString("ADMINISTRATOR"));

        String username = dialog.getUName();
        String password = dialog.getPass();

        if (dialog.mustPromptRemote() || username != null) {
          try {
            Message contentMessage = (Message) m.get(0);

            m = new Message(65558);
            m.append(contentMessage);
            m.append(dialog.mustPromptRemote());
            m.append(username);
            m.append(password);
            try {
              gui.setTopLeftGreyOverlay(
                  Language.DEFLANG.getString("REQ_ELEVATION") + "...", 3000);
            } catch (Exception x) {
            }
            doAsyncRemoteCommand(this, m);

          } catch (Throwable t) {
          }
        }

      } else if (m.getType() == -286392320) {
        // An error reply holds either a message string and stack trace, or a nested ProcessResult;
        // a cancelled ProcessResult is not reported.
        if (m.get(0) instanceof String) {
          String message = m.get(0) + "";
          String stacktrace = m.get(1) + "";

          System.out.println("[Controller] Error requesting elevation - " + message);
          System.out.println(stacktrace);

          showErrorDialogFor(Language.DEFLANG.getString("REQ_ELEVATION_ERROR"), message,
              stacktrace);

        } else {
          ProcessResult result = ProcessResultMessage.fromMessage((Message) m.get(0));
          if (!result.isCancelled()) {
            showErrorDialogFor(result, Language.DEFLANG.getString("REQ_ELEVATION_ERROR"));
          }
        }
      }
    }
  }

  private void showErrorDialogFor(String title, String message, String moreInfo) {
    ErrorDialogs.ErrorGlassDialog egd = new ErrorDialogs.ErrorGlassDialog(
        gui.getParentFrame(), title);
    egd.setText(title, message, moreInfo);
    egd.showDialog();
  }

  private void showErrorDialogFor(ProcessResult result, String title) {

    String message = null;

    // An empty or null error log leaves the dialog message null, and the stack trace is shown as
    // the extra information.
    if (result.logErrors != null && result.logErrors.length() > 0) {
      message = result.logErrors.toString();
    }
    String moreInfo = result.stacktrace;

    this.showErrorDialogFor(title, message, moreInfo);
  }

  class SimpleGatewayInstallationListener implements CommandResponseListener {

    public void response(Message m) {

      if (m.getType() == 65552) {
        ProcessResult result = ProcessResultMessage.fromMessage((Message) m.get(0));
        System.out.println(result);

        if (result.isOK()) {

          try {
            gui.setTopLeftGreyOverlay(Language.DEFLANG.getString("REQ_INSTALL_RA_OK"),
                3000);
          } catch (Exception x) {
          }

        } else if (result.isError()) {

          showErrorDialogFor(result, Language.DEFLANG.getString("REQ_INSTALL_RA_ERROR"));

          try {
            gui.setTopLeftGreyOverlay(Language.DEFLANG.getString("REQ_INSTALL_RA_ERROR"),
                10000);
          } catch (Exception x) {
          }
        }
      } else if (m.getType() == -421134336) {
        // note: nothing happens here. The ElevationAndRunListener takes this as a signal
        // that it should request elevation from the user with a dialog.

      } else if (m.getType() == -286392320) {
        String message = m.get(0).toString();
        String stacktrace = m.get(1).toString();

        System.out.println("[Controller] Error installing SG - " + message);
        System.out.println(stacktrace);

        showErrorDialogFor(Language.DEFLANG.getString("REQ_INSTALL_RA_ERROR"), message,
            stacktrace);

        try {
          gui.setTopLeftGreyOverlay(Language.DEFLANG.getString("REQ_INSTALL_RA_ERROR"),
              10000);
        } catch (Exception x) {
        }
      }
    }
  }

  class SimpleGatewayUninstallationListener implements CommandResponseListener {

    public SimpleGatewayUninstallationListener() {

    }

    public void response(Message m) {
      System.out.println(
          "[Controller] SimpleGatewayUninstallationListener received a response.");
      if (m.getType() == 65553) {
        ProcessResult result = ProcessResultMessage.fromMessage((Message) m.get(0));
        System.out.println(result);

        if (result.isOK()) {

          try {
            gui.setTopLeftGreyOverlay(Language.DEFLANG.getString("REQ_UNINSTALL_RA_OK"),
                3000);
          } catch (Exception x) {
          }

        } else if (result.isError()) {

          showErrorDialogFor(result,
              Language.DEFLANG.getString("REQ_UNINSTALL_RA_ERROR"));

          try {
            gui.setTopLeftGreyOverlay(
                Language.DEFLANG.getString("REQ_UNINSTALL_RA_ERROR"), 10000);
          } catch (Exception x) {
          }
        }

      } else if (m.getType() == -286392320) {
        String message = m.get(0).toString();
        String stacktrace = m.get(1).toString();

        System.out.println("[Controller] Error uninstalling SG - " + message);
        System.out.println(stacktrace);

        showErrorDialogFor(Language.DEFLANG.getString("REQ_UNINSTALL_RA_ERROR"), message,
            stacktrace);

        try {
          gui.setTopLeftGreyOverlay(Language.DEFLANG.getString("REQ_UNINSTALL_RA_ERROR"),
              10000);
        } catch (Exception x) {
        }
      }
    }
  }

  /**
   * Sent through the input batch like other input, so it keeps its order relative to queued keys
   * and clicks.
   */
  public void requestDuplicateBackConnection() {
    if (input_writer == null) {
      return;
    }
    try {
      Message m = new Message(65545);
      bufferInput(m);
    } catch (NullPointerException x) {
    } catch (Throwable x) {
    }
  }

  public void launchRemoteDebugger() {
    Message m = new Message(-1061158862);
    doAsyncRemoteCommand(new IgnoredCommandResponseListener(), m);
  }

  public boolean setMonitorOffState(boolean enabled, boolean block) {

    System.out.println("[Controller] Setting monitor off to " + enabled);

    Message m = new Message(-1061158800);
    m.append(enabled);

    // The local flag and the warning change before the remote replies, whatever the reply turns
    // out to be.
    this.isMonitorOff = enabled;
    gui.showBlankScreenOrBlockedInputWarning(
        isMonitorOff || isScreenBlanked || isControlBlocked);

    if (block) {

      // LOCK is held from before the command is sent until wait releases it. The wait lasts at
      // most DEFAULT_TOOL_TIMEOUT (30 000 ms), and the result depends on timeout.value after it;
      // the non-blocking path returns true at once.
      Object LOCK = new Object();
      MutableBoolean timeout = new MutableBoolean();

      synchronized (LOCK) {

        this.doAsyncRemoteCommand(new LockedCommandResponseListener(LOCK, timeout), m);

        try {
          LOCK.wait(DEFAULT_TOOL_TIMEOUT);
        } catch (InterruptedException e1) {
          e1.printStackTrace();
        }

        if (!timeout.value) {
          return true;
        } else {
          return false;
        }

      }

    } else {

      this.doAsyncRemoteCommand(new IgnoredCommandResponseListener(), m);

      return true;
    }

  }

  /**
   * The warning is shown while any of these three is true; each setter updates its own flag before
   * telling the remote.
   */
  boolean isScreenBlanked = false;
  boolean isControlBlocked = false;
  boolean isMonitorOff = false;

  public boolean setBlankScreenState(boolean enabled, boolean block, String title,
      String message) {

    System.out.println("[Controller] Setting blank screen to " + enabled);

    Message m = new Message(-1061158873);
    m.append(enabled);
    m.append(title);
    m.append(message);

    this.isScreenBlanked = enabled;
    gui.showBlankScreenOrBlockedInputWarning(
        isMonitorOff || isScreenBlanked || isControlBlocked);

    if (block) {

      Object LOCK = new Object();
      MutableBoolean timeout = new MutableBoolean();

      synchronized (LOCK) {

        this.doAsyncRemoteCommand(new LockedCommandResponseListener(LOCK, timeout), m);

        try {
          LOCK.wait(DEFAULT_TOOL_TIMEOUT);
        } catch (InterruptedException e1) {
          e1.printStackTrace();
        }

        if (!timeout.value) {
          return true;
        }
      }
      return false;

    } else {

      this.doAsyncRemoteCommand(new IgnoredCommandResponseListener(), m);

      return true;
    }

  }

  public boolean setBlockControlState(boolean enabled, boolean block) {

    System.out.println("[Controller] Setting block control to " + enabled);

    Message m = new Message(-1061158872);
    m.append(enabled);

    this.isControlBlocked = enabled;
    gui.showBlankScreenOrBlockedInputWarning(
        isMonitorOff || isScreenBlanked || isControlBlocked);

    if (block) {

      Object LOCK = new Object();
      MutableBoolean timeout = new MutableBoolean();

      synchronized (LOCK) {

        this.doAsyncRemoteCommand(new LockedCommandResponseListener(LOCK, timeout), m);

        try {
          LOCK.wait(DEFAULT_TOOL_TIMEOUT);
        } catch (InterruptedException e1) {
          e1.printStackTrace();
        }

        if (!timeout.value) {
          return true;
        }

      }

      return false;

    } else {
      this.doAsyncRemoteCommand(new IgnoredCommandResponseListener(), m);

      return true;
    }

  }

  public boolean setBackgroundImageState(boolean enabled, boolean block) {

    System.out.println("[Controller] Setting background image to " + enabled);

    Message m = new Message(-1061158889);
    m.append(enabled);

    if (block) {

      Object LOCK = new Object();
      MutableBoolean timeout = new MutableBoolean();

      synchronized (LOCK) {

        this.doAsyncRemoteCommand(new LockedCommandResponseListener(LOCK, timeout), m);

        try {
          LOCK.wait(DEFAULT_TOOL_TIMEOUT);
        } catch (InterruptedException e1) {
          e1.printStackTrace();
        }

        if (!timeout.value) {
          return true;
        }

      }
      return false;

    } else {

      this.doAsyncRemoteCommand(new IgnoredCommandResponseListener(), m);

      return true;

    }

  }

  /**
   * For fire-and-forget commands whose replies are discarded.
   */
  private class IgnoredCommandResponseListener implements CommandResponseListener {
    public void response(Message m) {
    }
  }

  /**
   * The block argument is ignored; the aero change is always sent without waiting.
   */
  public void setAeroEffectsState(boolean enabled, boolean block) {
    // block is ignored
    setAeroEffectsState(enabled);
  }

  public void setAeroEffectsState(boolean enabled) {

    System.out.println("[Controller] Setting aero effects to " + enabled);

    Message m = new Message(-1061158888);
    m.append(enabled);

    this.doAsyncRemoteCommand(new IgnoredCommandResponseListener(), m);

  }

  public void setGraphicsDriverDisabled(boolean disabled) {

    System.out.println(
        "[Controller] Setting graphics driver state to " + (!disabled));

    Message m = new Message(-1061158887);
    m.append(disabled);

    this.doAsyncRemoteCommand(new IgnoredCommandResponseListener(), m);

  }

  /**
   * Remembers the last setting sent so the GUI can read it back without asking the remote.
   */
  boolean useHardwareAcceleration = true;

  public void setUseHardwareAcceleration(boolean useIt) {

    System.out.println("[Controller] Setting use hw accel to " + useIt);

    useHardwareAcceleration = useIt;

    Message m = new Message(-1061158880);
    m.append(useIt);

    this.doAsyncRemoteCommand(new IgnoredCommandResponseListener(), m);

  }

  public boolean getUseHardwareAcceleration() {
    return useHardwareAcceleration;
  }

  public void setProcessHighPriority(boolean high) {

    System.out.println("[Controller] Setting use high priority to " + high);

    Message m = new Message(-1061158861);
    m.append(high);

    this.doAsyncRemoteCommand(new IgnoredCommandResponseListener(), m);

  }

  public void sendRemoteReboot(boolean safeModeIfPossible, boolean forceIfPossible) {

    System.out.println("[Controller] Sending remote reboot request (safe mode="
        + safeModeIfPossible + ",force=" + forceIfPossible + ")");

    Message m = new Message(-1061158879);
    m.append(safeModeIfPossible);
    m.append(forceIfPossible);

    this.doAsyncRemoteCommand(new RebootCommandResponseListener(), m);

    // The GUI is told to expect the reboot straight after the request, before any reply; an error
    // reply then shows a failure overlay.
    gui.expectReboot();

  }

  class RebootCommandResponseListener implements CommandResponseListener {
    public void response(Message m) {
      if (m.getType() == -286392320) {
        try {
          gui.setTopLeftGreyOverlay(Language.DEFLANG.getString("REBOOT_FAILED"),
              10000); // notify user
        } catch (Exception x) {
        }
      }
    }
  }

  /**
   * Ctrl-Alt-Delete is sent as an elevated command with no result listener; the input_writer check
   * only confirms a session exists.
   */
  public void sendControlAltDelete() {
    if (input_writer == null) {
      return;
    }

    try {
      System.out.println("[Controller] Requesting CAD");

      this.doElevatedAsyncRemoteCommand(null,
          new Message(-1061158876),
          Language.DEFLANG.getString("SEND_CTRL_ALT_DEL"));

    } catch (Throwable t) {
      System.out.println("[Controller] Error requesting CAD!");
      t.printStackTrace();
    }
  }

  class CadResponseListener implements CommandResponseListener {
    public void response(Message m) {
      Language.DEFLANG.getString("DONE");
    }
  }

  /**
   * Written straight to input_writer and not batched, so it can reach the remote ahead of input
   * still queued in the buffer.
   */
  public void setAlterNumLock(boolean allowed) {
    if (input_writer == null) {
      return;
    }

    try {
      Message m = new Message(65570);
      m.append(allowed);
      input_writer.write(m);
    } catch (NullPointerException x) {
    } catch (Throwable x) {
    }
  }

  public void sendAllowWiggle(boolean allowed) {
    if (input_writer == null) {
      return;
    }

    try {
      Message m = new Message(65544);
      m.append(allowed);
      bufferInput(m);
    } catch (NullPointerException x) {
    } catch (Throwable x) {
    }
  }

  /**
   * -1 leaves double-click simulation in bufferInput off; any other value turns it on when the
   * debugging flag allows.
   */
  long doubleClickTime = -1;

  public void setDoubleClickTime(long t) {
    this.doubleClickTime = t;
  }

  /*******************************************************************/
  /** About the remote host and its input devices **/

  String localLayoutName;
  String keyboardLayoutName;
  KeyMapping remoteKeyMap;

  /**
   * Looked up once from the remote layout name and cached; a null result is not cached, so the
   * lookup is retried on the next call.
   */
  public KeyMapping getRemoteKeyMap() {
    try {
      if (remoteKeyMap == null) {
        remoteKeyMap = KeyMapping.getMappingForExactNameOrBestFit(getRemoteKeyMappingName());
        System.out.println("[KeyMapping] Loaded " + keyboardLayoutName + " ("
            + (remoteKeyMap != null) + ")");
        return remoteKeyMap;
      } else {
        return remoteKeyMap;
      }
    } catch (Exception x) {
      return null;
    }
  }

  public void setKeyLayoutName(String name) {
    keyboardLayoutName = name;
  }

  public String getRemoteKeyMappingName() {
    return keyboardLayoutName;
  }

  /**
   * Cached after the first call; if no mapping is found for the current locale, "Unknown" is
   * stored and returned.
   */
  public String getLocalKeyMappingName() {
    if (localLayoutName != null) {
      return localLayoutName;
    }
    try {
      localLayoutName = KeyMapping.getKeyMappingByCurrentLocaleOrNull().getName();
    } catch (Exception x) {
      x.printStackTrace();
    }
    if (localLayoutName == null) {
      localLayoutName = "Unknown";
    }
    return localLayoutName;
  }

  public void setDefaultKeymap(String keymap) {
    Message m = new Message(-1061158863);
    m.append(keymap);
    this.doAsyncRemoteCommand(new IgnoredCommandResponseListener(), m);
  }

  long lastRttEchoRequest = SafeClock.currentTimeMillis();

  /**
   * Allows at most one RTT echo per second: a call at T = 10 500 after one at 10 000 is refused,
   * one at 11 001 is allowed and moves the mark.
   */
  public boolean mayRequestRttEcho() {
    long T = SafeClock.currentTimeMillis();
    if (T > (lastRttEchoRequest + 1000)) {
      lastRttEchoRequest = T;
      return true;
    }
    return false;
  }

  /**
   * Key combinations bypass the batch and may carry an RTT echo request; write failures, including
   * a null writer, are ignored.
   */
  public void sendKeyCombination(SendKey sk) {

    Message m = new Message(65561);
    sk.toMessage(m);

    try {
      if (Switches.SH_1555_performanceMeasurementsOnInput && mayRequestRttEcho()) {
        m.append(getRttEchoRequest(!Switches.SH_1555_performanceMeasurementsPeriodically));
      }
      input_writer.write(m);
    } catch (Exception x) {
    }

  }

  /**
   * Alternating entries: a key code Integer or a one-character String, each followed by its
   * modifier Integer.
   */
  ArrayList keyDowns = new ArrayList();
  Object keyDowns_LOCK = new Object();

  /**
   * @param character typed character
   * @param mod modifiers
   * @param id event id (unused)
   */

  public void sendKeyCharacter(char character, int mod, int id) {
    synchronized (keyDowns_LOCK) {
      keyDowns.add(character + ""); // will be a character not a number
      keyDowns.add(new Integer(mod));
    }
    flushAllBufferedKeys();
  }

  /**
   * Key downs are only queued here; they go out at the next key up, typed character, text, wheel
   * or mouse button event.
   */
  public void sendKeyDown(int code, int mod, int id) {
    synchronized (keyDowns_LOCK) {
      keyDowns.add(new Integer(code));
      keyDowns.add(new Integer(mod));
    }
  }

  private void reallySendKeyDown(int code, int mod) {
    if (CentralDebugging.SHOW_KEY_INPUT_CODES) {
      System.out.println("[Controller] Sending key down: " + code);
    }

    if (input_writer == null) {
      return;
    }

    try {
      Message m = new Message(65537);
      m.append(code);
      m.append(mod);
      bufferInput(m);
    } catch (NullPointerException x) {
    } catch (Throwable x) {
    }
  }

  private void reallySendKeyCharacter(String character, int mod) {
    if (CentralDebugging.SHOW_KEY_INPUT_CODES) {
      System.out.println("[Controller] Sending key character: " + character);
    }

    if (input_writer == null) {
      return;
    }

    try {
      Message m = new Message(65555);
      m.append(character);
      m.append(mod);
      bufferInput(m);
    } catch (NullPointerException x) {
    } catch (Throwable x) {
    }
  }

  /**
   * The list is swapped under the lock and sent outside it, so new keys can queue meanwhile. For
   * example [65, 0, "a", 0] becomes a key down for 65 followed by the character "a", both with
   * modifier 0.
   */
  public void flushAllBufferedKeys() {
    ArrayList toSend = null;
    synchronized (keyDowns_LOCK) {
      toSend = keyDowns;
      keyDowns = new ArrayList();
    }

    for (int i = 0; i < toSend.size();) {
      Object o = toSend.get(i++);
      if (o instanceof Integer) {
        reallySendKeyDown(((Integer) o).intValue(),
            ((Integer) toSend.get(i++)).intValue());
      } else {
        reallySendKeyCharacter((String) o, ((Integer) toSend.get(i++)).intValue());
      }
    }
  }

  /**
   * Buffered key downs are flushed first so typed text cannot overtake them.
   */
  public void sendTypedCharacters(String chars) {
    flushAllBufferedKeys();

    if (CentralDebugging.SHOW_KEY_INPUT_CODES) {
      System.out.println("[Controller] Sending typed text: [" + chars + "]");
    }

    if (input_writer == null) {
      return;
    }

    try {
      Message m = new Message(65559);
      m.append(chars);
      bufferInput(m);
    } catch (NullPointerException x) {
    } catch (Throwable x) {
    }
  }

  public void sendKeyUp(int code, int mod, int id) {
    // send any buffered keydowns to combat racing conditions
    flushAllBufferedKeys();

    if (CentralDebugging.SHOW_KEY_INPUT_CODES) {
      System.out.println("[Controller] Sending key up: " + code);
    }

    if (input_writer == null) {
      return;
    }

    try {
      Message m = new Message(65538);
      m.append(code);
      m.append(mod);
      bufferInput(m);
    } catch (NullPointerException x) {
    } catch (Throwable x) {
    }
  }

  /**
   * Keeps button bits 2, 3 and 4 only; a buttons value of 0x1F is sent as 0x1C.
   */
  private final int LEGAL_BUTTON_MASK = 0x1C;

  public void sendMouseWheel(int clicksRotation) {
    // this guides against racing conditions
    flushAllBufferedKeys();

    if (input_writer == null) {
      return;
    }
    try {
      // The wheel message carries the rotation and two zeros; the pending cursor position is
      // queued before it.
      Message m = new Message(131076);
      m.append(clicksRotation);
      m.append(0);
      m.append(0);

      sendMouseMoveIfNecessary(true);

      bufferInput(m);
    } catch (NullPointerException t) {
      t.printStackTrace();
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  public void sendMouseDown(int x, int y, int buttons, int nativebutton) {
    // this guides against racing conditions
    flushAllBufferedKeys();

    if (input_writer == null) {
      return;
    }

    try {
      // The cursor move is queued before the button message, so the remote positions the pointer
      // first.
      Message m = new Message(131074);
      m.append(buttons & LEGAL_BUTTON_MASK);
      m.append(nativebutton);
      m.append(x);
      m.append(y);

      sendMouseMoveIfNecessary(true); // make sure we send the current or last recorded
                                      // location
      bufferInput(m);
    } catch (NullPointerException t) {
      t.printStackTrace();
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  public void sendMouseUp(int x, int y, int buttons, int nativebutton) {
    // this guides against racing conditions
    flushAllBufferedKeys();

    if (input_writer == null) {
      return;
    }

    try {
      Message m = new Message(131075);
      m.append(buttons & LEGAL_BUTTON_MASK);
      m.append(nativebutton);
      m.append(x);
      m.append(y);

      sendMouseMoveIfNecessary(true);
      bufferInput(m);
    } catch (NullPointerException t) {
      t.printStackTrace();
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * The update time serves as a version stamp: a move is sent only when it differs from the time
   * last sent.
   */
  long currentLocLastSent = -1;
  long currentLocLastUpdated = 0;
  int currentLocX = -1;
  int currentLocY = -1;

  public void setCurrentMouseLocation(int x, int y) {
    currentLocX = x;
    currentLocY = y;
    currentLocLastUpdated = System.currentTimeMillis();
  }

  Object lastMouseInput_LOCK = new Object();
  long lastMouseInput = 0;

  /**
   * Real input stamps the time; the calls from screen requests do nothing within 250 ms of it. The
   * location is then sent only if it changed since the last send.
   */
  public void sendMouseMoveIfNecessary(boolean realInput) {
    synchronized (lastMouseInput_LOCK) {
      if (realInput) {
        lastMouseInput = System.currentTimeMillis();
      } else {
        if (System.currentTimeMillis() < (lastMouseInput + 250)) {
          return;
        }
      }
    }
    if (currentLocLastUpdated != currentLocLastSent) {
      sendMouseMove(currentLocX, currentLocY);
      currentLocLastSent = currentLocLastUpdated;
    }
  }

  /**
   * Extent is the largest x or y distance moved from the first point since the last reset;
   * bufferInput treats under 3 as standing still.
   */
  int oldX = -1, oldY = -1;
  int xExtent = 0, yExtent = 0;

  /**
   * To allow the app to guess whether double clicks have happened or not by measuring
   * extent of mouse movement
   */

  private void resetMouseMoveExtent() {
    oldX = -1;
    oldY = -1;
    xExtent = 0;
    yExtent = 0;
  }

  private int getMouseMoveExtent() {
    return Math.max(xExtent, yExtent);
  }

  /**
   * A coordinate of -1 means no known position. Coordinates are scaled before sending and before
   * measuring, so with scal 151 a move from 10 to 12 counts as an extent of 4.
   */
  public void sendMouseMove(int x, int y) {

    if (x == -1 || y == -1) {
      return; // no known position
    }

    if (input_writer == null) {
      return;
    }

    try {

      if (scal == 151) {
        x *= 2;
        y *= 2;
      } else if (scal == 152) {
        x *= 4;
        y *= 4;
      }

      Message m = new Message(131073);
      m.append(x);
      m.append(y);

      bufferInput(m);

      if (oldX == -1) {
        oldX = x;
        oldY = y;
      } else {
        xExtent = Math.max(xExtent, Math.abs(x - oldX));
        yExtent = Math.max(yExtent, Math.abs(y - oldY));
      }

      if (VideoRecorder.getInstance() != null) {
        VideoRecorder.getInstance().setCursorPosition(x, y);
      }

    } catch (NullPointerException t) {
    } catch (Throwable t) {
    }

  }

  /**
   * These remote lookups fall back to defaults on any failure, including no FTP controller yet: an
   * empty array, "./", a single "/" volume, "/", or -1.
   */
  public String[] getRemoteClipboardFiles() {
    try {
      return ftp_controller.getRemoteClipboardFiles();
    } catch (Throwable t) {
      return new String[0];
    }
  }

  public String getRemoteTempDir() {
    try {
      return ftp_controller.getRemoteTempDir();
    } catch (Throwable t) {
      return (new String("./"));
    }
  }

  public String getRemoteHomeDir() {
    try {
      return ftp_controller.getRemoteHomeDir();
    } catch (Throwable t) {
      return (new String("./"));
    }
  }

  public FTPVolume[] getRemoteVolumes() {
    try {
      return ftp_controller.getRemoteVolumes();
    } catch (Throwable t) {
      return (new FTPVolume[] { new FTPVolume("/") });
    }
  }

  public String getRemoteSeparator() {
    try {
      return ftp_controller.getRemoteSeparator();
    } catch (Throwable t) {
      return ("/");
    }
  }

  public long getFileSize(String path) {
    try {
      return ftp_controller.getFileSize(path);
    } catch (Throwable t) {
      return -1;
    }
  }

  public FileEntry[] getRemoteDir(RemoteFile file) {
    try {
      return ftp_controller.getRemoteDir(file);
    } catch (Throwable t) {
      return new FileEntry[0];
    }
  }

  /*******************************************************************/
  /** Clipboard **/

  /** the folder last asked for by saveRemoteClipboard: the only one the remote clipboard is saved in */
  volatile File clipboardSaveDir;

  public void saveRemoteClipboard(File directory) {
    // The folder is recorded before the writer check, so it is stored even when no request can be
    // sent.
    clipboardSaveDir = new File(directory.getAbsolutePath());
    if (clipboard_writer == null) {
      return;
    }

    try {
      Message m = new Message(262145);
      m.append(directory.getAbsolutePath());
      clipboard_writer.write(m);
    } catch (NullPointerException x) {
    } catch (Throwable x) {
    }
  }

  /*******************************************************************/

  /** Run a program remotely **/

  public void runProgram(String program, String working_dir, boolean elevate) {
    // Program, working directory and elevate flag are sent together; elevated runs go through the
    // elevation wrapper, plain runs directly, both without a listener.
    Message m = new Message(65543);
    m.append(program);
    m.append(working_dir);
    m.append(elevate);

    if (elevate) {
      this.doElevatedAsyncRemoteCommand(null, m,
          Language.DEFLANG.getString("RUN_COMMAND_TITLE"));
    } else {
      this.doAsyncRemoteCommand(null, m);
    }
  }

  /*******************************************************************/
  /** Stuff to support queued messages to speed up system and do input batching **/
  /*******************************************************************/

  private Object input_notifier = new Object();

  /**
   * Batch deadline: sendBatchedInputNow writes only once the clock passes it. Keys set it to now,
   * mouse buttons to now or up to 200 ms ahead, and mouse moves leave it alone.
   */
  long batchUntil = 0;
  long nextMouseMove = 0;
  long lastMouseDown = 0;

  /**
   * Set when a mouse down was turned into a multi click, so the matching mouse up is dropped.
   */
  boolean multiClick = false;

  /** Do any batching, look for double clicks etc. **/

  private void bufferInput(Message m) {
    // handle the buffering of input messages to obtain a little bit of batching
    synchronized (input_out_lock) {
      // add the message to the batch...

      int type = m.getType();
      // The whole decision runs under input_out_lock, so the deadline, buffer and click state stay
      // consistent with the writer thread.
      boolean appendMessage = true;
      long tnow = System.currentTimeMillis();

      if (type == 65537) {

        batchUntil = tnow;

      } else if (type == 65538) {

        batchUntil = tnow;

      } else if (type == 65555) {

        batchUntil = tnow;

      } else if (type == 65559) {

        batchUntil = tnow;

      } else if (type == 131074) {

        nextMouseMove = 0;

        // Simulation: a mouse down under 800 ms after the last with extent under 3 becomes type
        // 131077 and the next mouse up is dropped. Otherwise it goes as is and starts the 800 ms
        // window. Both paths reset the extent and send at once.
        if (CentralDebugging.SIMULATE_DOUBLE_CLICKS_IF_REQUIRED && doubleClickTime != -1) {
          if (multiClick) {
            multiClick = false;
          }
          batchUntil = tnow; // send without delay
          // a quick second click with little movement is treated as a multiclick
          if (((tnow - lastMouseDown) < 800) && getMouseMoveExtent() < 3) {
            m.setType(131077); // convert to a multi click
            if (CentralDebugging.VERBOSE_DOUBLE_CLICK_SIMULATION) {
              System.out.println("[Controller] Sending MOUSE_DOWN as double click");
            }
            multiClick = true;
            lastMouseDown = 0; // reset
          } else {
            if (CentralDebugging.VERBOSE_DOUBLE_CLICK_SIMULATION) {
              System.out.println("[Controller] Sending MOUSE_DOWN immediately");
            }
            multiClick = false;
            lastMouseDown = tnow;
          }
          resetMouseMoveExtent(); // start measuring movement afresh
        } else {
          // Without simulation a mouse down holds the batch for 200 ms (mouse up 150 ms) so the
          // rest of a click joins the same batch, unless NO_MOUSE_DELAYS_FOR_DOUBLECLICK removes
          // the delay.
          if (CentralDebugging.NO_MOUSE_DELAYS_FOR_DOUBLECLICK) {
            batchUntil = tnow;
          } else {
            batchUntil = tnow + 200;
          }
        }
      } else if (type == 131075) {
        nextMouseMove = 0;

        if (CentralDebugging.SIMULATE_DOUBLE_CLICKS_IF_REQUIRED && doubleClickTime != -1) {
          batchUntil = tnow; // send without delay
          if (multiClick) {
            if (CentralDebugging.VERBOSE_DOUBLE_CLICK_SIMULATION) {
              System.out.println("[Controller] Ignoring MOUSE_UP part of double click");
            }
            multiClick = false;
            return;
          } else {
            if (CentralDebugging.VERBOSE_DOUBLE_CLICK_SIMULATION) {
              System.out.println("[Controller] Sending MOUSE_UP immediately");
            }
          }
        } else {
          if (CentralDebugging.NO_MOUSE_DELAYS_FOR_DOUBLECLICK) {
            batchUntil = tnow;
          } else {
            batchUntil = tnow + 150;
          }
        }
      } else if (type == 131073) {
        // mouse moves don't change the batch deadline
      } else {
        batchUntil = tnow;
      }

      // Consecutive mouse moves are merged: if the last buffered message is a move, it is
      // replaced, so [move 10,10] plus move 12,12 leaves [move 12,12].
      if (type == 131073) {
        if (input_out_buffer.size() > 0) {
          Message previous = (Message) input_out_buffer.get(input_out_buffer.size() - 1);
          if (previous.getType() == type) // a mouse move in the buffer
          {
            input_out_buffer.set(input_out_buffer.size() - 1,
                m); // replace the previous one
            appendMessage = false;
          }
        }
      }

      if (appendMessage) {
        input_out_buffer.add(m);
      }

      // notify the batch output thread that it can write its messages and continue
      if (batchUntil >= tnow) {
        // The writer is woken when the deadline is now or later; otherwise its 50 ms poll picks
        // the message up, which lets mouse moves gather between sends.
        synchronized (input_notifier) {
          input_notifier.notifyAll();
        }
      }

    }

  }

  /**
   * Count the calls that waited for the deadline or found an empty buffer since the last batch;
   * they are only used in debug output.
   */
  int waitForBatchUntil = 0, waitForBufferNonZero = 0;

  long sendBatchLastCalled = 0;

  /**
   * Wraps all buffered messages into one batch message, appends an RTT echo request at most once a
   * second when measuring is on, and writes it. The buffer is cleared even when control is blocked
   * or the write fails, so those inputs are lost.
   */
  private void sendBatchedInputNow() {

    long T = System.currentTimeMillis();
    synchronized (input_out_lock) {
      T = System.currentTimeMillis() - T;
      if (T > 20 && CentralDebugging.DEBUG_INPUT_BUFFERING_LAG) {
        System.out.println("[Controller] Had to wait " + T + " for input lock");
      }

      if (System.currentTimeMillis() > batchUntil) {
        if (input_out_buffer.size() > 0) {
          Message batch = new Message(65554);

          T = System.currentTimeMillis() - sendBatchLastCalled;

          if (CentralDebugging.DEBUG_INPUT_BUFFERING_LAG) {
            System.out.println("Sending INPUT BATCH of " + input_out_buffer.size()
                + " (+" + T + "ms since last call, " + waitForBatchUntil
                + " batch timer waits, " + waitForBufferNonZero
                + " empty buffer waits)");
          }

          for (int i = 0; i < input_out_buffer.size(); i++) {
            Message m = (Message) input_out_buffer.get(i);
            batch.append(m);
            if (CentralDebugging.DEBUG_INPUT_BUFFERING_LAG) {
              System.out.println(i + ": " + m);
            }
          }
          if (!block_control) {
            if (CentralDebugging.DEBUG_INPUT_BUFFERING_LAG) {
              System.out.println("Writing input batch");
            }
            try {

              if (Switches.SH_1555_performanceMeasurementsOnInput
                  && mayRequestRttEcho()) {
                batch.append(getRttEchoRequest(
                    !Switches.SH_1555_performanceMeasurementsPeriodically));
              }
              input_writer.write(batch);
            } catch (Exception ignore) {
            }
            if (CentralDebugging.DEBUG_INPUT_BUFFERING_LAG) {
              System.out.println("Wrote input batch");
            }
          }

          input_out_buffer.clear();
          waitForBatchUntil = 0;
          waitForBufferNonZero = 0;
        } else {
          waitForBufferNonZero++;
        }
      } else {
        waitForBatchUntil++;
      }
    }
    sendBatchLastCalled = System.currentTimeMillis();

  }

  boolean mustFetchClipboardAfterInput = false;

  /**
   * The local clipboard is emptied first, and BatchInputWriter fetches the remote text clipboard
   * after its next send pass.
   */
  public void fetchClipboardAfterInputSent() {
    ClipboardUtil.setClipboardAsText("");
    mustFetchClipboardAfterInput = true;
  }

  public RTTBuckets getScreenTimes() {
    return screenTimes;
  }

  public BandwidthBuckets getScreenSizes() {
    return screenSizes;
  }

  public RTTBuckets getAppRTTs() {
    return apprtts;
  }

  /**
   * Carries the send time for the RTT, whether buckets should come back, whether the remote should
   * clear its buckets, and the central clock; the clear flag is sent once and then reset.
   */
  private Message getRttEchoRequest(boolean sendBackBuckets) {

    Message m = new Message(-1061158791);
    m.append(SafeClock.currentTimeMillis());

    m.append(sendBackBuckets); // return the buckets to us?
    m.append(clearRemoteRtts); // clear the remote buckets?
    m.append(OneClock.getCentralTimeNow());

    clearRemoteRtts = false;

    return m;
  }

  boolean clearRemoteRtts = false;

  RTTBuckets screenTimes; // updated from echo responses

  BandwidthBuckets screenSizes; // updated from echo responses
  RTTBuckets apprtts = new RTTBuckets(); // updated as echo responses arrive

  /**
   * Every 10 seconds it registers once as the "rttecho" listener and, when periodic measurement is
   * on and a direct link exists, sends an echo request; with periodic measurement off it returns
   * right after registering. skipWrites pauses it during transport switches.
   */
  class RTTWriter extends Thread implements CommandResponseListener {

    boolean skipWrites = false;

    public RTTWriter() {
      super("RTTWriter");
    }

    public void run() {
      boolean registered = false;
      while (!terminated) {
        try {
          Thread.sleep(10000);
        } catch (Exception x) { // writes once every 10 seconds
        }

        if (skipWrites || cmds_controller == null) {
          continue;
        }

        if (!registered) {
          cmds_controller.registerOngoingListener(this, "rttecho");

          registered = true;
          if (!Switches.SH_1555_performanceMeasurementsPeriodically) {
            return;
          }
        }

        if (Switches.SH_1555_performanceMeasurementsPeriodically
            && directSocket != null) {
          Message m = getRttEchoRequest(true);
          cmds_controller.sendAsyncRemoteCommand(m, "rttecho");
        }

      }
    }

    public void response(Message m) {

      // The RTT is now minus the first long, which getRttEchoRequest set to SafeClock's send time;
      // a reply sent at 5000 and read at 5120 records 120 ms.
      long rtt = SafeClock.currentTimeMillis() - m.getNextLong();
      apprtts.rttMeasured(rtt);

      try {
        if (m.hasNext()) // buckets are only present when they were requested
        {

          RTTBuckets screenWorks = new RTTBuckets();

          screenWorks.rtts = ArrayToMessage.fromCompressed(m.getNextByteArray());

          BandwidthBuckets screenBytes = new BandwidthBuckets();

          screenBytes.bytes = ArrayToMessage.fromCompressed(m.getNextByteArray());

          // Both bucket fields are replaced only after both arrays decode, so a bad reply leaves
          // the previous pair in place.
          screenTimes = screenWorks; // update the bucket references only if it worked.
          screenSizes = screenBytes;
        }

      } catch (Exception x) {
        x.printStackTrace();
      }

    }

  }

  class BatchInputWriter extends Thread {
    public BatchInputWriter() {
      super("BatchInputWriter");
      // Runs at maximum priority so batched input is not held up behind other threads.
      this.setPriority(Thread.MAX_PRIORITY);
    }

    public void run() {
      while (!terminated) {
        // Each pass sends any due batch, runs a requested clipboard fetch, then waits up to 50 ms
        // or until bufferInput notifies; the timings only feed the slow-step log lines.
        sendBatchedInputNow();

        long T = System.currentTimeMillis();
        if (mustFetchClipboardAfterInput) {
          mustFetchClipboardAfterInput = false;
          System.out.println("[BatchInputWriter] Must fetch clipboard after input now!");
          try {
            fetchClipboard(true);
          } catch (Throwable x) {
          }
        }
        T = System.currentTimeMillis() - T;
        if (T > 20) {
          System.out.println("[BatchInputWriter] fetching clipboard took " + T + "ms");
        }

        try {
          T = System.currentTimeMillis();

          synchronized (input_notifier) {

            T = System.currentTimeMillis() - T;
            if (T > 20) {
              System.out.println(
                  "[BatchInputWriter] unable to secure lock for " + T + "ms");
            }
            T = System.currentTimeMillis();

            input_notifier.wait(50); // wakes on notify or after 50ms

            T = System.currentTimeMillis() - T;
            if (T > 70) {
              System.out.println("[BatchInputWriter] forced to wait for " + T + "ms");
            }

          }

        } catch (InterruptedException e) {
        }
      }
    }
  }

  static class SecurityConfig {
    boolean encrypted_sockets;
    int pubpriv_keysize;
    int sym_keysize;
    GenericRandom cprng;
    EntropyGatherer ent;
    boolean gather_at_start;
  }

  /*******************************************************************/
  /** Port redirection **/
  /*******************************************************************/
  public void addPortRedirection(long UID, int localport, String remotehost,
      int remoteport) {
    // Redirections are keyed by UID, which removePortRedirection later uses; port_controller
    // exists only after newConnection.
    port_controller.getRedirector().addRedirection(localport, remotehost, remoteport,
        UID);
  }

  public void addRemotePortRedirection(long UID, int localport, String remotehost,
      int remoteport) {
    port_controller.getRedirector().addRemoteRedirection(localport, remotehost,
        remoteport, UID);
  }

  public void removePortRedirection(long UID) {
    port_controller.getRedirector().removeRedirection(UID);
  }

  public void doElevatedAsyncRemoteCommand(CommandResponseListener listener, Message m,
      String performingElevatedActionMessage) {
    // The command is nested in an elevation wrapper, and ElevationAndRunListener sends it
    // unwrapped once elevation succeeds.
    Message elevationWrapper = new Message(65558);
    elevationWrapper.append(m);
    this.doAsyncRemoteCommand(
        new ElevationAndRunListener(listener, performingElevatedActionMessage),
        elevationWrapper);
  }

  public void doAsyncRemoteCommand(CommandResponseListener listener, Message m) {
    // Commands are silently dropped before the async command channel exists.
    if (cmds_controller != null) {
      cmds_controller.doAsyncRemoteCommand(listener, m);
    }
  }

  public void sendAsyncRemoteCommand(Message m, String conversation) {
    if (cmds_controller != null) {
      cmds_controller.sendAsyncRemoteCommand(m, conversation);
    }
  }

  public void registerOngoingListener(CommandResponseListener listener,
      String conversation) {
    if (cmds_controller != null) {
      cmds_controller.registerOngoingListener(listener, conversation);
    }
  }

  public void deregisterListener(String conversation) {
    if (cmds_controller != null) {
      cmds_controller.deregisterListener(conversation);
    }
  }

  public void reconnectConnection() {
  }

  public NodeLinkStats getLocalSessionStats() {
    // directSocket is copied once so the null test and the call use the same link even if another
    // thread clears it meanwhile.
    NodeLink direct = directSocket;
    if (direct != null) {
      return direct.getStats();
    } else {
      return socket.getStats();
    }
  }

  public void getRemoteSessionStats(CommandResponseListener listener) {
    Message m = new Message(-1061158874);
    this.doAsyncRemoteCommand(listener, m);

  }

  public void setSelectedScreen(int selectedScreen) {
    Message m = new Message(-791674880);
    m.append(selectedScreen);

    this.doAsyncRemoteCommand(new IgnoredCommandResponseListener(), m);
  }

  public void sendPermissionsRequest(String title, String message,
      CommandResponseListener responseListener) {
    System.out.println("[Controller] Sending permission request.");
    Message m = new Message(-1061158864);
    m.append(title);
    m.append(message);
    this.doAsyncRemoteCommand(responseListener, m);
  }

  /*******************************************************************/
  /** Machine-specific settings **/
  void writeMachineSpecificPreferences(Properties properties) throws IOException {

    // write the properties to the relevant machine-specific properties
    File cacheDir = JWSystem.getAllAppVersionsSharedFolder();

    // Preferences are written as XML under a "preferences" folder in the shared app folder, one
    // file per remote machine ID, replacing any earlier file.
    File preferencesFolder = new File(cacheDir, "preferences");
    preferencesFolder.mkdirs();

    File machineProperties = machinePropertiesFile(preferencesFolder);

    FileOutputStream fout = new FileOutputStream(machineProperties);
    try {
      properties.storeToXML(fout, "Helpdesk Machine Properties");
    } finally {
      fout.close();
    }

  }


  /**
   * The ID is joined to the folder and the canonical path must still start inside it; an ID such
   * as "../x" resolves outside the folder and is refused with an IOException.
   */
  private File machinePropertiesFile(File preferencesFolder) throws IOException {
    File machineProperties = new File(preferencesFolder, remoteMachineID + ".xml");
    String base = preferencesFolder.getCanonicalPath() + File.separator;
    if (!machineProperties.getCanonicalPath().startsWith(base)) {
      throw new IOException("Invalid machine ID: " + remoteMachineID);
    }
    return machineProperties;
  }

  private MachinePrefs prefs = null;

  public MachinePrefs getConnectedMachinePrefs() {
    if (this.prefs == null) {
      // Created once per Controller, then reused for later connections.
      this.prefs = new MachinePrefs(this);
    }
    return this.prefs;
  }

  /**
   * An empty Properties is returned when the folder or file is missing, the ID is refused, or
   * loading fails.
   */
  Properties readMachineSpecificPreferences() {
    // read the relevant machine-specific properties
    File cacheDir = JWSystem.getAllAppVersionsSharedFolder();

    Properties properties = new Properties();
    File preferencesFolder = new File(cacheDir, "preferences");
    if (preferencesFolder.exists()) {
      File machineProperties;
      try {
        machineProperties = machinePropertiesFile(preferencesFolder);
      } catch (IOException x) {
        System.out.println("[Controller] WARNING: unable to locate properties file ("
            + x.getMessage() + ").");
        return properties;
      }
      if (machineProperties.exists()) {
        try {
          FileInputStream fin = new FileInputStream(machineProperties);
          properties.loadFromXML(fin);
        } catch (Throwable t) {
          System.out.println("[Controller] WARNING: unable to load properties file ("
              + machineProperties.getAbsolutePath() + ").");
          t.printStackTrace();
        }
      }
    }

    return properties;
  }

  /**
   * Runs one or two switchTransports calls in the background without port scanning; the second
   * stage runs only if the first succeeds, and each outcome is reported to the GUI.
   */
  class AutoUpgrade extends Thread {

    int local;
    int remote;

    int local2;
    int remote2;

    int stages = 1;

    /** Create an upgrader to do it in one stage **/
    public AutoUpgrade(int local, int remote) {
      this.local = local;
      this.remote = remote;
      this.stages = 1;
    }

    /**
     * Create an upgrader to do it in two stages, will stop if the first stage fails
     **/
    public AutoUpgrade(int local, int remote, int local2, int remote2) {
      this.local = local;
      this.remote = remote;
      this.local2 = local2;
      this.remote2 = remote2;
      this.stages = 2;
    }

    public void run() {
      gui.upgradeStarted(local, remote);
      try {
        System.out.println("[Auto Upgrade] Trying to switch transports to " + local + "/"
            + remote);
        if (switchTransports(local, remote,
            false)) { // don't allow port scan
          System.out.println(
              "[Auto Upgrade] Switched transports to " + local + "/" + remote + " OK");

          gui.upgradeComplete();
          Thread.sleep(1000); // brief pause before the second stage

          if (stages == 2) {
            System.out.println(
                "[Auto Upgrade] Initial upgrade OK, trying to switch transports "
                    + "further to " + local2 + "/" + remote2);
            gui.upgradeStarted(local2, remote2);
            if (switchTransports(local2, remote2, false)) {
              System.out.println("[Auto Upgrade] Switched transports to " + local2 + "/"
                  + remote2 + " OK");
              gui.upgradeComplete();
            } else {
              System.out.println("[Auto Upgrade] Failed to switch transports");
              // true tells the GUI the failure happened in the second stage, after the first stage
              // had already succeeded.
              gui.upgradeFailed(true);
            }
          }

        } else {
          System.out.println("[Auto Upgrade] Failed to switch transports");
          gui.upgradeFailed(false); // didn't work first go
        }
      } catch (Throwable t) {
        t.printStackTrace();
        System.out.println("[Auto Upgrade] Unexpected failure " + t);
        gui.upgradeFailed(false);
      }
    }
  }

  /**
   * Set only while a switch holds switch_LOCK; isSwitchingTransport reads it without locking.
   */
  boolean switching = false;

  Object switch_LOCK = new Object();

  /** Do a blocking attempt to switch transports. **/
  public boolean switchTransports(int ourTransport, int remoteTransport) {
    return switchTransports(ourTransport, remoteTransport, true);
  }

  /** Do a blocking attempt to switch transports. **/
  public boolean switchTransports(int ourTransport, int remoteTransport,
      boolean allowPortScan) {

    // Switches run one at a time. Code 0 requests direct UDP and 1 proxied UDP; other codes use
    // the non-UDP path with both codes passed on.
    synchronized (switch_LOCK) {
      switching = true;

      try {
        if (ourTransport == 0) // DIRECT UDP
        {
          return reestablishUdpTransport(true, allowPortScan);
        } else if (ourTransport == 1) // PROXIED UDP
        {
          return reestablishUdpTransport(false, allowPortScan);
        } else {
          return reestablishNonUdpTransport(ourTransport, remoteTransport);
        }
      } finally {
        switching = false;
      }
    }

  }

  public boolean isSwitchingTransport() {
    return switching;
  }

  public String getSessionNLID() {
    if (directSocket != null) {
      return directSocket.getSimpleID();
    } else {
      return "none";
    }
  }

  SessionPerformanceReporter reporter;

  /**
   * Snapshots are cloned before the report runs so later measurements do not change it; async
   * starts a thread, otherwise the report runs on the caller's thread.
   */
  public void sendSessionPerformanceSlice(boolean async) {
    try {

      SessionReportThread thread = new SessionReportThread(getAppRTTs().cloneSelf(),
          screenTimes.cloneSelf(), screenSizes.cloneSelf(),
          directSocket.getStats().cloneSelf());

      if (async) {

        thread.start();

      } else {
        thread.run();
      }
    } catch (Exception x) {
      x.printStackTrace();
    }

  }

  /**
   * RTT writes pause during the switch. A report can be sent first, then the remote is told to
   * switch while this side dials the same server with the requested transport, and both sides swap
   * ok flags over transport_line. The new link is checked by build date, patched in, and its
   * transport moved into directSocket.
   */
  public boolean reestablishNonUdpTransport(int localType, int remoteType) {
    System.out.println("[Controller] Reestablishing with non-UDP transport");

    if (rttwriter != null) {
      rttwriter.skipWrites = true;
    }
    try {
      if (CentralDebugging.REPORT_SESSION_RTTS_ON_SWITCH) {
        try {
          if (reporter != null) {
            SessionReportThread rs = new SessionReportThread(getAppRTTs().cloneSelf(),
                screenTimes.cloneSelf(), screenSizes.cloneSelf(),
                directSocket.getStats().cloneSelf());
            rs.start();
          }
        } catch (Exception x) {
          System.out.println("Unable to report: " + x);
        }
      }

      // 1. Issue DUAL forwarding rules
      long id = BCUtil.getSecureRandom().nextLong();
      // A random long identifies the switch to the remote, and a random int becomes the forwarding
      // ID for the patch.
      int fwdID = BCUtil.getSecureRandom().nextInt();

      Message m = new Message(-1061158798);
      m.append(id);
      m.append(remoteType); // push remote node to switch

      // async, the response is ignored
      this.doAsyncRemoteCommand(new IgnoredCommandResponseListener(), m);

      // 2. Attempt to establish node link

      try {
        SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
        String time = sdf.format(new Date());

        NodeLink nonudp = null;

        try {
          nonudp = SHelpNodelinkConnector.getSpecificConnection(localType,
              connectedServerHost, connectedServerPort, null);
          nonudp.setFriendlyName("TemporaryPatchShellNonUDP-" + time);
        } catch (Throwable t) {
          t.printStackTrace();
        }

        boolean iAmOk = nonudp != null;

        // Each side writes its own result before reading the other's, so neither blocks, and both
        // give up if either failed.
        StreamUtils.writeBoolean(transport_line.out, iAmOk);
        transport_line.out.flush();

        boolean theyAreOk = StreamUtils.readBoolean(transport_line.in);

        if (!iAmOk || !theyAreOk) {
          if (!iAmOk) {
            System.out.println(
                "[Controller] Unable to establish requested transport on the local " + "side");
          }
          if (!theyAreOk) {
            System.out.println("[Controller] Unable to establish requested transport "
                + "on the remote side");
          }
          return false;
        }

        OutputStream out = nonudp.getOutputStream();
        StreamUtils.writeLong(out, BuildDateUtil.getPatchMagicBuildDate());
        out.flush();

        InputStream in = nonudp.getInputStream();
        try {
          // Both ends must send the same build date value; on a mismatch or a read failure the new
          // link is stopped.
          if (BuildDateUtil.getPatchMagicBuildDate() != StreamUtils.readLong(in)) {
            throw new Exception();
          }
        } catch (Exception x) {
          nonudp.stop();
          throw new IOException(
              "Server does not appear to be a Helpdesk server or is an incompatible version");
        }

        // 3. Do a normal SHelpNodelinkPatcher issue patch / finish patch

        SHelpNodelinkPatcher.issuePatchRequestAndWait(nonudp, id, fwdID, directSocket,
            transportAssocNode, false);

        directSocket.setFriendlyName("ReestablishedPatchedRemoteNonUDP-" + time);

        boolean ok;
        try {
          ok = directSocket.replaceTransportWithTransportFrom(nonudp, transport_line.in,
              transport_line.out, fwdID, false);
        } catch (Exception x) {
          System.out.println("Transport switch failed with exception: " + x);
          x.printStackTrace();
          ok = false;
        }
        // When the switch fails and SH_1468_nlCloseShellNlOnSwitchFail is on, the new link is
        // stopped and false returned; with the switch off, a failed switch still goes on to reset
        // the optimisation feed.
        if (!ok && Switches.SH_1468_nlCloseShellNlOnSwitchFail) {
          System.out.println("Closing shell NL used for transport switch");
          nonudp.stop();
          return false;
        }
        try {
          directSocket.setOptimisationFeed(gui.getNLOptimisationFeed());
        } catch (Throwable x) {
          x.printStackTrace();
        }

        // Measurements restart after a switch so old numbers are not mixed with the new
        // transport's: local RTTs, the read rate and link stats are cleared, and the remote is
        // told to clear its buckets with the next echo.
        if (CentralDebugging.REPORT_SESSION_RTTS_ON_SWITCH) {
          directSocket.clearReadRate();
          getAppRTTs().clear();
          clearRemoteRtts = true;
          directSocket.getStats().buckets.clear();
          directSocket.getStats().sessionStarted = System.currentTimeMillis();
          directSocket.getStats().diedTimes = 0;
        }

        return ok;
      } catch (Exception x) {
        x.printStackTrace();
      }
      return false;
    } finally {
      rttwriter.skipWrites = false; // turn back on immediately
    }
  }

  public boolean reestablishUdpTransport(boolean direct, boolean allowPortScan) {

    if (direct) {
      // Returns true without switching when the link's stats type is already 4 for a direct
      // request or 3 for a proxied one.
      if (directSocket.getStats().type == 4) {
        return true;
      }
    } else {
      if (directSocket.getStats().type == 3) {
        return true;
      }
    }

    rttwriter.skipWrites = true;
    try {
      if (CentralDebugging.REPORT_SESSION_RTTS_ON_SWITCH) {
        try {
          if (reporter != null) {
            SessionReportThread rs = new SessionReportThread(getAppRTTs().cloneSelf(),
                screenTimes.cloneSelf(), screenSizes.cloneSelf(),
                directSocket.getStats().cloneSelf());
            rs.start();
          }
        } catch (Exception x) {
          System.out.println("Unable to report: " + x);
        }
      }

      System.out.println("[Controller] Sending UDP transport reestablish request ("
          + (direct ? "direct" : "proxied") + ")");

      Message m = new Message(-1061158860);
      m.append(direct);
      m.append(allowPortScan);

      this.doAsyncRemoteCommand(new IgnoredCommandResponseListener(), m);

      // The local server address, when set, replaces the connected server's host and port.
      String host = (localServerHost != null) ? localServerHost : connectedServerHost;
      int port = (localServerHost != null) ? localServerPort : connectedServerPort;

      NodeLink nl;

      if (direct) {

        if (Switches.SH_1582_useWebTransactorInsteadOfNodeTransactor) {
          nl = SHelpUdpNlNatHpMk2.establishDirectUDP(
              wtrans.getNLForwardingAPI(transportAssocNode), host, port, transport_line.in,
              transport_line.out, allowPortScan);
        } else {
          nl = SHelpUdpNlNatHpMk2.establishDirectUDP(
              new ObsoleteShServerNodeTransactor(transportAssocNode, socket), host, port,
              transport_line.in, transport_line.out, allowPortScan);
        }
      } else {

        if (Switches.SH_1582_useWebTransactorInsteadOfNodeTransactor) {
          nl = SHelpUdpNlNatHpMk2.establishProxiedUDP(
              wtrans.getNLForwardingAPI(transportAssocNode), host, port, transport_line.in,
              transport_line.out);
        } else {
          nl = SHelpUdpNlNatHpMk2.establishProxiedUDP(
              new ObsoleteShServerNodeTransactor(transportAssocNode, socket), host, port,
              transport_line.in, transport_line.out);
        }
      }

      // A null link means UDP could not be set up; the finally still turns RTT writes back on.
      if (nl == null) {
        return false;
      }

      // attempt to switch.
      boolean success;
      try {
        // Port 0 and true are passed here, while the non-UDP switch passes its forwarding ID and
        // false.
        success = directSocket.replaceTransportWithTransportFrom(nl, transport_line.in,
            transport_line.out, 0, true);
      } catch (Exception x) {
        System.out.println("Transport switch failed with exception: " + x);
        x.printStackTrace();
        success = false;
      }

      if (!success && Switches.SH_1468_nlCloseShellNlOnSwitchFail) {
        System.out.println("Closing shell NL used for transport switch");
        nl.stop();
        return false;
      }

      // briefly disable low latency after the switch
      disableInitialLL(true);

      try {
        directSocket.setOptimisationFeed(gui.getNLOptimisationFeed());
      } catch (Throwable x) {
        x.printStackTrace();
      }

      if (CentralDebugging.REPORT_SESSION_RTTS_ON_SWITCH) {
        getAppRTTs().clear();
        directSocket.clearReadRate(); // drop any from the older connection
        clearRemoteRtts = true;
        directSocket.getStats().buckets.clear();
        directSocket.getStats().sessionStarted = System.currentTimeMillis();
        directSocket.getStats().diedTimes = 0;
      }

      return success;
    } finally {
      rttwriter.skipWrites = false; // we're done

    }
  }

  public void setSessionPerformanceReporter(SessionPerformanceReporter reporter) {
    this.reporter = reporter;
  }

  /**
   * Holds cloned snapshots and hands them to reporter on run; it relies on reporter having been
   * set.
   */
  class SessionReportThread extends Thread {

    RTTBuckets app;
    RTTBuckets screen;
    BandwidthBuckets bytes;
    NodeLinkStats local;

    public SessionReportThread(RTTBuckets app, RTTBuckets screen,
        BandwidthBuckets bytes, NodeLinkStats local) {
      this.app = app;
      this.screen = screen;
      this.bytes = bytes;
      this.local = local;
    }

    public void run() {
      reporter.report(app, screen, bytes, local, null);
    }
  }

  public void sendAlertRemoteUser() {
    Message m = new Message(-1061158816);
    this.doAsyncRemoteCommand(new IgnoredCommandResponseListener(), m);
  }

  public boolean isTechnicianSide() {
    return true;
  }

  private long lastTechnicianTypingTime = 0;

  /**
   * Throttled to one notice per second: a second call 400 ms after the first sends nothing.
   */
  public void notifyTechnicianTyping(String name) { // at most once a second

    if ((System.currentTimeMillis() - lastTechnicianTypingTime) > 1000) {
      lastTechnicianTypingTime = System.currentTimeMillis();
      Message m = new Message(-1061158799);
      m.append(name);
      this.doAsyncRemoteCommand(new IgnoredCommandResponseListener(), m);
    }

  }

  /**
   * The item's message is retyped to the toolbox command. A null return means no result within
   * DEFAULT_TOOL_TIMEOUT (30 000 ms), going by timeout.value after the wait.
   */
  public ToolBoxResult runToolBoxItem(ToolBoxItem item) {
    Message m = item.toMessage();
    m.setType(-1061158811);

    Object LOCK = new Object();
    MutableBoolean timeout = new MutableBoolean();

    synchronized (LOCK) {

      LockedCommandResponseListener listener = new LockedCommandResponseListener(LOCK,
          timeout);
      this.doAsyncRemoteCommand(listener, m);

      try {
        LOCK.wait(DEFAULT_TOOL_TIMEOUT);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      if (!timeout.value) {
        return ToolBoxResult.fromMessage(listener.getResponse());
      }
    }

    return null;
  }

  public void sendFailoverRequest(String url) {
    Message m = new Message(-1061158793);
    m.append(url);
    // The failover URL is sent with the stored customer or machine ID, which may be null if none
    // was set.
    m.append(getCustomerOrMachineID());
    doAsyncRemoteCommand(new IgnoredCommandResponseListener(), m);
  }

  public void sendTerminalControl(char toWrite) {
    terminalController.sendTerminalControl(toWrite);
  }

  public void sendTerminalControl(byte[] data, int offset, int len) {
    terminalController.sendTerminalControl(data, offset, len);
  }

  public void setWinSize(int columns, int rows) {
    // Before the terminal controller exists, the size change is only logged.
    if (terminalController != null) {
      terminalController.setWinSize(columns, rows);
    } else {
      System.out.println(
          "[Controller] Unable to set window size as controller is null");
    }
  }
}
