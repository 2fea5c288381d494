package utils.loggingframework.events;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Properties;

import utils.loggingframework.targets.email.EmailAddressMap;

/**
 * Something that happened and may be logged. Targets take its text, XML or properties; filters,
 * templates and commands take its variables. Besides those each event adds itself, it offers the
 * variables of every public field whose type has a VariableProcessor in the event repository.
 */
public abstract class LogEvent {

	/**
	 * A named value of an event. Variables are equal when their ids are.
	 */
	public static class LogEventVariable {
		private final String id;
		private final String name;
		private final Object value;

		/** A null name shows the id. */
		public LogEventVariable(String id, String name, Object value) {
			this.id = id;
			this.name = name == null ? id : name;
			this.value = value;
		}

		public String getId() {
			return this.id;
		}

		public String getName() {
			return this.name;
		}

		public Object getValue() {
			return this.value;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof LogEventVariable && ((LogEventVariable) o).id.equals(this.id);
		}

		@Override
		public int hashCode() {
			return this.id.hashCode();
		}

		@Override
		public String toString() {
			return this.name;
		}
	}

	public abstract String getID();

	public abstract String getDisplayName();

	public abstract String getDescription();

	/** The event as one human-readable entry. */
	public abstract String getLogText();

	/** The kind of event that e-mail templates are chosen by. */
	public String getEventType() {
		return getID();
	}

	/** Writes the event as one XML element at the given indent. */
	protected abstract void toXML(StringBuffer buffer, int indent);

	/** Adds the nodes common to all events of a kind inside the event's element. */
	protected void addToXML(StringBuffer xml, int indent) {
	}

	public String toXML() {
		StringBuffer buffer = new StringBuffer();
		toXML(buffer, 0);
		return buffer.toString();
	}

	protected void toProperties(Properties properties) {
		properties.put("eventType", getEventType());
	}

	public Properties toProperties() {
		Properties properties = new Properties();
		toProperties(properties);
		return properties;
	}

	public void appendVariables(ArrayList<LogEventVariable> variables) {
		EventRepository repository = EventRepository.INSTANCE;
		if (repository == null)
			return;
		for (Field field : getClass().getFields()) {
			if (Modifier.isStatic(field.getModifiers()))
				continue;
			@SuppressWarnings("unchecked")
			VariableProcessor<Object> processor = (VariableProcessor<Object>) repository.getVariableProcessor(field.getType());
			if (processor == null)
				continue;
			try {
				processor.appendVariables(field.get(this), variables);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	public LogEventVariable[] getVariables() {
		ArrayList<LogEventVariable> variables = new ArrayList<LogEventVariable>();
		appendVariables(variables);
		return variables.toArray(new LogEventVariable[0]);
	}

	/** The named variable's value as text, or null when the event has no such value. */
	public String getValueForVariable(String variableName) {
		for (LogEventVariable variable : getVariables()) {
			if (variable.getId().equalsIgnoreCase(variableName))
				return variable.getValue() == null ? null : variable.getValue().toString();
		}
		return null;
	}

	/** The e-mail addresses an e-mail target may pick from by key; none by default. */
	public EmailAddressMap getPossibleEmailAddressesInEvent() {
		return new EmailAddressMap();
	}

	@Override
	public String toString() {
		return getDisplayName();
	}
}
