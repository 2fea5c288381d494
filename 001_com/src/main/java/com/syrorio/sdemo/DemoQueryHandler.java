/*
 * Serves the web pages and small script responses for live presentations, and keeps the registry
 * of them. A map from presentation name to SDemoHandler, guarded by demos_LOCK, holds one handler
 * per presentation. A handler enters it as a placeholder through addDummyDemoHandler or when a
 * customer connection arrives. It leaves when deleted, when its link dies, or when
 * getPresentationList finds its socket no longer alive. handleSDemoQuery either lists public
 * presentations or routes a named request to its handler. That handler gates on passcode or
 * details, registers the attendee by cookie, keeps session claims in step with the attendee count,
 * and passes the request to the lightweight UI once run() has connected. Where attendee state and
 * the proxy's concurrency lock are both needed, the concurrency lock is taken first, then the
 * handler's own lock.
 */
package com.syrorio.sdemo;

import bcutil.BCUtil;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.sdesktop.client.controller.Controller;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.ProxyConnectSettings;
import com.syrorio.shelp.proxy.DemoInfo;
import com.syrorio.shelp.proxy.HttpResponse;
import com.syrorio.shelp.proxy.ProxyServer;
import com.syrorio.shelp.proxy.ServerConfig;
import com.syrorio.shelp.proxy.ServerLanguageCollection;
import com.syrorio.shelp.proxy.TechUser;
import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.logging.presentation.AttendeeJoined;
import com.syrorio.shelp.proxy.logging.presentation.PresentationEnd;
import com.syrorio.shelp.proxy.logging.presentation.PresentationRegistered;
import com.syrorio.shelp.proxy.logging.presentation.PresentationStart;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClientListener;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.DemoSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.PresentationMachine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.util.security.SecurityUtil;
import com.syrorio.utils.Debugger;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import utils.loggingframework.LoggingFramework;
import utils.message.Message;
import utils.site.StringEscaper;

public class DemoQueryHandler {

	/**
	 * Form field names for the attendee's name and email: used to render the detail inputs and
	 * read back in registerAttendee when the form is posted.
	 */
	private static final String DETAIL_NAME = "detail_name";
	private static final String DETAIL_EMAIL = "detail_email";
	
	
	
	
	/**
	 * Cookie name holding an attendee ID, keyed by a handler's demoUID rather than its name; for
	 * example "4711" gives "4711_aid". The Customer constructor copies demoUID from a placeholder
	 * so cookies issued before the presenter connected stay valid.
	 */
	public static String getDemoAttendeeCookieName(String demoID) {
		return demoID + "_aid";
	}
	
	// escapes request-supplied text so it can be placed inside HTML content or attributes
	private static String escapeHtml(Object value) {
		// String.valueOf turns null into the text "null" instead of throwing, so a missing map
		// value still renders.
		String s = String.valueOf(value);
		StringBuilder out = new StringBuilder(s.length());
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			// Only these five characters are replaced and everything else passes through
			// unchanged; for example a<b"c becomes a&lt;b&quot;c.
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	
	/**
	 * Dispatches on the "name" parameter. Without it, the request gets either the public list as a
	 * script array ("getlist" present) or an HTML picker page that polls for that list. With it,
	 * the named handler takes over, or a finished or not-found response is sent when no handler
	 * exists.
	 */
	public HttpResponse handleSDemoQuery(String fullResource, String cookie, HashMap paramsMap, boolean isSsl) throws FileNotFoundException
	{
		String demo = (String)paramsMap.get("name");
		if (demo == null) {
			if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[DemoQueryHandler] incoming request, no demo specified");
			// Only the presence of getlist matters; the picker page sends a timestamp as its value
			// so each poll has a distinct URL.
			String getlist = (String)paramsMap.get("getlist");
			if (getlist != null) {
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[DemoQueryHandler] (ajax) request for list contents, building");
				StringBuffer sb = new StringBuffer();
				sb.append("([");
				
				ArrayList list = new ArrayList();
				// Private handlers are filtered out here, and the public ones are copied under the
				// lock so the response text is built after releasing it.
				synchronized (demos_LOCK) {
					Collection col = demos.values();
					Object[] objs = new Object[col.size()];
					col.toArray(objs);
					for (int k=0; k<objs.length; k++) {
						SDemoHandler handler = (SDemoHandler)objs[k];
						if (!handler.isPrivate())
							list.add(handler);
					}
				}
				
				// Produces ([...]); wrapped in parentheses so the page's eval returns an array;
				// for example handlers "Intro" and "Q&A" give (["Intro","Q&A"]); and no public
				// handlers give ([]);.
				for (int i=0; i<list.size(); i++) {
					SDemoHandler handler = (SDemoHandler)list.get(i);
					sb.append('"');
					sb.append(StringEscaper.escapeToJavascriptString(handler.presentationName));
					sb.append('"');
					if (i < list.size()-1)
						sb.append(',');
				}
				
				sb.append("]);");
				
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[DemoQueryHandler] responding with list "+sb.toString());
				return new HttpResponse(sb.toString(), "text/plain");
			} else {
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[DemoQueryHandler] no demo and no getlist params, defaulting to HTML presentation page");
				// A missing size makes trim() throw on null and a non-numeric one makes parseInt
				// throw; both are swallowed and leave the default of 10 list rows.
				int size = 10;
				// Width comes straight from the request, so it is escaped at each place it is
				// written into an attribute below.
				String width = (String)paramsMap.get("width");
				if (width == null)
					width = "300px";
				try {
					size = Integer.parseInt(((String)paramsMap.get("size")).trim());
				} catch (Exception e) {
				}
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[DemoQueryHandler] width="+width+", size="+size);
				StringBuffer sb = new StringBuffer();
				sb.append("<html>");
				sb.append("<head>");
				sb.append(SDemoHtml.getApplicationNameTitleTag(ServerLanguageCollection.getString(paramsMap,"SIMPLEHELP"),true));
				sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
				sb.append(SDemoHtml.getLanguageEncodingMetaTag(paramsMap));
				
				sb.append("\n<script>");
				// The page polls every 15000 ms, but populateSDemoList only schedules the next
				// poll after a 200 response, so a failed poll ends polling for that page.
				sb.append("\nvar checkTimeout = 15000;");
				sb.append("\nvar xmlhttp;");
				sb.append("\nif (window.XMLHttpRequest) {");
				sb.append("\n xmlhttp = new XMLHttpRequest();");
				sb.append("\n} else {");
				sb.append("\n if (window.ActiveXObject) {");
				sb.append("\n  xmlhttp = new ActiveXObject('MSXML2.XMLHTTP.3.0');");
				sb.append("\n }");
				sb.append("\n}");
				sb.append("\nfunction checkForUpdates() {");
				sb.append("\nxmlhttp.onreadystatechange = populateSDemoList;");
				sb.append("\nvar url = '/demo?getlist='+(new Date()).getTime();");
				sb.append("\nxmlhttp.open('GET',url,true);");
				sb.append("\nxmlhttp.send(null);");
				sb.append("\n}");
				sb.append("\nfunction populateSDemoList() {");
				sb.append("\nif (xmlhttp.readyState != 4) return;");
				sb.append("\nif (xmlhttp.status == 200) {");
				sb.append("\ndocument.getElementById('sdemoList').options.length = 0;");
				sb.append("\nvar allPublicDemos = eval(xmlhttp.responseText);");
				sb.append("\nfor (var curDemo=0; curDemo < allPublicDemos.length; curDemo++) {");
				sb.append("\ndocument.getElementById('sdemoList').options[curDemo] = new Option(allPublicDemos[curDemo],allPublicDemos[curDemo],false,false);");
				sb.append("\n");
				sb.append("\n}");
				sb.append("\nsetTimeout('checkForUpdates();',checkTimeout);");
				sb.append("\n}");
				sb.append("\n}");
				// Reopens the current page with ?name= or &name= depending on whether a query
				// string exists. The window name keeps only letters and digits, so choosing the
				// same presentation again reuses its window.
				sb.append("\nfunction joinSelectedDemo() {");
				sb.append("\n var demoName = document.getElementById('sdemoList').options[document.getElementById('sdemoList').selectedIndex].value;");
				sb.append("\n var noSpaceName = demoName.replace(/[^a-zA-Z0-9]+/g, '');");
				sb.append("\n if (document.location.href.indexOf('?') == -1) {");
				sb.append("\n  window.open(encodeURI(document.location.href)+'?name='+encodeURIComponent(demoName),noSpaceName,'');");
				sb.append("\n } else {");
				sb.append("\n  window.open(encodeURI(document.location.href)+'&name='+encodeURIComponent(demoName),noSpaceName,'');");
				sb.append("\n }");
				sb.append("\n}");
				sb.append("\ncheckForUpdates();");
				sb.append("\n</script>");
				
				sb.append("</head>");
				sb.append("<body>");
				SDemoHtml.addSHTitleBranding(sb,true);
				sb.append("<div align=\"center\">");
				sb.append("<table width=\""+escapeHtml(width)+"\" border=\"0px\">");
				sb.append("<tr><td width=\"100%\" class=\"sh_blockBorder sh_presentationlist\" align=\"center\">");
				sb.append("<H3>"+ServerLanguageCollection.getString(paramsMap,"OPEN_PRESENTATIONS")+"</H3>");
				sb.append(ServerLanguageCollection.getString(paramsMap,"SELECT_PRESENTATION"));
				sb.append("<br>");
				// The list starts empty and is filled by the polling script; onChange enables the
				// connect button only while something is selected. size is an int, so it needs no
				// escaping.
				sb.append("\n<select onChange=\"if (this.selectedIndex == -1) document.getElementById('connectButton').className = 'sh_disabled'; else document.getElementById('connectButton').className = 'sh_up';\" id='sdemoList' style='width:"+escapeHtml(width)+"' size='"+size+"' multiple>");
				sb.append("\n</select><br>");
				sb.append("<br>");
				sb.append("<br>");
				// Hover and click handlers do nothing while the class is sh_disabled, so joining
				// requires a selection first.
				sb.append("<span id=\"connectButton\" class=\"sh_disabled\" onmouseout=\"if (this.className=='sh_disabled') return; this.className='sh_up';\" onmouseover=\"if (this.className=='sh_disabled') return; this.className='sh_over';\" onclick=\"if (this.className=='sh_disabled') return false; joinSelectedDemo();\" >\n");
				sb.append(ServerLanguageCollection.getString(paramsMap,"CONNECT_PRESENTATION"));
				sb.append("</span>\n");
				sb.append("<br>");
				sb.append("<br>");
				sb.append("</td></tr>");
	        	sb.append("</table>");
		        sb.append("</div>");
				sb.append("\n</body>");
				sb.append("\n</html>");
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[DemoQueryHandler] returning HTML presentation page");
				return new HttpResponse(sb.toString(), "text/html");
			}
		} else {
			if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[DemoQueryHandler] demo specified '"+demo+"'");
			SDemoHandler handler;
			synchronized (demos_LOCK) {
				// Only the lookup is done under the lock; the handler's own query handling runs
				// after the lock is released.
				handler = (SDemoHandler)demos.get(demo);
			}
			
			if (handler == null) {
				// Only the presence of "finished" separates the friendly end page from the plain
				// not-found text.
				String fin = (String)paramsMap.get("finished");
				if (fin != null) {
					if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[DemoQueryHandler] no handler found for '"+demo+"' but finished param present, showing presentation finished page");
					StringBuffer sb = new StringBuffer();
					sb.append("<html>");
					sb.append("<head>");
					sb.append(SDemoHtml.getApplicationNameTitleTag(ServerLanguageCollection.getString(paramsMap,"SIMPLEHELP"),true));
					sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
					sb.append(SDemoHtml.getLanguageEncodingMetaTag(paramsMap));
					sb.append("</head>");
					sb.append("<body>");
		        	SDemoHtml.addSHTitleBranding(sb,true);
					sb.append("<br>");
					sb.append("<br>");
					sb.append("<div class=\"sh_logout\">\n");
					sb.append("<br>");
					sb.append("<H3>"+ServerLanguageCollection.getString(paramsMap,"PRESENTATION_FINISHED_TITLE")+"</H3>");
					sb.append(ServerLanguageCollection.getString(paramsMap,"PRESENTATION_FINISHED_MESSAGE"));
					sb.append("<br>");
					sb.append("<br>");
					sb.append("<br>");
					sb.append("<a href='demo'>");
					sb.append("<span id=\"connectButton\" class=\"sh_up\" onmouseout=\"this.className='sh_up';\" onmouseover=\"this.className='sh_over';\" >\n");
					sb.append(ServerLanguageCollection.getString(paramsMap,"GO_TO_DEMOS"));
					sb.append("</a>");
					sb.append("</span>\n");
					sb.append("<br>");
					sb.append("<br>");
		        	sb.append("</div>\n");
					sb.append("</body>");
					sb.append("</html>");
					
					if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[DemoQueryHandler] responding with 'presentation finished' HTML page");
					return new HttpResponse(sb.toString(), "text/html",ServerLanguageCollection.isUTF8(paramsMap));
				} else {
					if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[DemoQueryHandler] no handler found for '"+demo+"' and client not asking for end page, returning 'Presentation Not Found' plain text");
					// Plain text that carries SDemoHtml.NOT_FOUND_MARKER, followed by the
					// requested name.
					return new HttpResponse("Presentation"+SDemoHtml.NOT_FOUND_MARKER+" ("+demo+")", "text/plain");
				}
			} else {
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[DemoQueryHandler] handler found for '"+demo+"'");
				return handler.handleQuery(fullResource,cookie,paramsMap,isSsl);
			}
		}
	}
	
	
	
	/**
	 * The constructor registers the handler in the map; an empty presentation name makes it throw
	 * before registration, and then nothing is started. start() runs run() on the handler's own
	 * thread, which connects it to the proxy.
	 */
	public void incomingSDemoConnection(Customer customer)
	{
		Debugger.info("[SDemo] New presentation session started");
		SDemoHandler handler;
		try {
			handler = new SDemoHandler(customer);
		} catch (IllegalArgumentException x) {
			return;
		}
		handler.start();
	}
	
	/**
	 * Returns true if the specified server handler has started, or false if it is still waiting for connection
	 */
	public boolean presentationHasStarted(String name)
	{
		// A handler counts as started only once run() has created its UI; a placeholder or a
		// still-connecting handler returns false, as does an unknown name.
		synchronized (demos_LOCK) {
			SDemoHandler info = (SDemoHandler)demos.get(name);
			if (info != null && info.hasStarted())
				return true;
			else
				return false;
		}
	}
	
	/**
	 * The entry is removed whether or not it started; terminate is called only for started
	 * handlers, because con and sock are assigned inside run().
	 */
	public void deletePresentation(String name) {
		System.out.println("[SDemo] Deleting demo "+name);
		synchronized (demos_LOCK) {
			SDemoHandler demo = (SDemoHandler)demos.remove(name);
			if (demo != null && demo.hasStarted()) {
				demo.terminate();
			}
		}
	}
	
	
	
	/**
	 * Returns false only when a started handler already holds the name. An unstarted one under the
	 * same name is left untouched, keeping its original settings, and true is returned. Otherwise
	 * a new placeholder is created and the registration event logged; a logging failure is printed
	 * and ignored.
	 */
	public boolean addDummyDemoHandler(String name, String desc, String pass, boolean isSecure, boolean acceptDetails, boolean isPrivate, TechUser techUser)
	{
		synchronized (demos_LOCK) {
			SDemoHandler info = (SDemoHandler)demos.get(name);
			if (info != null) {
				if (info.hasStarted())
					return false;
				else
					return true;
			}
			
			// The constructor puts itself into demos; its own synchronized block on demos_LOCK
			// re-enters the monitor already held here.
			new SDemoHandler(name,desc,pass,isSecure,acceptDetails,isPrivate,techUser);
			try {
				PresentationRegistered event = PresentationRegistered.createEvent(techUser, name);
				LoggingFramework.INSTANCE.logEvent(event);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			return true;
		}
	}
	
	/**
	 * Appends one DemoInfo message per public, live handler. Handlers with a socket that is no
	 * longer alive are pruned from the map on the way. A handler whose sock is still null, such as
	 * a placeholder or one still connecting, is kept and listed.
	 */
	public void getPresentationList(Message ret) {
		synchronized (demos_LOCK) {
			// Iterating over an array copy lets the loop remove entries from the map without
			// disturbing the iteration.
			Object[] dems = demos.values().toArray();
			for (int i = 0; i<dems.length; i++) {
				SDemoHandler handler = (SDemoHandler)dems[i];
				boolean add = true;
				if (handler.sock != null && !handler.sock.isAlive()) {
					demos.remove(handler.presentationName);
					add = false;
				}
				if (add && !handler.isPrivate()) {
					DemoInfo info = new DemoInfo();
					info.name = handler.presentationName;
					info.desc = handler.presentationDesc;
					info.pass = handler.presentationPassword;
					info.secure = handler.isSecure;
					info.started = handler.hasStarted();
					info.details = handler.acceptDetails;
					// Lock order here is demos_LOCK, then the handler's own lock, matching
					// getTotalAttendeeCount.
					synchronized (handler.ids_LOCK_DO_NOT_EXIT_THIS_CLASS) {
						info.attendeeCount = handler.allDetails.size();
					}
					ret.append(info.toMessage());
				}
			}
		}
	}
	
	/**
	 * Returns a copy of the roster taken under the handler's lock; an unknown name gives an empty
	 * array, not null.
	 */
	public AttendeeInfo[] getAttendeeList(String demoName)
	{
		SDemoHandler demoHandler = getDemoHandler(demoName);
		if (demoHandler == null)
			return new AttendeeInfo[0];
		AttendeeInfo[] info;
		synchronized (demoHandler.ids_LOCK_DO_NOT_EXIT_THIS_CLASS) {
			info = new AttendeeInfo[demoHandler.allDetails.size()];
			demoHandler.allDetails.toArray(info);
		}
		return info;
	}

	/**
	 * The handler must exist and its run() must already have created pcon; the reply comes from
	 * that controller wrapper.
	 */
	public Message handleProxiedControllerMessage(String demoName, Message m) {
		return getDemoHandler(demoName).handleProxiedControllerMessage(m);
	}

	/**
	 * Returns null when no presentation has this name.
	 */
	public SDemoHandler getDemoHandler(String name) {
		SDemoHandler handler;
		synchronized (demos_LOCK) {
			handler = (SDemoHandler)demos.get(name);
		}
		return handler;
	}
	
	
	
	/**
	 * Map from presentation name to SDemoHandler; every read or write shown here goes through
	 * demos_LOCK.
	 */
	Object demos_LOCK = new Object();
	HashMap demos = new HashMap();
	
	/**
	 * The first UID is a clock-seeded value in 0..99999, so the starting point of the counter
	 * varies from one run to the next.
	 */
	static int demoUIDs = Math.abs(new Random(System.currentTimeMillis()).nextInt(100000));
	static Object demoUIDs_LOCK = new Object();
	/**
	 * The counter is static and shared by every instance, so each UID handed out is distinct while
	 * the counter does not wrap.
	 */
	int nextDemoUID() {
		int uid;
		synchronized (demoUIDs_LOCK) {
			uid = demoUIDs++;
		}
		return uid;
	}
	
	
	
	
	
	
	/**
	 * One presentation. It holds the settings and the attendee roster, answers attendees' web
	 * requests, and as a thread connects to the proxy as a tech client to drive the presentation.
	 * Of the listener callbacks, linkDead does the teardown and linkDown and linkOK only log; the
	 * others do nothing.
	 */
	class SDemoHandler extends Thread implements TechClientListener, NodeLinkStatusListener
	{
		Customer customer;
		/**
		 * Assigned in run() after the tech client connects; null for placeholders and before
		 * connection.
		 */
		NodeLink      sock;
		/**
		 * Non-null marks the presentation as started (see hasStarted); set near the end of run().
		 */
		LightweightClientUserInterface sdui;
		Controller con;
		/**
		 * String form of nextDemoUID(); names the attendee cookie and identifies the history
		 * session record.
		 */
		String        demoUID;

		String presentationName;
		String presentationPassword;
		String presentationDesc;
		
		/**
		 * Null when there is no password; otherwise a random secure ID that is issued as a cookie
		 * value once the password is accepted.
		 */
		String        accessCode;
		boolean       isPrivate = false;
		boolean       isSecure = false;
		boolean       acceptDetails = true;
		/**
		 * Guards allDetails, allIds, nextID and lastConcCheck; the outer class and attendee code
		 * also lock it to read the roster.
		 */
		Object        ids_LOCK_DO_NOT_EXIT_THIS_CLASS = new Object();
		/**
		 * Ordered roster of AttendeeInfo. allIds maps each ID to its entry, and registerAttendee
		 * and kickAttendee keep the two in step.
		 */
		ArrayList     allDetails = new ArrayList();
		HashMap       allIds = new HashMap();
		/**
		 * Counter for default attendee names when none was given.
		 */
		int           nextID = 1;
		/**
		 * Roster size at the last session-count recheck; -1 makes the first check always run.
		 */
		int           lastConcCheck = -1;
		ProxiedClientController pcon;
		/**
		 * Set in run() to the customer ID; while null, attendees are admitted without claiming any
		 * sessions.
		 */
		String connectedSessionId = null;
		private TechUser techUser;
		private PresentationMachine machine;
		private DemoSession session;

		
		/**
		 * Placeholder constructor. It registers itself under the name and replaces any existing
		 * entry, so callers check the map first. A null password becomes "" and then means no
		 * access code.
		 */
		public SDemoHandler(String demoName, String demoDesc, String pass, boolean isSecure, boolean acceptDetails, boolean isPrivate, TechUser techUser)
		{
			demoUID = ""+nextDemoUID();
			presentationName = demoName;
			presentationDesc = demoDesc;
			presentationPassword = pass;
			this.isSecure = isSecure;
			this.acceptDetails = acceptDetails;
			this.techUser = techUser;
			this.isPrivate = isPrivate;

			
			if (presentationPassword == null)
				presentationPassword = "";
			if (presentationPassword.length() == 0)
				accessCode = null;
			else
				accessCode = Long.toString(SecurityUtil.nextSecureID());
			synchronized (demos_LOCK) {
				demos.put(presentationName, this);
			}
		}
		
		/**
		 * Constructor for an incoming presenter connection. It reads settings from the customer's
		 * values and throws IllegalArgumentException for an empty name. When a placeholder with
		 * the same name exists, it takes over that placeholder's attendees, technician, access
		 * code and demoUID, so cookies already issued still match, and then it replaces the
		 * placeholder in the map.
		 */
		public SDemoHandler(Customer customer)
		{
			demoUID = ""+nextDemoUID();
			this.customer = customer;
			
			presentationName = customer.getValue("SDemoName",true);
			presentationPassword = customer.getValue("SDemoPass", true);
			presentationDesc = customer.getValue("SDemoDesc", true);
			// Each flag is true only for the text "true" in any letter case.
			isPrivate = customer.getValue("SDemoPrivate", true).equalsIgnoreCase("true");
			isSecure = customer.getValue("SDemoSecure", true).equalsIgnoreCase("true");
			acceptDetails = customer.getValue("SDemoDetails", true).equalsIgnoreCase("true");
			
			if (presentationPassword == null)
				presentationPassword = "";
			if (presentationName == null)
				presentationName = "";
			
			// The throw happens before anything is put into the map, so a rejected connection
			// leaves the registry unchanged.
			if (presentationName.length() == 0) {
				Debugger.info("[SDemo] Invalid presentation name ("+presentationName+")");
				if (sock != null)
					sock.stop();
				throw new IllegalArgumentException("Invalid presentation name");
			}
			
			// A fresh access code is made here but is overwritten below when a placeholder exists.
			if (presentationPassword.length() == 0)
				accessCode = null;
			else
				accessCode = Long.toString(SecurityUtil.nextSecureID());
			
			synchronized (demos_LOCK) {
				SDemoHandler oldHandler = (SDemoHandler)demos.get(presentationName);
				if (oldHandler != null) {
					// transmit old ids/details
					allIds.putAll(oldHandler.allIds);
					allDetails.addAll(oldHandler.allDetails);
					
					// keep the technician, access code and id of the registered presentation
					this.techUser = oldHandler.techUser;
					this.accessCode = oldHandler.accessCode;
					this.demoUID = oldHandler.demoUID;
				}
				
				// Registration happens in the same locked block as the copy, so no request can see
				// both handlers at once.
				demos.put(presentationName, this);
			}
			
			// Builds the history record saved by createEventInHistory; its start time is set again
			// in run() once the presentation actually starts.
			PresentationMachine machine = PresentationMachine.createFrom(customer);
			session = new DemoSession(machine, demoUID);
			session.setTechnicianDisplayName(techUser.displayName);
			session.setTechnicianUsername(techUser.login);
			session.setDesc(presentationDesc);
			session.setName(presentationName);
			session.setStartTime(System.currentTimeMillis());
			
		}
		
		/**
		 * pcon is created in run(), so this needs run() to have reached that point.
		 */
		public Message handleProxiedControllerMessage(Message m) {
			return pcon.handleProxiedControllerMessage(m);
		}
		
		public boolean isPrivate() { return isPrivate; }
		
		/**
		 * Returns true if the handler has started, false if it is still waiting for a connection
		 */
		public boolean hasStarted()
		{
			// True exactly when sdui has been assigned by run().
			if (sdui != null)
				return true;
			else
				return false;
		}
		
		/**
		 * Each step has its own try so that a failure, including a null con or sock when run()
		 * never got that far, does not skip the later steps.
		 */
		public void terminate()
		{
			System.out.println("[SDemo] Demo "+presentationName+" terminating");
			try {
				con.closeConnection();
			} catch (Throwable t) {
				
			}
			try {
				con.terminate();
			} catch (Throwable t) {
				
			}
			try {
				sock.stop();
			} catch (Throwable t) {
				
			}
		}
		
		
		/**
		 * Joins Set-Cookie entries with ", "; for example null plus "a=1" gives "a=1", then adding
		 * "b=2" gives "a=1, b=2".
		 */
		private String appendToCookie(String existingCookie, String newContent) {
			if (existingCookie == null || existingCookie.length() == 0) {
				existingCookie = newContent;
			} else {
				existingCookie += ", "+newContent;
			}
			return existingCookie;
		}
		
		/**
		 * Removes the ID from allIds and the first matching roster entry, then returns at once.
		 */
		private void kickAttendee(String attendeeID) {
			synchronized (ids_LOCK_DO_NOT_EXIT_THIS_CLASS) {
				allIds.remove(attendeeID);
				for (int i=0; i<allDetails.size(); i++) {
					AttendeeInfo info = (AttendeeInfo)allDetails.get(i);
					if (info.id.equals(attendeeID)) {
						allDetails.remove(i);
						i--;
						return;
					}
				}
			}
		}
		
		/**
		 * Order of steps: merge cookies into the parameters, find the attendee's ID, apply the
		 * passcode or details gate, recheck session claims, then register a new attendee or turn
		 * away an unknown one. Only then is handleQueryAuthenticated called, with any new cookies
		 * attached to its response.
		 */
		public HttpResponse handleQuery(String fullResource, String cookie, HashMap paramsMap, boolean isSsl)
		{
			String setCookie = null;
			
			// Cookie entries are put after query parameters, so a cookie replaces a parameter of
			// the same name.
			parseCookieIntoParamsMap(cookie, paramsMap);

			// Null when there is no cookie for this demoUID or its ID is not in allIds.
			String attendeeID = getAttendeeID(demoUID,paramsMap);
			if (acceptDetails || accessCode != null) {
				boolean skip = false;
				// The access code is matched as a substring anywhere in the raw cookie header.
				if (accessCode != null && cookie != null && cookie.indexOf(accessCode) != -1) {
					if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[DemoQueryHandler] passcode required, but cookie OK");
					skip = true;
				}
				// This only applies without a password; with a password, even a registered
				// attendee needs the access cookie to pass.
				if (accessCode == null && attendeeID != null) {
					if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[DemoQueryHandler] details (not passcode) required, but already a registered attendee");
					skip = true;
				}
				if (!skip) {
					if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[DemoQueryHandler] passcode or details required, needDetails="+acceptDetails+", needPass="+(accessCode != null));
					boolean invalidPassword = false;
					boolean reprintDetails = false;
					String attname = (String)paramsMap.get(DETAIL_NAME);
					String attpass = (String)paramsMap.get("pw");
					// Posting either field counts as a submission. When only details are required,
					// any submission passes, even blank fields.
					if (attname != null || attpass != null) {
						if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[DemoQueryHandler] details being posted in this request");
						skip = true;
						if (accessCode != null) {
							// A missing pw is null and never equals the password, so it is treated
							// as a bad password.
							if (presentationPassword.equals(attpass)) {
								if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[DemoQueryHandler] demo password accepted, setting access code cookie");
								setCookie = appendToCookie(setCookie,"shelp_demo_access="+accessCode);
							} else {
								if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[DemoQueryHandler] bad password, will re-request");
								invalidPassword = true;
								reprintDetails = true;
								skip = false;
							}
						}
					}
					
					// Reached when nothing let the request through: a first visit, or a wrong
					// password that sets invalidPassword.
					if (!skip) {
						if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[DemoQueryHandler] prompting for details and/or password");
						StringBuffer sb = new StringBuffer();
						sb.append("<html>");
						sb.append("<head>");
						sb.append(SDemoHtml.getApplicationNameTitleTag(ServerLanguageCollection.getString(paramsMap,"SIMPLEHELP"),true));
						sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
						sb.append(SDemoHtml.getLanguageEncodingMetaTag(paramsMap));
						sb.append("</head>");
						sb.append("<body>");
			        	SDemoHtml.addSHTitleBranding(sb,true);
		        	sb.append("<div align=\"center\">");
			        	sb.append("<table class=\"sh_passwordTable\" border=\"0px\">");
				        	sb.append("<tr><td width=\"100%\" class=\"sh_blockBorder\" align=\"center\">");
				        	sb.append("<h3>"+escapeHtml(presentationName)+"</h3>");
	
							if (invalidPassword) {
								if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[DemoQueryHandler] password was bad last time");
								sb.append("<div class=\"sh_invalidPassword\">");
								sb.append(ServerLanguageCollection.getString(paramsMap,"PRESENTATION_INVALID_PASSWORD"));
								sb.append("</div>");
								sb.append("<br>");
							}
				
							if (acceptDetails) {
								if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[DemoQueryHandler] requesting details");
								sb.append(ServerLanguageCollection.getString(paramsMap,"PRESENTATION_DETAILS")+":");
								sb.append("<br>");
								sb.append("<br>");
							}
				
							// Posts back to the same resource; the hidden "name" field added below
							// makes the post reach this same handler.
							sb.append("<form name=\"detailsForm\" method=\"post\" action=\""+escapeHtml(fullResource)+"\">");
								sb.append("<table border='0' cellspacing='5' cellpadding='0'>");
								if (acceptDetails) {
									FormInputLine[] lines = new FormInputLine[] {
										new FormInputLine(ServerLanguageCollection.getString(paramsMap,"PRESENTATION_INPUT_NAME"),DemoQueryHandler.DETAIL_NAME),
										new FormInputLine(ServerLanguageCollection.getString(paramsMap,"PRESENTATION_INPUT_EMAIL"), DemoQueryHandler.DETAIL_EMAIL)
									};
									for (int i=0; i<lines.length; i++) {
										sb.append("<tr>");
										sb.append("<td class=\"sh_labelcell\">");
										sb.append(lines[i].label+":");
									sb.append("</td>");
									sb.append("<td class=\"sh_fieldcell\">");
									// Refills name and email only after a bad password, so the
									// attendee does not have to retype them.
									if (reprintDetails)
										sb.append("<input class='sh_details' size='30' type='text' name='"+lines[i].variableName+"' value='"+escapeHtml(paramsMap.get(lines[i].variableName))+"'/>");
									else
										sb.append("<input class='sh_details' size='30' type='text' name='"+lines[i].variableName+"'/>");
									sb.append("</td>");
									sb.append("</tr>");
								}
								}
								if (accessCode != null) {
									if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[DemoQueryHandler] requesting password");
									sb.append("<tr>");
										sb.append("<td class=\"sh_labelcell\">");
											sb.append(ServerLanguageCollection.getString(paramsMap,"PRESENTATION_INPUT_PASSWORD")+":");
										sb.append("</td>");
										sb.append("<td class=\"sh_fieldcell\">");
											sb.append("<input class='sh_details' size='30' type='password' name='pw'/>");
										sb.append("</td>");
									sb.append("</tr>");
								}
								
								// Carries the chosen language through the post, so the next page
								// uses it too.
								String lang = (String)paramsMap.get("language");
								if (lang != null)
									sb.append("<input type='hidden' name='language' value='"+escapeHtml(lang)+"'/>");
		
								sb.append("<input type='hidden' name='name' value='"+escapeHtml(presentationName)+"'/>");
								sb.append("</table>");
								// The invisible submit input lets Enter submit the form; the
								// visible span submits it through script.
								sb.append("<input type=\"submit\" style=\"visibility:hidden;width: 0px;height: 0px;border: none\">");
							sb.append("</form>");
							sb.append("<br>");
							sb.append("<br>");
							sb.append("<span id=\"connectButton\" class=\"sh_up\" onmouseout=\"this.className='sh_up';\" onmouseover=\"return; this.className='sh_over';\" onclick=\"document.detailsForm.submit();\" >\n");
							sb.append(ServerLanguageCollection.getString(paramsMap,"CONNECT_PRESENTATION"));
							sb.append("</span>\n");
							sb.append("<br>");
							sb.append("<br>");
							sb.append("</td></tr>");
						  	sb.append("</table>");
						  	sb.append("</div>");
		
							sb.append("</body>");
							sb.append("</html>");
							
							if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[DemoQueryHandler] responding with user input HTML for details and/or password");
		
							return new HttpResponse(sb.toString(), "text/html",ServerLanguageCollection.isUTF8(paramsMap));
						}
					}
				}
			
			
			// for a registered attendee of a presentation with a session, re-claim the extra sessions needed
			// whenever the attendee count changed (one extra per 3 attendees) and kick this attendee if that fails
				if (attendeeID != null && connectedSessionId != null) {
					// Same lock order as registerAttendee: the proxy concurrency lock, then this
					// handler's lock.
					synchronized (ProxyServer.INSTANCE.INTERNAL_getConcLock()) {
						synchronized (ids_LOCK_DO_NOT_EXIT_THIS_CLASS) {
							// Runs only when the roster size changed since the last check by any
							// request.
							if (allDetails.size() != lastConcCheck) {
								lastConcCheck = allDetails.size();
								// One extra session per three attendees beyond the first: 1 to 3
								// attendees need 0, 4 to 6 need 1, and 7 need 2; an empty roster
								// gives max(0, 0) = 0.
								int extraSessionsRequired = Math.max(0, (allDetails.size()-1) / 3);
								// On refusal the requester is removed, and attendeeID stays set;
								// attendeeExists then fails below and this request gets the full
								// page.
								if (!ProxyServer.INSTANCE.sessionSetClaimedSessionCount(connectedSessionId, extraSessionsRequired) && allDetails.size() > 0) {
									kickAttendee(attendeeID);
									System.out.println("[DemoQueryHandler] Presentation too full, kicking attendee");
								}
							}
						}
					}
				}
				
				
			
			
			
			
			
			
			
			
			
			
			
			
			
			
			
			
			
			
			
			
			
			
			
			
			
			
			
			
			
			// An attendee with no valid ID reaches here only after passing the gate, and gets a
			// fresh random non-negative ID.
			if (attendeeID == null) {
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[DemoQueryHandler] user authenticated but does not have ID yet");
				attendeeID = Long.toString(Math.abs(SecurityUtil.nextSecureID()));
				// Registration fails only when a new attendee needs one more session and the proxy
				// refuses the claim.
				if (!registerAttendee(paramsMap,attendeeID)) {
					if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[DemoQueryHandler] couldn't register attendee, presentation was full");
					StringBuffer sb = new StringBuffer();
					sb.append("<html>");
					sb.append("<head>");
					sb.append(SDemoHtml.getApplicationNameTitleTag(ServerLanguageCollection.getString(paramsMap,"SIMPLEHELP"),true));
					sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
					sb.append(SDemoHtml.getLanguageEncodingMetaTag(paramsMap));
					sb.append("</head>");
					sb.append("<body>");
					SDemoHtml.addSHTitleBranding(sb,true);
					sb.append("<br>");
					sb.append("<br>");
					sb.append("<div class=\"sh_logout\">\n");
					sb.append("<br>");
					sb.append("<H3>"+ServerLanguageCollection.getString(paramsMap,"PRESENTATION_FULL_TITLE")+"</H3>");
					sb.append(ServerLanguageCollection.getString(paramsMap,"PRESENTATION_FULL_MESSAGE"));
					sb.append("<br>");
					sb.append("<br>");
					sb.append("<br>");
					sb.append("<a href='demo'>");
					sb.append("<span id=\"connectButton\" class=\"sh_up\" onmouseout=\"this.className='sh_up';\" onmouseover=\"this.className='sh_over';\" >\n");
					sb.append(ServerLanguageCollection.getString(paramsMap,"GO_TO_DEMOS"));
					sb.append("</a>");
					sb.append("</span>\n");
					sb.append("<br>");
					sb.append("<br>");
		        	sb.append("</div>\n");
					sb.append("</body>");
					sb.append("</html>");
					
					if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[DemoQueryHandler] responding with 'presentation full' HTML page");
					return new HttpResponse(sb.toString(), "text/html",ServerLanguageCollection.isUTF8(paramsMap));
				}
				// If the password was accepted in this same request, the access cookie and this ID
				// cookie go out together, joined by appendToCookie.
				setCookie = appendToCookie(setCookie,getDemoAttendeeCookieName(demoUID)+"="+attendeeID);
			} else {
				// getAttendeeID already filtered unknown IDs, so this fails when the attendee was
				// removed after that lookup, for example by the recheck above.
				if (!attendeeExists(attendeeID)) {
					// someone who has a fake or banned attendee code
					if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[DemoQueryHandler] fake or bannned attendee, will respond with presentation full message");
					StringBuffer sb = new StringBuffer();
					sb.append("<html>");
					sb.append("<head>");
					sb.append(SDemoHtml.getApplicationNameTitleTag(ServerLanguageCollection.getString(paramsMap,"SIMPLEHELP"),true));
					sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
					sb.append(SDemoHtml.getLanguageEncodingMetaTag(paramsMap));
					sb.append("</head>");
					sb.append("<body>");
					SDemoHtml.addSHTitleBranding(sb,true);
					sb.append("<br>");
					sb.append("<br>");
					sb.append("<div class=\"sh_logout\">\n");
					sb.append("<br>");
					sb.append("<h3>"+ServerLanguageCollection.getString(paramsMap,"PRESENTATION_FULL_TITLE")+"</h3>");
					sb.append(ServerLanguageCollection.getString(paramsMap,"PRESENTATION_FULL_MESSAGE"));
					sb.append("<br>");
					sb.append("<br>");
					sb.append("<br>");
					sb.append("<a href='demo'>");
					sb.append("<span id=\"connectButton\" class=\"sh_up\" onmouseout=\"this.className='sh_up';\" onmouseover=\"this.className='sh_over';\" >\n");
					sb.append(ServerLanguageCollection.getString(paramsMap,"GO_TO_DEMOS"));
					sb.append("</a>");
					sb.append("</span>\n");
					sb.append("<br>");
					sb.append("<br>");
		        	sb.append("</div>\n");
					sb.append("</body>");
					sb.append("</html>");
					
					if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[DemoQueryHandler] responding with 'presentation full' HTML page");
					return new HttpResponse(sb.toString(), "text/html",ServerLanguageCollection.isUTF8(paramsMap));
				}
			}
			
			// Assumes the authenticated handling returns a response object, since the cookie is
			// set on it directly.
			HttpResponse resp = handleQueryAuthenticated(fullResource,paramsMap,isSsl);
			
			if (setCookie != null) {
				resp.cookie = setCookie;
			}
			
			return resp;
		}

		/**
		 * Splits on ";" and then on the first "=", trimming both sides; entries without "=" are
		 * skipped and values may keep further "=", so "a=1; b=x=y" gives a to "1" and b to "x=y".
		 */
		private void parseCookieIntoParamsMap(String cookie, HashMap paramsMap) {
			if (cookie == null || cookie.length() == 0)
				return;
			
			String[] cookieParams = cookie.split(";");
			for (int i=0; i<cookieParams.length; i++) {
				int firstEquals = cookieParams[i].indexOf('=');
				if (firstEquals != -1) {
					String name = cookieParams[i].substring(0,firstEquals);
					String value = cookieParams[i].substring(firstEquals+1);
					if (name != null && value != null)
						paramsMap.put(name.trim(),value.trim());
				}
			}
		}
		
		/**
		 * Returns the cookie's ID only when it is still in allIds; kicked or unknown IDs come back
		 * as null.
		 */
		private String getAttendeeID(String demoID, HashMap paramsMap) {
			String id = (String)paramsMap.get(DemoQueryHandler.getDemoAttendeeCookieName(demoID));
			if (id != null && attendeeExists(id))
				return id;
			else
				return null;
		}
		
		private boolean attendeeExists(String id) {
			synchronized (ids_LOCK_DO_NOT_EXIT_THIS_CLASS) {
				return allIds.get(id) != null;
			}
		}
		
		/**
		 * Blank names become null and get a localized word plus the next counter value, such as
		 * "<word> 3". An ID already present replaces its entry without claiming anything. A new
		 * attendee is appended and logged. Returns false only when a needed session claim is
		 * refused, leaving the roster unchanged.
		 */
		private boolean registerAttendee(HashMap paramsMap, String id) {
			AttendeeInfo info = new AttendeeInfo();
			info.joined = System.currentTimeMillis();
			info.name = (String)paramsMap.get(DETAIL_NAME);
			info.email = (String)paramsMap.get(DETAIL_EMAIL);
			info.id = id;
			if (info.name != null && info.name.trim().length() == 0)
				info.name = null;
			String transAttendee = "";
			// The localized word is fetched before taking either lock.
			if (info.name == null)
				transAttendee = ServerLanguageCollection.getString(paramsMap,"ATTENDEE");
			synchronized (ProxyServer.INSTANCE.INTERNAL_getConcLock()) {
				synchronized (ids_LOCK_DO_NOT_EXIT_THIS_CLASS) {
					if (info.name == null)
						info.name = transAttendee+" "+(nextID++);
					
					AttendeeInfo replace = (AttendeeInfo)allIds.get(id);
					if (replace != null) {
						for (int i=0; i<allDetails.size(); i++) {
							AttendeeInfo ai = (AttendeeInfo)allDetails.get(i);
							if (ai.id.equals(id)) {
								allDetails.set(i,info);
							}
						}
					} else {
						// a presentation with a session needs one extra session per 3 attendees
						if (connectedSessionId != null) {
							info.sessioned = true;
							// A new session is claimed when the roster already holds a non-zero
							// multiple of 3; for example, size 3 means the fourth attendee needs
							// one, matching (n-1)/3 in the recheck.
							if (allDetails.size() >= 3 && allDetails.size() % 3 == 0) {
								// we need another session
								if (CentralDebugging.PX_SHOW_DEMO_SESSIONS) System.out.println("[DemoSessions] Trying to claim for new attendee on "+connectedSessionId);
								if (!ProxyServer.INSTANCE.sessionClaimOneSession(connectedSessionId)) {
									// not enough sessions available
									if (CentralDebugging.PX_SHOW_DEMO_SESSIONS) System.out.println("[DemoSessions] Failed - no more sessions available");
									return false;
								}
							}
						}
						allDetails.add(info);
						// The count logged includes the new attendee, because allIds has not been
						// updated yet.
						AttendeeJoined event = AttendeeJoined.createEvent(techUser, presentationName, info.name, info.email, allIds.size()+1);
						LoggingFramework.INSTANCE.logEvent(event);
					}
					// Both branches reach here, so allIds always points at the latest info for the
					// ID.
					allIds.put(id, info);
					return true;
				}
			}
		}

		/**
		 * Page for a secure presentation reached over plain HTTP; the button drops the first four
		 * characters of the URL, "http", and puts "https" in front.
		 */
		private StringBuffer getRedirectToHTTPSResponse(HashMap paramsMap, String name) {
			StringBuffer sb = new StringBuffer();
			sb.append("<html>");
			sb.append("<head>");
			sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
			SDemoHtml.appendHttpsRedirectJavascript(sb, ServerConfig.get().portList);
			sb.append(SDemoHtml.getLanguageEncodingMetaTag(paramsMap));
			sb.append("</head>");
			sb.append("<body>");
			SDemoHtml.addSHTitleBranding(sb,true);
			sb.append("<div class=\"sh_logout\">\n");
			sb.append("<H3>"+ServerLanguageCollection.getString(paramsMap,"PRESENTATION_PREFIX")+": "+escapeHtml(name)+"</H3>");
			sb.append("<br>");
			sb.append("<br>");
			sb.append(ServerLanguageCollection.getString(paramsMap,"PRESENTATION_NEEDS_SECURE"));
			sb.append("<br>");
			sb.append("<br>");
			sb.append("<br>");
			sb.append("<span class=\"sh_up\" onmouseout=\"this.className='sh_up';\" onmouseover=\"this.className='sh_over';\" onclick=\"document.location='https' + document.location.href.substring(4);\" >\n");
			sb.append(ServerLanguageCollection.getString(paramsMap,"REDIRECT_NOW")+"...");
			sb.append("</span>\n");
		  	sb.append("</div>\n");
			sb.append("</body>");
			sb.append("</html>");
			return sb;
		}
		
		/**
		 * Waiting page that refreshes every 5 seconds so attendees move on once the presentation
		 * starts; the description is shown only if it is non-empty.
		 */
		private StringBuffer getPresentationNotStartedResponse(HashMap paramsMap, String name) {
			StringBuffer sb = new StringBuffer();
			sb.append("<html>");
			sb.append("<head>");
			sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
			sb.append("<meta http-equiv='refresh' content='5' />");
			sb.append("</head>");
			sb.append("<body>");
			SDemoHtml.addSHTitleBranding(sb,true);
			sb.append("<div class=\"sh_logout\">\n");
			sb.append("<H3>"+ServerLanguageCollection.getString(paramsMap,"PRESENTATION_PREFIX")+": "+escapeHtml(name)+"</H3>");
			sb.append(ServerLanguageCollection.getString(paramsMap,"PRESENTATION_NOT_STARTED1"));
			sb.append("<br>");
			sb.append(ServerLanguageCollection.getString(paramsMap,"PRESENTATION_NOT_STARTED2"));
			sb.append("<br>");
			sb.append("<br>");
			if (presentationDesc.length() > 0) {
				sb.append("<h3>"+ServerLanguageCollection.getString(paramsMap,"ATTENDEE_INFORMATION")+"</h3>");
				sb.append(escapeHtml(presentationDesc));
			}
			sb.append("<br>");
			sb.append("<br>");
		  	sb.append("</div>\n");
			sb.append("</body>");
			sb.append("</html>");
			return sb;
		}
		
		/**
		 * The secure check comes first, so an unstarted secure presentation still redirects
		 * plain-HTTP visitors before the waiting page.
		 */
		public HttpResponse handleQueryAuthenticated(String fullResource, HashMap paramsMap, boolean isSsl)
		{
			if (isSecure && !isSsl) {
				StringBuffer sb = getRedirectToHTTPSResponse(paramsMap, presentationName);
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[DemoQueryHandler] user should be running SSL, responding with SSL redirect");
				return new HttpResponse(sb.toString(), "text/html",ServerLanguageCollection.isUTF8(paramsMap));
			}
			
			if (sdui != null) {
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[DemoQueryHandler] passing query to SD Lightweight Client UI");
				return sdui.handleQuery(paramsMap);
			} else {
				StringBuffer sb = getPresentationNotStartedResponse(paramsMap, presentationName);
				return new HttpResponse(sb.toString(), "text/html",ServerLanguageCollection.isUTF8(paramsMap));
			}
		}
		
		/**
		 * Thread body. It builds the controller, connects as a tech client to this server's first
		 * configured address, or to localhost on the first listed port, and then builds the UI.
		 * Assigning sdui makes hasStarted true, and then it listens for link status. Any failure
		 * is logged; if it happens before sdui is assigned, the handler stays unstarted.
		 */
		public void run()
		{
			long initTime = System.currentTimeMillis();
			try {
				Debugger.info("[SDemo] Initing handler for presentation ("+presentationName+")");
				con = new Controller(true);
				
				pcon = new ProxiedClientController(con);
				
				ProxyConnectSettings settings = new ProxyConnectSettings();
	        	settings.retry = false;
	        	settings.group = "";
	        	settings.isMachine = false;
	        	
				String[] ips = ServerConfig.get().ipPortPairsList;
				// ipPortPairsList entries are split into host and port; without any, the server's
				// first listening port on localhost is used.
				if (ips != null && ips.length > 0) {
					settings.host = ServerConfig.getHostFromIpAndPort(ips[0]);
					settings.port = ServerConfig.getPortFromIpAndPort(ips[0]);
				} else {
					settings.host = "localhost";
					int[] ports = ServerConfig.get().portList;
					settings.port = ports[0];
				}
	        	settings.username = "";
	        	settings.password = ServerConfig.get().serverPassword;
	        	settings.customerOrMachineID = customer.getCustomerID();
	        	settings.techname = "SimpleDemoProxyServerClient";
	        	Debugger.info("[SDemo] Creating TechClient");
	            TechClient tc = new TechClient("NO LANGFILE NEEDED",Language.DEFLANG,settings.username, settings.password, settings.group, settings.twoTierSessionID, true, this,this);
	        	settings.twoTierSessionID = tc.getSessionID();
				// Setting this makes registerAttendee and the handleQuery recheck begin claiming
				// sessions for attendees.
				connectedSessionId = settings.customerOrMachineID;
				Debugger.info("[SDemo] Connecting TechClient");
				BCUtil sessionBCU = tc.connect(initTime,settings);
				Debugger.info("[SDemo] Getting presentation streams");
	        	// Takes over the tech client's connected socket and streams for the controller
	        	// below.
	        	sock = tc.getConnectedSocketAndInvalidateTC();
				sock.setFriendlyName("DemoServCon "+presentationName);
	        	OutputStream out = tc.getConnectedOutputStream();
	        	InputStream in = tc.getConnectedInputStream();
	
	        	sdui = new LightweightClientUserInterface(con, presentationName,true);
				sdui.setTechPermissions(tc.getTechUser().getPermissions());
				
				sdui.setTechUser(tc.getTechUser());
	        	
	        	con.setGUI(sdui);
	        	// Control is disabled, so the controller only presents.
	        	con.setControlEnabled(false);
				con.setLocalServerAddress(settings.host, settings.port);
	
	        	Debugger.info("[SDemo] Launching presentation controller");
	        	con.connectToProxy(null,null,"localhost",-1, sock,in,out,settings.techname,null,null,sessionBCU,0, tc.getTechUser());
				// The listener is added after the controller connects; from then on, linkDead
				// tears the presentation down.
				sock.addLinkStatusListener(this);
				PresentationStart event = PresentationStart.createEvent(techUser,presentationName);
				LoggingFramework.INSTANCE.logEvent(event);
				// Resets the start time to the moment the presentation became live, so the
				// recorded duration counts from here.
				session.setStartTime(System.currentTimeMillis());
	        	
	        	
			} catch (Throwable t) {
				Debugger.info("[SDemo] Failed to handle presentation ("+presentationName+"):");
				t.printStackTrace();
			}
		}
		
		
		
		public void customerListChanged() {
			
		}

		public void setWarningMessage(String text) {
			
		}
		
		/**
		 * Logs the end, records the session in history, and closes the controller and socket, each
		 * step failing on its own. The map entry is removed only if it still points to this
		 * handler, so a newer handler under the same name stays.
		 */
		public void linkDead(NodeLink link, String reason) {
			System.out.println("[SDemo] Presentation ended ("+presentationName+") - "+link);
			try {
				PresentationEnd event = PresentationEnd.createEvent(techUser, presentationName);
				LoggingFramework.INSTANCE.logEvent(event);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			createEventInHistory();
			
			try {
				con.closeConnection();
			} catch (Throwable t) {
				
			}
			try {
				con.terminate();
			} catch (Throwable t) {
				
			}
			try {
				sock.stop();
			} catch (Throwable t) {
				
			}
			synchronized (demos_LOCK) {
				if (demos.get(presentationName) == this)
					demos.remove(presentationName);
			}
		}

		/**
		 * Records the roster size at the end and the time since start as the duration before
		 * handing the session to the proxy's history.
		 */
		private void createEventInHistory() {
			synchronized (ids_LOCK_DO_NOT_EXIT_THIS_CLASS) {
				session.setAttendeeCount(allDetails.size());
			}
			session.setDuration(System.currentTimeMillis() - session.getStartTime());
			ProxyServer.INSTANCE.registerSessionInHistory(session);
		}

		public void linkDown(NodeLink link, Throwable reason) {
			Debugger.info("[SDemo] Link broken for presentation ("+presentationName+")");
		}

		public void linkOK(NodeLink link) {
			Debugger.info("[SDemo] Link ok for presentation ("+presentationName+")");
		}

		public void demoListChanged() {
			
		}

		/**
		 * Listener callbacks that need no action for a presentation; requestTwoTierCode answers
		 * with an empty TwoTierResponse.
		 */
		public void updateSessionCounts(boolean isJoinedSessionCounts, boolean isEvaluation, int totalSessions, int maxSHSessions, int maxSGSessions, int alertedMachines, int alertLimit) {}
		
		public TwoTierResponse requestTwoTierCode(boolean showIncorrectWarning, String emailAddress, boolean allowRemember) {return new TwoTierResponse();}

		public void searchResults(ArrayList results, boolean isFinished) {}

		public void machineAdded(Machine machine) {}

		public void machineRemoved(Machine machine) {}

		public void machineOnline(Machine machine) {}

		public void machineOffline(Machine machine) {}

		public void machineDataChanged(Machine machine) {}
		public void machineFilterableInfoChanged(Machine machine) {}

		public void sessionAdded(AccessSession session) {}

		public void sessionRemoved(AccessSession session) {}

		public void customerLiveListChanged() {}
		
		public void licenseChanged() {}

		public void alertAdded(ResourceContainer alertContainer) {}

		public void alertRemoved(ResourceContainer alertContainer) {}

		public void alertChanged(ResourceContainer alertContainer) {}

		public void newNotificationReceived(Notification newNotification) {}

		public void sgUpdatingDuringConnect() {}
	}

	
	/**
	 * One label and field name pair used to render a details row of the attendee form.
	 */
	class FormInputLine {
		String variableName;
		String label;
		
		public FormInputLine(String label, String variableName) {
			this.label = label;
			this.variableName = variableName;
		}
	}

	
	/**
	 * Sums the rosters of every registered handler, private and unstarted ones included; the lock
	 * order is demos_LOCK, then each handler's lock.
	 */
	public int getTotalAttendeeCount() {
		synchronized (demos_LOCK) {
			Collection col = demos.values();
			Iterator it = col.iterator();
			int count = 0;
			while (it.hasNext()) {
				SDemoHandler handler = (SDemoHandler)it.next();
				synchronized (handler.ids_LOCK_DO_NOT_EXIT_THIS_CLASS) {
					count += handler.allDetails.size();
				}
			}
			return count;
		}
	}
}
