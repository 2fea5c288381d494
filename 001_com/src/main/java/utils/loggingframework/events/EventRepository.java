package utils.loggingframework.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import utils.email.CommonEmailer;
import utils.loggingframework.targets.email.EventEmailTemplate;

/**
 * The events an application can log, by ID, with the variable processors for the objects they
 * carry and the e-mail templates and mailer the e-mail target uses. The application's subclass
 * sets INSTANCE.
 */
public abstract class EventRepository {

	public static EventRepository INSTANCE;

	private final Map<String, Class<? extends LogEvent>> events = new LinkedHashMap<String, Class<? extends LogEvent>>();
	private final ArrayList<VariableProcessor<?>> variableProcessors = new ArrayList<VariableProcessor<?>>();
	private final HashMap<String, EventEmailTemplate> emailTemplates = new HashMap<String, EventEmailTemplate>();

	/** Registers an event class under its ID; the group names the set it is listed in. */
	public void addEvent(String group, String eventID, Class<? extends LogEvent> eventClass) {
		this.events.put(eventID, eventClass);
	}

	public Class<? extends LogEvent> getEventClass(String eventID) {
		return this.events.get(eventID);
	}

	public String getEventIDForClass(Class<? extends LogEvent> eventClass) {
		for (Map.Entry<String, Class<? extends LogEvent>> entry : this.events.entrySet()) {
			if (entry.getValue().equals(eventClass))
				return entry.getKey();
		}
		return null;
	}

	/** One new instance of each registered event that has a no-argument constructor. */
	public LogEvent[] getAllEventInstances() {
		ArrayList<LogEvent> result = new ArrayList<LogEvent>();
		for (Class<? extends LogEvent> eventClass : this.events.values()) {
			try {
				result.add(eventClass.getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				System.out.println("[EventRepository] Cannot create an instance of " + eventClass.getName() + ": " + e);
			}
		}
		return result.toArray(new LogEvent[0]);
	}

	public void addVariableProcessor(VariableProcessor<?> processor) {
		this.variableProcessors.add(processor);
	}

	/** The processor for objects of the given type, or null. */
	public VariableProcessor<?> getVariableProcessor(Class<?> type) {
		for (VariableProcessor<?> processor : this.variableProcessors) {
			if (processor.whichClassCanProcess().isAssignableFrom(type))
				return processor;
		}
		return null;
	}

	public void putEmailTemplate(LogEvent event, String subject, String content) {
		EventEmailTemplate template = new EventEmailTemplate(event);
		template.setContent(subject, content);
		this.emailTemplates.put(event.getEventType(), template);
	}

	public EventEmailTemplate getEmailTemplate(LogEvent event) {
		return this.emailTemplates.get(event.getEventType());
	}

	/**
	 * The mailer e-mail targets send through, or null when no mail server is set up; the
	 * application's repository supplies it.
	 */
	public CommonEmailer getEmailUtil() {
		return null;
	}
}
