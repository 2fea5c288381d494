/*
 * Starts the proxy server and does all its setup in one fixed sequence, mostly inside the
 * constructor. First it claims a localhost control port, saved in "ssport", whose listener accepts
 * a shutdown command. It then sends console output to server.log as well, moves old keystore,
 * config and preference files into the configuration folder, and loads the config and SSL
 * settings. Next it chooses listening ports, autodetecting and saving them if none are configured,
 * and reads the install date and licences before building the ProxyServer. Finally it wires the
 * network node and a local-endpoint node to the proxy, and an AddressBuilder thread later writes
 * ServerWebAddress.txt.
 */
package com.syrorio.shelp.proxy;

import bcutil.BCUtil;

import com.syrorio.BuildDate;
import com.syrorio.CentralDebugging;
import com.syrorio.ServerManagement;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkFactoryServer;
import com.syrorio.nodelink.loc.LocalEndpoint;
import com.syrorio.nodelink.tcp.TcpTransport;
import com.syrorio.nodelink.utils.KeystoreConfig;
import com.syrorio.nodelink.utils.SSLCipherSuiteHelper;
import com.syrorio.nodelink.utils.SslToTcp;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.server.SimpleDesktopServer;
import com.syrorio.sdesktop.util.DualPrinter;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.logging.SimpleHelpEventRepository;
import com.syrorio.shelp.util.KeytoolUtil;
import com.syrorio.shelp.util.OneClock;
import com.syrorio.shelp.util.security.SecurityUtil;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.ImageIcon;

import jwrapper.compression.splitcompressor.SubstitutionPacker;
import jwrapper.jwutils.network.JWDatagramSockets;

import utils.ostools.osx.OSXAdapter;
import utils.stream.IpQuery;
import utils.swing.images.ImageLoader;
import utils.switches.Switches;

/**
 * Starts the current proxy server as a server on port 80+
 */
public class ProxyServerStartup implements GC {

	/**
	 * Milliseconds value passed to ProxyServer. getOrCreateInstallationDate sets it, and the
	 * home-directory marker overrides the working-directory one.
	 */
	long installDate;
	/**
	 * True only when the home-directory marker file could not be read, so a fresh folder on a
	 * known machine and user is not a new install.
	 */
	boolean newInstall;
	/**
	 * Set only when newInstall is true and neither licence is valid. AddressBuilder reads it to
	 * pick the query parameter, and it is set before that thread starts.
	 */
	boolean isNewTrial;

	int shAllowedSessions;
	int sgAllowedSessions;
	boolean joinSessionCounts;

	/**
	 * When true, AddressBuilder also asks the external page whether the first port is reachable
	 * and prepends the verdict to the address text; with false that branch is skipped.
	 */
	private static boolean CHECK_PUBLIC_ACCESSIBILITY=false;

	/**
	 * Pattern used for backup log names such as "server-<yyyyMMdd>-<HHmmss>.log", so names sort by
	 * time. Only the constructor thread uses it.
	 */
	private static final SimpleDateFormat SERVER_LOG_FORMAT = new SimpleDateFormat("yyyyMMdd-HHmmss");

	/**
	 * When non-null, both the shutdown command and a fatal startup failure wait for blockUntilDone
	 * before calling System.exit.
	 */
	public static JWFolderUnpackerThread UNPACKER_INSTANCE;
	
	/**
	 * Candidate ports tried in this order when the config names no ports; the first one that can
	 * be bound becomes the primary port.
	 */
	public static int[] stdports=new int[]{80,443,8008,888,8888,8118,8228,8338,8448,8558,8668,8778,8998};
	
	/**
	 * Node that linkfactory serves and that the proxy forwards through; listens for node
	 * transactions unless the web-transactor switch is on.
	 */
	public static Node me=new Node();

	public static Node mystatus=new Node();

	/**
	 * Second forwarding node, reached through the in-process LocalEndpoint "LOCAL-PROXYSERVER"
	 * rather than the network.
	 */
	public static Node localme=new Node();

	public static ProxyServer proxy;
	static NodeLinkFactoryServer linkfactory;
	static NodeLinkFactoryServer locallinkfactory;

	/**
	 * Handles one connection to the control port: a single request string is read, and only the
	 * shutdown command has an effect.
	 */
	static class ExitRequestThread extends Thread {

		Socket ssock;
		public ExitRequestThread(Socket ssock) {
			super("ExitRequestThread");
			this.ssock=ssock;
		}

		public void run() {
			try {
				//Only accept shutdown requests from local addresses
				if (!ssock.getInetAddress().isAnyLocalAddress() &&
						!ssock.getInetAddress().isSiteLocalAddress() &&
						!ssock.getInetAddress().isLinkLocalAddress() &&
						!ssock.getInetAddress().isLoopbackAddress()) {
					System.out.println("Connection from a non-local socket ("+ssock.getInetAddress()+") - closing");
					ssock.close();
					return;
				}

				InputStream in = ssock.getInputStream();
				String s = StreamUtils.readNStringISO88591(in, 10000);

				OutputStream out = ssock.getOutputStream();
				// Matches the command exactly, ignoring case. Any other string falls through and
				// the socket is simply closed with no reply.
				if (s.equalsIgnoreCase("SimpleSuiteServer:Shutdown")) {
					StreamUtils.writeStringISO88591(out, "SimpleSuiteServer:OK");
					out.flush();
					Thread.sleep(3000);

					//Wait for the unpacker thread to finish if necessary
					if (UNPACKER_INSTANCE!=null) {
						UNPACKER_INSTANCE.blockUntilDone();
					}
					// Reached only after the OK reply and the unpacker wait, so the process ends
					// with status 0 on a clean shutdown request.
					System.exit(0);
				}

				ssock.close();
			} catch (Exception e) {
				// Any read or write failure just logs and closes the socket; the server keeps
				// running.
				e.printStackTrace();
				try {
					ssock.close();
				} catch (IOException x) {}
			}
		}

	}

	/**
	 * Accept loop for the control port that starts one ExitRequestThread per connection. It ends
	 * only when accept throws, and then just prints the stack trace.
	 */
	static class ExitThread extends Thread {

		ServerSocket ssock;

		public ExitThread(ServerSocket ssock) {
			super("ExitThread");
			this.ssock=ssock;
		}

		public void run() {
			try {
				while (true) {
					Socket sock=ssock.accept();
					new ExitRequestThread(sock).start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Offset taken from the absolute working-directory path's hash, so installs in different
	 * folders usually get different default control ports. Example: a hash of 123456789 gives
	 * 1789, so the first port tried is 7443 and the fallback is 58353.
	 */
	private static int modCurrentDirToValue5000() {
		String path = new File(".").getAbsolutePath();
		return Math.abs(path.hashCode()) % 5000;
	}

	public ProxyServerStartup() throws Exception {

		try {
			// Failures here are ignored so that startup continues even if the security setup
			// cannot run.
			SecurityUtil.startup();
		} catch (Throwable t) {}

		ServerManagement.IS_SERVER_JVM=true;
		SimpleDesktopServer.callback_only=true;
		SimpleDesktopServer.callback_via_proxy_server=true;

		try {
			OSXAdapter.setAppName(OemBranding.OEM_APPLICATION_NAME+"Server");
		} catch(Throwable t) {
			t.printStackTrace();
		}
		try {
			ImageIcon image=ImageLoader.getImageIcon("images/logos/logo/SH_Blue_256x256.png");
			OSXAdapter.setDockIcon(image.getImage());
		} catch (Throwable t){}

		Debugger.SHOW_DEBUG_STUFF=false;

		Debugger.PRINT_INFO=true;
		Debugger.PRINT_WARNING=true;
		Debugger.GENERATE_STACKTRACE=false;

		// Holds the control port as text for log messages; it stays "Not set" if reading the
		// ssport file fails before the assignment.
		String SHPORT = "Not set";
		try {

			// If an earlier run recorded a port, exactly that port is reused. A bind failure there
			// means another instance holds it, and the BindException path exits the process.
			if (new File("ssport").exists()) {
				FileInputStream fin = new FileInputStream("ssport");
				// The file content goes straight to Integer.parseInt. A non-numeric value lands in
				// the Throwable catch, which logs, waits 5 s and continues with no shutdown
				// listener.
				String sport = StreamUtils.readAllAsStringUTF8(fin);
				fin.close();

				SHPORT = sport;

				ServerSocket ssock = new ServerSocket(Integer.parseInt(sport), 0, InetAddress.getByName("localhost"));
				new ExitThread(ssock).start();

			} else {
				// Two derived ports are tried before the OS is asked for an ephemeral one. The
				// port finally used is written to ssport, so later starts and the shutdown client
				// find the same port.
				ServerSocket ssock = null;
				try {
					if (ssock == null)
						ssock = new ServerSocket(5654 + modCurrentDirToValue5000(), 0, InetAddress.getByName("localhost"));
				} catch (Exception e) {
				}
				try {
					if (ssock == null)
						ssock = new ServerSocket(56564 + modCurrentDirToValue5000(), 0, InetAddress.getByName("localhost"));
				} catch (Exception e) {
				}
				if (ssock == null) {
					//Give up and ask the OS for a random port to listen on
					ssock = new ServerSocket(0, 0, InetAddress.getByName("localhost"));
				}

				int port = ssock.getLocalPort();
				SHPORT = "" + port;

				FileOutputStream fout = new FileOutputStream("ssport");
				fout.write(("" + port).getBytes("UTF8"));
				fout.flush();
				fout.close();

				new ExitThread(ssock).start();
			}
		} catch (BindException t) {
			System.out.println("An instance of the Server is already running (" + SHPORT + ")");
			System.out.println("Exit in 5 seconds...");
			Thread.sleep(5000);
			System.exit(1);
		} catch (Throwable t) {
			t.printStackTrace();
			Thread.sleep(5000);
		}

		try {
			File logFile = new File("server.log");

			// Must run before the FileOutputStream below, because opening server.log truncates it
			// and the previous run's log would be lost.
			backupPreviousLog();

			FileOutputStream fout = new FileOutputStream(logFile);

			PrintStream p1 = System.out;
			PrintStream p2 = new PrintStream(fout);
			// Writes every byte to both the original console stream and server.log. After
			// System.out and System.err are replaced, all later output from any thread reaches
			// both.
			DualPrinter dp = new DualPrinter(p1, p2);

			// The switch chooses whether stdout and stderr are wrapped in the OneClock timing
			// stream or in plain PrintStreams; both go through the same DualPrinter.
			if (Switches.SH_1559_centralClockStdout) {
				System.setOut(OneClock.getCheapTimingStream(dp.createNewOutputStream()));
				System.setErr(OneClock.getCheapTimingStream(dp.createNewOutputStream()));
			} else {
				System.setOut(new PrintStream(dp.createNewOutputStream()));
				System.setErr(new PrintStream(dp.createNewOutputStream()));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			CentralDebugging.loadDebugSettings("SimpleSuiteServer", false);
		} catch (Throwable e2) {
		}

		Debugger.info("Server Version v4.3");
		Debugger.info("Server Build " + BuildDate.YMD + "-" + BuildDate.HMS);
		Debugger.info("SS port (" + SHPORT + ")");

		File deployFolder = new File("DEPLOY");
		SubstitutionPacker.deleteSpecFile(deployFolder);

		// Trace all socket activity
		if (Switches.SH_1501_debuggingServerUdpSocketTraces) {
			try {
				JWDatagramSockets jwdsocks = JWDatagramSockets.interceptSockets();
				jwdsocks.printAllSocketActivity(true);
				jwdsocks.traceAllSocketBinds(true);
				jwdsocks.traceAllSocketClosures(true);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		try {
			ServerBranding.loadLocalServerBranding();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		new SimpleHelpEventRepository();

		// Keystores now live in configuration/sslconfig. Legacy files in the working directory are
		// moved only when the new file is absent, so an existing new-location keystore is never
		// overwritten.
		KeystoreConfig keystoreConfig = SslToTcp.KEYSTORE;

		File oldKeystoreLocation = new File("keystore");
		File oldDefaultKeystoreLocation = new File("keystore_default");

		File sslConfigFolder = new File("configuration", "sslconfig");
		sslConfigFolder.mkdirs();

		keystoreConfig.setKeystoreFile(new File(sslConfigFolder, "keystore"));
		keystoreConfig.setDefaultKeystoreFile(new File(sslConfigFolder, "keystore_default"));

		if (oldKeystoreLocation.exists() && !keystoreConfig.getKeystoreFile().exists()) {
			oldKeystoreLocation.renameTo(keystoreConfig.getKeystoreFile());
		}
		if (oldDefaultKeystoreLocation.exists() && !keystoreConfig.getDefaultKeystoreFile().exists()) {
			oldDefaultKeystoreLocation.renameTo(keystoreConfig.getDefaultKeystoreFile());
		}

		//Generate the default keystore
		if (!keystoreConfig.getDefaultKeystoreFile().exists() || keystoreConfig.getDefaultKeystoreFile().length() == 0) {
			try {
				KeytoolUtil ku = new KeytoolUtil();
				ku.generateSelfSignedCertificate("localhost", "Remote Access", keystoreConfig.getDefaultKeystoreFile().getPath(), keystoreConfig.getDefaultKeystorePassword());

				KeytoolUtil.KeyStoreResult result = KeytoolUtil.testKeystore(keystoreConfig.getDefaultKeystoreFile().getPath(), keystoreConfig.getDefaultKeystorePassword(), keystoreConfig.getDefaultKeystorePassword());

				// The generated keystore is opened again with the default password, and only a
				// result of 0 is reported as a successful certificate.
				if (result.success == 0) {
					System.out.println("[ProxyServerStartup] Generated self signed certificate.");
				} else {
					System.out.println("[ProxyServerStartup] Failed to generate self signed certificate ("+result.success+").");
					keystoreConfig.getDefaultKeystoreFile().createNewFile();
				}
			} catch (Throwable t) {
				System.out.println("[ProxyServerStartup] Failed to generate self signed certificate ("+t+").");
				keystoreConfig.getDefaultKeystoreFile().createNewFile();
			}
		}

		// Three cases: with neither file present the built-in defaults are written; with only the
		// legacy file it is renamed, or copied if renaming fails (leaving it in place); when the
		// new file exists it is used as is and the legacy file is ignored.
		ServerConfig config = new ServerConfig();

		File configLocation = new File(ServerConfig.DEFAULT_FILENAME);
		File legacyLocation = new File(ServerConfig.LEGACY_FILENAME);

		if (!legacyLocation.exists() && !configLocation.exists()) {
			FileOutputStream fout = new FileOutputStream(configLocation);

			fout.write(DefaultConfiguration.DEFAULT_SERVERCONFIG.getBytes("UTF-8"));

			fout.close();
		} else if (legacyLocation.exists() && !configLocation.exists()) {
			if (!legacyLocation.renameTo(configLocation)) {
				System.out.println("[ProxyServerStartup] WARNING: unable to move serverconfig.xml into the configuration folder.");

				FileInputStream legacyIn = new FileInputStream(legacyLocation);
				byte[] legacyData;
				try {
					legacyData = StreamUtils.readAllAvailable(legacyIn);
				} finally {
					legacyIn.close();
				}

				FileOutputStream fout = new FileOutputStream(configLocation);

				fout.write(legacyData);

				fout.close();
			} else {
				System.out.println("[ProxyServerStartup] Migrated serverconfig.xml into the configuration folder.");
			}
		}

		// Must come before everything that calls ServerConfig.get(), since ServerConfig.set
		// publishes this instance as the shared config.
		config.loadConfig(new File(ServerConfig.DEFAULT_FILENAME));

		ServerConfig.set(config);

		//Generate the cipher list from the cipherlist definition file
		try {
			// Existing acceptedciphers and acceptedprotocols files are read. Missing ones are
			// written from the defaults and the default arrays are used. If anything throws,
			// setSSLAcceptedCiphers is never called.
			File sslCipherFolder = new File("configuration/sslconfig");

			if (!sslCipherFolder.exists()) {
				sslCipherFolder.mkdirs();
			}

			File sslCipherList = new File(sslCipherFolder, "acceptedciphers");
			File sslProtocolList = new File(sslCipherFolder, "acceptedprotocols");

			String[] ciphers;

			if (sslCipherList.exists()) {
				ciphers = SSLCipherSuiteHelper.loadCipherListFrom(sslCipherList);
			} else {
				SSLCipherSuiteHelper.saveCipherListTo(sslCipherList, true);
				ciphers = SSLCipherSuiteHelper.DEFAULT_GOOD_CIPHERS;
			}

			String[] protocols;

			if (sslProtocolList.exists()) {
				protocols = SSLCipherSuiteHelper.loadProtocolListFrom(sslProtocolList);
			} else {
				SSLCipherSuiteHelper.saveProtocolListTo(sslProtocolList, true);
				protocols = SSLCipherSuiteHelper.DEFAULT_GOOD_PROTOCOLS;
			}

			SslToTcp.setSSLAcceptedCiphers(ciphers, protocols);
		} catch (Throwable t) {
			System.out.println("[ProxyServerStartup] Unable to process cipher list");
			t.printStackTrace();
		}

		try {
			// Passwords come from the loaded config, so this must follow loadConfig; a failure is
			// logged and startup continues.
			SslToTcp.setKeystorePasswords(config.keystoreStorePassword, config.keystoreKeyPassword);
		} catch (Throwable t) {
			Debugger.error("[Server Config] Unable to set SSL Keystore: "+t.getMessage(), t);
		}

		SslToTcp.setSslEnforcement(false, false);

		doContentMigration();

		try {
			MasterLog.resetMasterLog();
		} catch(Throwable t) {
			Debugger.error("[Server Config] Unable to update Master Log: "+t.getMessage(), t);
		}

		// Autodetection runs only when the config has neither a port list nor IP:port pairs. Each
		// candidate is bound and closed at once just to test that it is free.
		if (ServerConfig.get().portList==null &&
			ServerConfig.get().ipPortPairsList==null) {
			Debugger.info("No ports specified, will try to autodetect appropriate free ports");

			int[] portList = new int[1];

			for (int i=0;i<stdports.length;i++) {
				try {
					Debugger.info("Trying to bind to port "+stdports[i]+"...");
					ServerSocket ssock = new ServerSocket(stdports[i]);
					ssock.close();

					portList[0]=stdports[i];
					break;
				} catch (Exception x) {}

				// Reached only when the last candidate also fails, because success breaks out
				// first. The exception leaves the constructor and main directly, not through
				// serverStartFailure.
				if (i==stdports.length-1) {
					throw new ServerConfig.ServerStartFailureException("Other servers appear to be using TCP port 80, 8008 and others attempted", null);
				}
			}

			Debugger.info("Bound to port "+portList[0]+" successfully (autodetected free port)");

			// Example: if 80 is busy and 443 is free, the loop picks 443, this step is skipped and
			// the list is {443}. If 80 is free, 443 is tested as well, giving {80, 443}.
			if (portList[0]!=443) {
				Debugger.info("Trying to bind to 443 as well...");
				try {
					ServerSocket ssock = new ServerSocket(443);
					ssock.close();
					portList = new int[]{portList[0], 443};
					Debugger.info("Bound to port 443 also (secondary autodetected free port)");
				} catch (Exception x) {}
			}

			// The chosen list is saved to the config file, so the next start uses it and skips
			// autodetection.
			ServerConfig.get().portList=portList;
			ServerConfig.get().saveToConfig(new File(ServerConfig.DEFAULT_FILENAME));
		}

		//Print out a warning if the user isn't listening on ports 80 and 443
		try {
			// Warns unless the list has exactly two entries covering 80 and 443. When only IP:port
			// pairs are configured, portList is null and the resulting exception is swallowed, so
			// no warning appears.
			int[] portList = ServerConfig.get().portList;
			if (portList.length==2) {
				boolean is80=false;
				boolean is443=false;
				for (int i=0;i<2;i++) {
					if (portList[i]==80) is80=true;
					if (portList[i]==443) is443=true;
				}
				if (!(is80 && is443)) {
					Debugger.warning("This server is not accessible on ports 80 and 443, for the fastest possible connections you should run your server on ports 80 and 443");
				}
			} else {
				Debugger.warning("This server is not accessible on ports 80 and 443, for the fastest possible connections you should run your server on ports 80 and 443");
			}
		} catch(Exception x){}

		// Must precede the licence check, which reads newInstall, and the ProxyServer
		// construction, which takes installDate.
		getOrCreateInstallationDate();
		LicenseConfig.readAllLicenses();
		try {
			if (!LicenseConfig.get().isShLicenseValid() && !LicenseConfig.get().isSgLicenseValid()) {
				if (newInstall) {
					isNewTrial = true;
				}
			}
		} catch (Throwable x) {}

		proxy = new ProxyServer(installDate);

		// Explicit IP:port pairs take precedence over portList, and in that case no AddressBuilder
		// is started.
		if (ServerConfig.get().ipPortPairsList!=null) {
			//We are listening on a specified set of ports
			for (int i=0;i<ServerConfig.get().ipPortPairsList.length;i++) {
				String ipport = ServerConfig.get().ipPortPairsList[i];

				String host = ServerConfig.getHostFromIpAndPort(ipport);
				int port = ServerConfig.getPortFromIpAndPort(ipport);

				try {
					proxy.startServer(host, port);
				} catch (Exception x) {
					// serverStartFailure exits the process, so the first port that cannot be bound
					// ends startup.
					serverStartFailure("Another server appears to be listening on IP+Port "+host+":"+port, x);
				}
			}

		} else {
			// Because serverStartFailure never returns, the length check and loop below never see
			// a null list.
			if (ServerConfig.get().portList==null) {
				serverStartFailure("No valid ports defined in serverconfig.xml", null);
			}
			if (ServerConfig.get().portList.length==0) {
				serverStartFailure("No valid ports defined in serverconfig.xml", null);
			}

			for (int i=0;i<ServerConfig.get().portList.length;i++) {
				try {
					proxy.startServer(null, ServerConfig.get().portList[i]);
				} catch (Exception x) {
					serverStartFailure("Another server appears to be listening on port "+ServerConfig.get().portList[i], x);
				}
			}
			// Builds the address text from the first configured port only, on a separate thread so
			// startup does not wait for the external query.
			new AddressBuilder(ServerConfig.get().portList[0]).start();
		}

		linkfactory = new NodeLinkFactoryServer(me, proxy, NodeLink.DEFAULT_RECONNECT_TIMEOUT);

		LocalEndpoint le = new LocalEndpoint("LOCAL-PROXYSERVER");
		localme.acceptIncomingOn(le);
		// Both factories share the same proxy and reconnect timeout, differing only in the node
		// they serve.
		locallinkfactory = new NodeLinkFactoryServer(localme, proxy, NodeLink.DEFAULT_RECONNECT_TIMEOUT);

		// Forwards through both the network node and the local-endpoint node.
		proxy.setForwardingNodes(new Node[]{me, localme});

		//Listen for node transactions
		if (!Switches.SH_1582_useWebTransactorInsteadOfNodeTransactor) {
			proxy.listenForNodeTransactions(me);
			proxy.listenForNodeTransactions(localme);
		}
	}

	/**
	 * We now write all logging output to the file server.log. When restarting
	 * the server we delete any older backups and move the current server.log
	 * to a timestamped filename.
	 */
	private void backupPreviousLog() {
		// Every earlier server-*.log is deleted first, so at most one backup survives: the log of
		// the run just before this one.
		File[] files = new File(".").listFiles();
		for (File f : files) {
			if (f.getName().startsWith("server-") && f.getName().endsWith(".log")) {
				f.delete();
			}
		}

		Date date = new Date(System.currentTimeMillis());
		File backupLog = new File("server-" + SERVER_LOG_FORMAT.format(date) + ".log");

		File serverLog = new File("server.log");
		if (serverLog.exists()) {
			// The return value of renameTo is ignored; if the rename fails, the old content is
			// overwritten when server.log is reopened.
			serverLog.renameTo(backupLog);
		}
	}

	/**
	 * Migrates content locations to the new directory structure. We try to create
	 * a "configuration" folder and move the relevant files into there.
	 */
	private void doContentMigration() {
		File configurationDirectory = new File("configuration");

		if (!configurationDirectory.exists()) {
			configurationDirectory.mkdir();
		}

		File oldTechprefsDirectory = new File("techprefs");
		File newTechprefsDirectory = new File(configurationDirectory, "techprefs");

		// An existing new folder is never touched. When neither folder exists, the rename fails
		// and the message is printed on each such start.
		if (newTechprefsDirectory.exists()) {
			System.out.println("[ProxyServerStartup] New technician preferences folders already exists. Skipping migration...");
		} else {
			if (!oldTechprefsDirectory.renameTo(newTechprefsDirectory)) {
				System.out.println("[ProxyServerStartup] Unable to migrate technician preferences into configuration.");
			}
		}

		File splashFile = new File("lib/applet_splash.png");
		if (splashFile.exists()) {
			// Moves the splash image into configuration/branding only if it still sits in lib; the
			// rename result is not checked.
			splashFile.renameTo(new File("configuration/branding/applet_splash.png"));
		}
	}

	/**
	 * Never returns normally: it waits for the unpacker, logs the cause, waits 5 s and exits with
	 * status 1. Callers rely on this to stop startup.
	 */
	private void serverStartFailure(String msg, Exception e) {
		//Wait for the unpacker thread to finish if necessary
		if (UNPACKER_INSTANCE!=null) {
			UNPACKER_INSTANCE.blockUntilDone();
		}

		if (e!=null) {
			//We want to print the details of the full exception locally - the user
			//is probably not so interested in the details of the exception but
			//we are
			Debugger.error("Full error trace", e);
		}
		Debugger.error(""+
			"\n"+
			"************************************************************\n"+
			"*\n"+
			"*  FATAL ERROR: Failed to start server\n"+
			"*\n"+
			"*  REASON: "+msg+"\n"+
			"*"+"\n"+
			"*  "+ServerManagement.getServerName()+" Server will exit in 5 seconds"+"\n"+
			"*"+"\n"+
			"************************************************************"+
			"");
		try {
			Thread.sleep(5000);
		} catch(Throwable t){}
		System.exit(1);
	}

	/**
	 * Runs after the listeners have started. It finds the WAN IP, sets a default hostname if none
	 * is configured, and writes the internet, LAN and local addresses to ServerWebAddress.txt.
	 */
	class AddressBuilder extends Thread {
		int iport;
		public AddressBuilder(int port) {
			super("AddressBuilder");
			iport=port;
		}
		public void run() {
			try {
				URL url;
				// The query parameter is 2 for a new trial install and 1 otherwise; the rest of
				// the request is the same.
				if (isNewTrial) {
					url = new URL("http://www.vendor-portal.example/whatismyip?t=2");
				} else {
					url = new URL("http://www.vendor-portal.example/whatismyip?t=1");
				}
				Debugger.info("Trying to generate customer and technician web address files (this step is not essential)");
				System.out.println("Querying external site http://www.vendor-portal.example/whatismyip to get WAN IP");

				String s;
				StringBuffer acc = new StringBuffer();
				try {
					URLConnection urlc = url.openConnection();
					urlc.setUseCaches(false);
					InputStream in = urlc.getInputStream();

					s = StreamUtils.readAllAsStringISO88951(in);

					in.close();
					s=s.trim();
					for (int i=0;i<s.length();i++) {
						char c = s.charAt(i);
						if (Character.isDigit(c) || c=='.') {
						} else {
							throw new Exception("invalid IP address returned");
						}
					}

					if (CHECK_PUBLIC_ACCESSIBILITY) {
						try {
							URL acurl = new URL("http://www.vendor-portal.example/amiaccessible?port="+iport);
							URLConnection acurlc = acurl.openConnection();
							acurlc.setUseCaches(false);
							InputStream acin = acurlc.getInputStream();
							String result = StreamUtils.readAllAsStringISO88951(acin).toLowerCase().trim();
							acin.close();

							if (result.indexOf("accessed ok")!=-1) {
								acc.append("(This "+ServerManagement.getServerName()+" server does appear to be publicly accessible)\r\n");
							} else if (result.indexOf("wrong page")!=-1) {
								acc.append("**************************************************************\r\n");
								acc.append("WARNING: This "+ServerManagement.getServerName()+" Server is not publicly accessible\r\n");
								acc.append("         \r\n");
								acc.append("         The network router for external IP "+s+"\r\n");
								acc.append("         appears to be redirecting requests on port "+iport+"\r\n");
								acc.append("         to some other machine or server application\r\n");
								acc.append("**************************************************************\r\n");
							} else if (result.indexOf("not accessible")!=-1) {
								acc.append("**************************************************************\r\n");
								acc.append("WARNING: This "+ServerManagement.getServerName()+" Server is not publicly accessible\r\n");
								acc.append("         \r\n");
								acc.append("         Possibly a network router or firewall for external\r\n");
								acc.append("         IP "+s+" or a firewall on this machine is\r\n");
								acc.append("         blocking incoming TCP requests on port "+iport+"\r\n");
								acc.append("**************************************************************\r\n");
							} else {
								throw new Exception("unable to determine");
							}
						} catch (Exception e) {
							Debugger.warning("Failed to check public accessibility");
							acc.append("(Unable to determine whether this "+ServerManagement.getServerName()+" server is publicly accessible)\r\n");
						}
					}
				} catch (Exception e) {
					Debugger.warning("Failed to get WAN IP from external web page "+url);
					s=null;

					if (CHECK_PUBLIC_ACCESSIBILITY) {
						acc.append("(Unable to determine whether this "+ServerManagement.getServerName()+" server is publicly accessible)\r\n");
					}
				}
				String host=s;
				String port=":"+iport;
				if (iport==80) port="";

				//If we don't have a hostname set then look one up
				if (ServerConfig.get().hostname==null) {
					if (host!=null) {
						ServerConfig.get().hostname=host+port;
						try {
							String dName = InetAddress.getByName(host).getHostName();
							if (dName !=null && dName.length()>0) {
								ServerConfig.get().hostname=dName+port;
							}
						} catch (Throwable t){}
					}
				}

				String welcaddr="http://"+host+port+"/";

				if (host==null) {
					welcaddr="(unknown, failed to get external (WAN) IP from WhatIsMyIp page)";
				}

				InetAddress lan=IpQuery.getOneLanIP();
				// Uses one LAN address from IpQuery; with none found, a placeholder text is shown
				// instead of a URL.
				String wlanaddr=lan==null ? "(unknown, no LAN address found)" : "http://"+lan.getHostAddress()+port+"/";
				String wlocaddr="http://127.0.0.1"+port+"/";

				StringBuffer welc = new StringBuffer();
				welc.append(acc.toString());
				welc.append("\r\n");
				welc.append("Your SimpleHelp Server Web Address:"+"\r\n");
				welc.append(""+"\r\n");
				welc.append("\t(to connect from a machine across the internet)"+"\r\n");
				welc.append("\t"+welcaddr+"\r\n");
				welc.append(""+"\r\n");
				welc.append("\t(to connect from a machine on the same network)"+"\r\n");
				welc.append("\t"+wlanaddr+"\r\n");
				welc.append(""+"\r\n");
				welc.append("\t(to connect from this machine)"+"\r\n");
				welc.append("\t"+wlocaddr+"\r\n");

				System.out.println("");
				System.out.println(welc.toString());

				FileOutputStream fout = new FileOutputStream("ServerWebAddress.txt");
				// Written with the platform default charset, overwriting any file from a previous
				// run.
				fout.write((welc.toString().getBytes()));
				fout.close();

			} catch (Throwable t) {
				Debugger.warning("Failed to get external IP and generate address files: "+t.getMessage());

				//Write an explanation so the administrator can see what went wrong
				String err="Sorry, "+ServerManagement.getServerName()+" Server could not access the external site http://www.vendor-portal.example/whatismyip to get your external IP address and work out the connection address";
				try {
					FileOutputStream fout = new FileOutputStream("ServerWebAddress.txt");
					fout.write(err.getBytes());
					fout.close();
				} catch(Exception x){}
			}
		}
	}

	/**
	 * Keeps two markers holding a long timestamp: one in the working directory, named by the
	 * exclusive product mode, and one in the user's home. Each missing or unreadable marker is
	 * created with the current time, and write errors are ignored.
	 */
	private void getOrCreateInstallationDate() {
		// Sets installDate (read from a file on the disk, or the current time)
		// Creates the file if necessary

		//First deal with the file in the working directory
		File f = new File(".ssuiteinst");
		// The default name is used unless one of the exclusive-mode checks selects a
		// product-specific file.
		if (ServerManagement.isExclusiveSimpleHelp()) f = new File(".shelpinstall");
		else if (ServerManagement.isExclusiveSimpleGateway()) f = new File(".sgateinstall");

		try {
			FileInputStream fin = new FileInputStream(f);
			try {
				installDate = StreamUtils.readLong(fin);
			} finally {
				fin.close();
			}

		} catch (Exception e) {


			installDate = System.currentTimeMillis();
			try {

				FileOutputStream fout = new FileOutputStream(f);
				StreamUtils.writeLong(fout, installDate);
				fout.close();


			} catch (IOException e1) {
				// Ignore the error and keep running
			}
		}

		String home = System.getProperty("user.home");
		String name = System.getProperty("user.name");

		// The home marker is read last and overrides installDate. Example: a new install folder
		// for an existing user writes the current time to the working-directory file, yet
		// installDate ends as the home value and newInstall is false.
		File f1 = new File(home + "/." + name + "_tzu");
		if (ServerManagement.isExclusiveSimpleHelp()) f1 = new File(home + "/." + name + "_tzs");
		else if (ServerManagement.isExclusiveSimpleGateway()) f1 = new File(home + "/." + name + "_tzg");

		try {
			FileInputStream fin = new FileInputStream(f1);
			try {
				installDate = StreamUtils.readLong(fin);
			} finally {
				fin.close();
			}
			newInstall=false;
		} catch (Exception e) {

			newInstall=true;
			installDate = System.currentTimeMillis();
			try {
				FileOutputStream fout = new FileOutputStream(f1);
				StreamUtils.writeLong(fout, installDate);
				fout.close();

			} catch (IOException e1) {
				// Ignore the error and keep running
			}
		}
	}

	public static void main(String[] args) throws Exception {
		// These global settings are made before the constructor, so they already apply to every
		// link and sort created during startup.
		BCUtil.CACHE_ENCODING_BUFFERS=false;

		// Makes Arrays and Collections sorting of objects use the legacy merge sort instead of
		// TimSort for the whole JVM.
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

		TcpTransport.VERBOSE_CLEANUP=true;

		new ProxyServerStartup();
	}

}
