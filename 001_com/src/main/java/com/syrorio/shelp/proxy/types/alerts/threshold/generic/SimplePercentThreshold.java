package com.syrorio.shelp.proxy.types.alerts.threshold.generic;

/** An alert that triggers when a percentage goes over (or under) a set level. */
public interface SimplePercentThreshold {

	void setTriggerPercent(double d);

	double getTriggerPercent();

	void setTriggerOnOver(boolean b);

	boolean getTriggerOnOver();
}
