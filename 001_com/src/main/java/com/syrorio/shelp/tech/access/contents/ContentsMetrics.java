/*
 * Plain mutable counters for groups, machines, sessions, and monitored versus unmonitored items,
 * all starting at zero.
 */
package com.syrorio.shelp.tech.access.contents;

public class ContentsMetrics {

	public int groupCount = 0;
	public int machineCount = 0;
	public int sessionCount = 0;
	
	public int monitoredCount = 0;
	public int notMonitoredCount = 0;
	
}
