package utils.loggingframework;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.logmapping.LogMapping;
import utils.loggingframework.logmapping.LogMappingRepository;

/**
 * Hands each logged event to the target of every mapping that accepts it. Events are delivered
 * in order on one background thread, so a slow target never holds up the caller.
 */
public class LoggingFramework {

	public static final LoggingFramework INSTANCE = new LoggingFramework();

	private final LogMappingRepository logMappingRepository = new LogMappingRepository();

	private final ExecutorService deliverer = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "LoggingFramework");
		t.setDaemon(true);
		return t;
	});

	public LogMappingRepository getLogMappingRepository() {
		return this.logMappingRepository;
	}

	public void logEvent(final LogEvent event) {
		this.deliverer.execute(() -> deliver(event));
	}

	private void deliver(LogEvent event) {
		for (LogMapping mapping : this.logMappingRepository.getMappings()) {
			try {
				if (mapping.canLogEvent(event))
					mapping.getTarget().logEvent(event);
			} catch (Throwable t) {
				System.out.println("[LoggingFramework] Unable to log " + event.getID() + " through '" + mapping.getLogMappingDescription() + "': " + t);
				t.printStackTrace();
			}
		}
	}
}
