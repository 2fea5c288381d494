package utils.loggingframework.events;

import java.util.ArrayList;

/**
 * Gives the variables of one kind of object that events carry in their public fields, such as a
 * customer or a technician.
 */
public abstract class VariableProcessor<T> {

	public abstract Class<T> whichClassCanProcess();

	/** The value of the named variable; instance is never null. */
	public abstract Object getValue(T instance, String variableName);

	/** Adds the variables of instance, which may be null, to variableList. */
	public abstract void appendVariables(T instance, ArrayList<LogEvent.LogEventVariable> variableList);
}
