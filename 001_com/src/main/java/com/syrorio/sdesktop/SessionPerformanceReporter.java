package com.syrorio.sdesktop;

import com.syrorio.nodelink.NodeLinkStats;
import com.syrorio.nodelink.utils.BandwidthBuckets;
import com.syrorio.nodelink.utils.RTTBuckets;

/**
 * Takes a slice of a viewing session's performance measurements.
 */
public interface SessionPerformanceReporter
{
	/**
	 * @param app round trip times of the session's own requests
	 * @param screen times taken by screen updates
	 * @param bytes sizes of the screen updates
	 * @param local statistics of the local end of the link
	 * @param remote statistics of the remote end of the link, or null when not known
	 */
	public void report(RTTBuckets app, RTTBuckets screen, BandwidthBuckets bytes, NodeLinkStats local, NodeLinkStats remote);
}
