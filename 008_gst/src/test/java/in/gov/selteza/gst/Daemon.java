package in.gov.selteza.gst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import in.gov.selteza.gst.util.SignerEncryption;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.codehaus.jettison.json.JSONObject;

/**
 * Test harness: a SoftHSM2 token made by token.sh (PIN 1234), an Xvfb display (surefire sets
 * DISPLAY), the daemon started by SignerDaemon.main and logged in through its PIN dialog; HTTP
 * calls on 127.0.0.1, with the daemon's dialogs answered like a user would.
 */
class Daemon {

	static final String PIN = "1234";
	private static boolean started;

	static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		String display = System.getenv("DISPLAY").substring(1);
		if (!new File("/tmp/.X11-unix/X" + display).exists()) {
			// -terminate: the display ends when this JVM, its last client, goes.
			new ProcessBuilder("Xvfb", ":" + display, "-screen", "0", "1280x1024x24", "-nolisten", "tcp", "-terminate")
					.redirectErrorStream(true).redirectOutput(new File("target/xvfb.log")).start();
			for (int i = 0; i < 100 && !new File("/tmp/.X11-unix/X" + display).exists(); i++) {
				Thread.sleep(100);
			}
		}
		File conf = new File(System.getenv("SOFTHSM2_CONF"));
		ProcessBuilder tokenScript = new ProcessBuilder("bash", "token.sh", conf.getParent()).inheritIO();
		tokenScript.environment().put("KEYTOOL", System.getProperty("java.home") + "/bin/keytool");
		Process token = tokenScript.start();
		assertEquals("token.sh", 0, token.waitFor());
		SignerDaemon.main(new String[0]);
		started = true;
		login(PIN);
	}

	/** /initialize, typing the PIN into the daemon's dialog. */
	static JSONObject login(String pin) throws Exception {
		CompletableFuture<JSONObject> reply = postAsync("initialize", "{}");
		enterPin(pin);
		return reply.get(60, TimeUnit.SECONDS);
	}

	static void enterPin(String pin) throws Exception {
		JDialog dialog = (JDialog) find(c -> c instanceof JDialog && "Token PIN".equals(((JDialog) c).getTitle()));
		SwingUtilities.invokeAndWait(() -> {
			((JPasswordField) child(dialog, c -> c instanceof JPasswordField)).setText(pin);
			click(dialog, pin == null ? "Cancel" : "OK");
		});
	}

	/** Clicks the button with the given text in the first showing window that has one. */
	static void click(String text) throws Exception {
		Window w = (Window) find(c -> c instanceof Window && child((Window) c, b -> isButton(b, text)) != null);
		SwingUtilities.invokeAndWait(() -> click(w, text));
	}

	private static void click(Container c, String text) {
		((AbstractButton) child(c, b -> isButton(b, text))).doClick();
	}

	private static boolean isButton(Component c, String text) {
		return c instanceof AbstractButton && text.equals(((AbstractButton) c).getText());
	}

	private static Component find(Predicate<Component> p) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && p.test(w)) {
					return w;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("window not shown");
	}

	private static Component child(Container c, Predicate<Component> p) {
		for (Component child : c.getComponents()) {
			if (p.test(child)) {
				return child;
			}
			if (child instanceof Container) {
				Component found = child((Container) child, p);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static CompletableFuture<JSONObject> postAsync(String op, String body) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return post(op, body, null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	static JSONObject post(String op, String body) throws Exception {
		return post(op, body, null);
	}

	static JSONObject post(String op, String body, String origin) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:8019/signer/" + op).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setReadTimeout(120000);
		if (origin != null) {
			con.setRequestProperty("Origin", origin);
		}
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		JSONObject reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		reply.put("httpStatus", con.getResponseCode());
		reply.put("allowOrigin", String.valueOf(con.getHeaderField("Access-Control-Allow-Origin")));
		return reply;
	}

	/** Decrypts a reply field with the AES key wrapped in its token, as the calling web page does. */
	static byte[] unwrap(JSONObject reply, String field) throws Exception {
		assertEquals(reply.toString(), "success", reply.getString("status"));
		return SignerEncryption.decrypt(SignerEncryption.decryptToken(Base64.getDecoder().decode(reply.getString("token"))),
				Base64.getDecoder().decode(reply.getString(field)));
	}

	static String b64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/** Checks a detached CMS signature over content; returns the signer's certificate. */
	static X509Certificate verifyCms(byte[] cms, byte[] content) throws Exception {
		CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(content), new ByteArrayInputStream(cms));
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		X509CertificateHolder holder = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID())
				.iterator().next();
		assertTrue("CMS signature valid", signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder)));
		return new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter().getCertificate(holder);
	}

}
