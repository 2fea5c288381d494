/*
 * Finds the Windows terminal-services session this process runs in: its session id, whether it is
 * the console session, the user name and that user's SID. The constructor does all detection. It
 * tries native calls first and falls back to parsing the output of the query session command. A
 * SID is found by matching the user name against a Win32_UserAccount list, which wmic loads once
 * into static fields under their own lock. The static accessor runs one construction on a worker
 * thread that concurrent callers share and join, and keeps the result until it is cleared.
 */
package com.syrorio.shelp.util;

import com.syrorio.utils.NativeUtils;

import java.io.File;

import utils.osstats.winutils.WmicUtil;
import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;
import utils.string.CharStack;

public class WSessionInfo {
	
	private File queryAbsolutePathFile = null;
	private int id;
	private String user,sid;
	private boolean isConsole;
	
	public String getSessionUsername(){return user;}
	public String getSessionSid(){return sid;}
	public int getSessionID(){return id;}
	public boolean isSessionConsole(){return isConsole;}
	
	public static void main(String[] args)
	{
		new WSessionInfo();
	}
	
	private static Object LOCK = new Object();
	/**
	 * The one worker shared by concurrent callers; it stays set after finishing, so later calls
	 * join a dead thread and return the stored info at once.
	 */
	private static WSessionThread thread = null;
	private static WSessionInfo info = null;
	/**
	 * Drops the shared worker and result so the next getStaticWSessionInfo_Slow call starts a
	 * fresh detection.
	 */
	public static void clearStaticWSessionInfo()
	{
		synchronized(LOCK)
		{
			thread = null;
			info = null;
		}
	}
	/**
	 * Returns null off Windows; otherwise blocks until the worker finishes, and if the join fails
	 * it still returns whatever info holds, possibly null.
	 */
	public static WSessionInfo getStaticWSessionInfo_Slow()
	{
		System.out.println("[WSessionInfo] getStaticWSessionInfo called.");
		if(!OS.isWindows()) return null;
		WSessionThread th;
		synchronized(LOCK)
		{
			if(thread == null)
			{
				thread = new WSessionThread();
				thread.start();
			}
			// The thread is copied under the lock but joined outside it, so the slow detection
			// never holds LOCK and other callers can join the same worker.
			th = thread;
		}
		try
		{
			th.join();
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
		return info;
	}
	static class WSessionThread extends Thread
	{
		@Override
		public void run()
		{
			WSessionInfo inf = new WSessionInfo();
			info = inf;
		}
	}
	
	public WSessionInfo()
	{
		System.out.println("[WSessionInfo] New session info requested.");
		init();
	}
	
	private void init()
	{
		boolean nativeDetectionOk = false;
		// Defaults of session 0 and console stay in place if every detection path fails before
		// overwriting them.
		isConsole = true;
		id = 0;
		boolean redetectUsername = false;
		try
		{
			System.out.println("[WSessionInfo] Trying native session detection...");
			
			id = NativeUtils.getInstance().getTsMySessionId();
			System.out.println("[WSessionInfo] natively detected session as "+id);
			int consoleId = NativeUtils.getInstance().getTsConsoleSessionId();
			System.out.println("[WSessionInfo] natively detected console as "+consoleId);
			// Throwing here sends control to the catch with nativeDetectionOk still false, so the
			// query session fallback runs.
			if(id == NativeUtils.TS_GET_SESSION_FAILED || consoleId == NativeUtils.TS_GET_SESSION_FAILED) throw new Exception("Failed to natively detect session");
			if(id != consoleId) isConsole = false;
			else isConsole = true;
			user = NativeUtils.getInstance().getUsernameForSession(id);
			
			// Each candidate name (native session user, then USERNAME, then user.name) is accepted
			// only if a SID is found for it; if none matches, only the user name is re-read from
			// query session, keeping the native id and console flag.
			if(! getSidFromUser(true))
			{
				user = WEnv.getEnv("USERNAME");
				System.out.println("[WSessionInfo] natively detected user as "+user);
				if(! getSidFromUser(false))
				{
					user = System.getProperty("user.name");
					System.out.println("[WSessionInfo] non-natively redetected user as "+user);
					if(! getSidFromUser(false))
					{
						redetectUsername = true;
					}
				}
			}
			nativeDetectionOk = true;
		}
		catch(Throwable t)
		{
			System.out.println("[WSessionInfo] Native session detection not possible...");
			// Only a failed own-session id is reset to 0; if just the console id failed, id keeps
			// its native value.
			if(id == NativeUtils.TS_GET_SESSION_FAILED) id = 0;
		}
		
		if(!nativeDetectionOk || redetectUsername)
		{	
			String out[];
			try
			{
				System.out.println("[WSessionInfo] Trying alternative windows current session detection...");
				out = RunCommandGetOutput.runCommandGetOutputThrowErrors("query session");
			}
			catch(Throwable t)
			{
				System.out.println("[WSessionInfo] Error: "+t.getMessage());
				System.out.println("[WSessionInfo] Trying alternative windows current session detection...");
				try
				{
					// WEnv is used to obtain WINDIR-- NativeUtils is not essential here
					NativeUtils nutils = null;
					try
					{
						nutils = NativeUtils.getInstance();
						System.out.println("[WSessionInfo] Got NativeUtils OK in WSessionInfo, trying alternative windows current session detection");
					}
					catch(Throwable nt)
					{
						System.out.println("[WSessionInfo] Unable to load NativeUtils in WSessionInfo, will use WEnv ("+nt+"), trying alternative windows current session detection");
					}
					
					String windir = WEnv.getEnv("WINDIR").trim();
					
					System.out.println("[WSessionInfo] Windir is '"+windir+"'");
					
					// Ensures paths join correctly, e.g. "C:\Windows" becomes
					// "C:\Windows\System32\query.exe" rather than "C:\WindowsSystem32\query.exe".
					if(!windir.endsWith("\\")) windir+= "\\";
					File queryexe = new File(windir+"System32\\dllcache\\query.exe");
					if(!queryexe.exists()) queryexe = new File(windir+"System32\\query.exe");
					if(!queryexe.exists()) queryexe = new File(windir+"sysnative\\query.exe");
					if(!queryexe.exists()) queryexe = new File(windir+"SysWOW64\\query.exe");
					if(!queryexe.exists())
					{
						queryexe = searchForQuery(windir);
						if(queryexe != null) System.out.println("[WSessionInfo] Search for query returned: "+queryexe.getAbsolutePath());
					}
					
					out = RunCommandGetOutput.runCommandGetOutputThrowErrors("\""+queryexe.getAbsolutePath()+"\" session");
				}
				catch(Throwable tt)
				{
					System.out.println("[WSessionInfo] Windows current session detection not possible ("+tt+")");
					tt.printStackTrace();
					// On this path id (0 if its native lookup failed), isConsole, user and sid
					// keep whatever the native attempt left.
					return;
				}
			}
			// out[0] holds the command's standard output; out[1] is printed as stderr elsewhere.
			String output = out[0].trim();
			if(output.trim().length() == 0)
			{
				System.out.println("[WSessionInfo] no output from session query...\n\n");
			}
			
			// example output when fully logged in:
			//        SESSIONNAME       USERNAME                 ID  STATE   TYPE        DEVICE 
			//       >console           administrator             1  Active                    
			  
			
			// example output when rdp session open but no active windows user logged in:
			//		SESSIONNAME       USERNAME                 ID  STATE   TYPE        DEVICE 
			//		rdp-tcp                                 65536  Listen                    
			// >console                                          0  Active                    
			
			String[] lines = output.split("\n");
			System.out.println("[WSessionInfo] picked out zero line:\n"+lines[0]);
			// Backing up six characters before the ID header keeps a number wider than the header,
			// such as 65536, inside the substring; popWhitespace then skips the gap before it.
			int idIndex = lines[0].indexOf("ID");
			if(idIndex == -1)
			{
				System.out.println("[WSessionInfo] Unable to find ID index in session query...\n\n");
				idIndex = 36; // e.g. position 36 in previous example
			}
			else idIndex-=6;
			int userIndex = lines[0].indexOf("USERNAME");
			if(userIndex == -1)
			{
				System.out.println("[WSessionInfo] Unable to find username index in session query...\n\n");
				userIndex = 19; // e.g. position 19 in previous example
			}
			String active = null;
			// Lines are tested untrimmed and the last one beginning with ">" wins; trimming
			// happens only after selection.
			for(int k=1; k<lines.length; k++) if(lines[k].startsWith(">")) active = lines[k].trim();
			// have picked out the active line
			System.out.println("[WSessionInfo] picked out active line:\n"+active);
			// With no marked session line, the fields keep what the native attempt left.
			if(active == null) return;
			
			if(!redetectUsername)
			{
				// Console status comes only from the session name prefix of the marked line.
				isConsole = active.startsWith(">console");
				if(isConsole) System.out.println("[WSessionInfo] current session is console");
				else System.out.println("[WSessionInfo] current session is not console");
			}
			
			if(!redetectUsername)
			{
				try
				{			
					// A parse failure here keeps the earlier id, which is 0 or the native value.
					CharStack cs = new CharStack(active.substring(idIndex));
					cs.popWhitespace();
					id = (int)cs.popInteger();
					System.out.println("[WSessionInfo] picked out ID "+id);
				}
				catch (Exception x)
				{
					x.printStackTrace();
				}
			}
			try
			{
				CharStack cs = new CharStack(active.substring(userIndex));
				cs.popWhitespace();
				user = cs.popText(true);
				System.out.println("[WSessionInfo] picked out Username "+user);
			}
			catch (Exception x)
			{
				x.printStackTrace();
			}
			// The result is ignored; on no match sid ends up as the empty string.
			getSidFromUser(false);
		}
	}

	private File searchForQuery(String windir) 
	{
		// queryAbsolutePathFile is reused only if it still exists on disk.
		if(queryAbsolutePathFile != null && queryAbsolutePathFile.exists()) return queryAbsolutePathFile;
		System.out.println("[WSessionInfo] Cannot find query.exe. Searching...");
		File directory = new File(windir+"winsxs");
		return searchForQuery(directory, 2); // search at most two levels below winsxs
	}

	/**
	 * Depth-first search that descends into a subdirectory before testing the child's own name.
	 * Tracing depth 2 from winsxs: names are tested in winsxs, in its subdirectories (depth 1) and
	 * in theirs (depth 0, no further recursion), so a file up to three levels below winsxs is
	 * found. Names are compared case-insensitively, and an unreadable directory gives null from
	 * listFiles and is skipped.
	 */
	private File searchForQuery(File directory, int depth) 
	{
		if(directory == null) return null;
		if(!directory.exists()) return null;
		File[] children = directory.listFiles();
		if(children == null) return null;
		for(int i=0; i<children.length; i++)
		{
			File child = children[i];
			if(child == null) continue;
			if(child.isDirectory() && depth!=0)
			{
				File result = searchForQuery(child, depth-1);
				if(result != null) return result;
			}
			if(child.getName().toLowerCase().equals("query.exe")) return child;
		}
		return null;
	}
	
	
	// account name/sid list from wmic, loaded once and shared
	private static Object userList_LOCK = new Object();
	/**
	 * lines being non-null marks the list as loaded; out keeps the raw stdout/stderr pair for
	 * later diagnostics.
	 */
	private static String[] lines; private static String[] out;
	private static void slowLoadAllUserSids()
	{
		synchronized(userList_LOCK)
		{
			if(lines != null) return;
			
			// 'warm up' wmic with a dummy command
			System.out.println("[WSessionInfo] warming up wmic");
			// This first result is discarded, since the next call overwrites out.
			out = WmicUtil.launchWmicCommandGetOutput(new String[] {"registry","get","status"});
			System.out.println("[WSessionInfo] calling wmic");
			out = WmicUtil.launchWmicCommandGetOutput(new String[] {"PATH","Win32_UserAccount","get","name,sid"});
			System.out.println("[WSessionInfo] done calling wmic");
						
			String output = out[0].trim();
			if(output.trim().length() == 0)
			{
				System.out.println("[WSessionInfo] empty account query...\n\nSTDOUT["+out[0]+"]\n\nSTDERR["+out[1]+"]\n\n");
			}
			
			// Even empty output yields a one-element array, so the load is never retried and
			// lookups find no rows after the header.
			lines = output.split("\n");
		}
	}
	/**
	 * Scans the cached account rows for the first name equal to user, using case-sensitive
	 * String.equals, so "Administrator" does not match "administrator". A null user is treated as
	 * empty. On no match, or on an exception while loading, sid becomes "" and the result is
	 * false; on a match sid is that row's SID and the result is true.
	 */
	private boolean getSidFromUser(boolean currentUser) 
	{
		if(user == null) user = "";
		System.out.println("[WSessionInfo] WARNING: forced to call old WMIC session detection");
		sid = null;
		
		try
		{
			slowLoadAllUserSids();
			// Row 0 is the column header of the wmic output and is skipped.
			for(int i=1; i<lines.length; i++) // input format is "PATH Win32_UserAccount get name,sid"
			{
				try
				{
					CharStack cs = new CharStack(lines[i]);
					cs.popWhitespace();
					String wuser = cs.popText(true);
					cs.popWhitespace();
					String wsid = cs.popText(true);
					if(user.equals(wuser))
					{
						sid   = wsid;
						System.out.println("[WSessionInfo] picked out SID "+sid);
						break;
					}
				}
				catch (Exception xx)
				{
					// A malformed row is logged and skipped without ending the scan.
					System.out.println("[WSessionInfo] unable to parse line: "+lines[i]);
				}
			}
			if(sid == null)
			{
				System.out.println("[WSessionInfo] unable to pick sid from account query...\n\nSTDOUT["+out[0]+"]\n\nSTDERR["+out[1]+"]\n\n");
				sid = "";
				return false;
			}
			return true;
		}
		catch(Exception x)
		{
			if(sid == null) sid = "";
		}
		return false;
	}
	
}
