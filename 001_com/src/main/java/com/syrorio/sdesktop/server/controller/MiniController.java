package com.syrorio.sdesktop.server.controller;

import bcutil.BCUtil;

import com.syrorio.BuildDateUtil;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.sdesktop.util.MouseMover;
import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.sgateway.UninstallRemoteAccessService;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.util.BCUtilMessenger;
import com.syrorio.shelp.util.PasswordStorage;
import com.syrorio.shelp.util.SHelpNodelinkConnector;
import com.syrorio.utils.StreamUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;

import jwrapper.jwutils.JWSystem;
import jwrapper.logging.ProcessResult;
import jwrapper.proxy.JWProxyCredentials;
import jwrapper.updater.JWLaunchProperties;

import utils.files.FileUtil;
import utils.message.Message;
import utils.ostools.OS;
import utils.progtools.StackTracer;

/**
 * Mini session controller - connects back to the server and handles login, elevation
 * and SG config / install / uninstall requests.
 */
public class MiniController {

	public static Message toMessage(ProcessResult r)
	{
		Message m = new Message();
		
		// log message
		if(r.logMessages != null)
			m.append(r.logMessages.toString());
		else
			m.append("");
		
		// log error
		if(r.logErrors != null)
			m.append(r.logErrors.toString());
		else
			m.append("");
		
		// stacktrace
		if(r.stacktrace != null)
			m.append(r.stacktrace);
		else
			m.append("");
		
		// source
		if(r.source != null)
			m.append(r.source);
		else
			m.append("");
		
		// code and time
		m.append(r.code);
		m.append(r.time);
	
		return m;
	}
	
	public static ProcessResult fromMessage(Message m) {

		int index = 0;

		ProcessResult r = new ProcessResult();

		// log messages
		r.logMessages.append(m.getAsString(index++));

		// log errors
		r.logErrors.append(m.getAsString(index++));

		// stacktrace
		r.stacktrace = m.getAsString(index++);

		// source
		r.source = m.getAsString(index++);

		// code
		r.code = m.getAsInt(index++);

		// time
		r.time = m.getAsLong(index++);
		return r;
	}

	
	/**
	 * Initialise the mini controller - make communications connection, login etc.
	 */
	public void backwardsConnection(String activity, ConnectionSettings settings, NodeLinkStatusListener status, boolean VERSION_3_INSTALLATION) throws Exception 
	{
		System.out.println("[MiniController] Trying to connect to host "+settings.host+", port "+settings.port+" on mini session "+activity);
		
		// make connection
		NodeLink sock = SHelpNodelinkConnector.getConnection(settings.host, settings.port, status);
		
		if(status != null)
			sock.addLinkStatusListener(status);
		
		System.out.println("[MiniController] Connected OK");
		
		// write version
		OutputStream out = sock.getOutputStream();
		
		StreamUtils.writeLong(out, BuildDateUtil.getServiceMagicBuildDate());

		// read version
		InputStream in = sock.getInputStream();
		
		try {
			if (BuildDateUtil.getServiceMagicBuildDate() != StreamUtils.readLong(in)) 
				throw new Exception();
			
		} catch (Exception e) {
			throw new IOException("Server does not appear to be a SimpleHelp server or is an incompatible version");
		}

		System.out.println("[SDesktopServerController] Setting up encryption (BCU)");

		String pkhash = JWLaunchProperties.getProperty("shpkhash");

		// if no jwrapper properties available, just accept
		if (!JWLaunchProperties.isJWrapperSetup()) {
			System.out.println("[SDesktopServerController] JW not set up, no pkhash available");
			pkhash = null;
		}
		// if no pkhash, leave as null to accept any public key
		if (pkhash != null && pkhash.length() == 0)
			pkhash = null;

		System.out.println("[SDesktopServerController] Expected server pkhash: " + pkhash);
	
		// set up BCU
		BCUtil bcu = new BCUtil();
		bcu.setClientRsaKeyPairHashNoRecovery(pkhash);
		bcu.handshake(sock.getInputStream(), sock.getOutputStream(), true, null);
		
		// write our session
		StreamUtils.writeStringUTF8(out, activity);
		
		// done, we're ready to send/receive encrypted data
		System.out.println("[MiniController] Security set up OK, ready for login and queries");
		
		// get loop running
		try {
			
			// this is the sgateway service dir - we need it for config related
			// stuff
			String sgServiceDir = ".." + File.separator + ".." + File.separator;
			
			// loop sending/receiving etc
			boolean andFinish = false;
			boolean loggedIn = false;
			boolean amElevated = false;
			
			if(OS.isWindows() || OS.isLinux())
				amElevated = true;
			
			// check if we actually need to log in (if no login password set, then no)
			if(!PasswordStorage.REQUIRED)
				loggedIn = true;
			
			System.out.println("[MiniController] Already logged in is "+loggedIn);
			
			String elev_user = null;
			String elev_pass = null;
			
			while(true) {				
				
				Message m = BCUtilMessenger.readMsg(bcu, in);

				Message ret;
				int type = m.getType();

				//
				// check if password needed
				//
				if(type == PC.MINI_SESSION_PASSWORD_REQUIRED)
				{
					ret = new Message(1);
					ret.append(PasswordStorage.REQUIRED);
				} 
				//
				// process login message
				//
				else if(type == PC.MINI_SESSION_LOGIN)
				{
					ret = new Message(1);
					
					String pass = (String) m.get(0);
					
					if(pass.equals(PasswordStorage.PASSWORD))
					{
						System.out.println("[MiniController] Mini session login OK");
						loggedIn = true;
						ret.append(true);
					}
					else
					{
						System.out.println("[MiniController] Mini session login FAILED");
						
						// sleep for a little while to stop brute force
						try {
							Thread.sleep(200);
						} catch (Exception x) {}
						
						ret.append(false);
						System.out.println("[MiniController] Failed login not returning false");

					}
				}
				//
				// check if we're elevated
				//
				else if(type == PC.MINI_SESSION_IS_ELEVATED)
				{
					ret = new Message(1);
					
					ret.append(amElevated);
				}
				//
				// run elevated with the given credentials
				//
				else if(type == PC.MINI_SESSION_DO_ELEVATE && loggedIn)
				{
					elev_user = (String) m.get(0);
					elev_pass = (String) m.get(1);
					
					try {
						
						if(elev_user == null || elev_user.length() == 0)
							throw new Exception("No credentials specified");
						
						// force a new elevated MouseMover instance with these
						// credentials
						MouseMover.forceNewElevatedInstanceWithCredentials(elev_user, elev_pass);
						ret = new Message(1);
						
					} catch (Exception x) {
						x.printStackTrace();
						
						ret = new Message(-1);
						ret.append(""+x);
					}
					
				}
				//
				// if we're running in version 3 installation mode
				//
				else if(type == PC.MINI_SESSION_IS_V3_INSTALLATION)
				{
					ret = new Message(1);
					ret.append(VERSION_3_INSTALLATION);
				}
				//
				// uninstall SG v4 service
				//
				else if(type == PC.MINI_SESSION_UNINSTALL_V4 && loggedIn)
				{
					ret = new Message(1);
					
					System.out.println("[MiniController] Request to uninstall SG V4");
					
					try {
						
						// request the uninstall through an elevated process
						UninstallRemoteAccessService.elevateProcessToRequestUninstall(elev_pass);
						
						System.out.println("[MiniController] Uninstallation will run asynchronously, returning success");
						andFinish = true;
						
					} catch (Exception x) {
						x.printStackTrace(System.out);
						System.out.flush();
						ret = new Message(-1);
						ret.append(StackTracer.getStacktrace(x));
					}
				}
				//
				// session kill
				//
				else if(type == PC.CLOSE_MINI_SESSION)
				{
					ret = new Message(1);
					System.out.println("[MiniController] Mini session complete, close requested");
					System.exit(0);
				}
				//
				// if not logged in, reject
				//
				else if(!loggedIn)
				{
					System.out.println("[MiniController] Unrecognised message: "+m);
					ret = new Message(-2);
				}
				//
				// install SG v4 service from config
				//
				else if(type == PC.MINI_SESSION_INSTALL_V4)
				{
					ret = new Message(1);
					
					System.out.println("[MiniController] Request to install SG V4");
					
					if(VERSION_3_INSTALLATION)
					{
						try {
							
							// where to get service
							String id = settings.host + ":" + settings.port;
							String updateURL = "http://" + id + "/" + "access";
							String language = "en";

							System.out.println("[MiniController] Updating from "+updateURL);
							
							// where to get config from
							File sgmainDir = new File(".").getCanonicalFile().getParentFile().getParentFile();
							File sh3ConfigFile = new File(sgmainDir, "serviceconfig.xml");
							
							System.out.println("[MiniController] Loading V3 config from "+sh3ConfigFile);
							byte[] v4ConfigBytes = FileUtil.readFile(sh3ConfigFile.getAbsolutePath());
							
							// read old name, and write a new one for inclusion in V4
							SimpleGatewayConfig old = new SimpleGatewayConfig(sh3ConfigFile);
							
							String oldname = old.getName();
							System.out.println("[MiniController] Old SG v3 name is "+oldname);
							
							String oldfix = "Old v3 Services/";
							// do we need to trim it?
							if(oldname.startsWith(oldfix))
							{
								System.out.println("[MiniController] Trimming V4 config name");
								System.out.flush();
								
								SimpleGatewayConfig v4config = new SimpleGatewayConfig(v4ConfigBytes);
								v4config.setName(oldname.substring(oldfix.length()));
								
								// now save that config out again
								v4ConfigBytes = v4config.save(true);
							}
							// if not, update the old config
							else
							{
								// update the old guy and save it out again
								String newname = oldfix + oldname;
								old.setName(newname);
								
								System.out.println("[MiniController] Saving renamed V3 config");
								System.out.flush();
								
								old.save(sh3ConfigFile, true);								
							}
							
							// now check MM
							System.out.println("[MiniController] Checking MMove");
							System.out.flush();
							
							MouseMover mmove = MouseMover.getStaticMouseMover();
							
							String proxyHost = null;
							int proxyPort = 0;
							String proxyUser = null;
							String proxyPass = null;
							
							try {
								
								// grab proxy setup and convert into args
								Proxy jWrapperProxy = JWSystem.getJWrapperProxy();
								if (jWrapperProxy != null) {
									InetSocketAddress isa = (InetSocketAddress) jWrapperProxy.address();
									proxyHost = isa.getAddress().getHostAddress();
									proxyPort = isa.getPort();

									// add auth creds if set
									JWProxyCredentials.Credentials creds = JWSystem.getJWrapperProxyCredentials();
									if (creds != null) {
										proxyUser = creds.username;
										proxyPass = creds.password;
									}
								}
							} catch (Throwable t) {
								t.printStackTrace();
							}
							
							ProcessResult res;
							
							if (mmove != null) {
								// we have a MM - so install through it
								// with the config
								System.out.println("[MiniController] Installing via mmove");
								System.out.flush();
								
								res = mmove.installSGService(updateURL, v4ConfigBytes, proxyHost, proxyPort, proxyUser, proxyPass, false);
							}
							// no MM - install without it
							else
							{
								System.out.println("[MiniController] Installing without mmove");
								System.out.flush();
								
								res = MouseMover.installSGServiceWithoutMouseMover(updateURL, v4ConfigBytes, true, proxyHost, proxyPort, proxyUser, proxyPass, false);
							}

							System.out.println("[MiniController] Result is "+res);
							System.out.flush();
							
							// did it work?
							if(res.isError())
							{
								throw new Exception("V4 install failed "+res.getErrors());
							}
							else
								ret = new Message(1);
							
						} catch (Exception x) {
							x.printStackTrace(System.out);
							System.out.flush();
							ret = new Message(-1);
							ret.append(StackTracer.getStacktrace(x));
						}
					}
				}
				//
				// get config file
				//
				else if(type == PC.FETCH_SG_CONFIG)
				{
					System.out.println("[MiniController] Request for SG config");
					
					// send the config
					File configFile = SimpleGatewayConfig.getConfigLocation();
					if (configFile == null || !configFile.exists())
						configFile = new File(sgServiceDir, "serviceconfig.xml");
					
					BufferedInputStream fin = new BufferedInputStream(new FileInputStream(configFile));
					try {
						byte[] dat = StreamUtils.readAll(fin);
						fin.close();
						ret = new Message(1);
						ret.append(dat);
					} catch (Exception x) {
						
						try {
							fin.close();
						} catch (Exception xx) {}
						
						throw x;
					}							
						
				}
				//
				// set config file
				//
				else if(type == PC.STORE_SG_CONFIG)
				{
					System.out.println("[MiniController] Request to store SG config");
					
					// store the config
					File configFile = SimpleGatewayConfig.getConfigLocation();
					if (configFile == null || !configFile.exists())
						configFile = new File(sgServiceDir, "serviceconfig.xml");
					
					FileOutputStream fout = new FileOutputStream(configFile);
					try {
						System.out.println("[MiniController] Writing config...");
						fout.write((byte[]) m.get(0));
						fout.flush();
						fout.close();
						System.out.println("[MiniController] Config written OK");
						
						ret = new Message(1);
						
					} catch (Exception x) {
						
						try {
							fout.close();
						} catch (Exception xx) {}
						
						throw x;
					}
				}
				//
				// unknown
				//
				else {
					System.out.println("[MiniController] Unrecognised message: "+m);
					ret = new Message(-2);
				}
				
				BCUtilMessenger.writeMsg(bcu, out, ret);
				
				// need to hang around?
				if(andFinish)
				{
					System.out.println("[MiniController] Will exit now");
					
					Thread.sleep(2000);
					System.exit(0);
				}
				
			} // end of input loop
			
			
		}
		catch(Exception x)
		{
			x.printStackTrace();
			
			System.out.println("[MiniController] Session complete, exiting");
			System.exit(0);
		}
	}
	
}
