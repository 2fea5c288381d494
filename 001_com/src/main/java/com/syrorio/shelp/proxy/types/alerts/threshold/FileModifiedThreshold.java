/*
 * Alert on how long ago a file was last modified, compared with an age limit in milliseconds. Each
 * timePassed reads the file's last-modified time and computes its age from the system clock.
 * Depending on older, it fires when the file is older than the limit or when it is not. Debug
 * lines print each step when the CentralDebugging flag is set. createCorollary flips older, and
 * path, limit and flag follow the base fields in the message.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.io.File;

import utils.message.Message;

public class FileModifiedThreshold extends Alert
{
	public static final Object ID="FileModifiedTrigger";

	@Override
	public boolean canCreateCorollary()
	{
		return(true);
	}

	@Override
	public String getTypeNameKey()
	{
		return("ALERT_FILE_MOD_NAME");
	}

	@Override
	public String getTypeDescKey()
	{
		return("ALERT_FILE_MOD_DESC");
	}

	@Override
	public String getTypeIconKey()
	{
		return("images/48/general/database.png");
	}

	@Override
	public String getTypeOverlayKey()
	{
		return("images/24/general/history.png");
	}

	@Override
	public String getDefaultName()
	{
		// The limit is shown in minutes: the default 86400000 ms becomes 1440.0.
		if (older) return(Language.get("ALERT_FILE_OLDER",new Object[]{(maxAgeMS/(60.0*1000.0))+""}));
		return(Language.get("ALERT_FILE_NEWER",new Object[]{(maxAgeMS/(60.0*1000.0))+""}));
	}
	
	@Override
	public Alert createCorollary()
	{
		FileModifiedThreshold clone=(FileModifiedThreshold)cloneWithNewID();
		clone.older=!clone.older;
		return(clone);
	}

	String path="backupexample.dat";
	long maxAgeMS=86400000;
	/**
	 * Defaults to false, so a new instance fires while the file is recent.
	 */
	boolean older;
	
	public void setTriggerOn(String file,long maxAgeMS,boolean trigIfOlder)
	{
		this.path=file;
		this.maxAgeMS=maxAgeMS;
		this.older=trigIfOlder;
	}
	
	public String getFilePath()
	{
		return(path);
	}
	
	public long getThresholdMS()
	{
		return(maxAgeMS);
	}
	
	public boolean getTriggerIfOlder()
	{
		return(older);
	}

	@Override
	public boolean isServerSideOnly()
	{
		return false;
	}

	@Override
	public void toMessage(Message m)
	{
		super.toMessage(m);
		
		m.append(path);
		m.append(maxAgeMS);
		m.append(older);
	}

	@Override
	public void fromMessage(Message m)
	{
		super.fromMessage(m);
		
		path=m.getNextString();
		maxAgeMS=m.getNextLong();
		older=m.getNextBoolean();
	}
	
	@Override
	public void timePassed()
	{
		File f=new File(path);
		
		if (CentralDebugging.ALERT_FILE_MODIFIED_DEBUG) System.out.println("[FileModifiedThreshold] Checking last modified for "+f.getAbsolutePath());
		
		long lastMod=0;
		// A missing file keeps lastMod at 0, so its age is the whole current clock value and it
		// counts as older than the default one-day limit.
		if (f.exists()) lastMod=f.lastModified();
		
		if (CentralDebugging.ALERT_FILE_MODIFIED_DEBUG) System.out.println("[FileModifiedThreshold] Current last modified is "+lastMod+" fileExists:"+f.exists());
		
		// An age equal to maxAgeMS is not older: with the default 86400000, a file modified
		// exactly one day ago counts as newer.
		boolean fileOlder=(System.currentTimeMillis()-lastMod)>maxAgeMS;
		
		if (CentralDebugging.ALERT_FILE_MODIFIED_DEBUG) System.out.println("[FileModifiedThreshold] File older than "+maxAgeMS+": "+fileOlder);
		
		boolean state;
		
		if (fileOlder && older)
		{
			state=true;
			if (CentralDebugging.ALERT_FILE_MODIFIED_DEBUG) System.out.println("[FileModifiedThreshold] Triggered 1 ("+fileOlder+","+older+")");
		}
		else if (!fileOlder && !older)
		{
			state=true;
			if (CentralDebugging.ALERT_FILE_MODIFIED_DEBUG) System.out.println("[FileModifiedThreshold] Triggered 2 ("+fileOlder+","+older+")");
		}
		else
		{
			state=false;
			if (CentralDebugging.ALERT_FILE_MODIFIED_DEBUG) System.out.println("[FileModifiedThreshold] Reset ("+fileOlder+","+older+")");
		}
		
		updateTriggeredState(state);
	}
}
