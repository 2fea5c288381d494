/*
 * Stand-in for the tax authority's reception service of FIEL renewal requests (.ren), which can't
 * be had here. It listens on 127.0.0.1 only, checks what it receives (a CMS SignedData signed with
 * a certificate in force, holding a PKCS#10 request for the same RFC) and answers with an
 * acknowledgement made from it, or a rejection with the reason. 009_mx reaches it through
 * url_renovacion in solcediv2.properties; its tests start it, and so does the README's run.
 */
package recepcion;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Hex;

public class RecepcionRenovacion {

    private final HttpServer server;

    public RecepcionRenovacion(int puerto) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        server.createContext("/renovacion", this::recibe);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void recibe(HttpExchange ex) throws IOException {
        int codigo;
        String texto;
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                throw new IllegalArgumentException("se espera POST");
            }
            texto = revisa(ex.getRequestBody().readAllBytes(), ex.getRequestHeaders().getFirst("X-RFC"),
                    "true".equals(ex.getRequestHeaders().getFirst("X-Reenvio")));
            codigo = 200;
        } catch (Exception e) {
            texto = "RECHAZO\nmotivo=" + e.getMessage();
            codigo = 422;
        }
        byte[] cuerpo = texto.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(codigo, cuerpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(cuerpo);
        }
    }

    /** The acknowledgement of a valid renewal request; throws with the reason otherwise. */
    static String revisa(byte[] ren, String rfcDeclarado, boolean reenvio) throws Exception {
        CMSSignedData sobre;
        try {
            sobre = new CMSSignedData(ren);
        } catch (Exception e) {
            throw new IllegalArgumentException("el archivo no es un sobre firmado");
        }
        if (sobre.getSignedContent() == null || sobre.getSignerInfos().size() != 1) {
            throw new IllegalArgumentException("el sobre debe traer la solicitud y una firma");
        }
        SignerInformation firma = sobre.getSignerInfos().getSigners().iterator().next();
        if (sobre.getCertificates().getMatches(firma.getSID()).isEmpty()) {
            throw new IllegalArgumentException("falta el certificado del firmante");
        }
        X509CertificateHolder cert = (X509CertificateHolder) sobre.getCertificates().getMatches(firma.getSID()).iterator().next();
        if (!cert.isValidOn(new Date())) {
            throw new IllegalArgumentException("el certificado del firmante no est\u00e1 vigente");
        }
        if (!firma.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))) {
            throw new IllegalArgumentException("la firma no es v\u00e1lida");
        }
        PKCS10CertificationRequest req;
        try {
            req = new PKCS10CertificationRequest((byte[]) sobre.getSignedContent().getContent());
        } catch (Exception e) {
            throw new IllegalArgumentException("el sobre no contiene una solicitud PKCS#10");
        }
        if (!req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(req.getSubjectPublicKeyInfo()))) {
            throw new IllegalArgumentException("la firma de la solicitud no es v\u00e1lida");
        }
        String rfc = rfc(cert.getSubject());
        if (rfc == null || !rfc.equals(rfc(req.getSubject()))) {
            throw new IllegalArgumentException("el RFC de la solicitud no es el del certificado");
        }
        if (rfcDeclarado != null && !rfcDeclarado.trim().equalsIgnoreCase(rfc)) {
            throw new IllegalArgumentException("el RFC " + rfcDeclarado + " no es el del certificado");
        }
        byte[] huella = MessageDigest.getInstance("SHA-256").digest(ren);
        return "ACUSE DE RECIBO\nfolio=" + Hex.toHexString(huella, 0, 8).toUpperCase()
                + "\nrfc=" + rfc + "\ncertificado=" + cert.getSerialNumber().toString(16)
                + "\nsolicitud=" + req.getSubject() + "\nreenvio=" + reenvio;
    }

    private static String rfc(X500Name nombre) {
        RDN[] rdns = nombre.getRDNs(BCStyle.UNIQUE_IDENTIFIER);
        return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue()).split("/")[0].trim();
    }

    public static void main(String[] args) throws IOException {
        RecepcionRenovacion r = new RecepcionRenovacion(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
        r.start();
        System.out.println("Recepci\u00f3n de renovaciones en http://127.0.0.1:" + r.getPort() + "/renovacion");
    }
}
