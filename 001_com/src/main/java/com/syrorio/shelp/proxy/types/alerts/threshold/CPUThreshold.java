/*
 * An alert that compares machine CPU usage against a percentage and fires above it, or below it
 * when over is false. The limit and direction are sent in messages after the base Alert fields and
 * also build the default display name.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.alerts.threshold.generic.SimplePercentThreshold;

import java.text.NumberFormat;

import utils.message.Message;
import utils.osstats.Stats;

public class CPUThreshold extends Alert implements SimplePercentThreshold
{
	public static final String ID = "CPUTrigger";

	@Override
	public Alert createCorollary()
	{
		CPUThreshold clone = (CPUThreshold) cloneWithNewID();
		// The corollary is a copy with a new ID that fires on the opposite side of the same limit.
		clone.over = !clone.over;
		return clone;
	}

	@Override
	public boolean canCreateCorollary()
	{
		return true;
	}

	@Override
	public String getTypeNameKey()
	{
		return "ALERT_CPU_NAME";
	}

	@Override
	public String getTypeDescKey()
	{
		return "ALERT_CPU_DESC";
	}

	@Override
	public String getTypeIconKey()
	{
		return "images/48/computer/screen.png";
	}

	@Override
	public String getTypeOverlayKey()
	{
		return "images/24/computer/cpu.png";
	}

	public String getResourceKey()
	{
		return "ALERT_CONFIG_TRIGGER_CPU_LVL";
	}

	/**
	 * A percent formatter multiplies by 100 when formatting, which is why getDefaultName divides
	 * trig by 100 first.
	 */
	NumberFormat pf = NumberFormat.getPercentInstance();

	@Override
	public String getDefaultName()
	{
		String value;
		// trig is held as 0 to 100, so 90 becomes 0.9 and formats as ninety percent. Only
		// multiples of 100 are whole here, e.g. 100 gives 1.0, formatted as the long 1.
		double dVal = trig / 100d;
		
		// If it's a whole number, then remove the decimals
		if (Math.round(dVal) == dVal) value = pf.format((long)dVal);
		else value = pf.format(dVal);
		
		if (over) return Language.get("ALERT_CPU_OVER",new Object[]{value});
		else return Language.get("ALERT_CPU_UNDER", new Object[]{value});
	}

	/**
	 * Defaults: fire when usage goes over 90 percent.
	 */
	double trig = 90.0;
	boolean over = true;

	public void setTriggerOnOver(boolean b)
	{
		over = b;
	}

	public void setTriggerPercent(double d)
	{
		trig = d;
	}

	public boolean getTriggerOnOver()
	{
		return over;
	}

	public double getTriggerPercent()
	{
		return trig;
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
		// Order must match fromMessage: trig as a double, then over.
		m.append(trig);
		m.append(over);
	}

	@Override
	public void fromMessage(Message m)
	{
		super.fromMessage(m);
		trig = m.getNextDouble();
		over = m.getNextBoolean();
	}

	@Override
	public void machineStats(Stats stats)
	{
		boolean ON;
		// The comparison is strict, so usage exactly at trig counts as not over. With trig 90,
		// usage 90 leaves an over alert off and turns an under alert on.
		if (stats.getCpuUsagePercent() > trig) ON = over;
		else ON = !over;
		updateTriggeredState(ON);
	}
}
