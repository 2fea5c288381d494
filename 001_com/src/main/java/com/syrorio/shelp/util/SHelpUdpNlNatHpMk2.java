/*
 * Builds a NodeLink between two peers over UDP, using a ProtectiveDrain over the given streams as
 * a side channel to swap addresses, step in time with the peer and report each outcome. Both
 * public entry points run doBreakthroughUDP and then always finish the drain, whether or not a
 * link was made. doBreakthroughUDP asks the server for this side's WAN address, swaps it with the
 * peer, then chooses either hole punching (breakthroughDirectNlUDP) or a link forwarded by the
 * server (breakthroughProxiedNlUDP). Both peers must make the same sequence of
 * writeMessage/readMessage calls, because each read blocks until the peer's matching write
 * arrives. The direct path ends by checking the new link with a key echo in doAuth.
 */
package com.syrorio.shelp.util;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkConversation;
import com.syrorio.nodelink.OrphanPacketListener;
import com.syrorio.nodelink.udp.UdpEndpoint;
import com.syrorio.nodelink.udp.UdpTransport;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.util.security.SecurityUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;

import utils.message.Message;
import utils.message.MessageUtils;
import utils.message.ProtectiveDrain;
import utils.message.ProtectiveDrainNowInstruction;
import utils.stream.IpQuery;
import utils.udp.bidirectional.StatelessUDPListener;
import utils.udp.bidirectional.UDPClient;

/**
 *  UDP NAT hole punching between two sides, coordinated over a ProtectiveDrain message channel.
 *  The resulting NodeLink is either direct between the two sides or proxied through the server<br>
 *  <br>
 *
 */
public class SHelpUdpNlNatHpMk2
{
  private static final boolean RESPOND_ONLY_TO_FIRST_INCOMING = false;

  private static final boolean CREATE_CLIENT_TARGET_NODE_WITH_HUMAN_KEY = false;

  /**
   * Type codes written on the side channel. The receiving side mostly reads fields by position and
   * does not check the type, except that after link creation it compares against MSG_NL_FAILED.
   */
  private static final int MSG_MY_WAN = 100;
  private static final int MSG_MY_LAN = 200;
  private static final int MSG_RAND = 300;
  private static final int MSG_TALK_SYNC = 400;
  private static final int MSG_AUTH = 500;
  private static final int MSG_FID = 600;
  private static final int MSG_NL_FAILED = 700;
  private static final int MSG_NL_OK = 800;

  private static final boolean ACCEPT_2x_UNIDIRECTIONAL_UDP = false;


  /**
   *  Try to establish a UDP connection proxied through the server, using the streams provided
   *  in 'in' and 'out' as our communications line with the remote side<br>
   *  <br>
   *
   */
  public static NodeLink establishProxiedUDP(
    SHelpUdpNlNatHPFwdInterface fwdclient,
    String host,
    int httpPort,
    InputStream in,
    OutputStream out )
  {
    // Null streams return null before any drain is created, so nothing is written to the peer.
    if (in==null || out==null)
    {
      System.out.println("[NAT-HP] Central communications streams are null");

      return null;
    }

    // One ProtectiveDrain wraps both streams and carries every side-channel message of this
    // attempt, including the final drain.
    ProtectiveDrain pd = new ProtectiveDrain(in,out);

    NodeLink nl = null;

    try
    {
      // direct=false with no port scan, so doBreakthroughUDP can only end in the server-forwarded
      // path or null.
      nl = doBreakthroughUDP(fwdclient,host,httpPort,pd,false,false);
    }
    catch (ProtectiveDrainNowInstruction t)
    {
      System.out.println("[NAT-HP] Remote side failed, entering recovery protocol");
    }
    catch (Throwable t)
    {
      System.out.println("[NAT-HP] Local side failed ("+t+"), entering recovery protocol");
      t.printStackTrace();
    }

    try
    {
      if (nl==null)
        System.out.println("[NAT-HP] No UDP connection established, draining");

      // Runs on success too, so the channel is finished in both outcomes. A failure here is only
      // logged, and the link (or null) is still returned.
      pd.finishWithProtectiveDrain();

      if (nl==null)
        System.out.println("[NAT-HP] Drain complete");
    }
    catch (IOException x)
    {
      System.out.println("[NAT-HP] Unexpected failure in protective drain");
      x.printStackTrace();;
    }

    return nl;
  }

  /**
   *  Try to establish a Direct UDP connection to the remote side, using the streams provided
   *  in 'in' and 'out' as our communications line with the remote side<br>
   *  <br>
   *
   */
  public static NodeLink establishDirectUDP(
    SHelpUdpNlNatHPFwdInterface fwdclient,
    String host,
    int httpPort,
    InputStream in,
    OutputStream out,
    boolean allowPortScan )
  {
    // Same guard as the proxied entry point: with null streams nothing is sent and null is
    // returned.
    if (in==null || out==null)
    {
      System.out.println("[NAT-HP] Failed to establish UDP - central communications streams are null");

      return null;
    }

    System.out.println("[NAT-HP] Will try to establish Direct UDP");

    ProtectiveDrain pd = new ProtectiveDrain(in,out);

    NodeLink nl = null;

    try
    {
      // allowPortScan is passed on, and in doBreakthroughUDP it takes priority over the
      // port-rewriting checks.
      nl = doBreakthroughUDP(fwdclient,host,httpPort,pd,true,allowPortScan);
        //  Pass in true here, we are establishing a Direct UDP connection
    }
    catch (ProtectiveDrainNowInstruction t)
    {
      System.out.println("[NAT-HP] Remote side failed, entering recovery protocol");
    }
    catch (Throwable t)
    {
      System.out.println("[NAT-HP] Local side failed ("+t+"), entering recovery protocol");
      t.printStackTrace();
    }

    try
    {
      if (nl==null)
        System.out.println("[NAT-HP] No UDP connection established, draining");

      // Always runs, even after a successful link, so the channel is brought to its end state in
      // every case.
      pd.finishWithProtectiveDrain();

      if (nl==null)
        System.out.println("[NAT-HP] Drain complete");
    }
    catch (IOException x)
    {
      System.out.println("[NAT-HP] Unexpected failure in protective drain");
      x.printStackTrace();;
    }

    return nl;
  }

  private static NodeLink doBreakthroughUDP(
    SHelpUdpNlNatHPFwdInterface fwdclient,
    String host,
    int httpPort,
    ProtectiveDrain pd,
    boolean direct,
    boolean allowDirectPortScan )
    throws ProtectiveDrainNowInstruction, Exception
  {
    // These debug flags return before any socket is opened or any side-channel message is written.
    if (CentralDebugging.NL_FORCE_HTTP_ONLY)
    {
      System.out.println("[NAT-HP] Forcing HTTP so NOT allowing any UDP connections");

      return null;
    }
    if (CentralDebugging.NL_FORCE_HTTPS_IF_POSSIBLE)
    {
      System.out.println("[NAT-HP] Forcing HTTPS so NOT allowing any UDP connections");

      return null;
    }

    System.out.println("[NAT-HP] Opening UDP client to "+host+":"+httpPort);

    // The listener collects the server's reply to the WHOAMI query sent from servClient's socket.
    StatelessUDPListener servListener = new StatelessUDPListener();

    UDPClient servClient = new UDPClient(host,httpPort,servListener);

    System.out.println("[NAT-HP] Querying for self");

    Message m = new Message(PC.UDP_WHOAMI);
    servClient.send(MessageUtils.messageToBytes(m));

    // The query is resent every 200 ms for up to 25 rounds, so a reply is awaited for about 25 x
    // 200 = 5000 ms before this side gives up.
    for (int i=0;i<25 && !servListener.hasData();i++)
    {
      try {Thread.sleep(200);}
        catch (Exception x) {}

      servClient.send(MessageUtils.messageToBytes(m));
    }

    boolean noPortRewriting = false;
    boolean serverIpMatchesWanIp = false;

    if (servListener.hasData())
    {
      System.out.println("[NAT-HP] got self");

      // The reply holds the address the server saw for this socket: the IP at index 0 and the port
      // at index 1.
      Message ret = MessageUtils.bytesToMessage(servListener.getAndClearData());

      String wanip = (String)ret.get(0);
      int wanport = ret.getAsInt(1);

      // A loopback address reported by the server is replaced by one of this machine's LAN
      // addresses before it is sent to the peer.
      if (wanip.startsWith("127."))
        wanip = IpQuery.getOneLanIP().getHostAddress();

      System.out.println("[NAT-HP] wan is "+wanip+":"+wanport);

      // True when the port the server saw equals the local socket port. For example, local 40000
      // seen as 40000 gives true, while 40000 seen as 52311 gives false.
      boolean localNoPortRewriting =
        (wanport == servClient.getLocalPort());

      // SEND AND RECIEVE THE MACHINE WAN IPS:

      m = new Message(MSG_MY_WAN);
      m.append(wanip);
      m.append(wanport);
      m.append(localNoPortRewriting);

      // Both sides write MY_WAN before reading, so neither blocks waiting for the other to go
      // first.
      pd.writeMessage(m);
      m = pd.readMessage();

      String remip = m.getAsString(0);
      int remport = m.getAsInt(1);
      boolean remoteNoPortRewriting = m.getAsBoolean(2);

      // noPortRewriting is set only when both sides kept their ports; either side rewriting leaves
      // it false.
      if (localNoPortRewriting && remoteNoPortRewriting)
      {
        System.out.println("[NAT-HP] no port rewriting detected");

        noPortRewriting = true;
      }
      else
      {
        System.out.println(
          "[NAT-HP] port rewriting detected (local="+(!localNoPortRewriting)+") (remote="+(!remoteNoPortRewriting)+")");
      }

      try
      {
        // Any lookup failure is swallowed and leaves serverIpMatchesWanIp false.
        String serverIP = InetAddress.getByName(host).getHostAddress();
          //  We take the IP of the server as reported by our DNS, and compare it with
          //  the WAN IPs reported for both sides

        if (!serverIP.equals(wanip) && !serverIP.equals(remip))
        {
          System.out.println(
            "[NAT-HP] server does not match WANs");
        }
        else
        {
          System.out.println(
            "[NAT-HP] server matches one or more WANs");

          serverIpMatchesWanIp = true;
        }
      }
      catch (Throwable x) {}

      // An empty remote IP is what the peer sends when its own WHOAMI got no reply (see the else
      // branch below), so this side cancels too.
      if (remip.length()==0)
      {
        System.out.println("[NAT-HP] remote is unable to get self, cancelling");

        throw new Exception("[NAT-HP] remote side is unable to get self");
      }
      else
      {
        if (CentralDebugging.DISABLE_CONNECTION_UDP)
          System.out.println("[NAT-HP] UDP Direct connections disabled");
        else
        {
          // Read before the client is stopped, because this port is reused for the punched link.
          int locport = servClient.getLocalPort();

          System.out.println("[NAT-HP] remote is "+remip+":"+remport);

          if (direct)
          {
            boolean sameLAN = false;

            // Matching WAN IPs mean both sides are behind the same public address, so LAN address
            // and local port are swapped instead and replace the remote target.
            if (remip.equalsIgnoreCase(wanip))
            {
              wanip = IpQuery.getOneLanIP().getHostAddress();
              int wanport1 = servClient.getLocalPort();

              System.out.println("[NAT-HP] wan snap, providing revised "+wanip+":"+wanport1);

              sameLAN = true;

              // SEND AND RECIEVE THE LAN ADDRESSES:

              m = new Message(MSG_MY_LAN);
              m.append(wanip);
              m.append(wanport1);

              // Both peers reach this exchange only when their WAN IPs match, so the
              // write-then-read pairing stays aligned on both sides.
              pd.writeMessage(m);
              m = pd.readMessage();

              remip = m.getAsString(0);
              remport = m.getAsInt(1);

              System.out.println("[NAT-HP] receiving revised remote "+remip+":"+remport);
            }

            // The client is stopped but its socket is kept, so the punching packets leave from the
            // same local port the server observed.
            servClient.dieButLeaveSocket();

            // Port scanning, when allowed, is chosen before and without regard to the
            // port-rewriting and server-IP checks.
            if (allowDirectPortScan)
            {
              System.out.println("[NAT-HP] Will try direct UDP with PS");

              return breakthroughDirectNlUDP(servClient.getUnderlyingSocket(),locport,remip,remport,pd,true);
            }

            else if (noPortRewriting && !serverIpMatchesWanIp)
            {
              System.out.println(
                "[NAT-HP] Will try direct UDP without PS (noprw="+noPortRewriting+") (sipwip="+serverIpMatchesWanIp+")");

              return breakthroughDirectNlUDP(servClient.getUnderlyingSocket(),locport,remip,remport,pd,false);
            }

            // When no direct attempt is made, the socket is closed. Because direct is true, the
            // proxied branch below is skipped and null is returned.
            servClient.getUnderlyingSocket().close();
          }
        }

        if (CentralDebugging.DISABLE_CONNECTION_UDP_VIA_SERVER)
          System.out.println("[NAT-HP] UDP Proxied connections disabled");
        else
        {
          // The forwarded path is taken only from establishProxiedUDP, and its socket is passed on
          // after the client is stopped.
          if (!direct)
          {
            servClient.die();

            return breakthroughProxiedNlUDP(servClient.getUnderlyingSocket(),pd,host,httpPort,fwdclient);
          }
        }

        return null;
      }
    }
    else
    {
      // The MY_WAN message is still sent, with an empty IP, port -1 and false, so the peer's read
      // completes and it sees the empty IP. The peer's reply is read before throwing so both sides
      // stay in step.
      System.out.println("[NAT-HP] unable to get self");

      servClient.die();

      m = new Message(MSG_MY_WAN);
      m.append("");
      m.append(-1);
      m.append(false);

      pd.writeMessage(m);
      m = pd.readMessage();

      throw new Exception("[NAT-HP] unable to get self");
    }
  }

  /**
   * Keeps only the latest orphan packet and its sender; a new packet overwrites any unread one.
   */
  private static class PacketListener implements OrphanPacketListener
  {
    Object LOCK = new Object();

    byte[] data;
    Node fromNode;

    public long getMaxRegularityInMs()
    {
      return 0;
    }

    public void processOrphanPacket(
      final byte[] dat,
      final int conversation,
      final Node fromNode,
      final Node receivedBy)
    {
      // Both fields are set under LOCK so that a reader taking the same lock gets a matching data
      // and sender pair.
      synchronized(LOCK)
      {
        System.out.println("[NAT-HP Listener] Packet "+dat.length+" on "+conversation+" from "+fromNode);
  
        this.fromNode = fromNode;
        this.data = dat;
      }
    }

    public boolean hasData()
    {
      if (data != null)
        return true;

      return false;
    }

    public Object getLOCK()
    {
      return LOCK;
    }

    public byte[] getData()
    {
      return data;
    }

    public Node getDataFromNode()
    {
      return fromNode;
    }

    public void clearData()
    {
      data = null;
    }
  }

  private static Node getOrCreateNode(
    DatagramSocket dsock,
    HashMap nodes,
    Node home,
    String host,
    int port)
  {
    String key = "NODE_"+port+"_"+host;

    Node node = (Node)nodes.get(key);

    if (node==null)
    {
      node = new Node();

      System.out.println("[NLNatHP] Created "+node+" (="+port+")");

      UdpEndpoint endpoint = new UdpEndpoint(host,port);
      // The endpoint reuses the given socket rather than opening its own, so every scan target is
      // reached from the same local port.
      endpoint.setExistingDatagramSocket(dsock);
      home.setRemoteNodeAddress(node,endpoint);

      nodes.put(key,node);
    }

    return node;
  }

  /**
   * Links both sides through the server using a forwarding rule. The side holding fwdclient
   * creates the rule, and the other side learns it over the drain. Returns null on any Exception
   * after shutting down home's transports.
   */
  private static NodeLink breakthroughProxiedNlUDP(
    DatagramSocket dsock,
    ProtectiveDrain pd,
    String host,
    int httpPort,
    SHelpUdpNlNatHPFwdInterface fwdclient )
    throws ProtectiveDrainNowInstruction
  {
    // Resets a static NodeLink flag, which affects every NodeLink in the process and not just this
    // one.
    NodeLink.PACKET_LOSS_SIMULATE_FAILURE = false;

    System.out.println("[NAT-HP] attempting server proxied UDP connection");

    Message mfid;
    Message m;

    Node home = new Node();
    Node shserver = new Node();

    home.setSingleUse(true);
    home.setNoRetryOnBrokenTransport(true);

    // Traffic goes to the server's host and port, and home registers shserver as the remote node
    // at that address.
    UdpEndpoint endpoint = new UdpEndpoint(host,httpPort);
    home.setRemoteNodeAddress(shserver,endpoint);

    NodeLinkConversation fwdIgnoredConv = new NodeLinkConversation(-7777);

    NodeLink nlforwarded;

    home.DEBUG_SHOW_ALL_PACKETS = true;

    try
    {
      if (fwdclient != null)
      {
        int fid = fwdclient.createForwardingRule();

        System.out.println("[NAT-HP] Got rule "+fid);

        mfid = new Message(MSG_FID);
        // The peer receives the negated id, so the two sides use opposite signs: rule 12 gives 12
        // here and -12 on the peer.
        mfid.append(-fid);

        pd.writeMessage(mfid);

        // The id is narrowed to short when set on the endpoint.
        endpoint.setForwardingID((short)fid);

        // Three empty packets, 200 ms apart, on a conversation that is otherwise unused, reach the
        // server before the sync exchange.
        for (int i=0;i<3;i++)
        {
          home.sendToSpecific(new byte[0],shserver,fwdIgnoredConv);

          Thread.sleep(200);
        }

        // The rule-owning side writes TALK_SYNC first and then reads. The other side reads first
        // and then writes, so the pair meets without deadlock.
        m = new Message(MSG_TALK_SYNC);
        pd.writeMessage(m);
        m = pd.readMessage();

        Thread.sleep(200);

        nlforwarded = null;

        try
        {
          // This side is given shserver as the target node. The other side builds its NodeLink
          // from home alone.
          nlforwarded = new NodeLink(home,shserver,true,false);
        }
        finally //..we do this to make sure that no failure in the NL stack makes the messaging
                //  stack not realise the NL succeeded or failed
        {
          // The finally block reports the outcome to the peer even when the NodeLink constructor
          // throws. In that case FAILED is sent and the exception still reaches the outer catch.
          if (nlforwarded == null)
          {
            System.out.println("[NAT-HP] NL failed, informing remote side");

            pd.writeMessage(new Message(MSG_NL_FAILED));
            m = pd.readMessage();
          }
          else
          {
            System.out.println("[NAT-HP] NL OK, checking remote side...");

            m = new Message(MSG_NL_OK);
            pd.writeMessage(m);
            m = pd.readMessage();

            // If the peer's link failed, the local link is stopped and an exception is thrown,
            // which the outer catch turns into a null result.
            if (m.getType() == MSG_NL_FAILED)
            {
              System.out.println("[NAT-HP] Remote NL failed");

              try {nlforwarded.stop();}
                catch (Exception x) {}

              throw new Exception("[NAT-HP] Had to abort NL - remote side NL failed");
            }
            else
            {
              System.out.println("[NAT-HP] Remote NL OK");
            }
          }
        }
      }
      else
      {
        // Reads the MSG_FID written by the rule-owning side and uses its value (already negated
        // there) as this side's forwarding id.
        mfid = pd.readMessage();
        int fid = mfid.getAsInt(0);

        System.out.println("[NAT-HP] Read rule "+fid);

        endpoint.setForwardingID((short)fid);

        for (int i=0;i<3;i++)
        {
          home.sendToSpecific(new byte[0],shserver,fwdIgnoredConv);

          Thread.sleep(200);
        }

        // Waits for the peer's TALK_SYNC before answering, which mirrors the write-then-read order
        // on the rule-owning side.
        m = pd.readMessage();

        m = new Message(MSG_TALK_SYNC);
        pd.writeMessage(m);

        nlforwarded = null;

        try
        {
          nlforwarded = new NodeLink(home,true,false);
        }
        finally
        {
          // SEE NOTES ON THE FINALLY ABOVE - THIS MAKES SURE
          // WE SEND OK/FAILED WHETHER THE NL WORKS OR FAILS:

          if (nlforwarded == null)
          {
            System.out.println("[NAT-HP] NL failed, informing remote side");

            pd.writeMessage(new Message(MSG_NL_FAILED));
            m = pd.readMessage();
          }
          else
          {
            System.out.println("[NAT-HP] NL OK, checking remote side...");

            m = new Message(MSG_NL_OK);
            pd.writeMessage(m);
            m = pd.readMessage();

            if (m.getType() == MSG_NL_FAILED)
            {
              System.out.println("[NAT-HP] Remote NL failed");

              try {nlforwarded.stop();}
                catch (Exception x) {}

              throw new Exception("[NAT-HP] Had to abort NL - remote side NL failed");
            }
            else
            {
              System.out.println("[NAT-HP] Remote NL OK");
            }
          }
        }
      }

      // Reached only with a non-null link, because every failure above throws into the catch.
      nlforwarded.setFriendlyName("TemporaryPatchShellUDP");

      home.DEBUG_SHOW_ALL_PACKETS = false;
      // Stats type 3 marks a forwarded link; the direct path sets 4.
      nlforwarded.getStats().type = 3;

      return nlforwarded;
    }
    catch (Exception x)
    {
      x.printStackTrace();

      home.shutdownTransports();

      System.out.println("[NAT-HP] FAIL - NL failed to connect forwarded "+x);

      home.DEBUG_SHOW_ALL_PACKETS = false;

      return null;
    }
  }

  /**
   * Punches through by sending small messages from the reused socket until both sides see each
   * other. Then, over the drain, it syncs, picks roles at random, builds the NodeLink and checks
   * it with doAuth. It throws instead of returning null on failure.
   */
  private static NodeLink breakthroughDirectNlUDP(
    DatagramSocket useSock,
    int locport,
    String targetIp,
    int targetPort,
    ProtectiveDrain pd,
    boolean scanPorts )
    throws Exception, ProtectiveDrainNowInstruction
  {
    System.out.println("[NAT-HP] attempting direct UDP connection (ps="+scanPorts+")");

    Node home = new Node();
    home.setSingleUse(true);
    home.setNoRetryOnBrokenTransport(true);

    // The endpoint wraps the existing socket, so home accepts incoming packets on the same port
    // the server saw.
    UdpEndpoint replacement =
      new UdpEndpoint("localhost",locport);

    replacement.setExistingDatagramSocket(useSock);

    System.out.println("[NAT-HP] Will use DG socket on "+useSock);

    UdpTransport transport =
      (UdpTransport)home.acceptIncomingOn(replacement);

    // Packets from nodes home does not know yet arrive here as orphans, and this is how the peer's
    // real address is discovered.
    PacketListener listener = new PacketListener();

    home.setOrphanPacketListener(listener);

    HashMap nodes = new HashMap();

    // N = 2000 * 2 / 20 = 200 rounds of about 20 ms each, roughly 4 s before counting send time.
    // This is doubled to 400 once the peers are talking.
    int MAX_PING = 2000;	//in ms
    int SPREAD = 30;
    int T = 20;
    int N = MAX_PING * 2 / T;

    System.out.println("[NAT-HP] starting direct");

    NodeLinkConversation conversation = new NodeLinkConversation(-8888);

    Node target = getOrCreateNode(
                    useSock,nodes,home,targetIp,targetPort);

    // Message type advances IAMTHIS, then ISEEYOU once the peer's IAMTHIS is seen, then ALLDONE
    // once the peer's ISEEYOU or ALLDONE is seen.
    int mtype = PC.UDP_IAMTHIS;
    int addport;
    int origPort = targetPort;

    boolean talking = false;
    boolean targetSet = false;

    // With UDP disabled no round runs, talking stays false, and the method throws below.
    if (CentralDebugging.DISABLE_CONNECTION_UDP)
      N=0;

    for (int i=1;i<=N;i++)
    {
      if (listener.hasData())
      {
        System.out.println("[NAT-HP] got data...");

        byte[] data;
        Node fromNode;

        synchronized(listener.getLOCK())
        {
          data = listener.getData();
          fromNode = listener.getDataFromNode();
        }


        Message ret = MessageUtils.bytesToMessage(data);

        if (ret.getType() == PC.UDP_IAMTHIS)
        {
          mtype = PC.UDP_ISEEYOU;

          // The target becomes the node the packet actually came from, so later sends go to the
          // observed address rather than the announced one.
          target = fromNode;

          if (!targetSet)
            targetSet = true;

          System.out.println("[NAT-HP] got data from "+target);
        }
        else if (ret.getType() == PC.UDP_ISEEYOU || ret.getType() == PC.UDP_ALLDONE)
        {
          System.out.println("[NAT-HP] talking to "+target+" (extending time x2)");

          // The round limit is doubled only the first time, so N goes from 200 to 400 at most.
          if (!talking)
          {
            talking = true;
            N *= 2;
          }

          mtype = PC.UDP_ALLDONE;

          target = fromNode;

          if (!targetSet)
            targetSet = true;

          // On ALLDONE, five ALLDONE replies are sent 50 ms apart before the loop ends, which
          // gives a lost packet further chances to reach the peer.
          if (ret.getType() == PC.UDP_ALLDONE)
          {
            System.out.println("[NAT-HP] received finish request, sending standard response...");

            Message m = new Message(mtype);

            for (int k=0;k<5;k++)
            {
              home.sendToSpecific(MessageUtils.messageToBytes(m),target,conversation);

              try {Thread.sleep(50);}
                catch (Exception x) {}
            }

            break;
          }
        }
        else
        {
          System.out.println("[NAT-HP] not useful data ("+ret.getType()+")");
        }
      }

      try {Thread.sleep(T);}
        catch (Exception x) {}

      // Offsets cycle through -15..14 with SPREAD 30: i=1 gives -14, i=15 gives 0, i=29 gives 14,
      // and i=30 gives -15.
      if (scanPorts)
        addport = (i % SPREAD) - (SPREAD/2);
      else
        addport = 0;

      // Each round sends to the scanned port near the original and also to the current best
      // target. Without scanning, both go to the same port.
      Node modTarget = getOrCreateNode(
                    useSock,nodes,home,targetIp,origPort+addport);

      System.out.println("[NAT-HP] Sending to scan target "+modTarget);

      Message m = new Message(mtype);
      home.sendToSpecific(MessageUtils.messageToBytes(m),modTarget,conversation);

      System.out.println("[NAT-HP] Sending most valid target "+target);

      Message m1 = new Message(mtype);
      home.sendToSpecific(MessageUtils.messageToBytes(m1),target,conversation);
    }

    // Without any ISEEYOU or ALLDONE from the peer, transports are shut down and the attempt
    // fails.
    if (!talking)
    {
      try {home.shutdownTransports();}
        catch (Exception x) {x.printStackTrace();}

      throw new Exception("[NAT-HP] failed - no initial communication made it through");
    }

    System.out.println("[NAT-HP] success (target="+target+"), synchronising...");

    // SYNCHRONISE WITH THE REMOTE SIDE BEFORE CREATING THE NL:

    Message m = new Message(PC.UDP_ALLDONE);
    pd.writeMessage(m);
    m = pd.readMessage();

    System.out.println("[NAT-HP] ready");

    // CHECK WHO IS TO DO WHAT (WHICH ADOPTS SERVER SIDE ROLE):

    double myrand = Math.random();

    m = new Message(MSG_RAND);
    m.append(myrand);
    pd.writeMessage(m);
    m = pd.readMessage();

    double theirrand = m.getAsDouble(0);

    NodeLink nldirect;

    try
    {
      if (myrand > theirrand)
      {
        System.out.println("[NAT-HP] adopting server side, listening on "+locport);

        // The listening side reads the peer's TALK_SYNC and answers it just before building its
        // NodeLink, which waits for the connection.
        m = pd.readMessage();

        m = new Message(MSG_TALK_SYNC);
        pd.writeMessage(m);

        nldirect = null;

        try
        {
          nldirect = new NodeLink(
            home,
            true,
            CentralDebugging.UDP_VERIFY_PACKET_LOSS_UNDER_DIRECT_UDP);
        }
        catch (Exception x)
        {
          nldirect = null;

          if (x != null)
          {
            home.shutdownTransports();

            Exception xx = new Exception("[NAT-HP] FAIL - NL failed to connect "+x);
            xx.initCause(x);

            throw xx;
          }
        }
        finally //..we do this to make sure that no failure in the NL stack makes the messaging
                //  stack not realise the NL succeeded or failed
        {
          if (nldirect == null)
          {
            System.out.println("[NAT-HP] NL failed, informing remote side");

            pd.writeMessage(new Message(MSG_NL_FAILED));
            m = pd.readMessage();
          }
          else
          {
            System.out.println("[NAT-HP] NL OK, checking remote side...");

            m = new Message(MSG_NL_OK);
            pd.writeMessage(m);
            m = pd.readMessage();

            if (m.getType() == MSG_NL_FAILED)
            {
              System.out.println("[NAT-HP] Remote NL failed");

              try {nldirect.stop();}
                catch (Exception x) {}

              throw new Exception("[NAT-HP] Had to abort NL - temote side NL failed");
            }
            else
            {
              System.out.println("[NAT-HP] Remote NL OK");
            }
          }
        }
      }
      else
      {
        // The connecting side writes TALK_SYNC, waits for the answer, then pauses 200 ms before
        // connecting to the punched target.
        m = new Message(MSG_TALK_SYNC);
        pd.writeMessage(m);
        m = pd.readMessage();

        Thread.sleep(200);

        System.out.println("[NAT-HP] adopting client side, connecting to "+target+" from "+locport);

        home.getUID();

        nldirect = null;

        try
        {
          home.setNewUID();
          nldirect = new NodeLink(
            home,
            target,
            true,
            CentralDebugging.UDP_VERIFY_PACKET_LOSS_UNDER_DIRECT_UDP);
        }
        catch (Exception x)
        {
          nldirect = null;

          if (x != null)
          {
            home.shutdownTransports();

            Exception xx = new Exception("[NAT-HP] FAIL - NL failed to connect "+x);
            xx.initCause(x);

            throw xx;
          }
        }
        finally //..we do this to make sure that no failure in the NL stack makes the messaging
                //  stack not realise the NL succeeded or failed
        {
          if (nldirect == null)
          {
            System.out.println("[NAT-HP] NL failed, informing remote side");

            pd.writeMessage(new Message(MSG_NL_FAILED));
            m = pd.readMessage();
          }
          else
          {
            System.out.println("[NAT-HP] NL OK, checking remote side...");

            m = new Message(MSG_NL_OK);
            pd.writeMessage(m);
            m = pd.readMessage();

            if (m.getType() == MSG_NL_FAILED)
            {
              System.out.println("[NAT-HP] Remote NL failed");

              try {nldirect.stop();}
                catch (Exception x) {}

              throw new Exception("[NAT-HP] Had to abort NL - temote side NL failed");
            }
            else
            {
              System.out.println("[NAT-HP] Remote NL OK");
            }
          }
        }
      }
    }
    catch (Throwable t)
    {
      t.printStackTrace();

      Exception xx = new Exception("[NAT-HP] error creating direct connection "+t);
      xx.initCause(t);

      throw xx;
    }

    // impose a handshake verification here

    boolean authOk = false;

    // If doAuth throws, the finally block stops the link and shuts down transports before the
    // exception propagates.
    try
    {
      doAuth(pd,nldirect);
      authOk = true;
    }
    finally
    {
      if (!authOk)
      {
        try {nldirect.stop();}
          catch (Exception x) {}

        try {home.shutdownTransports();}
          catch (Exception x) {x.printStackTrace();}
      }
    }

    System.out.println("[NAT-HP] got direct connection");

    // Stats type 4 marks a direct link, as against 3 for a forwarded one.
    nldirect.getStats().type = 4;

    return nldirect;
  }

  /**
   * Each side sends a fresh key over the drain and receives the peer's key. It writes the peer's
   * key back through the new link, then reads what the peer echoed. The link passes only if those
   * bytes equal the key this side sent, which shows that the link and the drain reach the same
   * peer.
   */
  private static void doAuth(ProtectiveDrain pd, NodeLink nldirect)
    throws IOException, ProtectiveDrainNowInstruction
  {
    byte[] mykey = SecurityUtil.generateSymmetricKey();

    Message mkeys = new Message(MSG_AUTH);
    mkeys.append(mykey);
    pd.writeMessage(mkeys);

    mkeys = pd.readMessage();

    byte[] theirkey = (byte[])mkeys.get(0);

    OutputStream dout = nldirect.getOutputStream();
    DataUtils.writeBytes(dout,theirkey);
    dout.flush();

    InputStream din = nldirect.getInputStream();
    byte[] echokey = DataUtils.readNBytes(din,10000);

    // A mismatch throws IOException, which makes the caller's finally block stop the link and shut
    // down transports.
    if (!Arrays.equals(mykey,echokey))
      throw new IOException("Direct authentication failed");
  }
}
