/*
 * Serves the mobile web pages a technician uses to reach customers and machines. handleMobileQuery
 * takes each request: it forces HTTPS, reads the technician's session from the shelp_mobile_access
 * cookie, runs login and any two-tier code step, then passes control to
 * handleMobileQueryAuthenticated. That method builds the home page or routes to a per-target
 * MobileHandler thread. Logged-in technicians live in mobileTechs under mobileTechs_LOCK, and each
 * MobileTech holds its own handlers under sessions_LOCK. Idle technicians are removed both by
 * ClearoutThread and by the request path.
 */
package com.syrorio.sdemo;

import bcutil.BCUtil;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.sdemo.util.MachinesTree;
import com.syrorio.sdesktop.client.controller.Controller;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.ProxyConnectSettings;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.HttpResponse;
import com.syrorio.shelp.proxy.LoginType;
import com.syrorio.shelp.proxy.ProxyServer;
import com.syrorio.shelp.proxy.ServerBranding;
import com.syrorio.shelp.proxy.ServerConfig;
import com.syrorio.shelp.proxy.ServerLanguageCollection;
import com.syrorio.shelp.proxy.SessionLimitExceededException;
import com.syrorio.shelp.proxy.TechGroup;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.TechUser;
import com.syrorio.shelp.proxy.TwoTierAuthentication;
import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClientListener;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.util.security.SecurityUtil;
import com.syrorio.utils.Debugger;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import utils.message.Message;
import utils.xml.XML14Util;

public class MobileQueryHandler {
	
	/**
	 * Idle limit in milliseconds: 1000*60*10 = 600000, ten minutes. It is measured against
	 * MobileTech.lastAccess, which every request with a valid cookie refreshes, including
	 * keep-alive pings.
	 */
	long MOBILE_TIMEOUT = 1000*60*10;
	/**
	 * Monitor guarding mobileTechs. Every get, put and remove on that map in this class happens
	 * inside a synchronized block on this object.
	 */
	Object mobileTechs_LOCK = new Object();
	/**
	 * Keys are the decimal string of a SecurityUtil.nextSecureID value; the same string is sent as
	 * the cookie value.
	 */
	HashMap mobileTechs = new HashMap(); // SID to MobileTech
	/**
	 * Start time for the four-minute gate in doMobileClearout. A sweep runs only once more than
	 * 240000 ms have passed since this value.
	 */
	long LAST_MOBILE_CLEAROUT = System.currentTimeMillis();
	/**
	 * Created with the instance and started by the constructor, so each MobileQueryHandler runs
	 * its own sweeper.
	 */
	ClearoutThread clearout = new ClearoutThread();
	
	/**
	 * Starting the sweeper here means expired technicians are removed even when no requests
	 * arrive.
	 */
	public MobileQueryHandler() {
		clearout.start();
	}
	
	/**
	 * Sweeper thread. The fixed thread name makes it easy to pick out in thread listings.
	 */
	private class ClearoutThread extends Thread {
		public ClearoutThread() {
			super("MobileQueryHandler-ClearoutThread");
		}
		
		/**
		 * Sleeps 60 s, then calls doMobileClearout, and repeats. Any exception, including an
		 * InterruptedException from sleep, leaves the loop after its stack trace is printed, and
		 * no further sweeps run.
		 */
		public void run() {
			try {
				for (;;) {
					Thread.sleep(60*1000);
					doMobileClearout();
				}
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
	}
	
	/**
	 * Per-login state of one technician: the authenticated TechUser and resolved TechGroup, the
	 * login credentials that each MobileHandler reuses to open its own TechClient connection,
	 * two-tier status, and the handlers opened for individual customers or machines.
	 */
	private class MobileTech {
		/**
		 * Set at creation and refreshed by handleMobileQuery; both timeout checks compare it with
		 * MOBILE_TIMEOUT.
		 */
		long lastAccess = System.currentTimeMillis();
		TechUser user;
		TechGroup group;
		
		/**
		 * Values as they stood after handleMobileQuery turned an empty user or group, or the OEM
		 * admin username, into null. MobileHandler.run copies them into ProxyConnectSettings.
		 */
		String sessionLoginUser;
		String sessionLoginGroup;
		String sessionLoginPass;
		
		/**
		 * Guards sessions. terminate, closeAllSessions and handleMobileQueryAuthenticated all lock
		 * it before touching the map.
		 */
		Object sessions_LOCK = new Object();
		/**
		 * Keyed by the request's "name" parameter, such as "<id>_c_0" from createTable or
		 * "<id>__2" from createTreeStructureInTable.
		 */
		HashMap sessions = new HashMap(); // String SID to MobileHandler
		
		/**
		 * Set at login from TechGroup.isTwoTier of the resolved group, and false when no group
		 * resolved.
		 */
		boolean ttRequired; //is two tier authorization required?
		boolean ttAuthenticationDone = false; //true if proper authorization code was entered
		/**
		 * Holds the most recently sent codes, at most five, oldest first; any of them is accepted.
		 */
		ArrayList validCodeList = new ArrayList(); //list of valid authentication codes for this session
		
		/**
		 * Zero until a two-tier code is accepted. It is then registered with ProxyServer, passed
		 * to TechClient through ProxyConnectSettings, and deregistered when the technician is
		 * removed.
		 */
		public long ttSessionID;
		/**
		 * Left null when login resolved no group. The home page treats null as allowing both
		 * sections, and MobileHandler.run treats it as not requiring connection requests.
		 */
		public TechGroupPermissions permissions;

		/**
		 * Linear search with String.equals, so a match must be exact, including case and spaces. A
		 * null code never matches.
		 */
		public boolean isValidTTCode(String code) {
			if(code == null)
				return false;
			
			for(int i=0;i<validCodeList.size();i++) {
				if(code.equals(validCodeList.get(i)))
					return true;
			}
			
			return false;
		}
		
		/**
		 * Asks TwoTierAuthentication to send a fresh code for this user and group, then records
		 * the returned value. If sending throws, nothing is added and the exception reaches
		 * handleMobileQuery's caller. Trimming example: after the sixth code the size is 6 > 5, so
		 * index 0 is dropped and codes 2 to 6 stay valid.
		 */
		public void generateNewTTCode() throws Exception {
			String newCode = TwoTierAuthentication.sendAuthenticationCode(user, group);
			validCodeList.add(newCode);
			if(validCodeList.size() > 5)
				validCodeList.remove(0);
		}
		
		/**
		 * Keys are copied to an array first, because each MobileHandler.terminate removes its own
		 * entry from sessions while the loop runs. That removal locks sessions_LOCK again on the
		 * same thread, which Java monitors allow. A failure on one handler is logged and the loop
		 * moves on to the next.
		 */
		public void closeAllSessions() {
			synchronized(sessions_LOCK) {
				Object[] keys = sessions.keySet().toArray();
				for(int i=0;i<keys.length;i++) {
					if(CentralDebugging.MOBILE_REQUEST_HANDLING) 
						System.out.println("[Mobile] Removing aged mobile session "+keys[i]);
					try {
						MobileHandler oldHandler = (MobileHandler) sessions.get(keys[i]);
						oldHandler.terminate();
					} catch (Exception x) {
						if(CentralDebugging.MOBILE_REQUEST_HANDLING) 
							System.out.println("[Mobile] Unable to remove mobile session "+x);
					}
				}
			}
		}
		
		/**
		 * Used only in debug output. It gives the display name and the milliseconds since the last
		 * access, e.g. "tech1 (125000)". If reading displayName throws, for example when user is
		 * null, it falls back to the user's own string form.
		 */
		public String toString() {
			long msOld = System.currentTimeMillis() - lastAccess;
			try {
				return user.displayName + " (" + msOld + ")";
			} catch (Exception x) {
				return user + " (" + msOld + ")";
			}
		}
	}
	
	/**
	 * Called once a minute by ClearoutThread. It acts only after the four-minute gate on
	 * LAST_MOBILE_CLEAROUT has passed. Under mobileTechs_LOCK, each technician idle longer than
	 * MOBILE_TIMEOUT is removed from the map, has its two-tier session ID deregistered and has all
	 * its handlers terminated. Technicians that are still active are kept and logged.
	 */
	public void doMobileClearout() {
		if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] clearing out expired MobileTechs");
		// Example: with LAST_MOBILE_CLEAROUT set at construction, the calls at 60, 120, 180 and
		// 240 s skip, and the call at 300 s runs because 300000 > 240000.
		if (System.currentTimeMillis() - LAST_MOBILE_CLEAROUT > 1000*60*4) {
			synchronized(mobileTechs_LOCK) {
				// Keys are copied so entries can be removed from the map inside the loop without
				// disturbing iteration.
				Object[] keys = mobileTechs.keySet().toArray();
				
				if(CentralDebugging.MOBILE_REQUEST_HANDLING) System.out.println("[Mobile] "+keys.length+" mobile tech sessions");
				for(int i=0;i<keys.length;i++) {
					MobileTech tech = (MobileTech) mobileTechs.get(keys[i]);
					if(CentralDebugging.MOBILE_REQUEST_HANDLING) System.out.println("[Mobile] Mobile tech session "+i+" = "+tech);
					// Example: last access 11 minutes ago gives 660000 > 600000, so the entry is
					// removed; at 9 minutes, 540000, it is kept.
					if(System.currentTimeMillis()-tech.lastAccess > MOBILE_TIMEOUT) {
						mobileTechs.remove(keys[i]);
						// Deregistration and handler shutdown run while mobileTechs_LOCK is still
						// held, so a request for the same cookie waits here and then finds no
						// entry.
						ProxyServer.INSTANCE.deregisterSessionID(tech.user, tech.group, tech.ttSessionID);
						if (CentralDebugging.MOBILE_REQUEST_HANDLING || CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) System.out.println("[Mobile] Removing aged MobileTech session"+tech);
						try {
							tech.closeAllSessions();
						} catch (Exception x) {
							if (CentralDebugging.MOBILE_REQUEST_HANDLING || CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) System.out.println("[Mobile] Unable to remove MobileTech session "+x);
						}
					} else {
						if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] Keeping MobileTech session "+tech);
					}
				}
			}
		}
	}
	
	/**
	 * Handles one mobile request, with checks that each may return early, in this order:
	 * plain-HTTP redirect page, cookie parsing, logout, session lookup and expiry, ping, login,
	 * login page, two-tier code, and finally authenticated dispatch. sourceIP goes only to
	 * doTechnicianLogin. When a login succeeds on this request, the response's cookie field
	 * carries the new session ID.
	 */
	public HttpResponse handleMobileQuery(String sourceIP, String fullResource, String cookie, HashMap paramsMap, boolean isSsl) throws Exception {
		// No cookie or credential handling happens over plain HTTP; the client gets only a page
		// that moves it to https.
		if(!isSsl) {
			// redirect to https...
			StringBuffer sb = getRedirectToHTTPSResponse(paramsMap);
			if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] non-SSL request, responding with redirect");
			return new HttpResponse(sb.toString(), "text/html", ServerLanguageCollection.isUTF8(paramsMap));
		}
		
		// Holds the technician session ID from the cookie. It is reset to null whenever the cookie
		// is missing, unknown or expired, which sends the request down the login path.
		String SHSESSION = null;
		try {
			if (cookie != null) {
				// The '=' search starts 19 characters after the match, the length of
				// "shelp_mobile_access". Example: "a=1; shelp_mobile_access=987; b=2" gives index1
				// just past '=' and index2 at the next ';', so the value is "987". Without a later
				// ';' the value runs to the end of the header.
				int index1 = cookie.indexOf("shelp_mobile_access");
				if (index1 != -1) {
					index1 = cookie.indexOf('=', index1 + 19) + 1;
					int index2 = cookie.indexOf(';', index1);

					if (index2 == -1) {
						index2 = cookie.length();
					}

					if (index1 != -1) {
						SHSESSION = cookie.substring(index1, index2);
					} 
				}
			}
		} catch (Exception x) {
			// A parsing failure, such as a bad substring range, is only logged. SHSESSION stays
			// null and the request falls through to login.
			if (CentralDebugging.MOBILE_REQUEST_HANDLING || CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
				System.out.println("[Mobile] Problem handling cookies "+cookie);
				x.printStackTrace();
			}
		}
		
		if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] Mobile session "+SHSESSION);
		
		// Logout is detected anywhere in the raw resource, e.g. "/mobile?logout=1". The page is
		// built first; then the technician is removed, deregistered and has its handlers closed
		// under the map lock.
		if (fullResource.indexOf("logout=1") != -1) {
			StringBuffer sb = getLogoutResponse(paramsMap, "/mobile");
			if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] logout requested, responding with logout HTML");
			
			// log them out of this session...
			if (SHSESSION != null) {
				synchronized(mobileTechs_LOCK) {
					MobileTech oldTech = (MobileTech) mobileTechs.remove(SHSESSION);
					if (oldTech != null) {
						ProxyServer.INSTANCE.deregisterSessionID(oldTech.user, oldTech.group, oldTech.ttSessionID);
						oldTech.closeAllSessions();
					}
				}
			}
			
			HttpResponse httpResponse = new HttpResponse(sb.toString(), "text/html", ServerLanguageCollection.isUTF8(paramsMap));
			// Overwrites the browser's session value so the old ID is no longer sent with later
			// requests.
			httpResponse.cookie = "shelp_mobile_access=-1";
			return httpResponse;
		}
		
		MobileTech mtech = null;
		
		// The map read happens under the lock, but the expiry check and the lastAccess refresh
		// below run outside it.
		if (SHSESSION!=null) {
			synchronized(mobileTechs_LOCK) {
				// get the existing MobileTech for this technician...
				mtech = (MobileTech) mobileTechs.get(SHSESSION);
			}
			if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] fetched MobileTech for session "+mtech);
			
			long tnow = System.currentTimeMillis();
			if (mtech == null) {
				if (CentralDebugging.MOBILE_REQUEST_HANDLING || CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) System.out.println("[Mobile] Session "+SHSESSION+" not found, wiping and asking for authorization");
				SHSESSION = null;
			} else {
				// Example: last access 12 minutes ago gives 720000 > 600000, so the session
				// expires. Deregistration and closing run only when this remove returns the entry,
				// so a technician the sweeper already removed is not closed a second time.
				if (tnow-mtech.lastAccess > MOBILE_TIMEOUT) {
					// mtech too old...
					if (CentralDebugging.MOBILE_REQUEST_HANDLING || CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) System.out.println("[Mobile] Session "+SHSESSION+" too old ("+(tnow-mtech.lastAccess)+" / "+new Date(mtech.lastAccess)+", wiping and asking for authorization");
					synchronized(mobileTechs_LOCK) {
						if (mobileTechs.remove(SHSESSION) != null) {
							ProxyServer.INSTANCE.deregisterSessionID(mtech.user, mtech.group, mtech.ttSessionID);
							mtech.closeAllSessions();
						}
					}
					SHSESSION = null;
				} else {
					if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] refreshing mtech timer");
					// This refresh runs before the ping check below, so the home page's
					// once-a-minute ping keeps the technician within MOBILE_TIMEOUT.
					mtech.lastAccess = System.currentTimeMillis();
				}
			}
		}
		
		// Pings are answered with "OK" whether or not the session was valid, and login parameters
		// on a ping are never read.
		if (paramsMap.get("ping") != null) {
			// only a ping from a second-level ajax timeout... ignore
			return new HttpResponse("OK", "text/html");
		}
		
		// badPasswordButUsername is set when a username arrived but the login failed or no
		// password came; it shows the error banner and refills the username field. setCookie is
		// set only on a successful login and is attached to whichever response this request
		// returns.
		String badPasswordButUsername = null;
		String setCookie = null;
		
		if (SHSESSION == null) {
			// not logged in...
			if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] no valid session");
			String password = (String)paramsMap.get("techpass");
			String username = (String)paramsMap.get("techuser");
			String usergroup = (String)paramsMap.get("techgroup");
			
			if (username != null) {
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] login attempt");
				String user = username;
				String userpass = password;
				
				// The OEM admin name is sent to doTechnicianLogin as a null user, and empty user
				// or group strings also become null. The log lines print the admin name back when
				// user is null.
				if (user.equals(OemBranding.OEM_ADMIN_USERNAME)) {
					user = null;
				}
				if ((user != null) && (user.length() == 0)) {
					user = null;
				}
				if ((usergroup != null) && (usergroup.length() == 0)) {
					usergroup = null;
				} 
				
				// A username with no techpass field skips the login call. Example: techuser=bob
				// with no password sets badPasswordButUsername to "bob" and shows the login page
				// with the error banner.
				if (password != null) {
					System.out.println("Mobile login attempt from " + ((user == null) ? OemBranding.OEM_ADMIN_USERNAME : user) + " (" + usergroup + ")");
					TechUser loggedInUser = null;
					LoginType type = new LoginType();
					// Returns the authenticated TechUser, or null on failure; null leads to the
					// bad-password banner.
					loggedInUser = ProxyServer.INSTANCE.doTechnicianLogin(sourceIP, user, userpass, usergroup, type);
					if (loggedInUser != null) {
						// Resolves the chosen group name, which may be null or unknown, to a named
						// group. A null result leaves permissions null and ttRequired false.
						TechGroup loggedInGroup = loggedInUser.resolveChosenGroupToNamedGroup(ServerConfig.get().getGroupByName(usergroup));
	
						boolean ttRequired = false;
						
						if ((loggedInGroup != null) && loggedInGroup.isTwoTier()) {
							ttRequired = true;
						}
	
						System.out.println("Mobile login from " + ((user == null) ? OemBranding.OEM_ADMIN_USERNAME : user) + " / " + usergroup + " accepted");
	
						// One random ID serves as both the map key and the cookie value.
						SHSESSION = Long.toString(SecurityUtil.nextSecureID());
						if (CentralDebugging.MOBILE_REQUEST_HANDLING || CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) System.out.println("[Mobile] Creating new session "+SHSESSION+" for tech "+user);
						mtech = new MobileTech();
						mtech.lastAccess = System.currentTimeMillis();
						mtech.user = loggedInUser;
						mtech.group = loggedInGroup;
						mtech.ttRequired = ttRequired;
						if (loggedInGroup!=null) {
							mtech.permissions = loggedInGroup.getPermissions();
						}
						mtech.sessionLoginUser = user;
						mtech.sessionLoginGroup = usergroup;
						mtech.sessionLoginPass = userpass;
	
						// Stored before the two-tier step, so the follow-up request carrying the
						// code finds this MobileTech.
						synchronized(mobileTechs_LOCK) {
							if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] storing MobileTech "+mtech+" for session "+SHSESSION);
							mobileTechs.put(SHSESSION, mtech);
						}
	
						setCookie = "shelp_mobile_access=" + SHSESSION;
					} else {
						// Failed login...
						SHSESSION = null;
						badPasswordButUsername = username;
						if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] login failed");
					}
				} else {
					SHSESSION = null;
					badPasswordButUsername = username;
				}
			}
		}
		
		// Reached when no credentials were sent, or when login failed or had no password. The form
		// posts techuser, techpass and, where needed, techgroup back to /mobile.
		if (SHSESSION == null) {
			// still not logged in... respond with log in page...
			if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] mobile user is not logged in, will respond with login page");
			StringBuffer sb = new StringBuffer();
			sb.append("<html>");
			sb.append("<head>");
			sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
			sb.append(SDemoHtml.getLanguageEncodingMetaTag(paramsMap));
			sb.append("</head>");
			sb.append("<body>");
			SDemoHtml.addSHTitleBranding(sb, false);
			sb.append("<form id='sh_loginform' method='post' action='/mobile'>\n");
			sb.append("<div align=\"center\">");
			sb.append("<table class='sh_fixedWidthTable'\">");
			sb.append("<tr><td width=\"100%\" class=\"sh_blockBorder sh_presentationlist\" align=\"center\">");
			sb.append("<br>");
			
			if(badPasswordButUsername != null) {
				sb.append("<span class='sh_invalidPassword'>");
				sb.append(ServerLanguageCollection.getString(paramsMap,"MOBILE_TECH_BAD_PASSWORD"));
				sb.append("</span>");
				sb.append("<br>");
				sb.append("<br>");
				sb.append("<br>");
			}
			
			sb.append("<table class='sh_login_table'>");
			sb.append("<tr>");
			sb.append("<td class='sh_labelcell'>");
			sb.append(ServerLanguageCollection.getString(paramsMap, "USERNAME"));
			sb.append("</td>");
			sb.append("<td class='sh_fieldcell'>");
			// A failed username is passed through XML14Util.escape before it goes into the value
			// attribute.
			if(badPasswordButUsername == null)
				sb.append("<input id='sh_loginfield' class='sh_login' type='text' size='20' name='techuser'/>");
			else
				sb.append("<input id='sh_loginfield' class='sh_login' type='text' size='20' name='techuser' value='"+XML14Util.escape(badPasswordButUsername)+"'/>");
			sb.append("</td>");
			sb.append("</tr>");
			sb.append("<tr>");
			sb.append("<td  class='sh_labelcell'>");
			sb.append(ServerLanguageCollection.getString(paramsMap, "PASSWORD"));
			sb.append("</td>");
			sb.append("<td class='sh_fieldcell'>");
			sb.append("<input class='sh_login' type='password' size='20' name='techpass'/>");
			sb.append("</td>");
			sb.append("</tr>");

			// More than one group produces a select list. Exactly one produces a hidden techgroup
			// field. With no list, nothing is added and login runs with usergroup null.
			String groupList = ServerConfig.get().getGroupListAsString();
			if (groupList != null) {
				String[] groupArray = ServerConfig.parseGroupList(groupList);
				if ((groupArray != null) && (groupArray.length > 1)) {
					sb.append("<tr>");
					sb.append("<td class='sh_labelcell'>");
					sb.append(ServerLanguageCollection.getString(paramsMap, "GROUP"));
					sb.append("</td>");
					sb.append("<td class='sh_fieldcell'>");
					sb.append("<select class='sh_login' name=\"techgroup\">\n");
					for (int i = 0; i < groupArray.length; i++) {
						// Null entries in the parsed group list are skipped.
						if (groupArray[i] != null) {
							sb.append("<option value=\"" + groupArray[i] + "\">" + XML14Util.escape(groupArray[i]) + "</option>");
						}
					}
					sb.append("</select>\n");
					sb.append("</td>");
					sb.append("</tr>");
				} else if (groupArray!=null && groupArray.length == 1) {
					sb.append("<input type='hidden' name='techgroup' value='"+XML14Util.escape(groupArray[0])+"'/>");
				}
			}
			sb.append("</table>");
			
			// keep language preferene if provided
			String lang = (String) paramsMap.get("language");
			if (lang != null) {
				sb.append("<input type='hidden' name='language' value='" + XML14Util.escape(lang) + "'/>");
			}
			// The hidden submit input lets the Enter key submit the form; the visible span submits
			// it through script.
			sb.append("<input type=\"submit\" style=\"visibility:hidden;width: 0px;height: 0px;border: none\">");
			sb.append("<br>" );
			sb.append("<br>" );
			sb.append( "<span class=\"sh_up\" onmouseout=\"this.className='sh_up';\" onmouseover=\"this.className='sh_over';\" onclick=\"document.forms['sh_loginform'].submit();\" >\n");
			sb.append( "" + ServerLanguageCollection.getString(paramsMap, "LOG_INTO") + " " + ServerBranding.get().getApplicationName(false));
			sb.append( "</span>" );
			sb.append("<br>" );
			sb.append("<br>" );
			sb.append("</td></tr>");
			sb.append("</table>");
			sb.append("</div>");
			sb.append("<script> document.getElementById('sh_loginfield').focus(); </script>");
			sb.append("</form>");
			sb.append("</body>");
			sb.append("</html>");
			if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] responding with HTML login page");
			HttpResponse resp = new HttpResponse(sb.toString(), "text/html", ServerLanguageCollection.isUTF8(paramsMap));
			resp.cookie = setCookie;
			return resp;
		}
		

		// ensure that two-tier authentication has been completed...
		if(mtech.ttRequired && (!mtech.ttAuthenticationDone)) {
			// check if the two tier authentication was submitted...
			String submittedCode = (String) paramsMap.get("ttcode");
			boolean incorrectCode = false;
			
			// Three cases. A valid code marks two-tier done, creates and registers a new session
			// ID, and falls through to the authenticated page. A wrong code shows the page with an
			// error and sends nothing new. No code, as on the login request itself, sends a fresh
			// one.
			if(submittedCode != null) {
				if(mtech.isValidTTCode(submittedCode)) {
					mtech.ttAuthenticationDone = true;
					// This ID is later copied into ProxyConnectSettings by MobileHandler.run and
					// deregistered when the technician is removed.
					mtech.ttSessionID = SecurityUtil.nextSecureID();
					ProxyServer.INSTANCE.registerSessionID(mtech.user,mtech.group,mtech.ttSessionID);
				} else {
					incorrectCode = true;
				}
			} else {
				mtech.generateNewTTCode();
			}

			// Checked again because the valid-code branch above may just have completed
			// authentication, in which case the code page is skipped.
			if(!mtech.ttAuthenticationDone) {
				StringBuffer sb = new StringBuffer();
				sb.append("<html>");
				sb.append("<head>");
				sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
				sb.append(SDemoHtml.getLanguageEncodingMetaTag(paramsMap));
				sb.append("</head>");
				sb.append("<body>");
				SDemoHtml.addSHTitleBranding(sb, false);
				sb.append("<form id='sh_loginform' method='post' action='/mobile'>\n");
				sb.append("<div align=\"center\">");
				sb.append("<table class='sh_fixedWidthTable'\">");
				sb.append("<tr><td width=\"100%\" class=\"sh_blockBorder sh_presentationlist\" align=\"center\">");
				SDemoHtml.imageHeader(sb, "h3", "/lightweightfiles/padlock.png", ServerLanguageCollection.getString(paramsMap, "TWO_TIER_CODE_TITLE"), true);
				// Puts the technician's emailAddress between two localized messages.
				String message = ServerLanguageCollection.getString(paramsMap, "TWO_TIER_CODE_TITLE_MSG1") + ":    <BR><BR><span class='sh_two_tier_email'>" + mtech.user.emailAddress + "</span> <BR><BR>" + ServerLanguageCollection.getString(paramsMap, "TWO_TIER_CODE_TITLE_MSG2");
				sb.append(message);
				sb.append("<br>");
				sb.append("<br>");

				if(incorrectCode) {
					sb.append("<br>");
					sb.append("<span class='sh_invalidPassword'>");
					sb.append(ServerLanguageCollection.getString(paramsMap,"TWO_TIER_INVALID_CODE"));
					sb.append("</span>");
					sb.append("<br>");
					sb.append("<br>");
					sb.append("<br>");
				}

				sb.append("<table class='sh_login_table'>");
				sb.append("<tr>");
				sb.append("<td  class='sh_labelcell'>");
				sb.append(ServerLanguageCollection.getString(paramsMap, "TWO_TIER_CODE_SHORT")+":");
				sb.append("</td>");
				sb.append("<td class='sh_fieldcell'>");
				sb.append("<input class='sh_login' type='password' size='20' name='ttcode'/>");
				sb.append("</td>");
				sb.append("</tr>");
				sb.append("</table>");
				sb.append("</td></tr></table>");
				sb.append("<input type=\"submit\" style=\"visibility:hidden;width: 0px;height: 0px;border: none\">");
				sb.append("<br>" );
				sb.append("<br>" );
				sb.append( "<span class=\"sh_up\" onmouseout=\"this.className='sh_up';\" onmouseover=\"this.className='sh_over';\" onclick=\"document.forms['sh_loginform'].submit();\" >\n");
				sb.append( "" + ServerLanguageCollection.getString(paramsMap, "LOG_INTO") + " " + ServerBranding.get().getApplicationName(false));
				sb.append( "</span>" );
				sb.append("<br>" );
				sb.append("<br>" );
				sb.append("</td></tr>");
				sb.append("</table>");
				sb.append("</div>");
				sb.append("</form>");
				sb.append("</body>");
				sb.append("</html>");
				
				HttpResponse resp = new HttpResponse(sb.toString(), "text/html", ServerLanguageCollection.isUTF8(paramsMap));
				// On the login request itself, setCookie holds the new session, so the browser
				// receives the cookie together with the first code page.
				resp.cookie = setCookie;
				return resp;
			}
		}
		
		// logged in OK and two-tier OK...
		HttpResponse resp = handleMobileQueryAuthenticated(fullResource, paramsMap, isSsl, mtech);
		// might be logged in from login screen as well, if so need to set the cookie
		if (setCookie != null) {
			// Covers logins without two-tier: the login request goes straight to the authenticated
			// page and still needs the cookie.
			resp.cookie = setCookie;
		}
		return resp;
	}
	
	private StringBuffer getRedirectToHTTPSResponse(HashMap paramsMap) {
		StringBuffer sb = new StringBuffer();
		
		sb.append("<html>");
		sb.append("<head>");
		sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
		sb.append(SDemoHtml.getLanguageEncodingMetaTag(paramsMap));
		SDemoHtml.appendHttpsRedirectJavascript(sb, ServerConfig.get().portList);
		sb.append("</head>");
		sb.append("<body>");
		SDemoHtml.addSHTitleBranding(sb, false);
		sb.append("<div class=\"sh_logout\">\n");
		sb.append("<br>");
		sb.append(ServerLanguageCollection.getString(paramsMap, "MOBILE_NEEDS_SECURE"));
		sb.append("<br>");
		sb.append("<br>");
		sb.append("<br>");
		sb.append("<span class=\"sh_up\" onmouseout=\"this.className='sh_up';\" onmouseover=\"this.className='sh_over';\" onclick=\"document.location='https' + document.location.href.substring(4);\" >\n" );
		sb.append(ServerLanguageCollection.getString(paramsMap, "REDIRECT_NOW") + "...");
		sb.append("</span>\n");
		sb.append("</div>\n");
		sb.append("</body>");
		sb.append("</html>");
		
		return sb;
	}
	
	/**
	 * Shown by a MobileHandler whose connect failed with SessionLimitExceededException.
	 */
	private StringBuffer getNotEnoughSessionsResponse(HashMap paramsMap) {
		return getCouldNotConnectDueToErrorResponse(
			paramsMap,
			ServerLanguageCollection.getString(paramsMap, "SESSION_LIMIT_EXCEEDED")
		);
	}
	
	/**
	 * A null or empty message shows only the failure heading. Otherwise the first character is
	 * uppercased, e.g. "connection refused" becomes "Connection refused". The button returns to
	 * the /mobile home page.
	 */
	private StringBuffer getCouldNotConnectDueToErrorResponse(HashMap paramsMap, String errorMessage) {
		String redirectURL = "/mobile";
		StringBuffer sb = new StringBuffer();
		sb.append("<html>");
		sb.append("<head>");
		sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
		sb.append(SDemoHtml.getLanguageEncodingMetaTag(paramsMap));
		sb.append("</head>");
		sb.append("<body>");
		SDemoHtml.addSHTitleBranding(sb, false);
		sb.append("<div class=\"sh_logout\">\n");
		sb.append("<br>");
		sb.append("<b>");
		sb.append(ServerLanguageCollection.getString(paramsMap, "CONNECTION_FAILED"));
		sb.append("</b>");
		sb.append("<br>");
		if (errorMessage != null && errorMessage.length() > 0) {
			char firstChar = errorMessage.charAt(0);
			sb.append(Character.toUpperCase(firstChar) + errorMessage.substring(1));
		}
		sb.append("<br>");
		sb.append("<br>");
		sb.append("<br>");
		
		sb.append("<span class=\"sh_up\" onmouseout=\"this.className='sh_up';\" onmouseover=\"this.className='sh_over';\" onclick=\"document.location='" + redirectURL + "';\" >\n" );
		sb.append(ServerLanguageCollection.getString(paramsMap, "MOBILE_BACK_TO_MACHINES_LIST"));
		sb.append( "</span>" );
		sb.append("<br>");
		sb.append("<br>");
		sb.append("</div>\n");
		sb.append("</body>");
		sb.append("</html>");
		
		return sb;
	}
	
	/**
	 * loginURL is the target of the log-in button; handleMobileQuery passes "/mobile".
	 */
	private StringBuffer getLogoutResponse(HashMap paramsMap, String loginURL) {
		StringBuffer sb = new StringBuffer();
		sb.append("<html>");
		sb.append("<head>");
		sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
		sb.append(SDemoHtml.getLanguageEncodingMetaTag(paramsMap));
		sb.append("</head>");
		sb.append("<body>");
		SDemoHtml.addSHTitleBranding(sb, false);
		sb.append("<div class=\"sh_logout\">\n");
		sb.append("<br>");
		sb.append(ServerLanguageCollection.getString(paramsMap, "LOGGED_OUT"));
		sb.append("<br>");
		sb.append("<br>");
		sb.append("<br>");
		sb.append("<span class=\"sh_up\" onmouseout=\"this.className='sh_up';\" onmouseover=\"this.className='sh_over';\" onclick=\"document.location='" + loginURL + "';\" >\n" );
		sb.append(ServerLanguageCollection.getString(paramsMap, "LOG_INTO") + " " + ServerBranding.get().getApplicationName(false));
		sb.append( "</span>" );
		sb.append("<br>");
		sb.append("<br>");
		sb.append("</div>\n");
		sb.append("</body>");
		sb.append("</html>");
		return sb;
	}
	
	/**
	 * handleMobileQuery calls this once login and any two-tier step are done. Without a "name"
	 * parameter it either redirects a direct mach request to a freshly named session or builds the
	 * home page. With a name it finds or creates that name's MobileHandler and delegates to it.
	 */
	public HttpResponse handleMobileQueryAuthenticated(String fullResource, HashMap paramsMap, boolean isSsl, MobileTech mtech) throws FileNotFoundException {
		String session = (String) paramsMap.get("name");
		if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] authenticated mobile request, session="+session);
		
		if (session == null) {
			if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] no mobile session specified as parameter, will respond with non-(machine or customer)-specific page");
			
			// mach is given when a specific machine is requested directly, otherwise
			// we respond with the standard Mobile Site home screen...
			String mach = (String) paramsMap.get("mach");
			// Direct machine link without a name: e.g. "/mobile?mach=42" is sent on to
			// "/mobile?mach=42&name=<random>" through both resp.redirect and a meta refresh. The
			// target inside the HTML is escaped.
			if (mach != null) {
				String NEW_SESSION = Long.toString(SecurityUtil.nextSecureID());
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] SG direct connection attempt, assigning new random session "+NEW_SESSION);
				
				StringBuffer sb = new StringBuffer();
				sb.append("<html>");
				sb.append("<head>");
				String redirectTarget = XML14Util.escape(fullResource + "&name=" + NEW_SESSION);
				sb.append("<meta http-equiv='refresh' content='0;url=" + redirectTarget + "'>");
				sb.append(SDemoHtml.getApplicationNameTitleTag(ServerLanguageCollection.getString(paramsMap, "SIMPLEHELP"), false));
				sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
				sb.append(SDemoHtml.getLanguageEncodingMetaTag(paramsMap));
				sb.append("</head>");
				sb.append("<body>");

				SDemoHtml.imageHeader(sb, "h3", "/lightweightfiles/internet.png", ServerLanguageCollection.getString(paramsMap, "MOBILE_CONNECTING"), true);
				sb.append(ServerLanguageCollection.getString(paramsMap, "MOBILE_META_NO_REDIRECT") + " <a href='" + redirectTarget + "'>" +
						ServerLanguageCollection.getString(paramsMap, "MOBILE_META_PLEASE_CLICK") + "</a>");
				sb.append("</body>");
				sb.append("</html>");
				
				HttpResponse resp = new HttpResponse(sb.toString(),"text/html");
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] responding with redirect to set new session");
				resp.redirect = fullResource + "&name="+NEW_SESSION;
				return resp;
			} else {
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] will respond with standard Mobile homepage");
				StringBuffer sb = new StringBuffer();
				sb.append("<html>");
				sb.append("<head>");
				sb.append(SDemoHtml.getLanguageEncodingMetaTag(paramsMap));
				sb.append(SDemoHtml.getApplicationNameTitleTag(ServerLanguageCollection.getString(paramsMap, "SIMPLEHELP"), false));
				sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
				addAjaxPinger(sb);
				sb.append("</head>");
				sb.append("<body>");

				// One random prefix serves every link on the page. Each link appends its list kind
				// and index, so each click opens its own handler.
				String NEW_SESSION = Long.toString(SecurityUtil.nextSecureID());
				
				// Machines are fetched in full and then filtered by MachinesTree for this user and
				// group. Customers are fetched for this user and filtered again per entry in
				// createTable.
				Machine[] machineDetails = ProxyServer.INSTANCE.getMachineDetails();
				Customer[] customerDetails = ProxyServer.INSTANCE.getCustomerDetails(mtech.user);
				
				SDemoHtml.addSHTitleBranding(sb, false);
				sb.append("<div align=\"right\" class=\"help_div\">");
				sb.append("<a href=\"#help\" onclick=\"var divElement = document.getElementById('hiddenhelpdiv'); divElement.style.display='block';\"> <img src=\"lightweightfiles/24/help.png\" class=\"help_logo\" /> </a>");
				sb.append("</div>");
				// Null permissions show this section; otherwise it depends on canRemoteSupport,
				// and the machines section below on canRemoteAccess.
				if (mtech.permissions==null || mtech.permissions.canRemoteSupport()) {
					sb.append("<div class=\"sh_blockBorder\">\n");
					sb.append("<table class=\"sh_filtertable\">\n");
					sb.append("\t<tr class=\"sh_filtertable\">\n");
					sb.append("\t\t<td class=\"sh_filtertable sh_cellleft\">"+"<H3>"+ServerLanguageCollection.getString(paramsMap, "WAITING_CUSTOMERS")+"</H3>"+"</td>");
					sb.append("<td class=\"sh_filtertable sh_cellright\">\n");
					addFilterForm("customers",sb,paramsMap);
					sb.append("</td>\n");
					sb.append("\t</tr>\n");
					sb.append("</table>");
					sb.append("<table class=\"sh_customers\">\n");
					sb.append("<tr class=\"sh_header\">\n");
					sb.append("<th class=\"sh_headerrow\">"+ServerLanguageCollection.getString(paramsMap, "CUSTOMER_QUEUE")+"</th>\n");
					sb.append("</tr>\n");
					createTable(mtech, customerDetails, sb, 0, NEW_SESSION, "c");
					sb.append("</table>\n");
					sb.append("</div>\n");
				} // end waiting customers
				
				sb.append("<BR><BR>");
				
				if (mtech.permissions==null || mtech.permissions.canRemoteAccess()) {
					sb.append("<div class=\"sh_blockBorder\">\n");
					sb.append("<table class=\"sh_filtertable\">\n");

					sb.append("\t<tr class=\"sh_filtertable\">\n");
					sb.append("\t\t<td class=\"sh_filtertable sh_cellleft\">"+"<H3>"+ServerLanguageCollection.getString(paramsMap, "AVAILABLE_MACHINES")+"</H3>"+"</td>");
					sb.append("<td class=\"sh_filtertable sh_cellright\">\n");
					addFilterForm("machines",sb,paramsMap);
					sb.append("</td>\n");
					
					sb.append("\t</tr>\n");
					sb.append("</table>");
					
					// The tree is rebuilt on every request from the current machine list.
					MachinesTree tree = new MachinesTree(machineDetails, mtech.user, mtech.group);
					
					MachinesTree.TreeNode rootNode = tree.getRoot();
					sb.append("<table class=\"sh_availablemachines\">\n");
					sb.append("<tr class=\"sh_header\">\n");
					
					sb.append("<th class=\"sh_headerrow\">"+ServerLanguageCollection.getString(paramsMap, "REMOTE_ACCESS_MACHINES")+"</th>\n");
					sb.append("</tr>\n");
					// postFix starts empty, so machine links are named prefix + "_" + index path,
					// while customer links use "_c_".
					createTreeStructureInTable(rootNode, tree, sb, 0, 0, NEW_SESSION, "");
					sb.append("</table>\n");
					sb.append("</div>\n");
				} // end available machines
				
				sb.append("<br>");
				sb.append("<br>");
				
				// The help block is shown by the help icon and the help button, whose inline
				// scripts set display to block.
				sb.append("<div id=\"hiddenhelpdiv\" class=\"hiddenhelpdiv sh_blockBorder\">\n");
				sb.append("<a name=\"help\"><H3>Mobile Client Help</H3></a>");
				sb.append("<table class=\"sh_helptable\">\n");
				sb.append("<tr class=\"sh_header\">\n");
				sb.append("<th" + " colspan=\"2\"" + " class=\"sh_headerrow\">"+ServerLanguageCollection.getString(paramsMap, "HELP_CONTROL_BUTTON")+"</th>\n");
				sb.append("</tr>\n");
				addHelpRow(sb, true, "lightweightfiles/pullout_larger.png", ServerLanguageCollection.getString(paramsMap, "MOBILE_OPTION_CONTROLS"), ServerLanguageCollection.getString(paramsMap, "MOBILE_DESCRIPTION_CONTROLS"));
				sb.append("</table>\n");
				sb.append("<br>");
				sb.append("<table class=\"sh_helptable\">\n");
				sb.append("<tr class=\"sh_header\">\n");
				sb.append("<th" + " colspan=\"2\"" + " class=\"sh_headerrow\">"+ServerLanguageCollection.getString(paramsMap, "HELP_CONTROL")+"</th>\n");
				sb.append("</tr>\n");
				addHelpRow(sb, true, "lightweightfiles/48/pointer.png", ServerLanguageCollection.getString(paramsMap, "MOBILE_OPTION_PRIMARY_CLICK"), ServerLanguageCollection.getString(paramsMap, "MOBILE_DESCRIPTION_PRIMARY_CLICK"));
				addHelpRow(sb, false, "lightweightfiles/doubleclick.png", ServerLanguageCollection.getString(paramsMap, "MOBILE_OPTION_DOUBLE_CLICK"), ServerLanguageCollection.getString(paramsMap, "MOBILE_DESCRIPTION_DOUBLE_CLICK"));
				addHelpRow(sb, true, "lightweightfiles/rightclick.png", ServerLanguageCollection.getString(paramsMap, "MOBILE_OPTION_RIGHT_CLICK"), ServerLanguageCollection.getString(paramsMap, "MOBILE_DESCRIPTION_RIGHT_CLICK"));
				addHelpRow(sb, false, "lightweightfiles/leftdrag.png", ServerLanguageCollection.getString(paramsMap, "MOBILE_OPTION_DRAGGING"), ServerLanguageCollection.getString(paramsMap, "MOBILE_DESCRIPTION_DRAGGING"));
				sb.append("</table>\n");
				sb.append("<BR>");
				sb.append("<table class=\"sh_helptable\">\n");
				sb.append("<tr class=\"sh_header\">\n");
				sb.append("<th" + " colspan=\"2\"" + " class=\"sh_headerrow\">"+ServerLanguageCollection.getString(paramsMap, "HELP_INPUT")+"</th>\n");
				sb.append("</tr>\n");
				addHelpRow(sb, true, "lightweightfiles/48/typing_large.png", ServerLanguageCollection.getString(paramsMap, "MOBILE_OPTION_TYPING_TEXT"), ServerLanguageCollection.getString(paramsMap, "MOBILE_DESCRIPTION_TYPING_TEXT"));
				addHelpRow(sb, false, "lightweightfiles/keyboard.png", ServerLanguageCollection.getString(paramsMap, "MOBILE_OPTION_SENDING_KEYS"), ServerLanguageCollection.getString(paramsMap, "MOBILE_DESCRIPTION_SENDING_KEYS"));
				sb.append("</table>\n");
				sb.append("<BR>");
				sb.append("<table class=\"sh_helptable\">\n");
				sb.append("<tr class=\"sh_header\">\n");
				sb.append("<th" + " colspan=\"2\"" + " class=\"sh_headerrow\">"+ServerLanguageCollection.getString(paramsMap, "HELP_ADVANCED_CONTROLS")+"</th>\n");
				sb.append("</tr>\n");
				addHelpRow(sb, true, "lightweightfiles/filetransfer.png", ServerLanguageCollection.getString(paramsMap, "MOBILE_OPTION_FILE_TRANSFER"), ServerLanguageCollection.getString(paramsMap, "MOBILE_DESCRIPTION_FILE_TRANSFER"));
				addHelpRow(sb, false, "lightweightfiles/fittoscreen.png", ServerLanguageCollection.getString(paramsMap, "MOBILE_OPTION_SCALE_TO_FIT"), ServerLanguageCollection.getString(paramsMap, "MOBILE_DESCRIPTION_SCALE_TO_FIT"));
				addHelpRow(sb, true, "lightweightfiles/cad.png", ServerLanguageCollection.getString(paramsMap, "MOBILE_OPTION_SEND_CAD"), ServerLanguageCollection.getString(paramsMap, "MOBILE_DESCRIPTION_SEND_CAD"));
				addHelpRow(sb, false, "lightweightfiles/tune.png", ServerLanguageCollection.getString(paramsMap, "MOBILE_OPTION_CONFIGURE_SESSION"), ServerLanguageCollection.getString(paramsMap, "MOBILE_DESCRIPTION_CONFIGURE_SESSION"));
				sb.append("</table>\n");
				sb.append("</div>");
				
				sb.append("<div class=\"sh_logout\">\n");
				sb.append("<br>");
				// This link is caught by the logout=1 check in handleMobileQuery.
				sb.append("<a href=\"/mobile?logout=1\">");
				sb.append("<span class=\"sh_up\" onmouseout=\"this.className='sh_up';\" onmouseover=\"this.className='sh_over';\" >\n" );
				sb.append(ServerLanguageCollection.getString(paramsMap, "LOG_OUT"));
				sb.append("</span>");
				sb.append("</a>");
				sb.append("<span style=\"padding: 0px 20px 0px 20px\">&nbsp;</span>");
				sb.append("<span class=\"sh_up\" onmouseout=\"this.className='sh_up';\" onmouseover=\"this.className='sh_over';\" onclick=\"var divElement = document.getElementById('hiddenhelpdiv'); divElement.style.display='block'; window.scroll(0,findPos(divElement));\" >\n" );
				sb.append(ServerLanguageCollection.getString(paramsMap, "MOBILE_HELP"));
				sb.append("</span>");
				sb.append("</div>\n");
				
				sb.append("<br><br>");
				sb.append("</body>");
				sb.append("</html>");
					
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] responding with standard mobile HTML homepage");
				return new HttpResponse(sb.toString(),"text/html", ServerLanguageCollection.isUTF8(paramsMap));
			}
		}
		
		// The lookup runs under sessions_LOCK; creating a handler below runs outside the lock
		// until it is put into the map.
		MobileHandler handler = null;
		synchronized(mtech.sessions_LOCK) {
			handler = (MobileHandler) mtech.sessions.get(session);
		}
		if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] got mobile handler "+handler+" for session "+session);
		
		// cust wins over mach. Customers get isMachine false and machines true. With neither, a
		// "finished" parameter gives the finished page; otherwise a plain-text reply ending in
		// SDemoHtml.NOT_FOUND_MARKER.
		if (handler == null) {
			
			String cust = (String) paramsMap.get("cust");
			String mach = (String) paramsMap.get("mach");
			String fin = (String) paramsMap.get("finished");
			if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] handler does not exist, must create this session, cust="+cust+", mach="+mach+", finished="+fin);
			
			if (cust != null) {
				handler = new MobileHandler(mtech, session, mtech.user.displayName, cust, false);
			} else if (mach != null) {
				handler = new MobileHandler(mtech, session, mtech.user.displayName, mach, true);
			} else {
				if (fin != null) {
					StringBuffer sb = new StringBuffer();
					sb.append("<html>");
					sb.append("<head>");
					sb.append(SDemoHtml.getApplicationNameTitleTag(ServerLanguageCollection.getString(paramsMap, "SIMPLEHELP"), false));
					sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
					sb.append(SDemoHtml.getLanguageEncodingMetaTag(paramsMap));
					sb.append("</head>");
					sb.append("<body>");
					SDemoHtml.addSHTitleBranding(sb, false);
					sb.append("<div align=\"center\">");
					sb.append("<table class='sh_fixedWidthTable'\">");
					sb.append("<tr><td width=\"100%\" class=\"sh_blockBorder sh_presentationlist\" align=\"center\">");
					sb.append("<br>");
					SDemoHtml.imageHeader(sb, "h3", "/lightweightfiles/finished.png", ServerLanguageCollection.getString(paramsMap, "MOBILE_FINISHED_TITLE"), true);
					sb.append(ServerLanguageCollection.getString(paramsMap, "MOBILE_FINISHED_MESSAGE"));
					sb.append("<br>");
					sb.append("<br>");
					sb.append("<br>");
					sb.append("<br>");
					sb.append("<span class=\"sh_up\" onmouseout=\"this.className='sh_up';\" onmouseover=\"this.className='sh_over';\" onclick=\"document.location='/mobile';\" >\n" );
					sb.append(ServerLanguageCollection.getString(paramsMap, "GO_TO_MOBILE"));
					sb.append("</span>\n");
					sb.append("<br>");
					sb.append("<br>");
					sb.append("</td></tr></table>");
					sb.append("</body>");
					sb.append("</html>");
					return new HttpResponse(sb.toString(), "text/html", ServerLanguageCollection.isUTF8(paramsMap));
				} else {
					if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] mobile session was not found and no target cust or mach specified so responding with session not found HTML page");
					return new HttpResponse("Mobile session" + SDemoHtml.NOT_FOUND_MARKER, "text/plain");
				}
			}
			
			if (CentralDebugging.MOBILE_REQUEST_HANDLING || CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) System.out.println("[Mobile] Starting handler for "+session);
			// The thread is started before it is stored and before the delegate call below. That
			// call reads whatever state run has reached, returning the connecting page until
			// amConnected is set.
			handler.start(); // will change the handler state as it runs
			
			synchronized(mtech.sessions_LOCK) {
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] assigning handler "+handler+" to session "+session);
				mtech.sessions.put(session, handler);
			}
		}
		
		// The handler answers every request for this name, whether it was just created or reused.
		return handler.handleQueryAuthenticated(fullResource, paramsMap, isSsl);
	}
	
	/**
	 * The script pings /mobile?ping=yes once on load, then 60 s after each 200 reply. A non-200
	 * reply ends the chain. Because handleMobileQuery refreshes lastAccess before answering a
	 * ping, an open home page keeps its technician from expiring. ActiveXObject is the fallback
	 * where XMLHttpRequest is missing.
	 */
	private void addAjaxPinger(StringBuffer sb) {
		sb.append("\n<script>");
		
		sb.append("\nvar checkTimeout = 60*1000;"); // 1 minute timeout 
		
		sb.append("\nvar xmlhttp;");
		sb.append("\nif (window.XMLHttpRequest) {");
		sb.append("\n xmlhttp = new XMLHttpRequest();");
		sb.append("\n} else {");
		sb.append("\n if (window.ActiveXObject) {");
		sb.append("\n  xmlhttp = new ActiveXObject('MSXML2.XMLHTTP.3.0');");
		sb.append("\n }");
		sb.append("\n}");
		
		sb.append("\nfunction pingServerToKeepSessionAlive() {");
		sb.append("\nxmlhttp.onreadystatechange = dealWithResponse;");
		sb.append("\nvar url = '/mobile?ping=yes';");
		sb.append("\nxmlhttp.open('GET',url,true);");
		sb.append("\nxmlhttp.send(null);");
		sb.append("\n}");
		
		sb.append("\nfunction dealWithResponse() {");
		sb.append("\nif (xmlhttp.readyState != 4) return;");
		sb.append("\nif (xmlhttp.status == 200) {");
		sb.append("\nsetTimeout('pingServerToKeepSessionAlive();',checkTimeout);");
		sb.append("\n}");
		sb.append("\n}");
		
		sb.append("\npingServerToKeepSessionAlive();");
		
		sb.append("\n</script>");
	}
	
	/**
	 * Builds one two-cell row: the icon on the left, and the bold title with its description as a
	 * single list item on the right. even only picks the stripe class.
	 */
	private void addHelpRow(StringBuffer sb, boolean even, String image, String title, String description) {
		if (even) {
			sb.append("<tr class=\"sh_evenrow\">\n");
		} else {
			sb.append("<tr class=\"sh_oddrow\">\n");
		}
		
		sb.append("<td width=\"1%\">");
		sb.append("<img alt=\"" + title + "\" class=\"help_sub_image\" src=\"" + image + "\">");
		sb.append("</td>");
		
		sb.append("<td style=\"vertical-align:top\">");
		sb.append("<ul style=\"padding-left:15px\">");
		sb.append("<li><b>" + title + "</b> - " + description + "</li>");
		sb.append("</ul>");
		sb.append("</td>");
		
		sb.append("</tr>");
	}
	
	/**
	 * Only customers this user and group can see get rows. rowCount counts shown rows so stripes
	 * alternate, but the link suffix uses the array index i. If entries 0 and 2 are visible, their
	 * names are "X_c_0" and "X_c_2". Each link also carries cust=<customer ID>.
	 */
	private void createTable(MobileTech mtech, Customer[] customerDetails, StringBuffer sb, int rowCount,
			String NEW_SESSION, String postFix) {
		for (int i = 0; i < customerDetails.length; i++) {
			if (mtech.user.canLoggedInTechUserSeeCustomer(customerDetails[i],mtech.group)) {
				if (rowCount %2 == 0) {
					sb.append("<tr class=\"sh_customerrow sh_evenrow\">\n");
				} else {
					sb.append("<tr class=\"sh_customerrow sh_oddrow\">\n");
				}
				sb.append("<td class=\"sh_customercell\">\n");
				String id = customerDetails[i].getCustomerID();
				sb.append("<a href='/mobile?name="+NEW_SESSION+'_'+postFix+"_"+i);
				sb.append("&cust="+id+"'>\n") ;
				sb.append("<img src=\"lightweightfiles/16/user.png\" class=\"sh_customerfolder\"/>\n");
				String visibleName = customerDetails[i].toString(false);
				sb.append("<span name=\"customers\">"+XML14Util.escape(visibleName)+"</span></td>\n");
				sb.append("</a>\n");
				sb.append("</td>\n");
				sb.append("</tr>\n");
				rowCount++;
			}
		}
	}
	
	/**
	 * The form never submits. The placeholder text is cleared on first focus. Each keyup calls the
	 * page's filter function with the typed value and the group name, which matches the name
	 * attribute of the spans written by createTable or createTreeStructureInTable.
	 */
	private void addFilterForm(String filterElementNames,StringBuffer sb,HashMap paramsMap) {
		String filterText = ServerLanguageCollection.getString(paramsMap, "FILTER")+"...";
		
		sb.append("<form  onSubmit=\"return false;\" >\n");
		sb.append("<input class=\"sh_filterField\" type=\"text\" value=\""+filterText+"\" name=\""+filterElementNames+"_filterform\" "+
				"onFocus=\"if (this.value == '"+filterText+"') { this.value = ''; this.style.color='#000000';} \" "+
				"onKeyUp=\"filter(this.value, '"+filterElementNames+"');\"/>\n");
		sb.append("</form>\n");
	}
	
	/**
	 * Depth-first: each child writes one row, then recurses with depth+1 and postFix extended by
	 * its index. The returned rowCount lets stripes continue across levels, and indentation is
	 * 20px per level. Example: top-level child 1, its child 0: padding 20px, link name "X_1_0";
	 * top-level child 2 gives "X__2".
	 */
	private static int createTreeStructureInTable(MachinesTree.TreeNode treeRoot, MachinesTree tree, StringBuffer sb, 
			int depth, int rowCount, String NEW_SESSION, String postFix) {

		for (int i = 0; i < treeRoot.children.size(); i++) {
			MachinesTree.TreeNode child = (MachinesTree.TreeNode) treeRoot.children.get(i);
			if (rowCount %2 == 0) {
				sb.append("<tr class=\"sh_machinerow sh_evenrow\">\n");
			} else {
				sb.append("<tr class=\"sh_machinerow sh_oddrow\">\n");
			}
			sb.append("<td class=\"sh_machinecell\" style=\"padding-left:"+(20*depth)+"px\">\n");
			// Only a leaf whose machine is available gets a link. An unavailable leaf shows the
			// offline icon without a link, and a node with children shows as a folder.
			boolean showLink = child.children.size() == 0 && child.info.isAvailable();
			if (showLink) {
				String machineID = child.info.getMachineID();
				sb.append("<a href='/mobile?name="+NEW_SESSION+'_'+postFix+"_"+i);
				sb.append("&mach="+machineID+"'>\n") ;
			}
			if (child.children.size() == 0 && showLink) {
				sb.append("<img src=\"lightweightfiles/16/screen.png\" class=\"sh_machine\"/>\n");
				sb.append("<span name=\"machines\">"+child.shortName+"</span></td>\n");
			} else if (child.children.size() == 0) {
				sb.append("<img src=\"lightweightfiles/16/screen_offline.png\" class=\"sh_machine\"/>\n");
				sb.append("<span class=\"sh_machine_offline\" name=\"machines\">"+child.shortName+"</span></td>\n");
			} else {
				sb.append("<img src=\"lightweightfiles/16/folder.png\" class=\"sh_machinefolder\"/>\n");
				sb.append("<span name=\"machines\">"+child.shortName+"</span></td>\n");
			}
			if (showLink) {
				sb.append("</a>\n");
			}
			sb.append("</td>\n");
			sb.append("</tr>\n");
			// Counted before recursing, so a folder row takes its own stripe before its children.
			rowCount++;
			rowCount = createTreeStructureInTable(child, tree, sb, depth+1, rowCount, NEW_SESSION, postFix+i);
		}
		return rowCount;
	}
	
	/**
	 * One thread per customer or machine session opened from the mobile page. run connects and
	 * sets the am* flags; request threads read those flags in handleQueryAuthenticated to choose a
	 * page. The thread also serves as listener for its TechClient and, once connected, for its
	 * NodeLink. Flags are plain fields written by this thread and read by request threads.
	 */
	class MobileHandler extends Thread implements TechClientListener, NodeLinkStatusListener {
		MobileTech parent;
		String techName;
		String targetComputer;
		boolean		isMachine;
		String mobileSession;
		NodeLink sock;
		LightweightClientUserInterface sdui;
		Controller con;
		ProxiedClientController pcon;
		boolean amConnected;
		boolean amAccessed;
		boolean amBadPassword;
		boolean amNotEnoughSessions;
		boolean amBrokenWithErrorMsg;
		private String brokenErrorMsg = null;
		
		/**
		 * Only stores its arguments, with every flag false. No connection work starts until
		 * start() runs run.
		 */
		public MobileHandler(MobileTech parent, String mobileSession, String techName, String targetComputer, boolean isMachine) {
			this.parent = parent;
			this.mobileSession = mobileSession;
			this.techName = techName;
			this.targetComputer = targetComputer;
			this.isMachine = isMachine;
			amBadPassword = false;
			amConnected = false;
			amAccessed = false;
			amBrokenWithErrorMsg = false;
			amNotEnoughSessions = false;
		}
		
		/**
		 * Each shutdown step sits in its own try, so a null con or sock, as when run has not got
		 * that far, does not stop the later steps or the removal from the parent's map. It is
		 * called from closeAllSessions, linkDead and the failure and timeout paths in run.
		 */
		public void terminate() {
			try {
				con.closeConnection();
			} catch (Throwable X) {
			}
			
			try {
				con.terminate();
			} catch (Throwable X) {
			}
			
			try {
				sock.stop();
			} catch (Throwable X) {
			}
			
			// remove the handler
			synchronized(parent.sessions_LOCK) {
				parent.sessions.remove(mobileSession);
			}
		}
		
		/**
		 * Checked in order: machine password needed, bad password, connect error, session limit,
		 * still connecting, connected. With the stillconnecting parameter, the reply is
		 * "<connecting>true</connecting>" only while still connecting, and
		 * "<connecting>false</connecting>" in every other state.
		 */
		public HttpResponse handleQueryAuthenticated(String fullResource, HashMap paramsMap, boolean isSsl) {
			boolean connectingCheck = paramsMap.get("stillconnecting") != null;
			if (connectingCheck) if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] request is just to check if still connecting");
			
			if (sdui != null && sdui.machinePasswordRequired()) {
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] SM Lightweight Client UI requires a (SG) password");
				if (connectingCheck) {
					if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] responding with plain text to say finished connecting (must display login page)");
					return new HttpResponse("<connecting>false</connecting>", "text/plain", ServerLanguageCollection.isUTF8(paramsMap));					
				}
				
				String pass = (String) paramsMap.get("pw");
				if (pass != null) {
					if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] password provided, setting in SM Lightweight Client UI");
					sdui.setMachinePassword(pass);
					
					// Example: "/mobile?pw=x&name=abc" becomes "/mobile?name=abc", plus
					// "&language=en" if given. The redirect drops the password from the followed
					// URL and returns the browser to the normal connecting flow.
					String tmp = fullResource.substring(0, fullResource.indexOf('?'));
					tmp += ("?name=" + mobileSession);

					String lang = (String) paramsMap.get("language");
					if (lang != null) {
						tmp += "&language=" + lang;
					}
					if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] Responding with redirect to go back to connecting");
					HttpResponse redirectNoPwd = new HttpResponse("", "text/plain");
					redirectNoPwd.redirect = tmp;
					return redirectNoPwd;
				} else {
					if (pass == null) {
						if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] No password specified, responding");
						StringBuffer sb = getMachinePasswordRequest(paramsMap, false);
						return new HttpResponse(sb.toString(), "text/html", ServerLanguageCollection.isUTF8(paramsMap));
					}
				}
			}

			// Set by run when connectToProxy fails with "Invalid Password"; the page asks for the
			// password again with an error banner.
			if (amBadPassword) {
				if (connectingCheck) {
					if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] Bad password entered, responding with plain text to say finished connecting");
					return new HttpResponse("<connecting>false</connecting>", "text/plain", ServerLanguageCollection.isUTF8(paramsMap));					
				}
				
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] Bad password entered, responding with HTML page to request new password?");
				StringBuffer sb = getMachinePasswordRequest(paramsMap, true);
				return new HttpResponse(sb.toString(), "text/html", ServerLanguageCollection.isUTF8(paramsMap));
			}
			
			// Set by run after a connect failure other than the session limit; brokenErrorMsg
			// holds that exception's message.
			if (amBrokenWithErrorMsg) {
				if (connectingCheck) {
					if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] Error encountered, responding with plain text to say finished connecting");
					return new HttpResponse("<connecting>false</connecting>", "text/plain", ServerLanguageCollection.isUTF8(paramsMap));					
				}
				
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] Could not connect because of error '" + brokenErrorMsg + "'");
				StringBuffer sb = getCouldNotConnectDueToErrorResponse(paramsMap, brokenErrorMsg);
				return new HttpResponse(sb.toString(), "text/html", ServerLanguageCollection.isUTF8(paramsMap));
			}

			// Set by run when TechClient.connect throws SessionLimitExceededException.
			if (amNotEnoughSessions) {
				if (connectingCheck) {
					if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] Not enough sessions available, responding with plain text to say finished connecting");
					return new HttpResponse("<connecting>false</connecting>", "text/plain", ServerLanguageCollection.isUTF8(paramsMap));					
				}
				
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] Not enough sessions available, respond with HTML page to notify end user.");
				StringBuffer sb = getNotEnoughSessionsResponse(paramsMap);
				return new HttpResponse(sb.toString(), "text/html", ServerLanguageCollection.isUTF8(paramsMap));
			}

			// The connecting page polls every 2000 ms and reloads when the reply contains "false".
			// The poll repeats whatever the reply status is.
			if (!amConnected) {
				// still connecting, return a HTML page saying so...
				if (connectingCheck) {
					if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] not connected yet, responding with plain text to say keep checking");
					return new HttpResponse("<connecting>true</connecting>", "text/plain", ServerLanguageCollection.isUTF8(paramsMap));
				}
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] Not connected yet, will respond with standard 'connecting' page");
				StringBuffer sb = new StringBuffer();
				sb.append("<html>");
				sb.append("<head>");
				sb.append(SDemoHtml.getApplicationNameTitleTag(ServerLanguageCollection.getString(paramsMap, "SIMPLEHELP"), false));
				sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
				sb.append(SDemoHtml.getLanguageEncodingMetaTag(paramsMap));
				sb.append("</head>");
				sb.append("<body>");
				SDemoHtml.addSHTitleBranding(sb, false);
				sb.append("<div align=\"center\">");
				sb.append("<table class='sh_fixedWidthTable'\">");
				sb.append("<tr><td width=\"100%\" class=\"sh_blockBorder sh_presentationlist\" align=\"center\">");
				sb.append("<br>");
				SDemoHtml.imageHeader(sb, "h3", "/lightweightfiles/internet.png", ServerLanguageCollection.getString(paramsMap, "MOBILE_CONNECTING"), true);
				sb.append(ServerLanguageCollection.getString(paramsMap, "MOBILE_CONNECTING_WAIT"));
				sb.append("<br>");
				sb.append("<br>");
				sb.append("<br>");
				sb.append("</td></tr></table>");
				
				sb.append("\n<script>");
				sb.append("\nvar xmlhttp;");
				sb.append("\nif (window.XMLHttpRequest) {");
				sb.append("\n xmlhttp = new XMLHttpRequest();");
				sb.append("\n} else {");
				sb.append("\n if (window.ActiveXObject) {");
				sb.append("\n  xmlhttp = new ActiveXObject('MSXML2.XMLHTTP.3.0');");
				sb.append("\n }");
				sb.append("\n}");
				sb.append("\nfunction checkForUpdates() {");
				sb.append("\n xmlhttp.onreadystatechange = checkRefresh;");
				sb.append("\n var url = '/mobile?name="+URLEncoder.encode(mobileSession, StandardCharsets.UTF_8)+"&stillConnecting=q&random='+(new Date()).getTime();");// send a random to defeat caching
				sb.append("\n xmlhttp.open('GET',url,true);");
				sb.append("\n xmlhttp.send(null);");
				sb.append("\n}");
				sb.append("\nfunction checkRefresh() {");
				sb.append("\n if (xmlhttp.readyState != 4) return;");
				sb.append("\n if (xmlhttp.status == 200) {");
				sb.append("\n   if (xmlhttp.responseText.search('false') != -1) window.location.reload();");
				sb.append("\n }");
				sb.append("\n setTimeout('checkForUpdates();',2000);");
				sb.append("\n}");
				sb.append("\n setTimeout('checkForUpdates();',2000);");
				sb.append("\n</script>");
				
				sb.append("</body>");
				sb.append("</html>");
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] Responding with standard HTML 'connecting' page");
				return new HttpResponse(sb.toString(), "text/html", ServerLanguageCollection.isUTF8(paramsMap));
			}
			
			// From here on, run has set amConnected, so sdui is already assigned.
			if (connectingCheck) {
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] Connected (amConnected="+amConnected+"), responding with plain text to say finished connecting");
				return new HttpResponse("<connecting>false</connecting>", "text/plain", ServerLanguageCollection.isUTF8(paramsMap));
			}
						
			// Setting this ends run's wait loop early; a handler never marked within its wait is
			// terminated.
			if (!amAccessed) {
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] Marking session as having been accessed");
				amAccessed = true;
			}

			// sdui is assigned in run before amConnected is set, so it is non-null whenever this
			// line is reached.
			return sdui.handleQuery(paramsMap);
		}

		/**
		 * The form posts pw and a hidden name field to /mobile, so the next request reaches this
		 * handler's setMachinePassword branch. An incorrect-password call shows the error banner
		 * in place of the prompt.
		 */
		private StringBuffer getMachinePasswordRequest(HashMap paramsMap, boolean isIncorrectPassword) {
			StringBuffer sb = new StringBuffer();
			sb.append("<html>");
			sb.append("<head>");
			sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
			sb.append(SDemoHtml.getLanguageEncodingMetaTag(paramsMap));
			sb.append("</head>");
			sb.append("<body>");
			SDemoHtml.addSHTitleBranding(sb, false);
			sb.append("<div align=\"center\">");
			sb.append("<table class='sh_fixedWidthTable'\">");
			sb.append("<tr><td width=\"100%\" class=\"sh_blockBorder sh_presentationlist\" align=\"center\">");
			sb.append("<br>");
			if(isIncorrectPassword) {
				sb.append("<span class='sh_invalidPassword'>");
				sb.append(ServerLanguageCollection.getString(paramsMap,"MOBILE_BAD_PASSWORD"));
				sb.append("</span>");
				sb.append("<br>");
				sb.append("<br>");
				sb.append("<br>");
			} else {
				sb.append(ServerLanguageCollection.getString(paramsMap, "MOBILE_MACHINE_PASS_REQUIRED"));
				sb.append("<BR><BR>");
			}
			sb.append("<form id ='sh_mobilePasswordForm' method=\"post\" action=\"/mobile\">");
			sb.append("<table border='0' cellspacing='5' cellpadding='0'>");
			sb.append("<tr>");
			sb.append("<td class='sh_fieldcell'>");
			sb.append("<input size='20' id='sh_passwordfield' class='sh_login' type='password' name='pw'/>");
			sb.append("</td>");
			sb.append("</tr>");
			sb.append("</table>");
			// keep language preferene if provided
			String lang = (String) paramsMap.get("language");
			if (lang != null) {
				sb.append("<input type='hidden' name='language' value='" + XML14Util.escape(lang) + "'/>");
			}
			sb.append("<input type='hidden' name='name' value='" + XML14Util.escape(mobileSession) + "'/>");
			sb.append("<input type=\"submit\" style=\"visibility:hidden;width: 0px;height: 0px;border: none\">");
			sb.append("<br>" );
			sb.append("<br>" );
			sb.append( "<span class=\"sh_up\" onmouseout=\"this.className='sh_up';\" onmouseover=\"this.className='sh_over';\" onclick=\"document.forms['sh_mobilePasswordForm'].submit();\" >\n");
			sb.append(ServerLanguageCollection.getString(paramsMap, "CONTINUE"));
			sb.append("</span>");
			sb.append("<br>" );
			sb.append("<br>" );
			sb.append("<script> document.getElementById('sh_passwordfield').focus(); </script>");
			sb.append("</form>");
			sb.append("</td>");
			sb.append("</tr>");
			sb.append("</table>");
			sb.append("</div>");
			sb.append("</body>");
			sb.append("</html>");
			return sb;
		}

		/**
		 * pcon is created in run, so this works only after run has reached that point.
		 */
		public Message handleProxiedControllerMessage(Message m) {
			return pcon.handleProxiedControllerMessage(m);
		}
		
		/**
		 * Builds a Controller and ProxiedClientController, fills ProxyConnectSettings from the
		 * parent's login, connects a TechClient, then hands its streams to
		 * Controller.connectToProxy with a LightweightClientUserInterface. Each failure path sets
		 * a flag and waits 20 s or 60 s so polling requests can show the result, then calls
		 * terminate.
		 */
		public void run() {
			long initTime = System.currentTimeMillis();
			try {
				Debugger.info("[Mobile] Initing handler for mobile ("+targetComputer+")");
				con = new Controller(true);
				pcon = new ProxiedClientController(con);
				
				ProxyConnectSettings settings = new ProxyConnectSettings();
				settings.retry = false;
				settings.group = "";
				settings.isMachine = isMachine;
				
				// Uses the first ipPortPairsList entry if one exists; otherwise connects to
				// localhost on the first configured port.
				String[] ips = ServerConfig.get().ipPortPairsList;
				if (ips!=null && ips.length > 0) {
					settings.host = ServerConfig.getHostFromIpAndPort(ips[0]);
					settings.port = ServerConfig.getPortFromIpAndPort(ips[0]);
				} else {
					settings.host = "localhost";
					int[] ports = ServerConfig.get().portList;
					settings.port = ports[0];
				}
				settings.username = parent.sessionLoginUser;
				settings.group = parent.sessionLoginGroup;
				settings.password = parent.sessionLoginPass;
				settings.twoTierSessionID = parent.ttSessionID;
				// Access must be requested only when permissions exist and mustRequestConnection
				// says so.
				settings.requestAccess = (parent.permissions != null) && parent.permissions.mustRequestConnection();
				settings.customerOrMachineID = targetComputer;
				settings.techname = techName;
				settings.isMobile = true;
				
				Debugger.info("[Mobile] Creating TechClient");
				TechClient tc = new TechClient("NO LANGFILE NEEDED", Language.DEFLANG, settings.username, settings.password, settings.group, settings.twoTierSessionID,true, this, this);
				
				// The two-tier ID is replaced by the TechClient's own session ID before connect
				// reads settings.
				settings.twoTierSessionID = tc.getSessionID();
				
				Debugger.info("[Mobile] Connecting TechClient");
				BCUtil sessionBCU = null;
				try {
					sessionBCU = tc.connect(initTime, settings);
				} catch (Exception ex) {
					if (settings.isMachine) {
						askServerToFetchLogs(tc,initTime,settings);
					}
					
					ex.printStackTrace();
					// The session limit sets amNotEnoughSessions; any other exception sets the
					// generic error, whose message getCouldNotConnectDueToErrorResponse shows.
					if (ex instanceof SessionLimitExceededException) {
						amNotEnoughSessions = true;
					} else {
						amBrokenWithErrorMsg = true;
						brokenErrorMsg = ex.getMessage();
					}
					// Keeps the handler in the parent's map for 20 s so requests can see the error
					// page; terminate then removes it.
					Thread.sleep(20000);
					terminate();
					return;
				}
				
				Debugger.info("[Mobile] Getting session streams");
				// The connected socket and streams from the TechClient are what
				// Controller.connectToProxy uses below.
				sock = tc.getConnectedSocketAndInvalidateTC();
				OutputStream out = tc.getConnectedOutputStream();
				InputStream in = tc.getConnectedInputStream();
				
				sdui = new LightweightClientUserInterface(con, mobileSession, false);
				sdui.setTechPermissions(tc.getTechUser().getPermissions());
				sdui.setTechUser(tc.getTechUser());
				con.setGUI(sdui);
				
				Debugger.info("[Mobile] Launching session controller");
				try {
					con.connectToProxy(null, null, "localhost", -1, sock, in, out, settings.techname, null, null, sessionBCU, 0,tc.getTechUser());
				} catch (Exception x) {
					x.printStackTrace();
					// A bad password is recognised only by the text "Invalid Password" in the
					// exception's string form; any other message goes to the error page.
					if (x.toString().indexOf("Invalid Password") != -1) {
						amBadPassword = true;
					} else {
						amBrokenWithErrorMsg = true;
						brokenErrorMsg = x.getMessage();
					}
					Thread.sleep(60000); // wait a minute
					terminate();
					return; // go back to being unconnected.
				}
				// Registered only after a successful connect, so linkDead can end this handler
				// when the link closes.
				sock.addLinkStatusListener(this);
				// Set last so that handleQueryAuthenticated cannot see a connected state before
				// sdui and the controller are ready.
				amConnected = true;

				// wait to be accessed by user; if after 5 minutes not accessed, kill and die...
				int counts = 30; //10 seconds timing
				// 30 checks, 10 s apart, make 300 s. The loop ends early at the first check after
				// a non-poll request sets amAccessed.
				for (int i=0;i<counts;i++) {
					Thread.sleep(10000); // ten second sleep
					if (amAccessed) {
						break;
					}
				}
				if (!amAccessed) {
					terminate();
				}
			} catch (Throwable t) {
				// Any other throwable is only logged; no flag is set on this path.
				Debugger.info("[Mobile] Failed to handle session ("+targetComputer+"):");
				t.printStackTrace();
			}
		}

		private void askServerToFetchLogs(TechClient tc, long initTime, ProxyConnectSettings settings) {
		}

		/**
		 * Listener callbacks this handler does not need are left empty.
		 */
		public void customerListChanged() {}

		public void setWarningMessage(String text) {
		}
		
		/**
		 * terminate removes this handler from the parent's map, so a later request with the same
		 * name gets the finished or not-found page, or a new handler if cust or mach is given.
		 */
		public void linkDead(NodeLink link,String reason) {
			Debugger.info("[Mobile] Mobile session ended ("+targetComputer+") - "+link);
			try { 
				terminate();
			} catch (Throwable X) {
				// ignore
			}
		}
		/**
		 * A link going down or recovering is only logged; the handler is kept until linkDead.
		 */
		public void linkDown(NodeLink link,Throwable reason) {
			Debugger.info("[Mobile] Link broken for mobile session ("+targetComputer+") - "+link);
		}
		public void linkOK(NodeLink link) {
			Debugger.info("[Mobile] Link ok for mobile session ("+targetComputer+") - "+link);
		}

		public void demoListChanged() { }
		
		public void updateSessionCounts(boolean isJoinedSessionCounts, boolean isEvaluation, int totalSessions, int maxSHSessions, int maxSGSessions,int alertedMachines,int alertLimit) { }

		/**
		 * Returns a default TwoTierResponse without prompting anyone. This session's two-tier
		 * identity comes from twoTierSessionID in ProxyConnectSettings instead.
		 */
		public TwoTierResponse requestTwoTierCode(boolean showIncorrectWarning, String emailAddress, boolean allowRemember) {
			return new TwoTierResponse();
		}

		public void searchResults(ArrayList results, boolean isFinished) { }

		public void machineAdded(Machine machine) { }

		public void machineRemoved(Machine machine) { }

		public void machineOnline(Machine machine) { }

		public void machineOffline(Machine machine) { }

		public void machineDataChanged(Machine machine) { }
		public void machineFilterableInfoChanged(Machine machine) { }

		public void sessionAdded(AccessSession session) { }

		public void sessionRemoved(AccessSession session) { }

		public void customerLiveListChanged() { }

		public void licenseChanged() {}

		public void alertAdded(ResourceContainer alert) { }

		public void alertRemoved(ResourceContainer alert) { }

		public void alertChanged(ResourceContainer alert) { }

		public void newNotificationReceived(Notification newNotification) { }

		public void sgUpdatingDuringConnect() { }
	}
}
