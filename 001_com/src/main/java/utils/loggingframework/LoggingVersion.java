package utils.loggingframework;

/**
 * Base of the saved logging objects (targets, filters): the format version written before their
 * fields.
 */
public class LoggingVersion {

	public static final byte CURRENT_VERSION = 1;

	protected byte version = CURRENT_VERSION;
}
