/*
 * Builds named threads whose names join a prefix, a static pool counter and a per-factory thread
 * counter, with daemon status set by the constructor.
 */
package com.syrorio.shelp.tech.access.dnd;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class NamedThreadFactory implements ThreadFactory
{
    private static final AtomicLong THREAD_POOL_NUM = new AtomicLong(0L);
    private final AtomicLong mThreadNum = new AtomicLong(0L);
    private final String mPrefix;
    private final boolean mIsDaemon;
    
    /**
     * The one-argument form makes daemon threads and bumps the shared pool counter, while the
     * two-argument form leaves that counter unchanged.
     */
    public NamedThreadFactory(String pPrefix)
    {
        this(pPrefix, true);
        THREAD_POOL_NUM.incrementAndGet();
    }
    
    public NamedThreadFactory(String pPrefix, boolean pIsDaemon)
    {
        this.mIsDaemon = pIsDaemon;
        this.mPrefix = pPrefix;
    }
    
    public Thread newThread(Runnable r)
    {
        // Example: prefix JTreeDropHover, pool counter 1, third thread made gives
        // JTreeDropHover-1-Thread-3; the pool counter is read when the thread is created, not
        // stored per factory.
        Thread t = new Thread(r, new StringBuilder().append(this.mPrefix).append("-").append(THREAD_POOL_NUM.get()).append("-Thread-").append(this.mThreadNum.incrementAndGet()).toString());
        if (t.isDaemon() != this.mIsDaemon)
        {
            t.setDaemon(this.mIsDaemon);
        }
        return t;
    }
}
