package in.gov.selteza.gst;

import static in.gov.selteza.gst.Daemon.b64;
import static in.gov.selteza.gst.Daemon.post;
import static in.gov.selteza.gst.Daemon.unwrap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import in.gov.selteza.gst.util.SignerConfiguration;
import in.gov.selteza.gst.util.SignerEncryption;

import java.awt.Dialog;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/** 008a: token session, certificates, data and XML signing through the daemon's HTTP API. */
public class SignerDaemonTest {

	@BeforeClass
	public static void startDaemon() throws Exception {
		Daemon.start();
	}

	@Test
	public void signsAndVerifiesData() throws Exception {
		assertEquals("success", post("check", "").getString("status"));
		assertTrue(post("isInitialized", "").getBoolean("initialized"));
		JSONArray certs = post("listCertificates", "").getJSONArray("certificates");
		assertEquals(1, certs.length());
		String alias = certs.getJSONObject(0).getString("alias");
		JSONObject details = post("getCertificate", "").getJSONArray("certificates").getJSONObject(0);
		assertEquals("Test Signer", details.getString("subject"));
		assertEquals("ABCDE1234F", details.getString("pan"));

		for (String text : new String[] { "hello world", "second input, ünïcode" }) {
			byte[] data = text.getBytes(StandardCharsets.UTF_8);
			String req = "{\"data\":\"" + b64(data) + "\",\"type\":\"SHA256withRSA\",\"alias\":\"" + alias + "\"}";
			JSONObject signed = post("sign", req);
			Daemon.verifyCms(unwrap(signed, "sign"), data);
			JSONObject verify = new JSONObject(req).put("token", signed.getString("token")).put("sign",
					signed.getString("sign"));
			assertTrue(post("verify", verify.toString()).getBoolean("verify"));
			verify.put("data", b64("tampered".getBytes()));
			assertFalse(post("verify", verify.toString()).getBoolean("verify"));
		}
	}

	@Test
	public void verifyRefusesASignatureByAnotherCertificate() throws Exception {
		// Data signed with a key and self-made certificate that are not the token's, carrying that certificate.
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		X500Name name = new X500Name("CN=Test Signer,SERIALNUMBER=ABCDE1234F,O=Test,C=IN");
		X509Certificate other = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, pair.getPublic())
						.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		byte[] data = "hello world".getBytes(StandardCharsets.UTF_8);
		CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
		cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()), other));
		cms.addCertificates(new JcaCertStore(Arrays.asList(other)));
		byte[] sign = cms.generate(new CMSProcessableByteArray(data), false).getEncoded();
		Daemon.verifyCms(sign, data);
		// Wrapped the way the daemon's replies are.
		SecretKey aes = KeyGenerator.getInstance("AES").generateKey();
		JSONObject verify = new JSONObject().put("data", b64(data)).put("type", "SHA256withRSA").put("alias", "signer")
				.put("token", SignerEncryption.encryptToken(aes.getEncoded()))
				.put("sign", b64(SignerEncryption.encrypt(aes, sign)));
		JSONObject reply = post("verify", verify.toString());
		assertEquals("success", reply.getString("status"));
		assertFalse(reply.getBoolean("verify"));
	}

	@Test
	public void signBatchSignsEachDecodedItem() throws Exception {
		byte[] one = "first".getBytes(), two = "second".getBytes();
		String batch = "{\"dataobj\":[{\"id\":\"1\",\"data\":\"" + b64(one) + "\"},{\"id\":\"2\",\"data\":\"" + b64(two) + "\"}]}";
		JSONObject reply = post("signBatch", "{\"data\":\"" + b64(batch.getBytes()) + "\",\"type\":\"SHA256withRSA\",\"alias\":\"signer\"}");
		JSONArray signs = reply.getJSONArray("sign");
		for (int i = 0; i < 2; i++) {
			JSONObject item = new JSONObject().put("status", "success").put("token", reply.getString("token"))
					.put("sign", signs.getJSONObject(i).getString("signeddata"));
			Daemon.verifyCms(unwrap(item, "sign"), i == 0 ? one : two);
		}
		String dup = "{\"dataobj\":[{\"id\":\"1\",\"data\":\"YQ==\"},{\"id\":\"1\",\"data\":\"Yg==\"}]}";
		assertEquals("Batch Signature Request id field not unique",
				post("signBatch", "{\"data\":\"" + b64(dup.getBytes()) + "\",\"type\":\"SHA256withRSA\",\"alias\":\"signer\"}")
						.getString("message"));
	}

	@Test
	public void signsXmlAfterTheUserConfirms() throws Exception {
		String xml = "<invoice id=\"7\"><item qty=\"2\">Pen</item></invoice>";
		CompletableFuture<JSONObject> reply = Daemon.postAsync("signXMLData",
				"{\"data\":\"" + b64(xml.getBytes()) + "\",\"alias\":\"signer\"}");
		Daemon.click("Confirm Sign");
		byte[] signed = unwrap(reply.get(60, TimeUnit.SECONDS), "sign");

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(signed));
		NodeList sig = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		assertEquals(1, sig.getLength());
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		java.security.cert.X509Certificate cert = Daemon.verifyCms(
				unwrap(post("sign", "{\"data\":\"YQ==\",\"type\":\"SHA256withRSA\",\"alias\":\"signer\"}"), "sign"),
				"a".getBytes());
		DOMValidateContext ctx = new DOMValidateContext(cert.getPublicKey(), sig.item(0));
		// The daemon signs with RSA-SHA1, which secure validation refuses.
		ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		assertTrue(fac.unmarshalXMLSignature(ctx).validate(ctx));
	}

	@Test
	public void signsWithTheRequestedCertificate() throws Exception {
		// A token after renewal: the expired certificate stays beside the valid one.
		keytool("-genkeypair", "-alias", "signer-old", "-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA256withRSA",
				"-startdate", "-2y", "-validity", "30", "-dname", "CN=Old Signer,SERIALNUMBER=ABCDE1234F,O=Test,C=IN",
				"-ext", "KeyUsage=digitalSignature,nonRepudiation");
		try {
			post("logout", "");
			Daemon.login(Daemon.PIN);
			java.security.cert.X509Certificate cert = Daemon.verifyCms(
					unwrap(post("sign", "{\"data\":\"YQ==\",\"type\":\"SHA256withRSA\",\"alias\":\"signer\"}"), "sign"),
					"a".getBytes());
			assertTrue(cert.getSubjectX500Principal().getName().startsWith("CN=Test Signer"));
			CompletableFuture<JSONObject> reply = Daemon.postAsync("signXMLData",
					"{\"data\":\"" + b64("<a>1</a>".getBytes()) + "\",\"alias\":\"signer\"}");
			Daemon.click("Confirm Sign");
			String xml = new String(unwrap(reply.get(60, TimeUnit.SECONDS), "sign"), StandardCharsets.UTF_8);
			assertTrue(xml, xml.contains("CN=Test Signer") && !xml.contains("CN=Old Signer"));
		} finally {
			keytool("-delete", "-alias", "signer-old");
			post("logout", "");
			Daemon.login(Daemon.PIN);
		}
	}

	/** keytool on the test token, as token.sh runs it. */
	private static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool", "-storetype",
				"PKCS11", "-providerClass", "sun.security.pkcs11.SunPKCS11", "-providerArg",
				new File(System.getenv("SOFTHSM2_CONF")).getParent() + "/p11.cfg", "-storepass", Daemon.PIN));
		cmd.addAll(Arrays.asList(args));
		assertEquals("keytool", 0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	@Test
	public void wrongPinIsRefusedAndLogoutEndsTheSession() throws Exception {
		assertEquals("success", post("logout", "").getString("status"));
		assertFalse(post("isInitialized", "").getBoolean("initialized"));
		assertEquals("Signer not initialized",
				post("sign", "{\"data\":\"YQ==\",\"type\":\"SHA256withRSA\",\"alias\":\"signer\"}").getString("message"));

		CompletableFuture<JSONObject> reply = Daemon.postAsync("initialize", "{}");
		Daemon.enterPin("0000");
		Daemon.click("OK"); // "Incorrect Pin!!" message; the PIN is then asked again
		Daemon.enterPin(null);
		JSONObject refused = reply.get(60, TimeUnit.SECONDS);
		assertEquals("error", refused.getString("status"));
		assertFalse(post("isInitialized", "").getBoolean("initialized"));

		assertTrue(Daemon.login(Daemon.PIN).getBoolean("initialized"));
	}

	@Test
	public void missingDriverIsLookedForAmongTheKnownOnes() throws Exception {
		assertEquals("success", post("logout", "").getString("status"));
		SignerConfiguration.getInstance().put(SignerConfiguration.LIBRARY, "/usr/lib/no-such-token-driver.so");
		CompletableFuture<JSONObject> reply = Daemon.postAsync("initialize", "{}");
		Daemon.enterPin(Daemon.PIN); // the SoftHSM driver of config-driver.properties is tried
		assertTrue(reply.get(60, TimeUnit.SECONDS).getBoolean("initialized"));
		assertEquals("/usr/lib/softhsm/libsofthsm2.so", SignerConfiguration.getInstance().getLibrary());
	}

	@Test
	public void errorsAreAnsweredAndOriginsChecked() throws Exception {
		assertEquals("error", post("sign", "not json").getString("status"));
		assertEquals("Operation not supported", post("nothing", "").getString("message"));
		String evil = "https://evil.example", data = "{\"data\":\"YQ==\",\"type\":\"SHA256withRSA\",\"alias\":\"signer\"}";
		JSONObject foreign = post("check", "", evil);
		assertEquals(403, foreign.getInt("httpStatus"));
		assertEquals("Origin not allowed: " + evil, foreign.getString("message"));
		assertEquals("null", foreign.getString("allowOrigin"));
		// Refused before the handler runs: no logout, no signature, no PIN dialog.
		assertEquals(403, post("logout", "", evil).getInt("httpStatus"));
		assertTrue(post("isInitialized", "").getBoolean("initialized"));
		JSONObject sign = post("sign", data, evil);
		assertEquals(403, sign.getInt("httpStatus"));
		assertFalse(sign.has("sign"));
		assertEquals(403, post("initialize", "{}", evil).getInt("httpStatus"));
		for (Window w : Window.getWindows()) {
			assertFalse("PIN dialog shown", w.isShowing() && w instanceof Dialog && "Token PIN".equals(((Dialog) w).getTitle()));
		}
		JSONObject allowed = post("sign", data, "http://localhost:3000");
		assertEquals("http://localhost:3000", allowed.getString("allowOrigin"));
		Daemon.verifyCms(unwrap(allowed, "sign"), "a".getBytes());
	}

}
