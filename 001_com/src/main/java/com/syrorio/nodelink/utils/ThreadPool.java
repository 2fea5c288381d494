package com.syrorio.nodelink.utils;

import utils.progtools.OnDemandThreadPool;

/**
 * The thread pool under the name NodeLink's users give it: an OnDemandThreadPool (name, threads, max queued,
 * priority).
 */
public class ThreadPool extends OnDemandThreadPool {

	public ThreadPool(String name, int threads, int maxBuffered, int priority) {
		super(name, threads, maxBuffered, priority);
	}
}
