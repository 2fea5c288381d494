/*
 * Alert on the size of one file against a kilobyte limit, checked on every timePassed. over picks
 * whether a size above the limit, or one at or below it, fires. createCorollary flips that choice,
 * and the path, limit and flag are serialized after the base fields in a fixed order.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.io.File;

import utils.message.Message;

public class FileLengthThreshold extends Alert
{
	public static final Object ID="FileLengthTrigger";

	@Override
	public boolean canCreateCorollary()
	{
		return(true);
	}

	@Override
	public String getTypeNameKey()
	{
		return("ALERT_FILE_LENGTH_NAME");
	}

	@Override
	public String getTypeDescKey()
	{
		return("ALERT_FILE_LENGTH_DESC");
	}

	@Override
	public String getTypeIconKey()
	{
		return("images/48/general/database.png");
	}

	@Override
	public String getTypeOverlayKey()
	{
		return("images/24/general/measure.png");
	}

	@Override
	public String getDefaultName()
	{
		if (over) return(Language.get("ALERT_FILE_LARGER",new Object[]{maxKB+"kb"}));
		return(Language.get("ALERT_FILE_SMALLER",new Object[]{maxKB+"kb"}));
	}
	
	@Override
	public Alert createCorollary()
	{
		FileLengthThreshold clone=(FileLengthThreshold)cloneWithNewID();
		clone.over=!clone.over;
		return(clone);
	}

	String path="mylogfile.log";
	long maxKB=100000;
	/**
	 * Defaults to false, so a new instance fires while the file is at or under the limit.
	 */
	boolean over;
	
	public void setTriggerOnFileLength(String file,long maxKB,boolean over)
	{
		this.path=file;
		this.maxKB=maxKB;
		this.over=over;
	}
	
	public boolean getTriggerIfOver()
	{
		return(over);
	}
	
	public String getFilePath()
	{
		return(path);
	}
	
	public long getThresholdKB()
	{
		return(maxKB);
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
		m.append(maxKB);
		m.append(over);
	}

	@Override
	public void fromMessage(Message m)
	{
		super.fromMessage(m);
		path=m.getNextString();
		maxKB=m.getNextLong();
		over=m.getNextBoolean();
	}

	@Override
	public void timePassed()
	{
		File f=new File(path);
		
		long len=0;
		// A missing file counts as length 0 and is treated as under the limit.
		if (f.exists()) len=f.length();
		
		// The limit is converted to bytes at 1024 per KB: the default 100000 gives 102400000
		// bytes, and a file of exactly that size is not bigger.
		boolean fileBigger=(len>(maxKB*1024));
		boolean state;
		
		if (fileBigger && over) state=true;
		else if (!fileBigger && !over) state=true;
		else state=false;
		
		updateTriggeredState(state);
	}
}
