package utils.progtools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Prints the stacks of all threads, each distinct stack once with the names of the threads that share it. */
public class StackDumper
{
	public static void dumpCondensedCompleteThreadStacks()
	{
		MapOfLists byTrace = new MapOfLists(false);
		ArrayList<String> order = new ArrayList<String>();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			StringBuffer sb = new StringBuffer();
			StackTraceElement[] stack = e.getValue();
			for (int i = 0; i < stack.length; i++)
				sb.append("\tat ").append(stack[i]).append('\n');
			String trace = sb.toString();
			if (byTrace.get(trace) == null) order.add(trace);
			byTrace.add(trace, e.getKey().getName() + " (" + e.getKey().getState() + ")");
		}
		StringBuffer out = new StringBuffer("[StackDumper] Thread stacks:\n");
		for (String trace : order) {
			List names = byTrace.get(trace);
			out.append(names.size()).append("x ").append(names).append('\n').append(trace).append('\n');
		}
		System.out.println(out);
	}
}
