/*
 * Opens a client NodeLink to a server by racing several transport attempts, and runs a long
 * diagnostic that tries the same transports one at a time and writes a text report. Both
 * getConnection and diagnoseConnectionIssues first fetch the server's port list in a PortsThread
 * and switch the SSL port to 443 when that list holds it. Each transport then gets its own
 * single-use local Node pointing at one shared remote Node. Attempts are checked by a ping
 * validator. A successful connection records its host and port in static fields, which the no-host
 * diagnose overload reuses. A helper also dumps all thread stacks, grouped by identical trace.
 */
package com.syrorio.shelp.util;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.attempt.Attempt;
import com.syrorio.nodelink.attempt.AttemptValidation;
import com.syrorio.nodelink.attempt.ConcurrentAttempt;
import com.syrorio.nodelink.attempt.ConcurrentAttemptListener;
import com.syrorio.nodelink.attempt.NodelinkAttempt;
import com.syrorio.nodelink.http.HttpEndpoint;
import com.syrorio.nodelink.loc.LocalEndpoint;
import com.syrorio.nodelink.tcp.DefaultSslProxyAuthProvider;
import com.syrorio.nodelink.tcp.SslProxyAuthProvider;
import com.syrorio.nodelink.tcp.TcpEndpoint;
import com.syrorio.nodelink.utils.ProxyUtil;
import com.syrorio.sdesktop.util.ConnectionSpeedListener;
import com.syrorio.shelp.common.PC;
import com.syrorio.utils.StreamUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jwrapper.jwutils.JWSystem;

import utils.message.Message;
import utils.message.MessageUtils;
import utils.progtools.CheapTimingPrintStream;
import utils.progtools.Counter;
import utils.progtools.MapOfLists;
import utils.switches.Switches;
import utils.udp.bidirectional.StatelessUDPListener;
import utils.udp.bidirectional.UDPClient;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UDPResponder;

/**
 * Instances are created only as the listener passed to the ConcurrentAttempt in getConnection; the
 * private constructor keeps every other use static.
 */
public class SHelpNodelinkConnector implements ConcurrentAttemptListener {

	/**
	 * Select which stages diagnoseConnectionIssues runs. As initialised, only the UDP stage runs;
	 * the flags are public and mutable, so other stages can be turned on at run time.
	 */
	public static boolean DIAGNOSE_INCLUDE_UDP_TO_SERVER = true;
	public static boolean DIAGNOSE_INCLUDE_PURE_HTTP = false;
	public static boolean DIAGNOSE_INCLUDE_DIRECT_TCP = false;
	public static boolean DIAGNOSE_INCLUDE_SSL_FROM_HTTPS = false;
	public static boolean DIAGNOSE_INCLUDE_PROXY_CONNECT = false;
	
	/**
	 * Checks a fresh link by exchanging longs for a fixed span: each round writes one long,
	 * flushes, blocks until one long comes back, then sleeps 100 ms. Any IOException from the
	 * streams escapes validate, so a link that breaks during the exchange is rejected.
	 */
	static class PingValidator implements AttemptValidation {
		long duration;
		public PingValidator(long duration)
		{
			this.duration = duration;
		}
		public void validate(String desc, NodeLink nl) throws IOException {
			// The deadline is fixed before the loop. With a duration of 100 and a 100 ms sleep per
			// round, there are typically one or two round trips.
			final long quit = System.currentTimeMillis() + duration;
			System.out.println("[SHelpNLConn] Validating "+desc+" "+duration+"...");
			// Ping back and forth over the link until the validation period is over
			while (System.currentTimeMillis()<quit)
			{
				StreamUtils.writeLong(nl.getOutputStream(), PC.PINGTEST_CONNECTION_MAGIC_v1);
				nl.getOutputStream().flush();
				// The value read back is not compared; what matters is that a long arrives before
				// the stream fails.
				StreamUtils.readLong(nl.getInputStream());
				try { Thread.sleep(100); } catch (Exception x) {}
			}
			System.out.println("[SHelpNLConn] Validated");
		}
	};
	
	/**
	 * Shared by every attempt in this class, so each validation lasts about 100 ms.
	 */
	static AttemptValidation DEF_VALIDATOR = new PingValidator(100);
	/**
	 * Set only after getConnection succeeds and read by the single-argument
	 * diagnoseConnectionIssues; before any success they hold null and 0.
	 */
	private static String lastHost;
	private static int lastPort;
	
	private SHelpNodelinkConnector() {
	}

	/**
	 * Only layer index 0 produces a log line; failures of other layers are ignored here.
	 */
	public void layerFailed(int layerIndex) {
		if (layerIndex==0)
		{
			System.out.println("Direct or proxied TCP connections failed");
		}
		
	}

	/**
	 * Fetches a comma-separated port list from a URL on its own thread, so the caller can bound
	 * the wait with join. Entries that fail to parse are skipped, so "80,x,443" gives {80, 443}.
	 * ports is null when no entry parses, and stays null if any error occurs.
	 */
	private static class PortsThread extends Thread
	{
		URL url;
		public PortsThread(URL url) {
			this.url = url;
		}
		int[] ports;
		@Override
		public void run() {
			try {
			InputStream in = new BufferedInputStream(url.openStream());
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buf = new byte[500];
			int n = 0;
			// Reads until read returns -1; reads of zero bytes just loop again.
			while (n!=-1)
			{
				n = in.read(buf);
				if (n>0)
					bout.write(buf, 0, n);
			}
			in.close();
			String allports = new String(bout.toByteArray(),"UTF8");
			String[] all = allports.split(",");
			ArrayList list = new ArrayList();
			for (int i=0;i<all.length;i++)
			{
				try {
					list.add(new Integer(Integer.parseInt(all[i])));
				} catch (Exception e) {}
			}
			if (list.size()>0)
			{
				int[] tmp = new int[list.size()];
				for (int i=0;i<tmp.length;i++)
				{
					tmp[i] = ((Integer)list.get(i)).intValue();
					System.out.println("Server is available on port "+tmp[i]);
				}
				// Assigned only after the array is completely filled.
				ports = tmp;
			}
			else 
				ports = null;
			} catch (Throwable t) { t.printStackTrace(); }
		}
	}
	
	
	
	/**
	 * Sends a UDP_WHOAMI message and resends it up to ten times, 100 ms apart, until the listener
	 * holds data, so the wait is about one second at most. Reply fields 0 and 1 are printed as the
	 * external IP and port; with no reply nothing is printed. IOExceptions are printed and
	 * swallowed.
	 */
	public static void quizUDP(String host, int http_port)
	{
		
		try {
		// TEST UDP Connect
		StatelessUDPListener listener = new StatelessUDPListener();
		final UDPClient client = new UDPClient(host,http_port,listener);
		final Message m = new Message(PC.UDP_WHOAMI);
		client.send(MessageUtils.messageToBytes(m));
		for (int i=0;i<10 && !listener.hasData();i++)
		{
			try { Thread.sleep(100); } catch (Exception e) {}
			client.send(MessageUtils.messageToBytes(m));
		}
		if (listener.hasData())
		{
			Message ret = MessageUtils.bytesToMessage(listener.getAndClearData());
			System.out.println("My external IP is "+ret.get(0));
			System.out.println("My external port is "+ret.get(1));
		}
		client.die();
		} catch (IOException x) { x.printStackTrace(); }
	}
	
	
	/**
	 * Re-runs the diagnosis against the host and port of the last successful getConnection, marked
	 * as a live connection.
	 */
	public static String diagnoseConnectionIssues(boolean extended) throws Exception
	{
		return SHelpNodelinkConnector.diagnoseConnectionIssues(SHelpNodelinkConnector.lastHost, SHelpNodelinkConnector.lastPort, extended, true);
	}
	
	
	/** The form CentralDebugging calls (DIAGNOSE_CONNECTION), with no live connection. */
	public static String diagnoseConnectionIssues(String host, int http_port, boolean extended) throws Exception
	{
		return SHelpNodelinkConnector.diagnoseConnectionIssues(host, http_port, extended, false);
	}

	public static String diagnoseConnectionIssues(String host, int http_port, boolean extended, boolean liveConnection) throws Exception
	{
		return SHelpNodelinkConnector.diagnoseConnectionIssues(host, http_port, extended, liveConnection, new StringBuffer());
	}
	/**
	 * Fills two buffers: summary gets one line per NodeLink stage plus the verdicts from
	 * appendResult, and sb gets the timestamped log. The result is summary, a blank line, then sb.
	 * The same text is also written to ConnectionDiagnosis.txt in the working directory. A
	 * passed-in sb is appended to, not cleared.
	 */
	public static String diagnoseConnectionIssues(String host, int http_port, boolean extended,  boolean liveConnection, StringBuffer sb) throws Exception
	{
		StringBuffer summary = new StringBuffer();
		summary.append("Checking for issues with connection to "+host+":"+http_port+" ["+extended+"]...\n");
		sb.append("More detailed debug information follows...\n\n");
		
		sb.append(new java.util.Date() + ": Diagnosing NodeLink connection types\n");
		double minsEach = 1.5;
		if (extended) minsEach = 5.5;
		String all = "";
		all+="\n";
		all+=(new java.util.Date() + ": Please NOTE: This connection test will test various aspects of your connection \n");
		all+=(new java.util.Date() + ": including the ongoing stability of your connections to the SH server.\n");
		all+=(new java.util.Date() + ": It will take some minutes to complete...\n");
		all+="\n";
		sb.append(all);
		
		// Both ports start as the given port; only ssl_proxying_port can change, and only to 443,
		// after the port query.
		int http_or_tcp_port = http_port;
		int ssl_proxying_port = http_port;
		
		try {
			PortsThread portquery = new PortsThread(new URL("http://"+host+":"+http_port+"/availableports"));
			portquery.start();
			// Waits at most 8 seconds for the query. If the query has not set ports by then, both
			// ports stay at http_port.
			portquery.join(8000);
			int [] ports = portquery.ports;
			if (ports!=null)
			{
				for (int i=0;i<ports.length;i++)
				{
					// Only 443 is looked for; any other listed port is ignored. With a list of
					// 80,443, the SSL and proxy stages move to 443 while direct TCP and HTTP keep
					// 80.
					if (ports[i]==443)
					{
						ssl_proxying_port = 443;
						sb.append(new java.util.Date() + ": Proxying attempts will be made to port 443 (default is "+http_port+")\n");
					}
				}
			}
		} catch (Throwable t) {
			// NULL PORTS
		}
		
		
		// Becomes true after the first stage that is not a FAIL, so the preferred-connection
		// verdict is given only to the first working stage, in the order TCP, SSL, proxy, HTTP.
		boolean workedSoFar = false;
		// One remote Node is shared by every attempt; each stage builds its own single-use local
		// Node that points at it.
		final Node them = new Node();

		if (DIAGNOSE_INCLUDE_DIRECT_TCP) {
			sb.append(new java.util.Date() + ": Testing Direct TCP connection\n");
			final Node tmpme = new Node();
			tmpme.setSingleUse(true);
			tmpme.setRemoteNodeAddress(them, new TcpEndpoint(host, http_or_tcp_port));		 
			final NodelinkAttempt attempt = new NodelinkAttempt("Direct TCP connection on port "+http_or_tcp_port, tmpme, them, 2, DEF_VALIDATOR);
			final ConnectionDiagnosis  diag = new ConnectionDiagnosis();
			// diagnoseFromClient writes its detail into sb and returns the strings that
			// appendResult reads.
			boolean worked = SHelpNodelinkConnector.appendResult(sb, summary, !workedSoFar, diag.diagnoseFromClient(attempt, extended, liveConnection, sb));
			workedSoFar = workedSoFar || worked;
		}
		
		if (DIAGNOSE_INCLUDE_SSL_FROM_HTTPS) {
			sb.append(new java.util.Date() + ": Testing SSL from HTTPS connection\n");
			final Node tmpme = new Node();
			tmpme.setSingleUse(true);
			tmpme.setRemoteNodeAddress(them, new TcpEndpoint(host, ssl_proxying_port, true));
			final NodelinkAttempt attempt = new NodelinkAttempt("SSL HTTPS connection on port "+ssl_proxying_port, tmpme, them, 1, DEF_VALIDATOR);
			final ConnectionDiagnosis diag = new ConnectionDiagnosis();
			boolean worked = SHelpNodelinkConnector.appendResult(sb, summary, !workedSoFar, diag.diagnoseFromClient(attempt, extended, liveConnection, sb));
			workedSoFar = workedSoFar || worked;
		}
		
		
		if (DIAGNOSE_INCLUDE_PROXY_CONNECT) {
			try {
			sb.append(new java.util.Date() + ": Testing TCP via SSL Tunnel connection\n");
			// Proxy lookup order: what ProxyUtil finds for the server URL, otherwise for a public
			// URL. A non-empty ProxyOverride host replaces either result. With no proxy at all the
			// stage throws, and the catch below ends it without printing a trace.
			String[] proxyInfo = ProxyUtil.detectProxy(new URL("http://"+host+":"+ssl_proxying_port));
			if (proxyInfo==null)
			{
				sb.append(new java.util.Date() + ": -- No proxy information detected for server, trying public URL\n");
				proxyInfo = ProxyUtil.detectProxy(new URL("http://www.google.com"));
			}
			
			if (ProxyOverride.PROXY_HOST!=null && ProxyOverride.PROXY_HOST.length()>0)
			{
				sb.append(new java.util.Date() + ": -- Configured to use a specific proxy\n");
				proxyInfo = new String[]{ProxyOverride.PROXY_HOST, ProxyOverride.PROXY_PORT};
			}
			
			if (proxyInfo==null)
			{
				sb.append(new java.util.Date() + ": -- No proxy information detected at all, unable to establish connection\n");
				throw new Exception("No proxy detected");
			}
			
			// The default provider is replaced by fixed credentials whenever
			// ProxyOverride.PROXY_USER is not null, even if it is empty.
			SslProxyAuthProvider auth = new AuthenticatorSslProxyAuthProvider();
			if (ProxyOverride.PROXY_USER!=null)
			{
				sb.append(new java.util.Date() + ": -- Configured with specific proxy credentials\n");
				auth = new DefaultSslProxyAuthProvider(ProxyOverride.PROXY_USER, ProxyOverride.PROXY_PASS);
			}
			
			
			
			final Node tmpme = new Node();
			tmpme.setSingleUse(true);
			// proxyInfo[1] must be a decimal port; a non-numeric value throws here, and the catch
			// skips the stage with a printed trace.
			tmpme.setRemoteNodeAddress(them, new TcpEndpoint(host, ssl_proxying_port, proxyInfo[0], Integer.parseInt(proxyInfo[1]), auth));		 
			final NodelinkAttempt attempt = new NodelinkAttempt("TCP connection via SSL proxy on port "+ssl_proxying_port, tmpme, them, 2, DEF_VALIDATOR);
			final ConnectionDiagnosis  diag = new ConnectionDiagnosis();
			boolean worked = SHelpNodelinkConnector.appendResult(sb, summary, !workedSoFar, diag.diagnoseFromClient(attempt, extended, liveConnection, sb));
			workedSoFar = workedSoFar || worked;
			} catch (Throwable t) { if (!"No proxy detected".equals(t.getMessage())) t.printStackTrace(); }
		}
		
		
		if (DIAGNOSE_INCLUDE_UDP_TO_SERVER) {
			DecimalFormat df = new DecimalFormat("###0.###");
			sb.append(new java.util.Date() + ": Testing UDP to server\n");
			sb.append(new java.util.Date() + ": - (port "+http_or_tcp_port+")\n");
			// The constructor runs the whole test before it returns, about 67 seconds per port;
			// see UDPTestWait.
			UDPTestWait test = new UDPTestWait(host, http_or_tcp_port, sb);
			if (test.workedOK)
			{
				// Loss is 100 minus the reply share. For example, 342 replies to 360 requests give
				// 100 - (100/360)*342 = 5% loss, and 18 packets.
				sb.append(new java.util.Date() + ": -- Successful responses ("+test.validResponses+"/"+test.requests+" = "+df.format(100 - (100/(double)test.requests)*test.validResponses)+"% loss, "+(test.requests-test.validResponses)+" packets) from server for UDP on "+http_or_tcp_port+"\n");
			}
			else
			{
				sb.append(new java.util.Date() + ": -- No response from server for UDP on "+http_or_tcp_port+"\n");
			}
			// A second UDP run happens only when the port query moved the SSL port to 443.
			if (!(http_or_tcp_port==ssl_proxying_port))
			{
				sb.append(new java.util.Date() + ": - (port "+ssl_proxying_port+")\n");
				test = new UDPTestWait(host, ssl_proxying_port, sb);
				if (test.workedOK)
				{
					sb.append(new java.util.Date() + ": -- Successful response ("+test.validResponses+"/"+test.requests+" = "+df.format(100 - (100/(double)test.requests)*test.validResponses)+"%loss, "+(test.requests-test.validResponses)+" packets)  from server for UDP on "+ssl_proxying_port+"\n");
				}
				else
				{
					sb.append(new java.util.Date() + ": -- No response from server for UDP on "+ssl_proxying_port+"\n");
				}
			}
		}
		
		
		if (DIAGNOSE_INCLUDE_PURE_HTTP) {
			sb.append(new java.util.Date() + ": Testing Pure HTTP connection\n");
			try {
			// The proxy found here is only logged; it is not passed to the HttpEndpoint built
			// below.
			final Proxy proxy = JWSystem.getDefaultDetectedProxy();
			if (proxy==null) {
				sb.append(new java.util.Date() + ": - No HTTP Proxy (null)\n");
			} else {
				sb.append(new java.util.Date() + ": "+proxy.toString()+"\n");			
			}
			} catch (Throwable t) {
				sb.append(new java.util.Date() + ": - Unable to check proxy settings "+t+"\n");
			}
			final Node tmpme = new Node();
			tmpme.setSingleUse(true);
			if (http_or_tcp_port==80) {
				tmpme.setRemoteNodeAddress(them, new HttpEndpoint(new URL("http://"+host+"/data")));
			} else {
				tmpme.setRemoteNodeAddress(them, new HttpEndpoint(new URL("http://"+host+":"+http_or_tcp_port+"/data")));
			}		 
			final NodelinkAttempt attempt = new NodelinkAttempt("HTTP connection (via HTTP proxy if necessary) on port "+http_or_tcp_port, tmpme, them, 0, DEF_VALIDATOR);
			final ConnectionDiagnosis  diag = new ConnectionDiagnosis();
			boolean worked = SHelpNodelinkConnector.appendResult(sb, summary, !workedSoFar, diag.diagnoseFromClient(attempt, extended, liveConnection, sb));
			workedSoFar = workedSoFar || worked;
		}

		
		
		all = "";
		all+="\n";
		all+=(new java.util.Date() + ": All tests are complete, please press the 'copy to clipboard' button and email the results to your tech.\n");
		sb.append(all);
		// The summary is placed ahead of the detailed log in the returned text.
		all = summary.toString() + "\n" + sb.toString();
		
		
		try {
			// Saving the file is best effort: a failure prints a trace, but the report is still
			// returned. getBytes uses the platform default charset.
			FileOutputStream fout = new FileOutputStream("ConnectionDiagnosis.txt");
			fout.write(all.getBytes());
			fout.flush();
			fout.close();
		} catch (Throwable t) { t.printStackTrace(); }
		
		return all;
	}
	
	/**
	 * Sends the same message every 150 ms for 60 s, which is (1000/150)*60 = 6*60 = 360 sends
	 * because integer division drops the fraction. It then waits 7 s for late replies and closes
	 * the client. Replies reach handleMessage while the constructor is still sending; each one of
	 * the matching type is counted.
	 */
	static class UDPTestWait implements UDPListener {
		UDPClient client;
		boolean finished = false;
		boolean workedOK = false;
		int validResponses = 0;
		int requests = 0;
		public UDPTestWait(String host, int port, StringBuffer sb) {
			try {
				final int freq = 150;
				final int Nsecs = 60;
				sb.append(new java.util.Date() + ": -- Testing UDP (t="+freq+"ms, s="+Nsecs+"s)...\n");
				client = new UDPClient(host,port,this);
				Message m = new Message(55430003);
				for (int i=0;i<(1000/freq)*Nsecs;i++)
				{
					client.send(MessageUtils.messageToBytes(m));
					Thread.sleep(freq);
					requests++;
				}
				Thread.sleep(7000);
				sb.append(new java.util.Date() + ": -- Finished waiting for responses\n");
			} catch (Exception x) {
				x.printStackTrace();
				// Forces workedOK to false even if replies had already arrived, so the caller
				// reports no response for this port.
				workedOK = false;
				finished = true;
			}
			try {
			// die uses client; if the UDPClient constructor threw, client is null and the
			// resulting exception is swallowed here.
			die();
			} catch (Exception e) {}
		}

		public void handleMessage(byte[] dat, Object uid, UDPResponder respond, String remoteSocketIPAddress) {
			
			Message m = MessageUtils.bytesToMessage(dat);
			// Only a reply with the request's own type is counted; anything else is logged and
			// ignored, so stray packets do not raise validResponses.
			if (m.getType()==55430003) {
				workedOK = true;
				finished = true;
				validResponses++;
			} else {
				// Got junk or old data 
				// or other not relevant / should not be delivered thing
				System.out.println("Received invalid message");
			}
		}

		public void die() {
			client.die();	
		}
	}
	
	
	/**
	 * Always appends result[0] to the summary. Returns false when result[2] equals FAIL, ignoring
	 * case. Otherwise it returns true, and for the first working stage only it adds a verdict: a
	 * warning when result[0] contains "died", otherwise an OK note. result must hold at least
	 * three entries.
	 */
	private static boolean appendResult(StringBuffer sb, StringBuffer summary, boolean noneWorkedSoFar, String[] result) {

		summary.append(result[0]);
		if (result[2].equalsIgnoreCase("FAIL"))
		{
			return false;
		}
		else
		{
			if (noneWorkedSoFar)
			{
				if (result[0].indexOf("died")!=-1) {
					summary.append(" -- ***PROBLEM*** This is the preferred connection but it appeared to fail one or more times after it was established.\n");
					summary.append(" -- This might indicate that the a network security device or virus/network protection software is interfering with the connection after it has been established on the port mentioned above.\n");
				}
				else
				{
					summary.append(" -- ***OK*** This is the preferred connection and it appeared to work OK without any failures.\n");
				}
			}
			return true;
		}
	}

	/**
	 * With no arguments, prints usage and returns. Otherwise args[0] is the host and args[1] the
	 * port, and any third argument, whatever its value, turns on the extended run. System.exit
	 * also ends threads still left running by the tests.
	 */
	public static void main(String[] args) throws Exception {
		System.setOut(new CheapTimingPrintStream(System.out));
		System.out.println("Cheap timing print stream installed");
		
		System.out.println("Usage: SHelpNodelinkConnector <host> <port> [extended]");
		if (args.length==0) return;
		
		String s = diagnoseConnectionIssues(args[0], Integer.parseInt(args[1]), args.length>2, false);
		System.out.println(s);

		System.exit(0);
	}
	
	/**
	 * Links to a LocalEndpoint named LOCAL-PROXYSERVER, without racing attempts or running a
	 * validator; the status argument is not used.
	 */
	public static NodeLink getLocalProxyServerConnection(NodeLinkStatusListener status) throws Exception {
		NodeLink sock = null;		
		final Node them = new Node();
		final Node tmpme = new Node();
		tmpme.setRemoteNodeAddress(them, new LocalEndpoint("LOCAL-PROXYSERVER"));
		sock = new NodeLink(tmpme, them);
		return sock;
	}
	
	/**
	 * type selects one transport: 2 is direct TCP, 3 is SSL, 4 is HTTP, and -1 is all of them.
	 * Other values add no attempts.
	 */
	public static NodeLink getSpecificConnection(int type, String host, int http_port, NodeLinkStatusListener status) throws Exception { 
		return SHelpNodelinkConnector.getConnection(type, host, http_port, status);
	}
	
	public static NodeLink getConnection(String host, int http_port, NodeLinkStatusListener status) throws Exception {
		
		return SHelpNodelinkConnector.getConnection(-1, host, http_port, status);
	}
	
	/**
	 * Runs the same port query as diagnoseConnectionIssues, then adds up to four attempts to the
	 * current layer and races them. Each attempt is given a delay. With default switches the
	 * delays are 0 for TCP, 3 s for SSL, 3.5 s for SSL on 443 and 8 s for HTTP.
	 */
	private static NodeLink getConnection(int type, String host, int http_port, NodeLinkStatusListener status) throws Exception {
		System.out.println("[Nodelink] Using NodeLink attempt utility to make connection...");
		NodeLink sock = null;
		
		
		int http_or_tcp_port = http_port;
		int ssl_proxying_port = http_port;
		
		try {
			PortsThread portquery = new PortsThread(new URL("http://"+host+":"+http_port+"/availableports"));
			portquery.start();
			portquery.join(8000);
			int [] ports = portquery.ports;
			if (ports!=null)
			{
				for (int i=0;i<ports.length;i++)
				{
					if (ports[i]==443)
					{
						ssl_proxying_port = 443;
						System.out.println("Proxying attempts will be made to port 443 (default is "+http_port+")");
					}
				}
			}
		} catch (Throwable t) {
			// NULL PORTS
		}
		
		
		
		final Node them = new Node();
		
		long TCP_DIRECT_DELAY = 0;
		long SSL_HTTPS_URL_DELAY = 3*1000;
	
		long HTTP_ENCAPSULATED_DELAY = 8*1000;
		// Either switch reverses the HTTP and SSL timing: HTTP drops to 3 s and SSL rises to 7 s.
		if (Switches.SH_1566_prioritiseTransportHttpOverSsl || Switches.SH_1566_disableSslTransport)
		{ 
			HTTP_ENCAPSULATED_DELAY = 3*1000;
			SSL_HTTPS_URL_DELAY = 7 * 1000;
		}
		
		// A specific type zeroes its own transport's delay; the type checks below then leave out
		// every other transport. TCP_DIRECT_DELAY is already 0, so type 2 changes nothing here.
		if (type==4)
		{
			System.out.println("[Nodelink] Trying to specifically establish an HTTP connection...");
			HTTP_ENCAPSULATED_DELAY = 0;
		}
		else if (type==3)
		{
			System.out.println("[Nodelink] Trying to specifically establish an SSL connection...");
			SSL_HTTPS_URL_DELAY = 0;
		}
		else if (type==2)
		{
			System.out.println("[Nodelink] Trying to specifically establish a pure TCP connection...");
			TCP_DIRECT_DELAY = 0;
		}
		
		final ConcurrentAttempt cat = new ConcurrentAttempt(new SHelpNodelinkConnector());
		// Direct TCP is left out when TCP is disabled, or when HTTP-only or HTTPS-if-possible is
		// forced.
		if (!CentralDebugging.DISABLE_CONNECTION_TCP && !CentralDebugging.NL_FORCE_HTTP_ONLY && !CentralDebugging.NL_FORCE_HTTPS_IF_POSSIBLE) {
			final Node tmpme = new Node();
			tmpme.setSingleUse(true);
			tmpme.setRemoteNodeAddress(them, new TcpEndpoint(host, http_or_tcp_port));		 
			if (type==-1 || type==2) {
				cat.appendAttemptToCurrentLayer(new NodelinkAttempt("Direct TCP connection", tmpme, them, 2, DEF_VALIDATOR, TCP_DIRECT_DELAY));
			}
		}
		
		if (!Switches.SH_1566_disableSslTransport && !CentralDebugging.DISABLE_CONNECTION_SSL) {
			if (!CentralDebugging.NL_FORCE_HTTP_ONLY) {
				final Node tmpme = new Node();
				tmpme.setSingleUse(true);
				tmpme.setRemoteNodeAddress(them, new TcpEndpoint(host, http_or_tcp_port, true));
				if (type==-1 || type==3) {
					cat.appendAttemptToCurrentLayer(new NodelinkAttempt("SSL HTTPS connection (non-443)", tmpme, them, 1, DEF_VALIDATOR, SSL_HTTPS_URL_DELAY));
				}
			}
			// The second SSL attempt exists only when the port query moved the SSL port to 443;
			// its delay is 500 ms longer than the first.
			if (!(http_or_tcp_port==ssl_proxying_port) && !CentralDebugging.NL_FORCE_HTTP_ONLY) {
				final Node tmpme = new Node();
				tmpme.setSingleUse(true);
				tmpme.setRemoteNodeAddress(them, new TcpEndpoint(host, ssl_proxying_port, true));
				if (type==-1 || type==3) {
					cat.appendAttemptToCurrentLayer(new NodelinkAttempt("SSL HTTPS connection (443)", tmpme, them, 1, DEF_VALIDATOR, SSL_HTTPS_URL_DELAY+500));
				}
			}
		}
			
		if (!CentralDebugging.DISABLE_CONNECTION_HTTP) {
			final Node tmpme = new Node();
			tmpme.setSingleUse(true);
			if (http_or_tcp_port==80) {
				tmpme.setRemoteNodeAddress(them, new HttpEndpoint(new URL("http://"+host+"/data")));
			} else {
				tmpme.setRemoteNodeAddress(them, new HttpEndpoint(new URL("http://"+host+":"+http_or_tcp_port+"/data")));
			}		 
			if (type==-1 || type==4) {	
				cat.appendAttemptToCurrentLayer(new NodelinkAttempt("HTTP connection via HTTP proxy", tmpme, them, 0, DEF_VALIDATOR, HTTP_ENCAPSULATED_DELAY));
			}
		}
		
		

		// A null result means no attempt succeeded, and is turned into an exception that names
		// both ports.
		final Attempt attempt = cat.attemptNow();
		if (attempt==null) {
			throw new Exception("Unable to connect to "+host+":"+http_or_tcp_port+" or "+host+":"+ssl_proxying_port);
		}
		
		final NodelinkAttempt nla = (NodelinkAttempt)attempt;
		
		sock = nla.getNodeLink();	
		// Recorded only on success, for the later diagnosis that takes no host.
		lastHost = host;
		lastPort = http_port;
		
		System.out.println("Connection made by: "+nla.getName());
			
		try {
		// The HTTP attempt is the only one whose name starts with "HTTP". When it wins, a status
		// that is a ConnectionSpeedListener is told the link is slow. Exceptions from the listener
		// are swallowed, so the link is still returned.
		if 	(nla.getName().startsWith("HTTP"))
		{
			if (status!=null && status instanceof ConnectionSpeedListener)
			{			
				((ConnectionSpeedListener)status).connectionIsSlow(http_or_tcp_port);
			}
		}
		} catch (Exception e) {}
		
		return sock;
		
	}


/**
 * Collects every thread's stack through Thread.getAllStackTraces, called by reflection, and groups
 * threads whose formatted stacks are identical. Groups are printed with the most threads first,
 * each followed by its thread names. The text goes to System.out and, when save is not null, to
 * that file. Any failure is printed and swallowed.
 */
public static void dumpCondensedCompleteThreadStacks(File save) {
	Method method;
	try {
		java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
		PrintStream pout = new PrintStream(bout);
		method = Thread.class.getMethod("getAllStackTraces");		    
	    Map map = (Map) method.invoke(null);
	    Object[] keys = map.keySet().toArray();
	    
	    pout.println("[AllThreadsTrace] Full Thread Trace Printout "+new Date());
	    pout.println("[AllThreadsTrace] Total Threads: x"+keys.length);
	    StringBuffer thrreps = new StringBuffer();
	    
	    HashMap tstaks = new HashMap();
	    
	    MapOfLists byTrace = new MapOfLists(true);
	    
	    Counter sorter = new Counter();
	    
	    for (int i=0;i<keys.length;i++)
	    {
	    	Thread th = (Thread)keys[i];
	    	StackTraceElement [] stack = (StackTraceElement[])map.get(th);
	    	Thread.State state = th.getState();
	    	String name = th.getName();
	    	
	    	StringBuffer stacks = new StringBuffer();
	    	
	    	for (int z=0;z<stack.length;z++)
	    		stacks.append("\tat "+stack[z]+"\n");
	    	
	    	String tstak = stacks.toString();
	    	// The full stack text is the grouping key, so threads share a group only when every
	    	// frame matches.
	    	byTrace.add(tstak, th);
	    	sorter.add(tstak, 1);
	    }
	    keys = byTrace.keySet().toArray();
	    // Most common traces first
	    sorter.sortByValue(false);
	    ArrayList keylist = sorter.getSortedKeys();
	    
	    for (int i=0;i<keylist.size();i++)
	    {
	    	String key = (String)keylist.get(i);
	    	List all = byTrace.get(key);
	    	pout.println();	    	
	    	pout.println("[AllThreadsTrace] "+all.size()+"x threads with trace:");
	    	pout.println(key);
	    	pout.println("   Thread Names:");
	    	
	    	for (int k=0;k<all.size();k++)
	    	{
	    		Thread th = (Thread)all.get(k);
	    		// An indented line starts before the first name and before every third one after
	    		// it, giving rows of three names.
	    		if (k==0)
	    		{
	    			pout.print("   ");
	    		}
	    		else if ((k%3)==0)
	    		{
	    			pout.println();
	    			pout.print("   ");
	    		}
	    		pout.print(th.getName()+" ("+th.getState()+"),");
	    	}
	    	pout.println();
	    }
	    pout.flush();
	    // Uses the platform default charset, matching the PrintStream that wrote the bytes.
	    String text = new String(bout.toByteArray());
	    System.out.println(text);
	    if (save!=null)
	    {
	    	java.io.FileOutputStream fout = new java.io.FileOutputStream(save);
	    	fout.write(bout.toByteArray());
	    	fout.close();
	    }
	} catch (Throwable t) { t.printStackTrace();}
}
	
}
