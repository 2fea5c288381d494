package in.gov.selteza.gst;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.codehaus.jettison.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * For runs by hand (README): decrypts a field of a daemon reply saved by curl into a file, as the
 * calling web page does; for XML and PDF also checks the signatures. Usage: Unwrap REPLY.json FIELD OUT
 */
public class Unwrap {

	public static void main(String[] args) throws Exception {
		JSONObject reply = new JSONObject(new String(Files.readAllBytes(new File(args[0]).toPath()), "UTF-8"));
		byte[] data = Daemon.unwrap(reply, args[1]);
		Files.write(new File(args[2]).toPath(), data);
		System.out.println(args[2] + ": " + data.length + " bytes");
		if (args[2].endsWith(".xml")) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(data));
			Node cert = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0);
			PublicKey key = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
					Base64.getMimeDecoder().decode(cert.getTextContent()))).getPublicKey();
			DOMValidateContext ctx = new DOMValidateContext(key,
					doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
			ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE); // RSA-SHA1
			System.out.println("XML signature valid: "
					+ XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx));
		}
		if (args[2].endsWith(".pdf")) {
			try (PDDocument doc = PDDocument.load(data)) {
				for (PDSignature sig : doc.getSignatureDictionaries()) {
					System.out.println("signature valid, by "
							+ Daemon.verifyCms(sig.getContents(data), sig.getSignedContent(data)).getSubjectX500Principal()
							+ ", covers whole file: " + (sig.getByteRange()[2] + sig.getByteRange()[3] == data.length));
				}
			}
		}
	}

}
