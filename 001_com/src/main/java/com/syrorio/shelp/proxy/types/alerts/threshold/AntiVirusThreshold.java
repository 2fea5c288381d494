/*
 * An alert that checks whether a working antivirus product is present. It is fed a list of
 * security products and sets its triggered state from whether any non-firewall product is both
 * active and up to date, inverted by triggerIfMissing. The three flags travel in messages after
 * the base Alert fields.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.util.ArrayList;

import utils.message.Message;
import utils.osstats.av.SecurityProduct;
import utils.ostools.OS;

public class AntiVirusThreshold extends Alert
{
	public static final Object ID = "AntiVirusTrigger";

	@Override
	public Alert createCorollary()
	{
		// The corollary is a copy with a new ID that fires in the opposite case: when protection
		// is verified rather than missing.
		AntiVirusThreshold clone = (AntiVirusThreshold)cloneWithNewID();
		clone.triggerIfMissing = !clone.triggerIfMissing;
		return clone;
	}
	
	@Override
	public boolean canCreateCorollary()
	{
		return true;
	}

	/**
	 * When true, the alert fires when no suitable product is found; when false, it fires when one
	 * is found.
	 */
	boolean triggerIfMissing = true;
	boolean triggerWindows = true;
	boolean triggerMac = true;

	@Override
	public String getTypeNameKey()
	{
		return "ALERT_PROC_AV_NAME";
	}

	@Override
	public String getTypeDescKey()
	{
		return "ALERT_PROC_AV_DESC";
	}

	@Override
	public String getTypeIconKey()
	{
		return "images/48/general/desktop_layout.png";
	}

	@Override
	public String getTypeOverlayKey()
	{
		return "images/48/general/antivirus.png";
	}

	@Override
	public String getDefaultName()
	{
		if (triggerIfMissing) return Language.get("ALERT_AV_NOTVERIFIED");
		else return Language.get("ALERT_AV_VERIFIED");
	}

	public void setTriggerIfMissing(boolean b)
	{
		triggerIfMissing = b;
	}

	public boolean getTriggerIfMissing()
	{
		return triggerIfMissing;
	}

	@Override
	public void toMessage(Message m)
	{
		super.toMessage(m);
		// Order must match fromMessage: triggerIfMissing, triggerWindows, triggerMac.
		m.append(triggerIfMissing);
		m.append(triggerWindows);
		m.append(triggerMac);
	}

	@Override
	public void fromMessage(Message m)
	{
		super.fromMessage(m);
		triggerIfMissing = m.getNextBoolean();
		triggerWindows = m.getNextBoolean();
		triggerMac = m.getNextBoolean();
	}

	@Override
	public boolean isServerSideOnly()
	{
		return false;
	}
	
	@Override
	public void securityStats(ArrayList<SecurityProduct> secs)
	{
		// On Windows the triggered state equals foundAndOk XOR triggerIfMissing. For example, with
		// no active, up-to-date product and triggerIfMissing true, the state is true; with such a
		// product, it is false.
		if (OS.isWindows() && triggerWindows)
		{
			boolean foundAndOk = false;
			for (SecurityProduct sec : secs)
			{
				// Firewall entries are skipped so that a firewall alone never counts as antivirus
				// protection.
				if (sec.isFirewall()) continue;
				if (sec.isActive() &&
					sec.isUpToDate())
				{
					foundAndOk = true;
					break;
				}
			}
			if (foundAndOk) 
			{
				if (!triggerIfMissing) updateTriggeredState(true);
				else updateTriggeredState(false);
			}
			else if (triggerIfMissing) updateTriggeredState(true);
			else updateTriggeredState(false);
			// Returns so the non-Windows rule below cannot overwrite the state just set.
			return;
		}
		// OS X with its trigger enabled leaves the state unchanged; everything else passes
		if (!OS.isMacOS() || !triggerMac) updateTriggeredState(false);
	}
}
