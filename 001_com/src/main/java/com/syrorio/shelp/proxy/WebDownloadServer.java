package com.syrorio.shelp.proxy;

import com.syrorio.CentralDebugging;
import com.syrorio.ServerManagement;
import com.syrorio.VersionUtil;
import com.syrorio.nodelink.http.DefaultHttpClientFactory;
import com.syrorio.nodelink.http.extend.HttpRequestProcessor;
import com.syrorio.nodelink.utils.Cache;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.nodelink.utils.SslToTcp;
import com.syrorio.sdesktop.VersionFiles;
import com.syrorio.sgateway.SGClassPath;
import com.syrorio.shelp.common.SGParameters;
import com.syrorio.shelp.common.SHParameters;
import com.syrorio.shelp.common.video.VideoUtils;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.common.ToolBoxConstants;
import com.syrorio.shelp.tech.TechHelpUIArguments;
import com.syrorio.shelp.util.PatternWrapper;
import com.syrorio.shelp.util.TrialLogger;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.crc.CRCOutputStream;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLSocket;

import jwrapper.JWParameteriser;
import jwrapper.updater.JWLaunchProperties;

import utils.files.FileUtil;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.progtools.Counter;
import utils.progtools.resume.TccStopException;
import utils.progtools.resume.ThreadCreateCallback;
import utils.site.StringEscaper;
import utils.stream.StreamParameteriser;
import utils.string.Base64;
import utils.string.CharStack;
import utils.string.HexData;
import utils.switches.Switches;

//handles incoming web connection from technician and client service
public class WebDownloadServer extends Thread implements ThreadCreateCallback
{
    /**
     * Directories tried in this order by findLocalFile, relative to the working directory; the
     * first hit wins, so a file placed under configuration or configuration/html shadows a
     * same-named file shipped in DEPLOY or lib.
     */
    private static final String[] FILE_SEARCH_PATHS = new String[]
	{
        "configuration",
        "configuration/html",
        "DEPLOY",
        "lib",
        "lib/html",
        "DEPLOY/html",
        "DEPLOY/legacy",
        "installer/signedfiles",
        "installer/builds",
        "installer/lib",
        "installer/DEPLOY/legacy",
	};
    
    /**
     * Background PNG bytes, read by the first constructor that finds this null and kept for the
     * life of the process; loadOSXBackgroundImage hands them to DMG_BRANDINGS.
     */
    private static byte[] OSX_BG_IMAGE = null;
    /**
     * Guards the one-time load of OSX_BG_IMAGE and DMG_BRANDINGS, so concurrent constructors do
     * not read the image twice.
     */
    private static final Object OSX_BG_LOCK = new Object();
    /**
     * Filled by loadOSXBackgroundImage from the DEPLOY folder. For each requested file,
     * writeParameterisedFileToOutputStream asks it whether a branded image block must be swapped
     * in.
     */
    public static final DMGBrandingRepository DMG_BRANDINGS = new DMGBrandingRepository();
    /**
     * Composite PNG built lazily on the first branded DMG download and reused afterwards; it stays
     * null if building throws, so a later download tries again.
     */
    public static byte[] cachedDMGImageBytes = null;
    
    /**
     * Shared by every instance through getTccThreadGroup; its activeCount appears in the TCC log
     * lines written when a thread parks or is picked up.
     */
    static ThreadGroup wdsGroup = new ThreadGroup("WDS Threads");

    //============= Thread Creation Counter (for TCC) =====================================================================================
    public ThreadGroup getTccThreadGroup()
	{
    	// The same static group is returned whichever instance is asked.
    	return wdsGroup;
	}
    //=====================================================================================================================================
    
    private JWParameteriser genericParameteriser = new JWParameteriser();

    /**
     * Key under which processOne stores the raw Authorization header value in the parameter map,
     * next to ordinary query parameters, so handlers that receive the map can read it.
     */
    public static final String SPECIAL_PARAMETER_AUTHORIZATION = "WDS-SpecialParameterAuthorization";

    /**
     * While non-null and the clock is before FAKE_VERSION_UNTIL, the /version route reports this
     * string instead of the real version. It is set by fakeVersionForRepair and
     * finishOldServicePing, and the /version route clears it once the deadline has passed.
     */
    public static String FAKE_VERSION = null;
    /**
     * Epoch milliseconds until which FAKE_VERSION is reported; 0 while unset.
     */
    public static long FAKE_VERSION_UNTIL = 0L;
    
    /**
     * True when the accepted socket is an SSLSocket; passed to the mobile, demo and POST handlers
     * so they know which scheme the client used.
     */
    boolean isSsl = false;
    Socket sock;
    OutputStream out;
    InputStream in;
    /**
     * Bytes already read from the socket before this object took it over. nextLine decodes them as
     * ASCII, puts them in front of the first line it reads, and then drops them.
     */
    byte[] initial;
    /**
     * Receives POST bodies that no named route claims, either as a byte array or as the live
     * streams.
     */
    HttpRequestProcessor hproc;
    /**
     * Textual form of the peer address; used for the technician and status-page IP checks and in
     * log lines.
     */
    String incomingIp;
    /**
     * The same peer address taken from the remote socket address; passed to access-manager polls
     * and forwarded pings as the source IP.
     */
    String remoteSourceIpAddres = null;
    InetAddress remoteAddress;
    /**
     * HTTP date format for Last-Modified headers and for the date shown by splitOutJWVersion; the
     * constructor sets its zone to GMT.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
    AccessManager access;
    /**
     * Source of per-connection ids, incremented under counter_LOCK; the resulting myid only tags
     * debug log lines.
     */
    static int counter;
    static Object counter_LOCK = new Object();
    int myid;
    /**
     * Lets a request opt out of verbose request logging; processOne sets it per request and turns
     * it off for machine polls unless their own debug switch is on.
     */
    boolean LOCAL_VERBOSE;
    
    /**
     * Per-request response options. processOne resets these five fields before parsing each
     * request, and the respond* writers read them when writing headers.
     */
    boolean sendNoCache;
    boolean isHeadRequest;
    String setCookie;
    long sendIfLmod;
    String contentDisposition;

	/**
	 * Native helpers announced as EXTRACT entries in the versionfiles3 listing, each resolved
	 * through findLocalFile.
	 */
	private static final String[] EXTRACT_FILES = new String[]
    	{
        "elev_win.exe",
        "elev_mac",
		"elevatesh.exe",
		"elevatesh_mac",
    	"shcad.exe",
        "SessionLauncher.exe",
        "utils_wnative.dll",
        "utils_wnative64.dll",
        "libutils_lnative.so",
        "libutils_lnative64.so",
        "libutils_mnative.jnilib",
        "libutils_mnative64.jnilib",
        "libutils_m_lion_native.jnilib",
        "libutils_m_lion_native64.jnilib"
    	};
	
    /**
     * Files announced as FETCH entries in versionfiles3; default_translation.txt is resolved
     * through getAliasForFile to the server language's translation file.
     */
    private static final String[] FETCH_FILES = new String[]
   	    {
    	"default_translation.txt",
    	"SimpleService.exe"
    	};

    /**
     * createCachedMD5s sets this to an empty array the first time it sees null; later calls leave
     * it unchanged.
     */
    private static VersionFiles.FileInfo[] CACHED_MD5S = null;
    
    /**
     * Time of the last versionfiles3 rebuild; the initial 0 forces a build on the first request.
     */
    private static long timeLastVersionFilesWasUpdated = 0L;
    /**
     * The last built versionfiles3 listing, served for up to 60 seconds after it was built.
     */
    private static String cachedVersionFiles3 = null;

    /**
     * Built once by initTranslationWrappers and read under translationsLock by getTranslationData
     * and getTranslationWrapper.
     */
    private static TranslationWrapper[] translationWrappers = null;
    private static Object translationsLock = new Object();
    
    /**
     * Remote address text captured at construction, used in socket-timeout logs after the socket
     * has been closed.
     */
    private String sockAddr;
    
    /**
     * Guards threadN and the lazy start of the single HangTracker.
     */
    private static Object hangLOCK = new Object();
    private static HangTracker hangtrack;
    /**
     * Counts connections created since start, not connections alive; it appears in thread names.
     */
    private static int threadN = 0;
    /**
     * Weak references to instances for the debug count, so the list does not keep finished
     * connections from being collected.
     */
    private static ArrayList<WeakReference<WebDownloadServer>> serverList = new ArrayList<WeakReference<WebDownloadServer>>();

    /**
     * The thread name carries the peer address, the creation counter and the current request line,
     * so thread dumps and HangTracker warnings show what each connection is doing.
     */
    public void updateName(String query)
    {
    	setName("WebServer " + sock.getRemoteSocketAddress() + " " + threadN + " (q=" + query + ")");
    }
    
    /**
     * Finishes setup and starts the thread as the last step, so run sees every field set. If any
     * step throws, the socket is closed, a warning is logged and the thread is not started.
     */
    public WebDownloadServer(byte[] initialData, Socket s, HttpRequestProcessor h, AccessManager am)
    {
        try
        {
       	
        	if(CentralDebugging.DEBUG_WEBDOWNLOADSERVER_COUNT)
        	{
        		synchronized(serverList)
        		{
        			serverList.add(new WeakReference<WebDownloadServer>(this));
        			
        			// The list is copied before the scan so cleared references can be removed from
        			// serverList while the copy is iterated, avoiding a
        			// ConcurrentModificationException.
        			ArrayList<WeakReference<WebDownloadServer>> tempList = new ArrayList<WeakReference<WebDownloadServer>>();
        			tempList.addAll(serverList);
        			
        			int trimmed = 0;
        			Iterator<WeakReference<WebDownloadServer>> iterator = tempList.iterator();
        			
        			while(iterator.hasNext())
        			{
        				WeakReference<WebDownloadServer> ref = iterator.next();
        				
        				if(ref.get() == null)
        				{
        					serverList.remove(ref);
        					trimmed++;
        				}
        			}
        			
        			System.out.println("[WebDownloadServer] WebDownloadServer list size is " + serverList.size() + " (trimmed " + trimmed + ")");
        		}
        	}
        	
        	synchronized(hangLOCK)
        	{
        		threadN++;
        		
        		// The first connection creates and starts the HangTracker. hangtrack stays set
        		// afterwards, so no second tracker is started.
        		if(hangtrack == null)
        		{
        			hangtrack = new HangTracker();
        			hangtrack.start();
        		}
        	}
        	            
            sock = s;
            hproc = h;
            this.access = am;
            
            // Named before the first read, so an early hang already shows the peer address.
            updateName("prerun");
            
            sockAddr = String.valueOf(s.getRemoteSocketAddress());
            
            // Registers in queries with addedToMap stamped; HangTracker uses that stamp to drop
            // connections that have been idle for over a minute.
            addMe(this);
            
            if(CentralDebugging.PX_WS_THREADING)
            {
        		System.out.println("[WS Threading] WDS Created for " + s.getRemoteSocketAddress());
            }
            
            isSsl = s instanceof SSLSocket;
            
            synchronized(counter_LOCK)
            {
                myid = counter++;
            }

            // Sets a 30-second read timeout. A blocking read in nextLine that gets no data for 30
            // s throws SocketTimeoutException, which processThrowable logs before ending the loop.
            s.setSoTimeout(30000);
            incomingIp = s.getInetAddress().getHostAddress();
            if (CentralDebugging.WS_VERBOSE_REQUESTS || CentralDebugging.WS_VERBOSE_CONNECTION_AND_REQUEST) Debugger.info("CONNECTION (" + myid + "): new connection from " + incomingIp);
            // The cast relies on the socket being connected over IP, where getRemoteSocketAddress
            // yields an InetSocketAddress.
            remoteAddress = ((InetSocketAddress)s.getRemoteSocketAddress()).getAddress();
            if (remoteAddress != null) remoteSourceIpAddres = remoteAddress.getHostAddress();

            initial = initialData;
            in = new BufferedInputStream(s.getInputStream(), 2048);
            out = new BufferedOutputStream(s.getOutputStream(), 4096);            
            
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            
            // These three static initialisers run on every construction but return early once
            // their data exists. An IOException from the image load aborts this constructor
            // through the catch below.
            createCachedMD5s();
            initTranslationWrappers();
            loadOSXBackgroundImage();
            
            // start() comes last so run() does not observe half-set fields.
            start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Debugger.warning("web connection terminated at setup");
            try
            {
                s.close();
            }
            catch (Exception e2)
            {

            }
            if (CentralDebugging.WS_VERBOSE_REQUESTS || CentralDebugging.WS_VERBOSE_CONNECTION_AND_REQUEST) Debugger.info("CONNECTION (" + myid + "): connection terminated at startup");
        }
    }
	
	/**
	 * Loads the background PNG once, trying images/osx_bg.png and then the installer copy. It then
	 * loads DMG brandings from DEPLOY, or from the installer copy of that folder. While
	 * OSX_BG_IMAGE is null, a later caller repeats the attempt.
	 */
	private void loadOSXBackgroundImage() throws IOException 
    {
		synchronized(OSX_BG_LOCK)
        {
        	if(this.OSX_BG_IMAGE == null)
        	{
        		File imageFile = new File("images/osx_bg.png");
        	
        		
        		if(!imageFile.exists())
        		{
        			imageFile = new File("installer/SimpleHelp/images/osx_bg.png");
        		}
        		
        		// If neither image path exists, FileInputStream throws FileNotFoundException here
        		// and OSX_BG_IMAGE stays null.
        		BufferedInputStream bin = new BufferedInputStream(new FileInputStream(imageFile));
        		
        		try
        		{
            		// The try/finally closes the stream even when reading fails.
            		this.OSX_BG_IMAGE = StreamUtils.readAllAvailable(bin);
        		}
        		finally
        		{
        			bin.close();
        		}

        		File parentFolder = new File("DEPLOY");
        		
    			if(!parentFolder.exists())
        		{
    				parentFolder = new File("installer/SimpleHelp/DEPLOY");
        		}
    			
        		// Brandings are loaded after the image is in memory because the loader receives
        		// its bytes.
        		this.DMG_BRANDINGS.loadAllChildDMGs(parentFolder, this.OSX_BG_IMAGE);
        		        		
        	}
        }
	
	}

	/**
	 * Sets CACHED_MD5S to an empty array on its first call; the null check makes later calls
	 * return at once. The method locks on the instance.
	 */
	private synchronized void createCachedMD5s()
	{
		if(CACHED_MD5S != null)
		{
			return;
		}
		
		CACHED_MD5S = new VersionFiles.FileInfo[0];
	}
	
	/**
	 * Builds one TranslationWrapper per file in DEPLOY/translations, or in lib/translations when
	 * the former is missing, each paired with a same-named file in configuration/translations. The
	 * null check under translationsLock makes later calls return at once.
	 */
	private static synchronized void initTranslationWrappers()
	{
		synchronized(translationsLock)
		{
			if(translationWrappers != null)
			{
				return;
			}
		
			System.out.println("[WebDownloadServer] Initiating translation wrappers... ");
			
			File translationsDirecotory = new File("DEPLOY/translations");
			
			if(!translationsDirecotory.exists())
			{
				translationsDirecotory = new File("lib/translations");
			}
			
			File newTranslationsDirectory = new File("configuration/translations");
			File[] translationFiles = translationsDirecotory.listFiles();
			
			ArrayList<TranslationWrapper> translationWrapperList = new ArrayList<TranslationWrapper>();
			
			for(int i = 0; i < translationFiles.length; i++)
			{
				// The paired configuration file need not exist; the wrapper is given the path
				// either way.
				File alternativeFile = new File(newTranslationsDirectory, translationFiles[i].getName());
				translationWrapperList.add(new TranslationWrapper(translationFiles[i], alternativeFile));
			}
			
			// The array is assigned only after the list is complete, and readers take
			// translationsLock, so they see either null or the full set.
			translationWrappers = new TranslationWrapper[translationWrapperList.size()];
			translationWrapperList.toArray(translationWrappers);
		}
		
	}

	/**
	 * Returns the versionfiles3 listing, rebuilding it when it is more than 60 000 ms old; with 0
	 * as the initial timestamp, the first call builds it. If findLocalFile throws for a listed
	 * file, the exception escapes before the cache and timestamp change, so the next request
	 * retries.
	 */
	private static synchronized String getCachedVersionFiles3() throws FileNotFoundException
	{
    	if(System.currentTimeMillis() - timeLastVersionFilesWasUpdated > 60 * 1000L)
    	{
    		StringBuffer sb = new StringBuffer();
    		
    		// Entries are appended as LOAD for classpath jars, then EXTRACT for native helpers,
    		// then FETCH for fetched files, and clients receive them in that order.
    		for(int i = 0; i < SGClassPath.JARS.length; i++)
    		{
    			VersionFiles.appendToBuffer("LOAD", findLocalFile(SGClassPath.JARS[i]), sb);
    		}
    		
    		for(int i = 0; i < EXTRACT_FILES.length; i++)
    		{
    			VersionFiles.appendToBuffer("EXTRACT" , findLocalFile(EXTRACT_FILES[i]), sb);
    		}
    		
    		for(int i = 0; i < FETCH_FILES.length; i++)
    		{
    			// For FETCH entries the listed name stays as requested while the file is looked up
    			// under its alias. With server language de, default_translation.txt is read from
    			// translations/de.txt.
    			String alias = getAliasForFile(FETCH_FILES[i]);
    		
    			VersionFiles.appendToBuffer("FETCH" , FETCH_FILES[i], findLocalFile(alias), sb);
    		}
    		
    		cachedVersionFiles3 = sb.toString();
    		
    		timeLastVersionFilesWasUpdated = System.currentTimeMillis();
    	}
    	
		return new String(cachedVersionFiles3);
	}

	/**
	 * default_translation.txt is redirected to translations/<server language>.txt; any other name
	 * is returned unchanged.
	 */
	private static String getAliasForFile(String filename)
	{
		if(filename.equals("default_translation.txt"))
		{
			return "translations/" + ServerConfig.get().getServerLanguage() + ".txt";
		}
		else
		{
			return filename;
		}
	}

    public boolean isStatusPageAllowed()
    {
    	PatternWrapper[] statusIps = ServerConfig.get().statusPageRestrictions;
    	if(statusIps == null) return true;
    	
    	for(int i = 0; i < statusIps.length; i++)
    	{
    		if(statusIps[i].getPattern().matcher(incomingIp).matches()) return true;
    	}
    	
    	return false;
    }
    
    /**
     * The three loopback spellings bypass configuration and are not logged. Any other address is
     * decided by ServerConfig.isTechAllowed, and a refusal is printed.
     */
    public boolean isTechAllowed()
    {
    	boolean allowed;
    	if(incomingIp.equals("localhost") || incomingIp.equals("127.0.0.1") || incomingIp.equals("local"))
    	{
    		allowed = true;
    	}
    	else
    	{
    		allowed = ServerConfig.get().isTechAllowed(incomingIp);
    		
        	if(!allowed)
        	{
        		System.out.println("[WebDownloadServer] Technician restrictions blocked request from " + incomingIp);
        	}
    	}
    	
    	return allowed;
    }
    
    //=======================================================================================================================================
    // TCC - Thread Creation Counter

    static Object queries_LOCK = new Object();
    /**
     * Used as a set of registered connection threads. addMe and removeMe change it under
     * queries_LOCK, and HangTracker reads a snapshot of its keys.
     */
    static HashMap<WebDownloadServer, WebDownloadServer> queries = new HashMap<WebDownloadServer, WebDownloadServer>();
    
    /**
     * addedToMap is stamped inside the same lock as the insert, so HangTracker, which snapshots
     * under that lock, does not see the thread without its timestamp.
     */
    public static void addMe(WebDownloadServer thread)
    {
    	synchronized (queries_LOCK) 
		{
    		thread.addedToMap = SafeClock.currentTimeMillis();
    		
			queries.put(thread, thread);
		
			if(CentralDebugging.PX_WS_THREADING)
			{
				System.out.println("[WS Threading] Added " + thread.getName() + ", x" + queries.size());
			}
		}
	}
    
    /**
     * Removal only stops tracking; the thread itself keeps running.
     */
    public static void removeMe(WebDownloadServer thread)
    {
    	synchronized(WebDownloadServer.queries_LOCK)
    	{
    		queries.remove(thread);
    	}
    }
    
    /**
     * Watchdog started by the first connection. Every 10 s it snapshots queries and drops dead
     * threads and threads that have waited for a request line more than 60 s since registration. A
     * request running over 40 s also drops its thread and prints the stack, unless blockingIsOk
     * marks the wait as expected. Dropping stops tracking only; the connection thread is not
     * interrupted.
     */
    static class HangTracker extends Thread
    {
    	public HangTracker()
    	{
    		super("HangTracker");
    	}
    	
    	public void run()
    	{
    		try
    		{
    			int previousCount = 0;
    			
    			while(true)
    			{
    				Object[] all;
    				
    				synchronized(queries_LOCK) 
    				{
    					// The snapshot is taken under the lock and walked outside it, so removeMe
    					// calls during the walk cannot disturb the iteration.
    					all = queries.keySet().toArray();
    				}
    				
    				long now = SafeClock.currentTimeMillis();
    				
    				// The count is logged only when it differs from the previous pass.
    				if(all.length != previousCount)
    				{
    					if(CentralDebugging.PX_WS_THREADING)
		    			{
		    				System.out.println("[WS Threading] " + all.length + " (previous was " + previousCount +")");
		    			}
    				}
		    		
		    		previousCount = all.length;
		    		
		    		int blockingForHttpTransport = 0;
		    		
    				for(int i = 0; i < all.length; i++)
    				{    					
	    				WebDownloadServer wd = (WebDownloadServer)all[i];
	    				
	    				if(!wd.isAlive())
	    				{
	    					WebDownloadServer.removeMe(wd);
	    				}
	    				else
	    				{
		    				// queryStarted is -1 while the thread waits for a request line.
		    				// addedToMap is set once at construction, so the 60 s limit counts
		    				// from connection creation. A connection added at t=0 that finishes a
		    				// request at t=5 s and then waits is dropped on the first pass after
		    				// t=60 s.
		    				if(wd.queryStarted == -1L)
		    				{
		    					long basetime = (now - wd.addedToMap);
		    					
		    					if(basetime > 60000L)
		    					{
		    						WebDownloadServer.removeMe(wd);
		    					}
		    				}
		    				else
		    				{
			    				long time = now - wd.queryStarted;
			    				
			    				// A request older than 40 s takes the warning path; with 10 s
			    				// passes, the warning appears roughly 40 to 50 s after the request
			    				// began.
			    				if(time > 40000L)
			    				{
			    					// blockingIsOk is set by the stream-processor POST route,
			    					// where a long-held request is expected; such threads stay
			    					// tracked and are only counted.
			    					if(!wd.blockingIsOk)
			    					{
			    						WebDownloadServer.removeMe(wd);
				    					
				    					StringBuffer sb = new StringBuffer();
				    					StackTraceElement[] stack = wd.getStackTrace();
				    					
				    					if(CentralDebugging.PX_WS_THREADING)
				    					{
				    						sb.append("[WS Threading] (" + wd.getName() + ") " + wd.queryDesc +"\n");
				    					}
				    					
				    					for(int k = 0; k < stack.length; k++)
				    					{
				    						sb.append("\tat " + stack[k] + "\n");
				    					}
				    					
				        				System.out.println("[WS Threading] ***Warning (" + all.length + ") - WS thread (" + wd.getName() + ") " + wd.queryDesc + " is taking a long time to process and may be blocked?");
				        				System.out.println(sb.toString());
			    					}
			    					else
			    					{
			    						blockingForHttpTransport++;
			    					}
			    				}
		    				}
	    				}
    				}
    				
    				if(blockingForHttpTransport > 0)
    				{
    					if(CentralDebugging.PX_WS_THREADING)
    					{
    						System.out.println("[WS Threading] " + blockingForHttpTransport + " blocking for HTTP transport purposes");
    					}
    				}
    				
    				// Any exception, including an interrupt during sleep, ends the loop silently.
    				// hangtrack stays non-null, so the constructor does not start another tracker.
    				Thread.sleep(10 * 1000L);
    			}
    		}
    		catch(Exception e)
    		{
    			
    		}
    	}
    }
    
    //=======================================================================================================================================
    
    
    
    boolean blockingIsOk = false;
    /**
     * Keep-Alive timeout in seconds, written by the respond* methods whenever it is not -1. It
     * starts at 0 and is set to 300 by machine polls and lossyproc or to 180 by wtranstok.
     * processOne does not reset it between requests.
     */
    int myKeepalive;
    long addedToMap = 0L;
    /**
     * -1 while waiting for the next request line, otherwise the SafeClock time at which the
     * current request began; 0 before the first read.
     */
    long queryStarted = 0L;
    /**
     * Bracketed request line, shown in thread names and in hang and timeout logs.
     */
    String queryDesc;
    /**
     * Number of requests handled on this connection, reported in timeout logs.
     */
    int queryCount = 0;
    /**
     * Set from service pings or lossy posts and reported in timeout logs to show which machine
     * held the connection.
     */
    String myMachineName;
    
    //=======================================================================================================================================
        
    //core thread that handles all incoming http requests
    boolean loop;
    /**
     * loop keeps processOneLoop calling processOne; an HTTP/1.0 request line, a Connection: close
     * header or any error clears it. OK is true only while processOne waits for a request line, so
     * processThrowable can treat an IOException at that point as an ordinary close.
     */
    boolean OK;
    /**
     * Start time of the request when WS_TIMED_REQUESTS is on, turned into an elapsed time at the
     * end of processOne.
     */
    long queryTime;
    
    public void run()
    {
    	// Registers with the proxy state monitor when the internal tracking switch is set.
    	if(Switches.SH_internalProxyServerStateTracking)
    	{
    		ProxyServer.STATEMONITOR.buildCollectionsList(this, "WebDownloadServer");
    	}
    	
        processAll();
    }

    /**
     * Resets the connection flags before the first request. pickUp calls processOneLoop directly
     * instead, so loop keeps the value it had when the thread parked.
     */
    void processAll()
    {
        loop = true;
        OK = false;
        queryTime = 0L;
        processOneLoop();
    }
    
    void processOneLoop()
    {
    	// TccStopException means the thread is parking for a resumable wait. processOne has
    	// already removed it from queries, and catching it here lets run() return without treating
    	// it as an error.
    	try
    	{
			while (loop) processOne();
    	}
    	catch(TccStopException x)
    	{
    		if(CentralDebugging.TCC_INS_OUTS)
    		{
    			System.out.println("[TCC] Thread going down to wait for notification (" + wdsGroup.activeCount() + ")...");
    		}
    	}
    }
    
    /**
     * Together with userAgents, records distinct lowercased User-Agent header lines in trial mode
     * so each new device is logged once; entries are not removed.
     */
    static Object userAgent_LOCK = new Object();
    static HashMap userAgents = new HashMap();

    /**
     * Reads and answers one request. GET and HEAD are routed by substring tests on the lowercased
     * path, and POST by path and content type; any other method gets 204 after its headers are
     * drained. Errors close the socket through processThrowable. When loop has been cleared, the
     * socket is closed and the thread unregistered after the request.
     */
    void processOne()
    {
        try
        {
            blockingIsOk = false;
            
            updateName("readline");
            // Marks the thread idle for HangTracker before blocking on the next request line.
            queryStarted = -1L;
             
            // OK brackets only the first read, so a peer that closes an idle keep-alive connection
            // is logged as an ordinary close rather than an error.
            OK = true;
            String s = nextLine();
            String resource = null;
            OK = false;
            
            // queryDesc is taken before blank lines are skipped, so it can show an empty request
            // line when a client sends stray CRLFs.
            queryDesc = "[" + s + "]";
            updateName(queryDesc);
            
            // Leading empty lines are skipped; queryStarted is stamped only after a non-blank line
            // arrives.
            while (s.trim().length() == 0){ s = nextLine(); }
                        
            queryStarted = SafeClock.currentTimeMillis();
            queryCount++;
        
            // sorig keeps the client's case for file names and handler resources, while s is
            // lowercased for route matching.
            String sorig = s.trim();
            s = sorig.toLowerCase(); 

            if(CentralDebugging.WS_TIMED_REQUESTS) queryTime = System.currentTimeMillis();
            
            // These are reset per request so options from a previous keep-alive request do not
            // carry over. LOCAL_VERBOSE defaults on, and machine polls may turn it off below.
            LOCAL_VERBOSE = true;
            sendNoCache = false;
            sendIfLmod = -1L;
            // Also kept in a field because the respond* methods OR their head argument with it. A
            // HEAD request therefore gets headers without a body even from callers that pass
            // false.
            isHeadRequest = s.startsWith("head");
            setCookie = null;
            contentDisposition = null;

            if (CentralDebugging.WS_VERBOSE_REQUESTS)
            {
                if (s.indexOf("/machine") != -1) LOCAL_VERBOSE = CentralDebugging.WS_VERBOSE_REQUESTS_INCLUDING_SG_MACHINES;
            }

            if(CentralDebugging.WS_VERBOSE_CONNECTION_AND_REQUEST || (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE)) Debugger.info("NEW REQUEST (" + myid + "): " + s);

            boolean queryWasBadHttp10 = false;

            if (s.startsWith("get") || s.startsWith("head"))
            {
                // An HTTP/1.0 request line ends the connection after this request, unless a later
                // Connection: keep-alive header restores the loop.
                if (s.endsWith("1.0"))
                {
                    //force disconnect after processing this http query
                    loop = false;
                    queryWasBadHttp10 = true;
                }

                // The path lies between the method and the last "http" token, so "get
                // /customer.html http/1.1" gives "/customer.html". For "head /x http/1.1", the
                // fifth character is a space that trim removes. Without an "http" token, chop is
                // -1 and substring throws, which processThrowable turns into a closed connection.
                int chop = s.lastIndexOf("http");
                s = s.substring(4, chop).trim();

                sorig = sorig.substring(4, chop).trim(); 

                // resource keeps the query string and the client's case; it is what the mobile,
                // demo and session handlers receive.
                resource = sorig;

                if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESOURCE (" + myid + "): " + s);
                String authorization = null; // special
                String cookie = null; // special
                boolean isMobileDevice = false;

                String head;
                // Header lines are read until the first empty line. Names are matched
                // case-insensitively by prefix through lchead, while values are taken from head
                // with their case kept.
                while ((head = nextLine().trim()).length() > 0)
                {
                    String lchead = head.toLowerCase(); //caseinsensitive headers
                    if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("HEADER (" + myid + "): " + head);

                    // Proxy-Authorization headers are consumed without effect.
                    if (lchead.startsWith("proxy-authorization"))
                    {
                    }
                    else if (lchead.startsWith("user-agent"))
                    {
                        // In trial mode, each distinct User-Agent line is logged once, together
                        // with the page it first requested.
                        if(TrialLogger.isTrial())
                        {
                            synchronized(userAgent_LOCK)
                            {
                                if(!userAgents.containsKey(lchead))
                                {
                                    userAgents.put(lchead, lchead);

                                    TrialLogger.logTrialAction("New incoming client device [" + lchead + "], requesting page " + s);   
                                }                            
                            }
                        }

                        // Any of these substrings marks a mobile browser, which later sends tech
                        // requests to the mobile handler. The test is broad: "droid" and "mini"
                        // also match inside longer words.
                        if (lchead.indexOf("iphone") != -1 ||
                                lchead.indexOf("ipad") != -1 ||
                                lchead.indexOf("ipod") != -1 ||
                                lchead.indexOf("blackberry") != -1 ||
                                lchead.indexOf("mini") != -1 ||
                                lchead.indexOf("nintendo") != -1 ||
                                lchead.indexOf("xbox") != -1 ||
                                lchead.indexOf("playstation") != -1 ||
                                lchead.indexOf("droid") != -1 ||
                                lchead.indexOf("mobile") != -1
                        )
                        {
                            isMobileDevice = true;
                        }
                    }
                    else if (lchead.startsWith("connection"))
                    {
                        // When both tokens appear, keep-alive wins because it is tested second. It
                        // also clears queryWasBadHttp10, so an HTTP/1.0 poller that asks for
                        // keep-alive gets no warning.
                        if (lchead.indexOf("close") != -1)
                        {
                            loop = false;
                        }

                        if (lchead.indexOf("keep-alive") != -1)
                        {
                            loop = true;
                            queryWasBadHttp10 = false;
                        }

                    }
                    else if (lchead.startsWith("cache-control"))
                    {
                        // Turns on no-cache headers in the respond* writers for this request;
                        // respondFile writes its own fixed cache headers instead.
                        if (lchead.indexOf("no-cache") != -1)
                        {
                            sendNoCache = true;
                        }
                    }
                    else if(lchead.startsWith("authorization"))
                    {
                        try
                        {
                            // Everything after the first colon, leading space included, is kept as
                            // the authorization value. A header without a colon gives indexOf -1
                            // and keeps the whole line.
                            String tmp = head.substring(head.indexOf(':') + 1);
                            authorization = tmp;
                        }catch(Exception e){}
                    }
                    else if(lchead.startsWith("cookie"))
                    {
                        try
                        {
                            // The cookie value is kept raw and untrimmed and passed to the mobile
                            // and demo handlers.
                            String tmp = head.substring(head.indexOf(':') + 1);
                            cookie = tmp;
                        }catch(Exception e){}
                    }
                    else if(lchead.startsWith("shspecial-send-if-lmod-neq"))
                    {
                        try
                        {
                            String tmp = head.substring(head.indexOf(':') + 1);
                            // A value that does not parse leaves sendIfLmod at -1, so the file is
                            // sent normally.
                            sendIfLmod = Long.parseLong(tmp.trim());
                            if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("LASTMOD CHECK (" + myid + "): (will send only if last modified time doesn't match " + sendIfLmod + ")");
                        }catch(Exception e){}
                    }
                }

                //handle parameters
                HashMap<String, String> paramsMap = null;

                // Parameters start at the first '?' or the first '&', whichever comes earlier, so
                // "/tech&a=1?b=2" splits at the '&'. An index of 0 is ignored, so a path that
                // begins with '?' is left unparsed.
                int paramsIndex = sorig.indexOf('?');
                int paramsIndex2 = sorig.indexOf('&');
                if(paramsIndex2 != -1 && paramsIndex2 < paramsIndex) paramsIndex = paramsIndex2;
                String ps;

                if(paramsIndex > 0)
                {
                    paramsMap = new HashMap<String, String>();
                    
                    // The server language is put in first, so a language parameter in the query
                    // overrides it.
                    paramsMap.put("language", ServerConfig.get().getServerLanguage());                                   

                    ps = sorig.substring(paramsIndex+1);
                    // A second '?' inside the parameter text is treated as another separator:
                    // "a=1?b=2" yields a=1 and b=2.
                    ps = ps.replace('?','&');
                    // s and sorig are cut at the same index, so the route path and the case-kept
                    // path lose the same query part.
                    s = s.substring(0,paramsIndex);
                    sorig = sorig.substring(0,paramsIndex);

                    String[] params = ps.split("&");
                    for(int i=0; i<params.length; i++)
                    {
                        int eq = params[i].indexOf('=');
                        // A bare key such as "embed" is stored with an empty value, without
                        // trimming, decoding or lowercasing.
                        if(eq == -1)
                        {
                            paramsMap.put(params[i], "");
                        }
                        else
                        {
                            String key = params[i].substring(0, eq);
                            String val = params[i].substring(eq + 1);

                            //stop injection
                            key = key.replace('\"', ' ');
                            key = key.replace('\'', ' ');
                            val = val.replace('\"', ' ');
                            val = val.replace('\'', ' ');

                            key = key.trim();
                            val = val.trim();

                            //decode silently
                            try
                            {
                                // Decoding uses the UTF-8 charset. If it throws, for example on a
                                // malformed percent escape, the one-argument platform decoder is
                                // tried, and if that also throws the raw text is kept.
                                key = URLDecoder.decode(key, "UTF8");
                            }
                            catch(Throwable t)
                            {
                                try
                                {
                                    key = URLDecoder.decode(key);
                                }
                                catch(Throwable t2){}
                            }

                            try
                            {
                                val = URLDecoder.decode(val, "UTF8");
                            }
                            catch(Throwable t)
                            {
                                try
                                {
                                    val = URLDecoder.decode(val);
                                }
                                catch(Throwable t2){}
                            }


                            // Keys are lowercased after decoding while values keep their case; a
                            // repeated key keeps its last value.
                            key = key.toLowerCase();
                            paramsMap.put(key, val);
                        }
                    }
                }

                boolean crcRequired = false;
                boolean javascript = false;

                // Either form sets crcRequired, which makes respondFile answer with a checksum
                // digest of the body instead of the body itself.
                if (s.endsWith("?crc64"))
                {
                    s = s.substring(0,s.length()-6);
                    crcRequired = true;
                }
                else if(paramsMap != null && paramsMap.containsKey("crc64"))
                {
                	crcRequired = true;
                }
                
                // Either form sets javascript, which makes respondFile serve the file as UTF-8
                // JavaScript and, for embed.js, prefix translations and launch arguments.
                if (s.indexOf("?embed") != -1)
                {
                    s = s.substring(0,s.length()-6);
                    javascript = true;
                }
                else if(paramsMap != null && paramsMap.containsKey("embed"))
                {
                	javascript = true;
                }
                
                // An explicit language= inside the lowercased path overrides the map entry; the
                // value runs to the first '&' in s or to the end.
                int lindex = s.indexOf("?language=");
                if(lindex != -1)
                {
                    if(paramsMap == null)
                    {
                        paramsMap = new HashMap<String, String>();
                    }

                    lindex += "?language=".length();
                    String val = ServerConfig.get().getServerLanguage();

                    int index = s.indexOf('&');
                    if(index == -1)
                    {
                        val = s.substring(lindex);
                    }
                    else
                    {
                        val = s.substring(lindex, index);
                    }

                    paramsMap.put("language", val);
                }

                //add special parameters
                if(authorization != null)
                {
                    if(paramsMap == null)
                    {
                        paramsMap = new HashMap<String, String>();
                    }

                    // The Authorization value is added under the special key so handlers that
                    // receive paramsMap can read it.
                    paramsMap.put(SPECIAL_PARAMETER_AUTHORIZATION, authorization);
                }

                // Language-only map handed to the page routes when the request carried no
                // parameters, so those pages still see a language. The routes below are tried in
                // order and the first match wins. Names are tested before shorter names they
                // contain, such as /technician/ before tech, versionfiles3 before versionfiles,
                // and sgupgrade.jar.gz before sgupgrade.jar.
                HashMap<String, String> dummyParamsMap = new HashMap<String, String>();
                dummyParamsMap.put("language", ServerConfig.get().getServerLanguage());
                                
                //all handlers
                
                if (isBlocked(s))
                {
                	// A path matching a configured block pattern gets 404 before any other route
                	// is considered.
                	respondNotFound(s.startsWith("head"));
                }
                else if(s.indexOf("glassbutton") != -1)
                {
                    // Glass buttons and lightweight files are served by the lowercased path. The
                    // css and js tests come before the general lightweightfiles test so those
                    // files get their own MIME types.
                    respondFile(s, "image/png", s.startsWith("head"), crcRequired);
                }
                else if(s.indexOf("lightweightfiles/css") != -1)
                {
                    respondFile(s, "text/css", s.startsWith("head"), crcRequired);
                }
                else if(s.indexOf("lightweightfiles/js") != -1)
                {
                    respondFile(s, "text/javascript", s.startsWith("head"), crcRequired);
                }
                else if(s.indexOf("lightweightfiles") != -1)
                {
                    respondFile(s, "image/png", s.startsWith("head"), crcRequired);
                }
                else if(s.indexOf("toolbox-resource") != -1)
                {
                    // Toolbox resources are resolved by respondToolboxResource, which keeps any
                    // sub-path inside the resource folder.
                    respondToolboxResource(s, "application/octet-stream", s.startsWith("head"), crcRequired);
                }
                else if (ServerConfig.get().enabledPresentation && (sorig.indexOf("presentation") != -1 || sorig.indexOf("demo") != -1))
                {
                    // Demo and presentation responses are marked no-cache. Matching uses sorig, so
                    // this test is case-sensitive, unlike most routes.
                    sendNoCache = true;
                    handleDemoQuery(paramsMap, s, sorig, resource, cookie);
                }
                else if (s.indexOf("techsloggedin") != -1 )
                {
                	// The technician list needs both the status-page switch and an allowed caller
                	// IP; otherwise the answer is 403.
                	if(ServerConfig.get().statusPage && isStatusPageAllowed())
                	{
                		String techname = null;
                		if(paramsMap != null)
                		{
                			techname = paramsMap.get("technician");
                		}
                		
                		String result = ServerStats.INSTANCE.getTechsLoggedInResponse(javascript, techname);

	                    // With embed the response is JavaScript; otherwise it is plain text for
	                    // JSON consumers.
	                    if(!javascript) //plain text mode for JSON
	                    {
	                        respondString(result, "text/plain", s.startsWith("head"));
	                    }
	                    else 
	                    {
	                        respondString(result, "text/javascript", s.startsWith("head"));
	                    }
                	}
                	else
                	{
                		respondForbidden(s.startsWith("head"));
                	}
                }
                else if (((isMobileDevice && s.contains("tech")) || s.indexOf("mobile") != -1) && ServerConfig.get().enabledMobileAccess)
                {
                    // Mobile pages are reached by a mobile browser asking for a tech path, or by
                    // any path containing "mobile". Mobile access must be enabled and the caller
                    // must pass the technician IP check.
                    if(isTechAllowed())
                    {
                    	sendNoCache = true;
                    	handleMobileQuery(paramsMap, s, sorig, resource, cookie);
                    }
                    else
                    {
                    	respondForbidden(s.startsWith("head"));
                    }
                }
                else if(s.indexOf("publicfiles")!=-1)
                {
                    // Public file paths containing ".." get 204; the MIME type is chosen from the
                    // file name.
                    if(s.indexOf("..") != -1)
                    {
                        respondBad(s.startsWith("head"));
                    }
                    else
                    {
                        respondFile(s, MimeTypes.getMimeTypeFor(s), s.startsWith("head"), crcRequired);
                    }
                }
                else if(s.contains("/customer/"))
                {
                    // Customer sub-resources keep their case through sorig and get a MIME type
                    // from their extension in respondCustomer.
                    respondCustomer(sorig, s, crcRequired, paramsMap);
                }
                else if(s.contains("/access/"))
                {
                    // Access files use the same extension mapping as respondCustomer; in this
                    // block only .js files are passed with javascript set.
                    if(s.endsWith(".txt"))
                    {
                        respondFile(sorig, "text/plain", s.startsWith("head"), crcRequired, false, paramsMap);
                    }
                    else if(s.endsWith(".css"))
                    {
                        respondFile(sorig, "text/css", s.startsWith("head"), crcRequired, false, paramsMap);
                    }
                    else if(s.endsWith(".js"))
                    {
                        respondFile(sorig, "application/javascript", s.startsWith("head"), crcRequired, true, paramsMap);
                    }
                    else
                    {
                        respondFile(sorig, "application/octet-stream", s.startsWith("head"), crcRequired, false, paramsMap);
                    }
                }
                else if(s.contains("/technician/"))
                {
                	if(isTechAllowed())
                	{
                		respondTechnician(sorig, s, crcRequired, paramsMap);
                	}
                	else
                	{
                		respondForbidden(s.startsWith("head"));
                	}
                }
                else if(s.contains("customer") || s.contains("cust"))
                {
                    // Generic customer page; a request without parameters falls back to
                    // dummyParamsMap so the page still gets the server language.
                    respondFile("customer.html", "text/html", s.startsWith("head"), crcRequired, javascript, paramsMap == null ? dummyParamsMap : paramsMap);
                }
                else if(s.contains("technician") || s.contains("tech"))
                {
                	if(isTechAllowed())
                	{
                		respondFile("technician.html", "text/html", s.startsWith("head"), crcRequired, javascript, paramsMap == null ? dummyParamsMap : paramsMap);
                	}
                	else
                	{
                		respondForbidden(s.startsWith("head"));
                	}

                }
                else if(s.contains("access"))
                {

                    respondFile("access.html", "text/html", s.startsWith("head"), crcRequired, javascript, paramsMap == null ? dummyParamsMap : paramsMap);
                }
                else if(s.contains("welcome"))
                {
                    respondFile("welcome.html", "text/html", s.startsWith("head"), crcRequired, javascript, paramsMap == null ? dummyParamsMap : paramsMap);
                }
                else if(s.indexOf("branding") != -1)
                {
                	// brandingfiles lists the splash image, plus the rebrandable files when the
                	// license allows rebranding. Each file is taken from configuration/branding
                	// when present, otherwise from lib/branding.
                	if(s.indexOf("brandingfiles") != -1)
                	{
                		File configurationDir = new File("configuration", "branding");
                		File shBrandingDir = new File("lib", "branding");
                		
                		String[] allBrandingFiles = new String[]{ "applet_splash.png" };
                		String[] hrBrandingFiles = new String[]{ "branding.properties", "logo_full.png", "logo_blue_32.png", "logo_blue_48.png", "logo_blue_256.png", 
                			    "logo_green_32.png", "logo_green_48.png", "logo_green_256.png", "systemtray_blue_16.png", "systemtray_red_16.png",
                			    "systemtray_blue_36.png", "systemtray_red_36.png",
                				};
                		
                		StringBuffer sb = new StringBuffer();
                		
                		for(int i = 0; i < allBrandingFiles.length; i++)
                		{
                			File target = new File(configurationDir, allBrandingFiles[i]);
                			if(!target.exists())
                			{
                				target = new File(shBrandingDir, allBrandingFiles[i]);
                			}
                			
                			VersionFiles.appendToBuffer("EXTRACT", target, sb);
                		}
                		
                		if(LicenseConfig.get().allowsRebranding())
                		{
		                	for(int i = 0; i < hrBrandingFiles.length; i++)
		                	{
		            			File target = new File(configurationDir, hrBrandingFiles[i]);
		            			if(!target.exists())
		            			{
		            				target = new File(shBrandingDir, hrBrandingFiles[i]);
		            			}
		            			
		                		VersionFiles.appendToBuffer("EXTRACT", target, sb);
		                	}
                		}
                		
                		respondString(sb.toString(), "text/plain", s.startsWith("head"));
                		
                	}
                	else
                	{
                		// Without a rebranding license, logo and system-tray images are answered
                		// with 204, while other branding files are still served.
                		boolean respond = true;
                		
                		if(!LicenseConfig.get().allowsRebranding())
                		{
                			if(s.indexOf("logo_") != -1)
                			{
                				respond = false;
                			}
                			
                			if(s.indexOf("systemtray_") != -1)
                			{
                				respond = false;
                			}
                		}
                		
                		if(!respond)
                		{
                			respondBad(s.startsWith("head"));
                		}
                		else
	                	{
	                		respondFile(s, MimeTypes.getMimeTypeFor(s), s.startsWith("head"), crcRequired);
	                	}
                	}
                }
                else if (s.indexOf("favicon") != -1)
                {
                	// lib/favicon.ico is checked directly; when it is absent the branding copy is
                	// requested instead, and either name then goes through findLocalFile.
                	if( new File("lib/favicon.ico").exists() )
                	{
                		respondFile("favicon.ico", "image/vnd.microsoft.icon", s.startsWith("head"), crcRequired);
                	}
                	else
                	{
                	    respondFile("branding/favicon.ico", "image/vnd.microsoft.icon", s.startsWith("head"), crcRequired);
                	}
                }
                else if (s.indexOf("versionfiles3") != -1)
                {
                	// Served from a 60-second cache because building it resolves each listed file
                	// on disk.
                	String version3CacheCopy = getCachedVersionFiles3();
                                    	                    	                   
                    respondString(version3CacheCopy, "text/plain", s.startsWith("head"));
                }
                else if(s.indexOf("versionfiles2")!=-1)
                {
                    // Older listing with fixed names and no file details. versionfiles2 marks the
                    // native helpers EXTRACT, while plain versionfiles marks them FETCH.
                    StringBuffer sb = new StringBuffer();

                    for(int i=0; i<SGClassPath.JARS.length; i++)
                    {
                        sb.append("LOAD:").append(SGClassPath.JARS[i]).append("\n");
                    }

                    sb.append("EXTRACT:elevatesh.exe\n");
                    sb.append("EXTRACT:elevatesh_mac\n");
                    sb.append("EXTRACT:elev_win.exe\n");
                    sb.append("EXTRACT:elev_mac\n");
                    sb.append("EXTRACT:shcad.exe\n");
                    sb.append("EXTRACT:SessionLauncher.exe\n");
                    sb.append("EXTRACT:utils_wnative.dll\n");
                    sb.append("EXTRACT:utils_wnative64.dll\n");
                    sb.append("EXTRACT:libutils_lnative.so\n");
                    sb.append("EXTRACT:libutils_lnative64.so\n");
                    sb.append("EXTRACT:libutils_mnative.jnilib\n");
                    sb.append("EXTRACT:libutils_mnative64.jnilib\n");
                    sb.append("EXTRACT:libutils_m_lion_native.jnilib\n");
                    sb.append("EXTRACT:libutils_m_lion_native64.jnilib\n");
                    sb.append("FETCH:default_translation.txt\n");
                    sb.append("FETCH:SimpleService.exe\n");

                    respondString(sb.toString(), "text/plain", s.startsWith("head"));
                }
                else if(s.indexOf("versionfiles")!=-1)
                {
                    StringBuffer sb = new StringBuffer();

                    for(int i=0; i<SGClassPath.JARS.length; i++)
                    {
                        sb.append("LOAD:").append(SGClassPath.JARS[i]).append("\n");
                    }

                    sb.append("FETCH:elevatesh.exe\n");
                    sb.append("FETCH:elevatesh_mac\n");
                    sb.append("FETCH:elev_win.exe\n");
                    sb.append("FETCH:elev_mac\n");
                    sb.append("FETCH:shcad.exe\n");
                    sb.append("FETCH:SessionLauncher.exe\n");
                    sb.append("FETCH:utils_wnative.dll\n");
                    sb.append("FETCH:utils_wnative64.dll\n");
                    sb.append("FETCH:libutils_lnative.so\n");
                    sb.append("FETCH:libutils_lnative64.so\n");
                    sb.append("FETCH:libutils_mnative.jnilib\n");
                    sb.append("FETCH:libutils_mnative64.jnilib\n");
                    sb.append("FETCH:libutils_m_lion_native.jnilib\n");
                    sb.append("FETCH:libutils_m_lion_native64.jnilib\n");
                    sb.append("FETCH:default_translation.txt\n");
                    sb.append("FETCH:SimpleService.exe\n");

                    respondString(sb.toString(), "text/plain", s.startsWith("head"));
                }
                else if (s.indexOf("availableports") != -1)
                {
                    // Ports are joined with commas and the trailing comma is removed: {80, 443}
                    // becomes "80,443".
                    int[] ports = ServerConfig.get().portList;
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < ports.length; i++)
                    {
                        sb.append(ports[i]);
                        sb.append(",");
                    }
                    sb.setLength(sb.length() - 1);
                    respondString(sb.toString(), "text/plain", s.startsWith("head"));
                }
                else if (s.indexOf("disclaimer") != -1)
                {
                    // language comes from the parameter map; without parameters the default
                    // disclaimer is served.
                    String language = null;
                    if(paramsMap != null)
                    {
                        language = paramsMap.get("language");
                    }

                    if(language != null)
                    {
                        try
                        {
                            // findLocalFile is called here only as a probe. A missing language
                            // file throws FileNotFoundException and the default disclaimer is
                            // served instead; respondFile would otherwise answer 404 itself,
                            // because it catches that exception.
                            findLocalFile("simplehelpdisclaimer." + language);
                        	respondFile("simplehelpdisclaimer." + language, "text/plain", s.startsWith("head"), crcRequired);
                        }
                        catch(FileNotFoundException ex)
                        {
                        	respondFile("simplehelpdisclaimer.txt", "text/plain", s.startsWith("head"), crcRequired);
                        }
                    }
                    else
                    {
                        respondFile("simplehelpdisclaimer.txt", "text/plain", s.startsWith("head"), crcRequired);
                    }
                }
                else if (s.indexOf("details") != -1)
                {
                    // Server details are sent as UTF-8 XML bytes with an empty MIME type and a
                    // false head flag; respondDat still honours isHeadRequest.
                    String xml = ServerConfig.get().getDetailsAsXML();
                    byte[] data = xml.getBytes("UTF8");
                    respondDat(data, "", false);
                }
                else if (s.indexOf("shelplogo16.png") != -1)
                {
                    respondFile("shelplogo16.png", "image/png", s.startsWith("head"), crcRequired);
                }
                else if (s.indexOf("translations/") != -1)
				{
					// The CharStack is advanced past "translations/" and the next identifier is
					// read as the language name, so "/translations/de" looks up de.txt.
					CharStack cs = new CharStack(s);
					cs.popUntil("translations/".toCharArray(), false);

					String file = cs.popXmlIdentifier(true);
					// Wrapper data is tried first; when no wrapper matches, the file is served
					// from disk through findLocalFile.
					byte[] translationData = getTranslationData( file + ".txt" );

					if(translationData != null)
					{
						respondDat(translationData, "text/plain", s.startsWith("head"));
					}
					else
					{
						respondFile("translations/" + file + ".txt", "text/plain", s.startsWith("head"), crcRequired);
					}
                }
                else if (s.indexOf("translations_user/") != -1) // user defined (custom) translation
				{
					CharStack cs = new CharStack(s);
					cs.popUntil("translations_user/".toCharArray(), false);

					String file = cs.popXmlIdentifier(true);
					// User translations come from the wrapper's custom data, with the wrapper's
					// last-modified time sent as a header.
					TranslationWrapper translationWrapper = getTranslationWrapper(file + ".txt");
					if(translationWrapper != null)
					{
						byte[] translationData = translationWrapper.getCustomData();
						if(translationData != null) respondDat(translationData, "text/plain", s.startsWith("head"), translationWrapper.getLastModified());
					}
                }
                else if (s.indexOf("default_translation.txt") != -1)
                {
					// Served in the server language; translations/en.txt from disk is the fallback
					// when no wrapper matches.
					byte[] translationData = getTranslationData( ServerConfig.get().getServerLanguage() + ".txt" );

					if(translationData != null)
					{
						respondDat(translationData, "text/plain", s.startsWith("head"));
					}
					else
					{
						respondFile("translations/en.txt", "text/plain", s.startsWith("head"), crcRequired);
					}
                }
                else if (s.indexOf(".well-known/acme-challenge") != -1)
                {
					// allows respond to CA queries
                	
                	String key = sorig.substring(sorig.indexOf(".well-known/acme-challenge/") + ".well-known/acme-challenge/".length());
                	
                	// The token is taken from sorig so its case is kept, then checked to hold only
                	// letters, digits, '-', '_' and '='. A token containing '/' or '.' fails, so
                	// the file looked up is a direct child of configuration/sslconfig.
                	System.out.println("[WebDownloadServer][ACME-Challenge] " + key);
                	
                	boolean valid = true;
                	
                	for(int i = 0; i < key.length(); i++)
                	{
                		char c = key.charAt(i);
                		
                		if(!Character.isLetterOrDigit(c))
                		{
	                		if(c != '-' && c != '_' && c != '=')
	                		{
	                			System.out.println("[WebDownloadServer][ACME-Challenge] Key invalud. Ignoring request.");
	                			valid = false;
	                			break;
	                		}
                		}
                	}
                	
                	File target = new File(new File("configuration", "sslconfig"), key);
                	
                	if(valid && target.exists())
                	{
                		String value = FileUtil.readFileAsString(target);
                		
                		System.out.println("[WebDownloadServer][ACME-Challenge] Responding to ACME challenge with " + value);
                		
						respondString(value, "text/plain", s.startsWith("head"));
						
						// The response file is deleted after it is sent, so each challenge token
						// is answered once.
						target.delete();
                	}
                	else
                	{
                		respondBad(s.startsWith("head"));
                	}
                }
                else if (s.indexOf("server_side_parameters") != -1)
                {
                    // Server settings are sent as Properties text built by getAppletParameters.
                    respondString(getAppletParameters(), "text/plain", s.startsWith("head"));
                }
                else if(s.indexOf("statuspage") != -1 )
                {
                	// The status page needs the switch and an allowed IP. A path containing "json"
                	// gets JSON, optionally wrapped in the callback parameter; any other path gets
                	// XML.
                	if(ServerConfig.get().statusPage && isStatusPageAllowed())
                	{
		                boolean includeMachines = ServerConfig.get().statusPageIncludeMachines;
		            
		                if(s.indexOf("json") != -1)
		                {
		                	String callback = null;
	                		if(paramsMap != null)
	                		{
	                			callback = paramsMap.get("callback");
	                		}
		                	
	                        String json = ServerStats.INSTANCE.toJSON(callback, includeMachines);
		                    respondString(json, "text/json", s.startsWith("head"));
		                }
		                else
		                {
		                    String xml = ServerStats.INSTANCE.toXML(includeMachines);
		                    respondString(xml, "text/xml", s.startsWith("head"));
		                }
                	}
                	else
                	{
                		respondForbidden(s.startsWith("head"));
                	}
                	
                }
                else if(s.indexOf("deployjava.js")!=-1)
                {
                	respondFile("deployJava.js", "text/xml", s.startsWith("head"), crcRequired);
                }
                else if(s.indexOf("utils_wnative.dll")!=-1)
                {
                    // Native libraries and helpers are sent under fixed, correctly cased names
                    // because the path used for matching is lowercased.
                    respondFile("utils_wnative.dll", "application/octet-stream", s.startsWith("head"), crcRequired);
                }
                else if(s.indexOf("utils_wnative64.dll")!=-1)
                {
                    respondFile("utils_wnative64.dll", "application/octet-stream", s.startsWith("head"), crcRequired);
                }
                else if(s.indexOf("libutils_lnative.so")!=-1)
                {
                    respondFile("libutils_lnative.so", "application/octet-stream", s.startsWith("head"), crcRequired);
                }
                else if(s.indexOf("libutils_lnative64.so")!=-1)
                {
                    respondFile("libutils_lnative64.so", "application/octet-stream", s.startsWith("head"), crcRequired);
                }
                else if(s.indexOf("libutils_mnative.jnilib")!=-1)
                {
                    respondFile("libutils_mnative.jnilib", "application/octet-stream", s.startsWith("head"), crcRequired);
                }
                else if(s.indexOf("libutils_mnative64.jnilib")!=-1)
                {
                    respondFile("libutils_mnative64.jnilib", "application/octet-stream", s.startsWith("head"), crcRequired);
                }                
                else if(s.indexOf("libutils_m_lion_native.jnilib")!=-1)
                {
                    respondFile("libutils_m_lion_native.jnilib", "application/octet-stream", s.startsWith("head"), crcRequired);
                }
                else if(s.indexOf("libutils_m_lion_native64.jnilib")!=-1)
                {
                    respondFile("libutils_m_lion_native64.jnilib", "application/octet-stream", s.startsWith("head"), crcRequired);
                }
                else if(s.indexOf("elevatesh.exe") != -1)
                {
                    respondFile("elevatesh.exe", "application/octet-stream", s.startsWith("head"), crcRequired);
                }
                else if(s.indexOf("elevatesh_mac") != -1)
                {
                    respondFile("elevatesh_mac", "application/octet-stream", s.startsWith("head"), crcRequired);
                }
                else if(s.indexOf("simpleservice.exe") != -1)
                {
                    respondFile("SimpleService.exe", "application/octet-stream", s.startsWith("head"), crcRequired);
                }
                else if(s.indexOf("sessionlauncher.exe") != -1)
                {
                    respondFile("SessionLauncher.exe", "application/octet-stream", s.startsWith("head"), crcRequired);
                }
                else if(s.indexOf("shcad.exe") != -1)
                {
                    respondFile("shcad.exe", "application/octet-stream", s.startsWith("head"), crcRequired);
                }
                else if(s.indexOf("sgupgrade.jar.gz")!=-1)
                {
                    // The .gz name is tested first because "sgupgrade.jar" is also a substring of
                    // "sgupgrade.jar.gz"; the same holds for the next two pairs.
                    respondFile("sgupgrade.jar.gz", "application/java-archive", s.startsWith("head"), crcRequired);
                }
                else if(s.indexOf("sgupgrade.jar")!=-1)
                {
                    respondFile("sgupgrade.jar", "application/java-archive", s.startsWith("head"), crcRequired);
                }
                
                else if(s.indexOf("jwrapper_utils.jar.gz") != -1)
                {
                    respondFile("jwrapper_utils.jar.gz", "application/java-archive", s.startsWith("head"), crcRequired);
                }
                else if(s.indexOf("jwrapper_utils.jar") != -1)
                {
                    respondFile("jwrapper_utils.jar", "application/java-archive", s.startsWith("head"), crcRequired);
                }
                else if(s.indexOf("sevenzip.jar.gz") != -1)
                {
                    respondFile("sevenzip.jar.gz", "application/java-archive", s.startsWith("head"), crcRequired);
                }
                else if(s.indexOf("sevenzip.jar") != -1)
                {
                    respondFile("sevenzip.jar", "application/java-archive", s.startsWith("head"), crcRequired);
                }

                else if(s.contains("/session/"))
                {
                    // Session recordings: handleSessionQuery passes the path tail to
                    // respondVideoHtml as the encrypted key.
                    handleSessionQuery(paramsMap, s, sorig, resource, cookie);
                }

                else if (s.indexOf("test") != -1 && s.indexOf("asp") == -1 && s.indexOf("cgi") == -1)
                {
                    // Paths containing "test" get a fixed text, unless they also contain "asp" or
                    // "cgi".
                    respondString("SimpleHelp v4.3", "text/plain", s.startsWith("head"));
                }
                else if (s.endsWith("/pubkeyhash"))
                {
                    // /pubkeyhash must end the path, while the later publickey route matches
                    // anywhere in it.
                    respondString(String.valueOf(ProxyServer.INSTANCE.getPublicKeyHash()), "text/plain", s.startsWith("head"));
                }
                else if (s.endsWith("/allversions"))
                {
                    // Each component version line is optional; a missing or unparsable version
                    // file skips that line silently.
                    StringBuffer sb = new StringBuffer();

                    sb.append("SH Version:         " + VersionUtil.getVersion()).append("\n");

                    try
                    {
                        sb.append("JW Version:         " + splitOutJWVersion(FileUtil.readFileAsString(findLocalFile("access/JWrapper-JWrapper-version.txt").getPath()))).append("\n");
                    }
                    catch(Exception e){}

                    try
                    {
                        sb.append("Access Version:     " + splitOutJWVersion(FileUtil.readFileAsString(findLocalFile("access/JWrapper-Remote Access-version.txt").getPath()))).append("\n");
                    }
                    catch(Exception e){}

                    try
                    {
                        sb.append("Customer Version:   " + splitOutJWVersion(FileUtil.readFileAsString(findLocalFile("customer/JWrapper-Remote Support-version.txt").getPath()))).append("\n");
                    }
                    catch(Exception e){}

                    try
                    {
                        sb.append("Technician Version: " + splitOutJWVersion(FileUtil.readFileAsString(findLocalFile("technician/JWrapper-" + OemBranding.OEM_TECHNICIAN_APP_NAME + "-version.txt").getPath()))).append("\n");
                    }catch(Exception e){}

                    respondString(sb.toString(), "text/plain", s.startsWith("head"));
                }    
                else if (s.endsWith("/version"))
                {
                	// An expired fake version is cleared here, the first time /version is asked
                	// after its deadline.
                	String version = VersionUtil.getVersion();

                	if(FAKE_VERSION != null)
                	{
                		if(System.currentTimeMillis() < FAKE_VERSION_UNTIL)
                		{
                			version = FAKE_VERSION;
                		}
                		else
                		{
                			FAKE_VERSION = null;
                			FAKE_VERSION_UNTIL = 0L;
                		}
                	}

                	respondString(version, "text/plain", s.startsWith("head"));
                }

                else if (s.indexOf("publickey") != -1)
                {
                	respondString(ProxyServer.INSTANCE.getPublicKeyHash(), "text/plain", s.startsWith("head"));
                }
                else if (s.indexOf("machine") != -1)
                {
                    // Machine polls come in two forms: a hex-encoded ping message in the ping
                    // parameter, or separate machine, inuse and version parameters from older
                    // services.
                    String pingData = null;
                    // Machine polls ask for a 300-second keep-alive; the value stays for later
                    // requests on this connection.
                    myKeepalive = 300; //attempt keepalive
                                        
                	// A poll without query parameters cannot name a machine and is answered with a
                	// fixed text.
                	if(paramsMap == null)
                	{
                		respondString("MachineIdNotDetected", "text/plain", s.startsWith("head"));
                	}
                	else
                	{
                		pingData = paramsMap.get("ping");

                        if (CentralDebugging.CLUSTERING_MESSAGES) System.out.println("[Clustering] Ping coming in");

                        if(pingData != null)
                        {
                            // The hex text is turned into bytes and then into a Message whose
                            // element 0 is the machine ID.
                            byte[] dat = HexData.hexStringToByteArray(pingData);
                            Message pingMessage = MessageUtils.bytesToMessage(dat);

                            String machineID = pingMessage.getAsString(0);
                            
                            if (CentralDebugging.CLUSTERING_MESSAGES) System.out.println("[Clustering] V4+ Ping from " + machineID);

                            try
                            {
                                // Polling services are expected to hold an HTTP/1.1 connection; an
                                // HTTP/1.0 request without keep-alive gets a console warning.
                                if(queryWasBadHttp10)
                                {
                                    System.out.println("[WebServer] *****************");
                                    System.out.println("[WebServer] **** WARNING **** V4 Remote Access service " + pingMessage.getAsString(0) + " is querying this server but failing to maintain a HTTP 1.1 socket - " +
                                            "if this is not rectified the remote service will shut down to protect your server");
                                    System.out.println("[WebServer] *****************");
                                }
                            }
                            catch(Exception e){}

                            // A condenser node forwards the ping to its primary through BigPipe
                            // when that link is up, and still answers the ping locally below.
                            if(ProxyServer.INSTANCE.isCondenserNode())
                            {
                                if(CentralDebugging.CLUSTERING_MESSAGES) System.out.println("[Clustering] Received ping checking for valid BigPipe");

                                BigPipeClient bpc = ProxyServer.INSTANCE.getBigPipe();
                                if(bpc != null)
                                {
                                    if(CentralDebugging.CLUSTERING_MESSAGES) System.out.println("[Clustering] Sending ping for " + machineID + " to Primary"); 

                                    bpc.sendServicePing(pingMessage, remoteSourceIpAddres, machineID);
                                }
                                else
                                {
                                    if(CentralDebugging.CLUSTERING_MESSAGES) System.out.println("[Clustering] BigPipe is down, ignoring");    
                                }
                            }

                            // handleServicePing may block for up to 15 s waiting for a connection
                            // request, or park this thread through a resumable wait, before it
                            // returns.
                            Message response = handleServicePing(pingMessage, remoteSourceIpAddres, s.startsWith("head"));

                            if(CentralDebugging.DEBUG_WDS_PING) System.out.println("[WDS] Sending ping response to service.");
                            
                            sendServiceResponse(response);
                        }
                        else
                        {
                            String machine = null;
                            String inUse = null;
                            String version = null;
                            
                            // Older polls: a blank machine name becomes null, which
                            // handleOldServicePing answers with MachineIdNotDetected.
                            machine = paramsMap.get("machine");
                            if (machine != null)
                            {
                                machine = machine.trim();
                                if (machine.length() == 0) machine = null;
                            }

                            if(queryWasBadHttp10)
                            {
                                System.out.println("[WebServer] *****************");
                                System.out.println("[WebServer] **** WARNING **** V3 Remote Access service " + machine + " is querying this server but failing to maintain a HTTP 1.1 socket - " +
                                        "if this is not rectified the remote service will shut down to protect your server");
                                System.out.println("[WebServer] *****************");
                            }

                            inUse = paramsMap.get("inuse");
                            if (inUse != null)
                            {
                                inUse = inUse.trim();
                            }

                            version = paramsMap.get("version");
                            if (version != null)
                            {
                                version = version.trim();
                            }

                            String logData = paramsMap.get("logdata");
                            
                            // The reply is plain text such as "ConnectionNotRequired:2500" or
                            // "ConnectionRequired:<ID>".
                            String response = handleOldServicePing(machine, inUse, version, s.startsWith("head")); 
                            
                            sendOldServiceResponse(response);
                        }
                	}
                }
                else if (s.equals("/") && ServerConfig.get().redirectDefaultToWelcomePage)
                {
                    // With the redirect setting on, the bare root redirects to /welcome instead of
                    // reaching the page route below.
                    respondRedirect("/welcome");
                }
                else if (s.equals("/") || s.indexOf("cust") != -1 || s.indexOf("/invite") != -1) //default launch page for customer
                {
                    // Root, cust and invite paths show the customer page or the technician page,
                    // depending on ServerManagement's server-type check.
                    if(ServerManagement.isSimpleHelp())
                    {
                        HashMap<String, String> map = paramsMap;

                        if(map == null) map = dummyParamsMap;

                        // map may be dummyParamsMap, which is created fresh for each request, so
                        // adding the "-" invite marker affects this request only.
                        if(s.indexOf("/invite") != -1 && map.get("invite") == null)
                        {
                            map.put("invite", "-");
                        }

                        respondFile("customer.html", "text/html", s.startsWith("head"), crcRequired, javascript, paramsMap == null ? dummyParamsMap : paramsMap);
                    }
                    else
                    {
                        respondFile("technician.html", "text/html", s.startsWith("head"), crcRequired, javascript, paramsMap == null ? dummyParamsMap : paramsMap);
                    }
                }
                else
                {
                    respondNotFound(s.startsWith("head"));
                }
            }
            else if (s.startsWith("post"))
            {
                // len stays -1 when no Content-Length header arrives, and the routes below treat
                // that as a bad request.
                int len = -1;
                String s2;
                String contentType = null;
                String cookie = null;

                // POST headers are lowercased before their values are read, so the cookie and
                // content type reach the handlers in lower case.
                while ((s2 = nextLine().trim()).length() > 0)
                {
                    if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("HEADER (" + myid + "): " + s2);

                    s2 = s2.toLowerCase().trim(); //caseinsensitive headers

                    if (s2.startsWith("content-length"))
                    {
                        s2 = s2.substring(s2.indexOf(':') + 1).trim();
                        // A non-numeric Content-Length throws NumberFormatException, which ends
                        // the connection through processThrowable.
                        len = Integer.parseInt(s2);
                    }

                    if (s2.startsWith("content-type"))
                    {
                        contentType = s2.substring(s2.indexOf(':') + 1).trim();
                    }

                    if(s2.startsWith("cookie"))
                    {
                    	cookie = s2.substring(s2.indexOf(':')+1).trim();
                    }
                }

                // lossyproc bodies carry a machine ID and a message payload, both read with
                // DataUtils; len is checked only for presence.
                if (s.indexOf("lossyproc") != -1)
                {
                    myKeepalive = 300; //attempt keepalive

                    if (len == -1)
                    {
                        System.out.println("POST without content-length not allowed");
                        respondBad(false);
                    }
                    else
                    {
                        String machineID = DataUtils.readStringUTF8(in);

                        byte[] dat = DataUtils.readBytes(in);

                        // A condenser forwards the message to the primary and keeps the raw ID as
                        // the machine name; otherwise the message goes to the local lossy
                        // transport for that machine.
                        if(ProxyServer.INSTANCE.isCondenserNode())
                        {
                            Message message = MessageUtils.bytesToMessage(dat);
                            BigPipeClient bpc = ProxyServer.INSTANCE.getBigPipe();
                            if(bpc != null)
                            {
                                bpc.sendLossyMessage(machineID, message);
                            }

                            myMachineName = machineID;
                        }
                        else
                        {
                            //apply message to correct instance
                            try
                            {
                                // A failed name lookup is printed, and the message is still
                                // applied.
                                myMachineName = ProxyServer.INSTANCE.getMachineHumanName(machineID);
                            }
                            catch(Throwable t)
                            {
                                t.printStackTrace();
                            }

                            Message message = MessageUtils.bytesToMessage(dat);
                            ProxyServer.INSTANCE.lossyclient.lossyMessageReceived(ProxyServer.INSTANCE.getLossyTransportFor(machineID), message);
                        }


                        // An empty body acknowledges the post.
                        byte[] respdat = new byte[0];
                        respondDat(respdat, DefaultHttpClientFactory.MIME_TYPE, false);
                    }

                }

                else if (s.indexOf("wtranstok") != -1)
                {
                    // Web transaction posts: the payload read by DataUtils goes to
                    // processWebTransaction, whose result becomes the reply body; a 180-second
                    // keep-alive is requested.
                    myKeepalive = 180; //attempt keepalive
                    if (len == -1)
                    {
                        System.out.println("POST without content-length not allowed");
                        respondBad(false);
                    }
                    else
                    {
                        byte[] dat = DataUtils.readBytes(in);
                        byte[] respdat = ProxyServer.INSTANCE.processWebTransaction(dat);
                        respondDat(respdat, DefaultHttpClientFactory.MIME_TYPE, false);
                    }
                }
                else if (len == -1)
                {
                    // Any other POST without Content-Length is refused with 204.
                    System.out.println("POST without content-length not allowed");
                    respondBad(false);
                }

                else if (contentType != null && contentType.equals("application/x-www-form-urlencoded"))
                {
                    // Form posts: exactly len bytes are read as the body. The request line is
                    // parsed here because the GET path parsing above does not run for POST.
                    byte[] dat = StreamUtils.readBytes(in, len);

                    String postedData = new String(dat);
                    String urlParameters = "";

                    // This is the same chop as for GET. "post " is five characters, so
                    // substring(4) leaves a leading space that trim removes.
                    int chop = s.lastIndexOf("http");
                    s = s.substring(4, chop).trim();

                    sorig = sorig.substring(4, chop).trim();

                    // URL parameters start at the last '?'; a '?' at the very end is left in the
                    // path.
                    int parameterIndex = sorig.lastIndexOf('?');

                    if(parameterIndex != -1 && !sorig.endsWith("?"))
                    {
                        String parametersInURL = sorig.substring(parameterIndex + 1);

                        sorig = sorig.substring(0, parameterIndex);
                        s = s.substring(0, parameterIndex);

                        if(parametersInURL.length() > 0)
                        {
                            urlParameters = parametersInURL;
                        }
                    }

                    postedData = postedData.trim();
                    urlParameters = urlParameters.trim();

                    //add "urlencoded" parameters to resource lookup
                    resource = sorig;

                    // resource gets the URL parameters appended with '?' or '&', so handlers see
                    // the same form as a GET resource. With no parameters, the result ends in a
                    // bare '?'.
                    if(resource.indexOf('?') == -1)
                    {
                        resource += "?" + urlParameters;
                    }
                    else
                    {
                        resource += "&" + urlParameters;
                    }
                                        
                    HashMap<String, String> paramsMap = new HashMap<String, String>();

                    // Body parameters are read first and URL parameters second, so a key present
                    // in both keeps the URL value.
                    extractParametersFromString(paramsMap, postedData);
                    extractParametersFromString(paramsMap, urlParameters);
                                        
                    //apply all parameters from urledcoded
                    if(resource.startsWith("/mobile"))
                    {
                        handleMobileQuery(paramsMap, s, sorig, resource, cookie);
                    }
                    else if(resource.startsWith("/demo"))
                    {
                    	handleDemoQuery(paramsMap, s, sorig, resource, cookie);
                    }
                    else if(resource.startsWith("/session"))
                    {
                        handleSessionQuery(paramsMap, s, sorig, resource, cookie);
                    }
                    else if(resource.contains("/customer/"))
                    {
                        respondCustomer(sorig, s, false, paramsMap);
                    }
                    else if(resource.contains("/technician/"))
                    {
                        respondTechnician(sorig, s, false, paramsMap);
                    }
                    else
                    {
                        respondNotFound(false);
                    }
                }
                else if (hproc.isStreamProcessor())
                {
                    // Headers with the processor's declared length are flushed first. The
                    // processor then reads the rest of the body from in and writes its reply
                    // straight to out. blockingIsOk tells HangTracker this request may run long.
                    respondDatStream(hproc.getStreamContentLength(), DefaultHttpClientFactory.MIME_TYPE);

                    //we need to be able to handle the weird case of a connection which should probably be
                    //over a different channel...

                    blockingIsOk = true;
                    hproc.processHttpRequest(in, out, isSsl, remoteAddress);
                }
                else
                {
                    // Non-streaming processors get the whole body as bytes and return the reply
                    // body.
                    byte[] dat = StreamUtils.readBytes(in, len);
                    byte[] resp = hproc.processHttpRequest(dat, isSsl, remoteAddress);
                    respondDat(resp, DefaultHttpClientFactory.MIME_TYPE, false);
                }
            }
            else
            {
                // Other methods: the headers are drained so the stream stays at a request
                // boundary, then 204 is sent.
                String s2;
                while ((s2 = nextLine().trim()).length() > 0)
                {
                    if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("HEADER (" + myid + "): " + s2);
                }
                respondBad(false);
            }

            if(CentralDebugging.WS_TIMED_REQUESTS)
            {
                // The elapsed time is logged only when it exceeds 1 ms.
                queryTime = (System.currentTimeMillis() - queryTime);
                if(queryTime > 1L) Debugger.info("[WS Timed Requests] Query for " + resource + " took " + queryTime + "ms");
            }
        } 
        catch(TccStopException x)
		{
			// The parked thread is removed from queries and the exception is rethrown, so
			// processOneLoop can end the thread quietly.
			removeMe(this);
			
			throw x;
		}
        catch (Throwable e)
        {
            // Any other failure closes the socket and clears loop through processThrowable.
            processThrowable(e);
        } 

        // When loop was cleared by HTTP/1.0, Connection: close or an error, the socket is closed
        // and the thread unregistered. After an error the socket is already closed, and closing it
        // again has no effect.
        if (!loop)
        {
            try
            {
                sock.close();
            }
            catch (Exception e)
            {

            }
            
            removeMe(this);
        }
    }
    
    /**
     * Uses find, so a pattern matches anywhere in the lowercased path, and the first matching
     * pattern stops the scan; a null list blocks nothing.
     */
    private boolean isBlocked(String s) 
    {
    	if(ServerConfig.get().blockedURLPatterns == null)
    	{
    		return false;
    	}
    	
    	Iterator iterator = ServerConfig.get().blockedURLPatterns.iterator();
    	
    	while(iterator.hasNext())
    	{
    		Pattern p = (Pattern)iterator.next();
    		
    		if(p.matcher(s).find())
    		{
    			System.out.println("[WebDownloadServer] URL '" + s + "' is part of the URL block list.");
    			return true;
    		}
    	}
    	
		return false;
	}

	/**
	 * Closes the socket first, then picks a log message by exception type, and finally clears
	 * loop. SocketTimeoutException is tested before IOException because it is a subclass and needs
	 * its own timeout report.
	 */
	void processThrowable(Throwable e)
    {
        try
        {
            sock.close();
        }
        catch (Exception e2)
        {

        }

        if(e instanceof SocketTimeoutException)
        {
        	if(CentralDebugging.PX_SHOW_SOCKET_TIMEOUT_STACKTRACE) e.printStackTrace();
        	
        	StringBuffer sb = new StringBuffer();

        	if(CentralDebugging.PX_WS_THREADING)
        	{
        		sb.append("[WS Threading] Socket Timeout: " + sockAddr + " (Queries: " + queryCount +")" + "\n");
        	}
        	
        	if(myMachineName != null)
        	{
        		if(CentralDebugging.PX_WS_THREADING)
        		{
        			sb.append("[WS Threading] SG Name: " + myMachineName + "\n");
        		}
        	}
        	else
        	{
        		if(CentralDebugging.PX_WS_THREADING)
        		{
        			sb.append("[WS Threading] SG Name: (not used for SG polling)" + "\n");
        		}
        	}
        	
        	if(CentralDebugging.PX_WS_THREADING)
        	{
        		sb.append("[WS Threading] Last Query: " + queryDesc + "\n");
        	}
        	
        	// The buffer is printed even when no threading debug lines were added, which then
        	// prints nothing visible.
        	System.out.print(sb.toString());

            if (CentralDebugging.WS_VERBOSE_CONNECTION_AND_REQUEST || (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE)) Debugger.info("CONNECTION (" + myid + "): closed web connection (timed out)");
        }
        else if (OK && e instanceof IOException)
        {
            // An IOException while OK is set happened while waiting for a request line, which is
            // how an idle keep-alive peer usually leaves.
            if (CentralDebugging.WS_VERBOSE_CONNECTION_AND_REQUEST || (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE)) Debugger.info("CONNECTION (" + myid + "): closed web connection (" + e.getMessage() + ")");
        }
        else if (e instanceof IOException|| e instanceof SocketException)
        {
            if (CentralDebugging.WS_VERBOSE_CONNECTION_AND_REQUEST || (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE)) Debugger.info("CONNECTION (" + myid + "): closed web connection (" + e.getMessage() + ")");
        }
        else
        {
            if (CentralDebugging.WS_VERBOSE_CONNECTION_AND_REQUEST || (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE)) Debugger.info("CONNECTION (" + myid + "): closed web connection (" + e + ")");
            e.printStackTrace();
        }
        loop = false;
    }

    /**
     * The video key is the lowercased path text after /session/, and the password comes from the
     * parameters.
     */
    private void handleSessionQuery(HashMap<String, String> paramsMap,
            String s, String sorig, String resource, String cookie) throws IOException
    {
        if(paramsMap == null) paramsMap = new HashMap<String, String>();
        
        if(paramsMap.get("language") == null) paramsMap.put("language", ServerConfig.get().getServerLanguage());

        int index = s.indexOf("/session/") + "/session/".length();
        String videoID = s.substring(index);

        String password = null;
        if(paramsMap != null)
        {
            password = paramsMap.get("password");
        }

        respondVideoHtml(paramsMap, s, videoID, s.startsWith("head"), password);


    }

    /**
     * Parses the numeric version text, converts it to a time and appends the GMT date as "ver
     * (date)". Non-numeric text throws NumberFormatException, which the allversions route
     * swallows.
     */
    private String splitOutJWVersion(String ver)
    {
        long lver = Long.parseLong(ver);
        long date = jwrapper.updater.VersionUtil.getTimeForVersion(lver);

        return ver + " (" + sdf.format(date) + ")";
    }

    /**
     * Chooses the MIME type from the extension of the lowercased path and serves the case-kept
     * path; .js files are the ones processed as JavaScript.
     */
    private void respondTechnician(String sorig, String s, boolean crcRequired, HashMap<String, String> paramsMap) throws IOException 
    {
        if (s.endsWith(".txt"))
        {
            respondFile(sorig, "text/plain", s.startsWith("head"), crcRequired, false, paramsMap);
        }
        else if (s.endsWith(".css"))
        {
            respondFile(sorig, "text/css", s.startsWith("head"), crcRequired, false, paramsMap);
        }
        else if (s.endsWith(".js"))
        {
            respondFile(sorig, "application/javascript", s.startsWith("head"), crcRequired, true, paramsMap);
        }
        else
        {
            respondFile(sorig, "application/octet-stream", s.startsWith("head"), crcRequired, false, paramsMap);
        }
	}

	/**
	 * Same extension mapping as respondTechnician, for paths under /customer/.
	 */
	private void respondCustomer(String sorig, String s, boolean crcRequired, HashMap<String, String> paramsMap) throws IOException
    {
        //customer generic files
        if (s.endsWith(".txt"))
        {
            respondFile(sorig, "text/plain", s.startsWith("head"), crcRequired, false, paramsMap);
        }
        else if (s.endsWith(".css"))
        {
            respondFile(sorig, "text/css", s.startsWith("head"), crcRequired, false, paramsMap);
        }
        else if (s.endsWith(".js"))
        {
            respondFile(sorig, "application/javascript", s.startsWith("head"), crcRequired, true, paramsMap);
        }
        else
        {
            respondFile(sorig, "application/octet-stream", s.startsWith("head"), crcRequired, false, paramsMap);
        }
    }

    /**
     * Reads the ping's fields 0 to 3, plus fields 5 to 7 when present, so shorter messages from
     * older services still parse. It then records the poll with the access manager, waits for a
     * connection request and builds the reply.
     */
    private Message handleServicePing(Message pingMessage, String remoteIP, boolean isHead)
    {
        String machineName = pingMessage.getAsString(0);
        String inUse = String.valueOf(pingMessage.get(1));
        String version = pingMessage.getAsString(2);

        boolean logsAttached = pingMessage.getAsBoolean(3);
        byte[] logData = null;

        if(logsAttached)
        {
            // Field 4 holds log bytes only when field 3 says logs are attached.
            logData = (byte[])pingMessage.get(4);
        }
        
        String build = null;

        if(pingMessage.length() > 5)
        {
            build = pingMessage.getAsString(5);
        }
        
        String hashPortion = null;

        if(pingMessage.length() > 6)
        {
            hashPortion = pingMessage.getAsString(6);
        }
        
        byte state = 0;
        
        if(pingMessage.length() > 7)
        {
        	state = pingMessage.getAsByte(7);
        }
        
        // Bit 0 of the state byte flags an HTTP/1.0 service: state 3 gives true, state 2 gives
        // false.
        boolean isHTTP10 = (state & 1) == 1;
        
        // The machine is held as polled for the configured timeout; 750 is the default reconnect
        // value sent when no connection is needed.
        long hangFor = ServerConfig.get().defaultMachineTimeoutMS;
        long reconnectIn = RECONNECT_IN_DEF_NEW;
                        
        try
        {
            if(CentralDebugging.DEBUG_WDS_PING) System.out.println("[WDS] Delegating to Access Manager");
            
            // A blocked machine raises MachineBlockedException. The reply then carries a much
            // larger fixed reconnect value, and myMachineName is not updated.
            myMachineName = access.justPolledWithID(machineName, hangFor, inUse, version, build, hashPortion, isHTTP10, remoteIP);
                        
            if(CentralDebugging.DEBUG_WDS_PING) System.out.println("[WDS] Access Manager returned");
        }
        catch (AccessManager.MachineBlockedException mbx)
        {
            //machine is blocked for now
            reconnectIn = 1471228928L;
        }
        
        // The next call may block or park the thread; see getConnectionRequiredID.
        if(CentralDebugging.DEBUG_WDS_PING) System.out.println("[WDS] Checking if connection required");
        
        //core method - are we waiting for a connection and if so what is the connection ID?
        String ID = getConnectionRequiredID(machineName, false, isHead);

        if(CentralDebugging.DEBUG_WDS_PING) System.out.println("[WDS] Connection ID = " + ID);
        
        Message response;
        
        try
        {
        	response = finishServicePing(ID, machineName, reconnectIn);
        }
        finally
        {
        	if(CentralDebugging.DEBUG_WDS_PING) System.out.println("[WDS] Finished service ping");
        }
        
        return response;
    }

	/**
	 * Builds the binary reply. A null ID means no connection, with the given reconnect value. The
	 * two marker IDs request an availability check (value 100) or lossy processing (value 1). Any
	 * other ID asks the service to connect and carries the ID, versions and, on a condenser, the
	 * primary URL. Pending lossy messages for the machine are appended in each case.
	 */
	private Message finishServicePing(String ID, String machineName, long reconnectIn)
	{
		Message response;
		
		if(ID == null)
        {
            response = new Message(55430006);

            response.append(System.currentTimeMillis());
            response.append(VersionUtil.getShortVersion());
            response.append(reconnectIn);
        }
        else if(ID.equals("++%%RequestAvailabilityCheck%%++"))
        {
            response = new Message(55430006);

            response.append(System.currentTimeMillis());
            response.append(VersionUtil.getShortVersion());
            response.append(100L);
        }
        else if(ID.equals("++%%ProcessLossyMessages%%++"))
        {
            response = new Message(55430009);

            response.append(System.currentTimeMillis());
            response.append(VersionUtil.getShortVersion());
            response.append(1L);
        }
        else
        {
            System.out.println("[WebDownloadServer] Connection required for machine " + machineName + " using ID: " + ID);

            // IDs with the ACTIVITY_CLEAR_VERSION prefix also make /version report a placeholder
            // for 90 seconds.
            if(ID.startsWith("ACTIVITY_CLEAR_VERSION"))
            {
                fakeVersionForRepair();
            }

            response = new Message(55430001);

            response.append(System.currentTimeMillis());
            response.append(ID);
            response.append(VersionUtil.getShortVersion());
            response.append(VersionUtil.getVersion());
            response.append(getRemoteAccessJwVersion());

            // Servers that are not condensers append an empty string, so the message keeps the
            // same field count.
            if(ProxyServer.INSTANCE.isCondenserNode())
            {
                response.append(ServerConfig.get().condenserForURL);
            }
            else
            {
                response.append("");
            }
        }

        appendAllLossyMessages(machineName, response);

		return response;
	}

    private void appendAllLossyMessages(String machineName, Message appendTo)
    {
        access.appendAllLossyMessages(machineName, appendTo);
    }

    /**
     * Returns the connection ID for the machine, or null. prepareForCallback runs first so pickUp
     * has the machine and reply style if the thread is parked. The debug mode makes up to 14 waits
     * of 2.5 s inside a 15 s window. With no notifications that is about six waits (6 × 2500 =
     * 15000 ms); the count caps early wake-ups.
     */
    private String getConnectionRequiredID(String machineName, boolean oldPing, boolean isHead)
    {
    	prepareForCallback(machineName, oldPing, isHead);
		
		if(CentralDebugging.PX_PROCESS_SG_POLLS_BY_WAITING_THREADS)
		{
			String ID = access.getConnectionRequiredID(machineName);
	
	        long began = System.currentTimeMillis();
	
	        int i = 0;
	        while (ID == null &&
	        		(System.currentTimeMillis() - began) < 15000L && i < 14)
	        {
	            try{ access.doNotifiableWait(machineName, 2500L); }catch(Exception e){}
	
	            ID = access.getConnectionRequiredID(machineName);
	
	            i++;
	        }
	        
	        return ID;
		}
		else
		{
			if(CentralDebugging.TCC_INS_OUTS) System.out.println("[TCC] Doing resumable wait...");
    		
    		// Returns at once when an ID is pending. Otherwise the access manager may park this
    		// thread, which surfaces as TccStopException in processOne; pickUp is the method that
    		// completes a reply after such a wait. A plain null return is logged as unexpected.
    		String ID = access.getConnectionIdOrDoResumableWait(this, machineName, 15000L);
    		
    		if(ID == null)
    		{
    			System.out.println("[TCC] ***WARNING*** TCC RETURNED UNEXPECTEDLY");
    			return null;
    		}
    		else
    		{
    			return ID;
    		}
		}
        
    }
    
    /**
     * Default reconnect values for binary and text ping replies; pickUp uses these rather than a
     * blocked-machine value computed before parking.
     */
    long RECONNECT_IN_DEF_NEW = 750L;
    long RECONNECT_IN_DEF_OLD = 2500L;
    
    /**
     * Set by prepareForCallback and read by pickUp and the send*Response methods after a resumable
     * wait.
     */
    String callback_machineName;
    boolean callback_OldServicePing;
    boolean callback_isHead;

    void prepareForCallback(String machineName, boolean oldServicePing, boolean isHead)
    {
    	callback_machineName = machineName;
    	callback_OldServicePing = oldServicePing;
    	callback_isHead = isHead;
    }

    /**
     * Resumes a parked poll: re-reads the connection ID, finishes the text or binary reply from
     * the callback fields, and reports send failures through processThrowable. It then continues
     * serving this connection's later requests.
     */
    public void pickUp(Object stuff, long startTime)
    {
		if(CentralDebugging.TCC_INS_OUTS) System.out.println("[TCC] Thread picked up for notification (" + wdsGroup.activeCount() + ") (timeToProcess=" + (System.currentTimeMillis() - startTime) + "ms)");
		if(CentralDebugging.DEBUG_WDS_PING) System.out.println("[WDS] Responding to ping (" + wdsGroup.activeCount() + ") (timeToProcess=" + (System.currentTimeMillis() - startTime) + "ms)");
		
    	// The name drops the query part because the resumed request is no longer read from the
    	// socket.
    	Thread.currentThread().setName("WebServer " + sock.getRemoteSocketAddress() + " " + threadN);
    		
    	String requestID = access.getConnectionRequiredID(callback_machineName);
		
		if(CentralDebugging.DEBUG_WDS_PING) System.out.println("[WDS] Connection ID is " + requestID);
    	
    	if(callback_OldServicePing)
		{
			String response = finishOldServicePing(requestID, callback_machineName, RECONNECT_IN_DEF_OLD);
    		
			try
			{
				sendOldServiceResponse(response);
			}
	    	catch(Throwable e)
		    {
	    		processThrowable(e);
	    	}
		}
		else
		{
    		if(CentralDebugging.DEBUG_WDS_PING) System.out.println("[WDS] Finishing service ping");
    		
    		Message response = finishServicePing(requestID, callback_machineName, RECONNECT_IN_DEF_NEW);
	    	
	    	try
	    	{
	    		if(CentralDebugging.DEBUG_WDS_PING) System.out.println("[WDS] Sending service response");
	    		
	    		sendServiceResponse(response);
	    	}
	    	catch(Throwable e)
	    	{
	    		processThrowable(e);
	    	}
		}
    	
    	// Continues the request loop, with loop unchanged from before the wait.
    	processOneLoop();
    }

    /**
     * Both senders use callback_isHead, which prepareForCallback sets, so they must run after
     * getConnectionRequiredID for the current request.
     */
    void sendOldServiceResponse(String response) throws IOException
	{
		respondString(response, "text/plain", callback_isHead);
	}
	
	void sendServiceResponse(Message response) throws IOException 
	{
		// The reply is the serialised Message, sent with the application MIME type.
		byte[] responseBytes = MessageUtils.messageToBytes(response);

		respondDat(responseBytes, DefaultHttpClientFactory.MIME_APPLICATION, callback_isHead);
	}

	/**
	 * Makes /version report a placeholder carrying the current time for 90 s (60 000 + 30 000 ms).
	 */
	protected void fakeVersionForRepair() 
    {
		FAKE_VERSION = "SSuite-4-3-REP-" + System.currentTimeMillis();
		FAKE_VERSION_UNTIL = System.currentTimeMillis() + (1000L * 60L * 1L) + (1000L * 30L);
		
	}

	/**
	 * Text-protocol counterpart of handleServicePing: records the poll, waits for a connection
	 * request and formats the text reply. With no machine name it answers MachineIdNotDetected at
	 * once.
	 */
	private String handleOldServicePing(String machineName, String inUse, String version, boolean isHead)
    {
        if (machineName != null)
        {
            long hangFor = ServerConfig.get().defaultMachineTimeoutMS;
            long reconnectIn = RECONNECT_IN_DEF_OLD;

            try
            {
                access.justPolledWithID(machineName, hangFor, inUse, version, null, null, false, remoteSourceIpAddres);
            }
            catch (AccessManager.MachineBlockedException mbx)
            {
                //machine is blocked for now
                reconnectIn = 1471228928L;
            }

            //core method - are we waiting for a connection and if so what is the connection ID?
            String ID = getConnectionRequiredID(machineName, true, isHead);

            return finishOldServicePing(ID, machineName, reconnectIn);
        }
        else
        {
            return "MachineIdNotDetected";
        }
    }

	/**
	 * Text replies are "ConnectionNotRequired:2500" by default, "ConnectionNotRequired:100" for an
	 * availability check, and "ConnectionRequired:<ID>" otherwise.
	 */
	private String finishOldServicePing(String ID, String machineName, long reconnectIn) 
	{
		if(ID == null)
        {
            return "ConnectionNotRequired:" + reconnectIn;
        }
        else if (ID.equals("++%%RequestAvailabilityCheck%%++"))
        {
            System.out.println("Availability check requested for " + machineName);
            return "ConnectionNotRequired:100";
        }
        else
        {
            // Same 90-second placeholder version as fakeVersionForRepair.
            if(ID.startsWith("ACTIVITY_CLEAR_VERSION"))
            {
                FAKE_VERSION = "SSuite-4-3-REP-" + System.currentTimeMillis();
                FAKE_VERSION_UNTIL = System.currentTimeMillis() + (1000L * 60L * 1L) + (1000L * 30L);
            }

            return "ConnectionRequired:" + ID;
        }
	}
    
    /**
     * Fills in the server language, passes the request to the demo handler and writes its
     * HttpResponse. A redirect takes precedence over an authentication challenge, which takes
     * precedence over a printer; plain data comes last.
     */
    private void handleDemoQuery(HashMap<String, String> paramsMap, String s, String sorig, String resource, String cookie) throws IOException 
    {
    	if(paramsMap == null) paramsMap = new HashMap<String, String>();
        
    	String lang = paramsMap.get("language");
    	
        if(lang == null) paramsMap.put("language", ServerConfig.get().getServerLanguage());

        if (CentralDebugging.LW_DEBUG_MOBILE_ALL_REQUESTS) Debugger.info("[WebDownloadServer] Demo Request: " + sorig);

        long queryTime = 0L;

        if(CentralDebugging.WS_TIMED_REQUESTS) queryTime = System.currentTimeMillis();

        HttpResponse response = ProxyServer.INSTANCE.getDemoQueryHandler().handleSDemoQuery(resource, cookie, paramsMap, isSsl);

        if(CentralDebugging.WS_TIMED_REQUESTS)
        {
            queryTime = (System.currentTimeMillis() - queryTime);

            if(queryTime > 1L)
            {
                Debugger.info("[WS Timed Requests] SDemo query for " + resource + " took " + queryTime + "ms");
            }
        }

        // Cookie and disposition are stored in fields before writing so the respond* methods add
        // Set-Cookie and Content-Disposition headers.
        setCookie = response.cookie;
        contentDisposition = response.contentDisposition;

        if(response.redirect != null)
        {
            respondRedirect(response.redirect);
        }
        else if(response.authorizeRealm != null)
        {
            respondAuthenticate(response.data, response.mime, s.startsWith("head"), response.authorizeRealm);
        }
        else if(response.printer != null)
        {
            respondPrinter(response.printer, response.mime, s.startsWith("head"));
        }
        else
        {
            respondDat(response.data, response.mime, s.startsWith("head"));
        }
	}

	/**
	 * Same parsing rules as the GET query code: '?' also separates, quotes become spaces, values
	 * are URL-decoded, keys are lowercased, and bare keys are stored with "". An empty string
	 * splits into one empty item, so an empty body adds key "" with value "".
	 */
	private void extractParametersFromString(HashMap<String, String> paramsMap, String postedData)
    {
        postedData = postedData.replace('?','&');

        String[] params = postedData.split("&");
        for(int i=0; i<params.length; i++)
        {
            int eq = params[i].indexOf('=');
            if(eq == -1)
            {
                paramsMap.put(params[i], "");
            }
            else
            {
                String key = params[i].substring(0, eq);
                String val = params[i].substring(eq + 1);

                //stop injection
                key = key.replace('\"', ' ');
                key = key.replace('\'', ' ');
                val = val.replace('\"', ' ');
                val = val.replace('\'', ' ');

                key = key.trim();
                val = val.trim();

                //decode silently
                try
                {
                    key = URLDecoder.decode(key, "UTF8");
                }
                catch(Throwable t)
                {
                    try
                    {
                        key = URLDecoder.decode(key);
                    }
                    catch(Throwable t2){}
                }

                try
                {
                    val = URLDecoder.decode(val, "UTF8");
                }
                catch(Throwable t)
                {
                    try
                    {
                        val = URLDecoder.decode(val);
                    }
                    catch(Throwable t2){}
                }


                key = key.toLowerCase();
                paramsMap.put(key, val);
            }
        }
    }

    /**
     * Mobile counterpart of handleDemoQuery. It also passes the caller IP, and any failure is
     * printed and answered with 204.
     */
    private void handleMobileQuery(HashMap<String, String> paramsMap, String s, String sorig, String resource, String cookie) throws IOException
    {
        if(paramsMap == null) paramsMap = new HashMap<String, String>();
        
        String lang = paramsMap.get("language");
        
        if(lang == null) paramsMap.put("language", ServerConfig.get().getServerLanguage());
        
        try
        {
            if (CentralDebugging.LW_DEBUG_MOBILE_ALL_REQUESTS) Debugger.info("[WebDownloadServer] Mobile Request: " + sorig);
            HttpResponse response = ProxyServer.INSTANCE.getMobileQueryHandler().handleMobileQuery(incomingIp, resource, cookie, paramsMap, isSsl);

            setCookie = response.cookie;
            contentDisposition = response.contentDisposition;

            if(response.redirect != null)
            {
                respondRedirect(response.redirect);
            }
            else if(response.authorizeRealm != null)
            {
                respondAuthenticate(response.data, response.mime, s.startsWith("head"), response.authorizeRealm);
            }
            else if(response.printer != null)
            {
                respondPrinter(response.printer, response.mime, s.startsWith("head"));
            }
            else
            {
                respondDat(response.data, response.mime, s.startsWith("head"));
            }

        }
        catch(Throwable t)
        {
            t.printStackTrace();
            respondBad(s.startsWith("head"));
        }
    }

	/**
	 * Linear search under translationsLock for the wrapper built from the given file name; returns
	 * null when none matches. translationWrappers must already be built, which the constructor
	 * takes care of.
	 */
	public static byte[] getTranslationData(String translationFilename)
	{
		synchronized(translationsLock)
		{
			for(int i = 0; i < translationWrappers.length; i++)
			{
				if(translationWrappers[i].isBasedOnTranslationFile(translationFilename))
				{
					return translationWrappers[i].getTranslationData();
				}
			}

			return null;
		}
	}
	
	/**
	 * Same search as getTranslationData, returning the wrapper itself.
	 */
	public static TranslationWrapper getTranslationWrapper(String translationFilename)
	{
		synchronized(translationsLock)
		{
			for(int i = 0; i < translationWrappers.length; i++)
			{
				if(translationWrappers[i].isBasedOnTranslationFile(translationFilename))
				{
					return translationWrappers[i];
				}
			}

			return null;
		}
	}
	
	/**
	 * Builds Properties text holding the queue-password and default-password flags, the server
	 * version, technician groups and debug switches. store adds a comment line and a timestamp
	 * line.
	 */
	private String getAppletParameters() throws IOException
    {
        Properties props = new Properties();

        if(ServerConfig.get().enabledQueuePassword)
        {
            props.setProperty("password_required", "true");
        }
        else
        {
            props.setProperty("password_required", "false");
        }

        props.setProperty("server_version", VersionUtil.getVersion());

        if(ServerConfig.get().isDefaultPassword())
        {
            props.setProperty("default_password", "true");
        }
        else
        {
            props.setProperty("default_password", "false");
        }

        props.setProperty("tech_groups", ServerConfig.get().getGroupListAsString());
                
        CentralDebugging.saveCentralisedSwitchesToProperties(props);

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        props.store(bout, "SimpleHelp Parameters");

        return bout.toString("UTF-8");
    }

    static Object LOCK = new Object();

    /**
     * Runtime bundles requested under access, technician or customer are looked for in a shared
     * common folder when they are not found where requested.
     */
    private static boolean isCommonJWrapperFileRequest(String opath) 
    {
        if(opath.startsWith("access") || opath.startsWith("technician") || opath.startsWith("customer"))
        {
            if(
                opath.contains("/JWrapper-Linux32JRE-") ||
                opath.contains("/JWrapper-LinuxARM32JRE-") ||
                opath.contains("/JWrapper-Linux64JRE-") ||
                opath.contains("/JWrapper-Windows32JRE-") ||
                opath.contains("/JWrapper-Windows64JRE-") ||
                opath.contains("/JWrapper-Mac64JRE-")
            )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the remote access version text from its version file, or "Error" after printing the
     * exception.
     */
    public static String getRemoteAccessJwVersion() 
    {
        try
        {
            return FileUtil.readFileAsString(findLocalFile("access/JWrapper-Remote Access-version.txt").getPath());
        }
        catch(Exception x)
        {
            x.printStackTrace();
            return "Error";
        }
    }

    /**
     * Resolves a request path: URL-decodes it, drops a leading '/', maps "-macos-" to "-macos32-"
     * and tries each search path. A runtime bundle path is then rewritten into common and tried
     * again. Example: "/customer/a%20b-macos-c.dmg" is looked up as "customer/a b-macos32-c.dmg"
     * under configuration, configuration/html and the remaining paths.
     */
    public static File findLocalFile(String opath) throws FileNotFoundException
    {
        try
        {
            opath = URLDecoder.decode(opath, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // should never happen
        }
        
        if (opath.startsWith("/"))
        {
            opath = opath.substring(1);
        }

        if(opath.contains("-macos-"))
        {
        	opath = opath.replace("-macos-", "-macos32-");
        }
        
        for (int i = 0; i < FILE_SEARCH_PATHS.length; i++)
        {
            File target = new File(FILE_SEARCH_PATHS[i] + File.separator + opath);

            if (target.exists())
            {
                return target;
            }
        }

        if(isCommonJWrapperFileRequest(opath))
        {
            // The contains check guarantees a '/' after the first folder, so "customer/X" becomes
            // "common/X".
            int slash = opath.indexOf('/');

            opath = "common" + opath.substring(slash);
        }

        for (int i = 0; i < FILE_SEARCH_PATHS.length; i++)
        {
            File f = new File(FILE_SEARCH_PATHS[i] + "/" + opath);

            if (f.exists())
            {
                return f;
            }
        }

        // The message names the path under DEPLOY, although each search path was tried.
        throw new FileNotFoundException("File " + new File("DEPLOY/" + opath).getAbsolutePath() + " not found");
    }

    /**
     * Short form for fixed files: a missing file is printed and answered with 404, while other
     * IOExceptions propagate.
     */
    private void respondFile(String path, String mime, boolean head, boolean crcRequired) throws IOException
    {
        try
        {
        	respondFile(path, mime, head, crcRequired, false, null);    
        }
        catch (FileNotFoundException ex)
        {
        	ex.printStackTrace();
            respondNotFound(head);
        }
    }

    //keyed on the file launch properties path
    static Cache fileLaunchProps = new Cache("WebDownloadServer", 50);
    /**
     * updates_LOCK and updatesCounter count concurrent downloads of each update file.
     */
    static Object updates_LOCK = new Object();
    static Counter updatesCounter = new Counter();

    /**
     * Writes a 200 response for a file found by findLocalFile. It throttles update downloads and
     * rejects files outside the allowed folders. It can inject launch parameters into installers
     * and rewrite HTML and JavaScript. It then sends a CRC digest, a zero-length answer or the
     * body. FileNotFoundException is not caught here and propagates to the caller.
     */
    private void respondFile(String path, String mime, boolean head, boolean crcRequired, boolean javascript, HashMap<String, String> paramsMap) throws IOException
    {
        head = head || isHeadRequest;

        if(CentralDebugging.PX_LOG_ACCESS)
        {
            if(path.contains("customer.html"))
            {
                System.out.println("[WebDownloadServer] [Access] Customer page query from " + incomingIp);
            }
            else if(path.contains("technician.html"))
            {
                System.out.println("[WebDownloadServer] [Access] Technician page query from " + incomingIp);
            }
            else if(path.contains("access.html"))
            {
                System.out.println("[WebDownloadServer] [Access] Access page query from " + incomingIp);
            }
            else if(path.contains("welcome.html"))
            {
                System.out.println("[WebDownloadServer] [Access] Welcome page query from " + incomingIp);
            }
        }


        //detect update downloads to limit how many run at once

        boolean isUpdateFile = false;
        // Update archives are recognised by the .p2.l2 suffix and counted by lowercased path, so
        // each file has its own limit.
        String updateKey = path.toLowerCase(); 

        if(updateKey.endsWith(".p2.l2"))
        {
            isUpdateFile = true;
        }


        if(isUpdateFile)
        {
            synchronized(updates_LOCK)
            {
                int updates_val = updatesCounter.getInt(updateKey, 0);

                // The limit is 10, 20 or 30 concurrent downloads of the same file, depending on
                // switches. A refusal returns before the try below, so no response is written and
                // the counter is left alone.
                if(!CentralDebugging.PX_NO_LIMIT_UPDATES)
                {   
                    if(CentralDebugging.PX_LOW_LIMIT_UPDATES)
                    {
                        if(updates_val >= 10)
                        {
                            System.out.println("[WDS] Refusing update temporarily (" + updates_val + " concurrent updates)");
                            return;
                        }
                    }
                    else if(CentralDebugging.PX_MEDIUM_LIMIT_UPDATES)
                    {
                        if(updates_val >= 20)
                        {
                            System.out.println("[WDS] Refusing update temporarily (" + updates_val + " concurrent updates)");
                            return;
                        }
                    }
                    else if(updates_val >= 30) //max 30 concurrent updates of the same update file
                    {
                        System.out.println("[WDS] Refusing update temporarily (" + updates_val + " concurrent updates)");
                        return;
                    }
                }

                if(CentralDebugging.PX_FAIL_ALL_UPDATES)
                {
                    System.out.println("[WDS] Failing all updates");
                    return;
                }


                //increase counter
                updatesCounter.add(updateKey, 1.0);

                // The counter was raised just above and is lowered in the finally block, so a
                // failed download still releases its slot.
                System.out.println("[WDS] ^" + updatesCounter.getInt(updateKey) + " concurrent updates (" + path + ")");
            }
        }

        try
        {
            String aliasPath = path;

            // hostname comes from configuration, may be replaced by a hostname parameter, and
            // becomes "" when both are missing; it feeds the update URL and the Windows app ID.
            String hostname = ServerConfig.get().hostname;

            if(paramsMap != null)
            {
                String postedHostname = paramsMap.get("hostname");

                if(postedHostname != null)
                {
                    hostname = postedHostname;
                }
            }

            if(hostname == null) hostname = "";

            // Built from the folder named in the request path; see getUpdatedURLFrom.
            String updateURL = getUpdatedURLFrom(path, hostname);

            File requestedFile = findLocalFile(aliasPath);

            // Files outside the allowed folders are answered with 404, the same as missing files.
            if(isInsecure(requestedFile))
            {
                respondNotFound(head);
                return;
            }

            long fileLastModified = requestedFile.lastModified();
            long fileDataLength = requestedFile.length();

            // Installers in the technician, customer or access folders with -online or -offline in
            // their names get launch parameters written into the stream.
            boolean fileShouldBeParameterised = isStandaloneExecutable(requestedFile);

            boolean isRemoteSupportDownload = path.startsWith("/customer");
            boolean isRemoteAccessDownload = path.startsWith("/access");

            Properties parameters = null;
            TechHelpUIArguments techHelpUIArgs = null;

            String requestedLanguage = ServerConfig.get().getServerLanguage();
            String directConnectParameters = null;

            if(paramsMap != null)
            {
                requestedLanguage = paramsMap.get("language");

                if(requestedLanguage == null)
                {
                    requestedLanguage = ServerConfig.get().getServerLanguage();
                }

                String directMachine = paramsMap.get("machine");
                String directMachineFilter = paramsMap.get("machine_filter");
                String machinePassword = paramsMap.get("machinepwd");
                String customerFilter = paramsMap.get("customer_filter");

                // The first present of machine, machine_filter and customer_filter picks the
                // URL-encoded parameter passed on to embed.js, and the same values build the
                // session launch arguments.
                boolean isDirectConnection = directMachine != null || directMachineFilter != null || customerFilter != null;

                if(isDirectConnection)
                {
                    if(directMachine != null)
                    {
                        directConnectParameters = "machine=" + URLEncoder.encode(directMachine, "UTF-8");
                    }
                    else if(directMachineFilter != null)
                    {
                        directConnectParameters = "machine_filter=" + URLEncoder.encode(directMachineFilter, "UTF-8");
                    }
                    else
                    {
                        directConnectParameters = "customer_filter=" + URLEncoder.encode(customerFilter, "UTF-8");
                    }

                    techHelpUIArgs = getTechHelpUIArgsFor(paramsMap, requestedLanguage, hostname, directMachine, machinePassword, directMachineFilter, customerFilter);
                }
            }

            if(fileShouldBeParameterised)
            {
                // fileLaunchProps caches launch parameters for up to 50 files, keyed by canonical
                // path so different request spellings share one entry.
                String fileKey = requestedFile.getAbsoluteFile().getCanonicalPath();

                synchronized(fileLaunchProps)
                {
                    Properties initial = (Properties)fileLaunchProps.getFromCache(fileKey);

                    if(initial == null)
                    {
                        try
                        {
                            JWParameteriser jwp = new JWParameteriser();
                            initial = jwp.getParameters(requestedFile);

                            fileLaunchProps.addToCache(fileKey, initial);
                        }catch(Exception e){ }

                        // When reading fails, an empty set is used and not cached, so the next
                        // download tries again.
                        if(initial == null)
                        {
                            initial = new Properties();
                        }
                    }

                    // A clone is changed per request so the cached set stays as read from the
                    // file.
                    parameters = (Properties)initial.clone();
                }

                // The server splash image goes into the parameters as base64 text.
                byte[] image = ServerBranding.get().getSplashImageBytes(true);
                String base64Image = Base64.byteArrayToBase64(image);


                // A condenser gives remote access installers its own update URL over http, and
                // other installers the primary server's URL.
                if(ProxyServer.INSTANCE.isCondenserNode())
                {
                    if(isRemoteAccessDownload)
                    {
                        System.out.println("[WebDownloadServer-Condenser] Embedding update URL of Condenser into RA installer " + updateURL);
                        parameters.put("update_url", updateURL);
                        parameters.put("def_ra_url_protocol", "http");
                    }
                    else
                    {
                        String primaryURL = ServerConfig.get().condenserForURL;
                        System.out.println("[WebDownloadServer-Condenser] Embedding update URL of Primary server into non-RA installer " + primaryURL);
                        parameters.put("update_url", primaryURL);
                    }
                }
                else
                {
                    System.out.println("[WebDownloadServer] Embedding update URL of " + updateURL);
                    parameters.put("update_url", updateURL);
                }

                // Only the requested language is listed as supported.
                parameters.put("supported_langs", requestedLanguage);
                parameters.put("splash_image", base64Image);
                parameters.put("splash_buffer", "20"); //wait this long before showing splash

                // The failover URL is skipped for remote access installers and when it is empty.
                String failoverURL = ServerConfig.get().failoverCheckURL;

                if(!isRemoteAccessDownload && failoverURL != null && failoverURL.length() > 0)
                {
                    System.out.println("[WebDownloadServer] Embeding failover URL of " + failoverURL);
                    parameters.put("failover_update_url", failoverURL);
                }

                parameters.put("shpkhash", ProxyServer.INSTANCE.getPublicKeyHash());

                // Support installers are told not to request elevation when support sessions are
                // not elevated.
                if(isRemoteSupportDownload && !ServerConfig.get().elevateSupportSessions)
                {
                    parameters.put("requestelevation", "false");
                }

                // Direct-connect downloads carry session launch arguments and start the session
                // UI.
                if(techHelpUIArgs != null)
                {
                    JWLaunchProperties.addAllProperties(parameters, techHelpUIArgs.getPopulatedProperties());
                    parameters.setProperty("gu_virt_app", "SessionUI");
                }

                if(path.contains("/tech"))
                {
                    String normalisedHostname = hostname;

                    if(normalisedHostname != null)
                    {
                        int doubleSlash = normalisedHostname.indexOf("//");

                        if(doubleSlash != -1)
                        {
                            normalisedHostname = normalisedHostname.substring(doubleSlash + 2);
                        }

                        int slash = normalisedHostname.indexOf("/");

                        if(slash != -1)
                        {
                            normalisedHostname = normalisedHostname.substring(0, slash);
                        }

                        char[] array = normalisedHostname.toCharArray();

                        for(int i = 0; i < array.length; i++)
                        {
                            if(!Character.isLetter(array[i]) && !Character.isDigit(array[i]))
                            {
                                array[i] = '_';
                            }
                        }

                        normalisedHostname = new String(array);
                    }

                    parameters.setProperty("windows_app_id", "SimpleHelp.Technician." + normalisedHostname);
                }

                // Known parameter names are copied from the request. Remote access installers also
                // pass every request parameter through SGParameters.
                if(paramsMap != null)
                {
                    for(int i = 0; i < SHParameters.getAllParameters().length; i++)
                    {
                        String propertyKey = SHParameters.getAllParameters()[i];
                        String value = paramsMap.get(propertyKey);

                        if(value != null)
                        {
                            parameters.setProperty(propertyKey, value);
                        }
                    }

                    if(isRemoteAccessDownload)
                    {
                        Iterator<String> keyIt = paramsMap.keySet().iterator();

                        while(keyIt.hasNext())
                        {
                            String key = keyIt.next();
                            String value = paramsMap.get(key);

                            SGParameters.setLaunchProperty(parameters, key, value);
                        }
                    }
                }
            }

            //now generate a return file or stream the file

            byte[] crcResult = null;

            // With crcRequired, the whole file, parameterised when needed, is first written into a
            // CRCOutputStream, and the resulting digest is sent as the body.
            if(crcRequired)
            {
                CRCOutputStream crcOut = new CRCOutputStream();

                if(!fileShouldBeParameterised)
                {
                    writeFileToOutputStream(requestedFile, crcOut);
                }
                else
                {
                    writeParameterisedFileToOutputStream(requestedFile, crcOut, parameters);
                }

                crcResult = crcOut.getDigest();
            }

            boolean dontActuallySend = false;

            if(sendIfLmod != -1L)
            {
                // Within a 10-second tolerance the file counts as unchanged and is not sent. Local
                // 1 000 000 and remote 1 008 000 differ by 8 000 ms, so only headers with length 0
                // go out.
                if(Math.abs(fileLastModified - sendIfLmod) <= 10000L)
                {
                    if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("LASTMOD CHECK (" + myid + "): (not sending file, last mods are same L=" + fileLastModified + ", R=" + sendIfLmod + ", D=" + Math.abs(fileLastModified - sendIfLmod) + ")");
                    dontActuallySend = true;
                }
                else
                {
                    if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("LASTMOD CHECK (" + myid + "): (file has changed, L=" + fileLastModified + ", R=" + sendIfLmod + ", D=" + Math.abs(fileLastModified - sendIfLmod) + ")");
                }
            }

            byte[] javascriptContents = null;
            byte[] htmlContents = null;

            boolean isHTML = requestedFile.getName().endsWith(".html");

            // Headers are buffered from here on. HTML and JavaScript bodies are built in memory
            // below, and their byte counts replace the file length.
            writeWithoutFlush("HTTP/1.1 200 OK");

            if(javascript)
            {
				// JavaScript is read with the platform charset and re-encoded as UTF-8. embed.js
				// gets the requested language's translations and any session launch arguments
				// placed in front.
				String contents = getJavascriptFileContentsts(requestedFile);
				
                if(requestedFile.getName().equals("embed.js"))
                {
					TranslationWrapper wrapper = getTranslationWrapper( requestedLanguage );

					contents = wrapper.getEmbedJSTranslations() + "\n\n" + contents;
                	
                	contents = getTechHelpAppletArgs(techHelpUIArgs) + "\n\n" + contents;
                }

                javascriptContents = contents.getBytes("UTF-8");
                fileDataLength = javascriptContents.length;
                writeWithoutFlush("Content-Type: text/javascript; charset=utf-8");
            }
            else if(isHTML)
            {
                // HTML pages are rewritten for language, direct-connect parameters and branding
                // before their length is taken.
                htmlContents = getHTMLFileContents(requestedFile, requestedLanguage, directConnectParameters).getBytes("UTF-8");
                fileDataLength = htmlContents.length;
                writeWithoutFlush("Content-Type: text/html; charset=utf-8");
            }
            else
            {
                writeWithoutFlush("Content-Type: " + mime);
            }

            boolean wroteContentDisposition = false;
            
            String supportName = ServerBranding.get().getRemoteSupportDownloadName();
            
            // Support downloads are renamed through Content-Disposition when a branded name is
            // set. The tail after the prefix is split at the first '-' and the first '.'. With
            // tail "windows-online.exe", name "Helper" and both keep flags, the result is
            // "Helper-windows-online.exe". A tail that does not split is printed and gets no
            // renaming header.
            if(supportName != null && isRemoteSupportDownload)
            {
                String prefix = "customer/Remote Support-";

                String normpath = URLDecoder.decode(path);

                int index = normpath.indexOf(prefix);

                if(index != -1)
                {
                    String tail = normpath.substring(index + prefix.length());

                    try
                    {
                        int split1 = tail.indexOf('-');
                        int split2 = tail.indexOf('.');

                        String os   = tail.substring(0, split1);
                        String type = tail.substring(split1+1, split2);
                        String postfix = tail.substring(split2);

                        String newname = supportName;

                        if(ServerBranding.get().shouldRemoteSupportDownloadKeepOS())
                        {
                            newname += "-" + os;
                        }
                        
                        if(ServerBranding.get().shouldRemoteSupportDownloadKeepType())
                        {
                            newname += "-" + type;
                        }

                        newname += postfix;

                        writeWithoutFlush("Content-Disposition: attachment; filename=\"" + newname + "\"");
                        wroteContentDisposition = true;
                    }
                    catch(Exception x)
                    {
                        x.printStackTrace();
                    }

                }

            }

            // Other .exe downloads are sent as attachments under the file's own name.
            if(!wroteContentDisposition && path.endsWith(".exe"))
            {
                writeWithoutFlush("Content-Disposition: attachment; filename=\"" + requestedFile.getName() + "\"");
            }

            if(dontActuallySend)
            {
                writeWithoutFlush("Content-Length: 0");
            }
            else
            {
                // The length must match what is written: the digest length for CRC replies,
                // otherwise the file or in-memory body size.
                if(crcRequired)
                {
                    writeWithoutFlush("Content-Length: " + crcResult.length);
                }
                else
                {
                    writeWithoutFlush("Content-Length: " + fileDataLength);
                }
            }

            // Fixed private cache headers and the server banner are followed by the configured
            // extra headers; a header with no value is written as its bare name.
            writeWithoutFlush("Last-Modified: " + sdf.format(new Date(fileLastModified)));
            writeWithoutFlush("Pragma: private");
            writeWithoutFlush("Cache-Control: private, must-revalidate");
            writeWithoutFlush("Server: SimpleHelp/" + VersionUtil.getVersion());

            for(ServerConfig.HTTPHeader header : ServerConfig.get().httpHeaders)
            {
                if(header.value != null)
                {
                    writeWithoutFlush(header.name + ": " + header.value);
                }
                else
                {
                    writeWithoutFlush(header.name);
                }
            }

            // The empty line ends the headers.
            writeWithoutFlush("");

            if(!head)
            {
                if(!crcRequired && CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): (" + fileDataLength + " bytes of binary data content)");

                if(!dontActuallySend)
                {
                    if(crcRequired)
                    {
                        out.write(crcResult);
                    }
                    else
                    {
                        // Parameterised installers are streamed through
                        // writeParameterisedFileToOutputStream. Other files are written from
                        // memory for HTML and JavaScript, or straight from disk.
                        if(!fileShouldBeParameterised)
                        {
                            if(javascript)
                            {
                                out.write(javascriptContents);
                            }
                            else if(isHTML)
                            {
                                out.write(htmlContents);
                            }
                            else
                            {
                                writeFileToOutputStream(requestedFile, out);
                                
                                // With rebranding allowed, a marker line is appended after
                                // branding.properties.
                                if(path.endsWith("branding.properties"))
                                {
                                	if(LicenseConfig.get().allowsRebranding())
                                	{
                                		out.write("\r\nHOSTED_RESALE_BRANDING = yes\r\n".getBytes());
                                	}
                                }
                            }
                        }
                        else
                        {
                            writeParameterisedFileToOutputStream(requestedFile, out, parameters);
                        }
                    }
                }
            }

            // Nothing reaches the client before this flush, apart from what the 4 KB buffer has
            // already pushed out.
            out.flush();
        }
        finally
        {
            // Releases the update slot taken above, even when sending failed.
            if(isUpdateFile) 
            {
                synchronized(updates_LOCK)
                {
                    //decrease counter
                    updatesCounter.add(updateKey, -1.0);

                    System.out.println("[WDS] v" + updatesCounter.getInt(updateKey) + " concurrent updates (" + path + ")");
                }
            }
        }
    }

    /**
     * Allowed root folders, resolved lazily once per connection under allowedPathsLock.
     */
    File[] allowedPaths = null;
    File configutationFolder = null;
    File installFolder = null;

    Object allowedPathsLock = new Object();

    /**
     * Canonicalises the file, then accepts it only when it lies under one of the allowed roots or
     * is a disclaimer file directly in configuration. A ".." left after canonicalisation, or any
     * exception during the check, counts as insecure.
     */
    private boolean isInsecure(File requestedFile) throws IOException 
    {
        requestedFile = requestedFile.getCanonicalFile();

        if(requestedFile.getPath().indexOf("..") != -1)
        {
            System.out.println("[WebDownloadServer] Insecure request (t1) for " + requestedFile);
            return true;
        }

        synchronized(allowedPathsLock)
        {
            if(allowedPaths == null)
            {
                this.configutationFolder = new File("./configuration").getCanonicalFile();
                this.installFolder = new File(".").getCanonicalFile();
                
                allowedPaths = new File[]
                {
                   new File("./DEPLOY").getCanonicalFile(),
                   new File("./images").getCanonicalFile(),
                   new File("./configuration/branding").getCanonicalFile(),
                   new File("./configuration/html").getCanonicalFile(),
                   new File("./configuration/translations").getCanonicalFile(),
                   new File("./lib").getCanonicalFile(),
                   new File("./installer").getCanonicalFile()
                };
            }

            try
            {
	            for(File allowedFile : allowedPaths)
	            {
                    if(FileUtil.isDescendentOf(requestedFile, allowedFile))
	                {
	                    return false;
	                }
	            }

                // disclaimer files directly in the configuration folder are allowed
                if(requestedFile.getParentFile().equals(this.configutationFolder) && requestedFile.getName().startsWith("simplehelpdisclaimer"))
                {
                    return false;
                }

	            System.out.println("[WebDownloadServer] Insecure request for " + requestedFile);

	            return true;
	        } 
	        catch (Throwable t) 
	        {
	        	t.printStackTrace();
	        	return true;
			}
        }
    }

    /**
     * Renders the session launch properties as a JavaScript object of 'key':'value' pairs, both
     * sides escaped for JavaScript strings and the pairs separated by ",\n". Null keys or values
     * are skipped, and no arguments give "".
     */
    private String getTechHelpAppletArgs(TechHelpUIArguments techHelpUIArgs)
    {
        if(techHelpUIArgs != null)
        {
            Properties props = techHelpUIArgs.getPopulatedProperties();
            props.setProperty("gu_virt_app", "SessionUI");

            StringBuffer buffer = new StringBuffer();

            buffer.append("var addAppParams =\n");
            buffer.append("{\n");

            Iterator keyIt = props.keySet().iterator();
            
            // first keeps a comma from being written before the first pair, so the object has no
            // trailing comma.
            boolean first = true;

            while(keyIt.hasNext())
            {
                String key = (String)keyIt.next();
                
                if(key != null)
                {
                	 String value = props.getProperty(key);
                     
                     if(value != null)
                     {
	                     if(!first)
	                     {
	                    	 buffer.append(",\n");
	                     }
	                     
	                     first = false;
	                     
	                     buffer.append("\t'" + StringEscaper.escapeToJavascriptString(key) + "':'" + StringEscaper.escapeToJavascriptString(value) + "'");
                     }
                }
            }

            buffer.append("\n");

            if(buffer.charAt(buffer.length()-1) == ',')
            {
                buffer.substring(0, buffer.length()-1);
            }


            buffer.append("}\n");

            return buffer.toString();
        }
        else
        {
            return "";
        }
    }
    
    /**
     * Fills launch arguments for a direct machine or filter connection. Mode "screen", "file" or
     * "diagnostics" picks the first session view; no mode means screen, and any other value sets
     * no view.
     */
    private TechHelpUIArguments getTechHelpUIArgsFor(HashMap<String, String> paramsMap,
    		String requestedLanguage, String hostname, String directMachine, String machinePassword, 
            String directMachineFilter, String directCustomerFilter) throws MalformedURLException
    {
        TechHelpUIArguments args = new TechHelpUIArguments();

        args.setLanguage(requestedLanguage);
        args.setIsMachine(true);
        args.setHostAndPortFromURL(hostname);
        args.setConnectCustomerOrMachineByID(directMachine);
        args.setConnectCustomerFilter(directCustomerFilter);
        args.setConnectMachineFilter(directMachineFilter);
        args.setSHRetry(true);

        String mode = paramsMap.get("mode");

        if(mode != null)
        {
            if(mode.equals("screen"))
            {
                args.setInitialSessionScreen();
            }
            else if(mode.equals("file"))
            {
                args.setInitialSessionFiles();
            }
            else if(mode.equals("diagnostics"))
            {
                args.setInitialSessionDiagnostics();
            }
        }
        else
        {
            args.setInitialSessionScreen();
        }

        args.setRequestAccess(false);
        args.setViewOnly(false);
        args.setTTSessionID(0L);

        if(machinePassword != null)
        {
            args.setMachinePassword(machinePassword);
        }


        return args;
    }

    private String getUpdatedURLFrom(String path, String hostname) 
    {
        if(!hostname.endsWith("/"))
        {
            hostname += "/";
        }

        if(path.contains("/customer"))
        {
            hostname += "customer";
        }
        else if(path.contains("/technician"))
        {
            hostname += "technician";
        }
        else
        {
            hostname += "access";
        }

        if(hostname.indexOf("://") == -1)
        {
            hostname = "http://" + hostname;
        }
        
        if(hostname.startsWith("https://") && keystoreIsSelfSigned())
        {
            hostname = "http://" + hostname.substring("https://".length());
        }

        if(CentralDebugging.PX_FORCE_SSL_UPDATE_URL)
        {
            int index = hostname.indexOf("://");

            hostname = hostname.substring(index);
            hostname = "https" + hostname;
        }

        return hostname;
    }

    private boolean keystoreIsSelfSigned() 
    {
		return SslToTcp.KEYSTORE.isSelfSigned();
	}

	/**
	 * Waits for the unpacker to finish first, so the files checked and then streamed are complete.
	 */
	private boolean isStandaloneExecutable(File requestedFile)
    {
        if(ProxyServerStartup.UNPACKER_INSTANCE != null) ProxyServerStartup.UNPACKER_INSTANCE.blockUntilDone();

        String parentName = requestedFile.getParentFile().getName();

        if(parentName.equals("technician") || parentName.equals("customer") || parentName.equals("access"))
        {
            String fileName = requestedFile.getName();

            if(fileName.contains("-offline") || fileName.contains("-online"))
            {
                if(CentralDebugging.PX_LOG_ACCESS)
                {
                    System.out.println("[WebDownloadServer] [Download] Application " + parentName + " downloaded from " + incomingIp  + " (" + requestedFile.getName() + ")");
                }
                return true;
            }
        }

        return false;
    }

	/**
	 * Streams a file through the parameteriser in 100 000-byte chunks, passing each block to
	 * nextBlockToBeTransferred before writing it. For a DMG with a known branding block, the 100
	 * 000 bytes at startLocation are replaced by the composite image padded with zeros.
	 */
	private void writeParameterisedFileToOutputStream(File targetFile, OutputStream out, Properties parameters) throws IOException
    {
        StreamParameteriser streamParameteriser = genericParameteriser.newStreamParametiser(parameters);

        FileInputStream fin = new FileInputStream(targetFile);
        BufferedInputStream bin = new BufferedInputStream(fin);
        
        DMGBrandingRepository.DMGBranding brandingForDMG = DMG_BRANDINGS.getBrandingForDMG(targetFile);
        	
        try
        {
			// Composite image: the bottom 100 rows of the repository's splash image are copied
			// into a transparent canvas of the same size, the server splash is drawn centred at
			// the top, and the PNG bytes are cached.
			if(cachedDMGImageBytes == null && brandingForDMG != null)
			{
        		try
        		{
    				BufferedImage originalSplashImage = DMGBrandingRepository.originalSplashImage;
    				
    				BufferedImage tempImage = new BufferedImage(originalSplashImage.getWidth(), originalSplashImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
					
					int yToCopyFrom = originalSplashImage.getHeight() - 100;
					
					for(int y = yToCopyFrom; y < originalSplashImage.getHeight(); y++)
					{
						for(int x = 0; x < originalSplashImage.getWidth(); x++)
						{
							tempImage.setRGB(x, y, originalSplashImage.getRGB(x, y));
						}
					}
    				
          			BufferedImage splashImage = ServerBranding.get().getSplashImage(true);
          			
          			Graphics2D g2d = tempImage.createGraphics();
          			g2d.drawImage(splashImage, (tempImage.getWidth() - splashImage.getWidth()) / 2, 0, null);
          			g2d.dispose();
          			
          			ByteArrayOutputStream bout = new ByteArrayOutputStream();
          			ImageIO.write(tempImage, "png", bout);
    				cachedDMGImageBytes = bout.toByteArray();
        		}
        		catch(Throwable t)
        		{
        			t.printStackTrace();
        		}
        	}
	        
	        if(cachedDMGImageBytes != null && brandingForDMG != null)
	        {
	        	long start = brandingForDMG.startLocation;
	        	long currentIndex = 0;
	        	 
	        	byte[] data = new byte[100000];
	        	
        		for (int readBytes = bin.read(data); readBytes != -1; readBytes = bin.read(data))
        		{
        			// The branding block starts inside this chunk. With start 250 000 and a 100
        			// 000-byte chunk read at 200 000, validBytes is 50 000 and those bytes are
        			// written, followed by the image and the zero padding. The remaining 50 000
        			// block bytes are then read and discarded, so the input skips exactly 100 000
        			// bytes.
        			if(currentIndex <= start && currentIndex + readBytes > start)
        			{
        				// replace the branding block with the cached image, padded with zeros
        				int validBytes = (int)(start - currentIndex);
        				
        				// Blocks go to the parameteriser in the order they are written, with the
        				// image taking the place of the skipped block.
        				streamParameteriser.nextBlockToBeTransferred(data, 0, validBytes);
        				out.write(data, 0, validBytes);
        				
        				streamParameteriser.nextBlockToBeTransferred(cachedDMGImageBytes, 0, cachedDMGImageBytes.length);
        				out.write(cachedDMGImageBytes, 0, cachedDMGImageBytes.length);
        				
        				for(int i = 0; i < 100000 - cachedDMGImageBytes.length; i++) out.write(0);
        				
        				// skip actual data
        				int n = (readBytes - validBytes);
        				
        				for(int k = n; k < 100000; k++) bin.read();
        			}
        			else
        			{	
        				streamParameteriser.nextBlockToBeTransferred(data, 0, readBytes);
        				out.write(data, 0, readBytes);
        			}
        			currentIndex += readBytes;
        		}
	        }
	        else
	        {
        		byte[] data = new byte[100000];
        		for (int readBytes = bin.read(data); readBytes != -1; readBytes = bin.read(data))
        		{
        			streamParameteriser.nextBlockToBeTransferred(data, 0, readBytes);
        			out.write(data, 0, readBytes);
        		}
	        }
        }
        finally
        {
            bin.close();
        }
    }

    /**
     * Copies the file in 100 000-byte chunks without flushing; callers flush.
     */
    private void writeFileToOutputStream(File targetFile, OutputStream out) throws IOException
    {
        FileInputStream fin = new FileInputStream(targetFile);
        BufferedInputStream bin = new BufferedInputStream(fin);
        
        try
        {
	        byte[] data = new byte[100000];
	        
	        for (int readBytes = bin.read(data); readBytes != -1; readBytes = bin.read(data))
	        {
	            out.write(data, 0, readBytes);
	        }
        }
        finally
        {
        	bin.close();
        }
    }

    /**
     * Reads the whole file with the platform default charset.
     */
    private String getJavascriptFileContentsts(File targetFile) throws IOException
    {
        FileInputStream fin = new FileInputStream(targetFile);
        InputStream in = new BufferedInputStream(fin);
        
        String contents = null;
        
        try
        {
        	contents = new String(StreamUtils.readAll(in));
        }
        finally
        {
        	in.close();
        }

        return contents;
    }

    /**
     * Reads the page. For the customer, technician and access pages, it replaces each "embed.js"
     * with a parameterised URL and the default product name with the branded one. Example:
     * language de with machine=abc gives "embed.js?language=de&machine=abc".
     */
    private String getHTMLFileContents(File targetFile, String requestedLanguage, String machineConnectPrameters) throws IOException
    {
        FileInputStream fin = new FileInputStream(targetFile);
        InputStream in = new BufferedInputStream(fin);
        
        String contents = null;
        
        try
        {
        	contents = new String(StreamUtils.readAll(in));
        }
        finally
        {
        	in.close();
        }
        
        String embedJSWithParams = "embed.js?language=" + URLEncoder.encode(requestedLanguage, "UTF-8");
        
        if(machineConnectPrameters != null)
        {
            embedJSWithParams += "&" + machineConnectPrameters;
        }

        if(targetFile.getName().equals("customer.html") || targetFile.getName().equals("technician.html") || targetFile.getName().equals("access.html"))
        {
            contents = contents.replace("embed.js", embedJSWithParams);

            String companyName = ServerBranding.get().getApplicationName(true);
            
            if(companyName != null && !companyName.equals("SimpleHelp") ) 
            {
            	contents = contents.replace("SimpleHelp", companyName);
            }
        }

        return contents;
    }

    /**
     * ASCII encoding turns characters outside ASCII into '?'.
     */
    private void respondString(String s, String mime, boolean head) throws IOException
    {
        byte[] dat = s.getBytes("ASCII");
        respondDat(dat, mime, head);
    }

    /**
     * Like respondDat, but the length comes from the printer and the printer writes the body
     * itself.
     */
    private void respondPrinter(HttpResponsePrinter printer, String mime, boolean head) throws IOException
    {
        head = head || isHeadRequest;
        if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): HTTP/1.1 200 OK");

        if(sendNoCache)
        {
            if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): Cache-Control: no-cache");
            if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): Pragma: no-cache");
        }
        if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): Content-Type: " + mime);
        if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): Content-Length: " + printer.getLength());


        writeWithoutFlush("HTTP/1.1 200 OK");

        if(sendNoCache)
        {
            writeWithoutFlush("Cache-Control: no-cache");
            writeWithoutFlush("Pragma: no-cache"); //obsolete?
        }

        if(setCookie != null)
        {
            String[] cookies = setCookie.split(",");

            for(int i=0; i<cookies.length; i++)
            {
                writeWithoutFlush("Set-Cookie: " + (cookies[i]) + "; Path=/");
            }
        }
        
        if(myKeepalive != -1)
        {
            writeWithoutFlush("Keep-Alive: timeout=" + myKeepalive);
            writeWithoutFlush("Connection: Keep-Alive");
        }

        writeWithoutFlush("Content-Type: " + mime);
        writeWithoutFlush("Content-Length: " + printer.getLength());
        
        if(contentDisposition != null)
        {
            writeWithoutFlush("Content-Disposition: " + contentDisposition);
        }
        
        writeWithoutFlush(""); //end of http headers
        if (!head)
        {
        	if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): (" + printer.getLength() + " bytes of binary data content)");
            printer.writeData(out);
        }
        out.flush();
    }
    
    /**
     * Decrypts the key into a start time and ID to find the recording's .svf, .html and .cfg
     * files. A protected recording with a missing or wrong password gets the password page
     * instead. Otherwise the body is the HTML prefix with the screen size filled in, then the
     * recording's HTML file, then the suffix.
     */
    private void respondVideoHtml(HashMap<String, String> paramsMap, String requestURL, String encryptedKey, boolean head, String postedPassword) throws IOException
    {
        head = head || isHeadRequest;
        String mime = "text/html";

        SessionHistoryRepository.SessionDescriptor videoDetails = SessionHistoryRepository.getDecryptedStartTimeAndID(encryptedKey);

        File videoFile = VideoUtils.getServerVideoFile(videoDetails.startTime, videoDetails.id, ".svf");
        File htmlVideoFile = VideoUtils.getServerVideoFile(videoDetails.startTime, videoDetails.id, ".html");
        File configFile = VideoUtils.getServerVideoFile(videoDetails.startTime, videoDetails.id, ".cfg");

        // An unreadable screen size becomes 0 by 0.
        Dimension screenSize = VideoUtils.getScreenSize(videoFile);

        if(screenSize == null)
        {
            screenSize = new Dimension(0,0);
        }

        String passwordHTML = null;
        byte[] passwordHTMLBytes = null;

        if(configFile.exists())
        {
            VideoUtils.VideoConfig loadConfig = VideoUtils.loadConfig(configFile);
            boolean passwordRequired = loadConfig.hasPassword();

            if(passwordRequired)
            {
                // The posted password is compared with the stored bytes decoded with the platform
                // charset.
                if(postedPassword != null && postedPassword.equals(new String(loadConfig.passwordBytesUTF8)))
                {
                    System.out.println("[WebDownloadServer] Received correct password for recording. Granting access.");
                }
                else
                {
                    passwordHTML = HtmlProvider.getHTMLForRecordingPasswordDialog(paramsMap, requestURL, postedPassword != null);
                    passwordHTMLBytes = passwordHTML.getBytes("UTF8");
                }
            }
        }

        String htmlPrefix = Templates.recordingsHtmlPrefix;
        String htmlSuffix = Templates.recordingsHtmlSuffix;

        htmlPrefix = htmlPrefix.replace("${ScreenWidth}", String.valueOf(screenSize.width));
        htmlPrefix = htmlPrefix.replace("${ScreenHeight}", String.valueOf(screenSize.height));

        byte[] prefixBytes = htmlPrefix.getBytes("UTF8");
        byte[] suffixBytes = htmlSuffix.getBytes("UTF8");

        // The length is the sum of the three parts, or the password page length when that page is
        // sent.
        long totalLength = suffixBytes.length + prefixBytes.length + htmlVideoFile.length();

        if(passwordHTML != null)
        {
            totalLength = (long)passwordHTMLBytes.length;
        }


        if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): HTTP/1.1 200 OK");
        if(sendNoCache)
        {
            if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): Cache-Control: no-cache");
            if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): Pragma: no-cache");
        }
        if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): Content-Type: " + mime);
        if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): Content-Length: " + totalLength);

        writeWithoutFlush("HTTP/1.1 200 OK");

        if(sendNoCache)
        {
            writeWithoutFlush("Cache-Control: no-cache");
            writeWithoutFlush("Pragma: no-cache"); //obsolete?
        }

        if(setCookie != null)
        {
            String[] cookies = setCookie.split(",");

            for(int i=0; i<cookies.length; i++)
            {
                writeWithoutFlush("Set-Cookie: " + (cookies[i]) + "; Path=/");
            }
        }

        writeWithoutFlush("Content-Type: " + mime);
        // HEAD answers advertise length 0.
        if(!head) {
        	writeWithoutFlush("Content-Length: " + totalLength);
        }
        else {
        	writeWithoutFlush("Content-Length: 0");
        }
        
        if(contentDisposition != null)
        {
            writeWithoutFlush("Content-Disposition: " + contentDisposition);
        }
        writeWithoutFlush(""); //end of headers
        if(!head)
        {
            if(passwordHTML != null)
            {
                out.write(passwordHTMLBytes);
            }
            else
            {
                out.write(prefixBytes);
                writeFileToOutputStream(htmlVideoFile, out);
                out.write(suffixBytes);
            }
        }

        out.flush();
    }

    /**
     * Serves "toolbox-resource/<item>/<resource>[/path]" from the toolbox folder, so
     * "toolbox-resource/abc/def/img/a.png" gives item abc, resource def and path "/img/a.png". IDs
     * containing ".." and paths that lead outside the resource folder get 404.
     */
    private void respondToolboxResource(String s, String mime, boolean head, boolean crcRequired) throws IOException
    {
        head = head || isHeadRequest;

        System.out.println("[WebDownloaderServer] Request for resource " + s + " received (" + head + ")");

        int toolboxResourceIndex = s.indexOf("toolbox-resource/");

        if(toolboxResourceIndex != -1)
        {
            s = s.substring(toolboxResourceIndex + "toolbox-resource/".length());

            String[] result = s.split("\\/");

            String itemID = result[0];
            String resourceID = result[1];

            // secondIndex lands on the second '/' of the remainder, where the optional sub-path
            // starts.
            int secondIndex = s.indexOf('/');

            if(secondIndex != -1)
            {
                secondIndex = s.indexOf('/', secondIndex + 1);
            }

            String resourcePath = null;

            if(secondIndex != -1)
            {
                resourcePath = s.substring(secondIndex);
            }

            if(itemID.indexOf("..") != -1 || resourceID.indexOf("..") != -1)
            {
                respondNotFound(head);
                return;
            }

            File resourceFile = ToolBoxConstants.getResourceFile(itemID, resourceID);

            if(resourcePath != null)
            {
                File resourceBase = resourceFile;
                resourceFile = new File(resourceFile, resourcePath);

                if(!isInsideFolder(resourceFile, resourceBase))
                {
                    System.out.println("[WebDownloadServer] Insecure request for " + resourceFile);
                    respondNotFound(head);
                    return;
                }
            }

            long totalLength = resourceFile.length();

            if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): HTTP/1.1 200 OK");
            if(sendNoCache)
            {
                if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): Cache-Control: no-cache");
                if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): Pragma: no-cache");
            }
            if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): Content-Type: " + mime);
            if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): Content-Length: " + totalLength);

            writeWithoutFlush("HTTP/1.1 200 OK");

            if(sendNoCache)
            {
                writeWithoutFlush("Cache-Control: no-cache");
                writeWithoutFlush("Pragma: no-cache"); //obsolete?
            }

            if(setCookie != null)
            {
                String[] cookies = setCookie.split(",");

                for(int i=0; i<cookies.length; i++)
                {
                    writeWithoutFlush("Set-Cookie: " + (cookies[i]) + "; Path=/");
                }
            }

            writeWithoutFlush("Content-Type: " + mime);
            if(!head) {
            	writeWithoutFlush("Content-Length: " + totalLength);
            }
            else {
            	writeWithoutFlush("Content-Length: 0");
            }
            
            if(contentDisposition != null)
            {
                writeWithoutFlush("Content-Disposition: " + contentDisposition);
            }
            writeWithoutFlush(""); //end of headers

            if(!head)
            {
                writeFileToOutputStream(resourceFile, out);
            }

            out.flush();
        }
    }

    /**
     * Compares canonical paths with a separator appended to the folder, so "/data/res" does not
     * accept "/data/resource2/x".
     */
    private static boolean isInsideFolder(File file, File folder) throws IOException
    {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();

        if(!folderPath.endsWith(File.separator))
        {
            folderPath += File.separator;
        }

        return filePath.startsWith(folderPath);
    }

    /**
     * Writes and flushes only the headers; the caller then streams a body of exactly len bytes.
     */
    private void respondDatStream(int len, String mime) throws IOException
    {
        writeWithoutFlush("HTTP/1.1 200 OK");

        if(sendNoCache)
        {
            writeWithoutFlush("Cache-Control: no-cache");
            writeWithoutFlush("Pragma: no-cache"); //obsolete?
        }

        if(setCookie != null)
        {
            String[] cookies = setCookie.split(",");

            for(int i=0; i<cookies.length; i++)
            {
                writeWithoutFlush("Set-Cookie: " + (cookies[i]) + "; Path=/");
            }
        }

        writeWithoutFlush("Content-Type: " + mime);
        writeWithoutFlush("Content-Length: " + len);
        
        if(contentDisposition != null)
        {
            writeWithoutFlush("Content-Disposition: " + contentDisposition);
        }
        
        if(myKeepalive != -1)
        {
            writeWithoutFlush("Keep-Alive: timeout=" + myKeepalive);
            writeWithoutFlush("Connection: Keep-Alive");
        }

        writeWithoutFlush(""); //end of http headers
        out.flush();
    }

    /**
     * Without a timestamp, no Last-Modified header is written.
     */
    private void respondDat(byte[] dat, String mime, boolean head) throws IOException
    {
    	respondDat(dat, mime, head, 0L);
    }
    
    /**
     * Standard 200 writer: no-cache, cookie, type, length, optional Last-Modified, disposition and
     * keep-alive headers, then the body. For HEAD or a null dat, the length is 0 and no body
     * follows.
     */
    private void respondDat(byte[] dat, String mime, boolean head, long lastModified) throws IOException
    {
        head = head || isHeadRequest;
        if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): HTTP/1.1 200 OK");
        if(sendNoCache)
        {
            if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): Cache-Control: no-cache");
            if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): Pragma: no-cache");
        }
        if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): Content-Type: " + mime);
        if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): Content-Length: " + dat.length);

        writeWithoutFlush("HTTP/1.1 200 OK");

        if(sendNoCache)
        {
            writeWithoutFlush("Cache-Control: no-cache");
            writeWithoutFlush("Pragma: no-cache"); //obsolete?
        }

        if(setCookie != null)
        {
            String[] cookies = setCookie.split(",");

            for(int i=0; i<cookies.length; i++)
            {
                writeWithoutFlush("Set-Cookie: " + (cookies[i]) + "; Path=/");
            }
        }

        writeWithoutFlush("Content-Type: " + mime);
                
        if(head || dat == null)
        {	
        	writeWithoutFlush("Content-Length: 0");
        }
        else
        {
        	writeWithoutFlush("Content-Length: " + dat.length);
        }
        
        if(lastModified > 0L)
        {
        	writeWithoutFlush("Last-Modified: " + sdf.format(new Date(lastModified)));
        }
        
        if(contentDisposition != null)
        {
            writeWithoutFlush("Content-Disposition: " + contentDisposition);
        }

        if(myKeepalive != -1)
        {
            writeWithoutFlush("Keep-Alive: timeout=" + myKeepalive);
            writeWithoutFlush("Connection: Keep-Alive");
        }

        writeWithoutFlush(""); //end of http headers
        if (!head && dat != null)
        {
            if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): (" + dat.length + " bytes of binary data content)");
            out.write(dat);
        }
        out.flush();
    }

    /**
     * Writes a text reply with the given status. For HEAD, Content-Length still gives the text
     * length and only the body is left out.
     */
    private void respondString(String first, String s, String mime, boolean head) throws IOException
    {
        head = head || isHeadRequest;
        byte[] dat = s.getBytes("ASCII");

        if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): HTTP/1.1 " + first);
        if(sendNoCache)
        {
            if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): Cache-Control: no-cache");
            if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): Pragma: no-cache");
        }
        if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): Content-Type: " + mime);
        if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): Content-Length: " + dat.length);

        writeWithoutFlush("HTTP/1.1 " + first);

        if(sendNoCache)
        {
            writeWithoutFlush("Cache-Control: no-cache");
            writeWithoutFlush("Pragma: no-cache"); //obsolete?
        }

        if(setCookie != null)
        {
            String[] cookies = setCookie.split(",");

            for(int i=0; i<cookies.length; i++)
            {
                writeWithoutFlush("Set-Cookie: " + (cookies[i]) + "; Path=/");
            }
        }

        writeWithoutFlush("Content-Type: " + mime);
        writeWithoutFlush("Content-Length: " + dat.length);
       
        if(contentDisposition != null)
        {
            writeWithoutFlush("Content-Disposition: " + contentDisposition);
        }
        
        if(myKeepalive != -1)
        {
            writeWithoutFlush("Keep-Alive: timeout=" + myKeepalive);
            writeWithoutFlush("Connection: Keep-Alive");
        }

        writeWithoutFlush(""); //end of http headers
        if (!head)
        {
            if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): (" + dat.length + " bytes of ASCII text based content)");
            out.write(dat);
        }
        out.flush();
    }

    /**
     * 401 with a Basic challenge for the realm; the body follows unless this is HEAD.
     */
    private void respondAuthenticate(byte[] dat, String mime, boolean head, String realm) throws IOException
    {
        head = head || isHeadRequest;
        if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): HTTP/1.1 401 Authorization Required");
        writeWithoutFlush("HTTP/1.1 401 Authorization Required");
        writeWithoutFlush("WWW-Authenticate: Basic realm=\"" + realm + "\"");

        if(sendNoCache)
        {
            writeWithoutFlush("Cache-Control: no-cache");
            writeWithoutFlush("Pragma: no-cache"); //obsolete?
        }

        if(setCookie != null)
        {
            String[] cookies = setCookie.split(",");

            for(int i=0; i<cookies.length; i++)
            {
                writeWithoutFlush("Set-Cookie: " + (cookies[i]) + "; Path=/");
            }
        }

        writeWithoutFlush("Content-Type: " + mime);
        writeWithoutFlush("Content-Length: " + dat.length);

        if(myKeepalive != -1)
        {
            writeWithoutFlush("Keep-Alive: timeout=" + myKeepalive);
            writeWithoutFlush("Connection: Keep-Alive");
        }

        writeWithoutFlush(""); //end of http headers
        if(!head)
        {
            if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): (" + dat.length + " bytes of binary data content)");
            out.write(dat);
        }

        out.flush();
    }


    /**
     * 302 pointing at location, with no-cache headers and an empty body.
     */
    private void respondRedirect(String location) throws IOException
    {
        if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): HTTP/1.1 302 Found");
        writeWithoutFlush("HTTP/1.1 302 Found");
        writeWithoutFlush("Cache-Control: no-cache");
        writeWithoutFlush("Pragma: no-cache"); //obsolete?

        if(setCookie != null)
        {
            String[] cookies = setCookie.split(",");

            for(int i=0; i<cookies.length; i++)
            {
                writeWithoutFlush("Set-Cookie: " + (cookies[i]) + "; Path=/");
            }
        }

        writeWithoutFlush("Location: " + location);
        writeWithoutFlush("Content-type: text/html");
        writeWithoutFlush("Content-length: 0");
        
        if(myKeepalive != -1)
        {
            writeWithoutFlush("Keep-Alive: timeout=" + myKeepalive);
            writeWithoutFlush("Connection: Keep-Alive");
        }

        writeWithoutFlush(""); //end of http headers
        out.flush();

    }

    /**
     * The bad-request answer is a 204 with an empty body.
     */
    private void respondBad(boolean head) throws IOException
    {
        respondString("204 No Content","", "text/html", head);
    }

    private void respondNotFound(boolean head) throws IOException
    {
        respondString("404 Not Found", "404 - Page Not Found", "text/html", head);
    }

    private void respondForbidden(boolean head) throws IOException
    {
        respondString("403 Forbidden", "403 - Forbidden", "text/html", head);
    }

    /**
     * Reads one line; on the first call, the bytes received before construction are put in front
     * of it.
     */
    private String nextLine() throws IOException
    {
        String s = StreamUtils.readLine(in);
        if (initial != null)
        {
            s = new String(initial, "ASCII") + s;
            initial = null;
        }
        return s;
    }

    /**
     * Appends CRLF and writes the line as ASCII into the buffered stream without flushing.
     */
    private void writeWithoutFlush(String s) throws IOException
    {
        s += "\r\n";
        out.write(s.getBytes("ASCII"));
        if(CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) Debugger.info("RESPONSE (" + myid + "): " + s);
    }
}
