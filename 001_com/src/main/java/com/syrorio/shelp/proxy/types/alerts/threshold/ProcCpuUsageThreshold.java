/*
 * Per-process CPU alert. machineStats finds the highest CPU percentage among processes whose name
 * fully matches a wildcard pattern, or among all processes when the pattern is empty, and compares
 * that peak with trig. over chooses above or below as the firing side, and createCorollary flips
 * it. trig, over and the pattern follow the base fields in the message.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.alerts.threshold.generic.SimpleProcessThreshold;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.message.Message;
import utils.osstats.Stats;
import utils.string.SimpleRegex;

public class ProcCpuUsageThreshold extends Alert implements SimpleProcessThreshold
{
	public static final Object ID="ProcCpuUsageTrigger";
	
	@Override
	public boolean canCreateCorollary()
	{
		return(true);
	}

	@Override
	public String getTypeNameKey()
	{
		return("ALERT_PROC_CPU_NAME");
	}

	@Override
	public String getTypeDescKey()
	{
		return("ALERT_PROC_CPU_DESC");
	}

	@Override
	public String getTypeIconKey()
	{
		return("images/48/general/desktop_layout.png");
	}

	@Override
	public String getTypeOverlayKey()
	{
		return("images/24/computer/cpu.png");
	}
	
	public String getResourceKey()
	{
		return("ALERT_CONFIG_TRIGGER_CPU_LVL");
	}
	
	/**
	 * Sets a null pattern to empty as a side effect. The empty case shows the localized "any"
	 * text; otherwise the pattern is shown in quotes.
	 */
	private String getProcName()
	{
		if (procMatch==null) procMatch="";
		if (procMatch.length()==0) return(Language.get("ALERT_ANY"));
		return "'"+procMatch+"'";
	}
	
	@Override
	public String getDefaultName()
	{
		if (over) return(Language.get("ALERT_PROC_CPU_OVER",new Object[]{getProcName(),trig+"%"}));
		return(Language.get("ALERT_PROC_CPU_UNDER",new Object[]{getProcName(),trig+"%"}));
	}
	
	@Override
	public Alert createCorollary()
	{
		ProcCpuUsageThreshold clone=(ProcCpuUsageThreshold)cloneWithNewID();
		clone.over=!clone.over;
		return(clone);
	}
	
	double trig=90;
	boolean over=true;
	/**
	 * Null and empty both mean every process.
	 */
	String procMatch=null;
	
	public void setTriggerOnOver(boolean b)
	{
		over=b;
	}

	public void setTriggerPercent(double d)
	{
		trig=d;
	}
	
	public double getTriggerPercent()
	{
		return(trig);
	}
	
	public boolean getTriggerOnOver()
	{
		return(over);
	}
	
	public void setMatchString(String match)
	{
		procMatch=match;
	}
	
	public String getMatchString()
	{
		return(procMatch);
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
		m.append(procMatch);
	}

	@Override
	public void fromMessage(Message m)
	{
		super.fromMessage(m);
		trig=m.getNextDouble();
		over=m.getNextBoolean();
		procMatch=m.getNextString();
	}
	
	@Override
	public void machineStats(Stats stats)
	{
		Stats.ProcessStatistic[] procs=stats.getProcessStatistics();
		
		// Because the peak starts at 0, no matching processes gives a peak of 0: with trig 90, an
		// under alert fires and an over alert does not.
		double max=0;
		
		if (procMatch==null) procMatch="";
		
		Pattern p=null;
		// The pattern is compiled once per call and reused for every process.
		if (procMatch.length()>0) p=SimpleRegex.simpleToPattern(procMatch,false);
		
		for (Stats.ProcessStatistic proc:procs)	
		{
			if (p==null) max=Math.max(max,proc.cpuPercentage);
			else 
			{
				Matcher m=p.matcher(proc.name);
				if (m.matches()) max=Math.max(max,proc.cpuPercentage);
			}
		}
		
		boolean state;
		
		// Both comparisons are strict, so a peak exactly at trig fires neither side.
		if (over && (max>trig)) state=true;
		else if (!over && (max<trig)) state=true;
		else state=false;
		
		updateTriggeredState(state);
	}
}
