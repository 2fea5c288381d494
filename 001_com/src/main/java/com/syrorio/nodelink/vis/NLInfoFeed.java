package com.syrorio.nodelink.vis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives a link's running figures (round trip, flow rate, bytes not yet acknowledged, and so on) for display;
 * keeps the latest value of each and the markers set.
 */
public class NLInfoFeed {

	private final Map<String, Double> latest = new LinkedHashMap<String, Double>();
	private final List<Double> markers = new ArrayList<Double>();

	private synchronized void set(String name, double v) {
		latest.put(name, v);
	}

	public synchronized void addMarker(double v) {
		markers.add(v);
	}

	public void updateRTT(double v) {
		set("rtt", v);
	}

	public void updateRTT(long v) {
		set("rtt", v);
	}

	public void updateFlowRate(double v) {
		set("flowRate", v);
	}

	public void updateHoleyBufferSize(double v) {
		set("holeyBufferSize", v);
	}

	public void updateHoleyBufferSize(long v) {
		set("holeyBufferSize", v);
	}

	public void updateBytesWrittenButUnacked(double v) {
		set("unacked", v);
	}

	public void updateBytesWrittenButUnacked(long v) {
		set("unacked", v);
	}

	public void updateBytesWrittenButNotContinuouslyValid(double v) {
		set("notContinuouslyValid", v);
	}

	public void updateBytesWrittenButNotContinuouslyValid(long v) {
		set("notContinuouslyValid", v);
	}

	public void updateLatencyIncreases(int v) {
		set("latencyIncreases", v);
	}

	public void updateLatencyDecreases(int v) {
		set("latencyDecreases", v);
	}
}
