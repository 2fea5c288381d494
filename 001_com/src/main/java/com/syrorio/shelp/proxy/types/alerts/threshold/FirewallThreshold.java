/*
 * Alert on whether an active firewall is present, checked differently on each platform. On
 * Windows, securityStats looks for a security product that is a firewall, active and up to date.
 * On macOS, timePassed reads the application firewall's globalstate setting with the defaults
 * command. On Linux, timePassed passes false. triggerIfMissing chooses whether the missing or the
 * verified case fires, and createCorollary flips it.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.util.ArrayList;

import utils.message.Message;
import utils.osstats.av.SecurityProduct;
import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;

public class FirewallThreshold extends Alert
{
	public static final Object ID="FirewallTrigger";
	
	@Override
	public boolean canCreateCorollary()
	{
		return(true);
	}
	
	@Override
	public Alert createCorollary()
	{
		FirewallThreshold clone=(FirewallThreshold)cloneWithNewID();
		clone.triggerIfMissing=!clone.triggerIfMissing;
		return(clone);
	}
	
	/**
	 * True fires when no working firewall is found; false fires when one is.
	 */
	boolean triggerIfMissing=true;
	
	@Override
	public String getTypeNameKey()
	{
		return("ALERT_PROC_FW_NAME");
	}

	@Override
	public String getTypeDescKey()
	{
		return("ALERT_PROC_FW_DESC");
	}

	@Override
	public String getTypeIconKey()
	{
		return("images/48/general/internet.png");
	}

	@Override
	public String getTypeOverlayKey()
	{
		return("images/24/general/block.png");
	}
	
	@Override
	public String getDefaultName()
	{
		if (triggerIfMissing) return(Language.get("ALERT_FW_NOTVERIFIED"));
		return(Language.get("ALERT_FW_VERIFIED"));
	}
	
	public void setTriggerIfMissing(boolean b)
	{
		triggerIfMissing=b;
	}
	
	public boolean getTriggerIfMissing()
	{
		return(triggerIfMissing);
	}

	@Override
	public void toMessage(Message m)
	{
		super.toMessage(m);
		
		m.append(triggerIfMissing);
	}

	@Override
	public void fromMessage(Message m)
	{
		super.fromMessage(m);
		
		triggerIfMissing=m.getNextBoolean();
	}
	
	@Override
	public boolean isServerSideOnly()
	{
		return false;
	}
	
	@Override
	public void securityStats(ArrayList<SecurityProduct> secs)
	{
		// Only Windows results are used here; other platforms are handled in timePassed.
		if (OS.isWindows()==false) return;
		
		boolean foundAndOk=false;
		
		for (SecurityProduct sec:secs)
		{
			// One qualifying product is enough; later products in the loop cannot clear the flag.
			if (sec.isFirewall() && sec.isActive() && sec.isUpToDate()) foundAndOk=true;
		}
		
		if (foundAndOk)
		{
			if (!triggerIfMissing) updateTriggeredState(true);
			else updateTriggeredState(false);
		}
		else
		{
			if (triggerIfMissing) updateTriggeredState(true);
			else updateTriggeredState(false);
		}
	}
	
	long transientT=0;

	@Override
	public void timePassed()
	{
		if (OS.isMacOS())
		{
			long now=SafeClock.currentTimeMillis();
			
			if ((now-transientT)>(1000*30))
			{
				try
				{
					String[] results=RunCommandGetOutput.runCommandGetOutput(new String[]{"defaults","read","/Library/Preferences/com.apple.alf","globalstate"});
					
					String output=results[0];
					
					output=output.trim();
					
					// The output is parsed as a bare integer; 0 is read as firewall off and any
					// other value as on.
					int state=Integer.parseInt(output);
					
					if (state==0)
					{
						if (triggerIfMissing) updateTriggeredState(true);
						else updateTriggeredState(false);
					}
					else
					{
						if (triggerIfMissing) updateTriggeredState(false);
						else updateTriggeredState(true);
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		else if (OS.isLinux())
		{
			updateTriggeredState(false);
		}
	}
	
	/**
	 * Runs one check on a default instance, which acts only on macOS and Linux.
	 */
	public static void main(String[] args) throws Exception
	{
		new FirewallThreshold().timePassed();
	}
}
