/*
 * Disk-usage alert that fires when the highest disk usage percentage in the machine stats is above
 * the configured percent, or, for the opposite direction, at or below it. machineStats compares
 * that figure with trig and passes the result to updateTriggeredState. toMessage and fromMessage
 * carry trig and over after the base alert fields, and createCorollary returns the
 * opposite-direction twin.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.alerts.threshold.generic.SimplePercentThreshold;

import utils.message.Message;
import utils.osstats.Stats;

public class DiskSpaceThreshold extends Alert implements SimplePercentThreshold
{
	public static final String ID="DiskSpaceTrigger";

	@Override
	public boolean canCreateCorollary()
	{
		return(true);
	}

	@Override
	public Alert createCorollary()
	{
		DiskSpaceThreshold clone=(DiskSpaceThreshold)cloneWithNewID();
		// The corollary keeps the same percent but fires on the other side of it.
		clone.over=!clone.over;
		return(clone);
	}
	
	@Override
	public String getTypeNameKey()
	{
		return("ALERT_DISK_SPACE_NAME");
	}

	@Override
	public String getTypeDescKey()
	{
		return("ALERT_DISK_SPACE_DESC");
	}

	@Override
	public String getTypeIconKey()
	{
		return("images/48/computer/screen.png");
	}

	@Override
	public String getTypeOverlayKey()
	{
		return("images/48/general/database.png");
	}
	
	public String getResourceKey()
	{
		return("ALERT_CONFIG_TRIGGER_DISK_LVL");
	}
	
	@Override
	public String getDefaultName()
	{
		if (over) return(Language.get("ALERT_DISK_SPACE_OVER",new Object[]{trig+"%"}));
		return(Language.get("ALERT_DISK_SPACE_UNDER",new Object[]{trig+"%"}));
	}
	
	double trig=90;
	boolean over=true;
	
	public void setTriggerOnOver(boolean b)
	{
		over=b;
	}

	public void setTriggerPercent(double d)
	{
		trig=d;
	}
	
	public boolean getTriggerOnOver()
	{
		return(over);
	}
	
	public double getTriggerPercent()
	{
		return(trig);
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
		m.append(trig);
		m.append(over);
	}

	@Override
	public void fromMessage(Message m)
	{
		super.fromMessage(m);
		trig=m.getNextDouble();
		over=m.getNextBoolean();
	}
	
	@Override
	public void machineStats(Stats stats)
	{
		boolean state;
		
		// A value equal to trig counts as not over: with trig 90 and usage 90, an over alert stays
		// clear and an under alert fires.
		if (stats.getMaxDiskUsagePercent()>trig) state=over;
		else state=!over;
		
		updateTriggeredState(state);
	}
}
