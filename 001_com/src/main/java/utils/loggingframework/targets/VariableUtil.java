package utils.loggingframework.targets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.loggingframework.events.LogEvent;
import utils.string.CharStack;

/**
 * Utilities used to deal with the concept of variables, that is ${variablename}.
 * 
 *
 */
public class VariableUtil {

	
	public static String getSubstitutedText(String template, LogEvent event) {
		return getSubstitutedText(template, event, false);
	}

	public static String getSubstitutedText(String template, LogEvent event, boolean removeNewlines) {
		StringBuffer buffer = new StringBuffer();

		CharStack stack = new CharStack(template);

		buffer.append(stack.popUntil("${", true));
		while (!stack.isEmpty()) {
			String value=null;
			String variable = stack.popUntil('}', true);
			if (variable!=null && variable.length()>0) {
				value= event.getValueForVariable(variable.trim());
			}
			if (value==null) {
				value="N/A";
			}
			if (removeNewlines) {
				value=value.replace("\n", "");
				value=value.replace("\r", "");
			}
			buffer.append(value);

			buffer.append(stack.popUntil("${", true));
		}
		return buffer.toString();
	}
	
	
	/**
	 * Returns all variable names that are common to all of the provided LogEvent objects.
	 * Returns an empty array if the array of events is null or does not have any elements.
	 * 
	 * Elements in the array cannot be null.
	 * 
	 * @param events
	 * @return
	 */
	public static String[] getCommonVariableNames(LogEvent[] events) {
		LogEvent.LogEventVariable[] commonVariables = getCommonVariables(events);
		
		ArrayList<String> result = new ArrayList<String>();
		
		for (LogEvent.LogEventVariable var: commonVariables) {
			result.add(var.getName());
		}
		return result.toArray(new String[0]);
	}


	/**
	 * Returns all variables that are common to all of the provided LogEvent
	 * objects. Returns an empty array if the array of events is null or does
	 * not have any elements.
	 * 
	 * Elements in the array cannot be null.
	 * 
	 * @param events
	 * @return
	 */
	public static LogEvent.LogEventVariable[] getCommonVariables(LogEvent[] events) {
		if (events == null || events.length == 0) {
			return new LogEvent.LogEventVariable[0];
		}

		ArrayList<LogEvent.LogEventVariable> list = new ArrayList<LogEvent.LogEventVariable>();
		LogEvent.LogEventVariable[] variables = events[0].getVariables();
		
		for (LogEvent.LogEventVariable v: variables) {
			list.add(v);
		}
		
		for (int i = 1; i < events.length; i++) {
			variables = events[i].getVariables();
			List<LogEvent.LogEventVariable> newList = Arrays.asList(variables);
			list.retainAll(newList);
			
			if(list.size() == 0) break;
		}
		
		return list.toArray(new LogEvent.LogEventVariable[0]);
	}

}
