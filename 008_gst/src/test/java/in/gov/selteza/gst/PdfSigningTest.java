package in.gov.selteza.gst;

import static in.gov.selteza.gst.Daemon.b64;
import static in.gov.selteza.gst.Daemon.unwrap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** 008b: PDF signing through the daemon's HTTP API, checked with PDFBox and Bouncy Castle. */
public class PdfSigningTest {

	private static byte[] onePage, threePages, stamp;

	@BeforeClass
	public static void startDaemon() throws Exception {
		Daemon.start();
		onePage = pdf(1);
		threePages = pdf(3);
		BufferedImage image = new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 80, 40);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		stamp = png.toByteArray();
	}

	private static byte[] pdf(int pages) throws Exception {
		try (PDDocument doc = new PDDocument()) {
			for (int i = 1; i <= pages; i++) {
				PDPage page = new PDPage();
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.beginText();
					cs.setFont(PDType1Font.HELVETICA, 14);
					cs.newLineAtOffset(72, 700);
					cs.showText("Invoice page " + i + " of " + pages);
					cs.endText();
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}

	/** Posts a signing request, confirms it in the "See What You Sign" viewer, returns the reply. */
	private static JSONObject sign(String op, byte[] pdf, String tsaURL, String extra) throws Exception {
		CompletableFuture<JSONObject> reply = Daemon.postAsync(op, "{\"base64PdfData\":\"" + b64(pdf)
				+ "\",\"alias\":\"signer\",\"reason\":\"Approval\",\"location\":\"Delhi\",\"tsaURL\":\"" + tsaURL
				+ "\",\"timeServerURL\":\"\"" + extra + "}");
		Daemon.click("Confirm Sign");
		return reply.get(60, TimeUnit.SECONDS);
	}

	private static String stampingData(String json) {
		return ",\"stampingData\":" + JSONObject.quote(json);
	}

	/** Checks the one signature of the signed PDF; returns the page of its visible widget, or -1. */
	private static int checkSigned(byte[] signed, byte[] original) throws Exception {
		assertArrayEquals("incremental update", original, Arrays.copyOf(signed, original.length));
		try (PDDocument doc = PDDocument.load(signed)) {
			assertEquals(1, doc.getSignatureDictionaries().size());
			PDSignature sig = doc.getSignatureDictionaries().get(0);
			int[] range = sig.getByteRange();
			assertEquals("signature covers the whole file", signed.length, range[2] + range[3]);
			assertEquals("Approval", sig.getReason());
			assertEquals("Test Signer", sig.getName());
			Daemon.verifyCms(sig.getContents(signed), sig.getSignedContent(signed));
			for (int i = 0; i < doc.getNumberOfPages(); i++) {
				for (PDAnnotation a : doc.getPage(i).getAnnotations()) {
					if (a instanceof PDAnnotationWidget && a.getRectangle().getWidth() > 0) {
						assertNotNull(a.getAppearance().getNormalAppearance());
						return i;
					}
				}
			}
			return -1;
		}
	}

	private static boolean hasImage(byte[] pdf, int page) throws Exception {
		try (PDDocument doc = PDDocument.load(pdf)) {
			for (COSName name : doc.getPage(page).getResources().getXObjectNames()) {
				if (doc.getPage(page).getResources().isImageXObject(name)) {
					return true;
				}
			}
			return false;
		}
	}

	@Test
	public void signsWithoutStampInvisiblyOrAtAPosition() throws Exception {
		for (byte[] pdf : new byte[][] { onePage, threePages }) {
			assertEquals(-1, checkSigned(unwrap(sign("signPdfNoStamping", pdf, "", ""), "signedPdf"), pdf));
			String at = stampingData("{\"stampingX\":\"100\",\"stampingY\":\"120\"}");
			int last = pdf == onePage ? 0 : 2;
			assertEquals(last, checkSigned(unwrap(sign("PDFNoStampingV2", pdf, "", at), "signedPdf"), pdf));
			assertEquals(0, checkSigned(unwrap(sign("PDFNoStampingV3", pdf, "", at + ",\"pageNo\":1"), "signedPdf"), pdf));
		}
		String at = stampingData("{\"stampingX\":\"100\",\"stampingY\":\"120\"}");
		assertEquals(1, checkSigned(unwrap(sign("PDFNoStampingV3", threePages, "", at + ",\"pageNo\":2"), "signedPdf"), threePages));
		JSONObject outside = sign("PDFNoStampingV3", threePages, "", at + ",\"pageNo\":4");
		assertEquals("error", outside.getString("status"));
	}

	@Test
	public void stampsAllPagesOrTheLastPage() throws Exception {
		for (String mode : new String[] { "A", "L" }) {
			String data = stampingData("{\"mode\":\"" + mode + "\",\"stampingImageData\":\"" + b64(stamp)
					+ "\",\"stampingX\":\"50\",\"stampingY\":\"60\",\"scale\":\"0.5\"}");
			assertEquals(0, checkSigned(unwrap(sign("signPdfStamping", onePage, "", data), "signedPdf"), onePage));
			byte[] signed = unwrap(sign("signPdfStamping", threePages, "", data), "signedPdf");
			if (mode.equals("L")) {
				assertEquals(2, checkSigned(signed, threePages));
			} else {
				// The stamp is drawn on the pages first, then the document is signed.
				try (PDDocument doc = PDDocument.load(signed)) {
					assertEquals(3, doc.getNumberOfPages());
				}
				assertTrue(hasImage(signed, 0) && hasImage(signed, 1));
			}
			assertTrue("stamp image in the signature appearance", new String(signed, "ISO-8859-1").contains("/Image"));
		}
	}

	@Test
	public void damagedPdfIsAnsweredWithTheError() throws Exception {
		byte[] damaged = "%PDF-1.4 this file was cut short".getBytes();
		JSONObject reply = Daemon.post("signPdfNoStamping", "{\"base64PdfData\":\"" + b64(damaged)
				+ "\",\"alias\":\"signer\",\"reason\":\"r\",\"location\":\"l\",\"tsaURL\":\"\",\"timeServerURL\":\"\"}");
		assertEquals("error", reply.getString("status"));
	}

	@Test
	public void timeStampsTheSignatureWhenATsaIsGiven() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X500Name name = new X500Name("CN=Test TSA");
		X509CertificateHolder tsaCert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), name,
				kp.getPublic()).addExtension(Extension.extendedKeyUsage, true,
						new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()));
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
				.build("SHA256withRSA", kp.getPrivate(), tsaCert.getEncoded() == null ? null
						: new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter().getCertificate(tsaCert)),
				new JcaDigestCalculatorProviderBuilder().build().get(
						new org.bouncycastle.asn1.x509.AlgorithmIdentifier(org.bouncycastle.asn1.oiw.OIWObjectIdentifiers.idSHA1)),
				new org.bouncycastle.asn1.ASN1ObjectIdentifier("1.2.3.4"));
		TimeStampResponseGenerator responder = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
		HttpServer tsa = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tsa.createContext("/tsa", ex -> {
			try {
				TimeStampRequest req = new TimeStampRequest(ex.getRequestBody().readAllBytes());
				byte[] body = responder.generate(req, BigInteger.valueOf(System.nanoTime()), new Date()).getEncoded();
				ex.getResponseHeaders().add("Content-Type", "application/timestamp-reply");
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
			} catch (Exception e) {
				ex.sendResponseHeaders(500, -1);
			}
			ex.close();
		});
		tsa.start();
		try {
			String url = "http://127.0.0.1:" + tsa.getAddress().getPort() + "/tsa";
			byte[] signed = unwrap(sign("signPdfNoStamping", onePage, url, ""), "signedPdf");
			checkSigned(signed, onePage);
			try (PDDocument doc = PDDocument.load(signed)) {
				CMSSignedData cms = new CMSSignedData(doc.getSignatureDictionaries().get(0).getContents(signed));
				org.bouncycastle.asn1.cms.Attribute attr = cms.getSignerInfos().getSigners().iterator().next()
						.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
				TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(
						ASN1Sequence.getInstance(attr.getAttrValues().getObjectAt(0))));
				token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsaCert));
			}
		} finally {
			tsa.stop(0);
		}
	}

}
