package utils.loggingframework;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import utils.email.CommonEmailer;
import utils.email.HtmlEmailer;
import utils.loggingframework.events.EventRepository;
import utils.loggingframework.targets.email.EmailTarget;
import utils.loggingframework.targets.email.EventEmailTemplate;

import utils.loggingframework.events.NowLogEvent;
import utils.loggingframework.filters.LogFilter;
import utils.loggingframework.logmapping.LogMappingImpl;
import utils.loggingframework.targets.file.FileTarget;
import utils.loggingframework.targets.httppost.HTTPPostTarget;
import utils.xml.XML14Util;

public class LoggingFrameworkTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A technician login as the server logs it. */
	public static class LoginEvent extends NowLogEvent {
		String user;

		LoginEvent(String user) {
			this.user = user;
		}

		public String getID() {
			return "TechLoginEvent";
		}

		public String getDisplayName() {
			return "Technician login";
		}

		public String getDescription() {
			return "A technician logged in.";
		}

		public String getLogText() {
			return "[TechLogin] " + user + " logged in";
		}

		protected void toXML(StringBuffer buffer, int indent) {
			buffer.append(XML14Util.getIndent(indent)).append("<TechLoginEvent>\n");
			addToXML(buffer, indent + 1);
			XML14Util.appendTextNode(buffer, indent + 1, "user", user);
			buffer.append(XML14Util.getIndent(indent)).append("</TechLoginEvent>\n");
		}

		protected void toProperties(java.util.Properties properties) {
			super.toProperties(properties);
			properties.put("user", user);
		}

		public void appendVariables(ArrayList<LogEventVariable> variables) {
			super.appendVariables(variables);
			variables.add(new LogEventVariable("user", null, user));
		}
	}

	private HttpServer startSink(final BlockingQueue<String> bodies) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/events", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				bodies.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("OK".getBytes());
			exchange.close();
		});
		server.start();
		return server;
	}

	private static String waitForFile(File file) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (file.exists()) {
				String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
				if (text.endsWith("\r\n"))
					return text;
			}
			Thread.sleep(50);
		}
		return null;
	}

	/** One event reaches the file target and the HTTP-POST target of the mappings that take it. */
	@Test
	public void eventGoesToFileAndHttpPostTargets() throws Exception {
		BlockingQueue<String> bodies = new ArrayBlockingQueue<String>(10);
		HttpServer server = startSink(bodies);
		try {
			FileTarget file = new FileTarget();
			file.logFileLocation = tmp.getRoot().getPath();
			file.logFileName = "events.log";
			HTTPPostTarget post = new HTTPPostTarget();
			post.postURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/events";
			String[] ids = { "techloginevent" };
			LoggingFramework.INSTANCE.getLogMappingRepository().setMappings(new LogMappingImpl[] {
					new LogMappingImpl("to file", ids, file), new LogMappingImpl("to web", ids, post) });

			LoggingFramework.INSTANCE.logEvent(new LoginEvent("alice"));

			String body = URLDecoder.decode(bodies.poll(10, TimeUnit.SECONDS), "UTF-8");
			assertTrue(body, body.contains("user=alice"));
			assertTrue(body, body.contains("eventType=TechLoginEvent"));
			String line = waitForFile(new File(tmp.getRoot(), "events.log"));
			assertTrue(line, line.endsWith("[TechLogin] alice logged in\r\n"));
		} finally {
			server.stop(0);
			LoggingFramework.INSTANCE.getLogMappingRepository().clear();
		}
	}

	/** A filter on a variable keeps other events out, and a failing target does not stop the next one. */
	@Test
	public void filterAndFailingTarget() throws Exception {
		HTTPPostTarget broken = new HTTPPostTarget();
		broken.postURL = "http://127.0.0.1:1/none";
		FileTarget file = new FileTarget();
		file.logFileLocation = tmp.getRoot().getPath();
		file.logFileName = "bob.log";
		file.timestamp = false;
		String[] ids = { "TechLoginEvent" };
		LogFilter onlyBob = new LogFilter("TechLoginEvent", false, "user", LogFilter.CHECK_ACTION_EQUALS, "bob");
		LoggingFramework.INSTANCE.getLogMappingRepository().setMappings(new LogMappingImpl[] {
				new LogMappingImpl("broken", ids, broken), new LogMappingImpl("bob only", ids, file, new LogFilter[] { onlyBob }) });
		try {
			LoggingFramework.INSTANCE.logEvent(new LoginEvent("carol"));
			LoggingFramework.INSTANCE.logEvent(new LoginEvent("bob"));
			assertEquals("[TechLogin] bob logged in\r\n", waitForFile(new File(tmp.getRoot(), "bob.log")));
		} finally {
			LoggingFramework.INSTANCE.getLogMappingRepository().clear();
		}
	}

	/** A mapping whose name, event name and filter text hold XML markup, with a filter on no field, loads back the same from its saved XML. */
	@Test
	public void mappingWithMarkupSavesAndLoadsBack() throws Exception {
		FileTarget file = new FileTarget();
		file.logFileLocation = tmp.getRoot().getPath();
		file.logFileName = "events.log";
		LogFilter filter = new LogFilter("Login<A&B>", false, null, LogFilter.CHECK_ACTION_CONTAINS, "x < y & z");
		LogMappingImpl mapping = new LogMappingImpl("Logins \"A&B\" <all>", new String[] { "Login<A&B>" }, file, new LogFilter[] { filter });

		LogMappingImpl loaded = LogMappingImpl.loadFromXML(mapping.saveMappingToXML(), null);
		assertEquals("Logins \"A&B\" <all>", loaded.getLogMappingDescription());
		assertArrayEquals(new String[] { "Login<A&B>" }, loaded.getLogEventIDs());
		LogFilter f = loaded.getFilters()[0];
		assertEquals("Login<A&B>", f.getLogEventIDToFilter());
		assertNull(f.getFieldNameToFilter());
		assertEquals("x < y & z", f.getCheckActionText());
	}

	/** Takes one SMTP session on 127.0.0.1 and hands back the message data. */
	private static ServerSocket startSmtpSink(final BlockingQueue<String> messages) throws Exception {
		final ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true);
				out.print("220 sink\r\n");
				out.flush();
				StringBuilder data = null;
				for (String line; (line = in.readLine()) != null;) {
					if (data != null) {
						if (line.equals(".")) {
							messages.add(data.toString());
							data = null;
							out.print("250 queued\r\n");
						} else
							data.append(line).append('\n');
					} else if (line.startsWith("DATA")) {
						data = new StringBuilder();
						out.print("354 go on\r\n");
					} else if (line.startsWith("QUIT")) {
						out.print("221 bye\r\n");
						out.flush();
						return;
					} else
						out.print("250 ok\r\n");
					out.flush();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		return server;
	}

	/** An e-mail mapping sends the event through the repository's mailer with its template filled in. */
	@Test
	public void eventGoesToEmailTarget() throws Exception {
		BlockingQueue<String> messages = new ArrayBlockingQueue<String>(2);
		final ServerSocket smtp = startSmtpSink(messages);
		EventRepository.INSTANCE = new EventRepository() {
			public CommonEmailer getEmailUtil() {
				CommonEmailer.Settings settings = new CommonEmailer.Settings("127.0.0.1", "" + smtp.getLocalPort(), false, false, false, null);
				return new HtmlEmailer(settings, null, null, "server@example.com", "UTF-8");
			}
		};
		EmailTarget mail = new EmailTarget();
		mail.toEmailAddresses = new String[] { "admin@example.com" };
		EventEmailTemplate template = new EventEmailTemplate(new LoginEvent(null));
		template.setContent("Login by ${user}", "${user} logged in at ${time}");
		mail.storedEmailTemplates = new EventEmailTemplate[] { template };
		LoggingFramework.INSTANCE.getLogMappingRepository().setMappings(new LogMappingImpl[] {
				new LogMappingImpl("mail", new String[] { "TechLoginEvent" }, mail) });
		try {
			LoggingFramework.INSTANCE.logEvent(new LoginEvent("dave"));
			String message = messages.poll(10, TimeUnit.SECONDS);
			assertTrue(message, message.contains("Subject: Login by dave"));
			assertTrue(message, message.contains("To: admin@example.com"));
			assertTrue(message, message.contains("dave logged in at 20"));
		} finally {
			LoggingFramework.INSTANCE.getLogMappingRepository().clear();
			EventRepository.INSTANCE = null;
			smtp.close();
		}
	}
}
