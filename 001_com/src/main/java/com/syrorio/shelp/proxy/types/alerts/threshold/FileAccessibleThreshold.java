/*
 * Alert on whether a file named by a pattern exists under a folder. On each timePassed, a name
 * with no * or ? is checked directly as folder/name. A wildcard name instead starts a recursive
 * walk of the folder tree, at most once every two minutes. The result is compared with exists,
 * which picks presence or absence as the firing condition, and is passed to updateTriggeredState.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.message.Message;
import utils.string.SimpleRegex;

public class FileAccessibleThreshold extends Alert
{
	public static final Object ID="FileAccessibleTrigger";

	@Override
	public boolean canCreateCorollary()
	{
		return(true);
	}

	@Override
	public String getTypeNameKey()
	{
		return("ALERT_FILE_ACCESS_NAME");
	}

	@Override
	public String getTypeDescKey()
	{
		return("ALERT_FILE_ACCESS_DESC");
	}

	@Override
	public String getTypeIconKey()
	{
		return("images/48/general/database.png");
	}
	
	@Override
	public String getTypeOverlayKey()
	{
		return("images/24/general/tick.png");
	}

	@Override
	public String getDefaultName()
	{
		if (exists) return(Language.get("ALERT_FILE_EXISTS",new Object[]{nameMatch,searchFolder}));
		return(Language.get("ALERT_FILE_NOTEXISTS",new Object[]{nameMatch,searchFolder}));
	}
	
	@Override
	public Alert createCorollary()
	{
		FileAccessibleThreshold clone=(FileAccessibleThreshold)cloneWithNewID();
		clone.exists=!clone.exists;
		return(clone);
	}

	String searchFolder="";
	String nameMatch="mydocument.doc";
	boolean exists=true;
	
	public void setTriggerOnFileExists(String folder,String match,boolean exists)
	{
		this.searchFolder=folder;
		this.nameMatch=match;
		this.exists=exists;
	}
	
	public boolean getTriggerIfExists()
	{
		return(exists);
	}
	
	public String getSearchFolder()
	{
		return(searchFolder);
	}
	
	public String getNameMatch()
	{
		return(nameMatch);
	}

	@Override
	public boolean isServerSideOnly()
	{
		return false;
	}

	@Override
	public void toMessage(Message m)
	{
		// Field order here must match fromMessage exactly, because reading back is positional.
		super.toMessage(m);
		m.append(searchFolder);
		m.append(nameMatch);
		m.append(exists);
	}

	@Override
	public void fromMessage(Message m)
	{
		super.fromMessage(m);
		searchFolder=m.getNextString();
		nameMatch=m.getNextString();
		exists=m.getNextBoolean();
	}
	
	/**
	 * Time of the last wildcard walk in SafeClock milliseconds; starting at zero lets the first
	 * call search at once.
	 */
	long lastSearched=0;

	@Override
	public void timePassed()
	{
		long now=SafeClock.currentTimeMillis();
		
		boolean doSearch=false;
		
		if (nameMatch.indexOf('*')!=-1 || nameMatch.indexOf('?')!=-1) doSearch=true;
		
		boolean state;
		
		if (doSearch)
		{
			// Calls within 120000 ms of the last walk return without updating the triggered state;
			// plain-name checks have no such limit.
			if ((now-lastSearched)<120000) return;
			lastSearched=now;
			
			boolean found=search(new File(searchFolder));
			if (found && exists) state=true;
			else if (!found && !exists) state=true;
			else state=false;
		}
		else
		{
			File f=new File(searchFolder,nameMatch);
			
			if (f.exists())
			{
				if (exists) state=true;
				else state=false;
			}
			else
			{
				if (!exists) state=true;
				else state=false;
			}
		}
		
		updateTriggeredState(state);
	}

	/**
	 * Depth-first walk that returns true at the first plain file whose whole name matches
	 * nameMatch. A subfolder is searched fully before the later entries of its parent, and folder
	 * names themselves are never matched.
	 */
	private boolean search(File folder)
	{
		File[] files=folder.listFiles();
		// listFiles gives null for a missing, unreadable or non-directory path, which is treated
		// as not found.
		if (files==null) return(false);
		
		for (File f:files)	
		{
			if (f.isDirectory())
			{
				if (search(f)) return(true);
				continue;
			}
			
			Pattern p=SimpleRegex.simpleToPattern(nameMatch,false);
			Matcher m=p.matcher(f.getName());
			if (m.matches()) return(true);
		}
		
		return(false);
	}
}
