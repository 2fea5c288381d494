package utils.email;

import java.io.File;
import java.util.Properties;

/**
 * Sends e-mail through an SMTP server described by Settings.
 */
public abstract class CommonEmailer {

	public static final String MIME_PLAIN_TEXT = "text/plain";
	public static final String MIME_HTML = "text/html";

	/**
	 * Where and how to reach the SMTP server. The extra properties are passed to the mail session
	 * as they are.
	 */
	public static class Settings {
		public final String host;
		public final String port;
		public final boolean authentication;
		public final boolean tls;
		public final boolean ssl;
		public final Properties properties;

		public Settings(String host, String port, boolean authentication, boolean tls, boolean ssl, Properties properties) {
			this.host = host;
			this.port = port;
			this.authentication = authentication;
			this.tls = tls;
			this.ssl = ssl;
			this.properties = properties;
		}
	}

	protected final Settings settings;
	protected int connectionTimeout = 30000;
	protected int timeout = 30000;

	protected CommonEmailer(Settings settings) {
		this.settings = settings;
	}

	public void setConnectionTimeout(int ms) {
		this.connectionTimeout = ms;
	}

	public void setTimeout(int ms) {
		this.timeout = ms;
	}

	/** Sends a plain-text message. */
	public void send(String[] to, String subject, String body) throws Exception {
		send(to, subject, body, MIME_PLAIN_TEXT, null);
	}

	/** Sends body of the given MIME type with the files attached (none when null). */
	public abstract void send(String[] to, String subject, String body, String mimeType, File[] attachments) throws Exception;
}
