package utils.progtools.time;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Named timers that nest: a timer started while another runs on the same thread is counted under
 * it. dumpStats lists each timer path with its count and total and average times.
 */
public class TimeHierarchy
{
	private final ThreadLocal<ArrayList<Object[]>> running = new ThreadLocal<ArrayList<Object[]>>() {
		protected ArrayList<Object[]> initialValue() { return new ArrayList<Object[]>(); }
	};
	/** path -> {count, total ns} */
	private final Map<String, long[]> stats = new TreeMap<String, long[]>();

	public void start(String name)
	{
		ArrayList<Object[]> stack = running.get();
		String path = stack.isEmpty() ? name : stack.get(stack.size() - 1)[0] + " > " + name;
		stack.add(new Object[] { path, Long.valueOf(System.nanoTime()) });
	}

	/** Stops the innermost running timer of that name, and any started inside it. */
	public void stop(String name)
	{
		ArrayList<Object[]> stack = running.get();
		long now = System.nanoTime();
		for (int i = stack.size() - 1; i >= 0; i--) {
			String path = (String) stack.get(i)[0];
			if (path.equals(name) || path.endsWith(" > " + name)) {
				while (stack.size() > i) {
					Object[] t = stack.remove(stack.size() - 1);
					record((String) t[0], now - ((Long) t[1]).longValue());
				}
				return;
			}
		}
	}

	private synchronized void record(String path, long ns)
	{
		long[] s = stats.get(path);
		if (s == null) stats.put(path, s = new long[2]);
		s[0]++;
		s[1] += ns;
	}

	public synchronized String dumpStats()
	{
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, long[]> e : stats.entrySet()) {
			long[] s = e.getValue();
			sb.append(e.getKey()).append(": ").append(s[0]).append("x, total ").append(s[1] / 1000000L)
				.append(" ms, avg ").append(s[1] / s[0] / 1000L).append(" us\n");
		}
		return sb.toString();
	}
}
