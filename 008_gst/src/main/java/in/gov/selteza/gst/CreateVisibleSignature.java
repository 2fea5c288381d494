package in.gov.selteza.gst;

import in.gov.selteza.gst.config.AllPagesStampingConfig;
import in.gov.selteza.gst.config.LastPageStampingConfig;
import in.gov.selteza.gst.config.NoStampingConfig;
import in.gov.selteza.gst.config.PdfSigningConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

/**
 * Signs a PDF with the token's key: an adbe.pkcs7.detached CMS signature (SHA-256 with the key,
 * certificate chain included, RFC 3161 time stamp when a TSA URL is given) saved as an incremental
 * update. The signature is invisible, or visible at the configured position with the signer's
 * name, date, reason and location, over the stamp image when the config carries one.
 */
public class CreateVisibleSignature implements SignatureInterface {

	private static final Logger logger = LogManager.getLogger(CreateVisibleSignature.class);

	private static final float BOX_WIDTH = 180, BOX_HEIGHT = 60;

	private final KeyStore keyStore;
	private final PrivateKey privateKey;
	private final Certificate[] certificateChain;
	private String tsaURL;

	public CreateVisibleSignature(KeyStore keyStore, PrivateKey privateKey, String alias) throws GeneralSecurityException {
		this.keyStore = keyStore;
		this.privateKey = privateKey;
		Certificate[] chain = keyStore.getCertificateChain(alias);
		if (chain == null || chain.length == 0) {
			Certificate cert = keyStore.getCertificate(alias);
			if (cert == null) {
				throw new GeneralSecurityException("No certificate found for alias " + alias);
			}
			chain = new Certificate[] { cert };
		}
		this.certificateChain = chain;
	}

	/** Signs with a stamp on every page (AllPages), on the last page (LastPage), or with none (NoStamping, visible on the last page when it has a position). */
	public byte[] signPdf(byte[] pdf, PdfSigningConfig config) throws IOException, GeneralSecurityException {
		if (config instanceof AllPagesStampingConfig) {
			AllPagesStampingConfig c = (AllPagesStampingConfig) config;
			return sign(pdf, config, -1, c.getStampingX(), c.getStampingY(), c.getStampingImage(), c.getScale(), true);
		}
		if (config instanceof LastPageStampingConfig) {
			LastPageStampingConfig c = (LastPageStampingConfig) config;
			return sign(pdf, config, -1, c.getStampingX(), c.getStampingY(), c.getStampingImage(), c.getScale(), false);
		}
		NoStampingConfig c = (NoStampingConfig) config;
		if (c.getStampingX() == null || c.getStampingY() == null) {
			return sign(pdf, config, -1, 0, 0, null, 1f, false, false);
		}
		return sign(pdf, config, -1, c.getStampingX(), c.getStampingY(), null, 1f, false);
	}

	/** Signs with the visible signature at the config's position on the given page (1 = first). */
	public byte[] signPdfV3(byte[] pdf, NoStampingConfig config, int page) throws IOException, GeneralSecurityException {
		int x = config.getStampingX() == null ? 0 : config.getStampingX();
		int y = config.getStampingY() == null ? 0 : config.getStampingY();
		return sign(pdf, config, page, x, y, null, 1f, false);
	}

	private byte[] sign(byte[] pdf, PdfSigningConfig config, int page, float x, float y, byte[] image, float scale,
			boolean allPages) throws IOException, GeneralSecurityException {
		return sign(pdf, config, page, x, y, image, scale, allPages, true);
	}

	private byte[] sign(byte[] pdf, PdfSigningConfig config, int page, float x, float y, byte[] image, float scale,
			boolean allPages, boolean visible) throws IOException, GeneralSecurityException {
		this.tsaURL = config.gettsaURL();
		Calendar signDate = signingTime(config.getTimeServerURL());
		if (allPages && image != null) {
			pdf = stampPages(pdf, x, y, image, scale);
		}
		try (PDDocument document = PDDocument.load(pdf); SignatureOptions options = new SignatureOptions()) {
			int pages = document.getNumberOfPages();
			int pageIndex = page < 0 ? pages - 1 : page - 1;
			if (pageIndex < 0 || pageIndex >= pages) {
				throw new IOException("Invalid page number " + page + ": the document has " + pages + " pages");
			}
			PDSignature signature = new PDSignature();
			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
			signature.setName(config.getName());
			signature.setReason(config.getReason());
			signature.setLocation(config.getLocation());
			signature.setSignDate(signDate);
			options.setPreferredSignatureSize(SignatureOptions.DEFAULT_SIGNATURE_SIZE * 2);
			if (visible) {
				PDRectangle mediaBox = document.getPage(pageIndex).getMediaBox();
				options.setVisualSignature(appearance(mediaBox, x, y, image, scale, config, signDate));
				options.setPage(pageIndex);
			}
			document.addSignature(signature, this, options);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.saveIncremental(out);
			return out.toByteArray();
		}
	}

	/** Draws the stamp image on every page but the last one, which gets the visible signature. */
	private byte[] stampPages(byte[] pdf, float x, float y, byte[] image, float scale) throws IOException {
		try (PDDocument document = PDDocument.load(pdf)) {
			PDImageXObject img = PDImageXObject.createFromByteArray(document, image, "stamp");
			for (int i = 0; i < document.getNumberOfPages() - 1; i++) {
				try (PDPageContentStream cs = new PDPageContentStream(document, document.getPage(i),
						PDPageContentStream.AppendMode.APPEND, true, true)) {
					cs.drawImage(img, x, y, img.getWidth() * scale, img.getHeight() * scale);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		}
	}

	/** A one-page document holding the signature field with its appearance, as PDFBox takes a visual signature. */
	private InputStream appearance(PDRectangle mediaBox, float x, float y, byte[] image, float scale,
			PdfSigningConfig config, Calendar signDate) throws IOException {
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage(mediaBox));
			PDAcroForm acroForm = new PDAcroForm(doc);
			doc.getDocumentCatalog().setAcroForm(acroForm);
			acroForm.setSignaturesExist(true);
			acroForm.setAppendOnly(true);
			acroForm.getCOSObject().setDirect(true);
			PDSignatureField field = new PDSignatureField(acroForm);
			acroForm.getFields().add(field);

			PDImageXObject img = image == null ? null : PDImageXObject.createFromByteArray(doc, image, "stamp");
			float width = img == null ? BOX_WIDTH : img.getWidth() * scale;
			float height = img == null ? BOX_HEIGHT : img.getHeight() * scale;
			PDRectangle rect = new PDRectangle(x, y, width, height);
			PDAnnotationWidget widget = field.getWidgets().get(0);
			widget.setRectangle(rect);
			widget.setPage(doc.getPage(0));
			doc.getPage(0).getAnnotations().add(widget);

			PDFormXObject form = new PDFormXObject(new PDStream(doc));
			form.setResources(new PDResources());
			form.setFormType(1);
			form.setBBox(new PDRectangle(width, height));
			PDAppearanceStream appearanceStream = new PDAppearanceStream(form.getCOSObject());
			PDAppearanceDictionary appearance = new PDAppearanceDictionary();
			appearance.getCOSObject().setDirect(true);
			appearance.setNormalAppearance(appearanceStream);
			widget.setAppearance(appearance);

			try (PDPageContentStream cs = new PDPageContentStream(doc, appearanceStream)) {
				if (img != null) {
					cs.drawImage(img, 0, 0, width, height);
				} else {
					cs.setNonStrokingColor(0.9f, 0.95f, 1f);
					cs.addRect(0, 0, width, height);
					cs.fill();
				}
				float fontSize = Math.max(4f, Math.min(8f, height / 6));
				cs.beginText();
				cs.setFont(PDType1Font.HELVETICA, fontSize);
				cs.setNonStrokingColor(0f, 0f, 0f);
				cs.setLeading(fontSize * 1.25f);
				cs.newLineAtOffset(3, height - fontSize - 2);
				for (String line : Arrays.asList("Digitally signed by " + text(config.getName()),
						"Date: " + new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss Z").format(signDate.getTime()),
						"Reason: " + text(config.getReason()), "Location: " + text(config.getLocation()))) {
					cs.showText(line);
					cs.newLine();
				}
				cs.endText();
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return new ByteArrayInputStream(out.toByteArray());
		}
	}

	/** Keeps the characters that the standard Helvetica font can show. */
	private static String text(String value) {
		return value == null ? "" : value.replaceAll("[^\\x20-\\x7E]", "?");
	}

	/** The signing time: now, or the Date header of the time server when one is given. */
	private static Calendar signingTime(String timeServerURL) {
		Calendar calendar = Calendar.getInstance();
		if (timeServerURL != null && !timeServerURL.trim().isEmpty()) {
			try {
				HttpURLConnection con = (HttpURLConnection) new URL(timeServerURL).openConnection();
				con.setConnectTimeout(10000);
				con.setReadTimeout(10000);
				long date = con.getDate();
				con.disconnect();
				if (date > 0) {
					calendar.setTimeInMillis(date);
				}
			} catch (IOException e) {
				logger.error("Time server not reachable, using local time", e);
			}
		}
		return calendar;
	}

	@Override
	public byte[] sign(InputStream content) throws IOException {
		try {
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			X509Certificate cert = (X509Certificate) certificateChain[0];
			ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider(keyStore.getProvider())
					.build(privateKey);
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.build(signer, cert));
			gen.addCertificates(new JcaCertStore(Arrays.asList(certificateChain)));
			CMSSignedData signedData = gen.generate(new CMSProcessableByteArray(IOUtils.toByteArray(content)), false);
			if (tsaURL != null && !tsaURL.trim().isEmpty()) {
				signedData = addTimeStamp(signedData);
			}
			return signedData.getEncoded();
		} catch (GeneralSecurityException | OperatorCreationException | CMSException | TSPException e) {
			throw new IOException("Error occurred while signing the PDF: " + e.getMessage(), e);
		}
	}

	/** Adds the TSA's RFC 3161 token over each signature value as an unsigned attribute. */
	private CMSSignedData addTimeStamp(CMSSignedData signedData)
			throws IOException, TSPException, GeneralSecurityException {
		List<SignerInformation> signers = new ArrayList<>();
		for (SignerInformation si : signedData.getSignerInfos().getSigners()) {
			byte[] token = timeStampToken(MessageDigest.getInstance("SHA-256").digest(si.getSignature()));
			AttributeTable unsigned = si.getUnsignedAttributes();
			ASN1EncodableVector v = unsigned == null ? new ASN1EncodableVector() : unsigned.toASN1EncodableVector();
			v.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
					new DERSet(ASN1Primitive.fromByteArray(token))));
			signers.add(SignerInformation.replaceUnsignedAttributes(si, new AttributeTable(v)));
		}
		return CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signers));
	}

	private byte[] timeStampToken(byte[] digest) throws IOException, TSPException {
		TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
		generator.setCertReq(true);
		TimeStampRequest request = generator.generate(new ASN1ObjectIdentifier(NISTObjectIdentifiers.id_sha256.getId()),
				digest, java.math.BigInteger.valueOf(new SecureRandom().nextLong()));
		HttpURLConnection con = (HttpURLConnection) new URL(tsaURL).openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/timestamp-query");
		con.setConnectTimeout(10000);
		con.setReadTimeout(20000);
		try (OutputStream out = con.getOutputStream()) {
			out.write(request.getEncoded());
		}
		TimeStampResponse response;
		try (InputStream in = con.getInputStream()) {
			response = new TimeStampResponse(IOUtils.toByteArray(in));
		}
		response.validate(request);
		if (response.getTimeStampToken() == null) {
			throw new TSPException("Time stamp authority refused the request: " + response.getStatusString());
		}
		return response.getTimeStampToken().getEncoded();
	}

}
