package utils.progtools;

import java.lang.management.ManagementFactory;

import com.sun.management.HotSpotDiagnosticMXBean;

/** Writes an hprof heap dump of this JVM; the debugging tools reach it by reflection. */
public class HeapDumper
{
	/** live: only objects still reachable. The file must not exist yet. */
	public static void dumpHeap(String file, boolean live) throws java.io.IOException
	{
		HotSpotDiagnosticMXBean bean = ManagementFactory.newPlatformMXBeanProxy(ManagementFactory.getPlatformMBeanServer(),
			"com.sun.management:type=HotSpotDiagnostic", HotSpotDiagnosticMXBean.class);
		bean.dumpHeap(file, live);
	}
}
