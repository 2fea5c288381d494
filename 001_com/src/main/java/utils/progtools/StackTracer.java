package utils.progtools;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Stack traces as text. */
public class StackTracer
{
	/** The stack of the calling thread. */
	public static String getStacktrace()
	{
		return getStacktrace(new Exception("Stack trace"));
	}

	public static String getStacktrace(Throwable x)
	{
		StringWriter sw = new StringWriter();
		x.printStackTrace(new PrintWriter(sw, true));
		return sw.toString();
	}
}
