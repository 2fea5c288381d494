/*
 * Memory-usage alert. Each machineStats call reads the used-memory percentage, compares it with
 * trig, and passes to updateTriggeredState whether the chosen side has been crossed. over selects
 * above or below, createCorollary flips it, and trig then over follow the base fields in the
 * message.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.alerts.threshold.generic.SimplePercentThreshold;

import utils.message.Message;
import utils.osstats.Stats;

public class MemoryUsageThreshold extends Alert implements SimplePercentThreshold
{
	public static final Object ID="MemoryUsageTrigger";

	@Override
	public boolean canCreateCorollary()
	{
		return(true);
	}

	@Override
	public String getTypeNameKey()
	{
		return("ALERT_MEM_NAME");
	}

	@Override
	public String getTypeDescKey()
	{
		return("ALERT_MEM_DESC");
	}

	@Override
	public String getTypeIconKey()
	{
		return("images/48/computer/screen.png");
	}

	@Override
	public String getTypeOverlayKey()
	{
		return("images/24/computer/memory.png");
	}
	
	public String getResourceKey()
	{
		return("ALERT_CONFIG_TRIGGER_MEMORY_LVL");
	}
	
	@Override
	public String getDefaultName()
	{
		// trig is a double, so the default shows as 90.0%.
		if (over) return(Language.get("ALERT_MEM_OVER",new Object[]{trig+"%"}));
		return(Language.get("ALERT_MEM_UNDER",new Object[]{trig+"%"}));
	}
	
	@Override
	public Alert createCorollary()
	{
		MemoryUsageThreshold clone=(MemoryUsageThreshold)cloneWithNewID();
		clone.over=!clone.over;
		return(clone);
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
		// Read order must match toMessage: trig first, then over.
		trig=m.getNextDouble();
		over=m.getNextBoolean();
	}
	
	@Override
	public void machineStats(Stats stats)
	{
		double memoryUsedPercent=stats.getMemoryUsedPercent();
		
		// Prints the reading when the CentralDebugging memory flag is set.
		if (CentralDebugging.ALERT_MEMORY_DEBUG) System.out.println("[MemoryUsageThreshold] Memory usage is currently "+memoryUsedPercent);

		boolean state;
		
		// Both comparisons are strict, so usage exactly at trig fires neither side: with trig 90
		// and usage 90.0, the over alert and its under corollary both stay clear.
		if (over && (memoryUsedPercent>trig)) state=true;
		else if (!over && (memoryUsedPercent<trig)) state=true;
		else state=false;
		
		updateTriggeredState(state);
	}
}
