package com.syrorio.shelp.proxy.types.alerts.threshold.generic;

/** A percentage threshold on the processes whose name matches a string. */
public interface SimpleProcessThreshold extends SimplePercentThreshold {

	void setMatchString(String match);

	String getMatchString();
}
